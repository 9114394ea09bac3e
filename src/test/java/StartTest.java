/*
 * Builds a Phone and checks that its canvas starts shown full-screen in state 2 with menu index 1.
 * It also checks that every listed image is loaded, that the record store named Gems holds two
 * records, and that the MIDI music player is prefetched.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest
{
	@Test
	public void startShowsTheMainMenuWithEverythingLoaded() throws Exception
	{
		GemCanvas canvas = new Phone().canvas;
		assertEquals(2, canvas.state);
		assertEquals(1, canvas.menuIndex);
		assertTrue(canvas.isShown());
		// the device's whole screen, not the part left beside the soft key bar
		assertEquals(220, canvas.getHeight());
		// Layout code reads screenHeight, so it must equal the full 220-pixel height reported by
		// getHeight.
		assertEquals(canvas.getHeight(), canvas.screenHeight);
		for(Image image : new Image[] {canvas.menuImage, canvas.gemsImage, canvas.backgroundImage,
			canvas.background2Image, canvas.menuBabe1Image, canvas.menuBabe2Image, canvas.meltImage,
			canvas.fontImage, canvas.lineImage, canvas.babeHairImage, canvas.babeHair2Image,
			canvas.butterflyImage, canvas.butterflyFlashImage, canvas.fireImage, canvas.rulesImage})
			assertNotNull(image);
		assertEquals("Gems", canvas.highscores.store.getName());
		assertArrayEquals("jkl1001/mno1000/abc80/def50/ghi1/".getBytes(), canvas.highscores.store.getRecord(1));
		assertArrayEquals("1/0/3/1/".getBytes(), canvas.highscores.store.getRecord(2));
		// In the Mobile Media API, PREFETCHED means the player holds its resources and can start
		// quickly but is not playing yet.
		assertEquals(Player.PREFETCHED, canvas.music.getState());
		assertEquals("audio/midi", canvas.music.getContentType());
	}
}
