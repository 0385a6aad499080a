/*
 * Communication types, Bluetooth or USB, each carrying the integer that getValue returns.
 */
package reader.api.blue.type;

public enum CommType {
	Bluetooth(0),
	USB(1);

    private final int m_nValue;

    private CommType(int nValue) {
        m_nValue = nValue;
    }

    public int getValue() {
    	return m_nValue;
    }
};
