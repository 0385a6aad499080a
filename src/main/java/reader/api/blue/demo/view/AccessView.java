/*
 * Drives tag lock, permanent lock, unlock and kill commands from one screen and shows the reader's
 * reply. A button press while m_Action is Stop sends the command and records it in m_Action.
 * Pressing the same button again, now labelled stop, calls StopOperation instead. Any reader
 * response or timeout also stops the operation, resets m_Action and shows the result, and
 * updateButtonState then relabels and enables the controls from m_Action. The layout is inflated
 * in the constructor, but widgets are looked up only in onCreate, so onCreate must run before
 * clicks or reader callbacks reach this view.
 */
package reader.api.blue.demo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import reader.api.blue.Reader;
import reader.api.blue.demo.IReaderActivity;
import reader.api.blue.demo.R;
import reader.api.blue.demo.type.AccessActionType;

public class AccessView extends SubBaseView implements android.view.View.OnClickListener
{
	private Button m_btnLock;
	private Button m_btnPermaLock;
	private Button m_btnUnlock;
	private Button m_btnKill;
	private Button m_btnClear;
	/**
	 * Operation in progress; only while it is Stop does a button press start a new command.
	 */
	private AccessActionType m_Action;
	private CheckBox m_chkKillPwd;
	private CheckBox m_chkAccessPwd;
	private CheckBox m_chkEPC;
	private CheckBox m_chkTID;
	private CheckBox m_chkUser;
	private EditText m_edtKillPwd;
	private EditText m_edtAccessPwd;
	private ProgressBar m_ctlProg;
	private TextView m_txtMsg;
	
	public AccessView(Context context) 
	{
		super(context);
		// In a layout editor preview the layout is not inflated, so the view stays empty there.
		if (this.isInEditMode()) return;
		init(context);
	}
	
	public AccessView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		if (this.isInEditMode()) return;
		init(context);
	}
	
	/**
	 * Inflates view_access as this view's children; the widgets it holds are fetched later in
	 * onCreate.
	 */
	private void init(Context context)
	{
		TAG = "AccessView";
		m_Action = AccessActionType.Stop;
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.view_access, this, true);
	}
	
	public void onCreate(IReaderActivity parent, Reader reader)
	{
		super.onCreate(parent, reader);
		m_strTitle = getResources().getString(R.string.access_title);
		m_ctlProg = (ProgressBar)findViewById(R.id.progress_bar);
		m_txtMsg = (TextView)findViewById(R.id.access_msg);
		m_chkKillPwd = (CheckBox)findViewById(R.id.option_kill_password);
		m_chkAccessPwd = (CheckBox)findViewById(R.id.option_access_password);
		m_chkEPC = (CheckBox)findViewById(R.id.option_epc);
		m_chkTID = (CheckBox)findViewById(R.id.option_tid);
		m_chkUser = (CheckBox)findViewById(R.id.option_user);
		m_edtKillPwd = (EditText)findViewById(R.id.kill_password);
		m_edtAccessPwd = (EditText)findViewById(R.id.access_password);
		m_btnLock = (Button)findViewById(R.id.lock);
		// Listeners are attached only to buttons the layout actually contains.
		if(m_btnLock != null) m_btnLock.setOnClickListener(this);
		m_btnPermaLock = (Button)findViewById(R.id.permalock);
		if(m_btnPermaLock != null) m_btnPermaLock.setOnClickListener(this);
		m_btnUnlock = (Button)findViewById(R.id.unlock);
		if(m_btnUnlock != null) m_btnUnlock.setOnClickListener(this);
		m_btnKill = (Button)findViewById(R.id.kill);
		if(m_btnKill != null) m_btnKill.setOnClickListener(this);
		m_btnClear = (Button)findViewById(R.id.clear);
		if(m_btnClear != null) m_btnClear.setOnClickListener(this);
	}
	
	/**
	 * Each command button is a toggle: it starts its command when idle and stops whatever is
	 * running otherwise. Because updateButtonState leaves only the running command's button
	 * enabled, that is the same command.
	 */
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.lock:
				if (m_Action == AccessActionType.Stop)
				{
					lock();
					m_Action = AccessActionType.Lock;
					displayMsg(getResources().getString(R.string.access_lock_label), true);
				}
				else
				{
					m_Reader.StopOperation();
					m_Action = AccessActionType.Stop;
					displayMsg(getResources().getString(R.string.stop_msg), false);
				}
				updateButtonState();
				break;
			case R.id.permalock:
				if (m_Action == AccessActionType.Stop)
				{
					permaLock();
					m_Action = AccessActionType.PermaLock;
					displayMsg(getResources().getString(R.string.access_permalock_label), true);
				}
				else
				{
					m_Reader.StopOperation();
					m_Action = AccessActionType.Stop;
					displayMsg(getResources().getString(R.string.stop_msg), false);
				}
				updateButtonState();
				break;
			case R.id.unlock:
				if (m_Action == AccessActionType.Stop)
				{
					unlock();
					m_Action = AccessActionType.Unlock;
					displayMsg(getResources().getString(R.string.access_unlock_label), true);
				}
				else
				{
					m_Reader.StopOperation();
					m_Action = AccessActionType.Stop;
					displayMsg(getResources().getString(R.string.stop_msg), false);
				}
				updateButtonState();
				break;
			case R.id.kill:
				if (m_Action == AccessActionType.Stop)
				{
					// Kill sends only the kill password; unlike the lock paths, no access password
					// is set first.
					m_Reader.Kill(m_edtKillPwd.getText().toString());
					m_Action = AccessActionType.Kill;
					displayMsg(getResources().getString(R.string.access_kill_label), true);
				}
				else
				{
					m_Reader.StopOperation();
					m_Action = AccessActionType.Stop;
					displayMsg(getResources().getString(R.string.stop_msg), false);
				}
				updateButtonState();
				break;
			case R.id.clear:
				// Clear only resets the form and leaves m_Action alone; its button is disabled
				// while a command runs.
				clearView();
				break;
		}
	}

	/**
	 * Resets the form and asks the reader for its access password; the field itself is filled only
	 * when onReaderProperty receives code 'w'.
	 */
	public void initView()
	{
		clearView();
		m_Reader.GetAccessPwd();
	}
	
	public void exitView()
	{
	}
	
	/**
	 * Reader states 0 and 1 close this sub view through the parent; all other states are ignored.
	 */
	public void onReaderStateChange(int state)
	{
		if (state == 1 ||
			state == 0) {
			m_Parent.closeSubView();	
		}
	}
	
	public void onReaderReadTag(int event, String tag)
	{
	}

	/**
	 * Any response ends the command: the reader is told to stop, the view returns to idle and the
	 * response code is shown in colour.
	 */
	public void onReaderResponse(int event, String code)
	{
		m_Reader.StopOperation();
		m_Action = AccessActionType.Stop;
		displayCode(code);
		updateButtonState();
	}
	
	public void onReaderProperty(char code, String value)
	{
		if(code == 'w')
			m_edtAccessPwd.setText(value);
	}
	
	public void onReaderAction(char code)
	{
	}
	
	public void onReaderExtentedProperty(char code, String value)
	{
	}
	
	@Override
	public void onReaderTimeout()
	{
		// A timeout is handled like a response, using the sentinel code TIMEOUT, which displayCode
		// shows as Timeout on red.
		m_Reader.StopOperation();
		m_Action = AccessActionType.Stop;
		displayCode("TIMEOUT");
		updateButtonState();
	}
	
	/**
	 * Builds the mask and value words for Lock from the checked areas. Each area owns two adjacent
	 * bits: kill password 9-8, access password 7-6, EPC 5-4, TID 3-2, user 1-0. The mask sets both
	 * bits and the value sets the upper one, and since fields never overlap, += acts like OR.
	 * Example: kill password and EPC checked give mask 0x0300+0x0030 = 0x0330 and value 0x0220,
	 * sent as "0330" and "0220".
	 */
	private void lock()
	{
		int mask = 0;
		int val = 0;
		if(m_chkKillPwd.isChecked())
		{
			mask += 0x0300;
			val += 0x0200;
		}
		if(m_chkAccessPwd.isChecked())
		{
			mask += 0x00C0;
			val += 0x0080;
		}
		if(m_chkEPC.isChecked())
		{
			mask += 0x0030;
			val += 0x0020;
		}
		if(m_chkTID.isChecked())
		{
			mask += 0x000C;
			val += 0x0008;
		}
		if(m_chkUser.isChecked())
		{
			mask += 0x0003;
			val += 0x0002;
		}
		// The access password is sent before the Lock command; permaLock and unlock keep the same
		// order.
		m_Reader.SetAccessPwd(m_edtAccessPwd.getText().toString());
		// %04X pads to four upper-case hex digits; with nothing checked both words are "0000".
		m_Reader.Lock(String.format("%04X", mask), String.format("%04X", val));
	}
	
	/**
	 * Same bit layout as lock, but the value sets both bits of each checked area, so value equals
	 * mask. Example: TID and user checked give 0x000C+0x0003 = "000F" for both.
	 */
	private void permaLock()
	{
		int mask = 0;
		int val = 0;
		if(m_chkKillPwd.isChecked())
		{
			mask += 0x0300;
			val += 0x0300;
		}
		if(m_chkAccessPwd.isChecked())
		{
			mask += 0x00C0;
			val += 0x00C0;
		}
		if(m_chkEPC.isChecked())
		{
			mask += 0x0030;
			val += 0x0030;
		}
		if(m_chkTID.isChecked())
		{
			mask += 0x000C;
			val += 0x000C;
		}
		if(m_chkUser.isChecked())
		{
			mask += 0x0003;
			val += 0x0003;
		}
		m_Reader.SetAccessPwd(m_edtAccessPwd.getText().toString());
		m_Reader.Lock(String.format("%04X", mask), String.format("%04X", val));
	}
	
	/**
	 * Same mask as lock with every value bit cleared, so the value word is always "0000". Example:
	 * access password checked alone gives mask "00C0".
	 */
	private void unlock()
	{
		int mask = 0;
		int val = 0;
		if(m_chkKillPwd.isChecked())
		{
			mask += 0x0300;
			val += 0x0000;
		}
		if(m_chkAccessPwd.isChecked())
		{
			mask += 0x00C0;
			val += 0x0000;
		}
		if(m_chkEPC.isChecked())
		{
			mask += 0x0030;
			val += 0x0000;
		}
		if(m_chkTID.isChecked())
		{
			mask += 0x000C;
			val += 0x0000;
		}
		if(m_chkUser.isChecked())
		{
			mask += 0x0003;
			val += 0x0000;
		}
		m_Reader.SetAccessPwd(m_edtAccessPwd.getText().toString());
		m_Reader.Lock(String.format("%04X", mask), String.format("%04X", val));
	}
	
	/**
	 * Unchecks every area and empties the kill password, but keeps the access password text.
	 */
	private void clearView()
	{
		m_chkAccessPwd.setChecked(false);
		m_chkKillPwd.setChecked(false);
		m_chkEPC.setChecked(false);
		m_chkTID.setChecked(false);
		m_chkUser.setChecked(false);
		m_edtKillPwd.setText("");
		displayMsg(getResources().getString(R.string.access_intro_label), false);
	}
	
	/**
	 * While a command runs, only its own button stays enabled and is relabelled stop. Every
	 * checkbox and password field is disabled, so inputs cannot change mid-command. Stop restores
	 * all four labels and enables everything.
	 */
	private void updateButtonState()
	{
		boolean enabled = true;
		switch(m_Action)
		{
			case Lock:
				m_btnLock.setText(getResources().getString(R.string.stop_label));
				m_btnLock.setEnabled(true);
				m_btnPermaLock.setEnabled(false);
				m_btnUnlock.setEnabled(false);
				m_btnKill.setEnabled(false);
				m_btnClear.setEnabled(false);
				enabled = false;
				break;
			case PermaLock:
				m_btnPermaLock.setText(getResources().getString(R.string.stop_label));
				m_btnLock.setEnabled(false);
				m_btnPermaLock.setEnabled(true);
				m_btnUnlock.setEnabled(false);
				m_btnKill.setEnabled(false);
				m_btnClear.setEnabled(false);
				enabled = false;
				break;
			case Unlock:
				m_btnUnlock.setText(getResources().getString(R.string.stop_label));
				m_btnLock.setEnabled(false);
				m_btnPermaLock.setEnabled(false);
				m_btnUnlock.setEnabled(true);
				m_btnKill.setEnabled(false);
				m_btnClear.setEnabled(false);
				enabled = false;
				break;
			case Kill:
				m_btnKill.setText(getResources().getString(R.string.stop_label));
				m_btnLock.setEnabled(false);
				m_btnPermaLock.setEnabled(false);
				m_btnUnlock.setEnabled(false);
				m_btnKill.setEnabled(true);
				m_btnClear.setEnabled(false);
				enabled = false;
				break;
			default:
				m_btnLock.setText(getResources().getString(R.string.lock_label));
				m_btnPermaLock.setText(getResources().getString(R.string.permalock_label));
				m_btnUnlock.setText(getResources().getString(R.string.unlock_label));
				m_btnKill.setText(getResources().getString(R.string.kill_label));
				m_btnLock.setEnabled(true);
				m_btnPermaLock.setEnabled(true);
				m_btnUnlock.setEnabled(true);
				m_btnKill.setEnabled(true);
				m_btnClear.setEnabled(true);
				break;
		}
		
		m_chkAccessPwd.setEnabled(enabled);
		m_chkKillPwd.setEnabled(enabled);
		m_chkEPC.setEnabled(enabled);
		m_chkTID.setEnabled(enabled);
		m_chkUser.setEnabled(enabled);
		m_edtAccessPwd.setEnabled(enabled);
		m_edtKillPwd.setEnabled(enabled);
	}

	/**
	 * Only code "01" is shown on blue; every other code, TIMEOUT included, is shown on red. For
	 * anything but TIMEOUT the text comes from Reader.Responses.
	 */
	private void displayCode(String code)
	{
		String msg;
		int color;
		
		if (code.equals("TIMEOUT")) msg = "Timeout";
		else msg = Reader.Responses(code);
		
		if (code.equals("01")) 
			color = getResources().getColor(R.color.blue);
		else
			color = getResources().getColor(R.color.red);
		
		m_ctlProg.setVisibility(View.INVISIBLE);
		// Width 0 collapses the hidden progress bar so the message text gets its space.
		m_ctlProg.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
		m_txtMsg.setText(msg);
		m_txtMsg.setBackgroundColor(color);
	}
	
	/**
	 * Shows a neutral status on black. The progress bar keeps its natural width while a command
	 * runs and collapses to zero width otherwise.
	 */
	private void displayMsg(String msg, boolean showProg)
	{
		m_ctlProg.setVisibility(showProg ? View.VISIBLE : View.INVISIBLE);
		m_ctlProg.setLayoutParams(new LinearLayout.LayoutParams(showProg ? LinearLayout.LayoutParams.WRAP_CONTENT : 0, LinearLayout.LayoutParams.WRAP_CONTENT));
		m_txtMsg.setText(msg);
		m_txtMsg.setBackgroundColor(getResources().getColor(R.color.black));
	}
}
