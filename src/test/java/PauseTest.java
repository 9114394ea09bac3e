/*
 * Pauses a game three ways. Hiding the canvas pauses it until fire, and levelStartMs moves later
 * by the paused time, so no level time is used. Back pauses it until a second back. Back and then
 * pause entry 3 gives up, returning to the menu at entry 1 with hidden cleared.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseTest
{
	@Test
	public void backOrHidingPausesWithoutUsingLevelTimeAndGiveUpLeaves()
	{
		Phone phone = new Phone();
		GemCanvas canvas = phone.canvas;
		phone.newGame(1);
		long levelStart = canvas.levelStartMs;
		canvas.hideNotify();
		phone.until(() -> !canvas.boardLayer.isVisible());
		long pausedAt = System.currentTimeMillis();
		Phone.waitFor(() -> System.currentTimeMillis() - pausedAt > 1500);
		canvas.showNotify();
		phone.press(Phone.FIRE);
		phone.until(() -> canvas.boardLayer.isVisible());
		// A pause of more than 1.5 seconds must push levelStartMs at least 1500 ms later.
		assertTrue(canvas.levelStartMs - levelStart >= 1500);

		phone.press(Phone.BACK);
		phone.until(() -> !canvas.boardLayer.isVisible());
		// The pause menu opens at entry 0.
		assertEquals(0, canvas.menuIndex);
		phone.press(Phone.BACK);
		phone.until(() -> canvas.boardLayer.isVisible());
		assertEquals(1, canvas.state);

		phone.press(Phone.BACK);
		phone.until(() -> !canvas.boardLayer.isVisible());
		for(int entry = 1; entry <= 3; entry++)
			phone.press(Phone.DOWN);
		assertEquals(3, canvas.menuIndex);
		phone.press(Phone.FIRE);
		phone.until(() -> canvas.state == 2);
		assertEquals(1, canvas.menuIndex);
		assertFalse(canvas.hidden);
	}
}
