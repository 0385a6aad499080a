/*
 * Edits four inventory mask settings (bank, start address, selection action and mask text) shown
 * as rows of a list inside an alert dialog. show builds the rows from the current fields, using
 * each enum's getValue and the stored address index to pick labels from string arrays, and gives
 * the stored save listener to the positive button. Tapping a row reaches onItemClick, which opens
 * a second dialog. A choice there updates the field and that row's hint, then refreshes the
 * adapter. Callers set values and the save listener before show and can read the getters once the
 * user saves.
 */
package reader.api.blue.demo.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import reader.api.blue.demo.R;
import reader.api.blue.demo.list.OptionListAdapter;
import reader.api.blue.demo.list.OptionListItem;
import reader.api.blue.type.BankType;
import reader.api.blue.type.SelectionActionType;

public class InventoryMaskDialog extends LinearLayout implements AdapterView.OnItemClickListener {
	private BankType m_BankType;
	/**
	 * Holds an index into start_address_array rather than an address; setStartAddress and
	 * getStartAddress convert by a factor of 16.
	 */
	private int m_nStartAddress;
	private SelectionActionType	m_SelectionAction;
	private String m_strMask;
	/**
	 * Row positions; they must follow the order in which show adds the rows, because onItemClick
	 * switches on the clicked position.
	 */
	private final int BANK_TYPE = 0;
	private final int START_ADDRESS = 1;
	private final int SELECTION_ACTION = 2;
	private final int SELECTION_MASK = 3;
	// Bank option
	private String[] m_aryBankType;
	private String[] m_aryStartAddress;
	private String[] m_arySelectionAction;
	private ArrayList<OptionListItem> m_aryOption;
	private ListView m_lstOption;
	private OptionListAdapter m_Adapter;
	/**
	 * Handed as is to the positive button in show; when it is null, the button only closes the
	 * dialog.
	 */
	private DialogInterface.OnClickListener m_fnSave;

	public InventoryMaskDialog(Context context) {
		super(context);
		init();
	}

	public InventoryMaskDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		m_BankType = BankType.EPC;
		m_nStartAddress = 0;
		m_SelectionAction = SelectionActionType.Matching;
		m_strMask = "";
		m_fnSave = null;
	}

	public void setBankType(BankType type) {
		m_BankType = type;
	}

	public BankType getBankType() {
		return m_BankType;
	}

	/**
	 * Integer division drops any remainder: setStartAddress(40) stores 2, so getStartAddress then
	 * returns 32, not 40.
	 */
	public void setStartAddress(int nAddress) {
		// Store as an index into the start address list
		m_nStartAddress = (nAddress == 0) ? 0 : (nAddress / 16);
	}

	public int getStartAddress() {
		// Convert the list index back into an address
		return m_nStartAddress * 16;
	}

	public void setSelectionAction(SelectionActionType type) {
		m_SelectionAction = type;
	}

	public SelectionActionType getSelectionAction() {
		return m_SelectionAction;
	}

	public void setMask(String strMask) {
		m_strMask = strMask;
	}

	public String getMask() {
		return m_strMask;
	}

	public void setSaveButton(DialogInterface.OnClickListener fnOnSave) {
		m_fnSave = fnOnSave;
	}

	public void show() {
		Context context = getContext();
		LinearLayout linear = (LinearLayout)View.inflate(context, R.layout.mask_option, null);
		Resources res = context.getResources();
		// Kept in fields because the pick handlers in onItemClick read them to set row hints,
		// which requires show to have run first.
		m_aryBankType = res.getStringArray(R.array.bank_type_array);
		m_aryStartAddress = res.getStringArray(R.array.start_address_array);
		m_arySelectionAction = res.getStringArray(R.array.selection_action_array);
		OptionListItem item;
		// Initialize content
		m_aryOption = new ArrayList<OptionListItem>();
		// getValue is used as an index into the string array, so the array order must match the
		// enum values; EPC has value 1 and picks the second entry.
		item = new OptionListItem(res.getString(R.string.bank_type_label), m_aryBankType[m_BankType.getValue()]);
		m_aryOption.add(item);
		// An index beyond the array, such as one from a large address passed to setStartAddress,
		// would throw here.
		item = new OptionListItem(res.getString(R.string.start_address_label), m_aryStartAddress[m_nStartAddress]);
		m_aryOption.add(item);
		item = new OptionListItem(res.getString(R.string.selection_action_label), m_arySelectionAction[m_SelectionAction.getValue()]);
		m_aryOption.add(item);
		item = new OptionListItem(res.getString(R.string.mask_label), m_strMask);
		m_aryOption.add(item);
		// Initialize list view
		m_Adapter = new OptionListAdapter(context, m_aryOption, R.layout.option_item);
		m_lstOption = (ListView)linear.findViewById(R.id.memory_option);
		m_lstOption.setAdapter(m_Adapter);
		m_lstOption.setOnItemClickListener(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.mask_option_title);
		builder.setView(linear);
		builder.setPositiveButton(R.string.save_label, m_fnSave);
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		switch (position) {
			case BANK_TYPE	:
				builder.setTitle(getResources().getString(R.string.bank_type_prompt_label));
				builder.setSingleChoiceItems(R.array.bank_type_array, m_BankType.getValue(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// values()[which] maps the chosen row back to a constant by declaration
						// order, which matches getValue for BankType.
						m_BankType = BankType.values()[which];
						m_aryOption.get(position).Hint = m_aryBankType[which];
						m_Adapter.notifyDataSetChanged();
						// Closing the picker right after a choice means no OK button is needed for
						// the list cases.
						dialog.cancel();
					}
				});
				break;
			case START_ADDRESS	:
				builder.setTitle(getResources().getString(R.string.start_address_prompt_label));
				builder.setSingleChoiceItems(R.array.start_address_array, m_nStartAddress,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stores the row index directly, the same form setStartAddress produces.
						m_nStartAddress = which;
						m_aryOption.get(position).Hint = m_aryStartAddress[which];
						m_Adapter.notifyDataSetChanged();
						dialog.cancel();
					}
				});
				break;
			case SELECTION_ACTION	:
				builder.setTitle(getResources().getString(R.string.selection_action_prompt_label));
				builder.setSingleChoiceItems(R.array.selection_action_array, m_SelectionAction.getValue(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						m_SelectionAction = SelectionActionType.values()[which];
						m_aryOption.get(position).Hint = m_arySelectionAction[which];
						m_Adapter.notifyDataSetChanged();
						dialog.cancel();
					}
				});
				break;
			case SELECTION_MASK	:
				final LinearLayout linear = (LinearLayout)View.inflate(getContext(), R.layout.selection_mask, null);
				final EditText txtMask = (EditText)linear.findViewById(R.id.mask);
				txtMask.setText(m_strMask);
				builder.setTitle(getResources().getString(R.string.mask_prompt_label));
				builder.setView(linear);
				builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, int id) {
						// The text is taken as typed, and only when OK is pressed; Cancel leaves
						// both the mask and the row hint unchanged.
						m_strMask = txtMask.getText().toString();
						m_aryOption.get(position).Hint = m_strMask;
						m_Adapter.notifyDataSetChanged();
					}
				});
				builder.setNegativeButton(R.string.cancel_label, null);
				break;
			// A position outside the four rows opens no dialog.
			default	:
				return;
		}
		builder.setNegativeButton(getResources().getString(R.string.cancel_label), null);
		builder.show();
	}
}
