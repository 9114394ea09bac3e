/*
 * Plays the last level from a saved game at level 50 with 2 lives. Clearing it moves to level 51
 * with subState 11. The first fire shows the end screen and adds 200 to the score with two lives
 * left. The second fire returns to the main menu at entry 1, drops the end image and leaves the
 * score as it was.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EndTest
{
	@Test
	public void completingLevelFiftyShowsTheEndScreenAndPaysForLivesLeft()
	{
		Phone phone = new Phone();
		GemCanvas canvas = phone.canvas;
		canvas.highscores.saveState("50/0/2/1/".getBytes());
		phone.choose(0);
		phone.gemsDue();
		assertEquals(50, canvas.level);
		assertEquals(2, canvas.lives);
		// Three gems short of the target, so the one match of three that dropMatchOfThree makes
		// completes the level.
		canvas.clearedGems = canvas.targetGems - 3;
		phone.dropMatchOfThree();
		phone.until(() -> canvas.level == 51);
		assertEquals(11, canvas.subState);
		int score = canvas.score;
		phone.press(Phone.FIRE);
		phone.until(() -> canvas.endScreenImage != null);
		assertEquals(score + 200, canvas.score);
		phone.press(Phone.FIRE);
		phone.until(() -> canvas.state == 2);
		assertEquals(1, canvas.menuIndex);
		assertNull(canvas.endScreenImage);
		assertEquals(score + 200, canvas.score);
	}
}
