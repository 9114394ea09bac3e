/*
 * Calls the canvas's private match rules by reflection on an idle canvas. resolveMatches works
 * from the cells queued in pendingCells. playOut steps resolveMatches, animateClear and
 * settleGems, chosen by subState, until new gems are due. Cells hold 0 for empty and 1 to 6 for
 * plain gems here. Kinds 7 to 9 blast a square, a column or a row, and 10 is a stone that three
 * alike do not clear.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Matching, blasts and chains, on a canvas whose loop is not running.
 */
public class MatchTest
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
	 * Fills the board so that no two cells in touch are alike.
	 */
	private void fillWithoutMatches()
	{
		// (x + 2y) mod 6 + 1 gives neighbours in a row a difference of 1 and neighbours in a
		// column a difference of 2, so no two touching cells match. For example (0,0)=1, (1,0)=2
		// and (0,1)=3.
		for(int x = 0; x < 8; x++)
		{
			for(int y = 0; y < 9; y++)
				canvas.board[x][y] = (x + 2 * y) % 6 + 1;
		}
	}

	private void resolve(int x, int y)
	{
		// Resetting meltLayer makes its count show only this call's clears, and the queued cell
		// must be used up by the call.
		canvas.meltLayer.count = 0;
		canvas.pendingCells.add(x, y);
		Phone.call(canvas, "resolveMatches");
		assertEquals(0, canvas.pendingCells.count);
	}

	/**
	 * A cell counts as cleared when it holds 0.
	 */
	private void assertCleared(boolean[][] expected)
	{
		for(int x = 0; x < 8; x++)
		{
			for(int y = 0; y < 9; y++)
				assertEquals("cell " + x + "," + y, expected[x][y], canvas.board[x][y] == 0);
		}
	}

	@Test
	public void threeAlikeInTouchClearButTwoAndStonesDoNot()
	{
		Phone.emptyBoard(canvas);
		canvas.board[0][8] = 1;
		canvas.board[1][8] = 1;
		canvas.board[2][8] = 1;
		canvas.board[5][6] = 2;
		canvas.board[5][7] = 2;
		canvas.board[5][8] = 2;
		// The second call's reset leaves meltLayer at 3, for the column group alone. subState 6 is
		// the clear animation that animateClear runs in playOut.
		resolve(0, 8);
		resolve(5, 6);
		assertEquals(3, canvas.meltLayer.count);
		assertEquals(6, canvas.subState);
		// Only the two groups were on the board, so every cell ends empty.
		assertCleared(everywhere());

		canvas.board[0][8] = 3;
		canvas.board[1][8] = 3;
		canvas.board[0][7] = 10;
		canvas.board[1][7] = 10;
		canvas.board[2][7] = 10;
		// Two alike and a row of stones melt nothing, and subState 1 means new gems are due.
		resolve(1, 8);
		resolve(1, 7);
		assertEquals(0, canvas.meltLayer.count);
		assertEquals(1, canvas.subState);
		assertEquals(3, canvas.board[1][8]);
		assertEquals(10, canvas.board[1][7]);
	}

	@Test
	public void eachSpecialGemBlastsItsPartStonesIncluded()
	{
		boolean[][] cleared = new boolean[8][9];
		fillWithoutMatches();
		// Kind 7 clears the 3×3 square around it, columns 2 to 4 by rows 3 to 5, including the
		// stone at (4,5).
		canvas.board[3][4] = 7;
		canvas.board[4][5] = 10;
		resolve(3, 4);
		for(int x = 2; x <= 4; x++)
		{
			for(int y = 3; y <= 5; y++)
				cleared[x][y] = true;
		}
		assertCleared(cleared);

		fillWithoutMatches();
		canvas.board[0][8] = 7;
		// In the bottom-left corner the square shrinks to the four cells inside the board.
		resolve(0, 8);
		cleared = new boolean[8][9];
		cleared[0][7] = cleared[0][8] = cleared[1][7] = cleared[1][8] = true;
		assertCleared(cleared);

		fillWithoutMatches();
		// Kind 8 clears its whole column and adds one sprite to columnBlastLayer. Kind 9 below
		// does the same for its row with rowBlastLayer.
		canvas.board[2][5] = 8;
		canvas.columnBlastLayer.count = 0;
		resolve(2, 5);
		cleared = new boolean[8][9];
		cleared[2] = everywhere()[2];
		assertCleared(cleared);
		assertEquals(1, canvas.columnBlastLayer.count);

		fillWithoutMatches();
		canvas.board[4][6] = 9;
		canvas.rowBlastLayer.count = 0;
		resolve(4, 6);
		cleared = new boolean[8][9];
		for(int x = 0; x < 8; x++)
			cleared[x][6] = true;
		assertCleared(cleared);
		assertEquals(1, canvas.rowBlastLayer.count);
	}

	/**
	 * Runs the play steps that follow a landing until new gems are due.
	 */
	private void playOut()
	{
		// A high target keeps the level from completing in the middle of the chain.
		canvas.targetGems = 1000;
		// a new spawn starts counting the chain again
		canvas.comboCount = 0;
		canvas.subState = 5;
		// 500 steps bound the loop, so a stuck state fails the test rather than hanging it.
		for(int step = 0; canvas.subState != 1; step++)
		{
			assertTrue("still playing", step < 500);
			// Index by subState: 5 is resolveMatches, 6 animateClear and 7 settleGems. Any other
			// state looks up null, and Phone.call throws for it.
			Phone.call(canvas, new String[] {null, null, null, null, null, "resolveMatches", "animateClear", "settleGems"}[canvas.subState]);
		}
	}

	@Test
	public void unsupportedGemsFallAndAChainOfThreeStepsPaysTenAStep()
	{
		Phone.emptyBoard(canvas);
		canvas.board[0][8] = 1;
		canvas.board[1][8] = 1;
		canvas.board[2][8] = 1;
		canvas.pendingCells.add(0, 8);
		playOut();
		// One match of three scores 1 and counts 3 cleared gems.
		assertEquals(1, canvas.score);
		assertEquals(3, canvas.clearedGems);

		// a column of three clears, the gem above falls beside two alike, then the two gems
		// above those fall beside a third
		Phone.emptyBoard(canvas);
		canvas.board[0][8] = 1;
		canvas.board[0][7] = 1;
		canvas.board[0][6] = 1;
		canvas.board[0][5] = 2;
		canvas.board[1][8] = 2;
		canvas.board[2][8] = 2;
		canvas.board[1][7] = 3;
		canvas.board[2][7] = 3;
		canvas.board[3][8] = 3;
		canvas.pendingCells.add(0, 8);
		// Score and cleared gems carry over from the first match. The score is that 1 plus 33 for
		// the chain, and the count is 3 earlier plus 9 from the three steps.
		playOut();
		assertEquals(3, canvas.comboCount);
		assertEquals(1 + 3 + 30, canvas.score);
		assertEquals(12, canvas.clearedGems);
		assertCleared(everywhere());
	}

	private static boolean[][] everywhere()
	{
		// A fresh all-true array on each call, so a caller can take one of its columns as its own.
		boolean[][] all = new boolean[8][9];
		for(boolean[] column : all)
			java.util.Arrays.fill(column, true);
		return all;
	}
}
