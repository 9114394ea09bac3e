/*
 * Starts the game on the host's full-screen device and checks that it still reaches the main menu,
 * state 2, with a screen height of 220.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FullScreenDeviceTest
{
	@Test
	public void startReachesTheMenuOnADeviceWhoseCanvasFillsTheScreenAlready()
	{
		GemCanvas canvas = new Phone("--device", "org/microemu/device/default/full-screen.xml").canvas;
		assertEquals(2, canvas.state);
		assertEquals(220, canvas.screenHeight);
	}
}
