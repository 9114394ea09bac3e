/*
 * Loses the only life of a saved game worth 500 points, names the entry abb with the arrow keys,
 * and checks that it is stored third in the table, with highlightRow 3 on the table screen.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class HighscoreEntryTest
{
	@Test
	public void aHighScoreAfterGameOverIsNamedAndStoredInItsPlace()
	{
		Phone phone = new Phone();
		GemCanvas canvas = phone.canvas;
		canvas.highscores.saveState("1/500/1/1/".getBytes());
		phone.choose(0);
		phone.gemsDue();
		// Moving the level start a minute back runs the clock out, which costs the last life.
		canvas.levelStartMs -= 60000;
		phone.until(() -> canvas.subState == 21 && canvas.lives == 0);
		phone.press(Phone.FIRE);

		// Down steps the current letter back, from a to z, and up steps it forward. Left and right
		// move the cursor over the three letters and wrap at both ends: left from the first
		// reaches the third, and right twice from the third reaches the second.
		phone.press(Phone.DOWN);
		assertEquals("zaa", new String(canvas.nameChars));
		phone.press(Phone.UP);
		assertEquals("aaa", new String(canvas.nameChars));
		phone.press(Phone.LEFT);
		phone.press(Phone.UP);
		assertEquals("aab", new String(canvas.nameChars));
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		phone.press(Phone.UP);
		assertEquals("abb", new String(canvas.nameChars));
		phone.press(Phone.FIRE);

		// State 3 is the high-score table screen, which the menu also opens.
		phone.until(() -> canvas.state == 3);
		assertEquals(3, canvas.highlightRow);
		assertArrayEquals(new String[] {"jkl", "1001", "mno", "1000", "abb", "500", "abc", "80", "def", "50"},
			canvas.highscores.loadScores());
	}
}
