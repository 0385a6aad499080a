package reader.api.blue.type;

/**
 * Codes 0 to 2 follow declaration order, so getValue equals the ordinal.
 */
public enum TagType {
	ISO18000_6B(0),											// Tag type ISO18000-6B
	ISO18000_6C_GEN1(1),									// Tag type ISO18000-6C GEN1
	ISO18000_6C_GEN2(2);									// Tag type ISO18000-6C GEN2

    private final int m_nValue;

    private TagType(int nValue) {
        m_nValue = nValue;
    }

    public int getValue() {
    	return m_nValue;
    }
}
