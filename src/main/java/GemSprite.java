/*
 * A Sprite that also carries a public gemType number alongside its frames.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GemSprite extends Sprite 
{
	public int gemType;
	public GemSprite(Image image, int width, int height) 
	{
		super(image, width, height);
	}
}
