/*
 * Entry point that shows a single GemCanvas. The canvas is created and started only on the first
 * startApp, so a resume after a pause reuses the running canvas. The MIDlet listens for the
 * canvas's commands, and an EXIT command stops the canvas and ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MyMIDlet extends MIDlet implements CommandListener
{
    private Display display; 
	private GemCanvas gameScreen;
    public MyMIDlet() 
    {             
		display = Display.getDisplay(this);
	}
			
	public void startApp() 
	{
		if(gameScreen == null)
		{
			gameScreen = new GemCanvas(this);
			gameScreen.setCommandListener(this);
			gameScreen.start();
		}
		display.setCurrent(gameScreen);
	}

	public void pauseApp() {}
	
    public void destroyApp(boolean unconditional) 
	{		
		gameScreen.stop();
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if(command.getCommandType() == Command.EXIT)
		{
			destroyApp(true);
			notifyDestroyed();
		}
	}
}
