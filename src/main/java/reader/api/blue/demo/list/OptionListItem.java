package reader.api.blue.demo.list;

/**
 * Name and hint text shown for one option entry.
 */
public class OptionListItem 
{
	public String Name;
	public String Hint;
	
	/**
	 * Constructor
	 */
	public OptionListItem()
	{
		// Empty strings let a view show the item without a null check.
		Name = "";
		Hint = "";
	}
	
	/**
	 * Constructor
	 * @param name	Option name
	 * @param hint	Option hint
	 */
	public OptionListItem(String name, String hint)
	{
		Name = name;
		Hint = hint;
	}
}
