/*
 * Calls the canvas's private level rules one at a time by reflection. It checks startLevel's
 * targets, time limits, lives and special intervals, loadSavedGame's replay of that table, and
 * what spawnGems and scrollBoard do to the board. The host starts once for the class. Each test
 * gets its own idle canvas from it, so no board is shared between tests.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The level table, the saved-game replay and what a level spawns, on a canvas whose loop is not
 * running.
 */
public class LevelTest
{
	private static Phone phone;
	/**
	 * JUnit builds a new instance for each test after startTheHost has run, so phone is already
	 * set here.
	 */
	private final GemCanvas canvas = phone.idleCanvas();

	@BeforeClass
	public static void startTheHost()
	{
		phone = new Phone();
	}

	/**
	 * With levelPending set, startLevel applies the given level's values. The retry in the second
	 * test calls it without the flag, and the current values stay.
	 */
	private void startLevel(int level)
	{
		canvas.level = level;
		canvas.levelPending = true;
		Phone.call(canvas, "startLevel");
	}

	@Test
	public void levelOneGivesThirtyFortyOrFiftySecondsByDifficulty()
	{
		// Level 1 time is 30 + 10 × difficulty, giving 30, 40 and 50 seconds.
		for(int difficulty = 0; difficulty <= 2; difficulty++)
		{
			canvas.difficulty = difficulty;
			canvas.lives = 3;
			startLevel(1);
			assertEquals(30 + 10 * difficulty, canvas.levelTimeLimit);
			assertEquals(30, canvas.targetGems);
			assertEquals(2, canvas.spawnsPerTick);
			assertEquals(0, canvas.specialKinds);
			assertEquals(3, canvas.lives);
			assertEquals(12, canvas.subState);
		}
	}

	@Test
	public void aTenthLevelResetsTheValuesAndAddsALifeAndTheSpecialIntervalHalves()
	{
		canvas.difficulty = 1;
		canvas.lives = 3;
		// Targets for levels 1 to 9 at difficulty 1, set in turn as startLevel advances.
		int[] targets = {30, 35, 40, 40, 50, 50, 60, 65, 80};
		for(int level = 1; level <= 9; level++)
		{
			startLevel(level);
			assertEquals(targets[level - 1], canvas.targetGems);
		}
		assertEquals(3, canvas.lives);
		// Level 10 sets the target to 40 and the time to 45 at difficulty 1. It adds a life, from
		// 3 to 4, and brings in one special kind with an interval of 40.
		startLevel(10);
		assertEquals(4, canvas.lives);
		assertEquals(40, canvas.targetGems);
		assertEquals(45, canvas.levelTimeLimit);
		assertEquals(1, canvas.specialKinds);
		assertEquals(40, canvas.specialInterval);
		// a retry after a lost life keeps the values and adds no life
		canvas.targetGems = 41;
		Phone.call(canvas, "startLevel");
		assertEquals(4, canvas.lives);
		assertEquals(41, canvas.targetGems);

		for(int level = 11; level <= 18; level++)
		{
			startLevel(level);
			// The interval stays 40 up to level 13, halves to 20 from level 14 and to 10 at level
			// 18.
			assertEquals(level < 14 ? 40 : level < 18 ? 20 : 10, canvas.specialInterval);
		}
	}

	@Test
	public void loadingReplaysTheTableFromTheLastTenthLevelAndKeepsTheSavedLives()
	{
		// Level 27 replays the table from level 20, the last tenth level, up to 27. At difficulty
		// 2 that gives a target of 95, a limit of 160 and an interval of 17. Lives stay at the
		// saved 2, without the tenth level's extra life.
		canvas.highscores.saveState("27/55/2/2/".getBytes());
		Phone.call(canvas, "loadSavedGame");
		assertEquals(27, canvas.level);
		assertEquals(55, canvas.score);
		assertEquals(2, canvas.lives);
		assertEquals(2, canvas.difficulty);
		assertEquals(95, canvas.targetGems);
		assertEquals(160, canvas.levelTimeLimit);
		assertEquals(17, canvas.specialInterval);
		// State 1 is play and subState 12 the level message, as on the new-game path.
		assertEquals(1, canvas.state);
		assertEquals(12, canvas.subState);

		// Below level 10 the replay runs from level 1, giving 60 and 110 for level 7 at difficulty
		// 0.
		canvas.highscores.saveState("7/0/3/0/".getBytes());
		Phone.call(canvas, "loadSavedGame");
		assertEquals(7, canvas.level);
		assertEquals(60, canvas.targetGems);
		assertEquals(110, canvas.levelTimeLimit);

		// after a game over, an unreadable save starts a new game, with its 3 lives
		canvas.lives = 0;
		// An unreadable save with no lives left becomes level 1, score 0 and 3 lives. The game
		// waits in subState 9, the screen that waits for fire, rather than 12.
		canvas.highscores.saveState("x/".getBytes());
		Phone.call(canvas, "loadSavedGame");
		assertEquals(1, canvas.level);
		assertEquals(0, canvas.score);
		assertEquals(3, canvas.lives);
		assertEquals(1, canvas.state);
		assertEquals(9, canvas.subState);
	}

	@Test
	public void theBoardIsPushedUpARowEveryTwentyPlusLevelGems()
	{
		// 19 plus the two new gems makes 21, the 20 + level count for level 1. This call only
		// spawns, with the first gem at column 3. The push comes on the next spawnGems call, which
		// moves to subState 4.
		startLevel(1);
		canvas.spawnCount = 19;
		Phone.call(canvas, "spawnGems");
		assertEquals(2, canvas.subState);
		assertEquals(2, canvas.gemLayer.count);
		assertEquals(canvas.boardLeft + 3 * 16, canvas.gemLayer.sprites[0].getX());
		assertEquals(21, canvas.spawnCount);

		// Empties the falling group so that spawnGems can run again.
		canvas.gemLayer.count = 0;
		int[][] before = new int[8][];
		for(int x = 0; x < 8; x++)
			before[x] = canvas.board[x].clone();
		Phone.call(canvas, "spawnGems");
		assertEquals(4, canvas.subState);
		assertEquals(2, canvas.nextPush);
		// scrollBoard is stepped until it leaves subState 4. Every column then sits one row
		// higher, and row 8 holds a new gem of a normal kind, 1 to gemTypes.
		while(canvas.subState == 4)
			Phone.call(canvas, "scrollBoard");
		for(int x = 0; x < 8; x++)
		{
			for(int y = 1; y < 9; y++)
				assertEquals(before[x][y], canvas.board[x][y - 1]);
			assertTrue(canvas.board[x][8] >= 1 && canvas.board[x][8] <= canvas.gemTypes);
		}
	}

	@Test
	public void fromLevelTenTheFortiethGemIsSpecial()
	{
		// At level 10 with spawnCount 40, the first new gem is kind 7, the special one, and the
		// second is a normal kind.
		canvas.lives = 3;
		startLevel(10);
		canvas.spawnCount = 40;
		// the first push, due at 30 gems, is done
		canvas.nextPush = 2;
		Phone.call(canvas, "spawnGems");
		assertEquals(7, canvas.gemLayer.sprites[0].gemType);
		assertTrue(canvas.gemLayer.sprites[1].gemType <= canvas.gemTypes);
	}
}
