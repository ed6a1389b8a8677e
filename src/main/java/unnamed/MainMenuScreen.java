/*
 * Runs a script-driven title and main menu as a state machine. The byte state picks which branch
 * of updateFrame reads keys and which branch of render draws: 0 after release, 1 a blinking
 * prompt, 2 the item menu, 3 a three-slot load list, and 4 to 8 text, quit-confirm, URL and volume
 * screens. A script loaded from scriptPath is run by label through gotoLabel and calls back into
 * handleScript, which reads arguments, switches state and returns values such as the selected
 * index. initMenu must run after scriptPath is set and before state 2 is rendered, because it
 * creates menuSprite.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

public class MainMenuScreen extends BaseCanvas implements Callback
{
	/**
	 * Current screen, written by setState, initMenu, release and the script commands setState and
	 * initState; a value with no case below ignores keys and draws nothing.
	 */
	private byte state;

	/**
	 * Frame counter for the blinking prompt, advanced only by render in state 1 and kept in 0..99;
	 * updateFrame also uses it to hold off the confirm key.
	 */
	byte blinkCounter = 0;

	/**
	 * Number of main menu items, set by the script command setMenuNum; the selection wraps within
	 * 0..itemCount-1.
	 */
	short itemCount;

	private byte selectedIndex;

	/**
	 * Highlighted save slot in state 3, kept in 0..2 because both movement keys wrap it.
	 */
	private byte selectedSlot;

	private DataReader scriptRunner;

	public static String scriptPath;

	private String helpText;

	private String targetUrl;

	private String exitUrl;

	private Effect menuSprite;

	/**
	 * Height of the white bar behind the menu in state 2; it grows by 13 per rendered frame up to
	 * 37 and initMenu does not reset it.
	 */
	private byte barHeight = 1;

	private boolean skipNextDraw = false;

	/**
	 * The flag argument is ignored; only the state changes.
	 */
	private void setState(final int newState, final boolean flag)
	{
		state = (byte) newState;
	}

	public void initMenu()
	{
		// Dropped so gotoLabel reloads the script from scriptPath, which must be set before initMenu.
		scriptRunner = null;
		// The init label runs before state is forced to 2 below, so a state set by the script's
		// init is overridden, while values such as itemCount stay.
		gotoLabel("init");
		selectedIndex = 0;
		state = 2;
		menuSprite = ResourceLoader.loadSprite("/mainmenu.sprite", "/mainmenu.png");
		// Shows the sprite's last frame until the first move calls setFrame with the selected
		// index.
		menuSprite.setFrame(menuSprite.getFrameCount() - 1);
		blinkCounter = 0;
	}

	public MainMenuScreen(final int width, final int height)
	{
		super(width, height);
	}

	public void updateFrame()
	{
		switch (state)
		{
			case 1:
				// The blinkCounter > 6 check ignores the key for the first few rendered frames of
				// state 1.
				if (blinkCounter > 6 && Game.consumeKey(131136))
				{
					blinkCounter = 0;
					state = 2;
					Game.keyState = 0;
				}
				break;
			case 2:
				if (Game.consumeKey(65664))
				{
					// Selection wraps: with itemCount 4, moving on from index 3 gives 0, and the
					// other key takes 0 to 3.
					if (selectedIndex < itemCount - 1)
					{
						++selectedIndex;
					}
					else
					{
						selectedIndex = 0;
					}

					menuSprite.setFrame(selectedIndex);
				}
				else if (Game.consumeKey(32800))
				{
					if (selectedIndex > 0)
					{
						--selectedIndex;
					}
					else
					{
						selectedIndex = (byte) (itemCount - 1);
					}

					menuSprite.setFrame(selectedIndex);
				}
				else if (Game.consumeKey(393280))
				{
					// Confirm hands control to the script's main label, which can read the choice
					// through the getSelect command.
					gotoLabel("main");
					switch (selectedIndex)
					{

					}
				}
				break;
			case 3:
				// While the dialog is open it takes all keys; slot movement below runs only when
				// it is closed.
				if (MenuCanvas.dialogOpen)
				{
					MenuCanvas.handleDialogCursor();
					if (Game.consumeKey(393280))
					{
						// With dialogAction 0, confirm always closes the dialog, and cursor 0
						// first loads the highlighted slot and releases the menu.
						if (MenuCanvas.dialogAction == 0)
						{
							switch (MenuCanvas.menuCursor)
							{

								case 0:
									Game.mapScene.loadSave(selectedSlot);
									release();
									break;
							}

							MenuCanvas.setDialogItems(null, 0);
						}
					}
					else if (Game.consumeKey(524288))
					{
						MenuCanvas.setDialogItems(null, 0);
					}
				}
				else if (Game.consumeKey(16896))
				{
					if (selectedSlot < 2)
					{
						++selectedSlot;
					}
					else
					{
						selectedSlot = 0;
					}
				}
				else if (Game.consumeKey(8200))
				{
					if (selectedSlot > 0)
					{
						--selectedSlot;
					}
					else
					{
						selectedSlot = 2;
					}
				}
				else if (Game.consumeKey(393280))
				{
					// An empty caption marks an empty slot, so confirm there opens no dialog.
					if (!GameScene.slotCaptions[selectedSlot].equals(""))
					{
						MenuCanvas.setDialogItems(new int[]{6, 1}, 0);
					}
				}
				else if (Game.consumeKey(524288))
				{
					setState(2, true);
				}
				break;
			case 4:
				if (Game.consumeKey(524288))
				{
					setState(2, true);
				}
				break;
			case 5:
				if (Game.consumeKey(262144))
				{
					setState(2, true);
				}
				else if (Game.consumeKey(524288))
				{
					BeginMidlet.quit();
				}
				break;
			case 6:
				if (Game.consumeKey(262144))
				{
					BeginMidlet.openUrl(targetUrl, true);
				}
				else if (Game.consumeKey(524288))
				{
					setState(2, true);
				}
				break;
			case 7:
				if (Game.consumeKey(262144))
				{
				}
				else if (Game.consumeKey(524288))
				{
					BeginMidlet.quit();
				}
				break;
			case 8:
				if (Game.consumeKey(65664))
				{
					// Volume steps by 30 and snaps to 100 once it reaches 90: up goes 0, 30, 60,
					// 100, and down from 100 goes 70, 40, 10, 0.
					if (Game.volume < 100)
					{
						Game.volume += 30;
						if (Game.volume >= 90)
						{
							Game.volume = 100;
						}

						Game.setVolume(Game.volume);
					}
				}
				else if (Game.consumeKey(32800))
				{
					if (Game.volume > 0)
					{
						Game.volume -= 30;
						if (Game.volume < 0)
						{
							Game.volume = 0;
						}

						Game.setVolume(Game.volume);
					}
				}
				else if (Game.consumeKey(524288))
				{
					setState(2, true);
				}
				break;
		}

	}

	public void gotoLabel(final String label)
	{
		if (scriptRunner == null)
		{
			// The script is loaded once and reused until initMenu or release clears it.
			scriptRunner = ResourceLoader.loadScript(scriptPath);
		}

		scriptRunner.runLabel(label);
	}

	public void release()
	{
		// Dropping the script makes the next gotoLabel reload it; the host is told the scene is
		// done, and state 0 then draws nothing and ignores keys.
		scriptRunner = null;
		menuSprite = null;
		host.onSceneFinished(sceneId, 0, 0, "");
		state = 0;
		Game.clearImageCache();
		ResourceLoader.unloadImage(174);
		ResourceLoader.unloadImage(153);
		ResourceLoader.unloadImage(66);
	}

	public void update()
	{
	}

	public void paintOverlay(Graphics g)
	{
	}

	public void render(final Graphics g)
	{
		if (state == 1)
		{
			// The background image is redrawn each frame under the prompt.
			ResourceLoader.drawSprite(153, 0, 0, 0);
			blinkCounter = (byte) (++blinkCounter % 100);
			// The prompt is hidden while the counter is 0 to 2 and whenever its last digit is 0 or
			// 1: shown on 12 to 19, hidden on 20 and 21.
			if (blinkCounter > 2 && blinkCounter % 10 > 1)
			{
				int bottomMargin = 13;
				String prompt = "\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u6e38\u620f";
				// Four copies in colour 0, one pixel left, up, right and down, then a white copy
				// on top, draw the prompt with an outline.
				ResourceLoader.drawString(prompt, Game.screenWidth / 2 - 1, Game.screenHeight - bottomMargin, 33, 0, 2000);
				ResourceLoader.drawString(prompt, Game.screenWidth / 2, Game.screenHeight - bottomMargin - 1, 33, 0, 2000);
				ResourceLoader.drawString(prompt, Game.screenWidth / 2 + 1, Game.screenHeight - bottomMargin, 33, 0, 2000);
				ResourceLoader.drawString(prompt, Game.screenWidth / 2, Game.screenHeight - bottomMargin + 1, 33, 0, 2000);
				ResourceLoader.drawString(prompt, Game.screenWidth / 2, Game.screenHeight - bottomMargin, 33, 16777215, 2000);
			}
		}
		else
		{

			if (state == 2)
			{
				ResourceLoader.drawSprite(153, 0, 0, 0);
				// menuSprite comes from initMenu and is null after release.
				if (!menuSprite.isFinished())
				{
					menuSprite.update();
				}

				// From 1 the bar goes 14, 27, then clamps at 37 on the third frame; only then are
				// the side sprites and the menu sprite drawn.
				barHeight = (byte) (barHeight + 13);
				if (barHeight > 37)
				{
					barHeight = 37;
					ResourceLoader.drawSpriteOnLayer(203, Game.screenWidth >> 1, Game.screenHeight - 39, 24, 0, 2001);
					ResourceLoader.drawSpriteOnLayer(203, Game.screenWidth >> 1, Game.screenHeight - 39, 20, 2, 2001);
					// While skipNextDraw is set, the two side sprites are skipped for one frame
					// and the flag clears.
					if (!skipNextDraw)
					{
						ResourceLoader.drawSpriteOnLayer(204, (Game.screenWidth >> 1) - 68, Game.screenHeight - 39, 20, 0, 2001);
						ResourceLoader.drawSpriteOnLayer(204, (Game.screenWidth >> 1) + 68, Game.screenHeight - 39, 24, 2, 2001);
					}
					else
					{
						skipNextDraw = false;
					}

					menuSprite.draw(Game.screenWidth >> 1, Game.screenHeight - 24, 2001);
				}

				// (37 - barHeight) >> 1 centres the growing bar on about screenHeight - 24, where
				// menuSprite is drawn: at height 14 its top is screenHeight - 31.
				MenuCanvas.drawBox(-1, Game.screenHeight - 42 + (37 - barHeight >> 1), Game.screenWidth + 2, barHeight, 0xFFFFFF);
			}

			// Left edge of the 176 pixel wide layout, centred on screen
			int offsetX = Game.screenWidth - 176 >> 1;
			if (state == 3)
			{
				// Background drawn with drawAlphaImage and the value 100, behind three slot frames
				// 61 pixels apart at y 70, 131 and 192.
				Game.drawAlphaImage(g, ResourceLoader.loadImage(153), 0, 0, 100);

				int startY = 56;

				for (int slot = 0; slot < 3; ++slot)
				{
					int itemX = offsetX + 11;
					int itemY = startY + 14 + slot * 61;
					// The highlighted slot gets a frame 2 pixels further left and 5 pixels wider.
					if (selectedSlot == slot)
					{
						MenuCanvas.drawHighlightFrame(itemX - 2, itemY, 159, 59);
					}
					else
					{
						MenuCanvas.drawFrame(itemX, itemY, 154, 59);
					}

					if (GameScene.slotCaptions[slot].equals(""))
					{
						ResourceLoader.drawString("- \u7a7a -", itemX + 77, itemY + 20, 17, 0xFFFFFF, 2000);
					}
					else
					{
						Collision.drawCenteredText(GameScene.slotCaptions[slot], itemX + 77, itemY + 8, 150, 17, 0xFFFFFF);
					}
				}

				// Painted last so the dialog sits over the slot list.
				MenuCanvas.paintDialogOverlay(g);
			}
			else if (state == 4)
			{
				Collision.drawText(helpText, 5, 5, Game.screenWidth - 10, Game.screenHeight - 20, 20, 16777215);
				drawTextShadow("\u8fd4\u56de", Game.screenWidth - 8, Game.screenHeight - 5, 40, 16777215, 2000, 0);
			}
			else if (state == 6)
			{
				Collision.drawText("\u662f\u5426\u8fde\u63a5\u7f51\u5740/n\u9000\u51fa\u6e38\u620f", Game.screenWidth / 2, Game.screenHeight / 2 - 20, Game.screenWidth, Game.screenHeight, 17, 16777215);
				drawTextShadow("\u786e\u5b9a", 5, Game.screenHeight - 5, 36, 16777215, 2000, 0);
				drawTextShadow("\u8fd4\u56de", Game.screenWidth - 5, Game.screenHeight - 5, 40, 16777215, 2000, 0);
			}
			else if (state == 8)
			{
				ResourceLoader.drawRegion(220, Game.screenWidth >> 1, Game.screenHeight / 3, 0, 30, 29, 15, 33);
				MenuCanvas.drawVolume(Game.screenWidth >> 1, (Game.screenHeight >> 1) - 10, true);
				drawTextShadow("\u8fd4\u56de", Game.screenWidth - 5, Game.screenHeight - 5, 40, 16777215, 2000, 0);
			}
			else if (state == 5)
			{
				drawTextShadow("\u786e\u5b9a\u9000\u51fa", Game.screenWidth / 2, Game.screenHeight / 2, 33, 16777215, 2000, 0);
				drawTextShadow("\u5426", 5, Game.screenHeight - 5, 36, 16777215, 2000, 0);
				drawTextShadow("\u662f", Game.screenWidth - 5, Game.screenHeight - 5, 40, 16777215, 2000, 0);
			}
			else if (state == 7)
			{
				drawTextShadow("\u66f4\u591a\u52b2\u7206\u514d\u8d39\u6e38\u620f", Game.screenWidth / 2, Game.screenHeight / 2 - Game.fontHeight / 2, 33, 16777215, 2000, 0);
				drawTextShadow("\u5e94\u7528\u8bf7\u786e\u8ba4\u8fdb\u5165", Game.screenWidth / 2, Game.screenHeight / 2 + Game.fontHeight / 2 + 2, 33, 16777215, 2000, 0);
				drawTextShadow("\u786e\u8ba4", 5, Game.screenHeight - 5, 36, 16777215, 2000, 0);
				drawTextShadow("\u9000\u51fa", Game.screenWidth - 5, Game.screenHeight - 5, 40, 16777215, 2000, 0);
			}
		}

	}

	/**
	 * Called back by the script for each command; every command takes its arguments from reader in
	 * order, so the read order here must match the script's. Unknown commands do nothing.
	 */
	public void handleScript(final DataReader reader, final String command)
	{
		if (command.equals("setMore"))
		{
			// setMore either asks first through state 6 or opens the URL at once; targetUrl keeps
			// the URL for state 6's confirm key.
			boolean confirm = reader.readBoolean();
			targetUrl = reader.readString();
			if (confirm)
			{
				setState(6, false);
			}
			else
			{
				BeginMidlet.openUrl(targetUrl, true);
			}
		}
		else if (command.equals("getSelect"))
		{
			// getSelect returns the index confirmed in state 2 to the script.
			reader.setResult(selectedIndex);
		}
		else if (command.equals("clearMenu"))
		{
			release();
		}
		else if (command.equals("setState"))
		{
			setState(reader.readInt(), false);
		}
		else if (command.equals("getState"))
		{
			reader.setResult(state);
		}
		else if (command.equals("setMenuNum"))
		{
			itemCount = (short) reader.readInt();
		}
		else if (command.equals("setText"))
		{
			setState(4, false);
			helpText = reader.readString();
		}
		else if (command.equals("isChuMo"))
		{
			// isChuMo always answers false.
			reader.setBoolResult(false);
		}
		else if (command.equals("setExitUrl"))
		{
			exitUrl = reader.readString();
		}
		else if (command.equals("initState"))
		{
			// initState has the same effect as setState.
			state = (byte) reader.readInt();
		}
		else if (command.equals("toHelp"))
		{
			setState(4, false);
			// toHelp shows the shared MenuCanvas.helpText, which setHelpText writes.
			helpText = MenuCanvas.helpText;
		}
		else if (command.equals("setHelpText"))
		{
			MenuCanvas.helpText = reader.readString();
		}

	}

	// Draws the text with a copy one pixel to the right in the shadow colour
	private void drawTextShadow(String text, int x, int y, int anchor, int color, int layer, int shadowColor)
	{
		ResourceLoader.drawString(text, x + 1, y, anchor, shadowColor, layer);
		ResourceLoader.drawString(text, x, y, anchor, color, layer);
	}
}
