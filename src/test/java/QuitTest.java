/*
 * Choosing menu entry 6 ends the MIDlet. Afterwards the music player is CLOSED, and the high-score
 * record store answers with RecordStoreNotOpenException.
 */
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class QuitTest
{
	@Test
	public void quitFromTheMenuClosesTheStoreAndThePlayerAndEndsTheMIDlet()
	{
		Phone phone = new Phone();
		phone.choose(6);
		phone.waitForTheEnd();
		assertEquals(Player.CLOSED, phone.canvas.music.getState());
		try
		{
			// The exception from getNumRecords on the closed store is what passes the test.
			phone.canvas.highscores.store.getNumRecords();
			fail("the record store is still open");
		}
		catch(RecordStoreNotOpenException closed)
		{}
	}
}
