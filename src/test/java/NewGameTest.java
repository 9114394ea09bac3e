/*
 * Menu entry 1 opens the difficulty screen, state 5, where down and up move between 0 and 3 and
 * stop there. Fire on 3 goes back to the menu. Fire on 0 starts level 1 with 3 lives, 30 seconds
 * and no score, showing "level 1", then "get ready!", then the first spawn in subState 2.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameTest
{
	@Test
	public void aDifficultyStartsLevelOneAndBackReturnsToTheMenu()
	{
		Phone phone = new Phone();
		GemCanvas canvas = phone.canvas;
		phone.choose(1);
		phone.until(() -> canvas.state == 5);
		assertEquals(1, canvas.difficulty);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		assertEquals(3, canvas.difficulty);
		phone.press(Phone.DOWN);
		assertEquals(3, canvas.difficulty);
		phone.press(Phone.FIRE);
		phone.until(() -> canvas.state == 2);

		phone.choose(1);
		phone.until(() -> canvas.state == 5);
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		assertEquals(0, canvas.difficulty);
		phone.press(Phone.FIRE);
		phone.until(() -> canvas.state == 1 && canvas.subState == 12);
		assertEquals(1, canvas.level);
		assertEquals(3, canvas.lives);
		assertEquals(30, canvas.levelTimeLimit);
		assertEquals(0, canvas.score);
		assertEquals("level 1", canvas.messageText.toString());
		Phone.waitFor(() -> canvas.messageText.toString().equals("get ready!"));
		phone.until(() -> canvas.subState == 2);
	}
}
