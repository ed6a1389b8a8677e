/*
 * Shows a full-screen splash over a solid colour: a timed image, a sprite played until it
 * finishes, or a two-key prompt, and tells the host when it is done. The show methods pick the
 * mode through a static state read by update, updateFrame and render; a null image or sprite sets
 * state 0, which only fills the background.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends BaseCanvas
{

	/**
	 * Static, so it is shared by all instances.
	 */
	private static byte state = 0;

	public static Image logoImage;

	private static short imageX;

	private static short imageY;

	private static short countdown;

	public static Effect sprite;

	private short bgRed;

	private short bgGreen;

	private short bgBlue;

	public SplashScreen(final int width, final int height)
	{
		super(width, height);
	}

	public void showImage(final Image image, final int x, final int y, final int frames)
	{
		state = 1;
		logoImage = image;
		imageX = (short) x;
		imageY = (short) y;
		// update ends the splash once countdown drops below 0, that is after frames + 1 updates.
		countdown = (short) frames;
		if (image == null)
		{
			state = 0;
		}
	}

	// Shows the "enable music?" prompt
	public void showSoundPrompt()
	{
		state = 3;
	}

	public void showSprite(final Effect effect, final int x, final int y)
	{
		sprite = effect;
		imageX = (short) x;
		imageY = (short) y;
		state = 2;
		if (effect == null)
		{
			state = 0;
		}

	}

	public void setBackgroundColor(final int red, final int green, final int blue)
	{
		bgRed = (short) red;
		bgGreen = (short) green;
		bgBlue = (short) blue;
	}

	public void updateFrame()
	{
		if (state == 3)
		{
			// Either key stores a volume, 60 or 0, then ends the scene.
			if (Game.consumeKey(262144))
			{
				Game.volume = 60;
				host.onSceneFinished(sceneId, 0, 0, null);
			}
			else if (Game.consumeKey(524288))
			{
				Game.volume = 0;
				host.onSceneFinished(sceneId, 0, 0, null);
			}
		}
	}

	public void release()
	{
		logoImage = null;
		sprite = null;
	}

	public void update()
	{
		if (state == 1)
		{
			--countdown;
			if (countdown < 0)
			{
				host.onSceneFinished(sceneId, 0, 0, null);
			}
		}
		else if (state == 2)
		{
			sprite.update();
			if (sprite.isFinished())
			{
				host.onSceneFinished(sceneId, 0, 0, null);
			}
		}
		else if (state == 3)
		{
		}
	}

	public void paintOverlay(Graphics g)
	{
	}

	public void render(final Graphics g)
	{
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(bgRed, bgGreen, bgBlue);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		if (state == 1)
		{
			// Anchor 3 centres the image on imageX, imageY.
			g.drawImage(logoImage, imageX, imageY, 3);
		}
		else if (state == 2)
		{
			sprite.draw(imageX, imageY);
		}
		else if (state == 3)
		{
			g.setColor(0xFFFFFF);
			// Anchors 33, 36 and 40 place the texts bottom-centre, bottom-left and bottom-right of
			// their points.
			g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", Game.screenWidth / 2, Game.screenHeight / 2, 33);
			g.drawString("\u662f", 5, Game.screenHeight - 5, 36);
			g.drawString("\u5426", Game.screenWidth - 5, Game.screenHeight - 5, 40);
		}

	}
}
