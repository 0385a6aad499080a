/*
 * Tests the connect path as a user meets it: picking a reader in the device list, a reconnect to
 * the saved address after a restart, and the failures of a reader that does not answer, a
 * placeholder row, a dropped link and Bluetooth turned off. Each test sets the scene with
 * AppScene's helpers, then idles the main looper until the Handler messages posted by Reader's
 * threads have changed the screen.
 */
package reader.api.blue.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import sim.BluetoothStandIn;
import sim.SimulatedReader;

public class ConnectTest extends AppScene {

	@Test
	public void connectsThroughThePairedList() {
		reader();
		start();
		connect();
		// The firmware version arrives as a reply line over the link, so matching it shows that
		// replies reach the screen, not only that the state turned connected.
		assertEquals("SIM-UHF 1.2", text(R.id.firmware_version));
		// The chosen address is kept in the "Config" preferences, which is what lets the reconnect
		// test find it again after a restart.
		assertEquals(ADDRESS, activity.getSharedPreferences("Config", Context.MODE_PRIVATE).getString("device_address", null));
	}

	@Test
	public void scanFindsANearbyReaderAndATapConnectsToIt() {
		reader();
		// This second reader is not marked paired, so it can only show in the found list (list 1),
		// which fills after the scan button is pressed.
		new SimulatedReader("00:11:22:33:44:66", "Reader two");
		start();
		pick("00:11:22:33:44:66", 1, true);
		idleUntil(() -> button(R.id.inventory).isEnabled());
		assertEquals("00:11:22:33:44:66", activity.getSharedPreferences("Config", Context.MODE_PRIVATE).getString("device_address", null));
	}

	@Test
	public void connectAfterARestartReconnectsToTheSavedReader() {
		reader();
		start();
		connect();
		controller.pause().stop().destroy();
		start();
		assertFalse(button(R.id.inventory).isEnabled());
		// The device_connect menu item reconnects without the picker; the wait has to cover both
		// the background connect thread and the version reply.
		shadowOf(activity).clickMenuItem(R.id.device_connect);
		idleUntil(() -> button(R.id.inventory).isEnabled() && text(R.id.firmware_version).length() > 0);
	}

	@Test
	public void aReaderThatDoesNotAnswerLeavesTheButtonsOff() {
		reader().answers = false;
		start();
		pick(ADDRESS, 0, false);
		// The expected toast is the one Reader's connect thread posts when the socket connect
		// throws; it is followed by state none, so the buttons stay off.
		idleUntil(() -> "Unable to connect to the reader".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(button(R.id.inventory).isEnabled());
	}

	@Test
	public void aPlaceholderRowPicksNothing() {
		start();
		// The placeholder rows end in these words rather than in an address, so the tap must leave
		// each picker open and raise no toast.
		assertFalse(pick("been paired", 0, false).isFinishing());
		assertFalse(pick("devices found", 1, true).isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(button(R.id.inventory).isEnabled());
	}

	@Test
	public void aBrokenLinkClosesTheSubScreenAndTurnsTheButtonsOff() {
		SimulatedReader reader = reader();
		start();
		connect();
		click(R.id.inventory);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_inventory).getVisibility());
		// The restart ends the link from the reader's side while m_Socket still holds this socket,
		// so readLines posts the lost-link toast and state none.
		reader.restart();
		idleUntil(() -> !button(R.id.inventory).isEnabled());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_inventory).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_main_frame).getVisibility());
		assertEquals("The connection to the reader was lost", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothOffIsAskedToTurnOnAndARefusalIsSaid() {
		// With Bluetooth off before the activity is built, the enable request is started at once,
		// and a canceled result turns into the toast.
		BluetoothStandIn.setUp(false);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("Bluetooth was not turned on", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void discoverableAsksToBeDiscoverable() {
		start();
		shadowOf(activity).clickMenuItem(R.id.discoverable);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
