/*
 * Checks that vibration starts off and toggles each time it is chosen, first from main menu item 2
 * and then from the menu that BACK opens during a game.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VibrationTest
{
	@Test
	public void theMenuAndThePauseMenuSwitchVibration()
	{
		Phone phone = new Phone();
		GemCanvas canvas = phone.canvas;
		assertFalse(canvas.vibrationOn);
		phone.choose(2);
		assertTrue(canvas.vibrationOn);
		phone.press(Phone.FIRE);
		assertFalse(canvas.vibrationOn);

		phone.newGame(1);
		phone.press(Phone.BACK);
		// Waits for the board layer to hide before moving the cursor down two entries and
		// toggling.
		phone.until(() -> !canvas.boardLayer.isVisible());
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertTrue(canvas.vibrationOn);
		phone.press(Phone.FIRE);
		assertFalse(canvas.vibrationOn);
	}
}
