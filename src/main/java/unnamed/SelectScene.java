package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The say box and the choice list opened by scripts. The say box (showSelect) shows wrapped text
 * at the bottom of the screen with the "next" arrow; FIRE or 5 closes it with result 1. The choice
 * list (enterSelect) takes the options separated by '|'; up/down move, FIRE or 5 picks and the
 * index is reported with result 0. In mode 3 the list stands above the say box opened with it.
 */
public class SelectScene extends BaseCanvas
{
	public static Effect nextSprite;

	/** Colours picked by the codes #0 .. #9 in coloured text. */
	public static int[] colorTable = {0xFFFFFF, 0xFF3333, 0x33FF33, 0x3399FF, 0xFFFF00, 0xFF9900, 0xCC66FF,
			0x00FFFF, 0xAAAAAA, 0x000000};

	/** True while a box is open; the map's key hints at the bottom are hidden meanwhile. */
	public static boolean boxOpen;

	private String sayText;

	private boolean autoClose;

	private int delay;

	private long openTime;

	private String[] options;

	private byte choice;

	private boolean closing;

	private short boxY;

	public SelectScene(final int width, final int height)
	{
		super(width, height);
		visible = false;
	}

	/**
	 * The box accepts the key only after delay ms; with auto set it closes by itself then.
	 */
	public void showSelect(final int mode, final String text, final boolean auto, final int delay)
	{
		sayText = text;
		autoClose = auto;
		this.delay = delay;
		openTime = System.currentTimeMillis();
		options = null;
		open();
	}

	public void enterSelect(final String list, final int mode)
	{
		options = Collision.split(list, '|');
		choice = 0;
		if (mode != 3)
		{
			sayText = null;
		}
		open();
	}

	private void open()
	{
		closing = false;
		visible = true;
		boxOpen = true;
	}

	public void update()
	{
		if (options != null)
		{
			if (Game.consumeKey(8200))
			{
				choice = (byte) (choice > 0 ? choice - 1 : options.length - 1);
			}
			else if (Game.consumeKey(16896))
			{
				choice = (byte) (choice < options.length - 1 ? choice + 1 : 0);
			}
			else if (Game.consumeKey(131136))
			{
				closing = true;
			}
		}
		else if (System.currentTimeMillis() - openTime >= delay && (autoClose || Game.consumeKey(131136)))
		{
			closing = true;
		}
	}

	/** Closes the box chosen in update and reports it. */
	public void lateUpdate()
	{
		if (closing)
		{
			int result = options != null ? 0 : 1;
			closing = false;
			visible = false;
			boxOpen = false;
			sayText = null;
			options = null;
			host.onSceneFinished(sceneId, result, choice, "");
		}
	}

	public void paintScene(final Graphics g)
	{
		boxY = Game.screenHeight;
		if (sayText == null)
		{
			return;
		}
		int w = Game.screenWidth - 8;
		int textWidth = Game.font.stringWidth(sayText);
		int h = (textWidth / (w - 10) + 1) * (Game.fontHeight + 1) + 10;
		boxY = (short) (Game.screenHeight - h - 4);
		Game.drawBox(4, boxY, w, h);
		Collision.drawCenteredText(sayText, 9, boxY + 5, w - 10, 20, 0xFFFFFF);
		if (options == null)
		{
			if (nextSprite == null)
			{
				nextSprite = ResourceLoader.loadSprite("/ui/next.sprite", "/ui/next.png");
			}
			nextSprite.update();
			nextSprite.draw(w, boxY + h - 4, 2000);
		}
	}

	/** The choice list, drawn over everything else. */
	public void paintOverlay(final Graphics g)
	{
		if (options == null)
		{
			return;
		}
		int itemH = Game.fontHeight + 4;
		int w = 80;
		for (int i = 0; i < options.length; i++)
		{
			w = Math.max(w, Game.font.stringWidth(options[i]) + 30);
		}
		w = Math.min(w, Game.screenWidth - 8);
		int h = options.length * itemH + 8;
		int x = (Game.screenWidth - w) / 2;
		int y = sayText != null ? boxY - h - 4 : (Game.screenHeight - h) / 2;
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setFont(Game.font);
		g.setColor(0x202020);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
		for (int i = 0; i < options.length; i++)
		{
			int itemY = y + 4 + i * itemH;
			if (i == choice)
			{
				g.setColor(0x666633);
				g.fillRect(x + 3, itemY, w - 6, itemH);
				g.setColor(0xFFFF00);
				g.drawString(">", x + 6, itemY + 2, 20);
			}
			else
			{
				g.setColor(0xFFFFFF);
			}
			g.drawString(options[i], x + 18, itemY + 2, 20);
		}
	}

	/**
	 * Removes the colour codes (#0 .. #9) from text. colors gets one Integer per character left:
	 * the colorTable index the code before it set, or -1 where no code was given.
	 */
	public static StringBuffer parseColors(final String text, final Vector colors)
	{
		StringBuffer out = new StringBuffer();
		int pending = -1;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '#' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))
			{
				pending = text.charAt(++i) - '0';
				continue;
			}
			out.append(c);
			colors.addElement(new Integer(pending));
			pending = -1;
		}
		return out;
	}
}
