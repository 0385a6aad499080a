package reader.api.blue.type;

/**
 * getValue gives the numeric code of each algorithm, numbered 0 to 3 in declaration order.
 */
public enum Algorithm {
	FIXEDQ(0),												// Fixed-Q algorithm
	DYNAMICQ(1),											// Dynamic-Q algorithm
	DYNAMICQ_ADJUST(2),										// Dynamic-Q algorithm with adjustment
	DYNAMICQ_THRESH(3);										// Dynamic-Q algorithm with threshold

    private final int m_nValue;

    private Algorithm(int nValue) {
        m_nValue = nValue;
    }

    public int getValue() {
    	return m_nValue;
    }
};
