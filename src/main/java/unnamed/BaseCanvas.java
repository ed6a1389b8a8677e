package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene drawn and stepped by Game: Game keeps the layers, paints the visible ones back to front
 * through paintLayer and steps the front one through updateLayer. A scene reports its end to the
 * Game given to setCallback, under the id given to setSceneId.
 */
public class BaseCanvas
{
	/** The size given to the last constructed scene. */
	public static short viewWidth;

	public static short viewHeight;

	/** Layers that are not visible are not painted. */
	public boolean visible = true;

	/** The front layer is stepped only while this holds. */
	public boolean foreground = true;

	/** While set, Game calls init every tick. */
	public boolean pendingInit;

	/** Set when the scene comes back to the front; its next update shows it again. */
	public boolean restoring;

	/** 1 once the scene is ready; any other value runs prepare instead of render. */
	public byte readyState;

	/** Counts the prepare steps; starts over with every setGameState. */
	public int stepCount;

	protected Game host;

	protected int sceneId;

	public BaseCanvas(final int width, final int height)
	{
		viewWidth = (short) width;
		viewHeight = (short) height;
	}

	public void setSceneId(final int id)
	{
		sceneId = id;
	}

	public void setCallback(final Game game)
	{
		host = game;
	}

	/**
	 * 0 prepares the scene again (a new map, a load), 1 marks it ready.
	 */
	public void setGameState(final int state)
	{
		readyState = (byte) state;
		stepCount = 0;
	}

	public void init()
	{
	}

	public void paintLayer(final Graphics g)
	{
		if (readyState != 1)
		{
			prepare(g);
		}
		else
		{
			render(g);
			paintOverlay(g);
		}
	}

	public void updateLayer()
	{
		if (restoring)
		{
			restoring = false;
			visible = true;
		}
		update();
		updateFrame();
	}

	/**
	 * Runs instead of render until the scene is ready. Scenes with nothing to load are ready at
	 * once.
	 */
	public void prepare(final Graphics g)
	{
		readyState = 1;
	}

	public void render(final Graphics g)
	{
	}

	public void paintOverlay(final Graphics g)
	{
	}

	/** Per-tick logic. */
	public void update()
	{
	}

	/** Per-tick input. */
	public void updateFrame()
	{
	}
}
