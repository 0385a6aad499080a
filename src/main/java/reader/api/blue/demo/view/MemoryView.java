/*
 * Android view for reading and writing one memory bank of a tag through a Reader, with the bank,
 * start word, word count and access password picked from a four-row option list. A button click
 * sets the password, sends the read or write command and records the operation in m_Action, which
 * drives which buttons and inputs are enabled. Reader callbacks (tag data, response code, timeout,
 * reported action) stop the operation, reset m_Action and show the result with a coloured status
 * line. initView loads the settings from the parent activity and exitView stores them back, and
 * both rely on onCreate having already built the lists and loaded the string arrays. The memory
 * grid is rebuilt from start and length: each row holds four 16-bit words, and it is filled by
 * cutting the returned tag string into four-character slices.
 */
package reader.api.blue.demo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import reader.api.blue.Reader;
import reader.api.blue.demo.IReaderActivity;
import reader.api.blue.demo.R;
import reader.api.blue.demo.list.MemoryListAdapter;
import reader.api.blue.demo.list.MemoryListItem;
import reader.api.blue.demo.list.OptionListAdapter;
import reader.api.blue.demo.list.OptionListItem;
import reader.api.blue.demo.type.MemoryActionType;
import reader.api.blue.type.BankType;

public class MemoryView extends SubBaseView
					 implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Row positions in the option list; they must match the order of the add calls in onCreate,
	 * because onItemClick and updateOptionList index rows by them.
	 */
	private static final int BANK_TYPE = 0;
	private static final int START_ADDRESS = 1;
	private static final int READ_LENGTH = 2;
	private static final int PASSWORD = 3;

	/**
	 * Anything other than Stop means a command is in flight, which turns the matching button into
	 * a Stop button and locks the options.
	 */
	private MemoryActionType m_Action;
	private BankType m_BankType;
	/**
	 * Word index, used both as the position in start_address_array and as the offset for the
	 * grid's bit labels.
	 */
	private int m_nStartAddress;
	/**
	 * One-based word count; the hint and the dialog preselection read element m_nReadLength - 1,
	 * so initView loads a value from the parent before updateOptionList runs.
	 */
	private int m_nReadLength;
	private String m_strPassword;
	private ArrayList<MemoryListItem> m_aryMemory;
	private MemoryListAdapter m_adapterMemory;
	private ListView m_lstMemory;
	private EditText m_edtWrite;
	private ArrayList<OptionListItem> m_aryOption;
	private OptionListAdapter m_adapterOption;
	private ListView m_lstOption;
	private String[] m_aryStartAddress;
	private String[] m_aryReadLength;
	private ProgressBar m_ctlProg;
	private TextView m_txtMsg;
	private Button m_btnRead;
	private Button m_btnWrite;
	private Button m_btnClear;

	public MemoryView(Context context) {
		super(context);
		// Skips inflation inside the layout editor preview.
		if(!isInEditMode()){
			init(context);
		}
	}

	public MemoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()){
			init(context);
		}
	}

	private void init(Context context) {
		TAG = "MemoryView";
		m_Action = MemoryActionType.Stop;
		m_BankType = BankType.EPC;
		m_nStartAddress = 2;
		m_nReadLength = 0;
		m_strPassword = "";

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the inflated children reachable through findViewById in
		// onCreate.
		inflater.inflate(R.layout.view_memory, this, true);
	}

	/**
	 * Binds widgets, adapters and listeners; the option hints start empty and are filled later by
	 * updateOptionList.
	 */
	@Override
	public void onCreate(IReaderActivity parent, Reader reader) {
		super.onCreate(parent, reader);

		Context context = this.getContext();

		m_strTitle = getResources().getString(R.string.memory_title);

		m_ctlProg = (ProgressBar)findViewById(R.id.progress_bar);
		m_txtMsg = (TextView)findViewById(R.id.memory_msg);

		m_aryMemory = new ArrayList<MemoryListItem>();
		m_adapterMemory = new MemoryListAdapter(context, m_aryMemory, R.layout.memory_item);
		m_lstMemory = (ListView)findViewById(R.id.memory_list);
		m_lstMemory.setAdapter(m_adapterMemory);

		m_edtWrite = (EditText)findViewById(R.id.write_value);

		m_aryOption = new ArrayList<OptionListItem>();
		OptionListItem item = new OptionListItem(getResources().getString(R.string.bank_type_label), "");
		m_aryOption.add(item);
		item = new OptionListItem(getResources().getString(R.string.start_address_label), "");
		m_aryOption.add(item);
		item = new OptionListItem(getResources().getString(R.string.read_length_label), "");
		m_aryOption.add(item);
		item = new OptionListItem(getResources().getString(R.string.memory_password_label), "");
		m_aryOption.add(item);
		m_adapterOption = new OptionListAdapter(context, m_aryOption, R.layout.option_item);
		m_lstOption = (ListView)findViewById(R.id.memory_option);
		m_lstOption.setAdapter(m_adapterOption);
		m_lstOption.setOnItemClickListener(this);

		m_btnRead = (Button)findViewById(R.id.read_memory);
		m_btnRead.setOnClickListener(this);
		m_btnWrite = (Button)findViewById(R.id.write_memory);
		m_btnWrite.setOnClickListener(this);
		m_btnClear = (Button)findViewById(R.id.clear_memory);
		m_btnClear.setOnClickListener(this);

		// These arrays supply the hint text for the start-address and read-length rows.
		m_aryStartAddress = getResources().getStringArray(R.array.start_address_array);
		m_aryReadLength = getResources().getStringArray(R.array.read_length_array);
	}

	/**
	 * Each button toggles: while idle it starts its command, otherwise it stops whatever is
	 * running. Clear only resets the view.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.read_memory:
				if(m_Action == MemoryActionType.Stop) {
					// The password is sent before every command so the latest dialog value
					// applies.
					m_Reader.SetAccessPwd(m_strPassword);
					m_Reader.ReadMemory(m_BankType.getValue(), m_nStartAddress, m_nReadLength);
					m_Action = MemoryActionType.Read;
					displayMsg(getResources().getString(R.string.memory_read_label), true);
				} else { // Stop
					m_Reader.StopOperation();
					m_Action = MemoryActionType.Stop;
					displayMsg(getResources().getString(R.string.stop_msg), false);
				}
				updateButtonState();
				break;

			case R.id.write_memory:
				if(m_Action == MemoryActionType.Stop) {
					m_Reader.SetAccessPwd(m_strPassword);
					// A write sends the raw text of the edit field; no length is passed.
					m_Reader.WriteMemory(m_BankType.getValue(), m_nStartAddress, m_edtWrite.getText().toString());
					m_Action = MemoryActionType.Write;
					displayMsg(getResources().getString(R.string.memory_write_label), true);
				} else { // Stop
					m_Reader.StopOperation();
					m_Action = MemoryActionType.Stop;
					displayMsg(getResources().getString(R.string.stop_msg), false);
				}
				updateButtonState();
				break;

			case R.id.clear_memory:
				clearView();
				break;
		}
	}

	/**
	 * Each option row opens a dialog. Single-choice rows apply the pick at once and close, while
	 * the password row waits for OK. Positions not in the switch return before show, so no empty
	 * dialog appears.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		switch(position) {
			case BANK_TYPE:
				builder.setTitle(getResources().getString(R.string.bank_type_prompt_label));
				builder.setSingleChoiceItems(R.array.bank_type_array, m_BankType.getValue(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The pick is mapped by enum ordinal, but the preselection uses
						// getValue(), so both must line up with the order of bank_type_array.
						m_BankType = BankType.values()[which];
						m_aryOption.get(BANK_TYPE).Hint = m_BankType.toString();
						m_adapterOption.notifyDataSetChanged();
						dialog.cancel();
					}
				});
				break;

			case START_ADDRESS:
				builder.setTitle(getResources().getString(R.string.start_address_prompt_label));
				builder.setSingleChoiceItems(R.array.start_address_array, m_nStartAddress, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_nStartAddress = which;
						// The grid is rebuilt so its bit labels follow the new start, and every
						// cell resets to "0000".
						updateMemoryList();
						m_aryOption.get(START_ADDRESS).Hint = m_aryStartAddress[which];
						m_adapterOption.notifyDataSetChanged();
						dialog.cancel();
					}
				});
				break;

			case READ_LENGTH:
				builder.setTitle(getResources().getString(R.string.read_length_prompt_label));
				// Preselects index m_nReadLength - 1 because the count is one-based; choosing row
				// 0 gives a length of 1.
				builder.setSingleChoiceItems(R.array.read_length_array, m_nReadLength - 1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_nReadLength = which + 1;
						updateMemoryList();
						m_aryOption.get(READ_LENGTH).Hint = m_aryReadLength[which];
						m_adapterOption.notifyDataSetChanged();
						dialog.cancel();
					}
				});
				break;

			case PASSWORD:
				LinearLayout linear = (LinearLayout)View.inflate(this.getContext(), R.layout.memory_password, null);
				final EditText txtPassword = (EditText)linear.findViewById(R.id.password);
				txtPassword.setText(m_strPassword);
				builder.setTitle(getResources().getString(R.string.password_prompt_label));
				builder.setView(linear);

				builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The password is only stored on OK; Cancel keeps the previous value.
						m_strPassword = txtPassword.getText().toString();
						m_aryOption.get(PASSWORD).Hint = m_strPassword;
						m_adapterOption.notifyDataSetChanged();
					}
				});
				break;

			default:
				return;
		}

		// A single Cancel button is shared by all four dialogs.
		builder.setNegativeButton(getResources().getString(R.string.cancel_label), null);
		builder.show();
	}

	@Override
	public void initView() {
		m_BankType = m_Parent.getBankType();
		m_nStartAddress = m_Parent.getStartAddress();
		m_nReadLength = m_Parent.getReadLength();
		updateOptionList();
		clearView();
		m_Reader.GetAccessPwd();
	}

	@Override
	public void exitView() {
		// The password is not saved here; initView reads it again from the reader.
		m_Parent.setBankType(m_BankType);
		m_Parent.setStartAddress(m_nStartAddress);
		m_Parent.setReadLength(m_nReadLength);
	}

	@Override
	public void onReaderStateChange(int state) {
		// Reader states 0 and 1 close this subview.
		if(state == 1 || state == 0) {
			m_Parent.closeSubView();
		}
	}

	@Override
	public void onReaderReadTag(int event, String tag) {
		// Tag data only counts while a read is pending. The operation is stopped, the grid is
		// filled, and code "01" is shown, which displayCode colours blue.
		if(m_Action == MemoryActionType.Read) {
			m_Reader.StopOperation();
			displayMemoryList(tag);
			m_Action = MemoryActionType.Stop;
			displayCode("01");
		}
		updateButtonState();
	}

	@Override
	public void onReaderResponse(int event, String code) {
		// Any response code ends the current operation; the text comes from Reader.Responses.
		m_Reader.StopOperation();
		m_Action = MemoryActionType.Stop;
		displayCode(code);
		updateButtonState();
	}

	@Override
	public void onReaderProperty(char index, String value) {
		// Only property 'w' is handled, and it carries the access password.
		if(index == 'w') {
			m_strPassword = value;
			updateOptionList();
		}
	}

	@Override
	public void onReaderAction(char action) {
		// Keeps m_Action in step with actions the reader reports. Unknown characters return
		// without refreshing the buttons.
		switch(action) {
			case 'r':
				m_Action = MemoryActionType.Read;
				break;
			case 'w':
				m_Action = MemoryActionType.Write;
				break;
			case '3':
				m_Action = MemoryActionType.Stop;
				break;
			default:
				return;
		}
		updateButtonState();
	}

	@Override
	public void onReaderExtentedProperty(char index, String value) {
	}

	@Override
	public void onReaderTimeout() {
		m_Reader.StopOperation();
		m_Action = MemoryActionType.Stop;
		// "TIMEOUT" is a local marker that displayCode handles without calling Reader.Responses.
		displayCode("TIMEOUT");
		updateButtonState();
	}

	// ============================
	// Private Function
	// ============================

	private void clearView() {
		// Resets the grid to zeros for the current start and length, empties the write field and
		// shows the intro text without progress.
		updateMemoryList();
		m_edtWrite.setText("");
		displayMsg(getResources().getString(R.string.memory_intro_label), false);
	}

	private void updateMemoryList() {
		int start = m_nStartAddress;
		// Ceiling division to get the row count of four words per row: a length of 5 gives 5/4+1 =
		// 2 rows, and 8 gives 2 rows.
		int len   = (m_nReadLength % 4 > 0) ? m_nReadLength / 4 + 1 : m_nReadLength / 4;
		m_aryMemory.clear();
		for(int i=0; i<len; i++) {
			// Bit offset of each word: 16 bits per word and 64 per row. With start 2 and row 1,
			// this gives 64+32 = 96bit, then 112, 128 and 144.
			String[] addr  = { String.format("%dbit", i * 4 * 16 + (start + 0) * 16),
							   String.format("%dbit", i * 4 * 16 + (start + 1) * 16),
						       String.format("%dbit", i * 4 * 16 + (start + 2) * 16),
						       String.format("%dbit", i * 4 * 16 + (start + 3) * 16) };
			String[] value = { "0000", "0000", "0000", "0000" };
			MemoryListItem item = new MemoryListItem(addr, value);
			m_aryMemory.add(item);
		}
		m_adapterMemory.notifyDataSetChanged();
	}

	private void displayMemoryList(String value) {
		// Every row needs 16 characters (four words of four). A shorter reply is padded with '0'
		// so the substrings stay in range, and characters beyond this length are ignored. With 2
		// rows, a 20-character reply gets 12 zeros.
		int len = m_aryMemory.size() * 16;
		String s = rpad(value, len, "0");
		for(int i=0; i<m_aryMemory.size(); i++) {
			MemoryListItem item = m_aryMemory.get(i);
				for(int j = 0; j < 4; j++) {
					// Word j of row i takes characters (i*4+j)*4 to +4; for row 1, word 2 that is
					// characters 24 to 28.
					item.Value[j] = s.substring((i * 4 + j) * 4, (i * 4 + j) * 4 + 4);
				}
		}
		m_adapterMemory.notifyDataSetChanged();
	}

	private void updateOptionList() {
		m_aryOption.get(BANK_TYPE).Hint = m_BankType.toString();
		m_aryOption.get(START_ADDRESS).Hint = m_aryStartAddress[m_nStartAddress];
		m_aryOption.get(READ_LENGTH).Hint  = m_aryReadLength[m_nReadLength - 1];
		m_aryOption.get(PASSWORD).Hint = m_strPassword;
		m_adapterOption.notifyDataSetChanged();
	}

	private void updateButtonState() {
		// The edit field and option list are enabled only when idle, so settings cannot change
		// during an operation.
		boolean enabled = false;
		switch(m_Action) {
			case Read:
				m_btnRead.setText(getResources().getString(R.string.stop_label));
				m_btnRead.setEnabled(true);
				m_btnWrite.setEnabled(false);
				m_btnClear.setEnabled(false);
				break;
			case Write:
				m_btnWrite.setText(getResources().getString(R.string.stop_label));
				m_btnRead.setEnabled(false);
				m_btnWrite.setEnabled(true);
				m_btnClear.setEnabled(false);
				break;
			default:
				enabled = true;
				m_btnRead.setText(getResources().getString(R.string.read_label));
				m_btnWrite.setText(getResources().getString(R.string.write_label));
				m_btnRead.setEnabled(true);
				m_btnWrite.setEnabled(true);
				m_btnClear.setEnabled(true);
				break;
		}

		m_edtWrite.setEnabled(enabled);
		m_lstOption.setEnabled(enabled);
	}

	private void displayCode(String code) {
		// Get Message
		String msg;
		if(code.equals("TIMEOUT")) {
			msg = "Timeout";
		} else {
			msg = Reader.Responses(code);
		}

		// Set Color
		int color;
		// Only code "01" is shown in blue; every other code, including the timeout, is shown in
		// red.
		if(code.equals("01")) {
			color = getResources().getColor(R.color.blue);
		} else {
			color = getResources().getColor(R.color.red);
		}

		// Display Msg (Hide Progress Bar)
		m_ctlProg.setVisibility(View.INVISIBLE);
		// Zero width collapses the progress bar so the message takes its space; displayMsg
		// restores WRAP_CONTENT when progress is shown.
		m_ctlProg.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
		m_txtMsg.setText(msg);
		m_txtMsg.setBackgroundColor(color);
	}

	private void displayMsg(String msg, boolean showProg) {
		m_ctlProg.setVisibility(showProg ? View.VISIBLE : View.INVISIBLE);
		m_ctlProg.setLayoutParams(new LinearLayout.LayoutParams(showProg ? LinearLayout.LayoutParams.WRAP_CONTENT : 0, LinearLayout.LayoutParams.WRAP_CONTENT));
		m_txtMsg.setText(msg);
		// Status and prompt messages use a neutral black background, unlike the blue or red
		// results.
		m_txtMsg.setBackgroundColor(getResources().getColor(R.color.black));
	}

	/**
	 * Appends add once for each missing character. When str is already len or longer, the loop
	 * never runs and str is returned untruncated.
	 */
	private String rpad(String str, int len, String add) {
		String res = str;
		int addLen = len - str.length();
		for(int i=0; i<addLen; i++) {
			res += add;
		}
		return res;
	}
}
