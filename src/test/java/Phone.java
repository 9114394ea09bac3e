import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Starts MyMIDlet in MicroEmulator's headless host, as the phone does, and presses the phone's
 * keys through the canvas's own key handlers.
 */
public final class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6;
	private static final long DEADLINE_MS = 30000;
	public final MyMIDlet midlet;
	public final GemCanvas canvas;

	/**
	 * Starts the game, on the host's default device or on the one that "--device" names, and
	 * waits for its main menu.
	 */
	public Phone(String... device)
	{
		String[] args = new String[device.length + 3];
		args[0] = "--appclassloader";
		args[1] = "system";
		System.arraycopy(device, 0, args, 2, device.length);
		args[args.length - 1] = "MyMIDlet";
		Thread host = new Thread(() -> Headless.main(args));
		host.setDaemon(true);
		host.start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MyMIDlet
			&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GemCanvas);
		midlet = (MyMIDlet)MIDletBridge.getCurrentMIDlet();
		canvas = (GemCanvas)Display.getDisplay(midlet).getCurrent();
		until(() -> canvas.state == 2);
	}

	public static void waitFor(BooleanSupplier condition)
	{
		long deadline = System.currentTimeMillis() + DEADLINE_MS;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > deadline)
				fail("the game did not get there in time");
			try
			{
				Thread.sleep(2);
			}
			catch(InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Waits for n more frames of the game's loop, or less once stop holds.
	 */
	public void frames(int n, BooleanSupplier stop)
	{
		long[] last = {canvas.frameStartMs};
		int[] left = {n};
		waitFor(() ->
		{
			if(canvas.frameStartMs != last[0])
			{
				last[0] = canvas.frameStartMs;
				left[0]--;
			}
			return left[0] <= 0 || stop.getAsBoolean();
		});
	}

	/**
	 * Waits for the condition, then two frames more, so the loop it leads to has begun.
	 */
	public void until(BooleanSupplier condition)
	{
		waitFor(condition);
		frames(2, () -> false);
	}

	/**
	 * Presses a key until the game takes it, or five frames at most, then lets it go and waits
	 * for the frame that took it to end.
	 */
	public void press(int key)
	{
		canvas.keyPressed(key);
		frames(5, () -> !held(key));
		canvas.keyReleased(key);
		frames(1, () -> !canvas.running);
	}

	/**
	 * Holds a key down until the condition holds.
	 */
	public void hold(int key, BooleanSupplier condition)
	{
		canvas.keyPressed(key);
		until(condition);
		canvas.keyReleased(key);
	}

	private boolean held(int key)
	{
		switch(key)
		{
			case UP:
				return canvas.upPressed;
			case DOWN:
				return canvas.downPressed;
			case LEFT:
				return canvas.leftPressed;
			case RIGHT:
				return canvas.rightPressed;
			case FIRE:
				return canvas.firePressed;
			default:
				return canvas.backPressed;
		}
	}

	/**
	 * Waits for the host to end the MIDlet, with the game's loop told to stop.
	 */
	public void waitForTheEnd()
	{
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertFalse(canvas.running);
	}

	/**
	 * Picks a main menu entry and chooses it.
	 */
	public void choose(int entry)
	{
		while(canvas.menuIndex != entry)
			press(canvas.menuIndex < entry ? DOWN : UP);
		press(FIRE);
	}

	/**
	 * Starts a new game on a difficulty from the main menu and waits for the gems of the first
	 * spawn, which then no longer fall by themselves.
	 */
	public void newGame(int difficulty)
	{
		choose(1);
		until(() -> canvas.state == 5);
		while(canvas.difficulty != difficulty)
			press(canvas.difficulty < difficulty ? DOWN : UP);
		press(FIRE);
		gemsDue();
	}

	/**
	 * Waits for the next spawn, then stops the automatic fall, so only the keys move the gems.
	 */
	public void gemsDue()
	{
		until(() -> canvas.state == 1 && canvas.subState == 2 && canvas.gemLayer.count == canvas.spawnsPerTick);
		canvas.lastSpawnMs = Long.MAX_VALUE / 2;
	}

	/**
	 * On an emptied board, drops the falling gems so that the first one, in column 3, lines up
	 * with two alike in columns 1 and 2 of the bottom row; the others are each of their own kind.
	 */
	public void dropMatchOfThree()
	{
		emptyBoard(canvas);
		canvas.board[1][8] = 1;
		canvas.board[2][8] = 1;
		for(int i = 0; i < canvas.gemLayer.count; i++)
			canvas.gemLayer.sprites[i].gemType = i + 1;
		hold(DOWN, () -> canvas.gemLayer.count == 0);
	}

	public static void emptyBoard(GemCanvas canvas)
	{
		for(int[] column : canvas.board)
			java.util.Arrays.fill(column, 0);
	}

	/**
	 * A canvas built in the running host whose loop is not started, with its images and game
	 * data loaded, for calling its rules one by one.
	 */
	public GemCanvas idleCanvas()
	{
		GemCanvas idle = new GemCanvas(midlet);
		call(idle, "loadGameImages");
		call(idle, "initGame");
		return idle;
	}

	public static Object call(GemCanvas target, String name, Object... args)
	{
		try
		{
			for(Method method : GemCanvas.class.getDeclaredMethods())
			{
				if(method.getName().equals(name))
				{
					method.setAccessible(true);
					return method.invoke(target, args);
				}
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException(name);
	}
}
