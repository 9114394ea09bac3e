import org.junit.Test;
import org.microemu.app.Common;

import static org.junit.Assert.assertFalse;

public class DestroyAppTest
{
	@Test
	public void theHostsDestroyAppStopsTheGame()
	{
		Phone phone = new Phone();
		// what the host does as its window closes
		Common.dispose();
		assertFalse(phone.canvas.running);
	}
}
