/*
 * Tag memory banks, each pairing the numeric value that getValue returns with the display name
 * that toString returns.
 */
package reader.api.blue.type;

public enum BankType {
    Reserve(0, "Reserve"),
    EPC(1, "EPC"),
    TID(2, "TID"),
    User(3, "User");

    private final int m_nValue;
    private final String m_strName;

    private BankType(int nValue, String strName) {
        m_nValue = nValue;
        m_strName = strName;
    }

    public int getValue() {
        return m_nValue;
    }

    public String toString() {
        return m_strName;
    }
}
