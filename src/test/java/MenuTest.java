/*
 * Moves over the seven main menu entries, 0 to 6. Up at 0 and down at 6 leave the index as it is,
 * and the canvas stays in state 2, the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest
{
	@Test
	public void upAndDownMoveOverTheSevenEntriesAndStopAtTheEnds()
	{
		Phone phone = new Phone();
		phone.press(Phone.UP);
		assertEquals(0, phone.canvas.menuIndex);
		phone.press(Phone.UP);
		assertEquals(0, phone.canvas.menuIndex);
		for(int entry = 1; entry <= 6; entry++)
		{
			phone.press(Phone.DOWN);
			assertEquals(entry, phone.canvas.menuIndex);
		}
		phone.press(Phone.DOWN);
		assertEquals(6, phone.canvas.menuIndex);
		assertEquals(2, phone.canvas.state);
	}
}
