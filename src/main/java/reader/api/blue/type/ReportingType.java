/*
 * Reporting options where None is 0 and Checksum, RSSI and ReadTime take the distinct bit values
 * 1, 2 and 4.
 */
package reader.api.blue.type;

public enum ReportingType {
	None(0),
	Checksum(1),
	RSSI(2),
	ReadTime(4);

    private final int m_nValue;

    private ReportingType(int nValue) {
        m_nValue = nValue;
    }

    public int getValue() {
    	return m_nValue;
    }
};
