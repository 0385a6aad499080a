/*
 * Runs the reader demo screen. Settings load from the "Config" preferences, and one Reader is
 * created with this activity's handler. Five buttons each open one of five sub-views that share
 * that Reader. Reader messages arrive on the handler and are decoded into state, tag, response,
 * action, property, extended property and timeout events. Each event is handled here, then passed
 * to the sub-view on screen, if any. Buttons work only while the reader is connected. Settings are
 * saved on stop, on destroy and after a successful connection, and reloaded on resume.
 */
package reader.api.blue.demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import reader.api.blue.Reader;
import reader.api.blue.demo.view.SubBaseView;
import reader.api.blue.type.BankType;

public class MainActivity extends Activity implements IReaderActivity, View.OnClickListener {

	// 公共资源
	private final String DEFAULT_DEVICE_ADDRESS = null;
	private final boolean DEFAULT_DISPLAY_PC = true;
	/**
	 * Used as an index into BankType.values(), so 1 selects the second constant.
	 */
	private final int DEFAULT_BANK_TYPE = 1;
	private final int DEFAULT_START_ADDRESS = 2;
	private final int DEFAULT_READ_LENGTH = 4;
	private final int DEFAULT_RESPONSE_TIMEOUT = 6000;

	// 调试资源
	private final String TAG = "MainFrame";

	// 子界面序号
	private static final int INVENTORY_VIEW = 0;
	/**
	 * Indices into m_Views, running 0 to 4 to match its five slots.
	 */
	private static final int STORED_VIEW = INVENTORY_VIEW + 1;
	private static final int MEMORY_VIEW = INVENTORY_VIEW + 2;
	private static final int ACCESS_VIEW = INVENTORY_VIEW + 3;
	private static final int OPTION_VIEW = INVENTORY_VIEW + 4;

	private TextView m_txtReaderVersion = null;
	private TextView m_txtDemoVersion = null;
	private Button[] m_Buttons = null;
	private TextView m_txtLogo = null;
	private LinearLayout m_MainView = null;
	private SubBaseView[] m_Views = null;
	private SubBaseView m_CurrentView = null;

	// 读写器接口
	private Reader m_Reader = null;

	// 公共资源
	private String m_strDeviceAddress = DEFAULT_DEVICE_ADDRESS;
	private boolean m_isDisplayPC = DEFAULT_DISPLAY_PC;
	private BankType m_BankType = BankType.values()[DEFAULT_BANK_TYPE];
	private int m_nStartAddress = DEFAULT_START_ADDRESS;
	private int m_nReadLength = DEFAULT_READ_LENGTH;
	private int m_nResponseTimeout = DEFAULT_RESPONSE_TIMEOUT;

	// 读写器事件接口
	private final Handler m_ReaderHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only what values 1, 2 and 5 are acted on; any other message is dropped.
			switch (msg.what) {
			// 状态变更
			case 1:
				onReaderStateChange(msg.arg1);
				break;
			// 读到数据
			case 2: {
				// 超时
				if (msg.arg1 == 3) {
					// A timeout is detected from arg1 before obj is read, so its payload is never
					// parsed.
					onReaderTimeout();
					break;
				}

				// Payload layout: a head character ('>' or '~'), a kind character, then the value
				// from index 2. For example ">T0011" reports a tag "0011", and ">vX" sets the
				// version text to "X". Any other head is ignored. The payload must have at least
				// two characters, and at least three for an action.
				String strRead = new String((byte[]) msg.obj);
				char cHead = strRead.charAt(0);
				char cProperty = strRead.charAt(1);
				if (cHead == '>') {

					// 读标签
					if (cProperty == 'T') {
						onReaderReadTag(msg.arg1, strRead.substring(2));
						// 响应
					} else if (cProperty == 'C') {
						onReaderResponse(msg.arg1, strRead.substring(2));
						// 动作
					} else if (cProperty == 'A') {
						onReaderAction(strRead.charAt(2));
						// 属性
					} else {
						onReaderProperty(cProperty, strRead.substring(2));
					}
					// 扩展属性
				} else if (cHead == '~') {
					onReaderExtentedProperty(cProperty, strRead.substring(2));
				}
				break;
			}
			// 提示信息
			case 5:
				onReaderToast((String) msg.obj);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters. loadConfig supplies the address and timeout that createReader passes
		// on, and createReader must run before initWidget hands m_Reader to the sub-views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		loadConfig();
		createReader();
		initWidget();

		displayDemoVersion();
	}

	@Override
	protected void onDestroy() {
		// Settings are saved and the wait dialog closed before teardown; the Reader is told of
		// destruction after the activity's own onDestroy.
		saveConfig();
		hideWaitDialog();
		super.onDestroy();
		m_Reader.OnDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are read again on every resume, replacing the in-memory settings.
		loadConfig();
		m_Reader.OnResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		m_Reader.OnStart();
	}

	@Override
	protected void onStop() {
		saveConfig();
		m_Reader.OnStop();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the Reader first. The wait dialog shown for request 1 stays until a
		// state change calls hideWaitDialog.
		m_Reader.OnActivityResult(requestCode, resultCode, data);

		// 扫描对话框之后
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			showWaitDialog("", getResources().getString(R.string.connect_reader));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// 后退键在子界面时关闭子界面
		case KeyEvent.KEYCODE_BACK:
			if (isShowSubView()) {
				closeSubView();
				return true;
			}
			break;

		// 读写器状态不为 0 或 1 时屏蔽菜单键
		case KeyEvent.KEYCODE_MENU:
			int nReaderState = m_Reader.getState();
			// Returning true consumes the key, so the options menu does not open.
			if (nReaderState != 0 && nReaderState != 1) {
				return true;
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 主菜单
		// 连接上次连接的设备
		case R.id.device_connect:
			connectReader();
			break;

		// 扫描设备
		case R.id.device_new_connect:
			m_Reader.OpenDeviceListActivity();
			break;

		// 设置设备可见
		case R.id.discoverable:
			m_Reader.EnsureDiscoverable();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		// Each button id maps to the sub-view index of the same name.
		switch(v.getId()) {
			case R.id.inventory:
				showSubView(INVENTORY_VIEW);
				break;
			case R.id.stored:
				showSubView(STORED_VIEW);
				break;
			case R.id.memory:
				showSubView(MEMORY_VIEW);
				break;
			case R.id.access:
				showSubView(ACCESS_VIEW);
				break;
			case R.id.option:
				showSubView(OPTION_VIEW);
				break;
		}
	}

	// # 初始化读写器接口
	private void createReader() {
		// 创建类对象
		m_Reader = new Reader(this, m_ReaderHandler);
		// 从配置参数加载设备ID
		m_Reader.mDeviceAddress = m_strDeviceAddress;
		// 修改超时参数
		m_Reader.setResponseTimeout(m_nResponseTimeout);
	}

	// # 连接读写器
	private void connectReader() {
		// The dialog is shown only when an address is known. With no stored address there is
		// nothing to wait for.
		m_Reader.ConnectMostRecentDevice();
		// 有记录的设备地址则显示等待框
		if (m_Reader.mDeviceAddress != null) {
			showWaitDialog("", getResources().getString(R.string.connect_reader));
		}
	}
	
	// # 读写器事件回调
	// 设备状态变更
	private void onReaderStateChange(int state) {
		// State 2 disables the buttons and state 3 enables them. Every other state disables them
		// and closes any wait dialog.
		switch (state) {
		// 连接中
		case 2:
			enableAllButtons(false);
			m_txtLogo.setTextColor(getResources().getColor(R.color.connecting_device));
			break;
		// 已连接
		case 3:
			// 记录此次连接成功的设备位置
			m_strDeviceAddress = m_Reader.mDeviceAddress;
			// The address is saved immediately, so a later connect-to-recent uses the device that
			// just connected.
			saveConfig();

			// 暂停后激活
			try {
				// The half-second pause runs on the handler's thread before Activate is sent to
				// the reader.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			m_Reader.Activate();

			hideWaitDialog();
			enableAllButtons(true);
			m_txtLogo.setTextColor(getResources().getColor(R.color.connected_device));
			break;
		default:
			hideWaitDialog();
			enableAllButtons(false);
			m_txtLogo.setTextColor(getResources().getColor(R.color.disconnected_device));
			break;
		}

		// 转发事件
		if (isShowSubView()) {
			// The forward happens after the main screen's own handling, whichever state arrived.
			m_CurrentView.onReaderStateChange(state);
		}
	}
	// 读到标签
	private void onReaderReadTag(int tagType, String tag) {
		Log.d(TAG, "### READ TAG [" + tagType + "] : " + tag);

		// 转发事件
		if (isShowSubView()) {
			m_CurrentView.onReaderReadTag(tagType, tag);
		}
	}
	
	// 读到响应
	private void onReaderResponse(int nCommand, String strResult) {
		Log.d(TAG, "### RESPONSE [" + nCommand + "] : " + strResult);

		// 转发事件
		if (isShowSubView()) {
			m_CurrentView.onReaderResponse(nCommand, strResult);
		}
	}
	// 读到属性
	private void onReaderProperty(char cProperty, String strValue) {
		Log.d(TAG, "### PROPERTY [" + cProperty + "] : " + strValue);

		// 版本号
		if (cProperty == 'v') {
			// Property 'v' is shown as the reader version before being forwarded.
			m_txtReaderVersion.setText(strValue);
		}

		// 转发事件
		if (isShowSubView()) {
			m_CurrentView.onReaderProperty(cProperty, strValue);
		}
	}
	// 收到动作
	private void onReaderAction(char cAction) {
		Log.d(TAG, "### ACTION : " + cAction);

		// 转发事件
		if (isShowSubView()) {
			m_CurrentView.onReaderAction(cAction);
		}
	}
	// 收到扩展属性
	private void onReaderExtentedProperty(char cExtentedProperty, String strValue) {
		Log.d(TAG, "### EXTENTED PROPERTY [" + cExtentedProperty + "] : " + strValue);

		// 转发事件
		if (isShowSubView()) {
			m_CurrentView.onReaderExtentedProperty(cExtentedProperty, strValue);
		}
	}
	// 收到超时
	private void onReaderTimeout() {
		Log.d(TAG, "### TIMEOUT");

		// 转发事件
		if (isShowSubView()) {
			m_CurrentView.onReaderTimeout();
		}
	}
	// 收到提示信息
	private void onReaderToast(String strMessage) {
		Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public boolean getDisplayPC() {
		return m_isDisplayPC;
	}

	@Override
	public void setDisplayPC(boolean isDisplay) {
		m_isDisplayPC = isDisplay;
	}

	@Override
	public BankType getBankType() {
		return m_BankType;
	}

	@Override
	public void setBankType(BankType bank) {
		m_BankType = bank;
	}

	@Override
	public int getStartAddress() {
		return m_nStartAddress;
	}

	@Override
	public void setStartAddress(int address) {
		m_nStartAddress = address;
	}

	@Override
	public int getReadLength() {
		return m_nReadLength;
	}

	@Override
	public void setReadLength(int length) {
		m_nReadLength = length;
	}

	@Override
	public int getResponseTimeout() {
		return m_nResponseTimeout;
	}

	@Override
	public void setResponseTimeout(int millSeconds) {
		m_nResponseTimeout = millSeconds;
	}

	// 显示子界面
	public void showSubView(int nIndex) {
		// INVISIBLE, not GONE, is what isShowSubView tests to tell that a sub-view is open.
		m_MainView.setVisibility(View.INVISIBLE);
		m_CurrentView = m_Views[nIndex];
		m_CurrentView.setVisibility(View.VISIBLE);
		// initView runs every time a sub-view is shown, not just once.
		m_CurrentView.initView();

		setTitle(m_CurrentView.getTitle());
	}

	// 关闭子界面
	@Override
	public void closeSubView() {
		// Does nothing when no sub-view is open, so the back key falls through to the default
		// behaviour.
		if (m_CurrentView != null) {
			m_CurrentView.setVisibility(View.INVISIBLE);
			// exitView lets the sub-view stop its own work before the reference is cleared.
			m_CurrentView.exitView();
			m_CurrentView = null;

			m_MainView.setVisibility(View.VISIBLE);

			setTitle(getResources().getString(R.string.app_name));
		}
	}

	private boolean isShowSubView() {
		// Both tests are needed: events are forwarded only while the main panel is hidden and a
		// sub-view is set.
		return m_MainView.getVisibility() == View.INVISIBLE && m_CurrentView != null;
	}
	
	// 初始化控件
	private void initWidget() {
		m_MainView = (LinearLayout) findViewById(R.id.view_main_frame);
		m_CurrentView = null;

		// 标题
		m_txtReaderVersion = (TextView) findViewById(R.id.firmware_version);
		m_txtDemoVersion = (TextView) findViewById(R.id.demo_version);
		// 按钮
		m_Buttons = new Button[5];
		m_Buttons[0] = (Button) findViewById(R.id.inventory);
		m_Buttons[1] = (Button) findViewById(R.id.stored);
		m_Buttons[2] = (Button) findViewById(R.id.memory);
		m_Buttons[3] = (Button) findViewById(R.id.access);
		m_Buttons[4] = (Button) findViewById(R.id.option);
		// 绑定所有按钮事件，设置所有按钮无效
		for (Button btn : m_Buttons) {
			btn.setOnClickListener(this);
			// Buttons stay disabled until a state 3 (connected) event enables them.
			btn.setEnabled(false);
		}
		m_txtLogo = (TextView) findViewById(R.id.app_logo);
		m_Views = new SubBaseView[5];
		m_Views[INVENTORY_VIEW] = (SubBaseView) findViewById(R.id.view_inventory);
		m_Views[STORED_VIEW] = (SubBaseView) findViewById(R.id.view_stored);
		m_Views[MEMORY_VIEW] = (SubBaseView) findViewById(R.id.view_memory);
		m_Views[ACCESS_VIEW] = (SubBaseView) findViewById(R.id.view_access);
		m_Views[OPTION_VIEW] = (SubBaseView) findViewById(R.id.view_option);
		for (SubBaseView view : m_Views) {
			// Each sub-view receives this activity and the shared Reader, so the Reader must
			// already exist.
			view.onCreate(this, m_Reader);
		}
	}

	// 设置所有按钮可用性
	private void enableAllButtons(boolean enable) {
		for (Button btn : m_Buttons) {
			btn.setEnabled(enable);
		}
	}

	// 显示演示程序版本
	private void displayDemoVersion() {
		// If the package lookup fails, the version field is left empty.
		String versionName = "";
		try {
			String packageName = getPackageName();
			versionName = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException ignore) {
		}
		m_txtDemoVersion.setText(versionName);
	}

	private ProgressDialog m_dlgWait = null;
	
	private void showWaitDialog(String strTitle, String strMessage) {
		// Any earlier dialog is closed first, so at most one is tracked in m_dlgWait.
		hideWaitDialog();
		m_dlgWait = ProgressDialog.show(this, strTitle, strMessage);
	}

	private void hideWaitDialog() {
		if (m_dlgWait != null) {
			m_dlgWait.cancel();
			m_dlgWait = null;
		}
	}

	// 加载配置
	private void loadConfig() {
		SharedPreferences config = getSharedPreferences("Config", Context.MODE_PRIVATE);
		m_strDeviceAddress = config.getString("device_address", DEFAULT_DEVICE_ADDRESS);
		m_isDisplayPC = config.getBoolean("display_pc", DEFAULT_DISPLAY_PC);
		// The stored int is used as an index into values(), while saveConfig writes getValue().
		// The pair relies on each constant's value matching its position.
		m_BankType = BankType.values()[config.getInt("bank_type", DEFAULT_BANK_TYPE)];
		m_nStartAddress = config.getInt("start_address", DEFAULT_START_ADDRESS);
		m_nReadLength = config.getInt("read_length", DEFAULT_READ_LENGTH);
		m_nResponseTimeout = config.getInt("response_timeout", DEFAULT_RESPONSE_TIMEOUT);
	}

	// 保存配置
	private void saveConfig() {
		SharedPreferences config = getSharedPreferences("Config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("device_address", m_strDeviceAddress);
		editor.putBoolean("display_pc", m_isDisplayPC);
		editor.putInt("bank_type", m_BankType.getValue());
		editor.putInt("start_address", m_nStartAddress);
		editor.putInt("read_length", m_nReadLength);
		editor.putInt("response_timeout", m_nResponseTimeout);
		// commit writes the preferences synchronously before returning.
		editor.commit();
	}
}
