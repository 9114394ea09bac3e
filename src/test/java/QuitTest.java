import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Each test ends its MIDlet, so the next one can start in the same host.
 */
public class QuitTest
{
	@Test
	public void quitFromTheMenuEndsTheGameAndTheMIDlet()
	{
		Phone phone = new Phone();
		phone.choose(6);
		assertEnded(phone);
		assertEquals(Player.CLOSED, phone.canvas.music.getState());
		assertFalse(isOpen(phone.canvas.highscores.store));
	}

	@Test
	public void theHostsExitCommandEndsTheGame()
	{
		Phone phone = new Phone();
		phone.midlet.commandAction(new Command("Exit", Command.EXIT, 1), phone.canvas);
		assertEnded(phone);
	}

	@Test
	public void theHostsDestroyAppEndsTheGame() throws Exception
	{
		Phone phone = new Phone();
		MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
		assertEnded(phone);
	}

	private static void assertEnded(Phone phone)
	{
		Phone.waitFor(() -> !phone.loop.isAlive());
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertFalse(phone.canvas.running);
	}

	private static boolean isOpen(RecordStore store)
	{
		try
		{
			store.getNumRecords();
			return true;
		}
		catch(RecordStoreNotOpenException closed)
		{
			return false;
		}
	}
}
