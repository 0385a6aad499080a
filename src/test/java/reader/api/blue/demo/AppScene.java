package reader.api.blue.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import reader.api.blue.DeviceListActivity;
import reader.api.blue.demo.list.OptionListItem;
import sim.BluetoothStandIn;
import sim.SimulatedReader;

/** Sets the scene (Bluetooth, readers, tags) and drives the app as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppScene {
	protected static final String ADDRESS = "00:11:22:33:44:55";
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@After
	public void hangUp() {
		SimulatedReader.reset();
	}

	/** One reader, paired, with these tags in its field. */
	protected SimulatedReader reader(String... epcs) {
		SimulatedReader reader = new SimulatedReader(ADDRESS, "Reader one");
		reader.paired = true;
		for (String epc : epcs) reader.field.add(new SimulatedReader.Tag(epc));
		return reader;
	}

	protected MainActivity start() {
		BluetoothStandIn.setUp(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return activity = controller.get();
	}

	/** Menu "new device", then a tap on the row of the address in the picker's list (0 paired, 1 found). */
	protected DeviceListActivity pick(String address, int list, boolean scan) {
		shadowOf(activity).clickMenuItem(R.id.device_new_connect);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		if (scan) root.getChildAt(4).performClick();
		idle();
		ListView rows = (ListView) root.getChildAt(1 + 2 * list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (((TextView) row).getText().toString().endsWith(address)) rows.performItemClick(row, i, i);
		}
		shadowOf(activity).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		return picker;
	}

	protected void connect() {
		pick(ADDRESS, 0, false);
		idleUntil(() -> button(R.id.inventory).isEnabled() && text(R.id.firmware_version).length() > 0);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void idleUntil(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) sleep(10);
		assertTrue(done.getAsBoolean());
	}

	/** Opens a screen and lets the reader answer what the screen asks for on opening. */
	protected void open(int button) {
		click(button);
		sleep(200);
	}

	/** Lets the reader work for a while, then runs what it posted. */
	protected void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		idle();
	}

	/** The view with this id on the screen on show: the main frame or a sub-screen (they share ids). */
	protected View view(int id) {
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.view_main_frame).getParent();
		for (int i = 0; i < frame.getChildCount(); i++) {
			View screen = frame.getChildAt(i);
			if (screen.getVisibility() == View.VISIBLE && screen.findViewById(id) != null) return screen.findViewById(id);
		}
		return activity.findViewById(id);
	}

	protected TextView button(int id) {
		return (TextView) view(id);
	}

	protected String text(int id) {
		return button(id).getText().toString();
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	/** Taps a row of an option list (the memory and option screens, the mask dialog). */
	protected void tapRow(View container, int row) {
		ListView list = (ListView) container.findViewById(R.id.memory_option);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
	}

	/** The hints of an option list's rows, joined by ", ". */
	protected String hints(View container) {
		ListView list = (ListView) container.findViewById(R.id.memory_option);
		StringBuilder hints = new StringBuilder();
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			hints.append(row == 0 ? "" : ", ").append(((OptionListItem) list.getAdapter().getItem(row)).Hint);
		}
		return hints.toString();
	}

	protected void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** With no tag in the field, a write on the Memory screen shows "Timeout" after ms, not before. */
	protected void writeTimesOutAfter(int ms) {
		((EditText) view(R.id.write_value)).setText("1234");
		click(R.id.write_memory);
		sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - 100));
		assertEquals("Writing…", text(R.id.memory_msg));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Timeout", text(R.id.memory_msg));
	}

	/** Picks an item of the single-choice dialog on show. */
	protected void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}
}
