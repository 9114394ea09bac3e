/*
 * Completes level 9 of a saved game with 2 lives at difficulty 2. The level-complete screen adds
 * the time bonus, and fire then starts level 10 with its fresh values.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LevelCompleteTest
{
	@Test
	public void reachingTheTargetPaysTheTimeBonusAndFireStartsTheNextLevel()
	{
		Phone phone = new Phone();
		GemCanvas canvas = phone.canvas;
		canvas.highscores.saveState("9/0/2/2/".getBytes());
		phone.choose(0);
		phone.gemsDue();
		assertEquals(9, canvas.level);
		canvas.clearedGems = canvas.targetGems - 3;
		phone.dropMatchOfThree();
		phone.until(() -> canvas.level == 10);
		// the level-complete screen waits for fire with the next level due
		assertEquals(9, canvas.subState);
		// Two points per second left; the match of three itself scores 1, as in PlayTest.
		long bonus = canvas.remainingSeconds * 2;
		assertEquals("time bonus:" + bonus, canvas.messageText.toString());
		assertEquals(1 + bonus, canvas.score);

		phone.press(Phone.FIRE);
		phone.until(() -> canvas.subState == 12);
		assertEquals(10, canvas.level);
		// Level 10 adds a life, from 2 to 3, and resets the target to 40. At difficulty 2 the
		// limit is 55, ten more than LevelTest's 45 at difficulty 1.
		assertEquals(3, canvas.lives);
		assertEquals(40, canvas.targetGems);
		assertEquals(55, canvas.levelTimeLimit);
		assertEquals(0, canvas.clearedGems);
	}
}
