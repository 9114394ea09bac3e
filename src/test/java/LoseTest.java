/*
 * Checks that, on difficulty 1, an overflow and then two timeouts each take one life, ending at
 * the main menu with no lives left.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoseTest
{
	@Test
	public void overflowAndTimeOutTakeALifeUntilTheGameIsOver()
	{
		Phone phone = new Phone();
		GemCanvas canvas = phone.canvas;
		phone.newGame(1);
		Phone.emptyBoard(canvas);
		// The top cell of column 0 is filled, so holding DOWN reaches sub-state 20 with one life
		// gone.
		canvas.board[0][0] = 1;
		phone.hold(Phone.DOWN, () -> canvas.subState == 20 && canvas.lives == 2);
		phone.press(Phone.FIRE);
		phone.until(() -> canvas.subState == 12);
		assertEquals(1, canvas.level);
		assertEquals(0, canvas.board[0][0]);

		for(int lives = 1; lives >= 0; lives--)
		{
			phone.gemsDue();
			// Moving the level's start a minute back runs the clock out.
			canvas.levelStartMs -= 60000;
			// The lambda needs an effectively final copy of the loop counter.
			int left = lives;
			phone.until(() -> canvas.subState == 21 && canvas.lives == left);
			assertEquals(0, canvas.secondsLeft);
			phone.press(Phone.FIRE);
		}
		phone.until(() -> canvas.state == 2);
		assertEquals(1, canvas.menuIndex);
		assertEquals(0, canvas.lives);
	}
}
