package reader.api.blue.demo.list;

/**
 * One distinct tag and how many times it has been read.
 */
public class TagCountItem 
{
	public String Tag;
	public int Count;
	
	/**
	 * Constructor
	 * @param tag	tag value
	 */
	public TagCountItem(String tag)
	{
		Tag = tag;
		// Starts at 1 because the item is made on the first read.
		Count = 1;
	}
}
