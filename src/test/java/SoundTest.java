/*
 * Tracks the music player's state through everything that switches it. Fire on menu entry 3
 * toggles between STARTED and PREFETCHED. hideNotify and showNotify pause and resume it. A back
 * during play stops it until the second back. Pause menu entry 1 toggles musicOn, and the player
 * with it.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SoundTest
{
	@Test
	public void theTuneFollowsItsTogglesAndThePause()
	{
		Phone phone = new Phone();
		GemCanvas canvas = phone.canvas;
		Player music = canvas.music;
		// Entry 3 opens the sound setting with the tune already playing.
		phone.choose(3);
		assertEquals(Player.STARTED, music.getState());
		phone.press(Phone.FIRE);
		assertEquals(Player.PREFETCHED, music.getState());
		phone.press(Phone.FIRE);
		assertEquals(Player.STARTED, music.getState());
		canvas.hideNotify();
		assertEquals(Player.PREFETCHED, music.getState());
		canvas.showNotify();
		assertEquals(Player.STARTED, music.getState());

		phone.newGame(1);
		assertEquals(Player.STARTED, music.getState());
		phone.press(Phone.BACK);
		phone.until(() -> !canvas.boardLayer.isVisible());
		assertEquals(Player.PREFETCHED, music.getState());
		phone.press(Phone.BACK);
		phone.until(() -> canvas.boardLayer.isVisible());
		assertEquals(Player.STARTED, music.getState());

		phone.press(Phone.BACK);
		phone.until(() -> !canvas.boardLayer.isVisible());
		// Entry 1 of the pause menu is the music toggle.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertFalse(canvas.musicOn);
		assertEquals(Player.PREFETCHED, music.getState());
		phone.press(Phone.FIRE);
		assertEquals(Player.STARTED, music.getState());
	}
}
