/*
 * Checks the main screen before any connection: the demo version label reads 1.0, and all five
 * operation buttons start disabled.
 */
package reader.api.blue.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MainActivityTest extends AppScene {

	@Test
	public void startsWithDemoVersionAndButtonsOff() {
		start();
		assertEquals("1.0", text(R.id.demo_version));
		for (int id : new int[] {R.id.inventory, R.id.stored, R.id.memory, R.id.access, R.id.option}) {
			assertFalse(button(id).isEnabled());
		}
	}
}
