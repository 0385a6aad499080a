/*
 * Stand-in for the phone's Bluetooth, for the Robolectric runs only: two shadows on top of
 * Robolectric's own, registered in robolectric.properties. The device shadow hands the RFCOMM
 * socket that the app opens to the simulated reader at that address (a socket to an address where
 * no reader answers fails to connect); the adapter shadow answers a discovery with the simulated
 * readers nearby (ACTION_FOUND for each, then ACTION_DISCOVERY_FINISHED).
 *
 * Scene: setUp(on) turns Bluetooth on or off and shows the phone every SimulatedReader, the paired
 * ones as bonded devices.
 */
package sim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BluetoothStandIn {

	public static void setUp(boolean on) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
		shadow.setEnabled(on);
		Set<BluetoothDevice> bonded = new HashSet<>();
		for (SimulatedReader reader : SimulatedReader.ALL) {
			BluetoothDevice device = adapter.getRemoteDevice(reader.address);
			ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
			shadowDevice.setName(reader.name);
			shadowDevice.setBondState(reader.paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
			if (reader.paired) bonded.add(device);
		}
		shadow.setBondedDevices(bonded);
	}

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice device;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			ShadowBluetoothSocket peer = Shadow.extract(socket);
			SimulatedReader reader = SimulatedReader.at(device.getAddress());
			if (reader != null) {
				reader.link(peer);
			} else {
				// Robolectric's socket throws the set exception from connect() once it is closed.
				peer.setConnectException(new IOException("no answer from " + device.getAddress()));
				socket.close();
			}
			return socket;
		}
	}

	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean startDiscovery() {
			super.startDiscovery();
			Context context = RuntimeEnvironment.getApplication();
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			for (SimulatedReader reader : SimulatedReader.ALL) {
				Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
				found.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(reader.address));
				context.sendBroadcast(found);
			}
			context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			return true;
		}
	}
}
