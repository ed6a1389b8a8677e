package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A full-screen effect started by the toEffect command and stepped from Game.paint. Effect 0 fades
 * in from black, 1 fades out to black, 2 flashes white. The fade to black keeps covering the screen
 * after it ends, so the scene is not removable then; the next effect takes its place.
 */
public class EffectScene
{
	/** True while no effect runs. Layer updates wait while it is false. */
	public static boolean finished = true;

	public static boolean paused = false;

	/** Set when a new map starts: an effect still running starts over on the new map. */
	public static boolean dirty = false;

	/** True while nothing covers the screen. */
	public static boolean active = true;

	/** Set when the effect has ended and leaves nothing on the screen. */
	public boolean removable;

	private int effectId;

	private int steps;

	private int step;

	private int[] row;

	public void start(final int id, final int count)
	{
		effectId = id;
		steps = count;
		step = 0;
		finished = false;
		active = false;
		removable = false;
		dirty = false;
	}

	public void update()
	{
		if (finished)
		{
			return;
		}
		if (dirty)
		{
			dirty = false;
			step = 0;
		}
		++step;
		if (step >= steps)
		{
			step = steps;
			finished = true;
			removable = effectId != 1;
			active = removable;
		}
	}

	public void paintEffect(final Graphics g)
	{
		int alpha = effectId == 1 ? 255 * step / steps : 255 - 255 * step / steps;
		int color = effectId == 2 ? 0xFFFFFF : 0;
		if (alpha <= 0)
		{
			return;
		}
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		if (alpha >= 255)
		{
			g.setColor(color);
			g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			return;
		}
		if (row == null || row.length != Game.screenWidth)
		{
			row = new int[Game.screenWidth];
		}
		int argb = alpha << 24 | color;
		for (int i = 0; i < row.length; i++)
		{
			row[i] = argb;
		}
		for (int y = 0; y < Game.screenHeight; y++)
		{
			g.drawRGB(row, 0, row.length, 0, y, row.length, 1, true);
		}
	}
}
