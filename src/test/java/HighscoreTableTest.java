/*
 * Opens the high-score table from menu entry 4 and checks that highlightRow is 0 there. Fire then
 * returns to the menu with entry 4 still selected.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HighscoreTableTest
{
	@Test
	public void theTableShowsFromTheMenuAndFireReturns()
	{
		Phone phone = new Phone();
		GemCanvas canvas = phone.canvas;
		phone.choose(4);
		phone.until(() -> canvas.state == 3);
		assertEquals(0, canvas.highlightRow);
		phone.press(Phone.FIRE);
		phone.until(() -> canvas.state == 2);
		assertEquals(4, canvas.menuIndex);
	}
}
