/*
 * Saves a game at level 12 from the pause menu, then loads it from menu entry 0. The load restores
 * level, score, lives and difficulty, and rebuilds the level values from the table.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SaveLoadTest
{
	@Test
	public void saveAndQuitStoresTheGameAndLoadGameReplaysItsLevel()
	{
		Phone phone = new Phone();
		GemCanvas canvas = phone.canvas;
		phone.newGame(2);
		canvas.level = 12;
		canvas.score = 150;
		phone.press(Phone.BACK);
		phone.until(() -> !canvas.boardLayer.isVisible());
		// Entry 4 of the pause menu saves the game and returns to the menu.
		for(int entry = 1; entry <= 4; entry++)
			phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.until(() -> canvas.state == 2);
		assertEquals("12/130/3/2/", canvas.highscores.loadState());

		// Lives are set to 1 before loading, so the 3 after it come from the save.
		canvas.lives = 1;
		phone.choose(0);
		phone.until(() -> canvas.state == 1 && canvas.subState == 12);
		assertEquals(12, canvas.level);
		assertEquals(130, canvas.score);
		assertEquals(3, canvas.lives);
		assertEquals(2, canvas.difficulty);
		// level 10's values, then 11 and 12 add theirs
		assertEquals(50, canvas.targetGems);
		// 70 seconds at difficulty 2, growing from level 10's 55 over levels 11 and 12.
		assertEquals(70, canvas.levelTimeLimit);
		assertEquals("level 12", canvas.messageText.toString());
	}
}
