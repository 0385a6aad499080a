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
 * Adapter that shows each OptionListItem as its name over its hint. The list is held by reference,
 * so changes made by the caller show after notifyDataSetChanged.
 */
public class OptionListAdapter extends BaseAdapter 
{
	/**
	 * Layout Inflater.
	 */
	private LayoutInflater			m_Inflater;

	/**
	 * Option list.
	 */
	private ArrayList<OptionListItem> m_List;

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
	public OptionListAdapter(Context context, ArrayList<OptionListItem> item, int layout)
	{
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
	public OptionListItem getItem(int position)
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

		TextView Name = (TextView) convertView.findViewById(R.id.name);
		Name.setText(m_List.get(position).Name);
		TextView Hint = (TextView) convertView.findViewById(R.id.hint);
		Hint.setText(m_List.get(position).Hint);

		return convertView;
	}
}
