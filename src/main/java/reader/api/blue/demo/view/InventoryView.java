/*
 * Runs inventory rounds on the reader and lists each distinct tag it reports with a read count.
 * The read button toggles between starting an inventory and StopOperation; the inventory uses the
 * stored mask, or null when the mask is empty. onReaderAction can also move m_Action from reader
 * events. Selection bank, start offset and action are kept here, filled from reader properties and
 * from the mask dialog, which pushes them back to the reader. Widgets, the tag list and the dialog
 * are created in onCreate, which must run before clicks or reader callbacks.
 */
package reader.api.blue.demo.view;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import reader.api.blue.Reader;
import reader.api.blue.demo.IReaderActivity;
import reader.api.blue.demo.R;
import reader.api.blue.demo.list.TagCountAdapter;
import reader.api.blue.demo.list.TagCountItem;
import reader.api.blue.demo.type.InventoryActionType;
import reader.api.blue.demo.view.dialog.InventoryMaskDialog;
import reader.api.blue.type.BankType;
import reader.api.blue.type.SelectionActionType;

public class InventoryView extends SubBaseView implements android.view.View.OnClickListener
{
	/**
	 * Selection mask kept only in this view and handed to Inventory; empty means no mask.
	 */
	private String m_strMask;
	private BankType m_BankType;
	private int m_nStartAddress; 
	private SelectionActionType m_SelectionAction;
	private InventoryMaskDialog m_dlgMask;
	private CheckBox m_chkDisplayPC;
	private CheckBox m_chkContinueMode;
	private Button m_btnInventory;
	private Button m_btnClear;
	private Button m_btnSelect;
	private TextView m_txtCount;
	/**
	 * Backing list shared with m_Adapter; each change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<TagCountItem> m_aryTags;
	private TagCountAdapter m_Adapter;
	private ListView m_lstTag;
	private InventoryActionType m_Action;

	public InventoryView(Context context)
	{
		super(context);
		init(context);
	}
	
	public InventoryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		TAG = "InventoryView";
		m_Action = InventoryActionType.Stop;
		m_BankType = BankType.EPC;
		// Defaults until the reader or the mask dialog supplies values: EPC bank, start address
		// 0x10, Matching, no mask.
		m_nStartAddress = 0x10;
		m_SelectionAction = SelectionActionType.Matching;
		m_strMask = "";
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.view_inventory, this, true);
	}
	
	public void onCreate(IReaderActivity parent, Reader reader)
	{
		super.onCreate(parent, reader);
		m_strTitle = getResources().getString(R.string.inventory_title);
		m_aryTags = new ArrayList<TagCountItem>();
		// Display PC state is read from the parent, so it carries over between views.
		m_Adapter = new TagCountAdapter(getContext(), m_aryTags, R.layout.tag_count_item, m_Parent.getDisplayPC());
		m_lstTag = (ListView)findViewById(R.id.tag_list);
		m_lstTag.setAdapter(m_Adapter);
		m_lstTag.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		m_chkDisplayPC = (CheckBox)findViewById(R.id.display_pc);
		m_chkDisplayPC.setOnClickListener(this);
		m_chkDisplayPC.setChecked(m_Parent.getDisplayPC());
		m_chkContinueMode = (CheckBox)findViewById(R.id.continue_mode);
		m_chkContinueMode.setOnClickListener(this);
		m_txtCount = (TextView)findViewById(R.id.tag_count);
		m_btnInventory = (Button)findViewById(R.id.read_inventory);
		m_btnInventory.setOnClickListener(this);
		m_btnSelect = (Button)findViewById(R.id.mask_option);
		m_btnSelect.setOnClickListener(this);
		m_btnClear = (Button)findViewById(R.id.list_clear);
		m_btnClear.setOnClickListener(this);
		// One dialog is built here and reused for every mask edit.
		m_dlgMask = new InventoryMaskDialog(getContext());
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.display_pc:
				// The choice is stored on the parent and also applied to the adapter.
				m_Parent.setDisplayPC(m_chkDisplayPC.isChecked());
				m_Adapter.setDisplayPC(m_chkDisplayPC.isChecked());
				break;
			case R.id.continue_mode:
				m_Reader.SetContinueMode(m_chkContinueMode.isChecked());
				break;
			case R.id.read_inventory:
				if (m_Action == InventoryActionType.Stop)
				{
					// An empty mask is passed as null rather than as an empty string.
					if(m_strMask.equals(""))
						m_Reader.Inventory(null);
					else
						m_Reader.Inventory(m_strMask);
					m_Action = InventoryActionType.Inventory;
				}
				else
				{
					m_Reader.StopOperation();
					m_Action = InventoryActionType.Stop;
				}
				updateButtonState();
				break;
			case R.id.list_clear:
				clearList();
				break;
			case R.id.mask_option:
				m_dlgMask.setBankType(m_BankType);
				m_dlgMask.setStartAddress(m_nStartAddress);
				m_dlgMask.setSelectionAction(m_SelectionAction);
				m_dlgMask.setMask(m_strMask);
				m_dlgMask.setSaveButton(m_MaskListener);
				m_dlgMask.show();
				break;
		}
	}
	
	/**
	 * Empties the list, requests continue mode and the selection settings from the reader, and
	 * drops any mask. onReaderProperty applies incoming values for codes '8', '9', ';' and 'c'.
	 */
	public void initView()
	{
		clearList();
		m_Reader.GetContinueMode();
		m_Reader.GetSelectionBank();
		m_Reader.GetSelectionOffset();
		m_Reader.GetSelectionAction();
		m_strMask = "";
	}
	
	public void exitView()
	{
	}
	
	public void onReaderStateChange(int state)
	{
		if (state == 1 ||
			state == 0) {
			m_Parent.closeSubView();	
		}
	}
	
	/**
	 * Counts reads per distinct tag: a new tag adds an entry and a repeat increments its Count.
	 * Example: reads A, B, A leave two entries with A's Count raised once, and the counter shows
	 * 2.
	 */
	public void onReaderReadTag(int event, String tag)
	{
		TagCountItem item = findTagCountItem(tag);
		if(item == null)
		{
			item = new TagCountItem(tag);
			m_aryTags.add(item);
		}
		else item.Count++;
		
		m_Adapter.notifyDataSetChanged();
		displayTagCount();
	}

	public void onReaderResponse(int event, String code)
	{
	}
	
	/**
	 * Values are parsed as decimal. For '8' and '9' the number is an ordinal into the enum, so "0"
	 * picks the first constant. Non-numeric text throws NumberFormatException, and an ordinal past
	 * the last constant throws ArrayIndexOutOfBoundsException.
	 */
	public void onReaderProperty(char code, String value)
	{
		switch(code)
		{
			case '8':
				m_SelectionAction = SelectionActionType.values()[Integer.parseInt(value)];
				break;
			case '9':
				m_BankType = BankType.values()[Integer.parseInt(value)];
				break;
			case ';':
				m_nStartAddress = Integer.parseInt(value);
				break;
			case 'c':
				// setChecked does not fire the click listener, so this does not send
				// SetContinueMode back to the reader.
				m_chkContinueMode.setChecked(Integer.parseInt(value) != 0);
				break;
		}
	}
	
	/**
	 * Code '3' marks idle, and 'a', 'b', 'e' and 'f' mark an inventory running. Other codes return
	 * before updateButtonState, leaving the buttons untouched.
	 */
	public void onReaderAction(char code)
	{
		switch(code)
		{
		case '3':
			m_Action = InventoryActionType.Stop;
			break;
		case 'a':
		case 'b':
		case 'e':
		case 'f':
			m_Action = InventoryActionType.Inventory;
			break;
		default:
			return;
		}
		updateButtonState();
	}
	
	public void onReaderExtentedProperty(char code, String value)
	{
	}
	
	@Override
	public void onReaderTimeout()
	{
	}
	
	/**
	 * Save handler for the mask dialog: copies all four values back and sends bank, offset and
	 * action to the reader. The mask itself goes out only with the next Inventory call.
	 */
	DialogInterface.OnClickListener m_MaskListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			m_BankType = m_dlgMask.getBankType();
			m_nStartAddress = m_dlgMask.getStartAddress();
			m_SelectionAction = m_dlgMask.getSelectionAction();
			m_strMask = m_dlgMask.getMask();
			m_Reader.SetSelectionBank(m_BankType);
			m_Reader.SetSelectionOffset(m_nStartAddress);
			m_Reader.SetSelectionAction(m_SelectionAction);
		}
	};
	
	private void clearList()
	{
		m_aryTags.clear();
		m_Adapter.notifyDataSetChanged();
		displayTagCount();
	}
	
	/**
	 * Linear search by exact tag text; returns the first match or null.
	 */
	private TagCountItem findTagCountItem(String tag)
	{
		TagCountItem item;
		for(int i = 0; i < m_aryTags.size(); i++)
		{
			item = m_aryTags.get(i);
			if(item.Tag.equals(tag)) return item;
		}
		return null;
	}

	private void displayTagCount()
	{
		// Shows the number of distinct tags, not the total reads.
		m_txtCount.setText(String.format("%d", m_aryTags.size()));
	}
	
	/**
	 * While running, only the read button, relabelled stop, stays enabled, so mask, list and
	 * checkbox settings cannot change mid-inventory.
	 */
	private void updateButtonState()
	{
		switch(m_Action)
		{
			case Inventory:
				m_btnInventory.setText(getResources().getString(R.string.stop_label));
				m_btnInventory.setEnabled(true);
				m_btnSelect.setEnabled(false);
				m_btnClear.setEnabled(false);
				m_chkDisplayPC.setEnabled(false);
				m_chkContinueMode.setEnabled(false);
				break;
			default:
				m_btnInventory.setText(getResources().getString(R.string.read_inventory_label));
				m_btnInventory.setEnabled(true);
				m_btnSelect.setEnabled(true);
				m_btnClear.setEnabled(true);
				m_chkDisplayPC.setEnabled(true);
				m_chkContinueMode.setEnabled(true);
				break;
		}
	}
}
