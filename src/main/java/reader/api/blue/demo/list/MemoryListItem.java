/*
 * Holds one memory-list row of four address labels paired with four values, which
 * MemoryListAdapter reads at indexes 0 to 3.
 */
package reader.api.blue.demo.list;

public class MemoryListItem 
{
	public String[] Address;
	public String[] Value;
	
	/**
	 * Constructor
	 */
	public MemoryListItem()
	{
		Address = new String[4];
		Address[0] = "0bit";
		Address[1] = "16bit";
		Address[2] = "32bit";
		Address[3] = "48bit";

		Value = new String[4];
		Value[0] = "0000";
		Value[1] = "0000";
		Value[2] = "0000";
		Value[3] = "0000";
	}
	
	/**
	 * Constructor
	 * @param address	address list
	 * @param value		value list
	 */
	public MemoryListItem(String[] address, String[] value)
	{
		// Arrays are kept by reference, and each needs at least four entries for the adapter's
		// loop.
		Address = address;
		Value = value;
	}
}
