package reader.api.blue.demo.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import reader.api.blue.demo.R;

/**
 * Adapter that lists read tags with their read counts, with the PC shown or hidden.
 */
public class TagCountAdapter extends BaseAdapter 
{
	/**
	 * Layout Inflater.
	 */
	private LayoutInflater			m_Inflater;

	/**
	 * Tag Count list.
	 */
	private ArrayList<TagCountItem> m_List;

	/**
	 * Layout ID.
	 */
	private int						m_nLayout;

	/**
	 * Set whether the PC value is displayed.
	 */
	private boolean					m_isDisplayPC;
	
	/**
	 * Constructor
	 * @param context	Application context
	 * @param item		list data
	 * @param layout	layout
	 */
	public TagCountAdapter(Context context, ArrayList<TagCountItem> item, int layout, boolean isDisplayPC)
	{
		m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_List = item;
		m_nLayout = layout;
		m_isDisplayPC = isDisplayPC;
	}
	
	/**
	 * Get whether the PC is displayed.
	 * @return true is displayed, and false is not displayed
	 */
	public boolean isDisplayPC() 
	{
		return m_isDisplayPC;
	}

	/**
	 * Set PC value display property.
	 * @param isDisplayPC true is displayed, and false is not displayed
	 */
	public void setDisplayPC(boolean isDisplayPC) 
	{
		this.m_isDisplayPC = isDisplayPC;
		// Redraws every visible row so all of them follow the new setting at once.
		notifyDataSetChanged();
	}
	
	/**
	 * Get a count to list.
	 */
	@Override
	public int getCount()
	{
		return m_List.size();
	}

	/**
	 * Get a list item
	 * @param position	position of item
	 */
	@Override
	public TagCountItem getItem(int position)
	{
		return m_List.get(position);
	}

	/**
	 * Get an item ID.
	 * @param position position of item
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	/**
	 * get a view to list.
	 * @param position		position of item
	 * @param convertView	convert a view to list item
	 * @param parent		parent ViewGroup
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			convertView = m_Inflater.inflate(m_nLayout, parent, false);
		}

		String tag = m_List.get(position).Tag;
		TextView UID = (TextView) convertView.findViewById(R.id.tag_uid);
		// With the PC hidden, the first four characters are dropped. For "3000E200" this shows
		// "E200". A tag shorter than four characters throws StringIndexOutOfBoundsException.
		UID.setText(m_isDisplayPC ? tag : tag.substring(4));

		TextView Count = (TextView) convertView.findViewById(R.id.tag_count);
		// Count is appended to an empty string so that setText gets text. An int alone would be
		// taken as a resource ID.
		Count.setText(m_List.get(position).Count+"");
		
		return convertView;
	}
}
