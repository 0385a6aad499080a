/*
 * The app's API to a Bluetooth UHF RFID reader. It opens an RFCOMM link (Serial Port Profile) to
 * the reader on a background thread, sends command lines, and a second thread posts each reply line
 * to the activity's handler: what=1 a state change (arg1: 0 none, 1 listen, 2 connecting,
 * 3 connected), what=2 one reply line as byte[] in obj (arg1=3 instead: the response timeout ran
 * out), what=5 a message for the user as a String in obj.
 *
 * Command lines are ASCII and end with CR LF. A reader property is asked for by its reply head and
 * kind alone (">c" is answered ">c1") and set by adding "=" and the value (">c=1"), with no reply:
 *   >v firmware version      ~m model type            >c continue mode (1 on)
 *   >8 selection action      >9 selection bank        >; selection offset in bits
 *   >w access password       >f global band index     ~6 save mode (1 on)
 *   ~3 tag type (0 ISO18000-6C Gen2, 1 ISO18000-6B)   ~5 read type (0 continuous: >c's setting)
 *   ~2 power index           ~4 comm type
 * Operations, and what the reader answers:
 *   >I[mask]                 inventory with the selection   >Aa (>Ab with a mask), >T<PC+EPC>…, >A3
 *   >M                       inventory into the store       >Af, >T<PC+EPC>…, >A3
 *   >S                       stop what runs                 >A3
 *   ~a                       send the stored tags           >T<PC+EPC>…, ~a
 *   ~b                       delete the stored tags         ~b
 *   >R<bank>,<word>,<words>  read tag memory                >Ar, then >T<hex words> or >C<code>
 *   >W<bank>,<word>,<hex>    write tag memory               >Aw, then >C<code>
 *   >L<mask>,<value>         lock (Gen2 lock payload)       >C<code>
 *   >K<kill password>        kill                           >C<code>
 *   ~S                       keep the settings as the reader's start-up settings
 *   ~D                       back to the factory settings
 * A tag operation (R, W, L, K) that gets no >T or >C line within the response timeout ends in
 * what=2, arg1=3.
 */
package reader.api.blue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import reader.api.blue.type.BankType;
import reader.api.blue.type.CommType;
import reader.api.blue.type.SelectionActionType;
import reader.api.blue.type.TagType;

public class Reader {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;
	// Marks the delayed timeout message, so that an answer or a stop can take it back.
	private static final Object TIMEOUT = new Object();

	public String mDeviceAddress = null;

	private final Activity m_Activity;
	private final Handler m_Handler;
	private final BluetoothAdapter m_Adapter;
	private int m_nState = STATE_NONE;
	private int m_nResponseTimeout = 0;
	private volatile int m_nModelType = 0;
	private BluetoothSocket m_Socket = null;
	private OutputStream m_Out = null;

	public Reader(Activity activity, Handler handler) {
		m_Activity = activity;
		m_Handler = handler;
		m_Adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public synchronized int getState() {
		return m_nState;
	}

	private synchronized void setState(int state) {
		m_nState = state;
		m_Handler.obtainMessage(1, state, -1).sendToTarget();
	}

	private void toast(String message) {
		m_Handler.obtainMessage(5, message).sendToTarget();
	}

	public void setResponseTimeout(int millSeconds) {
		m_nResponseTimeout = millSeconds;
	}

	public int GetModelType() {
		return m_nModelType;
	}

	public static String Responses(String code) {
		switch (code) {
		case "01": return "Success";
		case "02": return "Invalid data";
		case "03": return "Memory overrun";
		case "04": return "Memory locked";
		case "05": return "Wrong access password";
		case "06": return "Wrong kill password";
		default: return "Response code " + code;
		}
	}

	// # Activity life cycle
	public void OnStart() {
		if (!m_Adapter.isEnabled()) {
			m_Activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}
	}

	public void OnResume() {
	}

	public void OnStop() {
	}

	public void OnDestroy() {
		disconnect();
	}

	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT && resultCode != Activity.RESULT_OK) {
			toast("Bluetooth was not turned on");
		} else if (requestCode == REQUEST_CONNECT_DEVICE && resultCode == Activity.RESULT_OK) {
			String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
			if (BluetoothAdapter.checkBluetoothAddress(address)) {
				mDeviceAddress = address;
				connect(address);
			} else {
				toast("No reader was chosen");
				// The state again, so that the activity's wait dialog closes.
				setState(getState());
			}
		}
	}

	// # Devices
	public void OpenDeviceListActivity() {
		m_Activity.startActivityForResult(new Intent(m_Activity, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
	}

	public void ConnectMostRecentDevice() {
		if (mDeviceAddress != null) {
			connect(mDeviceAddress);
		}
	}

	public void EnsureDiscoverable() {
		if (m_Adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			m_Activity.startActivity(intent);
		}
	}

	// # The link
	private synchronized void connect(String address) {
		disconnect();
		final BluetoothDevice device = m_Adapter.getRemoteDevice(address);
		setState(STATE_CONNECTING);
		new Thread("Reader connect") {
			@Override
			public void run() {
				m_Adapter.cancelDiscovery();
				try {
					BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					connected(socket);
				} catch (IOException e) {
					toast("Unable to connect to the reader");
					setState(STATE_NONE);
				}
			}
		}.start();
	}

	private synchronized void connected(final BluetoothSocket socket) throws IOException {
		m_Out = socket.getOutputStream();
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
		m_Socket = socket;
		new Thread("Reader read") {
			@Override
			public void run() {
				readLines(socket, in);
			}
		}.start();
		setState(STATE_CONNECTED);
	}

	private void readLines(BluetoothSocket socket, BufferedReader in) {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.length() < 2) continue;
				if (line.startsWith(">T") || line.startsWith(">C")) m_Handler.removeMessages(2, TIMEOUT);
				if (line.startsWith("~m")) m_nModelType = Integer.parseInt(line.substring(2));
				m_Handler.obtainMessage(2, line.getBytes(StandardCharsets.US_ASCII)).sendToTarget();
			}
		} catch (IOException e) {
		}
		synchronized (this) {
			// A link that the app closed itself ends quietly.
			if (m_Socket != socket) return;
			m_Socket = null;
			m_Out = null;
		}
		toast("The connection to the reader was lost");
		setState(STATE_NONE);
	}

	private synchronized void disconnect() {
		if (m_Socket != null) {
			close(m_Out);
			close(m_Socket);
		}
		m_Socket = null;
		m_Out = null;
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	private synchronized boolean send(String command) {
		if (m_Out == null) return false;
		try {
			m_Out.write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
			m_Out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void sendAwaitingTag(String command) {
		m_Handler.removeMessages(2, TIMEOUT);
		if (send(command) && m_nResponseTimeout > 0) {
			m_Handler.sendMessageDelayed(m_Handler.obtainMessage(2, 3, 0, TIMEOUT), m_nResponseTimeout);
		}
	}

	// # Commands
	public void Activate() {
		send(">v");
		send("~m");
	}

	public void Inventory(String mask) {
		send(">I" + (mask == null ? "" : mask));
	}

	public void InventoryMultiple() {
		send(">M");
	}

	public void StopOperation() {
		m_Handler.removeMessages(2, TIMEOUT);
		send(">S");
	}

	public void GetContinueMode() {
		send(">c");
	}

	public void SetContinueMode(boolean on) {
		send(">c=" + (on ? 1 : 0));
	}

	public void GetContinueModeEx() {
		send("~5");
	}

	public void SetContinueModeEx(boolean on) {
		send("~5=" + (on ? 0 : 1));
	}

	public void GetSelectionBank() {
		send(">9");
	}

	public void SetSelectionBank(BankType bank) {
		send(">9=" + bank.getValue());
	}

	public void GetSelectionOffset() {
		send(">;");
	}

	public void SetSelectionOffset(int bits) {
		send(">;=" + bits);
	}

	public void GetSelectionAction() {
		send(">8");
	}

	public void SetSelectionAction(SelectionActionType action) {
		send(">8=" + action.getValue());
	}

	public void GetSaveMode() {
		send("~6");
	}

	public void SetSaveMode(boolean on) {
		send("~6=" + (on ? 1 : 0));
	}

	public void GetSaveData() {
		send("~a");
	}

	public void DeleteSaveData() {
		send("~b");
	}

	public void GetAccessPwd() {
		send(">w");
	}

	public void SetAccessPwd(String password) {
		send(">w=" + password);
	}

	public void ReadMemory(int bank, int startWord, int words) {
		sendAwaitingTag(">R" + bank + "," + startWord + "," + words);
	}

	public void WriteMemory(int bank, int startWord, String data) {
		sendAwaitingTag(">W" + bank + "," + startWord + "," + data);
	}

	public void Lock(String mask, String value) {
		sendAwaitingTag(">L" + mask + "," + value);
	}

	public void Kill(String killPassword) {
		sendAwaitingTag(">K" + killPassword);
	}

	public void GetTagType() {
		send("~3");
	}

	public void SetTagType(TagType type) {
		send("~3=" + (type == TagType.ISO18000_6B ? 1 : 0));
	}

	public void GetPowerEx() {
		send("~2");
	}

	public void SetPowerEx(int index) {
		send("~2=" + index);
	}

	public void GetCommType() {
		send("~4");
	}

	public void SetCommType(CommType type) {
		send("~4=" + type.getValue());
	}

	public void GetGlobalBand() {
		send(">f");
	}

	public void SetGlobalBand(int index) {
		send(">f=" + index);
	}

	public void SaveSettings() {
		send("~S");
	}

	public void SetDefaultSettings() {
		send("~D");
	}
}
