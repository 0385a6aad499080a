/*
 * Robolectric tests that drive the options screen against a simulated reader holding one tag and
 * check the row hints, waiting with idleUntil until they match the expected text. Most tests call
 * openOption first, which stores the reader in a field so later steps can restart it or empty its
 * field.
 */
package reader.api.blue.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

import sim.SimulatedReader;

public class OptionTest extends AppScene {
	private SimulatedReader reader;

	private void openOption() {
		reader = reader("300833B2DDD9014000000001");
		start();
		connect();
		click(R.id.option);
	}

	private void hintsBecome(String expected) {
		idleUntil(() -> hints(view(R.id.view_option)).equals(expected));
	}

	private void option(int row, int item) {
		tapRow(view(R.id.view_option), row);
		choose(item);
	}

	/** The reader restarts (the link drops), and the app connects again through the menu. */
	private void restartReader() {
		reader.restart();
		// Waiting for the button to disable confirms the app saw the link drop before
		// reconnecting; otherwise the menu click could act on the old link.
		idleUntil(() -> !button(R.id.option).isEnabled());
		shadowOf(activity).clickMenuItem(R.id.device_connect);
		idleUntil(() -> button(R.id.option).isEnabled());
		click(R.id.option);
	}

	@Test
	public void showsTheReadersSettingsAndTheScanTimeout() {
		openOption();
		hintsBecome("ISO18000-6C Gen2, Continuous, 30 dBm, Bluetooth, 6 s, Korea");
	}

	@Test
	public void eachRowSetsTheReader() {
		openOption();
		option(0, 1);
		option(1, 1);
		option(2, 3);
		option(3, 1);
		option(5, 2);
		back();
		click(R.id.option);
		hintsBecome("ISO18000-6B, Single, 27 dBm, USB, 6 s, Europe");
	}

	@Test
	public void savedValuesOutlastARestartOthersDoNotAndDefaultBringsTheFactoryBack() {
		openOption();
		option(2, 3);
		click(R.id.option_save);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_main_frame).getVisibility());
		restartReader();
		// The simulated reader starts each new link from its saved settings, so the power saved
		// above survives.
		hintsBecome("ISO18000-6C Gen2, Continuous, 27 dBm, Bluetooth, 6 s, Korea");
		// This region change is not saved, so the next restart drops it.
		option(5, 2);
		restartReader();
		hintsBecome("ISO18000-6C Gen2, Continuous, 27 dBm, Bluetooth, 6 s, Korea");
		click(R.id.option_default);
		hintsBecome("ISO18000-6C Gen2, Continuous, 30 dBm, Bluetooth, 6 s, Korea");
	}

	@Test
	public void modelTwoHasTheJapanesePowerLevelsAndNoGlobalBand() {
		reader = reader();
		// The simulated reader reports this number when asked for its model.
		reader.model = 2;
		start();
		connect();
		click(R.id.option);
		hintsBecome("ISO18000-6C Gen2, Continuous, 24 dBm, Bluetooth, 6 s");
	}

	@Test
	public void theScanTimeoutIsWhatAMemoryOperationWaitsAndOutlastsARestart() {
		openOption();
		option(4, 2);
		back();
		// With no tag in the field, the simulated write gets no answer, so the app must wait out
		// the 2 s timeout.
		reader.field.clear();
		click(R.id.memory);
		writeTimesOutAfter(2000);

		back();
		// A new activity must still show 2 s, so the timeout outlasts the restart.
		controller.pause().stop().destroy();
		start();
		connect();
		click(R.id.option);
		hintsBecome("ISO18000-6C Gen2, Continuous, 30 dBm, Bluetooth, 2 s, Korea");
	}
}
