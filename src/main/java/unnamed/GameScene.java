package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScene extends BaseCanvas implements Damageable, Callback {
	public static GameMap camera;
	public static byte scrollSpeed = 10;
	private static byte phase;
	private static short mapViewX;
	private static short mapViewY;
	private static Actor currentActor;
	public static DataReader currentScript;
	public static Actor[] sprites;
	public static Fighter player;
	public static Vector actorList = new Vector();
	private static Vector effectList = new Vector();
	public static Vector enemies = new Vector();
	private static Vector bulletList = new Vector();
	private static Vector extraList = new Vector();
	private static Vector floorItems = new Vector();
	private static Vector tempList = new Vector();
	public static Vector pendingList = new Vector();
	public static byte gameState;
	private static DataReader activeNpc;
	private static DataReader nextScript;
	public static DataReader mainScript;
	public static DataReader eventScript;
	public static DataReader talkScript;
	private static String mapKey;
	private static short waitTicks;
	public static boolean paused;
	public static boolean hudVisible = true;
	public static boolean scriptRunning;
	public static boolean dialogShown;
	public static boolean shopShown;
	public static boolean cutsceneOn;
	// Each block takes four slots: name, tile x, tile y, tag.
	private static Vector blockList = new Vector();
	private static byte blockDir;
	private static short[] blockBounds = null;
	static String touchScript = "/npc/touch.s";
	static Actor currentMap;
	static short minX;
	static short minY;
	static short maxX;
	static short maxY;
	
	static short boundLeft;
	static short boundTop;
	static short boundRight;
	static short boundBottom;
	
	public static String[] musicFiles = new String[] {"/music/dj.wav", "/music/zj.wav"};
	public static boolean autoHeal;
	AnimSprite effectSprite;
	public byte animFrame;
	public byte animStep;
	public static boolean soundEnabled = true;
	public static boolean vibrateEnabled = true;
	public static boolean gameOver;
	public static boolean victory;
	public static boolean firstRun = true;
	public static short tickCount;
	public static boolean saving;
	static short scrollX;
	static short scrollY;
	static boolean scrolling;
	static Vector queuedEvents;
	boolean[] keyStates;
	static DataReader pendingScript;
	private static boolean ready;
	private static boolean waiting;
	boolean touchActive;
	boolean touchMoved;
	public static Vector dropList = new Vector();
	public static byte shakeTimer;
	public static StatusBar statusBar;
	public static Actor targetActor;
	public static Npc2 talkingNpc;
	public static Npc selectedNpc;
	public static short npcTimer;
	static boolean jumpPending;
	static String lastKey = "";
	public static boolean musicOn = true;
	public static boolean effectsOn = true;
	public static boolean showMinimap = true;
	public static boolean dirty;
	public static boolean rebuildNeeded = false;
	public static boolean sorting;
	public static boolean frozen;
	public static Vector hitList;
	boolean attacking;
	public static short[][] pathPoints = new short[2][0];
	public static short[][] pathSteps = new short[2][0];
	private static boolean canScroll = true;
	public static String questTitle = "\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6";
	public static String questText = "\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6\u770b\u89c1\u523b\u5f55\u673a\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6\u4f7f\u5f97\u6492\u5a07\u7684";
	static Vector messageQueue = new Vector();
	public static int score = 0;
	private static byte menuIndex = 0;
	public static byte shakeAmount;
	public static short viewX;
	public static short viewY;
	public static short viewW;
	public static short viewH;
	public static byte layerIndex;
	public static int elapsed = 0;
	public static boolean allowInput = true;
	public static boolean allowPause = true;
	public static short countValue;
	public static short frameCount = 0;
	public static short countTarget = -1;
	public static short selectedIndex = -1;
	public static Fighter cursorSprite;
	public static short cursorX;
	public static short cursorY;
	public static boolean endActive;
	public static boolean canSave = true;
	public static boolean canLoad;
	private static DataReader gameOverDialog;
	private Vector actions = new Vector();
	public int depth;
	public static short offsetX = 0;
	public static short offsetY = 0;
	public static boolean loadingDone;
	private static String pendingLabel = "";
	private static byte pendingIndex = -1;
	public Npc2 talkTarget;
	public DataReader ownScript;
	public int stepCount = 0;
	static Vector eventQueue = null;
	public static boolean eventPending;
	public static short tweenTime = 0;
	public static short tweenStartX = 0;
	public static short tweenStartY = 0;
	public static short tweenEndX = 0;
	public static short tweenEndY = 0;
	public static byte tweenMode = 0;
	public static AnimSprite bossSprite;
	String[] skillFolders = {"enemyskill"};
	public static short[][] skillSlots = new short[4][2];
	public static byte skillRange = 64;
	public static byte skillIndex = 0;
	public static boolean skillReady = true;
	public static byte skillCooldown;
	public byte cooldownMax = 15;
	public static byte comboStage;
	public static byte comboHits;
	static AnimSprite[] skillSprites;
	public byte[] skillLevels;
	static AnimSprite hitSprite;
	static AnimSprite levelUpSprite;
	public byte tipIndex;
	static String[] tips = {"\u5728\u5546\u5e97\u4e2d\u4f60\u53ef\u4ee5\u8d2d\u4e70\u8d85\u7ea7\u7684\u6b66\u5668\u548c\u9632\u5177\uff0c\u5f00\u542f\u6e38\u620f\u7684\u5f3a\u5316\u529f\u80fd\uff0c\u83b7\u5f97\u66f4\u5f3a\u7684\u6218\u6597\u6548\u679c\u3002",
			"\u6bcf\u4ef6\u88c5\u5907\u90fd\u662f\u53ef\u4ee5\u5347\u7ea7\u7684\uff0c\u6bcf\u4f7f\u7528\u4e00\u6b21\u589e\u52a0\u4e00\u70b9\u719f\u7ec3\u5ea6\uff0c\u4f60\u4e5f\u53ef\u4ee5\u76f4\u63a5\u5728\u5546\u57ce\u4e2d\u5f00\u542f\u63d0\u5347\u81f3\u9876\u7ea7\u7684\u529f\u80fd\u3002",
			"\u6e38\u620f\u4e2d\u4e00\u5171\u5177\u67096\u4ef6\u6b66\u5668\uff0c\u6bcf\u4ef6\u6b66\u5668\u7684\u9644\u5e26\u9b54\u6cd5\u4e0d\u540c\uff0c\u6536\u96c6\u9f50\u5168\u90e8\u88c5\u5907\uff0c\u5feb\u53bb\u4f53\u9a8c\u4e0d\u540c\u7684\u6218\u6597\u6548\u679c\u5427\u3002",
			"\u6e38\u620f\u4e2d\u6280\u80fd\u662f\u9644\u52a0\u5728\u6b66\u5668\u4e0a\u7684\uff0c\u4e0d\u540c\u7684\u88c5\u5907\u5177\u6709\u7684\u6280\u80fd\u4e0d\u540c\uff0c\u6280\u80fd\u662f\u5177\u6709\u51b7\u5374\u65f6\u95f4\u7684\u3002",
			"\u4e0d\u540c\u573a\u666f\u4e0b\u602a\u7269\u6709\u7684\u5f88\u96be\u7684\u963f\uff0c\u8981\u5c0f\u5fc3\u4e00\u70b9\uff0c\u7ecf\u5e38\u4fdd\u5b58\uff0c\u4e16\u754c\u4e0a\u6ca1\u6709\u540e\u6094\u836f\u53ef\u5356\u7684\u3002",
			"\u6e38\u620f\u4e2d\u7684\u573a\u666f\u90fd\u662f\u53ef\u4ee5\u53cd\u590d\u6311\u6218\u7684\uff0c\u5c24\u5176\u662f\u526f\u672c\u91cc\u9762\uff0c\u7ecf\u9a8c\u5b9d\u7269\u4e00\u4e2a\u90fd\u4e0d\u5c11\u7684\u3002",
			"\u5728\u4f60\u4e0d\u77e5\u9053\u505a\u4ec0\u4e48\u7684\u65f6\u5019\uff0c\u53ef\u4ee5\u53bb\u6253\u5f00\u4efb\u52a1\u83dc\u5355\uff0c\u770b\u770b\u63d0\u793a\u4fe1\u606f\uff0c\u4f60\u5c31\u77e5\u9053\u505a\u4ec0\u4e48\u4e86\u3002",
			"\u9632\u5177\u5206\u4e3a\u666e\u901a\u548c\u7cbe\u70bc\uff0c\u5b83\u4eec\u7684\u9632\u5fa1\u529b\u6709\u5f88\u5927\u533a\u522b\uff0c\u591a\u591a\u5237\u602a\u5427\u3002"};
	static byte tipTimer;
	public static boolean tipShown;
	static AnimSprite tipSprite;
	public static boolean autoSave;
	boolean menuVisible;
	private boolean confirming;
	private byte confirmIndex;
	public static byte[] slotTypes = new byte[4];
	public static byte[] slotCounts = new byte[4];
	static Enemy[] slotItems = new Enemy[4];
	static Fighter companion;
	static byte companionState;
	/**
	 * Six anchors measured from the screen edges. They are computed once when the class
	 * initialises, so Game.screenWidth and Game.screenHeight must already be set by then.
	 */
	public static short[][] buttonPositions = {{1, (short) (Game.screenHeight - 47)}, {(short) (Game.screenWidth - 20), (short) (Game.screenHeight - 47)},
			{30, (short) (Game.screenHeight - 21)}, {50, (short) (Game.screenHeight - 21)}, {(short) (Game.screenWidth - 70), (short) (Game.screenHeight - 21)},
			{(short) (Game.screenWidth - 50), (short) (Game.screenHeight - 21)}};

	public GameScene(int width, int height) {
		super(width, height);
		// blockBounds is static but allocated here, so canMoveTo must not reach a marker or block
		// tile before a GameScene exists.
		blockBounds = new short[4];
	}

	/**
	 * Slot order must match the readers in removeNpcByName, removeNpcByTag and canMoveTo. x and y
	 * are tile coordinates, not pixels.
	 */
	public void addNpc(String name, int x, int y, String tag) {
		blockList.addElement(name);
		blockList.addElement(new Integer(x));
		blockList.addElement(new Integer(y));
		blockList.addElement(tag);
	}

	public void removeNpcByName(String name) {
		// Walks backward from the last record in steps of four. Each removal shifts the list left,
		// so four removals at the same index drop one whole record. Going backward keeps the
		// indices still to visit valid. This assumes the list size is a multiple of four.
		for (int i = blockList.size() - 4; i >= 0; i -= 4) {
			if (((String) blockList.elementAt(i)).equals(name)) {
				blockList.removeElementAt(i);
				blockList.removeElementAt(i);
				blockList.removeElementAt(i);
				blockList.removeElementAt(i);
			}
		}

	}

	public void removeNpcByTag(String tag) {
		for (int i = blockList.size() - 4; i >= 0; i -= 4) {
			// The tag is the fourth slot of each record.
			if (((String) blockList.elementAt(i + 3)).equals(tag)) {
				blockList.removeElementAt(i);
				blockList.removeElementAt(i);
				blockList.removeElementAt(i);
				blockList.removeElementAt(i);
			}
		}

	}

	public void setFocus(Actor target, DataReader actor, boolean isFollow) {
		currentActor = target;
		setMode(2);
		setPendingAction(actor, isFollow);
	}

	/**
	 * With isFollow, the script stays disabled until scrollToTarget arrives, so actor must not be
	 * null. Without it, any script already waiting is dropped and will not be resumed.
	 */
	private void setPendingAction(DataReader actor, boolean isFollow) {
		if (isFollow) {
			currentScript = actor;
			currentScript.setEnabled(false);
		} else {
			currentScript = null;
		}
	}

	public void closeDialog() {
		gameState = 1;
		if (talkingNpc != null) {
			talkingNpc = null;
		}
	}

	public static void resetState2() {
		gameState = 0;
	}

	public static void setState(int id) {
		// Stored as a byte; ids above 127 wrap to negative values.
		gameState = (byte) id;
	}

	public static void setMode(int id) {
		phase = (byte) id;
	}

	public static void addTopSprite(Npc2 sprite) {
		addKilledId(sprite.sprite.id);
		actorList.addElement(sprite);
		dirty = true;
	}

	public static void addOverlay(Actor overlay) {
		// kind 6 is set before the overlay is queued, so it is already in place when the sprites
		// array is rebuilt.
		overlay.kind = 6;
		addKilledId(overlay.sprite.id);
		tempList.addElement(overlay);
		dirty = true;
	}

	/**
	 * Searches from the end, so the most recently added match wins. Matches on typeId, not
	 * sprite.id. Returns null when nothing matches.
	 */
	public static Actor findSpriteById(int id, Vector list) {
		for (int i = list.size() - 1; i >= 0; --i) {
			Actor sprite = (Actor) list.elementAt(i);
			if (sprite.typeId == id)
				return sprite;
		}

		return null;
	}

	public static void addFrontSprite(Npc sprite) {
		addKilledId(sprite.sprite.id);
		effectList.addElement(sprite);
		dirty = true;
	}

	private void spawnHitEffect(int x, int y, Actor target) {
		addParticle(x, y, target.posX, target.posY);
	}

	private void addParticle(int x, int y, int px, int py) {
		// The particle starts 12 px above the target and drifts to a random point within 10 px
		// horizontally and 16 px vertically of it.
		Enemy particle = Enemy.createItem(x, y);
		particle.setPosition(px, py - 12);
		particle.targetX = (short) (px + MathUtil.randomOffset(-10, 10));
		particle.targetY = (short) (py + MathUtil.randomOffset(-16, 16));
		particle.visible = true;
		particle.lifeTime = 2;
		addFrontSprite(particle);
	}

	public static void addBackSprite(Fighter sprite) {
		addKilledId(sprite.sprite.id);
		enemies.addElement(sprite);
		dirty = true;
	}

	/**
	 * Floor items are not part of the sprites array, so dirty is left unchanged.
	 */
	public static void addFloorItem(Actor item) {
		addKilledId(item.sprite.id);
		floorItems.addElement(item);
	}

	public static void setMapView(Fighter view) {
		player = view;
	}

	public static void centerMapAt(int x, int y) {
		Fighter view = player;
		// Tile to pixel uses the horizontal centre and the bottom edge, matching the bottom-centre
		// anchor. Tile (3,4) gives (56, 80).
		int centerX = x * 16 + 16 / 2;
		view.setPosition(centerX, (y + 1) * 16);
	}

	/**
	 * Slot 0 is reserved for player and stays null when there is none. The rest follow in order:
	 * actorList, effectList, enemies, bulletList, tempList. floorItems and extraList are never
	 * included. Example: 2 actors, 3 effects, heavy false and 1 temp gives length 1+2+3+0+0+1 = 7,
	 * with the temp at index 6.
	 */
	public static void rebuildSprites(boolean heavy) {
		byte baseCount = 1;
		int length1 = actorList.size();
		int length2 = effectList.size();
		int length5 = enemies.size();
		int length5b = bulletList.size();
		// Without heavy, enemies and bullets are left out of the array entirely.
		if (heavy == false) {
			length5b = 0;
			length5 = 0;
		}

		int length5c = 0;
		int length3 = tempList.size();
		sprites = new Actor[baseCount + length1 + length2 + length5 + length5b
				+ length5c + length3];
		if (player != null) {
			sprites[0] = player;
		}

		int offset = 0 + baseCount;

		int i;
		for (i = 0; i < length1; ++i) {
			sprites[i + offset] = (Actor) actorList.elementAt(i);
		}

		offset += length1;

		for (i = 0; i < length2; ++i) {
			sprites[i + offset] = (Actor) effectList.elementAt(i);
		}

		offset += length2;

		for (i = 0; i < length5; ++i) {
			sprites[i + offset] = (Actor) enemies.elementAt(i);
		}

		offset += length5;

		for (i = 0; i < length5b; ++i) {
			sprites[i + offset] = (Actor) bulletList.elementAt(i);
		}

		offset += length5b;

		offset += length5c;

		for (i = 0; i < length3; ++i) {
			sprites[i + offset] = (Actor) tempList.elementAt(i);
		}

	}

	/**
	 * Actors are anchored at bottom-centre: the box spans posX - w/2 to posX + w/2 and posY - h to
	 * posY. A missing actor or sprite counts as clear.
	 */
	public static boolean isClear(Actor actor) {
		if (actor != null && actor.sprite != null) {
			short x = actor.posX;
			short y = actor.posY;
			int w = actor.sprite.width();
			int h = actor.sprite.height();
			return isAreaFree(x - (w >> 1), y - h, w, h);
		} else {
			return true;
		}
	}

	// True when the rectangle lies outside the visible screen area.
	public static boolean isAreaFree(int x, int y, int w, int h) {
		short screenW = Game.screenWidth;
		short screenH = Game.screenHeight;
		return !MathUtil.intersects(x, y, w, h, camera.getX(), camera.getY(),
				screenW, screenH);
	}

	public static void setBounds(int left, int top, int right, int bottom) {
		// Stored as shorts; values outside the short range wrap.
		boundLeft = (short) left;
		boundTop = (short) top;
		boundRight = (short) right;
		boundBottom = (short) bottom;
	}

	/**
	 * Phase 2 follows currentActor and phase 1 centres on tile (mapViewX, mapViewY). In any other
	 * phase the target stays at -1 and the clamps below decide the position.
	 */
	public void scrollToTarget() {
		int targetX = -1;
		int targetY = -1;
		int bx;
		int by;
		if (phase == 2) {
			if (currentActor == null) {
				return;
			}

			bx = currentActor.posX;
			targetX = bx - Game.screenWidth / 2;
			if (currentActor.equals(player)) {
				by = currentActor.posY;
				// The camera sits 40 px higher for the player, so the player appears 40 px below
				// screen centre.
				targetY = by - Game.screenHeight / 2 - 40;
			} else {
				by = currentActor.posY;
				targetY = by - Game.screenHeight / 2;
			}
		} else if (phase == 1) {
			targetX = 16 * mapViewX + 8 - Game.screenWidth / 2;
			targetY = 16 * mapViewY + 8 - Game.screenHeight / 2;
		}

		// The upper clamp is applied before the lower one, so when the map is smaller than the
		// screen, minX and minY win.
		bx = Math.min(targetX, maxX - Game.screenWidth);
		by = Math.min(targetY, maxY - Game.screenHeight);
		int newX = Math.max(bx, minX);
		int newY = Math.max(by, minY);
		// Move at most scrollSpeed per step, snapping once within two pixels.
		int screenW = Math.min(scrollSpeed,
				Math.abs(newX - camera.getX()) / 2);
		int screenH = Math.min(scrollSpeed,
				Math.abs(newY - camera.getY()) / 2);
		int dx = 0;
		int dy = 0;
		// The step is half the remaining distance, capped at scrollSpeed. With speed 10, a
		// distance of 30 moves 10. A distance of 5 halves to 2, which is at most 2, so the camera
		// jumps the whole 5.
		if (camera.getY() < newY) {
			dy = screenH <= 2 ? newY - camera.getY() : screenH;
		} else if (camera.getY() > newY) {
			dy = screenH <= 2 ? newY - camera.getY() : -screenH;
		}

		if (camera.getX() < newX) {
			dx = screenW <= 2 ? newX - camera.getX() : screenW;
		} else if (camera.getX() > newX) {
			dx = screenW <= 2 ? newX - camera.getX() : -screenW;
		}

		// aimDir points opposite to the horizontal scroll, with a 3 px dead zone.
		if (dx > 3) {
			aimDir = -1;
		} else if (dx < -3) {
			aimDir = 1;
		} else {
			aimDir = 0;
		}

		camera.scrollBy(dx, dy);
		// A script paused by setPendingAction is resumed only once the camera has reached the
		// target exactly. It is then cleared so it is not resumed again.
		if (camera.getX() == newX && camera.getY() == newY
				&& currentScript != null) {
			currentScript.setEnabled(true);
			currentScript = null;
		}

	}

	public static void hideMap() {
		player.setVisible(false);
	}

	/**
	 * Movement is allowed only when every check below passes; any failing check returns false.
	 * Non-solid actors must pass the tempList check, non-solid actors of kind 3 or 5 must also
	 * pass the effectList check, and every actor must pass the actorList check. Only kind 3 actors
	 * are then also stopped by map markers and blockList tiles.
	 */
	public static boolean canMoveTo(int x, int y, int w, int h, Actor actor) {
		boolean ignorePlatforms = false;
		byte status = actor.kind;
		if (status == 3) {
			ignorePlatforms = true;
		}

		if (actor.solid || collides(ignorePlatforms, x, y, w, h, tempList)) {
			if (actor.solid
					|| (status != 3 && status != 5)
					|| collides(ignorePlatforms, x, y, w, h, effectList)) {
				if (!collides(ignorePlatforms, x, y, w, h, actorList)) {
					return false;
				} else {
					if (ignorePlatforms) {
						Marker markers[];
						int i;
						String scriptPath;
						if (camera.getMarkers() != null) {
							markers = camera.getMarkers();

							for (i = 0; i < markers.length; ++i) {
								int markerX = markers[i].getTileX() * 16;
								int markerY = markers[i].getTileY() * 16;
								if (MathUtil.intersects(x, y, w, h, markerX,
										markerY, 16, 16)) {
									// blockBounds is written as top, bottom, left, right around
									// the touched tile. For a marker at tile (2,3): markerX 32,
									// markerY 48, giving {46, 65, 31, 50}.
									blockBounds[0] = (short) (markerY - 2);
									blockBounds[1] = (short) (markerY
											+ 16 + 1);
									blockBounds[2] = (short) (markerX - 1);
									blockBounds[3] = (short) (markerX
											+ 16 + 2);
									scriptPath = markers[i].getScript();
									// The script is reloaded only when a different marker path is
									// touched or none is loaded yet, so standing on the same
									// marker does not reload it every step.
									if (!lastKey.equals(scriptPath)
											|| activeNpc == null) {
										lastKey = scriptPath;
										activeNpc = ResourceLoader
												.loadScript(scriptPath);
									}

									mapKey = "main";
									jumpPending = true;
									return false;
								}
							}
						}

						i = 0;

						// Reads blockList in strides of four, matching addNpc: tile x at i+1 and
						// tile y at i+2, scaled by 16 to pixels.
						for (int j = blockList.size(); i < j; i += 4) {
							int blockX = ((Integer) blockList.elementAt(i + 1))
									.intValue()
									* 16;
							int blockY = ((Integer) blockList.elementAt(i + 2))
									.intValue()
									* 16;
							if (MathUtil.intersects(x, y, w, h, blockX, blockY,
									16, 16)) {
								blockBounds[0] = (short) (blockY - 2);
								blockBounds[1] = (short) (blockY
										+ 16 + 1);
								blockBounds[2] = (short) (blockX - 1);
								blockBounds[3] = (short) (blockX
										+ 16 + 2);
								return false;
							}
						}
					}

					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static boolean transitionOn;
	public static Image backgroundImage;
	public static boolean autoWalk;
	public static boolean fadeOut;
	public static DataReader fadeDialog;
	public static boolean loading;
	public static boolean inputLocked;
	static String nextScene;
	static boolean bossMode;
	static byte spawnInterval;
	static byte spawnsLeft;
	static int[] hitHistory;
	public static boolean dimOn;
	public static int overlayColor;
	public static boolean musicPlaying;
	boolean deathScreen;
	public static int deathTimer;
	boolean flagW;
	String levelName;
	String[] levelList;
	String[] fightInfo;
	byte levelIndex;
	boolean flagX;
	boolean flagY;
	short missCount;
	short comboCount;
	short combo;
	byte comboShakeX;
	byte comboShakeStep;
	byte comboTimer = 50;
	
	public short hintY;
	public short hintX;
	public short hintTimer;
	public boolean hintVisible2;
	public static AnimSprite splashSprite;
	static String[] keyLabels = {"*", "#", "1", "3", "7", "9"};
	short shakeX;
	short shakeY;
	public static boolean blackScreenOn;
	public static boolean blackScreenActive;
	public static short blackScreenTimer;
	public static short blackScreenStart = 3;
	public static short blackScreenEnd = 50;
	public static boolean canAttack = true;
	public static boolean flashActive;
	public static int flashDuration;
	public static int flashColor = 0;
	public static Button currentMap2 = null;
	public static String levelName2;
	public static String mapTitle = "\u5730\u56fe";
	public static boolean menuOpen;
	public static boolean escapeMode;
	public static byte escapeStep;
	public static short titleWidth;
	public static short titleHeight;
	public static byte titleFrames;
	public static boolean titleShown;
	public static String[] labels2 = {"", "", "", ""};
	public static byte[] boxLabels = new byte[100];
	public static short[] labels = new short[200];
	public static short[] dropIds = new short[30];
	private boolean drawStarFlag;
	public static short[][] spawnGrid;
	public static byte[] particleSpeeds;
	public static short[] particleStates;
	public static byte thresholdDelay = 10;
	public static byte aimDir = -1;
	public static Random random = new Random();
	public static boolean cacheLoaded;
	public static short[] cacheA;
	public static short[] cacheB;
	public static byte[] cacheC;
	public static short comboLimit = 10;
	public static boolean drawDotFlag;
	public static short[] starX;
	public static byte[] starDrift;
	public static short[] starY;
	public static short[] starBaseY;
	public static byte[] starSpeeds;
	public static short[] starColors;
	public static short maxLives = 3;
	public short panelX;
	public short panelY;
	public short panelW;
	public short panelH;
	public boolean panelOpen;
	public short panelScroll;
	short[] panelItems;
	public static boolean rainOn;
	public static byte rainLevel;
	AnimSprite rainSprite;
	public boolean weatherOn;
	short[] weatherX;
	byte weatherSpeed;
	byte weatherCount;
	boolean lightningOn;
	boolean lightningFlash;
	Actor followTarget;
	AnimSprite followSprite;
	AnimSprite[] trailSprites;
	byte trailLength;
	short[] trailX;
	short[] trailY;
	byte[] trailAlpha;
	byte trailMax = 8;
	public static boolean petActive;
	public static AnimSprite petSprite;
	public static byte[] petFrames;
	public static short[] petX;
	public static short[] petY;
	public static byte[] petDir;
	public static byte[] petState;
	public static byte[] petTimer;
	public static byte petCount = 8;

}
