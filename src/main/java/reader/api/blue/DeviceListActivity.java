/*
 * Shows a dialog-styled picker built entirely in code, listing bonded Bluetooth devices and, after
 * the scan button is pressed, devices found by discovery. One receiver gets discovery broadcasts
 * and appends each unbonded device to the second list, and marks the end of the scan. Tapping a
 * placeholder row does nothing. Tapping a device row in either list cancels discovery and reads
 * the address from the end of the row text. It then finishes with RESULT_OK and the address
 * under EXTRA_DEVICE_ADDRESS. Leaving any other way returns the RESULT_CANCELED set at creation.
 * Discovery is cancelled and the receiver is unregistered in onDestroy.
 */
package reader.api.blue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

public class DeviceListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Key for the chosen address in the result Intent; the caller must read the extra with this
	 * same key.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private static final String TAG = "DeviceListActivity";
	/**
	 * Gates the debug log line in doDiscovery.
	 */
	private static final boolean D = true;
	
	// 控件
	private LinearLayout m_Root;
	private TextView m_txtPairedDeviceTitle;
	private TextView m_txtNewDeviceTitle;
	private ListView m_lstPairedDevices;
	private ListView m_lstNewDevices;
	private Button m_btnScan;
	
	// 数据
	private BluetoothAdapter m_BtAdapter;
	/**
	 * Rows in both adapters are either "name\naddress" strings or a single placeholder message.
	 */
	private DeviceListAdapter m_adapterPairedDevices;
	private DeviceListAdapter m_adapterNewDevices;
	
	// 设备接收器
	private final BroadcastReceiver m_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// One receiver handles both registered actions and tells them apart here; any other
			// action is ignored.
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// 得到蓝牙对象
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// 如果蓝牙对象已配对，则跳出
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					// Bonded devices are skipped because onCreate already lists them in the paired
					// list.
					return;
				}
				// The address must stay the last part of the row, because onItemClick takes the
				// last 17 characters as the address.
				m_adapterNewDevices.add(device.getName() + "\n" + device.getAddress());
				m_adapterNewDevices.notifyDataSetChanged();

				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// 关闭进度显示
				setProgressBarIndeterminateVisibility(false);
				// 标题内容还原
				setTitle("select a device to connect");
				// The placeholder is added only when the scan found nothing, so a list with real
				// devices never shows it.
				if (m_adapterNewDevices.getCount() == 0) {
					m_adapterNewDevices.add("No devices found");
					m_adapterNewDevices.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature request below must come before setContentView at the end of this
		// method. The progress indicator it enables is turned on by doDiscovery and off by the
		// discovery-finished broadcast.
		super.onCreate(savedInstanceState);
		// 调用通知栏中的进度显示，并自定义标题内容
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle("select a device to connect");
		// 设置主题为Dialog形式
		setTheme(android.R.style.Theme_Dialog);
		// 设置好结果等待被返回
		setResult(Activity.RESULT_CANCELED);

		// 主框架块
		m_Root = new LinearLayout(this);
		LinearLayout.LayoutParams RootParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
		m_Root.setLayoutParams(RootParams);
		m_Root.setOrientation(LinearLayout.VERTICAL);

		// 配对列表头
		m_txtPairedDeviceTitle = new TextView(this);
		LinearLayout.LayoutParams PairedDeviceTitleParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		m_txtPairedDeviceTitle.setLayoutParams(PairedDeviceTitleParams);
		m_txtPairedDeviceTitle.setText("Paired Devices");
		// Both section titles start hidden. The paired title appears only when bonded devices
		// exist, and the other title only once a scan starts.
		m_txtPairedDeviceTitle.setVisibility(View.GONE);
		m_txtPairedDeviceTitle.setBackgroundColor(Color.rgb(0, 6, 102));
		m_txtPairedDeviceTitle.setTextColor(Color.rgb(0, 15, 255));
		// 5 dp is converted to pixels using the current display density before it is used as left
		// padding.
		m_txtPairedDeviceTitle.setPadding(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
						.getDisplayMetrics()), 0, 0, 0);
		m_Root.addView(m_txtPairedDeviceTitle);

		// 配对列表内容
		m_lstPairedDevices = new ListView(this);
		LinearLayout.LayoutParams PairedDevicesParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		m_lstPairedDevices.setLayoutParams(PairedDevicesParams);
		m_lstPairedDevices.setStackFromBottom(true);
		m_adapterPairedDevices = new DeviceListAdapter(this);
		m_lstPairedDevices.setAdapter(m_adapterPairedDevices);
		// Both lists share this activity as click listener, so a tap in either list ends the
		// picker with a result.
		m_lstPairedDevices.setOnItemClickListener(this);
		m_Root.addView(m_lstPairedDevices);

		// 待选列表
		m_txtNewDeviceTitle = new TextView(this);
		LinearLayout.LayoutParams NewDeviceTitleParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		m_txtNewDeviceTitle.setLayoutParams(NewDeviceTitleParams);
		m_txtNewDeviceTitle.setText("Other Available Devices");
		m_txtNewDeviceTitle.setVisibility(View.GONE);
		m_txtNewDeviceTitle.setBackgroundColor(Color.rgb(0, 6, 102));
		m_txtNewDeviceTitle.setTextColor(Color.rgb(0, 15, 255));
		m_txtNewDeviceTitle.setPadding(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
						.getDisplayMetrics()), 0, 0, 0);
		m_Root.addView(m_txtNewDeviceTitle);

		// 待选列表内容
		m_lstNewDevices = new ListView(this);
		LinearLayout.LayoutParams NewDevicesParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		m_lstNewDevices.setLayoutParams(NewDevicesParams);
		m_lstNewDevices.setStackFromBottom(true);
		m_adapterNewDevices = new DeviceListAdapter(this);
		m_lstNewDevices.setAdapter(m_adapterNewDevices);
		m_lstNewDevices.setOnItemClickListener(this);
		m_Root.addView(m_lstNewDevices);

		// 扫描按钮，点击后隐藏
		m_btnScan = new Button(this);
		LinearLayout.LayoutParams ScanParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		m_btnScan.setLayoutParams(ScanParams);
		m_btnScan.setText("Scan for devices");
		m_btnScan.setOnClickListener(this);
		m_Root.addView(m_btnScan);

		setContentView(m_Root);

		// 服务器扫描过程的动作由广播传递
		// 服务器找到
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered once per action; the single unregisterReceiver in
		// onDestroy removes both registrations.
		this.registerReceiver(m_Receiver, filter);
		// 搜索结束
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(m_Receiver, filter);

		// 得到蓝牙适配器
		m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
		// 得到配对列表并加载
		Set<BluetoothDevice> pairedDevices = m_BtAdapter.getBondedDevices();
		// An empty bonded set leaves the title hidden and shows a placeholder row instead.
		if (pairedDevices.size() > 0) {
			m_txtPairedDeviceTitle.setVisibility(View.VISIBLE);
			for (BluetoothDevice dev : pairedDevices) {
				m_adapterPairedDevices.add(dev.getName() + "\n" + dev.getAddress());
			}
			m_adapterPairedDevices.notifyDataSetChanged();
		} else {
			m_adapterPairedDevices.add("No devices have been paired");
			m_adapterPairedDevices.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 取消搜索
		if (m_BtAdapter != null) {
			// Cancelling here stops a scan that is still running after the picker closes.
			m_BtAdapter.cancelDiscovery();
		}

		// 注销接收器
		this.unregisterReceiver(m_Receiver);
	}

	// 扫描按钮事件回调
	@Override
	public void onClick(View v) {
		doDiscovery();
		// The button hides itself after one press, so a scan cannot be restarted from this screen.
		v.setVisibility(View.GONE);
	}

	// 服务器选择事件回调
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		// A placeholder row holds no address, so a tap on it picks nothing.
		if (((TextView) v).getText().toString().indexOf('\n') < 0) {
			return;
		}
		// 取消搜索动作
		m_BtAdapter.cancelDiscovery();

		// 获取选择的ＩＤ
		String info = ((TextView) v).getText().toString();
		// A colon-separated Bluetooth address has 17 characters (six hex pairs and five colons).
		// For a row "Dev\n00:11:22:33:44:55", the substring from length-17 gives
		// "00:11:22:33:44:55".
		String address = info.substring(info.length() - 17);

		// 设置好选择结果返回调用
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
		// The address travels back to the caller through this result Intent; finish() then returns
		// control to the caller.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		if (D)
			Log.d(TAG, "doDiscovery()");

		// 显示进度
		setProgressBarIndeterminateVisibility(true);
		// The title is restored when the discovery-finished broadcast arrives.
		setTitle("scanning for devices...");

		m_txtNewDeviceTitle.setVisibility(View.VISIBLE);

		// 如果已经在搜索，则取消
		if (m_BtAdapter.isDiscovering()) {
			// A discovery already in progress is cancelled first, so startDiscovery always begins
			// a fresh scan.
			m_BtAdapter.cancelDiscovery();
		}

		// 开始搜索
		m_BtAdapter.startDiscovery();
	}

	/**
	 * 设备适配器类
	 */
	class DeviceListAdapter extends BaseAdapter {

		private Context m_Context;
		/**
		 * Backing list in display order; entries are only appended, never removed.
		 */
		private ArrayList<String> m_aryList;

		public DeviceListAdapter(Context context) {
			super();
			m_Context = context;
			m_aryList = new ArrayList<String>();
		}

		public void add(String str) {
			m_aryList.add(str);
		}

		@Override
		public int getCount() {
			return m_aryList.size();
		}

		@Override
		public String getItem(int position) {
			return m_aryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A row's id is just its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			// Only newly created rows get layout params, padding and text size. Recycled rows keep
			// theirs and only get new text.
			if (convertView == null) {
				tv = new TextView(m_Context);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(lp);
				int Padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, m_Context
						.getResources().getDisplayMetrics());
				tv.setPadding(Padding, Padding, Padding, Padding);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			} else {
				tv = (TextView) convertView;
			}

			tv.setText(m_aryList.get(position));
			return tv;
		}
	}
}
