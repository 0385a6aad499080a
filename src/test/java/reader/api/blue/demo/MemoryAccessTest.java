/*
 * Tests reading and writing tag memory, and the Access screen's lock, unlock, permalock and kill,
 * with one tag whose kill password is 33334444 and whose access password is 11112222. option taps
 * a row of the Memory screen's list and picks an item in the dialog it opens. run taps an
 * operation and waits until the message no longer ends in "…", which marks work in progress. The
 * text it returns is the reader's code turned into words, as Reader.Responses does.
 */
package reader.api.blue.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import reader.api.blue.demo.list.MemoryListItem;
import sim.SimulatedReader;

public class MemoryAccessTest extends AppScene {
	private static final String EPC = "300833B2DDD9014000000001";
	private SimulatedReader reader;

	/** A tag with kill password 33334444 and access password 11112222; the Memory screen open. */
	private void openMemory() {
		reader = reader();
		reader.field.add(new SimulatedReader.Tag(EPC).passwords(0x33334444L, 0x11112222L));
		start();
		connect();
		open(R.id.memory);
	}

	private void option(int row, int item) {
		tapRow(view(R.id.view_memory), row);
		choose(item);
	}

	private void password(String password) {
		tapRow(view(R.id.view_memory), 3);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.password)).setText(password);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Runs an operation button and waits for its message. */
	private String run(int button, int message) {
		click(button);
		idleUntil(() -> !text(message).endsWith("…"));
		return text(message);
	}

	private String write(String value) {
		((EditText) view(R.id.write_value)).setText(value);
		return run(R.id.write_memory, R.id.memory_msg);
	}

	private int background(int id) {
		return ((ColorDrawable) view(id).getBackground()).getColor();
	}

	private MemoryListItem row(int i) {
		return (MemoryListItem) ((ListView) view(R.id.memory_list)).getAdapter().getItem(i);
	}

	@Test
	public void readShowsTheTagsWordsAtTheirBitAddresses() {
		openMemory();
		// These are the same picks the restart test makes, whose hints read TID, 1 word (16 bit),
		// 3 words.
		option(0, 2);
		option(1, 1);
		option(2, 2);
		assertEquals("Success", run(R.id.read_memory, R.id.memory_msg));
		// A success colours the message blue, and a refusal colours it red.
		assertEquals(activity.getResources().getColor(R.color.blue), background(R.id.memory_msg));
		// Start word 1 puts the first column at bit address 16, and each further column is 16 bits
		// further on.
		assertEquals("16bit 32bit 48bit 64bit", String.join(" ", row(0).Address));
		assertEquals("1160 2000 0001 0000", String.join(" ", row(0).Value));
	}

	@Test
	public void writeChangesTheTagAndRefusalsShowTheReadersError() {
		openMemory();
		option(0, 3);
		option(1, 0);
		option(2, 1);
		// With bank item 3, start item 0 and count item 1, the written 1234ABCD reads back as the
		// first two words.
		assertEquals("Success", write("1234ABCD"));
		run(R.id.read_memory, R.id.memory_msg);
		assertEquals("1234 ABCD", row(0).Value[0] + " " + row(0).Value[1]);

		password("99999999");
		// A wrong access password gets code 05 from the reader, which reads as "Wrong access
		// password".
		assertEquals("Wrong access password", write("5678"));
		assertEquals(activity.getResources().getColor(R.color.red), background(R.id.memory_msg));
		password("");
		// A non-hex digit and an empty value both get code 02, "Invalid data".
		assertEquals("Invalid data", write("12G4"));
		assertEquals("Invalid data", write(""));

		// With no tag left, the write gets no >T or >C line, so Reader's delayed what=2, arg1=3
		// message fires once the 6000 ms response timeout is over.
		reader.field.clear();
		writeTimesOutAfter(6000);
	}

	@Test
	public void memoryOptionsOutlastLeavingAndARestart() {
		openMemory();
		option(0, 2);
		option(1, 1);
		option(2, 2);
		// The three picks have to outlast leaving the screen and destroying the activity, so they
		// are kept beyond the activity.
		back();
		controller.pause().stop().destroy();
		start();
		connect();
		click(R.id.memory);
		assertEquals("TID, 1 word (16 bit), 3 words, ", hints(view(R.id.view_memory)));
	}

	private void access(String accessPassword, int... areas) {
		back();
		open(R.id.access);
		((EditText) view(R.id.access_password)).setText(accessPassword);
		for (int area : areas) click(area);
	}

	private void memory(String password) {
		back();
		open(R.id.memory);
		password(password);
	}

	@Test
	public void lockPermalockUnlockAndKill() {
		openMemory();
		access("11112222", R.id.option_epc);
		// Locking EPC with the access password means a write without a password fails as Memory
		// locked, while the same write with the password succeeds.
		assertEquals("Success", run(R.id.lock, R.id.access_msg));
		memory("");
		assertEquals("Memory locked", write("1111"));
		password("11112222");
		assertEquals("Success", write("1111"));
		access("11112222", R.id.option_epc);
		assertEquals("Success", run(R.id.unlock, R.id.access_msg));
		memory("");
		assertEquals("Success", write("2222"));

		option(0, 3);
		access("11112222", R.id.option_user);
		// After a permalock of User, both an unlock and a write made with the access password are
		// refused as Memory locked.
		assertEquals("Success", run(R.id.permalock, R.id.access_msg));
		assertEquals("Memory locked", run(R.id.unlock, R.id.access_msg));
		memory("11112222");
		assertEquals("Memory locked", write("3333"));

		access("");
		((EditText) view(R.id.kill_password)).setText("12345678");
		// A wrong kill password gets code 06; with 33334444 the tag is killed, so a later
		// inventory counts 0 tags.
		assertEquals("Wrong kill password", run(R.id.kill, R.id.access_msg));
		((EditText) view(R.id.kill_password)).setText("33334444");
		assertEquals("Success", run(R.id.kill, R.id.access_msg));
		back();
		click(R.id.inventory);
		click(R.id.read_inventory);
		sleep(200);
		click(R.id.read_inventory);
		idleUntil(() -> text(R.id.read_inventory).equals("Read"));
		assertEquals("0", text(R.id.tag_count));
	}

	@Test
	public void lockPayloadOfKillPasswordAndEpc() {
		openMemory();
		access("11112222", R.id.option_kill_password, R.id.option_epc);
		run(R.id.lock, R.id.access_msg);
		// 0x330 is binary 1100110000 and sets both mask bits for the kill password (bits 9–8) and
		// for EPC (bits 5–4); 0x220 is 1000100000 and sets only the first bit of each pair, the
		// lock bit, leaving permalock clear.
		assertTrue(reader.heard.contains(">L0330,0220"));
	}
}
