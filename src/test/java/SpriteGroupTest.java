/*
 * Drives a SpriteGroup of falling gems directly against a bare 8 × 9 board. spawn adds a sprite
 * whose kind is its first argument plus one. Repeated settle calls let sprites fall, write each
 * landed kind into the board and the landed list, and take it out of the group. slide moves all
 * sprites sideways or none. rotate shifts kinds, and removeSprite keeps the order. The host is
 * started once for the class.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SpriteGroupTest
{
	@BeforeClass
	public static void startTheHost()
	{
		new Phone();
	}

	private final SpriteGroup gems;
	private final int[][] board = new int[8][9];
	private final PointList landed = new PointList();

	public SpriteGroupTest()
	{
		// 16-pixel sprites, matching the 16 that settle and slide are given as the cell size.
		gems = new SpriteGroup(Image.createImage(160, 64), 4, 16, 16);
	}

	private void fall()
	{
		for(int step = 0; gems.count != 0; step++)
		{
			assertTrue("still falling", step < 200);
			// settle is repeated until every gem has landed and left the group; 200 steps bound
			// the loop.
			gems.settle(board, 0, 16, landed, 9);
		}
	}

	@Test
	public void gemsLandOnTheBottomRowAndOnAnotherGem()
	{
		// spawn(2) gives kind 3, which falls from the top of column 3, x = 48, to row 8. spawn(4)
		// in the same column stops on it at row 7 as kind 5.
		gems.spawn(2, 3 * 16, 0);
		fall();
		assertEquals(3, board[3][8]);
		gems.spawn(4, 3 * 16, 0);
		fall();
		assertEquals(5, board[3][7]);
		// landed keeps both landings, the second at (3,7).
		assertEquals(2, landed.count);
		assertEquals(3, landed.points[1].x);
		assertEquals(7, landed.points[1].y);
	}

	@Test
	public void aSlideStopsAtTheEdgesAndAtAFilledCell()
	{
		gems.spawn(0, 0, 0);
		gems.spawn(1, 16, 0);
		// Sliding left from x = 0 would leave the board, so neither sprite moves; the right slide
		// then moves both.
		gems.slide(-16, 0, 128, board, 16);
		assertEquals(0, gems.sprites[0].getX());
		gems.slide(16, 0, 128, board, 16);
		assertEquals(16, gems.sprites[0].getX());
		assertEquals(32, gems.sprites[1].getX());

		board[3][0] = 1;
		// The filled cell (3,0) lies beside sprite 1 in column 2, so the whole group stays.
		gems.slide(16, 0, 128, board, 16);
		assertEquals(16, gems.sprites[0].getX());
		assertEquals(32, gems.sprites[1].getX());
		// between two rows the cell below counts
		board[3][0] = 0;
		board[3][1] = 1;
		// With (3,0) empty again, only (3,1) can block this move.
		gems.sprites[0].move(0, 8);
		gems.sprites[1].move(0, 8);
		gems.slide(16, 0, 128, board, 16);
		assertEquals(32, gems.sprites[1].getX());

		gems.sprites[0].setPosition(96, 0);
		gems.sprites[1].setPosition(112, 0);
		// Sprite 1 at x = 112 is in the last column of a 128-pixel board, so a slide right is
		// refused for both.
		gems.slide(16, 0, 128, board, 16);
		assertEquals(96, gems.sprites[0].getX());
		assertEquals(112, gems.sprites[1].getX());
	}

	@Test
	public void rotatingMovesTheKindsOnePlaceAndRemovingKeepsTheOrder()
	{
		gems.spawn(0, 0, 0);
		gems.spawn(1, 16, 0);
		gems.spawn(2, 32, 0);
		// Rotation moves each kind one sprite on, last to first, and keeps positions: 1, 2, 3
		// becomes 3, 1, 2.
		gems.rotate();
		int[] kinds = {3, 1, 2};
		for(int i = 0; i < 3; i++)
		{
			assertEquals(i * 16, gems.sprites[i].getX());
			assertEquals(kinds[i], gems.sprites[i].gemType);
		}
		GemSprite first = gems.sprites[0];
		// Removal shifts the later sprites forward and leaves the removed object just past count.
		gems.removeSprite(0);
		assertEquals(2, gems.count);
		assertEquals(1, gems.sprites[0].gemType);
		assertEquals(2, gems.sprites[1].gemType);
		assertSame(first, gems.sprites[2]);

		landed.add(1, 1);
		landed.add(2, 2);
		landed.add(3, 3);
		// removeAt moves the last point into the gap: removing index 0 of (1,1), (2,2), (3,3)
		// leaves (3,3), (2,2).
		landed.removeAt(0);
		assertEquals(2, landed.count);
		assertEquals(3, landed.points[0].x);
		assertEquals(2, landed.points[1].x);
		landed.removeAt(1);
		assertEquals(1, landed.count);
		assertEquals(3, landed.points[0].y);
	}
}
