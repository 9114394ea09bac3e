/*
 * Starts a game and moves the two falling gems left and right, swaps their kinds with fire and
 * drops them with down. The left gem lines up with two alike on the bottom row, the three melt for
 * 1 point, and the other gem stays in column 3.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlayTest
{
	@Test
	public void fallingGemsAreMovedRotatedDroppedAndThreeAlikeMelt()
	{
		Phone phone = new Phone();
		GemCanvas canvas = phone.canvas;
		phone.newGame(1);
		SpriteGroup gems = canvas.gemLayer;
		// Columns are 16 pixels wide from boardLeft, so column 3 starts at boardLeft + 48.
		int column3 = canvas.boardLeft + 3 * 16;
		assertEquals(2, gems.count);
		assertEquals(column3, gems.sprites[0].getX());
		assertEquals(column3 + 16, gems.sprites[1].getX());

		Phone.emptyBoard(canvas);
		canvas.board[0][8] = 1;
		canvas.board[1][8] = 1;
		gems.sprites[0].gemType = 2;
		gems.sprites[1].gemType = 1;
		phone.press(Phone.LEFT);
		assertEquals(column3 - 16, gems.sprites[0].getX());
		assertEquals(column3, gems.sprites[1].getX());
		// Right and then left return the pair to one column left of where it spawned.
		phone.press(Phone.RIGHT);
		phone.press(Phone.LEFT);
		assertEquals(column3 - 16, gems.sprites[0].getX());
		// Fire swaps the two kinds and keeps the positions.
		phone.press(Phone.FIRE);
		assertEquals(column3 - 16, gems.sprites[0].getX());
		assertEquals(1, gems.sprites[0].gemType);
		assertEquals(2, gems.sprites[1].gemType);

		phone.hold(Phone.DOWN, () -> gems.count == 0);
		phone.until(() -> canvas.clearedGems == 3);
		assertEquals(1, canvas.score);
		// The kind-2 gem landed in column 3 of the bottom row and was not part of the match.
		assertEquals(2, canvas.board[3][8]);
		for(int column = 0; column < 3; column++)
			assertEquals(0, canvas.board[column][8]);
	}
}
