/*
 * Menu entry 5 opens the rules, state 4, with four pages, 0 to 3. Left on page 0 and right on page
 * 3 do nothing, and fire returns to the menu from any page.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RulesTest
{
	@Test
	public void fourPagesTurnAndStopAtTheEnds()
	{
		Phone phone = new Phone();
		GemCanvas canvas = phone.canvas;
		phone.choose(5);
		phone.until(() -> canvas.state == 4);
		assertEquals(0, canvas.ruleIndex);
		phone.press(Phone.LEFT);
		assertEquals(0, canvas.ruleIndex);
		for(int page = 1; page <= 3; page++)
		{
			phone.press(Phone.RIGHT);
			assertEquals(page, canvas.ruleIndex);
		}
		phone.press(Phone.RIGHT);
		assertEquals(3, canvas.ruleIndex);
		phone.press(Phone.LEFT);
		assertEquals(2, canvas.ruleIndex);
		phone.press(Phone.FIRE);
		phone.until(() -> canvas.state == 2);
	}
}
