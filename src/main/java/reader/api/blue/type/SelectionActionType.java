/*
 * Matching is 0 and NonMatching is 1; the mask dialog indexes selection_action_array by this
 * value.
 */
package reader.api.blue.type;

public enum SelectionActionType {
	Matching(0),
	NonMatching(1);

    private final int m_nValue;

    private SelectionActionType(int nValue) {
        m_nValue = nValue;
    }

    public int getValue() {
    	return m_nValue;
    }
};
