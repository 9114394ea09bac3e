/*
 * Drives GemRecords directly against the running host's record store. The scores are a flat array
 * of name and score pairs, best first, and the saved game is a slash-separated string. Each test
 * gets a fresh GemRecords from the constructor; the host is started once for the class.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GemRecordsTest
{
	@BeforeClass
	public static void startTheHost()
	{
		// Starts the host once, so a record store is there before any GemRecords is built.
		new Phone();
	}

	private final GemRecords records;

	public GemRecordsTest() throws Exception
	{
		records = new GemRecords();
	}

	@Test
	public void aNewScoreTakesItsPlaceAndShiftsTheRestDown()
	{
		// addScore returns the index of the name in the flat array, two per place: first place is
		// 0 and fifth place is 8.
		assertEquals(0, records.addScore(2000, "top"));
		assertArrayEquals(new String[] {"top", "2000", "jkl", "1001", "mno", "1000", "abc", "80", "def", "50"},
			records.loadScores());
		// 90 beats 80, so it takes the fourth place at index 6, and the 50 falls off the end.
		assertEquals(6, records.addScore(90, "mid"));
		assertArrayEquals(new String[] {"top", "2000", "jkl", "1001", "mno", "1000", "mid", "90", "abc", "80"},
			records.loadScores());
		assertEquals(8, records.addScore(85, "low"));
		assertArrayEquals(new String[] {"top", "2000", "jkl", "1001", "mno", "1000", "mid", "90", "low", "85"},
			records.loadScores());
		// an equal score goes below the one already there
		assertEquals(6, records.addScore(1000, "tie"));
		// The new 1000 goes to index 6, below the earlier 1000, which stays at index 4.
		assertEquals("mno", records.loadScores()[4]);
	}

	@Test
	public void onlyAScoreAboveTheFifthQualifies()
	{
		// The fifth score is the last string in the array, at index 9.
		int fifth = Integer.parseInt(records.loadScores()[9]);
		assertFalse(records.qualifies(fifth));
		assertTrue(records.qualifies(fifth + 1));
	}

	@Test
	public void theSavedGameFallsBackToANewGame() throws Exception
	{
		// The fallback string reads level 1, score 0, 3 lives, difficulty 1, in the order
		// LevelTest reads saves back.
		assertEquals("1/0/3/1/", records.loadState());
		records.saveState("7/12/2/0/".getBytes());
		assertEquals("7/12/2/0/", records.loadState());
		// With record 2 deleted there is no saved game, so loadState gives the fallback again.
		records.store.deleteRecord(2);
		assertEquals("1/0/3/1/", records.loadState());
	}
}
