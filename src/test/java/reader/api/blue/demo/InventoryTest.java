/*
 * Tests the Inventory and stored-data screens with a reader holding three tags: A and B share the
 * 3008 prefix and C does not, so a 3008 mask splits them two against one. readOnce clears the
 * list, runs one read, waits for the button to read "Read" again and returns the EPCs in row
 * order. continueMode first waits for the box to show checked, the setting the screen shows on
 * opening, then taps it off if asked.
 */
package reader.api.blue.demo;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import reader.api.blue.demo.list.TagCountItem;

public class InventoryTest extends AppScene {
	private static final String A = "300833B2DDD9014000000001", B = "300833B2DDD9014000000002", C = "E20034120000000000001234";

	private void openWithTags(int button) {
		reader(A, B, C);
		start();
		connect();
		open(button);
	}

	private List<TagCountItem> rows() {
		ListView list = (ListView) view(R.id.tag_list);
		List<TagCountItem> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((TagCountItem) list.getAdapter().getItem(i));
		return rows;
	}

	private List<String> readOnce() {
		click(R.id.list_clear);
		click(R.id.read_inventory);
		idleUntil(() -> text(R.id.read_inventory).equals("Read"));
		List<String> tags = new ArrayList<>();
		// Each row's Tag begins with the four hex digits of the PC word, so substring(4) leaves
		// the EPC: "3000" + A gives A.
		for (TagCountItem row : rows()) tags.add(row.Tag.substring(4));
		return tags;
	}

	private void continueMode(boolean on) {
		idleUntil(() -> ((CheckBox) view(R.id.continue_mode)).isChecked());
		if (!on) click(R.id.continue_mode);
	}

	private String shownTag() {
		ListView list = (ListView) view(R.id.tag_list);
		// Builds the first row's view to get the text on show, which depends on display_pc, unlike
		// the Tag field of the row data.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tag_uid)).getText().toString();
	}

	@Test
	public void readCountsEachTagAndContinueModeRunsUntilStop() {
		openWithTags(R.id.inventory);
		continueMode(false);
		assertEquals(List.of(A, B, C), readOnce());
		click(R.id.read_inventory);
		// A second read without clearing adds to the same rows, so tag A's count reaches 2 while
		// the tag count stays 3.
		idleUntil(() -> rows().get(0).Count == 2 && text(R.id.read_inventory).equals("Read"));
		assertEquals("3", text(R.id.tag_count));
		assertEquals("3000" + A, shownTag());
		// Turning display_pc off drops the PC word from the shown text, so "3000" + A becomes A.
		click(R.id.display_pc);
		assertEquals(A, shownTag());
		click(R.id.list_clear);
		assertEquals("0", text(R.id.tag_count));

		click(R.id.continue_mode);
		click(R.id.read_inventory);
		// In continue mode the read keeps going until it is tapped again; a count of 3 or more
		// shows it ran past a single pass.
		idleUntil(() -> rows().size() == 3 && rows().get(0).Count >= 3);
		click(R.id.read_inventory);
		idleUntil(() -> text(R.id.read_inventory).equals("Read"));
		int count = rows().get(0).Count;
		// After the stop, 300 ms more must leave the count unchanged, so no tag lines keep
		// arriving.
		sleep(300);
		assertEquals(count, rows().get(0).Count);
	}

	/** Sets the mask dialog's action and mask, and saves it. */
	private void mask(int action, String mask) {
		click(R.id.mask_option);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View rows = dialog.getWindow().getDecorView();
		// Row 2 of the mask dialog holds the action (item 0 matching, 1 non-matching), and row 3
		// opens the text input for the mask.
		tapRow(rows, 2);
		choose(action);
		tapRow(rows, 3);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.mask)).setText(mask);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void maskListsOnlyTheMatchingTagsAndAnEmptyMaskAll() {
		openWithTags(R.id.inventory);
		continueMode(false);
		click(R.id.mask_option);
		View rows = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		// The defaults are the EPC bank, an offset of 2 words (32 bits, past the Gen2 CRC and PC
		// words), matching, and an empty mask, which is why the last hint is blank.
		assertEquals("EPC, 2 word (32 bit), Matching, ", hints(rows));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		mask(0, "3008");
		assertEquals(List.of(A, B), readOnce());
		// An empty mask selects every tag, so C is listed again.
		mask(0, "");
		assertEquals(List.of(A, B, C), readOnce());
	}

	@Test
	public void nonMatchingListsOnlyTheOtherTags() {
		openWithTags(R.id.inventory);
		continueMode(false);
		mask(1, "3008");
		// Non-matching inverts the 3008 mask, which leaves only C.
		assertEquals(List.of(C), readOnce());
	}

	@Test
	public void storedDataLoadsWhatTheReaderSavedAndDeleteEmptiesIt() {
		openWithTags(R.id.stored);
		// With save mode on, the same button starts and stops the run and reads "Start" when idle.
		click(R.id.save_mode);
		click(R.id.read_inventory);
		idleUntil(() -> rows().size() == 3);
		click(R.id.read_inventory);
		idleUntil(() -> text(R.id.read_inventory).equals("Start"));
		click(R.id.list_clear);
		// The list was cleared, so the three rows can only come back from the reader's store.
		click(R.id.load_inventory);
		idleUntil(() -> rows().size() == 3 && button(R.id.load_inventory).isEnabled());

		click(R.id.delete_data);
		// The negative button cancels the delete, so a second load still returns all three tags.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		click(R.id.load_inventory);
		idleUntil(() -> rows().size() == 3 && button(R.id.load_inventory).isEnabled());
		click(R.id.delete_data);
		// Only the positive button deletes; after the toast, a load finishes with no rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "Stored data deleted".equals(ShadowToast.getTextOfLatestToast()));
		click(R.id.load_inventory);
		idleUntil(() -> button(R.id.load_inventory).isEnabled());
		assertEquals(0, rows().size());
	}
}
