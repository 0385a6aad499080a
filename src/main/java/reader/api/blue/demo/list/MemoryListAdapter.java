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
 * Adapter that shows each MemoryListItem as four address and value pairs. The list is held by
 * reference, so changes made by the caller show after notifyDataSetChanged.
 */
public class MemoryListAdapter extends BaseAdapter 
{
	/**
	 * Layout Inflater.
	 */
	private LayoutInflater			m_Inflater;

	/**
	 * Memory list.
	 */
	private ArrayList<MemoryListItem> m_List;

	/**
	 * Layout ID.
	 */
	private int						m_nLayout;

	/**
	 * Constructor
	 * @param context	Application context
	 * @param item		list data
	 * @param layout	layout
	 */
	public MemoryListAdapter(Context context, ArrayList<MemoryListItem> item, int layout)
	{
		// Only the inflater is kept, not the context.
		m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_List = item;
		m_nLayout = layout;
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
	public MemoryListItem getItem(int position)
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
		// A recycled row is reused as is, so every field must be set again below or it keeps the
		// text of an earlier row.
		if(convertView == null)
		{
			convertView = m_Inflater.inflate(m_nLayout, parent, false);
		}

		TextView[] Address = new TextView[4];
		Address[0] = (TextView) convertView.findViewById(R.id.address1);
		Address[1] = (TextView) convertView.findViewById(R.id.address2);
		Address[2] = (TextView) convertView.findViewById(R.id.address3);
		Address[3] = (TextView) convertView.findViewById(R.id.address4);
		TextView[] Value = new TextView[4];
		Value[0] = (TextView) convertView.findViewById(R.id.read_value1);
		Value[1] = (TextView) convertView.findViewById(R.id.read_value2);
		Value[2] = (TextView) convertView.findViewById(R.id.read_value3);
		Value[3] = (TextView) convertView.findViewById(R.id.read_value4);
		
		// Assumes the layout has all four address and value views and that Address and Value each
		// hold at least four entries. A shorter array throws ArrayIndexOutOfBoundsException.
		for(int i=0; i<4; i++)
		{
			Address[i].setText(m_List.get(position).Address[i]);
			Value[i].setText(m_List.get(position).Value[i]);
		}
		
		return convertView;
	}
}
