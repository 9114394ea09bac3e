import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class ExitCommandTest
{
	@Test
	public void theHostsExitCommandStopsTheGame()
	{
		Phone phone = new Phone();
		// on the host's event thread, as the host delivers a command
		Display.getDisplay(phone.midlet).callSerially(
			() -> phone.midlet.commandAction(new Command("Exit", Command.EXIT, 1), phone.canvas));
		phone.waitForTheEnd();
	}
}
