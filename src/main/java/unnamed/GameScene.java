package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 游戏界面画面
 */

/**
 * Scene canvas whose state is mostly static, so one scene's fields are shared across every
 * instance. The save methods below write these fields in a fixed order, and the matching reads
 * must consume them in the same order.
 */
public class GameScene extends BaseCanvas implements Damageable, Callback {
     private static final int DIR_UP   = 0;
     private static final int DIR_DOWN = 1;
     private static final int DIR_LEFT = 2;
     private static final int DIR_RIGHT= 3;
	//游戏当前地图摄像机
	public static GameMap camera;
    public static byte cameraSpeed = 10;
	private static byte cameraMode;
	private static short mapViewX;
	private static short mapViewY;
	private static Actor cameraTarget;
	public static DataReader cameraScript;
	public static Actor[] sprites;
	//英雄角色
	public static Fighter player;
	//地图上的所有角色
	public static Vector actorList = new Vector();
	private static Vector objectList = new Vector();
	//地图上目前所有的怪物
	public static Vector enemies = new Vector();
	//地图上目前所有的投射物
	private static Vector bulletList = new Vector();
    private static Vector effects = new Vector();
    private static Vector arrows = new Vector();
	private static Vector overlayList = new Vector();
    //需要显示动画的列表
    public static Vector groundItems = new Vector();

    public static byte gameState = 0;
	private static DataReader tileScript;
    private static DataReader objectScript;
   public static DataReader waitingScript;
    public static DataReader loadingScript;
    public static DataReader buildingWaitScript;
	private static String markerLabel;
    private static short boxId;
    public static boolean controlEnabled;
    public static boolean playerCanAttack = true;
	public static boolean paused;
	public static boolean dirty;
	public static boolean ready;
	public static boolean loaded;
	// Each block takes four slots: name, tile x, tile y, tag.
	private static Vector scriptTiles = new Vector();
   private static byte mapTone;
	// edges of the last blocking area found, used to stop a mover against it
	private static short[] blockBounds = null;
	/**
     * This path is used for every tile added by addTouchScript, and setTouchScript changes it for
     * later additions only.
     */
	static String touchScript = "/npc/touch.s";

    static Actor currentMap =  null;
	
	/**
     * Camera bounds in pixels, set by setCamera, setNowCamera and setOldCamera.
     */
	static short minX,minY,maxX,maxY;									//地图边界
	static short boundLeft,boundTop,boundRight,boundBottom;
	
	public static String[] musicFiles = new String[] {"/music/dj.wav", "/music/zj.wav"};
	public static boolean autoHeal;
    Effect flySlash;
    public byte flySlashDirection;
    public byte flySlashFrame;
    public static boolean canKeyOne = true;
    public static boolean mapCanFly = true;
    public static boolean flyBought;
    public static boolean tempCanFly;
    public static boolean canKeyKill = true;
    public static short killCount;
    public static boolean tempCanKill;
   static short offsetX;
   static short offsetY;
    static boolean numberMode;
    static Vector numberCodes;
    boolean[] flags;
    static DataReader teachScript;
   private static boolean controlSaved;
   private static boolean savedControl;
    boolean teachNeedsAll;
    boolean teachBlocksInput;
    public static Vector messageList = new Vector();
    public static byte messageTimer;
    //正在播放的技能
    public static SkillEffect activeSkill;
    public static Actor focusTarget;
    public static Npc2 talkingNpc;
    public static Npc openedBox;
    public static short currentNpcId;
	static boolean markerTouched;
	static String tileScriptPath = "";
   public static boolean enemiesAwake = true;
    public static boolean enemiesShown = true;
    public static boolean running = true;
  // set whenever an entity list changes
  public static boolean spritesDirty = false;
  public static boolean enemyDisabled = false;

    public static boolean eventSaved = false;

    public static boolean continuanceActive = false;
   /**
     * Each entry is {x, y, width, height} in pixels. The vector is created on the first
     * setContinuance and is only ever added to here.
     */
   public static Vector continuanceRects;
   boolean keepEventRecord;
   /**
    * Two rows, both empty to start. addScriptObject indexes a row with its param, so that param
    * must be 0 or 1.
    */
   //掉落物品编号
   public static short[][] spawnEnemyIds = new short[2][0];
   //掉落物品几率
   public static short[][] spawnChances = new short[2][0];
	private static boolean canScroll = true;
   public static String sceneName = "\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6";
  public static String sceneInfo = "找回失落的记忆看见刻录机找回失落的记忆使得撒娇的";
    static Vector spriteIds = new Vector();

    public static int frameCount = 0;
   //战斗状态
   private static byte shakeType = 0;
	public static byte shakeAmount;
   public static short shakeDuration;
  public static short tremorRounds;
   public static short tremorTimer;
	public static short remainingRounds =0;	//剩下多少轮
	public static byte tremorInterval;
    public static int shakeTimer = 0;
   //角色是否可以发射
   public static boolean canFire = true;
   //角色是否可以攻击
   public static boolean allowAttacks = true;
   public static short watchedHpPercent;
   public static short watchedEnemyId = 0;
	public static short enemyCountLimit = -1;
    public static short playerHpPercent = -1;
	public static Fighter watchedEnemy;
   public static short countdownTimer;
   public static short countdownSeconds;
  public static boolean countdownActive = false;
	public static boolean canSave = true;
    public static boolean repetitionOn = false;
	private static DataReader repetitionScript;
	private Vector enemiesToRemove = new Vector();
	public int depth;
   public static short hudX = 0;
	public static short hudY=0;
    public static boolean playerTouched = false;
   private static String fightScriptName = "";
   /**
     * Starts at -1 so that the first getPlayerHp makes it 0.
     */
   private static byte fightCount = -1;
    public Npc2 protectedNpc;
    public DataReader protectedNpcScript;
    static Vector playingEffects = null;
    public static boolean burstDone = false;
    public static short respawnTimer = 0;
    public static short fireX = 0;
    public static short fireY = 0;
   public static short fireWidth = 0;
   public static short fireHeight = 0;
    public static byte fireDamage = 0;
	public static Effect bossSprite;
   // One per enemy shot id that setupProjectile takes (0, 1 and 3); all use the enemyskill sprite.
   String[] skillSpriteNames = new String[]{"enemyskill", "enemyskill", "enemyskill", "enemyskill"};
    /**
     * Indexed by facing 0 to 3; each pair is the top-left of the 10 by 10 box used by attack
     * auto-facing.
     */
    public static short[][] playerSidePoints = new short[4][2];
   public static byte homeAreaSize = 64;
   public static byte wanderTicks = 0;
    public static boolean aiEnabled = true;
   public static byte attackCount;
   public byte attackDelay = 15;
    public static byte bossAiLevel;
    public static byte bossHits;
   static Effect[] bossEffects;
   public byte[] bossEffectDelays;
    static Effect trackingEffect;
   static Effect summonSprite;
   public byte mode;
	static String[] tips = {"\u5728\u5546\u5e97\u4e2d\u4f60\u53ef\u4ee5\u8d2d\u4e70\u8d85\u7ea7\u7684\u6b66\u5668\u548c\u9632\u5177\uff0c\u5f00\u542f\u6e38\u620f\u7684\u5f3a\u5316\u529f\u80fd\uff0c\u83b7\u5f97\u66f4\u5f3a\u7684\u6218\u6597\u6548\u679c\u3002",
			"\u6bcf\u4ef6\u88c5\u5907\u90fd\u662f\u53ef\u4ee5\u5347\u7ea7\u7684\uff0c\u6bcf\u4f7f\u7528\u4e00\u6b21\u589e\u52a0\u4e00\u70b9\u719f\u7ec3\u5ea6\uff0c\u4f60\u4e5f\u53ef\u4ee5\u76f4\u63a5\u5728\u5546\u57ce\u4e2d\u5f00\u542f\u63d0\u5347\u81f3\u9876\u7ea7\u7684\u529f\u80fd\u3002",
			"\u6e38\u620f\u4e2d\u4e00\u5171\u5177\u67096\u4ef6\u6b66\u5668\uff0c\u6bcf\u4ef6\u6b66\u5668\u7684\u9644\u5e26\u9b54\u6cd5\u4e0d\u540c\uff0c\u6536\u96c6\u9f50\u5168\u90e8\u88c5\u5907\uff0c\u5feb\u53bb\u4f53\u9a8c\u4e0d\u540c\u7684\u6218\u6597\u6548\u679c\u5427\u3002",
			"\u6e38\u620f\u4e2d\u6280\u80fd\u662f\u9644\u52a0\u5728\u6b66\u5668\u4e0a\u7684\uff0c\u4e0d\u540c\u7684\u88c5\u5907\u5177\u6709\u7684\u6280\u80fd\u4e0d\u540c\uff0c\u6280\u80fd\u662f\u5177\u6709\u51b7\u5374\u65f6\u95f4\u7684\u3002",
			"\u4e0d\u540c\u573a\u666f\u4e0b\u602a\u7269\u6709\u7684\u5f88\u96be\u7684\u963f\uff0c\u8981\u5c0f\u5fc3\u4e00\u70b9\uff0c\u7ecf\u5e38\u4fdd\u5b58\uff0c\u4e16\u754c\u4e0a\u6ca1\u6709\u540e\u6094\u836f\u53ef\u5356\u7684\u3002",
			"\u6e38\u620f\u4e2d\u7684\u573a\u666f\u90fd\u662f\u53ef\u4ee5\u53cd\u590d\u6311\u6218\u7684\uff0c\u5c24\u5176\u662f\u526f\u672c\u91cc\u9762\uff0c\u7ecf\u9a8c\u5b9d\u7269\u4e00\u4e2a\u90fd\u4e0d\u5c11\u7684\u3002",
			"\u5728\u4f60\u4e0d\u77e5\u9053\u505a\u4ec0\u4e48\u7684\u65f6\u5019\uff0c\u53ef\u4ee5\u53bb\u6253\u5f00\u4efb\u52a1\u83dc\u5355\uff0c\u770b\u770b\u63d0\u793a\u4fe1\u606f\uff0c\u4f60\u5c31\u77e5\u9053\u505a\u4ec0\u4e48\u4e86\u3002",
			"\u9632\u5177\u5206\u4e3a\u666e\u901a\u548c\u7cbe\u70bc\uff0c\u5b83\u4eec\u7684\u9632\u5fa1\u529b\u6709\u5f88\u5927\u533a\u522b\uff0c\u591a\u591a\u5237\u602a\u5427\u3002"};
	static byte hintIndex;
	public static boolean resetRequested;
	static Effect skillIcon;
   public static boolean drawSunFlag;
    boolean cornerFlashOn;
	private boolean hasFired;
    private byte cornerFlashTimer;
	public static byte[] quickSlotTypes=new byte[4];
	public static byte[] quickSlotCodes=new byte[4];
    static Enemy[] quickSlotItems = new Enemy[4];
    static Fighter lastHitEnemy;
    static byte hitBarTimer;
	/**
	 * Six anchors measured from the screen edges. They are computed once when the class
	 * initialises, so Game.screenWidth and Game.screenHeight must already be set by then.
	 */
	public static short[][] buttonPositions = {{1, (short) (Game.screenHeight - 47)}, {(short) (Game.screenWidth - 20), (short) (Game.screenHeight - 47)},
			{30, (short) (Game.screenHeight - 21)}, {50, (short) (Game.screenHeight - 21)}, {(short) (Game.screenWidth - 70), (short) (Game.screenHeight - 21)},
			{(short) (Game.screenWidth - 50), (short) (Game.screenHeight - 21)}};
    public static boolean snapshotShown;
	public static Image backgroundImage;
	public static boolean shadowFading;
  
  public static boolean fadeOut = false;
	public static DataReader fadeDialog;
	public static boolean noMapHidesActors;
   public static boolean noMapFlag;
	static String nextScene;
	static boolean smallGameOn;
	static byte spawnInterval;
	static byte spawnsLeft;
	static int[] moneyPopups;
	public static boolean dimOn;
	public static int overlayColor;
	public static boolean dimRamping;
	boolean illusoryOn;
	public static int illusoryTimer;
	boolean illusoryInverted;
   String fightLevel;
	String[] levelList;
	String[] fightInfo;
	byte levelIndex;
	boolean levelPickerOpen;
	boolean levelMenuShown;
	short missCount;
	short comboCount;
	short combo;
	byte comboShakeX;
	byte comboShakeStep;
	byte comboTimer = 50;
	
	public short hintY;
	public short hintX;
	public short hintTimer;
	public boolean hintSiteVisible;
	public static Effect splashSprite;
	static String[] keyLabels = {"*", "#", "1", "3", "7", "9"};
    short messageWidth;
    short messageHeight;
	public static boolean blackScreenOn;
	public static boolean blackScreenActive;
	public static short blackScreenTimer;
	public static short blackScreenStart = 3;
	public static short blackScreenEnd = 50;
	public static boolean canAttack = true;
	public static boolean flashActive;
	public static int flashDuration;
	public static int flashColor = 0;
	public static Button openRecord = null;
   public static String levelName;
	public static String mapTitle = "\u5730\u56fe";
    public static boolean isVillage;
	public static boolean escapeMode;
	public static byte escapeStep;
	public static short titleWidth;
	public static short titleHeight;
	public static byte titleFrames;
	public static boolean titleShown;
	public static String[] slotCaptions = {"", "", "", ""};
	public static byte[] boxLabels = new byte[100];
	public static short[] labels = new short[200];
	public static short[] saveLabels = new short[30];
	private boolean drawStarFlag;
	public static short[][] particlePositions;
	public static byte[] particleSpeeds;
	public static short[] particleStates;
    public static byte particleSpeedBase = 10;
    public static byte windDir = -1;
	public static Random random = new Random();
  public static boolean snowOn = false;
    public static short[] cacheA = null;
    public static short[] cacheB = null;
    public static byte[] cacheC = null;
	public static short comboLimit = 10;
    public static boolean drawDotFlag = false;
	public static short[] starX;
	public static byte[] starDrift;
	public static short[] starY;
	public static short[] starBaseY;
	public static byte[] starSpeeds;
	public static short[] starColors;
    public static short starGrid = 3;
    public short curtainY;
    public short curtainSpan;
    public short curtainBase;
    public short curtainStep;
     public boolean curtainActive;
    public short curtainCount;
    short[] ringOffsets;
   public static boolean mistFlag;
   public static byte mistLevel;
    Effect kissSprite;
	public boolean kissActive;
    short[] kissHeights;
    byte kissIndex;
    byte kissWait;
    boolean vanishActive;
    boolean vanishLoop;
    Actor vanishTarget;
    Effect vanishSprite;
    Effect[] vanishParts;
    byte vanishStep;
    short[] vanishPartDx;
    short[] vanishPartDy;
    byte[] vanishDelays;
    byte vanishPartCount = 8;
	public static boolean coconutsActive;
    public static Effect coconutImage;
    public static byte[] coconutFrames;
    public static short[] coconutX;
    public static short[] coconutY;
    public static byte[] coconutSpeeds;
    public static byte[] coconutDelays;
    public static byte[] coconutTimers;
    public static byte coconutCount = 8;

	public GameScene(int width, int height) {
		super(width, height);
		// blockBounds is static but allocated here, so canMoveTo must not reach a marker or block
		// tile before a GameScene exists.
		blockBounds = new short[4];
	}

	/**
	 * Slot order must match the readers in removeScriptTiles, removeScriptTilesByTag and canMoveTo. x and y
	 * are tile coordinates, not pixels.
	 */
	public void addScriptTile(String scriptPath, int x, int y, String tag) {
		scriptTiles.addElement(scriptPath);
		scriptTiles.addElement(new Integer(x));
		scriptTiles.addElement(new Integer(y));
		scriptTiles.addElement(tag);
	}

	public void removeScriptTiles(String scriptPath) {
		// Walks backward from the last record in steps of four. Each removal shifts the list left,
		// so four removals at the same index drop one whole record. Going backward keeps the
		// indices still to visit valid. This assumes the list size is a multiple of four.
		for (int i = scriptTiles.size() - 4; i >= 0; i -= 4) {
			if (((String) scriptTiles.elementAt(i)).equals(scriptPath)) {
				scriptTiles.removeElementAt(i);
				scriptTiles.removeElementAt(i);
				scriptTiles.removeElementAt(i);
				scriptTiles.removeElementAt(i);
			}
		}

	}

	public void removeScriptTilesByTag(String tag) {
		for (int i = scriptTiles.size() - 4; i >= 0; i -= 4) {
			// The tag is the fourth slot of each record.
			if (((String) scriptTiles.elementAt(i + 3)).equals(tag)) {
				scriptTiles.removeElementAt(i);
				scriptTiles.removeElementAt(i);
				scriptTiles.removeElementAt(i);
				scriptTiles.removeElementAt(i);
			}
		}

	}

	public void setFocus(Actor target, DataReader script, boolean isFollow) {
		cameraTarget = target;
		setCameraMode(2);
		setPendingAction(script, isFollow);
	}

	/**
	 * With isFollow, the script stays disabled until scrollToTarget arrives, so script must not be
	 * null. Without it, any script already waiting is dropped and will not be resumed.
	 */
	private void setPendingAction(DataReader script, boolean isFollow) {
		if (isFollow) {
			cameraScript = script;
			cameraScript.setDone(false);
		} else {
			cameraScript = null;
		}
	}

	public void closeDialog() {
		gameState = 1;
		if (talkingNpc != null) {
			talkingNpc = null;
		}
	}

	public static void enterScriptState() {
		gameState = 0;
	}

	public static void setState(int state) {
		// Stored as a byte; values above 127 wrap to negative values.
		gameState = (byte) state;
	}

	public static void setCameraMode(int newMode) {
		cameraMode = (byte) newMode;
	}

	public static void addCharacter(Npc2 npc) {
		addSpriteId(npc.sprite.id);
		actorList.addElement(npc);
		spritesDirty = true;
	}

	public static void addOverlay(Actor overlay) {
		// team 6 is set before the overlay is queued, so it is already in place when the sprites
		// array is rebuilt.
		overlay.team = 6;
		addSpriteId(overlay.sprite.id);
		overlayList.addElement(overlay);
		spritesDirty = true;
	}

	/**
	 * Searches from the end, so the most recently added match wins. Matches on the actor's id, not
	 * sprite.id. Returns null when nothing matches.
	 */
	public static Actor findSpriteById(int id, Vector list) {
		for (int i = list.size() - 1; i >= 0; --i) {
			Actor actor = (Actor) list.elementAt(i);
			if (actor.id == id)
				return actor;
		}

		return null;
	}

	public static void addObject(Npc npc) {
		addSpriteId(npc.sprite.id);
		objectList.addElement(npc);
		spritesDirty = true;
	}

	private void dropItemFrom(int itemType, int itemId, Actor source) {
		dropItemAt(itemType, itemId, source.posX, source.posY);
	}

	private void dropItemAt(int itemType, int itemId, int px, int py) {
		// The item starts 12 px above the source and drifts to a random point within 10 px
		// horizontally and 16 px vertically of it.
		Enemy item = Enemy.createItem(itemType, itemId);
		item.setPosition(px, py - 12);
		item.targetX = (short) (px + Collision.randomBetween(-10, 10));
		item.targetY = (short) (py + Collision.randomBetween(-16, 16));
		item.visible = true;
		item.lifetime = 2;
		addDrop(item);
	}

	public static void addEnemy(Fighter enemy) {
		addSpriteId(enemy.sprite.id);
		enemies.addElement(enemy);
		spritesDirty = true;
	}

	/**
	 * Floor items are not part of the sprites array, so spritesDirty is left unchanged.
	 */
	public static void addArrowActor(Actor item) {
		addSpriteId(item.sprite.id);
		arrows.addElement(item);
	}

	public static void setPlayer(Fighter fighter) {
		player = fighter;
	}

	public static void placePlayerAtTile(int x, int y) {
		// Tile to pixel uses the horizontal centre and the bottom edge, matching the bottom-centre
		// anchor. Tile (3,4) gives (56, 80).
		int centerX = x * 16 + 16 / 2;
		player.setPosition(centerX, (y + 1) * 16);
	}

	/**
	 * Slot 0 is reserved for player and stays null when there is none. The rest follow in order:
	 * actorList, objectList, enemies, bulletList, overlayList. arrows and effects are never
	 * included. Example: 2 actors, 3 effects, heavy false and 1 temp gives length 1+2+3+0+0+1 = 7,
	 * with the temp at index 6.
	 */
	public static void rebuildSprites(boolean heavy) {
		byte baseCount = 1;
		int actorCount = actorList.size();
		int objectCount = objectList.size();
		int enemyCount = enemies.size();
		int bulletCount = bulletList.size();
		// Without heavy, enemies and bullets are left out of the array entirely.
		if (heavy == false) {
			bulletCount = 0;
			enemyCount = 0;
		}

		int overlayCount = overlayList.size();
		sprites = new Actor[baseCount + actorCount + objectCount + enemyCount + bulletCount
				+ overlayCount];
		if (player != null) {
			sprites[0] = player;
		}

		int offset = baseCount;

		int i;
		for (i = 0; i < actorCount; ++i) {
			sprites[i + offset] = (Actor) actorList.elementAt(i);
		}

		offset += actorCount;

		for (i = 0; i < objectCount; ++i) {
			sprites[i + offset] = (Actor) objectList.elementAt(i);
		}

		offset += objectCount;

		for (i = 0; i < enemyCount; ++i) {
			sprites[i + offset] = (Actor) enemies.elementAt(i);
		}

		offset += enemyCount;

		for (i = 0; i < bulletCount; ++i) {
			sprites[i + offset] = (Actor) bulletList.elementAt(i);
		}

		offset += bulletCount;

		for (i = 0; i < overlayCount; ++i) {
			sprites[i + offset] = (Actor) overlayList.elementAt(i);
		}

	}

	/**
	 * Actors are anchored at bottom-centre: the box spans posX - w/2 to posX + w/2 and posY - h to
	 * posY. A missing actor or sprite counts as clear.
	 */
	public static boolean isOffScreen(Actor actor) {
		if (actor != null && actor.sprite != null) {
			short x = actor.posX;
			short y = actor.posY;
			int w = actor.sprite.width();
			int h = actor.sprite.getHeight();
			return isAreaOffScreen(x - (w >> 1), y - h, w, h);
		} else {
			return true;
		}
	}

	// True when the rectangle lies outside the visible screen area.
	public static boolean isAreaOffScreen(int x, int y, int w, int h) {
		return !Collision.overlaps(x, y, w, h, camera.getX(), camera.getY(),
				Game.screenWidth, Game.screenHeight);
	}

	public static void setBounds(int left, int top, int right, int bottom) {
		// Stored as shorts; values outside the short range wrap.
		boundLeft = (short) left;
		boundTop = (short) top;
		boundRight = (short) right;
		boundBottom = (short) bottom;
	}

	/**
	 * Camera mode 2 follows cameraTarget and mode 1 centres on tile (mapViewX, mapViewY). In any other
	 * mode the target stays at -1 and the clamps below decide the position.
	 */
	public void scrollToTarget() {
		int targetX = -1;
		int targetY = -1;
		int bx;
		int by;
		if (cameraMode == 2) {
			if (cameraTarget == null) {
				return;
			}

			bx = cameraTarget.posX;
			targetX = bx - Game.screenWidth / 2;
			if (cameraTarget.equals(player)) {
				by = cameraTarget.posY;
				// The camera sits 40 px higher for the player, so the player appears 40 px below
				// screen centre.
				targetY = by - Game.screenHeight / 2 - 40;
			} else {
				by = cameraTarget.posY;
				targetY = by - Game.screenHeight / 2;
			}
		} else if (cameraMode == 1) {
			targetX = 16 * mapViewX + 8 - Game.screenWidth / 2;
			targetY = 16 * mapViewY + 8 - Game.screenHeight / 2;
		}

		// The upper clamp is applied before the lower one, so when the map is smaller than the
		// screen, minX and minY win.
		bx = Math.min(targetX, maxX - Game.screenWidth);
		by = Math.min(targetY, maxY - Game.screenHeight);
		int newX = Math.max(bx, minX);
		int newY = Math.max(by, minY);
		// Move at most cameraSpeed per step, snapping once within two pixels.
		int stepX = Math.min(cameraSpeed,
				Math.abs(newX - camera.getX()) / 2);
		int stepY = Math.min(cameraSpeed,
				Math.abs(newY - camera.getY()) / 2);
		int dx = 0;
		int dy = 0;
		// The step is half the remaining distance, capped at cameraSpeed. With speed 10, a
		// distance of 30 moves 10. A distance of 5 halves to 2, which is at most 2, so the camera
		// jumps the whole 5.
		if (camera.getY() < newY) {
			dy = stepY <= 2 ? newY - camera.getY() : stepY;
		} else if (camera.getY() > newY) {
			dy = stepY <= 2 ? newY - camera.getY() : -stepY;
		}

		if (camera.getX() < newX) {
			dx = stepX <= 2 ? newX - camera.getX() : stepX;
		} else if (camera.getX() > newX) {
			dx = stepX <= 2 ? newX - camera.getX() : -stepX;
		}

		// windDir points opposite to the horizontal scroll, with a 3 px dead zone.
		if (dx > 3) {
			windDir = -1;
		} else if (dx < -3) {
			windDir = 1;
		} else {
			windDir = 0;
		}

		camera.scrollBy(dx, dy);
		// A script paused by setPendingAction is resumed only once the camera has reached the
		// target exactly. It is then cleared so it is not resumed again.
		if (camera.getX() == newX && camera.getY() == newY
				&& cameraScript != null) {
			cameraScript.setDone(true);
			cameraScript = null;
		}

	}

	public static void stopPlayerWalk() {
		player.setWalking(false);
	}

	/**
	 * Movement is allowed only when every check below passes; any failing check returns false.
	 * Actors without passThrough must pass the overlayList check, those of team 3 or 5 must also
	 * pass the objectList check, and every actor must pass the actorList check. Only team 3 actors
	 * are then also stopped by map markers and script tiles.
	 */
	public static boolean canMoveTo(int x, int y, int w, int h, Actor actor) {
		boolean isPlayer = false;
		byte team = actor.team;
		if (team == 3) {
			isPlayer = true;
		}

		if (actor.passThrough || nothingBlocks(isPlayer, x, y, w, h, overlayList)) {
			if (actor.passThrough
					|| (team != 3 && team != 5)
					|| nothingBlocks(isPlayer, x, y, w, h, objectList)) {
				if (!nothingBlocks(isPlayer, x, y, w, h, actorList)) {
					return false;
				} else {
					if (isPlayer) {
						Marker markers[];
						int i;
						String scriptPath;
						if (camera.getMarkers() != null) {
							markers = camera.getMarkers();

							for (i = 0; i < markers.length; ++i) {
								int markerX = markers[i].getTileX() * 16;
								int markerY = markers[i].getTileY() * 16;
								if (Collision.overlaps(x, y, w, h, markerX,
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
									if (!tileScriptPath.equals(scriptPath)
											|| tileScript == null) {
										tileScriptPath = scriptPath;
										tileScript = ResourceLoader
												.loadScript(scriptPath);
									}

									markerLabel = "main";
									markerTouched = true;
									return false;
								}
							}
						}

						i = 0;

						// Reads scriptTiles in strides of four, matching addScriptTile: tile x at i+1 and
						// tile y at i+2, scaled by 16 to pixels.
						for (int j = scriptTiles.size(); i < j; i += 4) {
							int blockX = ((Integer) scriptTiles.elementAt(i + 1))
									.intValue()
									* 16;
							int blockY = ((Integer) scriptTiles.elementAt(i + 2))
									.intValue()
									* 16;
							if (Collision.overlaps(x, y, w, h, blockX, blockY,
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

    // Collision tests, movement, key handling, pickups and map triggers.

    /**
     * Returns true when nothing in the list blocks the rectangle and false on the first hit, after
     * writing blockBounds as top, bottom, left, right. Scanning runs from the end, so the last
     * matching entry wins. Only alive actors without passThrough, or stunned ones, are tested.
     */
    public static boolean nothingBlocks(boolean markTarget, int rx, int ry, int rw, int rh, Vector list) {
        int size = list.size();
        for (int idx = size - 1; idx >= 0; idx--) {
            Actor other = (Actor) list.elementAt(idx);
            if (other.alive && (!other.passThrough || other.stun != 0)) {
                short x = other.posX;
                short y = other.posY;
                // Fighters not in state 0, in mode 5 or 6, or flying never block.
                if (other.team == 5) {
                    Fighter fighter = (Fighter) other;
                    if (fighter.state != 0 || fighter.action == 5 || fighter.action == 6 || fighter.flying) continue;
                } else if (other.team == 6) {
                    // Team 6 is tested by each box of its current pose, offsets from x and y,
                    // instead of its own box; it is skipped while delay is above zero, and the box
                    // list ends at null.
                    if (other.delay > 0) continue;
                    short[] box;
                    for (int boxIdx = 0; (box = other.sprite.getBox(boxIdx)) != null; boxIdx++) {
                        if (!Collision.overlaps(other.posX + box[0], other.posY + box[1], box[2], box[3], rx, ry, rw, rh)) continue;
                        blockBounds[0] = (short)(other.posY + box[1] - 1);
                        blockBounds[1] = (short)(other.posY + box[1] + box[3] + 1);
                        blockBounds[2] = (short)(other.posX + box[0] - 1);
                        blockBounds[3] = (short)(other.posX + box[0] + box[2] + 1);
                        return false;
                    }
                    continue;
                }
                // Other teams use a foot-anchored box: x is the horizontal centre and y the bottom
                // edge.
                if (Collision.overlaps(rx, ry, rw, rh, x - other.width / 2, y - other.height, other.width, other.height)) {
                    // With markTarget set the hit actor becomes focusTarget, which enterTarget later
                    // consumes.
                    if (markTarget) {
                        focusTarget = other;
                    }
                    blockBounds[0] = (short)(other.posY - other.height - 3);
                    blockBounds[1] = (short)(other.posY + 2);
                    blockBounds[2] = (short)(other.posX - other.width / 2 - 1);
                    blockBounds[3] = (short)(other.posX + other.width / 2 + 2);
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isWalkable(int x, int y) {
        if (x >= minX && x < maxX && y >= minY && y < maxY) {
            if (!GameScene.isTileFree(x / 16, y / 16)) {
                return false;
            }
            return true;
        }
        // Outside the area the edges are written swapped (maxY - 1 in the top slot, minX in the
        // right slot) so the stop formulas in moveActor keep the mover inside: moving left
        // stops at minX + half width, moving up at minY + height.
        blockBounds[0] = (short)(maxY - 1);
        blockBounds[1] = minY;
        blockBounds[2] = maxX;
        blockBounds[3] = minX;
        return false;
    }

    public static boolean isFreeFor(int x, int y, Actor actor) {
        if (x < minX || x >= maxX || y < minY || y >= maxY) {
            blockBounds[0] = (short)(maxY - 1);
            blockBounds[1] = minY;
            blockBounds[2] = maxX;
            blockBounds[3] = minX;
            return false;
        }
        // The inner area applies only when boundRight and boundBottom are both above zero; zero
        // disables it.
        if (boundRight > 0 && boundBottom > 0 && (x < boundLeft || x >= boundRight || y < boundTop || y >= boundBottom)) {
            blockBounds[0] = (short)(boundBottom - 1);
            blockBounds[1] = boundTop;
            blockBounds[2] = boundRight;
            blockBounds[3] = boundLeft;
            return false;
        }
        // ignoreTiles skips only the tile test; both area checks still apply.
        if (actor.ignoreTiles) {
            return true;
        }
        return GameScene.isWalkable(x, y);
    }

    public static boolean boxesOverlap(Actor first, Actor second) {
        if (Collision.overlaps(first.posX - first.width / 2, first.posY - first.height, first.width, first.height, second.posX - second.width / 2, second.posY - second.height, second.width, second.height)) {
            return true;
        }
        return false;
    }

    /**
     * Takes tile coordinates (pixels / 16). Outside the map it returns false without writing
     * blockBounds, so a mover then stops against the edges written last.
     */
    public static boolean isTileFree(int x, int y) {
        if (x >= 0 && x < camera.getColumns() && y >= 0 && y < camera.getRows()) {
            int layers = camera.layerCount();
            // Any layer can block: a closed cell, or any cell with height above zero while
            // GameMap.allowFlyOver is set. Null cells pass.
            for (int layer = 0; layer < layers; layer++) {
                MapCell cell = camera.cellAt(layer, x, y);
                if (cell != null) {
                    if (!cell.isOpen()) {
                        // Pixel edges of the tile; column 3 spans 48 to 64.
                        blockBounds[0] = (short)(y * 16 - 1);
                        blockBounds[1] = (short)((y + 1) * 16);
                        blockBounds[2] = (short)(x * 16);
                        blockBounds[3] = (short)((x + 1) * 16);
                        return false;
                    }
                    if (GameMap.allowFlyOver && cell.getHeight() > 0) {
                        blockBounds[0] = (short)(y * 16 - 1);
                        blockBounds[1] = (short)((y + 1) * 16);
                        blockBounds[2] = (short)(x * 16);
                        blockBounds[3] = (short)((x + 1) * 16);
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public void handlePlayerKeys() {
        // Input is read only while the player is alive, not in mode 7 or 4, not upgrading, and no
        // Npc2 dialog is open.
        if (player.hp > 0 && player.action != 7 && player.action != 4 && !player.upgrading && talkingNpc == null) {
            if (numberCodes != null && !numberMode) {
                int size = numberCodes.size();
                byte hits = 0;
                boolean noKeys = Game.hasNoKeys();
                int idx = size - 1;
                // Scans the codes from last to first and stops at the first held one. hits counts
                // codes passed on the way that were already flagged, so it equals size only when
                // every code is flagged and none is held this frame.
                while (idx >= 0) {
                    if (!Game.hasKey((Integer) numberCodes.elementAt(idx))) {
                        if (flags[idx]) {
                            hits++;
                        }
                        idx--;
                        continue;
                    }
                    noKeys = true;
                    if (!flags[idx]) {
                        flags[idx] = true;
                        if (!teachNeedsAll) {
                            clearTeachKeys();
                        }
                    }
                    break;
                }
                if (teachNeedsAll && hits == size) {
                    clearTeachKeys();
                }
                // While teachBlocksInput, a frame where keys are held but none of the codes is returns here
                // and all other input is ignored.
                if (teachBlocksInput && !noKeys) {
                    return;
                }
            }
            // The three keys address objectList entries 5, 3 and 4, which must be Npc objects; no
            // other key acts in boss mode.
            if (smallGameOn) {
                if (Game.consumeKey(4)) {
                    ((Npc)objectList.elementAt(5)).setMode(1);
                    ((Npc)objectList.elementAt(5)).timer = 0;
                }
                if (Game.consumeKey(8)) {
                    ((Npc)objectList.elementAt(3)).setMode(1);
                    ((Npc)objectList.elementAt(3)).timer = 0;
                }
                if (Game.consumeKey(16)) {
                    ((Npc)objectList.elementAt(4)).setMode(1);
                    ((Npc)objectList.elementAt(4)).timer = 0;
                }
                return;
            }
            // Each branch returns, so at most one of these keys acts per frame. A consumed 2048 or
            // 4096 whose condition fails skips the rest of this chain and falls through to the
            // attack key.
            if (player.action != 3) {
                if (Game.consumeKey(4)) {
                    this.useItemSlot(0);
                    return;
                }
                if (Game.consumeKey(16)) {
                    this.useItemSlot(1);
                    return;
                }
                if (Game.consumeKey(256)) {
                    this.useItemSlot(2);
                    return;
                }
                if (Game.consumeKey(1024)) {
                    this.useItemSlot(3);
                    return;
                }
                if (Game.consumeKey(2048)) {
                    if (canKeyKill && playerCanAttack) {
                        if (!tempCanKill && killCount <= 0) {
                            Game.addDialog("\u53cb\u60c5\u63d0\u793a\uff1a\u8d2d\u4e70\u795e\u4e4b\u4e00\u51fb\uff0c\u8bf7\u5728\u5546\u57ce\u8d2d\u4e70", 2000, 500);
                        } else {
                            // killCount drops even when tempCanKill is set, so it can go below zero
                            // there.
                            --killCount;
                            SkillEffect skill = new SkillEffect(this, player);
                            skill.load(13);
                            activeSkill = skill;
                            player.changeAction(3);
                            player.animStep = activeSkill.state;
                            if (activeSkill.xLevel > 0) {
                                player.startSkill(activeSkill.xLevel);
                                this.setDim(true, -1728053248, false);
                                GameScene.setAllowAttacks(false);
                                controlEnabled = false;
                            }
                            // invincibleTicks is set even when xLevel is zero.
                            player.invincibleTicks = 20;
                        }
                        GameScene.stopPlayerWalk();
                        return;
                    }
                } else if (Game.consumeKey(4096)) {
                    if (canKeyOne) {
                        if (!flyBought && !tempCanFly) {
                            Game.addDialog("\u53cb\u60c5\u63d0\u793a\uff1a\u5f00\u542f\u98de\u884c\u529f\u80fd\uff0c\u8bf7\u5728\u5546\u57ce\u8d2d\u4e70", 2000, 500);
                        } else if (mapCanFly) {
                            this.setFlying(!player.flying, true);
                        } else {
                            Game.addDialog("\u8be5\u5730\u56fe\u4e0d\u53ef\u98de\u884c", 2000, 500);
                        }
                        GameScene.stopPlayerWalk();
                        return;
                    }
                } else {
                    if (Game.consumeKey(262144)) {
                        Game.showNoteScene();
                        Game.noteScene.enterStatsPage();
                        GameScene.stopPlayerWalk();
                        return;
                    }
                    if (Game.consumeKey(2)) {
                        Game.showNoteScene();
                        Game.noteScene.openMapView(mapTitle);
                        GameScene.stopPlayerWalk();
                        return;
                    }
                    if (Game.consumeKey(524288)) {
                        GameScene.stopPlayerWalk();
                        MenuCanvas.sendSmsNote("init");
                        return;
                    }
                }
            }
            if (Game.consumeKey(131136)) {
                if (!playerCanAttack || player.action == 3) {
                    return;
                }
                // A press during an attack with comboIndex 1 or 2 sets animStep 100 and invincibleTicks
                // 3; otherwise animStep jumps to the pose's frame count. A fresh attack starts at
                // step 0, combo 0, invincibleTicks 6.
                if (player.action == 2) {
                    if (player.comboIndex != 1 && player.comboIndex != 2) {
                        player.animStep = (byte)player.sprite.getFrameCount();
                    } else {
                        player.animStep = 100;
                        player.invincibleTicks = 3;
                    }
                } else {
                    player.animStep = 0;
                    player.comboIndex = 0;
                    player.invincibleTicks = 6;
                }
                player.changeAction(2);
                // Auto-facing runs only with no lastHitEnemy and facing below 5. The first enemy
                // within either range decides; if one already overlaps the 10 by 10 box at
                // playerSidePoints[facing], facing is kept.
                if (lastHitEnemy == null && player.direction < 5) {
                    byte savedFacing = player.direction;
                    for (int idx = 0; idx < enemies.size(); ++idx) {
                        Fighter enemy = (Fighter)enemies.elementAt(idx);
                        if (enemy.state == 0 && enemy.action != 5 && enemy.action != 6 && !GameScene.isOffScreen(enemy) && enemy.alive) {
                            if (Collision.overlaps(playerSidePoints[player.direction][0], playerSidePoints[player.direction][1], 10, 10, enemy.posX - enemy.width / 2, enemy.posY - enemy.height, enemy.width, enemy.height)) {
                                player.direction = savedFacing;
                                return;
                            }
                            // y - height / 2 is the vertical middle. On the same row and closer
                            // than 40 px: face 2 (left) or 3 (right); a gap within 2 px keeps the
                            // facing.
                            if (Math.abs(player.posY - player.height / 2 - (enemy.posY - enemy.height / 2)) < player.height / 2 + enemy.height / 2) {
                                if (Math.abs(player.posX - enemy.posX) < 40) {
                                    if (enemy.posX - player.posX <= -2) {
                                        player.direction = DIR_LEFT;
                                        return;
                                    }
                                    if (enemy.posX - player.posX > 2) {
                                        player.direction = DIR_RIGHT;
                                    }
                                    return;
                                }
                            } else if (Math.abs(player.posX - enemy.posX) < enemy.width / 2 + player.width / 2
                                    && Math.abs(player.posY - player.height / 2 - (enemy.posY - enemy.height / 2)) < 40) {
                                if (enemy.posY - player.posY <= -2) {
                                    player.direction = DIR_UP;
                                    return;
                                }
                                if (enemy.posY - player.posY > 2) {
                                    player.direction = DIR_DOWN;
                                }
                                return;
                            }
                        }
                    }
                }
            } else if (Game.hasKey(32800)) {
                // hasKey does not consume, so a held direction repeats setDirection and touchAhead
                // every frame.
                player.setDirection(DIR_LEFT);
                this.touchAhead();
            } else if (Game.hasKey(65664)) {
                player.setDirection(DIR_RIGHT);
                this.touchAhead();
            } else if (Game.hasKey(8200)) {
                player.setDirection(DIR_UP);
                this.touchAhead();
            } else if (Game.hasKey(16896)) {
                player.setDirection(DIR_DOWN);
                this.touchAhead();
            } else {
                // doubleTapTicks counts down once per idle frame and canDoubleMove stays true until it
                // reaches zero.
                if (player.doubleTapTicks > 0) {
                    --player.doubleTapTicks;
                    player.canDoubleMove = true;
                } else {
                    player.canDoubleMove = false;
                }
                if (escapeMode && player.action == 1) {
                    if (escapeStep > 1) {
                        controlEnabled = false;
                    } else {
                        escapeStep = 0;
                    }
                }
                // Clears every key bit on an idle frame.
                Game.keyState = 0;
                if (player.moveRequested) {
                    player.pendingMove = false;
                    player.changeAction(3);
                } else {
                    GameScene.stopPlayerWalk();
                }
            }
            return;
        }
    }

    public void launchFlySlash(Fighter fighter) {
        if (this.flySlash == null) {
            // Loaded once; direction and position are taken only here, and later calls do nothing
            // until flySlash is cleared.
            this.flySlash = ResourceLoader.loadSprite("flyjq", "flyjq");
            this.flySlashDirection = fighter.direction;
            this.flySlashFrame = 0;
            this.flySlash.setAction(this.flySlashDirection);
            this.flySlash.setPosition(fighter.posX, fighter.posY);
        }
    }

    private void touchAhead() {
        if (player.action == 1) {
            // escapeStep rises by one per call in mode 1, up to 5.
            escapeStep = (byte)(escapeStep + (escapeStep < 5 ? 1 : 0));
            this.interact();
        }
        // A pickup is tried in every mode; interact only in mode 1.
        this.pickUpItem(true);
    }

    private void setFlying(boolean flying, boolean immediate) {
        player.flying = flying;
        if (player.flying) {
            player.reachX = 10;
            player.reachY = 10;
            if (immediate) {
                player.startUpgrade();
            } else {
                player.setForm(player.flying);
                player.resetAction(true);
            }
        } else {
            // Landing is refused when the current spot is unwalkable or the body box is blocked;
            // the player stays flying. Reach is 10 in flight and 6 on the ground, which sets the
            // frontPoint distance.
            if (immediate && (!GameScene.isWalkable(player.posX, player.posY) || !this.canMoveTo(player.posX - player.width / 2, player.posY - player.height, player.width, player.height, player))) {
                player.flying = true;
                return;
            }
            player.reachX = 6;
            player.reachY = 6;
            player.setForm(player.flying);
            player.resetAction(true);
        }
    }

    private void clearTeachKeys() {
        if (teachScript != null) {
            teachScript.setDone(true);
            teachScript = null;
        }
        numberCodes = null;
        numberMode = false;
        GameScene.restoreControl();
    }

    private boolean pickUpItem(boolean flag) {
        int size = messageList.size();
        // While the newest message is the notice this method posts when adding fails, no pickup is
        // tried until another message arrives.
        if (size > 0 && ((String)messageList.elementAt(size - 1)).equals("\u7269\u54c1\u680f\u5df2\u6ee1")) {
            return false;
        }
        for (int idx = groundItems.size() - 1; idx >= 0; idx--) {
            Enemy item = (Enemy)groundItems.elementAt(idx);
            // A 50 by 50 square centred on the player's x and y. The first item from the end that
            // can be added is taken; items that cannot be added post the notice and the scan goes
            // on.
            if (Collision.overlaps(player.posX - 25, player.posY - 25, 50, 50, item.posX - item.width / 2, item.posY - item.height, item.width, item.height)) {
                if (Enemy.addItem(item, 1)) {
                    this.placeItem(item, true);
                    this.removeDrop(item);
                    GameScene.addMessage(new StringBuffer().append("\u83b7\u5f97:").append(item.name).toString());
                    return true;
                }
                GameScene.addMessage("\u7269\u54c1\u680f\u5df2\u6ee1");
            }
        }
        return false;
    }

    public static void addMessage(String message) {
        // History holds 1 to 6 entries; the seventh call leaves only the new message.
        if (messageList.size() > 5) {
            messageList.removeAllElements();
        }
        messageList.addElement(message);
    }

    public void interact() {
        // Map triggers take priority over focusTarget.
        int[] target = this.frontPoint(player);
        if (this.handleTouch(target[0], target[1])) {
            GameScene.stopPlayerWalk();
            return;
        }
        if (this.enterTarget()) {
            GameScene.stopPlayerWalk();
            return;
        }
    }

    public int[] frontPoint(Fighter fighter) {
        int[] target = new int[2];
        // A facing outside 0 to 3 returns {0, 0}.
        switch (fighter.direction) {
            case DIR_UP: {
                target[0] = fighter.posX;
                target[1] = fighter.posY - fighter.reachY;
                break;
            }
            case DIR_DOWN: {
                target[0] = fighter.posX;
                target[1] = fighter.posY + fighter.reachY;
                break;
            }
            case DIR_LEFT: {
                target[0] = fighter.posX - fighter.reachX;
                target[1] = fighter.posY;
                break;
            }
            case DIR_RIGHT: {
                target[0] = fighter.posX + fighter.reachX;
                target[1] = fighter.posY;
            }
        }
        return target;
    }

    private boolean enterTarget() {
        if (focusTarget != null) {
            if (focusTarget.team == 2) {
                Npc npc = (Npc)focusTarget;
                // Type 2 only clears the target and reports the touch as handled.
                if (npc.type == 2) {
                    focusTarget = null;
                    return true;
                }
                // With no script name, or when loading fails, this falls through and returns
                // false.
                if (npc.scriptName != null && !npc.scriptName.equals("") && (objectScript = ResourceLoader.loadScript(npc.scriptName)) != null) {
                    this.enterScriptState();
                    boxId = npc.id;
                    objectScript.runLabel("main");
                    focusTarget = null;
                    return true;
                }
            } else if (focusTarget.team == 1) {
                Npc2 npc2 = (Npc2)focusTarget;
                if (!npc2.done) {
                    currentNpcId = npc2.id;
                    if (npc2.enterLabel("main")) {
                        this.enterScriptState();
                        talkingNpc = (Npc2)focusTarget;
                        focusTarget = null;
                        return true;
                    }
                }
            }
            // focusTarget is cleared on every path.
            focusTarget = null;
        }
        return false;
    }

    public void moveActor(Actor actor, int dx, int dy, boolean flag) {
        short x = actor.posX;
        short y = actor.posY;
        short w = actor.width;
        short h = actor.height;
        short halfW = (short)(w / 2);
        short top = (short)(y - h);
        int moved = 0;
        actor.canMove = true;
        // Horizontal movement is resolved first; the vertical pass then probes from the updated x.
        if (dx != 0) {
            while (moved < Math.abs(dx)) {
                // Each pass takes the whole remaining distance but never less than 4, so a 10 px
                // move is done in one pass and a 2 px move still advances 4.
                int step = Math.max(Math.abs(dx) - moved, 4);
                int backward = dx > 0 ? 0 : 1;
                int side = backward != 0 ? 2 : 3;
                // probeX is the point just past the leading side of the body after this step.
                int ahead = step + halfW;
                int probeX = x + (backward != 0 ? -ahead : ahead);
                if (!this.canMoveTo(x - halfW + (backward != 0 ? -step : step), top, w, h, actor)) {
                    // Moving left reads blockBounds[3] (the blocker's right edge) and moving right
                    // reads blockBounds[2] (its left edge), then offsets by half the width so the
                    // body's side rests on that edge. Example: width 20 moving right into a tile
                    // whose left edge is 48 stops at x = 38.
                    x = (short)(blockBounds[side ^ 1] + (backward != 0 ? (int)halfW : -halfW));
                    actor.canMove = false;
                    actor.blockSide = -1;
                    break;
                }
                int headFree = 1;
                int feetFree = 1;
                short stopX = 0;
                // Two probes at the leading side, one at head height and one at the feet.
                // blockSide is 0 when only the feet are blocked, 1 when only the head is, -1 when
                // both are; in that case stopX comes from the feet probe's edges.
                if (!GameScene.isFreeFor(probeX, top, actor)) {
                    stopX = (short)(blockBounds[side ^ 1] + (backward != 0 ? (int)halfW : -halfW));
                    actor.canMove = false;
                    headFree = 0;
                }
                if (!GameScene.isFreeFor(probeX, y, actor)) {
                    stopX = (short)(blockBounds[side ^ 1] + (backward != 0 ? (int)halfW : -halfW));
                    actor.canMove = false;
                    feetFree = 0;
                }
                if (!actor.canMove) {
                    if (headFree != 0) {
                        actor.blockSide = 0;
                    } else if (feetFree != 0) {
                        actor.blockSide = 1;
                    } else {
                        actor.blockSide = -1;
                    }
                    x = stopX;
                    break;
                }
                if (actor.canMove) {
                    x += (short)(backward != 0 ? -step : step);
                    moved += Math.abs(step);
                }
            }
        }
        if (dy != 0) {
            int movedY = 0;
            while (movedY < Math.abs(dy)) {
                int step = Math.max(Math.abs(dy) - movedY, 4);
                int backward = dy > 0 ? 0 : 1;
                int side = backward != 0 ? 0 : 1;
                // Moving up reads blockBounds[1] (bottom edge) plus the height so the head stops
                // just below it; moving down reads blockBounds[0] (top edge) so the feet stop on
                // it.
                if (!this.canMoveTo(x - halfW, top + (backward != 0 ? -step : step), w, h, actor)) {
                    y = (short)(blockBounds[side ^ 1] + (backward != 0 ? h : (short)0));
                    actor.canMove = false;
                    actor.blockSide = -1;
                    break;
                }
                int okA = 1;
                int okB = 1;
                int okC = 1;
                short stopY = 0;
                // Probes at the centre x: below the feet when moving down, above the head when
                // moving up.
                if (!GameScene.isFreeFor(x, y + (backward != 0 ? -step - h : step), actor)) {
                    stopY = (short)(blockBounds[side ^ 1] + (backward != 0 ? h : (short)0));
                    actor.canMove = false;
                    okB = 0;
                }
                if (!actor.canMove) {
                    if (okA != 0 && okB != 0) {
                        actor.blockSide = 2;
                    } else if (okC != 0 && okB != 0) {
                        actor.blockSide = 3;
                    } else {
                        actor.blockSide = -1;
                    }
                    y = stopY;
                    break;
                }
                if (actor.canMove) {
                    y += (short)(backward != 0 ? -step : step);
                    movedY += Math.abs(step);
                }
            }
        }
        actor.setPosition(x, y);
    }

    public boolean handleTouch(int x, int y) {
        // A pending jump runs the markerLabel label once and pre-empts the map triggers.
        if (markerTouched && tileScript != null) {
            markerTouched = false;
            this.enterScriptState();
            tileScript.runLabel(markerLabel);
            return true;
        }
        if (gameState != 0) {
            int size = scriptTiles.size();
            // scriptTiles is flat groups of four: script key, tile x, tile y, label. The player's
            // body box is placed at the probe point; the first overlapping entry wins and returns
            // true even when its script fails to load.
            for (int idx = 0; idx < size; idx += 4) {
                int bx = ((Integer)scriptTiles.elementAt(idx + 1)).intValue() * 16;
                int by = ((Integer)scriptTiles.elementAt(idx + 2)).intValue() * 16;
                if (Collision.overlaps(x - player.width / 2, y - player.height, player.width, player.height, bx, by, 16, 16)) {
                    String key = (String)scriptTiles.elementAt(idx);
                    // The script is reloaded only when the key changes or none is cached.
                    if (!tileScriptPath.equals(key) || tileScript == null) {
                        tileScript = ResourceLoader.loadScript(key);
                        tileScriptPath = key;
                    }
                    if (tileScript != null) {
                        this.enterScriptState();
                        tileScript.runLabel((String)scriptTiles.elementAt(idx + 3));
                    }
                    return true;
                }
            }
        }
        return false;
    }

   public void update() {
      // Input priority: an open banner first, then the level picker, and only then the normal game
      // state.
      if (readyState == 1) {
         if (Game.bannerActive) {
            if (Game.consumeKey(262144)) {
               // The script is waiting on this answer only when the banner was raised with align
               // 0. It gets true for the first key and false for the second, then resumes.
               // Clearing waitingScript keeps a second key from pushing another answer.
               if (Game.bannerAlign == 0 && waitingScript != null) {
                  waitingScript.setDone(true);
                  waitingScript.setBoolResult(true);
                  waitingScript = null;
               }

               Game.hideBanner(true);
            } else if (Game.consumeKey(524288)) {
               if (Game.bannerAlign == 0 && waitingScript != null) {
                  waitingScript.setDone(true);
                  waitingScript.setBoolResult(false);
                  waitingScript = null;
               }

               Game.hideBanner(true);
            }
         } else if (this.levelPickerOpen) {
            if (MenuCanvas.dialogOpen) {
               MenuCanvas.handleDialogCursor();
               if (Game.consumeKey(131136)) {
                  // Only cursor 0 pushes the index and resumes the script. Either choice closes
                  // the dialog, and other choices leave the picker open.
                  if (MenuCanvas.menuCursor == 0) {
                     waitingScript.setDone(true);
                     waitingScript.setResult(this.levelIndex);
                     waitingScript = null;
                     this.levelPickerOpen = false;
                  }

                  MenuCanvas.setDialogItems(null, 0);
               }
            } else if (Game.consumeKey(8200)) {
               if (this.levelIndex > 0) {
                  --this.levelIndex;
               }
            } else if (Game.consumeKey(16896)) {
               if (this.levelIndex < this.levelList.length - 1) {
                  ++this.levelIndex;
               }
            } else if (Game.consumeKey(131136)) {
               MenuCanvas.setDialogItems(new int[]{14, 1}, 0, Game.screenWidth / 2 + 40, Game.screenHeight / 2 + 10);
            }
         } else {
            switch(gameState) {
            // Case 1 has no break, so it runs handlePlayerKeys and then the shared timer logic in default.
            case 1:
               if (controlEnabled) {
                  this.handlePlayerKeys();
               }
            default:
               if (remainingRounds > 0) {
                  ++tremorTimer;
                  // tremorTimer is incremented before the test, so with tremorInterval 2 a shake fires
                  // on every 25th update and uses up one round.
                  if (tremorTimer > tremorInterval * 12) {
                     tremorTimer = 0;
                     --remainingRounds;
                     this.setShake(1, 2, shakeDuration);
                  }
               }

               if (countdownActive) {
                  ++countdownTimer;
                  // The displayed count uses integer division and drops by one every 12 updates.
                  // With countdownSeconds 10 and countdownTimer 30 it shows 8.
                  if (countdownTimer > countdownSeconds * 12) {
                     countdownActive = false;
                     remainingRounds = 0;
                     ResourceLoader.loadScript("/npc/end.s").runLabel("main");
                  } else {
                     // seconds left on the countdown
                     Collision.drawText(5, countdownSeconds - countdownTimer / 12 + "", Game.screenWidth - 25, 5, 16, 21, 2000);
                  }
               }

            }
         }
         // the world step: camera, actors, enemies, effects
         this.tickWorld();
      }
   }

   private void refreshEnemies() {
      // Runs back to front over the list. Enemies outside the scene are left untouched.
      for(int i = enemies.size() - 1; i >= 0; --i) {
         Fighter enemy = (Fighter)enemies.elementAt(i);
         if (enemy != null && enemy.inScene) {
            if (!enemiesAwake) {
               enemy.awake = false;
            } else if (!enemy.awake) {
               enemy.awake = true;
               enemy.startCast();
            }
         }
      }

      // Bullets are always cleared, whichever way the enemies were switched.
      bulletList.removeAllElements();
      spritesDirty = true;
   }

   public void saveState() {
      eventSaved = true;
      this.keepEventRecord = true;
      // The old store is deleted before writing, so the record never carries leftovers from an
      // earlier save.
      Button.deleteRecord("event");
      Button writer = new Button();
      writer.open("event", 6);

      try {
         writer.writeBool(enemiesAwake);
         writer.writeString(levelName);
         for (int i = 0; i < spawnEnemyIds.length; i++) {
            writer.writeByte(spawnEnemyIds[i].length);
            for (int j = 0; j < spawnEnemyIds[i].length; j++) {
               writer.writeShort(spawnEnemyIds[i][j]);
               writer.writeShort(spawnChances[i][j]);
            }
         }
         writer.writeString(mapTitle);
         writer.writeShort(minX);
         writer.writeShort(minY);
         writer.writeShort(maxX);
         writer.writeShort(maxY);
         writer.writeShort(player.posX);
         writer.writeShort(player.posY);
         writer.writeByte(player.direction);
         writer.writeBool(player.flying);
         writer.writeShort(player.hp);
         this.writeLabels(writer);
         this.writeObjects(writer);
         writer.writeBool(tempCanFly);
         writer.writeBool(enemiesShown);
         writer.writeBool(playerCanAttack);
         // The order of these writes is the layout of the "event" record. Whatever reads it back
         // must read the same types in the same order, or every later field shifts.
         writer.writeBool(MenuCanvas.canSave);
         writer.writeShort(TempLayer.state);
         writer.writeBool(canFire);
         writer.writeBool(allowAttacks);
         writer.writeBool(continuanceActive);
         int size;
         short[] rect;
         // Rectangles are written only when the flag is set, as a count followed by four shorts
         // each. A reader must check the flag before expecting the count.
         if (continuanceActive) {
            size = continuanceRects.size();
            writer.writeByte(size);

            for(int i = 0; i < size; ++i) {
               rect = (short[])continuanceRects.elementAt(i);
               writer.writeShort(rect[0]);
               writer.writeShort(rect[1]);
               writer.writeShort(rect[2]);
               writer.writeShort(rect[3]);
            }
         }

         writer.writeByte(mapTone);
         writer.writeString(Game.musicName);
         writer.writeBool(countdownActive);
         writer.writeShort(remainingRounds);
         writer.writeShort(hudX);
         writer.writeShort(hudY);
         writer.writeString(fightScriptName);
         writer.writeByte(fightCount);
         writer.writeShort(watchedHpPercent);
         writer.writeShort(enemyCountLimit);
         writer.writeShort(watchedEnemyId);
      } catch (IOException e) {
         e.printStackTrace();
      }

      writer.close();
   }

   /**
    * Starts the loading steps over: the scene is prepared again from step 0 before it is drawn.
    */
   public void initScene() {
      readyState = 0;
      stepCount = 0;
   }

   public void runEvent() {
      openRecord = new Button();
      // Opens the same "event" store that saveState writes.
      openRecord.open("event", 1);
      MenuCanvas.canSave = true;
      this.mode = 2;
      initScene();
      this.setGameState(0);
      Game.clearLayers();
      Game.addLayerFront(this);
   }

   public boolean addScriptObject(int type, int param, int x, int y, String data, int extra) {
      String[] parts = Collision.split(data, ',');
      Fighter fighter;
      Actor actor;
      Npc npc;
      boolean spawned;
      int tileX;
      switch(type) {
      case 2:
         spawned = false;
         tileX = x / 16;
         int tileY = y / 16;
         fighter = new Fighter(this);
         // param picks a row of the drop tables, which have two rows. A roll is taken for each id
         // until the first hit, and an id of 0 ends the row. While the row is empty (no
         // setEnemyID yet), one of the ids listed in data is picked instead.
         if (spawnEnemyIds[param].length > 0) {
            for(int i = 0; i < spawnEnemyIds[param].length && spawnEnemyIds[param][i] != 0; ++i) {
               if (Collision.random(100) <= spawnChances[param][i]) {
                  fighter.loadEnemy(spawnEnemyIds[param][i]);
                  spawned = true;
                  break;
               }
            }
         } else {
            fighter.loadEnemy(Integer.parseInt(parts[Collision.random(parts.length)]));
            spawned = true;
         }

         // When no roll hits, the fighter is built but never added to the scene.
         if (spawned) {
            // Places the enemy at the bottom centre of its tile. For x 37 and y 50 the tile is (2,
            // 3), so spawn is (40, 64).
            fighter.homeX = (short)(tileX * 16 + 16 / 2);
            fighter.homeY = (short)((tileY + 1) * 16);
            fighter.setPosition(fighter.homeX, fighter.homeY);
            fighter.direction = DIR_DOWN;
            fighter.setEnabled(true);
            fighter.awake = enemiesAwake;
            fighter.inScene = true;
            this.addEnemy(fighter);
         }
      // Case 2 falls through here into the shared break.
      case 3:
      case 5:
      default:
         break;
      case 4:
         this.spawnArrow(param, y, x);
         break;
      case 6:
      case 7:
         actor = new Actor(this);
         actor.setPosition(x, y);
         if (parts.length == 1) {
            // With a single name, the same /map/ path is passed as both arguments.
            actor.sprite = ResourceLoader.loadSprite("/map/" + parts[0], "/map/" + parts[0]);
         } else {
            actor.sprite = ResourceLoader.loadSprite(parts[0], parts[1]);
         }

         actor.sprite.setAction(param);
         if (type == 7) {
            // Type 7 starts at a random frame so that copies of the same sprite do not animate in
            // step.
            actor.sprite.setFrame((byte)Collision.random(actor.sprite.getFrameCount()));
         }

         this.addOverlay(actor);
         break;
      case 8:
      case 9:
      case 10:
         npc = new Npc(this, 0);
         npc.setPosition(x, y);
         if (parts.length == 1) {
            npc.sprite = ResourceLoader.loadSprite("/map/" + parts[0], "/map/" + parts[0]);
         } else {
            npc.sprite = ResourceLoader.loadSprite(parts[0], parts[1]);
         }

         if (type == 9) {
            npc.setMode(1);
         }

         npc.sprite.setAction(param);
         if (type == 10) {
            npc.type = 10;
            // Type 10 takes its size from the sprite bounds, using elements 2 and 3 as width and
            // height.
            short[] bounds = npc.sprite.getBounds();
            if (bounds != null) {
               npc.width = bounds[2];
               npc.height = bounds[3];
            }
         } else {
            npc.type = 7;
         }

         npc.inScene = true;
         this.addObject(npc);
      }

      // The result is true for every type, including ones that create nothing.
      return true;
   }

   // Offers a script command to each handler in turn until one accepts it.
   public void handleScript(DataReader reader, String command) {
      // Order matters: the four exact-name handlers get first refusal, and a command containing
      // "Npc" never reaches the building handler. A name containing both "Script" and "Player"
      // goes to the script-tile handler.
      if (!this.handleViewScript(reader, command) && !this.handleScriptCommand(reader, command) && !this.handleMissionCommand(reader, command) && !this.handleCommand(reader, command)) {
         if (command.indexOf("Npc") != -1) {
            this.handleNpcCommand(reader, command);
         } else if (!this.handleBuildingScript(reader, command)) {
            if (command.indexOf("Script") != -1) {
               this.handleScriptTile(reader, command);
            } else if (command.indexOf("Player") != -1) {
               this.handlePlayerScript(reader, command);
            } else if (command.indexOf("Enemy") != -1) {
               this.handleEnemyCommand(reader, command);
            } else if (this.handleBossScript(reader, command)) {
               ;
            }

         }
      }
   }

   private boolean handleScriptCommand(DataReader reader, String command) {
      if (command.equals("setTeachKey")) {
         this.teachBlocksInput = reader.readBoolean();
         this.teachNeedsAll = reader.readBoolean();
         String keys = reader.readString();
         numberMode = false;
         saveControl(true);
         this.setState(1);
         this.setFocus(player, null, false);
         this.buildNumberCodes(keys);
         // When teachBlocksInput is set, the script is held in teachScript and stays stopped until it is
         // resumed elsewhere.
         if (this.teachBlocksInput) {
            teachScript = reader;
            reader.setDone(false);
         } else {
            teachScript = null;
         }
      } else if (command.equals("clearTeachKey")) {
         this.clearTeachKeys();
      } else if (command.equals("addTeachSite")) {
         // The script passes the Y offset before the X offset.
         offsetY = (short)reader.readInt();
         offsetX = (short)reader.readInt();
         String keys = reader.readString();
         numberMode = true;
         this.buildNumberCodes(keys);
      } else if (command.equals("isEnemyRun")) {
         canFire = reader.readBoolean();
      } else if (command.equals("isEnemyAI")) {
         setAllowAttacks(reader.readBoolean());
      } else if (command.equals("toFly")) {
         this.setFlying(true, false);
      } else if (command.equals("toLand")) {
         this.setFlying(false, false);
      } else if (command.equals("getIsFly")) {
         reader.setBoolResult(player.flying);
      } else if (command.equals("isCanFly")) {
         flyBought = reader.readBoolean();
         canKeyOne = true;
         MenuCanvas.saveGameData();
      } else if (command.equals("getIsCanFly")) {
         reader.setBoolResult(flyBought);
      } else if (command.equals("tempCanFly")) {
         tempCanFly = reader.readBoolean();
      } else if (command.equals("mapCanFly")) {
         mapCanFly = reader.readBoolean();
         if (!mapCanFly) {
            this.setFlying(false, false);
         }
      } else if (command.equals("canKeyNum1")) {
         canKeyOne = reader.readBoolean();
      } else if (command.equals("setKillNum")) {
         // The increment is cut to a byte first, so a script value of 200 adds -56.
         killCount += (byte)reader.readInt();
         canKeyKill = true;
         MenuCanvas.saveGameData();
      } else if (command.equals("tempCanKill")) {
         tempCanKill = reader.readBoolean();
      } else if (command.equals("canKeyKill")) {
         canKeyKill = reader.readBoolean();
      } else if (command.equals("clearSkillSpx")) {
         for(int i = 0; i < SkillEffect.spriteNames.length; ++i) {
            ResourceLoader.unload(ResourceLoader.getSprite(SkillEffect.spriteNames[i]));
         }
      } else if (command.equals("isDemo")) {
         autoHeal = reader.readBoolean();
      } else if (command.equals("setIsSave")) {
         MenuCanvas.canSave = reader.readBoolean();
      } else if (command.equals("getIsSave")) {
         reader.setBoolResult(MenuCanvas.canSave);
      } else if (command.equals("drawSun")) {
         drawSunFlag = reader.readBoolean();
      } else if (command.equals("drawStar")) {
         this.drawStarFlag = true;
      } else if (command.equals("drawSnow")) {
         snowOn = true;
      } else if (command.equals("drawDot")) {
         drawDotFlag = reader.readBoolean();
         if (!drawDotFlag) {
            this.clearStars();
         }
      } else if (command.equals("drawChange")) {
         this.initCurtain();
         // The script is parked in waitingScript and stopped until the scene resumes it. drawKiss,
         // drawIllusory, setObjVanish, toYESNO and toFightLevel follow the same pattern.
         waitingScript = reader;
         waitingScript.setDone(false);
      } else if (command.equals("canGlide")) {
         escapeMode = true;
      } else if (command.equals("setControl")) {
         if (!reader.readBoolean()) {
            controlEnabled = false;
            player.setEnabled(false);
         } else {
            controlEnabled = true;
            this.setState(1);
            this.setFocus(player, reader, false);
         }
      } else if (command.equals("searchWay")) {
         int y = reader.readInt();
         int x = reader.readInt();
         // Arguments are read y, x and passed x, y. smallGame also passes its two numbers in
         // reverse order.
         player.moveTo(40, x, y, reader);
      } else if (command.equals("setCanAttack")) {
         playerCanAttack = reader.readBoolean();
      } else if (command.equals("setMultiple")) {
         // The multiplier is cut to a byte, so values outside -128 to 127 wrap.
         Fighter.rewardMultiplier = (byte)reader.readInt();
      } else if (command.equals("addAttribute")) {
         player.attributePoints += (short)reader.readInt();
      } else if (command.equals("addSkillDot")) {
         player.skillPoints += (short)reader.readInt();
      } else if (command.equals("setSkillLevel")) {
         // The level is read before the skill id. Only the first slot holding that id is changed.
         int level = reader.readInt();
         int skillId = reader.readInt();

         for(int i = 0; i < MenuCanvas.skillNodes.length; ++i) {
            if (MenuCanvas.skillNodes[i] != null && MenuCanvas.skillNodes[i].id == skillId) {
               MenuCanvas.skillNodes[i].level = (byte)level;
               break;
            }
         }
      } else if (command.equals("playSkill")) {
         int skillId = reader.readInt();
         player.changeAction(3);
         activeSkill = new SkillEffect(this, player);
         activeSkill.load(skillId);
         player.animStep = activeSkill.state;
      } else if (command.equals("addExp")) {
         player.addExp(reader.readInt());
      } else if (command.equals("upgrade")) {
         int levels = reader.readInt();

         for(int i = 0; i < levels; ++i) {
            player.levelUp();
         }

         player.levelUpFlag = true;
      } else if (command.equals("revertHp")) {
         int percent = reader.readInt();
         // A percentage of the maximum: with maxHp 250 and 30, 75 hp is added.
         player.addHp(player.maxHp * percent / 100);
      } else if (command.equals("revertMp")) {
         int percent = reader.readInt();
         player.addSp(player.maxSp * percent / 100);
      } else if (command.equals("hpIsFull")) {
         reader.setBoolResult(player.hp == player.maxHp);
      } else if (command.equals("mpIsFull")) {
         reader.setBoolResult(player.currentSp == player.maxSp);
      } else if (command.equals("setInvincibility")) {
         player.invincibleTicks = (short)reader.readInt();
      } else if (command.equals("addAllAttribute")) {
         int amount = reader.readInt();
         player.addVitality(amount);
         player.addForce(amount);
         player.addAgility(amount);
      } else if (command.equals("addForce")) {
         int amount = reader.readInt();
         player.addForce(amount);
      } else if (command.equals("addStamina")) {
         int amount = reader.readInt();
         player.addVitality(amount);
      } else if (command.equals("clearFightCount")) {
         fightCount = -1;
      } else if (command.equals("screenShadow")) {
         createSnapshot();
         fadeOut = reader.readBoolean();
         shadowFading = true;
         fadeDialog = reader;
         fadeDialog.setDone(false);
      } else if (command.equals("drawDim")) {
         this.setDim(reader.readBoolean(), 0, true);
         // dimOn is read after setDim has run. The script is paused only when the dim ends up
         // on.
         if (dimOn) {
            fadeDialog = reader;
            fadeDialog.setDone(false);
         } else {
            fadeDialog = null;
         }
      } else if (command.equals("drawMist")) {
         mistLevel = (byte)reader.readInt();
         mistFlag = reader.readBoolean();
      } else if (command.equals("drawKiss")) {
         createSnapshot();
         this.initKiss();
         waitingScript = reader;
         waitingScript.setDone(false);
      } else if (command.equals("drawNoMap")) {
         noMapHidesActors = reader.readBoolean();
         noMapFlag = reader.readBoolean();
      } else if (command.equals("drawIllusory")) {
         createSnapshot();
         this.illusoryInverted = reader.readBoolean();
         this.illusoryOn = true;
         waitingScript = reader;
         waitingScript.setDone(false);
      } else if (command.equals("setObjVanish")) {
         boolean vanish = reader.readBoolean();
         int id = reader.readInt();
         Actor target;
         // 0 is the player, positive ids are characters, negative ids are enemy groups
         if (id == 0) {
            target = player;
         } else if (id > 0) {
            target = findSpriteById(id, actorList);
         } else {
            target = this.findEnemyByGroup(-id);
         }

         this.startVanish(target, vanish);
         waitingScript = reader;
         waitingScript.setDone(false);
      } else if (command.equals("getObjMapX")) {
         int id = reader.readInt();
         Actor target;
         if (id == 0) {
            target = player;
         } else if (id > 0) {
            target = findSpriteById(id, actorList);
         } else {
            target = this.findEnemyByGroup(-id);
         }

         // If no object matches the id, nothing is pushed back to the script.
         if (target != null) {
            reader.setResult(target.getMapX());
         }
      } else if (command.equals("getObjMapY")) {
         int id = reader.readInt();
         Actor target;
         if (id == 0) {
            target = player;
         } else if (id > 0) {
            target = findSpriteById(id, actorList);
         } else {
            target = this.findEnemyByGroup(-id);
         }

         if (target != null) {
            reader.setResult(target.getMapY());
         }
      } else if (command.equals("getObjX")) {
         int id = reader.readInt();
         Actor target;
         if (id == 0) {
            target = player;
         } else if (id > 0) {
            target = findSpriteById(id, actorList);
         } else {
            target = this.findEnemyByGroup(-id);
         }

         if (target != null) {
            reader.setResult(target.posX);
         }
      } else if (command.equals("getObjY")) {
         int id = reader.readInt();
         Actor target;
         if (id == 0) {
            target = player;
         } else if (id > 0) {
            target = findSpriteById(id, actorList);
         } else {
            target = this.findEnemyByGroup(-id);
         }

         if (target != null) {
            reader.setResult(target.posY);
         }
      } else if (command.equals("revivalTime")) {
         Fighter.reviveDelay = (short)reader.readInt();
      } else if (command.equals("smallGame")) {
         int interval = reader.readInt();
         int count = reader.readInt();
         this.startSmallGame(reader.readString(), count, interval);
      } else if (command.equals("useProp")) {
         Enemy.canUse = reader.readBoolean();
      } else if (command.equals("toYESNO")) {
         Game.showBanner(reader.readString(), 0);
         waitingScript = reader;
         waitingScript.setDone(false);
      } else if (command.equals("toFightLevel")) {
         this.levelList = new String[reader.readInt()];

         // Strings fill the array from the end, so the first one read lands in the last slot.
         // setFightInfo fills the same way.
         for(int i = this.levelList.length - 1; i >= 0; --i) {
            this.levelList[i] = reader.readString();
         }

         this.fightLevel = reader.readString();
         this.levelIndex = 0;
         this.levelPickerOpen = true;
         this.levelMenuShown = true;
         waitingScript = reader;
         waitingScript.setDone(false);
      } else if (command.equals("setFightInfo")) {
         int count = reader.readInt();
         // A count of 0 clears the info instead of keeping an empty array.
         if (count == 0) {
            this.fightInfo = null;
         } else {
            this.fightInfo = new String[count];

            for(int i = this.fightInfo.length - 1; i >= 0; --i) {
               this.fightInfo[i] = reader.readString();
            }
         }
      } else if (command.equals("drawYeZi")) {
         if (reader.readBoolean()) {
            this.initCoconuts();
         } else {
            this.stopCoconuts();
         }
      } else {
         if (!command.equals("setRepetition")) {
            // Returning false is what lets the dispatcher try the next handler. Every recognised
            // command falls through to return true.
            return false;
         }

         repetitionOn = true;
         repetitionScript = reader;
      }

      return true;
   }

   public static void saveControl(boolean control) {
      // Nested saves keep the value from the first save. One restore brings back the state from
      // before it, and further restores do nothing.
      if (!controlSaved) {
         savedControl = controlEnabled;
         controlEnabled = control;
         controlSaved = true;
      }

   }

   public static void restoreControl() {
      if (controlSaved) {
         controlEnabled = savedControl;
         controlSaved = false;
      }

   }

   public static void setAllowAttacks(boolean enabled) {
      allowAttacks = enabled;
      // Turning attacks off disables only enemies in state 0 that are not type 5. Turning them
      // back on only sets the flag and does not re-enable anyone.
      if (!allowAttacks) {
         int size = enemies.size();

         for(int i = 0; i < size; ++i) {
            Fighter enemy = (Fighter)enemies.elementAt(i);
            if (enemy != null && enemy.state == 0 && enemy.kind != 5) {
               enemy.setEnabled(false);
            }
         }
      }

   }


    // Box and building script commands; returns false if the command is not one of them.
    private boolean handleBuildingScript(DataReader reader, String command) {
        Npc building;
        if (command.equals("addBox")) {
            int row = reader.readInt();
            int col = reader.readInt();
            String script = reader.readString();
            // Column and row become the tile's center x and bottom y, and the row-derived value is
            // passed twice.
            this.spawnObject(reader.readInt(), reader.readInt(), Npc.boxSprites[0], Npc.boxImages[0], script, col * 16 + 8, (row + 1) * 16, 0, (row + 1) * 16);
        } else if (command.equals("openBox")) {
            int state = reader.readInt();
            int index = reader.readInt();
            this.setBoxLabel(index, state);
            if (state == 1) {
                openedBox.playAction(1);
            } else if (state == 2) {
                this.removeObject(openedBox);
            }
        } else if (command.equals("getBoxId")) {
            reader.setResult(boxId);
        } else if (command.equals("addBldg")) {
            int extra = reader.readInt();
            int action = reader.readInt();
            int y = reader.readInt();
            int x = reader.readInt();
            String script = reader.readString();
            String imageFile = reader.readString();
            String spriteFile = reader.readString();
            int id = reader.readInt();
            int type = reader.readInt();
            // The nine values are read in exactly the reverse of the order they are passed to
            // spawnObject. The same mirroring runs through the other commands here, so keep
            // both lists in step when adding an argument.
            this.spawnObject(type, id, spriteFile, imageFile, script, x, y, action, extra);
        } else if (command.equals("dropProp")) {
            int itemId = reader.readInt();
            int itemType = reader.readInt();
            building = (Npc) this.findSpriteById(reader.readInt(), objectList);
            if (building != null) {
                this.dropItemFrom(itemType, itemId, building);
            } else {
                Game.addMessage("openBox :" + itemId + "没有找到");
            }
        } else if (command.equals("addBoxProp")) {
            int count = reader.readInt();
            int itemType = reader.readInt();
            int entry = 0;
            while (entry < count) {
                // Each entry reads its own percentage for the roll, then its item id (the amount for
                // type 6), which a failed roll skips.
                int chance = reader.readInt();
                int itemId = reader.readInt();
                if (Collision.random(100) < chance) {
                    // type 6 props are dropped in stacks of at most 100
                    if (itemType == 6) {
                        // The pass count is amount / 100 + 1, and the last pass drops only the
                        // remainder. So 250 drops 100, 100 and 50, while 200 drops 100 and 100 and
                        // its final pass drops nothing.
                        int passes = itemId / 100 + 1;
                        int i = 0;
                        while (i < passes) {
                            if (i == passes - 1) {
                                if (itemId % 100 != 0) {
                                    this.dropItemFrom(itemType, itemId % 100, openedBox);
                                }
                            } else {
                                this.dropItemFrom(itemType, 100, openedBox);
                            }
                            i++;
                        }
                    } else {
                        this.dropItemFrom(itemType, itemId, openedBox);
                    }
                }
                entry++;
            }
        } else if (command.equals("setBldgAlive")) {
            boolean alive = reader.readBoolean();
            building = (Npc) this.findSpriteById(reader.readInt(), objectList);
            if (building != null) {
                building.alive = alive;
            }
        } else if (command.equals("addFireArea")) {
            int sharedBottom = reader.readInt();
            int action = reader.readInt();
            int lastRow = reader.readInt();
            int lastCol = reader.readInt();
            int firstRow = reader.readInt();
            int firstCol = reader.readInt();
            String imageFile = reader.readString();
            String spriteFile = reader.readString();
            int id = reader.readInt();
            // Both spans are inclusive tile ranges, firstCol to lastCol across and firstRow to
            // lastRow down, so columns 2 to 4 give 3. An end below its start gives zero or fewer
            // and spawns nothing.
            int cols = lastCol + 1 - firstCol;
            int rows = lastRow + 1 - firstRow;
            int j = 0;
            while (j < rows) {
                int i = 0;
                while (i < cols) {
                    int x = (firstCol + i) * 16 + 8;
                    int y = (firstRow + j + 1) * 16;
                    int bottom = sharedBottom;
                    // A bottom of -1 means each fire tile uses its own bottom edge instead of one
                    // shared value.
                    if (sharedBottom == -1) {
                        bottom = y;
                    }
                    this.spawnObject(3, id, spriteFile, imageFile, "", x, y, action, bottom);
                    i++;
                }
                j++;
            }
        } else if (command.equals("addTempCartoon")) {
            int extra = reader.readInt();
            int life = reader.readInt();
            int y = reader.readInt();
            int x = reader.readInt();
            int action = reader.readInt();
            String imageFile = reader.readString();
            String spriteFile = reader.readString();
            this.spawnObject(6, life, spriteFile, imageFile, "", x, y, action, extra);
        } else if (command.equals("setBldgTarget")) {
            boolean noWait = reader.readBoolean();
            int speed = reader.readInt();
            int targetY = reader.readInt();
            int targetX = reader.readInt();
            building = (Npc) this.findSpriteById(reader.readInt(), objectList);
            if (building != null) {
                building.type = 5;
                building.targetX = (short) targetX;
                building.targetY = (short) targetY;
                building.speedX = (byte) speed;
                building.speedY = (byte) speed;
                // With the flag false the reader is paused and parked in buildingWaitScript; with it
                // true any parked reader is dropped. Nothing is paused or cleared when no building
                // has the id.
                if (!noWait) {
                    // the script waits until the building reaches its target
                    reader.setDone(false);
                    buildingWaitScript = reader;
                } else {
                    buildingWaitScript = null;
                }
            }
        } else if (command.equals("setBldgAction")) {
            int actionMode = reader.readInt();
            int action = reader.readInt();
            int id = reader.readInt();
            // Every building with the id is changed, not just the first.
            for (int i = objectList.size() - 1; i >= 0; i--) {
                Npc npc = (Npc) objectList.elementAt(i);
                if (npc.id != id) continue;
                npc.playAction(action);
                npc.actionMode = (byte) actionMode;
            }
        } else if (command.equals("setBldgCollision")) {
            building = (Npc) this.findSpriteById(reader.readInt(), objectList);
            if (building != null) {
                // Entries 2 and 3 of the frame rectangle are taken as the collision width and
                // height.
                short[] bounds = building.sprite.getBounds();
                building.width = bounds[2];
                building.height = bounds[3];
            }
        } else if (command.equals("removeBldg")) {
            int id = reader.readInt();
            // Every building with the id is removed; walking from the end keeps the remaining
            // indices valid if the list shrinks.
            for (int i = objectList.size() - 1; i >= 0; i--) {
                Npc npc = (Npc) objectList.elementAt(i);
                if (npc.id != id) continue;
                this.removeObject(npc);
            }
        } else {
            return false;
        }
        return true;
    }

    // Boss script commands; returns false if the command is not one of them.
    private boolean handleBossScript(DataReader reader, String command) {
        if (command.equals("setBossState")) {
            int bossPhase = reader.readInt();
            int bossState = reader.readInt();
            Fighter boss = (Fighter) this.findSpriteById(reader.readInt(), enemies);
            boss.bossState = (byte) bossState;
            boss.bossPhase = (byte) bossPhase;
        } else if (command.equals("setBossAiLevel")) {
            bossAiLevel = (byte) reader.readInt();
            // Setting a new AI level also clears lastHitEnemy.
            lastHitEnemy = null;
        } else if (command.equals("setRunBoss")) {
            aiEnabled = reader.readBoolean();
        } else {
            return false;
        }
        return true;
    }

    // Script tile commands; rectangles only get tiles along their border.
    private boolean handleScriptTile(DataReader reader, String command) {
        if (command.equals("addScriptTile")) {
            int tileY = reader.readInt();
            int tileX = reader.readInt();
            String scriptPath = reader.readString();
            this.addScriptTile(scriptPath, tileX, tileY, "main");
        } else if (command.equals("addMoreScript")) {
            int lastRow = reader.readInt();
            int lastCol = reader.readInt();
            int firstRow = reader.readInt();
            int firstCol = reader.readInt();
            String scriptPath = reader.readString();
            int cols = lastCol + 1 - firstCol;
            int rows = lastRow + 1 - firstRow;
            for (int j = 0; j < rows; j++) {
                for (int i = 0; i < cols; i++) {
                    // A 4 by 3 rectangle gets 10 tiles and skips the 2 inside. A rectangle one
                    // tile high or wide is filled completely.
                    if (j != 0 && j != rows - 1 && i != 0 && i != cols - 1) continue;
                    this.addScriptTile(scriptPath, firstCol + i, firstRow + j, "main");
                }
            }
        } else if (command.equals("delectScriptTile")) {
            this.removeScriptTiles(reader.readString());
        } else if (command.equals("addTouchScript")) {
            int lastRow = reader.readInt();
            int lastCol = reader.readInt();
            int firstRow = reader.readInt();
            int firstCol = reader.readInt();
            String tag = reader.readString();
            // Each edge tile gets the current touchScript and the tag, so delectTouchScript can
            // drop the whole ring by that tag.
            int cols = lastCol + 1 - firstCol;
            int rows = lastRow + 1 - firstRow;
            for (int j = 0; j < rows; j++) {
                for (int i = 0; i < cols; i++) {
                    if (j != 0 && j != rows - 1 && i != 0 && i != cols - 1) continue;
                    this.addScriptTile(touchScript, firstCol + i, firstRow + j, tag);
                }
            }
        } else if (command.equals("delectTouchScript")) {
            this.removeScriptTilesByTag(reader.readString());
        } else if (command.equals("setTouchScript")) {
            touchScript = reader.readString();
        } else {
            return false;
        }
        return true;
    }

    // Map, camera, screen effect and save commands; returns false if the command is not one of them.
    private boolean handleViewScript(DataReader reader, String command) {
        if (command.equals("addArrow")) {
            int arrowId = reader.readInt();
            int row = reader.readInt();
            int col = reader.readInt();
            this.spawnArrow(arrowId, (row + 1) * 16, col * 16 + 8);
        } else if (command.equals("addArrowXY")) {
            int arrowId = reader.readInt();
            int y = reader.readInt();
            int x = reader.readInt();
            this.spawnArrow(arrowId, y, x);
        } else if (command.equals("removeArrow")) {
            int y = reader.readInt();
            int x = reader.readInt();
            // With the flag false the values are tile coordinates, turned into the tile's
            // horizontal center and bottom edge. With it true they are compared as raw pixels.
            // Only an exact match counts, and the break removes at most one arrow.
            if (!reader.readBoolean()) {
                x = x * 16 + 8;
                y = (y + 1) * 16;
            }
            for (int i = arrows.size() - 1; i >= 0; i--) {
                Actor arrow = (Actor) arrows.elementAt(i);
                if (arrow.posX != x || arrow.posY != y) continue;
                arrows.removeElementAt(i);
                break;
            }
        } else if (command.equals("toMapCue")) {
            showMapCue(reader.readString());
        } else if (command.equals("showMapName")) {
            setMapTitle(reader.readString());
        } else if (command.equals("setMapView")) {
            boolean wait = reader.readBoolean();
            int row = reader.readInt();
            mapViewX = (short) reader.readInt();
            mapViewY = (short) row;
            if (!wait) {
                // center the view on the tile, clamped to the map edges
                int left = 16 * mapViewX + 8 - Game.screenWidth / 2;
                int top = 16 * mapViewY + 8 - Game.screenHeight / 2;
                // With a 240-pixel-wide screen, tile column 2 gives 40 - 120 = -80, which is
                // clamped to 0. On a 50-column map the right limit is 800 - 240 = 560.
                int clampedLeft = Math.max(left, 0);
                int clampedTop = Math.max(top, 0);
                left = Math.min(clampedLeft, camera.getColumns() * 16 - Game.screenWidth);
                top = Math.min(clampedTop, camera.getRows() * 16 - Game.screenHeight);
                camera.scrollTo(left, top);
            }
            // Mode 1 and the pending action are set whether or not the view was moved. When the
            // flag is true the camera is not scrolled here.
            setCameraMode(1);
            setPendingAction(reader, wait);
        } else if (command.equals("setViewToEnemy")) {
            boolean wait = reader.readBoolean();
            int id = reader.readInt();
            Actor enemy = this.findSpriteById(id, enemies);
            if (enemy != null) {
                setFocus(enemy, reader, wait);
            } else {
                Game.addMessage("setViewToNpc id 错误：" + id);
            }
        } else if (command.equals("setViewToNpc")) {
            boolean scroll = reader.readBoolean();
            boolean wait = reader.readBoolean();
            int id = reader.readInt();
            Actor npc = this.findSpriteById(id, actorList);
            if (npc != null) {
                setFocus(npc, reader, wait);
                if (!scroll) {
                    this.focusActor(npc);
                }
            } else {
                Game.addMessage("setViewToNpc id 错误：" + id);
            }
        } else if (command.equals("setViewToPlayer")) {
            boolean wait = reader.readBoolean();
            this.setFocus(player, reader, wait);
        } else if (command.equals("setCameraSpeed")) {
            cameraSpeed = (byte) reader.readInt();
        } else if (command.equals("loadMap")) {
            this.startLevel(reader.readString(), reader);
        } else if (command.equals("clearMemory")) {
            Collision.stopScripts(reader);
            this.onDestroy();
        } else if (command.equals("saveRMS")) {
            int slot = reader.readInt();
            this.saveSlot(slot);
        } else if (command.equals("loadRMS")) {
            int slot = reader.readInt();
            // Running scripts are stopped before loading, just as clearMemory stops them before
            // onDestroy.
            Collision.stopScripts(reader);
            this.loadSave(slot);
        } else if (command.equals("isHaveRMS")) {
            int slot = reader.readInt();
            // Records are keyed "record1" followed by the slot number, so slot 2 checks
            // "record12".
            boolean exists = new Button().hasRecord(new StringBuffer().append("record1").append(slot).toString(), 1);
            reader.setBoolResult(exists);
        } else if (command.equals("setBlackScreen")) {
            // The end value is read raw and then rescaled, so 50 on a 640-pixel-high screen
            // becomes 100. The start value is not scaled, and the comparison below uses it as
            // read.
            blackScreenStart = (short) reader.readInt();
            blackScreenEnd = (short) reader.readInt();
            // scaled from a 320-pixel-high layout
            blackScreenEnd = (short) (Game.screenHeight * blackScreenEnd / 320);
            blackScreenOn = reader.readBoolean();
            if (blackScreenOn) {
                blackScreenTimer = 0;
            }
            blackScreenActive = true;
            // The reader is held in waitingScript and paused only when start and end differ; otherwise
            // the script keeps running.
            if (blackScreenEnd != blackScreenStart) {
                waitingScript = reader;
                reader.setDone(false);
            }
        } else if (command.equals("closeBlackScreen")) {
            blackScreenActive = false;
        } else if (command.equals("playFlash")) {
            int duration = reader.readInt();
            // The second value is parsed as hexadecimal, so "FF0000" gives 16711680. A string that
            // is not hex throws NumberFormatException.
            int color = Integer.parseInt(reader.readString(), 16);
            this.startFlash(duration, color);
        } else if (command.equals("tremorScreen")) {
            int duration = reader.readInt();
            int type = reader.readInt();
            this.setShake(type, 2, duration);
        } else if (command.equals("cycleTremor")) {
            int duration = reader.readInt();
            int rounds = reader.readInt();
            int interval = reader.readInt();
            this.startTremor(duration, rounds, interval);
        } else if (command.equals("mapToning")) {
            mapTone = (byte) reader.readInt();
        } else if (command.equals("setCamera")) {
            int bottomRow = reader.readInt();
            int rightCol = reader.readInt();
            // Bounds arrive in tiles and are kept in pixels, read as max y, max x, min y, then min
            // x.
            maxY = (short) (bottomRow * 16);
            maxX = (short) (rightCol * 16);
            minY = (short) (reader.readInt() * 16);
            minX = (short) (reader.readInt() * 16);
        } else if (command.equals("setCanMove")) {
            int bottomRow = reader.readInt();
            int rightCol = reader.readInt();
            int topRow = reader.readInt();
            this.setBounds(reader.readInt() * 16, topRow * 16, rightCol * 16, bottomRow * 16);
        } else if (command.equals("setHintSite")) {
            // Both coordinates land on the tile center, so tile 3 gives 56.
            this.hintX = (short) (reader.readInt() * 16 + 8);
            this.hintY = (short) (reader.readInt() * 16 + 8);
            this.hintSiteVisible = true;
            this.hintTimer = 20;
        } else if (command.equals("setContinuance")) {
            int lastRow = reader.readInt();
            int lastCol = reader.readInt();
            int firstRow = reader.readInt();
            int firstCol = reader.readInt();
            int cols = lastCol + 1 - firstCol;
            int rows = lastRow + 1 - firstRow;
            continuanceActive = true;
            // The rectangle is stored as {x, y, width, height} in pixels from inclusive tile
            // bounds, so columns 2 to 5 give x 32 and width 64.
            short[] rect = new short[]{(short) (firstCol * 16), (short) (firstRow * 16), (short) (cols * 16), (short) (rows * 16)};
            if (continuanceRects == null) {
                continuanceRects = new Vector();
            }
            continuanceRects.addElement(rect);
        } else if (command.equals("addGoods")) {
            int y = (reader.readInt() + 1) * 16;
            int x = reader.readInt() * 16 + 8;
            int itemId = reader.readInt();
            Enemy item = Enemy.createItem(reader.readInt(), itemId);
            item.setPosition(x, y);
            item.targetX = (short) x;
            item.targetY = (short) y;
            this.addDrop(item);
        } else if (command.equals("addFire")) {
            int lastRow = reader.readInt();
            int lastCol = reader.readInt();
            int firstRow = reader.readInt();
            int firstCol = reader.readInt();
            int cols = lastCol + 1 - firstCol;
            int rows = lastRow + 1 - firstRow;
            // This uses the same inclusive-rectangle conversion as setContinuance; fireWidth holds the
            // width and fireHeight the height, both in pixels.
            fireX = (short) (firstCol * 16);
            fireY = (short) (firstRow * 16);
            fireWidth = (short) (cols * 16);
            fireHeight = (short) (rows * 16);
            fireDamage = (byte) reader.readInt();
            this.spawnSkill(null, 10);
        } else if (command.equals("saveEvent")) {
            // save with the player moved to the given tile, then put the player back
            short savedX = player.posX;
            short savedY = player.posY;
            // Tile to pixel puts x at the tile's center and y at its bottom edge, so tile (3, 2)
            // gives (56, 48).
            player.posY = (short) ((reader.readInt() + 1) * 16);
            player.posX = (short) (reader.readInt() * 16 + 8);
            this.saveState();
            player.posX = savedX;
            player.posY = savedY;
        } else if (command.equals("removeEvent")) {
            eventSaved = false;
            Button.deleteRecord("event");
        } else if (command.equals("loadEvent")) {
            this.runEvent();
        } else if (command.equals("setWantTime")) {
            this.setCountdown(reader.readInt());
        } else if (command.equals("setNowCamera")) {
            // Bounds are narrowed to the rectangle visible right now.
            maxY = (short) (camera.getY() + Game.screenHeight);
            maxX = (short) (camera.getX() + Game.screenWidth);
            minY = (short) camera.getY();
            minX = (short) camera.getX();
        } else if (command.equals("setOldCamera")) {
            // Bounds widen back to the whole map in pixels.
            maxY = camera.pixelHeight;
            maxX = camera.pixelWidth;
            minY = 0;
            minX = 0;
        } else {
            return false;
        }
        return true;
    }

    // Player script commands; returns false if the command is not one of them.
    private boolean handlePlayerScript(DataReader reader, String command) {
        if (command.equals("initPlayer")) {
            player.loadActor();
        } else if (command.equals("drawPlayerState")) {
            canAttack = reader.readBoolean();
        } else if (command.equals("setPlayerCartoon")) {
            boolean wait = reader.readBoolean();
            int y = reader.readInt();
            int x = reader.readInt();
            int stepY = reader.readInt();
            int stepX = reader.readInt();
            // Only when the flag is set is the reader handed to moveTo.
            if (wait) {
                player.moveTo(10, stepX, stepY, x, y, reader);
            } else {
                player.moveTo(10, stepX, stepY, x, y, null);
            }
        } else if (command.equals("setPlayerTo")) {
            boolean scroll = reader.readBoolean();
            int dir = reader.readInt();
            int tileY = reader.readInt();
            this.placePlayerAtTile(reader.readInt(), tileY);
            // A negative direction leaves the player's facing unchanged.
            if (dir >= 0) {
                player.direction = (byte) dir;
                player.resetAction(true);
            }
            if (!scroll) {
                this.focusActor(player);
            }
        } else if (command.equals("getPlayerMapX")) {
            reader.setResult(player.getMapX());
        } else if (command.equals("getPlayerMapY")) {
            reader.setResult(player.getMapY());
        } else if (command.equals("getPlayerX")) {
            reader.setResult(player.posX);
        } else if (command.equals("getPlayerY")) {
            reader.setResult(player.posY);
        } else if (command.equals("setPlayerAction")) {
            int action = reader.readInt();
            player.playAction(action);
            // Status is reset to 0 after the action is set.
            player.changeAction(0);
        } else if (command.equals("setPlayerAlive")) {
            player.alive = reader.readBoolean();
        } else if (command.equals("setPlayerRoute")) {
            int dir = reader.readInt();
            boolean wait = reader.readBoolean();
            String path = reader.readString();
            // Every route command calls saveControl(false) before starting the route.
            this.saveControl(false);
            player.setRoute(reader, path, dir, wait, true);
        } else if (command.equals("setPlayerNoDirRoute")) {
            boolean wait = reader.readBoolean();
            String path = reader.readString();
            this.saveControl(false);
            // -1 is passed as the direction, and followDirection is turned off only after
            // startRoute has run.
            player.setRoute(reader, path, -1, wait, true);
            player.followDirection = false;
        } else if (command.equals("setPlayerAthwartR")) {
            int dir = reader.readInt();
            boolean wait = reader.readBoolean();
            String path = reader.readString();
            this.saveControl(false);
            player.setRoute(reader, path, dir, wait, false);
        } else if (command.equals("setPlayerLook")) {
            int frame = reader.readInt();
            int action = reader.readInt();
            this.setNpcLook(0, action, frame);
        } else if (command.equals("closePlayerLook")) {
            if (player != null) {
                player.setLook(null, 0, -1);
            }
        } else if (command.equals("setPlayerSpeed")) {
            int stepY = reader.readInt();
            int stepX = reader.readInt();
            player.setSpeed(stepX, stepY);
        } else if (command.equals("addPlayerSkill")) {
            activeSkill = new SkillEffect(this, player);
            activeSkill.load(13);
            player.changeAction(3);
            player.animStep = activeSkill.state;
            // Starting the skill, the quake and hiding objects happen only when the loaded skill
            // has an xLevel above 0. invincibleTicks is set to 20 either way.
            if (activeSkill.xLevel > 0) {
                player.startSkill(activeSkill.xLevel);
                this.setDim(true, -1728053248, false);
                this.setAllowAttacks(false);
                controlEnabled = false;
            }
            player.invincibleTicks = 20;
        } else if (command.equals("getPlayerHp")) {
            // This sets no result on the reader. It records the calling script's name, bumps
            // fightCount and stores the read value in playerHpPercent. As a byte, fightCount wraps to -128
            // after 127.
            fightScriptName = reader.scriptName;
            ++fightCount;
            playerHpPercent = (short) reader.readInt();
        } else if (command.equals("setPlayerDir")) {
            player.direction = (byte) reader.readInt();
            player.resetAction(true);
        } else if (command.equals("getPlayerDir")) {
            reader.setResult(player.direction);
        } else if (command.equals("setPlayerInv")) {
            player.invincible = reader.readBoolean();
        } else if (command.equals("getPlayerLevel")) {
            reader.setResult(player.level);
        } else if (command.equals("setPlayerLevel")) {
            player.levelUpTo(reader.readInt());
        } else if (command.equals("isPlayerTouch")) {
            reader.setBoolResult(playerTouched);
        } else if (command.equals("addPlayerHp")) {
            player.addHp(reader.readInt());
        } else if (command.equals("addPlayerMp")) {
            player.addSp(reader.readInt());
        } else {
            return false;
        }
        return true;
    }
  
  /**
   * Handles the enemy script commands. Arguments are read from the reader in the exact order the
   * script stores them, often y before x, so reordering any read shifts all later values.
   */
  private boolean handleEnemyCommand(DataReader data, String command)
  {
    if (command.equals("addEnemy"))
    {
      if (enemyDisabled) {
        return true;
      }
      boolean appear = data.readBoolean();
      int pose = data.readInt();
      int tileY = data.readInt();
      int tileX = data.readInt();
      int group = data.readInt();
      int enemyId = data.readInt();
      
      this.spawnMonster(enemyId, group, tileX, tileY, pose, appear);
    }
    else if (command.equals("setEnemyID"))
    {
      int table = data.readInt();
      int num = data.readInt();
      


      // Both tables have exactly two rows, so table must be 0 or 1. Each row is replaced, not
      // extended, so a repeated call drops the earlier entries.
      spawnChances[table] = new short[num];
      spawnEnemyIds[table] = new short[num];
      // Fills from the last slot down, and each pair is read as chance then item id. With num = 3,
      // the first pair read lands at index 2.
      for (int i = this.spawnEnemyIds[table].length - 1; i >= 0; i--)
      {
        spawnChances[table][i] = ((short)data.readInt());
        spawnEnemyIds[table][i] = ((short)data.readInt());
      }
      
    }
    else if (command.equals("addMoreEnemy"))
    {
      if (enemyDisabled) {
        return true;
      }
      boolean appear = data.readBoolean();
      int group = data.readInt();
      int enemyId = data.readInt();
      int num = data.readInt();
      
      for (int i = 0; i < num; i++)
      {
        int pose = data.readInt();
        int tileY = data.readInt();
        int tileX = data.readInt();
        
        this.spawnMonster(enemyId, group, tileX, tileY, pose, appear);
      }
    }
    else if (command.equals("removeEnemy"))
    {
      int id = data.readInt();
      // Walks backwards so removing an element does not shift an unvisited one into the current
      // index. Every enemy with a matching id is removed, not just the first.
      for (int i = enemies.size() - 1; i >= 0; i--)
      {
        Actor enemy = (Actor)enemies.elementAt(i);
        if (enemy.id == id) {
          removeEnemy(enemy);
        }
      }
    }
    else if (command.equals("setEnemyCartoon"))
    {
      boolean wait = data.readBoolean();
      int y = data.readInt();
      int x = data.readInt();
      int speedY = data.readInt();
      int speedX = data.readInt();
      int group = data.readInt();
      
      // With wait off, moveTo receives null instead of the reader.
      if (!wait) {
        data = null;
      }
      for (int i = enemies.size() - 1; i >= 0; i--)
      {
        Fighter enemy = (Fighter)enemies.elementAt(i);
        // Applies to every enemy whose groupId matches, not to a single id.
        if (enemy.groupId == group) {
          enemy.moveTo(10, speedX, speedY, x, y, data);
        }
      }
      
    }
    else if (command.equals("setEnemyAction"))
    {
      int action = data.readInt();
      int id = data.readInt();
      Fighter s = (Fighter)findSpriteById(id, enemies);
      if (s == null) {
        Game.addMessage("setEnemyAction wrong:" + id);
      } else {
        s.playAction(action);
        s.changeAction(0);
      }
    }
    else if (command.equals("setEnemyRoute"))
    {
      int dir = data.readInt();
      boolean wait = data.readBoolean();
      String path = data.readString();
      int id = data.readInt();
      Fighter enemy = findEnemyByGroup(id);
      if (enemy == null) {
        Game.addMessage("setEnemyRoute wrong:" + id);
      } else {
        enemy.setRoute(data, path, dir, wait, true);
      }
    } else if (command.equals("setEnemySpeed"))
    {
      int speedY = data.readInt();
      int speedX = data.readInt();
      int id = data.readInt();
      Fighter enemy = findEnemyByGroup(id);
      if (enemy == null) {
        Game.addMessage("setNpcSpeed id wrong:" + id);
      } else {
        enemy.stepX = ((byte)speedX);
        enemy.stepY = ((byte)speedY);
      }
    } else if (command.equals("setEnemyDir"))
    {
      int dir = data.readInt();
      int id = data.readInt();
      Fighter s = findEnemyByGroup(id);
      if (s == null) {
        Game.addMessage("setEnemyDir wrong:" + id);
      } else {
        s.direction = ((byte)dir);
        s.resetAction(true);
      }
    } else if (command.equals("setMissionEnemy"))
    {
      int type = data.readInt();
      int id = data.readInt();
      Fighter enemy = findEnemyByGroup(id);
      if (enemy == null) {
        Game.addMessage("setEnemy wrong:" + id);
      } else {
        enemy.setAlert(type);
      }
    }
    else if (command.equals("setRevivalEnemy"))
    {
      int revive = data.readInt();
      int id = data.readInt();
      Fighter enemy = findEnemyByGroup(id);
      if (enemy == null) {
        Game.addMessage("setEnemy wrong:" + id);
      } else {
        enemy.revivable = ((byte)revive);
      }
    } else if (command.equals("EnemyPlaySkill"))
    {
      int skillId = data.readInt();
      int enemyId = data.readInt();
      Fighter enemy = (Fighter)findSpriteById(enemyId, enemies);
      if (enemy == null) {
        Game.addMessage("enemyVector id null:" + enemyId);
      } else {
        enemy.changeAction(3);
        activeSkill = new SkillEffect(this, enemy);
        activeSkill.load(skillId);
        addEffect(activeSkill);
      }
    } else if (command.equals("setEnemyAi"))
    {
      int aiLevel = data.readInt();
      for (int i = enemies.size() - 1; i >= 0; i--) {
        ((Fighter)enemies.elementAt(i)).subLevel = ((byte)aiLevel);
      }
    }
    else if (command.equals("setEnemySite"))
    {
      int y = data.readInt();
      int x = data.readInt();
      int id = data.readInt();
      Fighter enemy = findEnemyByGroup(id);
      if (enemy == null) {
        Game.addMessage("setEnemy wrong:" + id);
      } else {
        // Tile to pixel: x is centred in its 16-pixel tile and y is placed on the tile's bottom
        // edge. Tile (3, 2) becomes (56, 48).
        enemy.setPosition(x * 16 + 8, (y + 1) * 16);
      }
    } else if (command.equals("setEnemyLook"))
    {
      int frame = data.readInt();
      int action = data.readInt();
      int id = data.readInt();
      this.setEnemyLook(id, action, frame);
    } else if (command.equals("closeEnemyLook"))
    {
      int id = data.readInt();
      Fighter enemy = findEnemyByGroup(id);
      if (enemy == null) {
        Game.addMessage("setEnemy wrong:" + id);
      } else {
        enemy.setLook(null, 0, -1);
      }
    } else if (command.equals("isHaveEnemy"))
    {
      int id = data.readInt();
      Fighter enemy = findEnemyByGroup(id);
      if (enemy == null)
      {
        data.setBoolResult(false);
        Game.addMessage("setEnemy wrong:" + id);
      }
      else {
        data.setBoolResult(true);
      }
    } else if (command.equals("hideEnemy"))
    {
      enemiesShown = false;
      spritesDirty = true;
    } else if (command.equals("showEnemy"))
    {
      enemiesShown = true;
      spritesDirty = true;
    }
    else if (command.equals("showMapEnemy")) {
      enemiesAwake = data.readBoolean();
      this.refreshEnemies();
    }
    else if (command.equals("getEnemyHp")) {
      fightScriptName = data.scriptName;
      // fightCount starts at -1, so the first counted command makes it 0. Being a byte, it wraps
      // past 127.
      fightCount = ((byte)(fightCount + 1));
      watchedHpPercent = ((short)data.readInt());
      watchedEnemyId = ((short)data.readInt());
      // The sign of the id picks the lookup. A positive value is an id searched in enemies; zero
      // or negative is negated and passed to findEnemyByGroup.
      if (watchedEnemyId > 0) {
        watchedEnemy = (Fighter)findSpriteById(watchedEnemyId, enemies);
      } else {
        watchedEnemy = findEnemyByGroup(-watchedEnemyId);
      }
      if (watchedEnemy != null) {
        // Multiplies before dividing so small percentages survive integer division. With maxHp 200
        // and watchedHpPercent 25, minHp is 50.
        watchedEnemy.minHp = ((short)(watchedEnemy.maxHp * watchedHpPercent / 100));
      }
    }
    else if (command.equals("getNowEnemyHp"))
    {
      short id = (short)data.readInt();
      Fighter target = null;
      if (id > 0) {
        target = (Fighter)findSpriteById(id, enemies);
      } else {
        target = findEnemyByGroup(-id);
      }
      if (target == null) {
        Game.addMessage("enemyVector id null:" + id);
      } else {
        // Integer percentage, truncated toward zero. With hp 30 and maxHp 120, the result is 25.
        data.setResult(target.hp * 100 / target.maxHp);
      }
    }
    else if (command.equals("getNowEnemyNum"))
    {
      data.setResult(enemies.size());
    }
    else if (command.equals("getEnemyNum"))
    {
      fightScriptName = data.scriptName;
      fightCount = ((byte)(fightCount + 1));
      enemyCountLimit = ((short)data.readInt());
      watchedEnemyId = ((short)data.readInt());
      // Negative targets are clamped to zero.
      if (enemyCountLimit < 0) {
        enemyCountLimit = 0;
      }
    }
    else if (command.equals("minusEnemyHp"))
    {
      int p = data.readInt();
      // A value of exactly 100 empties the list instead of subtracting hp, and the sprites are
      // rebuilt from what remains.
      if (p == 100)
      {
        enemies.removeAllElements();
        rebuildSprites(enemiesShown);
      }
      else {
        int size = enemies.size();
        for (int i = 0; i < size; i++) {
          Fighter target = (Fighter)enemies.elementAt(i);
          if ((target != null) && (!isOffScreen(target))) {
            // Removes p percent of each fighter's own maxHp, truncated. With maxHp 150 and p 20,
            // that is 30. Fighters for which isOffScreen holds are left untouched.
            target.addHp(-target.maxHp * p / 100);
          }
        }
      }
    }
    else if (command.equals("addEnemyHp"))
    {
      int p = data.readInt();
      int enemyId = data.readInt();
      Fighter target = (Fighter)findSpriteById(enemyId, enemies);
      if (target == null) {
        Game.addMessage("enemyVector id null:" + enemyId);
      } else {
        target.addHp(target.maxHp * p / 100);
      }
      
    } else if (command.equals("addEnemyAttack"))
    {
      int p = data.readInt();
      int enemyId = data.readInt();
      Fighter target = (Fighter)findSpriteById(enemyId, enemies);
      if (target == null) {
        Game.addMessage("enemyVector id null:" + enemyId);
      } else {
        // Grows by p percent of the current attack, so repeated calls compound. With attack 45 and
        // p 10, the new value is 49.
        target.attackPower += target.attackPower * p / 100;
      }
      
    } else if (command.equals("setEnemyInv"))
    {
      int enemyId = data.readInt();
      Fighter target = (Fighter)findSpriteById(enemyId, enemies);
      if (target == null) {
        Game.addMessage("enemyVector id null:" + enemyId);
      } else {
        target.invincible = data.readBoolean();
      }
      
    }
    else if (command.equals("clearEnemy"))
    {
      int kind = data.readInt();
      // Kind 0 clears every enemy. Any other kind removes only matching fighters, walking
      // backwards for the same index-shift reason as above.
      if (kind == 0) {
        enemies.removeAllElements(); } else {
        for (int i = enemies.size() - 1; i >= 0; i--) {
          if (((Fighter)enemies.elementAt(i)).kind == kind) {
            enemies.removeElementAt(i);
          }
        }
        // Kind 2 also discards every bullet.
        if (kind == 2) {
          bulletList.removeAllElements();
        }
      }
      // Set on every clearEnemy path, including when nothing matched.
      spritesDirty = true;
    }
    else if (command.equals("setEnemyMoveTo"))
    {
      int y = data.readInt();
      int x = data.readInt();
      int id = data.readInt();
      Fighter enemy = findEnemyByGroup(id);
      if (enemy == null) {
        Game.addMessage("Enemy wrong:" + id);
      } else {
        enemy.moveTo(40, x, y, data);
      }
    }
    else if (command.equals("setEnemyInjure"))
    {
      int id = data.readInt();
      Fighter enemy = findEnemyByGroup(id);
      if (enemy == null) {
        Game.addMessage("Enemy wrong:" + id);
      } else {
        enemy.changeAction(4);
        enemy.startCharge();
      }
    } else {
      // Unknown commands return false so the caller can offer them to another handler. Every
      // handled command returns true.
      return false;
    }
    return true;
  }
  
  private boolean handleNpcCommand(DataReader data, String command)
  {
    if (command.equals("addNpc")) {
      int type = data.readInt();
      int tileY = data.readInt();
      int tileX = data.readInt();
      String name = data.readString();
      String image = data.readString();
      String sprite = data.readString();
      int id = data.readInt();
      spawnNpc(id, tileX * 16 + 8, (tileY + 1) * 16, name, sprite, image, type);
    }
    
    else if (command.equals("addTSNpc")) {
      int layout = data.readInt();
      int action = data.readInt();
      int y = data.readInt();
      int x = data.readInt();
      String name = data.readString();
      String image = data.readString();
      String sprite = data.readString();
      int id = data.readInt();
      Npc2 npc = new Npc2(this);
      npc.id = ((short)id);
      npc.setPosition(x, y);
      npc.setName(name);
      npc.sprite = ResourceLoader.loadSprite(sprite, image, 
        Collision.spriteFlags);
      short[] bounds = npc.sprite.getBounds();
      if (bounds != null)
      {
        // Collision takes the sprite's size entries 2 and 3, and only when getBounds returns an
        // array.
        npc.width = bounds[2];
        npc.height = bounds[3];
      }
      npc.playAction(action);
      // Layout is switched on unless the value read first is -1, as in setNpcLayout.
      if (layout != -1) {
        npc.layoutOn = true;
        npc.layoutIndex = ((short)layout);
      }
      addCharacter(npc);
    }
    else if (command.equals("removeNpc"))
    {
      int id = data.readInt();
      Actor s = findSpriteById(id, actorList);
      if (s != null) {
        removeNpc(s);
      }
    } else if (command.equals("getNpcId"))
    {
      data.setResult(currentNpcId);
    }
    else if (command.equals("setNpcAction"))
    {
      int action = data.readInt();
      int id = data.readInt();
      Npc2 s = (Npc2)findSpriteById(id, actorList);
      if (s == null) {
        Game.addMessage("setNpcAction wrong:" + id);
      } else {
        s.playAction(action);
        s.changeAction(0);
      }
    }
    else if (command.equals("setNpcCartoon"))
    {
      boolean wait = data.readBoolean();
      int y = data.readInt();
      int x = data.readInt();
      int speedY = data.readInt();
      int speedX = data.readInt();
      int id = data.readInt();
      Npc2 s = (Npc2)findSpriteById(id, actorList);
      if (s == null) {
        Game.addMessage("setNpcCartoon wrong:" + id);
      } else {
        if (!wait) {
          data = null;
        }
        s.moveTo(10, speedX, speedY, x, y, data);
      }
    }
    else if (command.equals("setNpcRoute"))
    {
      int dir = data.readInt();
      boolean wait = data.readBoolean();
      String path = data.readString();
      int id = data.readInt();
      Npc2 s = (Npc2)findSpriteById(id, actorList);
      if (s == null) {
        Game.addMessage("setNpcRoute wrong:" + id);
      } else {
        s.setRoute(data, path, dir, wait, true);
      }
    }
    else if (command.equals("setNpcAthwartR"))
    {
      int dir = data.readInt();
      boolean wait = data.readBoolean();
      String path = data.readString();
      int id = data.readInt();
      Npc2 s = (Npc2)findSpriteById(id, actorList);
      if (s == null) {
        Game.addMessage("setNpcRoute wrong:" + id);
      } else {
        s.setRoute(data, path, dir, wait, false);
      }
    }
    else if (command.equals("addNpcSaunter"))
    {
      int n = data.readInt();
      byte[] points = new byte[n];
      for (int i = 0; i < n; i++)
        points[i] = ((byte)data.readInt());
      int pause = data.readInt();
      String script = data.readString();
      int id = data.readInt();
      Npc2 s = (Npc2)findSpriteById(id, actorList);
      if (s == null) {
        Game.addMessage("setNpcSaunter wrong:" + id);
      } else {
        s.setSaunter(script, pause, points);
      }
    }
    else if (command.equals("addNpcEffect"))
    {
      int layer = data.readInt();
      int id = data.readInt();
      Npc2 s;
      // An id of 0 targets the player rather than an entry in actorList.
      if (id == 0) {
        s = player;
      } else
        s = (Npc2)findSpriteById(id, actorList);
      if (s != null)
        addExplosion(s, layer);
    }
    else if (command.equals("setNpcCue"))
    {
      boolean remove = data.readBoolean();
      int action = data.readInt();
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc != null) {
        // True removes the bubble. False attaches the loaded sprite pair playing the given
        // action.
        if (remove) { npc.setBubble(null, 0);
        } else {
          npc.setBubble(ResourceLoader.loadSprite("/tanhao.sprite", 
            "/tanhao.png"), action);
        }
      }
    } else if (command.equals("NpcPlaySkill"))
    {
      int skillId = data.readInt();
      int npcId = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(npcId, actorList);
      if (npc == null) {
        Game.addMessage("normalNpcVector id null:" + npcId);
      } else {
        activeSkill = new SkillEffect(this, npc);
        activeSkill.load(skillId);
        addEffect(activeSkill);
      }
    } else if (command.equals("setNpcSite"))
    {
      int y = data.readInt();
      int x = data.readInt();
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc != null) {
        // Same tile-to-pixel rule as setEnemySite: centred horizontally, bottom edge vertically.
        npc.setPosition(x * 16 + 8, (y + 1) * 16);
      }
    }
    else if (command.equals("setNpcPixelSite"))
    {
      int dir = data.readInt();
      int y = data.readInt();
      int x = data.readInt();
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc != null) {
        // Unlike setNpcSite, these values are raw pixels with no tile conversion.
        npc.setPosition(x, y);
        npc.direction = ((byte)dir);
        npc.resetAction(true);
      }
      
    }
    else if (command.equals("setNpcSiteDir"))
    {
      int dir = data.readInt();
      int tileY = data.readInt();
      int tileX = data.readInt();
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc != null) {
        npc.setPosition(tileX * 16 + 8, (tileY + 1) * 16);
        npc.direction = ((byte)dir);
        npc.resetAction(true);
      }
      
    }
    else if (command.equals("setNpcAlive"))
    {
      boolean isAlive = data.readBoolean();
      int npcId = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(npcId, actorList);
      if (npc != null) {
        npc.alive = isAlive;
      }
    }
    else if (command.equals("setNpcLook"))
    {
      int frame = data.readInt();
      int action = data.readInt();
      int id = data.readInt();
      this.setNpcLook(id, action, frame);
    }
    else if (command.equals("closeNpcLook"))
    {
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc == null) {
        Game.addMessage("closeNpcLook id wrong:" + id);
      } else {
        npc.setLook(null, 0, -1);
      }
    }
    else if (command.equals("setNpcFlash"))
    {
      boolean on = data.readBoolean();
      int ticks = data.readInt();
      int id = data.readInt();
      Npc2 s = (Npc2)findSpriteById(id, actorList);
      if (s == null) {
        Game.addMessage("setNpcAction wrong:" + id);
      } else {
        s.flash(ticks, on);
      }
    }
    else if (command.equals("setNpcSpeed"))
    {
      int speedY = data.readInt();
      int speedX = data.readInt();
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc == null) {
        Game.addMessage("setNpcSpeed id wrong:" + id);
      } else {
        npc.stepX = ((byte)speedX);
        npc.stepY = ((byte)speedY);
      }
    }
    else if (command.equals("setNpcDir"))
    {
      int dir = data.readInt();
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc == null) {
        Game.addMessage("setNpcDir wrong:" + id);
      } else {
        npc.direction = ((byte)dir);
        npc.resetAction(true);
      }
    }
    else if (command.equals("setNpcLayout"))
    {
      int layout = data.readInt();
      int npcId = data.readInt();
      Npc2 s = (Npc2)findSpriteById(npcId, actorList);
      if (s != null) {
        // -1 turns layout off. Any other value becomes the layout index.
        if (layout == -1) {
          s.layoutOn = false;
        } else {
          s.layoutOn = true;
          s.layoutIndex = ((short)layout);
        }
      }
    } else {
      // setNpcCollision is the last recognised command. Anything else is reported as unhandled.
      if (!command.equals("setNpcCollision")) {
        return false;
      }
      int height = data.readInt();
      int width = data.readInt();
      int npcId = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(npcId, actorList);
      if (npc != null) {
        npc.width = ((short)width);
        npc.height = ((short)height);
      }
    }
    return true;
  }
  
  private boolean handleMissionCommand(DataReader data, String command)
  {
    // sceneInfo is read before sceneName, and both replace the current values.
    if (command.equals("addMission"))
    {
      sceneInfo = data.readString();
      sceneName = data.readString();
    }
    else {
      return false;
    }
    return true;
  }
  
  /**
   * Zero stops the timed state. Any other value starts it with that duration. The timer restarts
   * from 0 either way.
   */
  private void setCountdown(int duration)
  {
    if (duration == 0)
    {
      countdownSeconds = 0;
      countdownActive = false;
      countdownTimer = 0;
    } else {
      countdownSeconds = ((short)duration);
      countdownActive = true;
      countdownTimer = 0;
    }
  }
  
  private void spawnNpc(int id, int x, int y, String name, String sprite, String image, int type)
  {
    Npc2 npc = new Npc2(this);
    npc.id = ((short)id);
    npc.homeX = ((short)x);
    npc.homeY = ((short)y);
    npc.setPosition(npc.homeX, npc.homeY);
    npc.setName(name);
    npc.sprite = ResourceLoader.loadSprite(sprite, image, 
      Collision.spriteFlags);
    // The low two bits of type give the facing. Types below 4 only set that facing. Types 4 and up
    // also play type as an action, so type 6 faces 2 and plays action 6.
    npc.direction = ((byte)(type % 4));
    if (type < 4) {
      npc.resetAction(true);
    } else {
      npc.playAction(type);
      npc.changeAction(0);
    }
    // A fixed collision box that does not depend on the sprite's own size.
    npc.width = 20;
    npc.height = 10;
    addCharacter(npc);
  }
  
  private void startTremor(int duration, int rounds, int interval)
  {
    // The flash timer restarts before the shake begins.
    tremorTimer = 0;
    setShake(1, 2, duration);
    remainingRounds = ((short)rounds);
    // tremorRounds starts equal to the remaining round count.
    tremorRounds = remainingRounds;
    tremorInterval = ((byte)interval);
  }


    private void spawnObject(int type, int id, String sprite, String image, String script, int x, int y, int action, int sortY) {
        Npc obj = new Npc(this, id);
        obj.type = (byte) type;
        obj.setPosition(x, y);
        obj.scriptName = script;
        obj.sprite = ResourceLoader.loadSprite(sprite,image, Collision.spriteFlags);
        obj.playAction(action);
        short bounds[] = obj.sprite.getBounds();
        if (bounds != null) {
            obj.width = bounds[2];
            obj.height = bounds[3];
        }
        // The object keeps sortY, the y used for the draw order, only when it differs from y.
        if (sortY!=y) {
            obj.useSortY = true;
            obj.sortY = (short) sortY;
        }

        switch(type) {
        case 0: case 2:

            int label = getBoxLabel(id);
            if (label == 0) {
                obj.playAction(0);
            } else if (label == 1) {

                obj.playAction(1);
            } else {
                // any other label: the object is not added
                return;
            }

            break;
        case 6:
            obj.id = 1000;
            // The byte cast wraps values above 127. For example, 200 becomes -56, and
            // updateObjects then removes the object after the first finished run.
            obj.life = (byte) id;
            break;
        }

        addObject(obj);
    }

    /* Spawn a monster at a tile position */
    private void spawnMonster(int enemyId, int group, int tileX, int tileY, int pose, boolean appear) {
        Fighter actor = new Fighter(this);
        actor.loadEnemy(enemyId);
        actor.groupId = (byte) group;
        actor.revivable = 0;
        // Tile positions are 16 pixels. x is the tile's horizontal centre and y its bottom edge,
        // so tileX 2 and tileY 3 give (40, 64).
        actor.homeX = (short) (tileX*16 + 8);
        actor.homeY = (short) ((tileY+1)*16);
        actor.setPosition(actor.homeX, actor.homeY);
        // pose % 4 maps onto DIR_UP to DIR_RIGHT, which runEscape reads from facing.
        actor.direction = (byte) (pose % 4);
        // below 4 only the facing is used, otherwise the value is a frame
        if (appear) {
            // appear takes precedence over both uses of pose, but facing has already been set
            // from it.
            actor.startCast();
        } else if (pose < 4) {
            actor.setEnabled(true);
        } else {
            actor.sprite.setFrame(pose);
        }

        addEnemy(actor);
    }

    private Fighter findEnemyByGroup(int group) {
        Fighter enemy;
        // Searching from the end returns the most recently added enemy with that groupId, or
        // null when none matches.
        for (int i = GameScene.enemies.size()-1; i >= 0; i--) {
            enemy = (Fighter) GameScene.enemies.elementAt(i);
            if (enemy.groupId == group) {
                return enemy;
            }
        }

        return null;
    }

    private void spawnArrow(int kind, int y, int x) {
        Actor arrow = new Actor(this);
        arrow.setPosition(x, y);
        arrow.sprite = ResourceLoader.loadSprite("/arrow","/arrow");
        arrow.id = (short) kind;
        arrow.playAction(kind);
        arrow.useSortY = true;
        arrow.sortY = 0;

        addArrowActor(arrow);
    }

    public void startLevel(String name, DataReader script) {
        levelName = name;
        setGameState(0);

        this.mode = 1;
        EffectScene.dirty = true;
        if (Game.containsLayer(Game.noteScene)) {
            Game.noteScene.resetState();
        }
        Game.clearLayers();

        // After clearing, this scene is the only layer added here.
        Game.addLayerFront(this);

        this.loadingScript = script;
        // loadingScript is stopped, not dropped, so it can be resumed later.
        if (loadingScript != null) {
        loadingScript.setDone(false);
    }
    }

    public static void setMusic(int index) {
    }

    public static void placeItem(Enemy item, boolean used) {
    }

     public void setNpcLook(int id, int action, int frame) {
         Npc2 npc;
         // Id 0 addresses the player; other values are looked up in actorList. Action -1 removes
         // the overlay sprite.
         if (id==0) {
             npc = player;
         } else {
              npc = (Npc2) findSpriteById(id, actorList);
         }
         if (npc != null) {
              if (action == -1) {
                   npc.setLook(null, 0, 0);
              } else {
                   npc.setLook(ResourceLoader.loadSprite("/look.sprite", "/look.png"), action, frame);
              }
        }
    }

    public void setEnemyLook(int group, int action, int frame) {
        Fighter enemy = null;

        for (int i = enemies.size()-1; i >= 0; i--) {
           enemy = (Fighter) enemies.elementAt(i);
           if (enemy.groupId != group) {
                continue;
           }

            if (action == -1) {
                enemy.setLook(null, 0, 0);
            } else {
                   {
                        enemy.setLook(ResourceLoader.loadSprite("/look.sprite","/look.png"), action, frame);
                   }
            }

            // Only the most recently added matching enemy is updated.
            break;
        }
    }


    public static void removeNpc(Actor actor) {
        actorList.removeElement(actor);
        spritesDirty = true;
    }

    public static void removeObject(Npc actor) {
        objectList.removeElement(actor);
        spritesDirty = true;
    }

    /* Remove an enemy, unloading its sprite for kind 3 */
    public static void removeEnemy(Actor actor) {
        if (actor == null) {
        return;
    }
        // Every actor passed here must be a Fighter. For kind 3 the sprite is unloaded by name
        // before the enemy leaves the list.
        Fighter enemy = (Fighter) actor;

        if (enemy.kind == 3) {

            ResourceLoader.unloadSprite(actor.sprite.sheetName);
            switch(enemy.subLevel) {
            default:
                break;
            }
        }

        enemies.removeElement(actor);
        spritesDirty = true;
    }

    /* Store the id once */
     public static void addSpriteId(int id) {
         for (int j = spriteIds.size() - 1; j >= 0; j--) {
            // Ids are stored as decimal strings, so the duplicate test compares string forms.
            if (((String) spriteIds.elementAt(j)).equals(id + "")) {
                return;
            }
        }

        spriteIds.addElement(id + "");
    }

     public static void clearLevelObjects() {
        actorList.removeAllElements();
        objectList.removeAllElements();
        // With enemyDisabled set, enemies survive a level clear, and resetAll also keeps the
        // continuance rectangles.
        if (!enemyDisabled) {
            enemies.removeAllElements();
        }
        arrows.removeAllElements();

        scriptTiles.removeAllElements();

        overlayList.removeAllElements();
        groundItems.removeAllElements();

        effects.removeAllElements();

        bulletList.removeAllElements();

        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                // Sprites on layer 3 survive a level clear.
                if (sprites[i] != null && sprites[i].layer != 3) {
                    sprites[i] = null;
                }
            }
        }

        currentMap = null;
        objectScript = null;
        tileScript = null;
        markerTouched = false;
        focusTarget = null;
        lastHitEnemy = null;
        playingEffects = null;
        talkingNpc = null;
    }

     public static void resetAll() {
        clearLevelObjects();
        endSmallGame();

         frameCount = 0;

        setBounds(0, 0, 0, 0);
        allowAttacks = true;
        mapCanFly = true;
        cameraSpeed = 10;
        Fighter.rewardMultiplier = 1;
        Enemy.canUse = true;

        watchedHpPercent = -1;
        enemyCountLimit = -1;
        watchedEnemyId  = 0;
        watchedEnemy = null;
        playerHpPercent = -1;
         fightCount = -1;

        messageList = new Vector();

         blackScreenActive = false;
        flashActive = false;
        canAttack = true;

        smallGameOn = false;
         canSave = true;

         fireDamage = 0;
         bossSprite = null;

        numberCodes = null;

        ResourceLoader.clearAll();

        ResourceLoader.clearSprites();
        ResourceLoader.clearScripts();

        Enemy.resetDatabases();

        Fighter.enemyDb = null;
        SkillEffect.skillDb = null;

            if (!enemyDisabled) {
            continuanceActive = false;
            continuanceRects = null;
        }

        buildingWaitScript = null;
         repetitionOn = false;

        resetState();

        GameScene.activeSkill = null;
    }

    public void onDestroy() {
        setGameState(2);
        mode = 1;
         gameState = 0;
        // The camera is reset before the reference is dropped. sprites is nulled before resetAll,
        // so the sprite loop in clearLevelObjects is skipped.
        if (camera != null) {
            camera.release();
            camera = null;
        }

        GameScene.sprites = null;
        GameScene.cameraTarget = null;

        resetAll();
    }

    public static void setShake(int mode, int amount, int duration) {
        // a running shake is only replaced by status 0
        if (GameScene.shakeType == 0 || mode == 0) {
            GameScene.shakeType = (byte) mode;
            GameScene.shakeAmount = (byte) amount;
            shakeTimer = duration;
            GameScene.shakeDuration = (short) shakeTimer;

            // Restarting the frame counter aligns the parity patterns in applyShake and its
            // first-frame doubling with the new shake.
            frameCount = 0;
        }
    }

    public void tickWorld() {
         frameCount++;
         if (!snapshotShown && !noMapFlag && !curtainActive) {
             scrollToTarget();
             // four points around the player: above, below, left, right
             for (short i = 0; i < playerSidePoints.length; i++) {
                 // With the player at (100, 50) the points are (100, 26), (100, 74), (70, 50) and
                 // (130, 50).
                 playerSidePoints[i][0] = (short) (player.posX + (i < 2 ? 0 : 1) * (i==DIR_LEFT ? -1:1) * 30);
                 playerSidePoints[i][1] = (short) (player.posY + (i < 2 ? 1 : 0) * (i==DIR_UP ? -1:1) * 24);

             }
             checkLowHealth();
             updatePassiveSkills();

             if (camera != null) {
                 applyShake();
             }

             if (sprites != null) {
                 updateActors();
             }
             if (smallGameOn && controlEnabled) {
                 updateSpawning();
             }

             applyAutoHeal();
             runEscape();

             checkHitBoxes();

             updateCombat();

             checkFightConditions();

             updateEffects();
             updateDrops();
             updateObjects();

             updateNothing();
         }
    }

     private void updatePassiveSkills() {

         if (playerCanAttack) {
             depth++;
         }
         for (int i = 0; i < MenuCanvas.skillNodes.length; i++) {
             if (MenuCanvas.skillNodes[i] != null && MenuCanvas.skillNodes[i].type > 0 && MenuCanvas.skillNodes[i].amountPerLevel > 0) {
                 if (MenuCanvas.skillNodes[i].looping) {
                     MenuCanvas.skillNodes[i].phase++;
                     // For type 4 the period is multiplied by amountPerLevel, so period 10 and amountPerLevel 3
                     // give 30. phase must exceed the period, so a looping slot fires once every
                     // period + 1 ticks.
                     int period = (MenuCanvas.skillNodes[i].type == 4 ? ((int)MenuCanvas.skillNodes[i].period)*MenuCanvas.skillNodes[i].amountPerLevel : (int)MenuCanvas.skillNodes[i].period);
                     if (MenuCanvas.skillNodes[i].phase > period) {
                         MenuCanvas.skillNodes[i].phase = 0;
                         MenuCanvas.skillNodes[i].trigger(player, false);
                         // A looping trigger also clears the counter its watchedCounter names. Slots
                         // with watchedCounter 50, 51 and 52 use depth, comboCount and missCount
                         // respectively.
                         switch (MenuCanvas.skillNodes[i].watchedCounter) {
                         case 50:
                             depth = 0;
                             break;
                         case 51:
                             comboCount = 0;
                             break;
                         case 52:
                             missCount = 0;
                             break;

                         }
                     }
                 } else {
                     switch (MenuCanvas.skillNodes[i].watchedCounter) {
                     case 50:
                          // Threshold slots fire only when the counter is strictly above the
                          // threshold, and then restart it. depth grows only while playerCanAttack is
                          // set.
                          if (depth > MenuCanvas.skillNodes[i].threshold) {
                              MenuCanvas.skillNodes[i].trigger(player, true);
                              depth = 0;
                          }
                    break;
                     case 51:
                          if (comboCount > MenuCanvas.skillNodes[i].threshold) {
                              MenuCanvas.skillNodes[i].trigger(player, true);
                              comboCount = 0;
                          }
                    break;
                     case 52:
                          if (missCount > MenuCanvas.skillNodes[i].threshold) {
                              MenuCanvas.skillNodes[i].trigger(player, true);
                              missCount = 0;
                          }
                    break;

                 }
         }
    }
         }

     }

    private void applyAutoHeal() {
        // Refill hp and sp to their maximum once they fall to half
        if (autoHeal) {
            // Integer division rounds down, so a maxHp of 99 refills at 49 hp or less.
            if (player.hp <= player.maxHp / 2) {
                 player.hp = player.maxHp;
         }
            if (player.currentSp <= player.maxSp / 2) {
                 player.currentSp = player.maxSp;
         }
    }
    }

    private void checkHitBoxes() {
        if (continuanceActive) {
        int count = continuanceRects.size();
        short[] rect;
         for (int i = 0; i < count; i++) {
             rect = (short[]) continuanceRects.elementAt(i);
             // The player is tested as a 1×1 point. Clearing hittable means no further hit lands
             // until hittable is set again.
             if (player.hittable && Collision.overlaps(player.posX, player.posY, 1, 1, rect[0],rect[1], rect[2], rect[3])) {
                 // Mark player as hit
                 player.addHp(-1);
                 player.addPopup(-1, false);

                player.invincibleTicks = 5;
                player.hittable = false;

                if (player.hp <= 0) {
                 player.deathTimer = 5;
                }
            }
         }
        }

    }

    private void runEscape() {
        if (escapeMode && gameState == 1 && !controlEnabled) {
         byte step[] = {
             1, 2, 3, 4, 5, 6
         };

         // escapeStep indexes step and must stay within 0–5. Each tick moves the player
         // step[escapeStep] pixels and then decrements, so starting at 3 moves 4, 3 and 2 pixels,
         // 9 in all. step[0] is never used.
         if (escapeStep > 0) {
                switch (player.direction) {
            case DIR_UP:
                moveActor(player, 0, -step[escapeStep], false);
                break;
            case DIR_DOWN:
                moveActor(player, 0, step[escapeStep], false);
                break;
            case DIR_LEFT:
                moveActor(player, -step[escapeStep], 0, false);
                 break;
            case DIR_RIGHT:
                moveActor(player, step[escapeStep], 0, false);
                 break;
            default: break;
                }
                escapeStep--;
         } else {
                // Setting controlEnabled ends the escape, because the outer test requires !controlEnabled.
                controlEnabled = true;
         }
       }

    }

    private void updateActors() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].active) {
                sprites[i].update();
            }
        }

        for (int i = arrows.size()-1; i >= 0; i--) {
            ((Actor) arrows.elementAt(i)).update();
        }
    }

     private void checkLowHealth() {
        // Auto-use a matching item once hp or sp falls to a fifth
        Enemy.autoRevert = true;
        if (Enemy.autoRevert) {
             boolean low = false;
             int itemId = -1;
             // hp is checked before sp, so only one of item ids 8 or 9 is looked for per tick. Item
             // id 10 matches either. With maxHp 100 the hp check holds at 20 or less.
             if (player.hp <= player.maxHp / 5) {
                 low = true;
                 itemId = 8;
            } else if (player.currentSp <= player.maxSp / 5) {
                 low = true;
                 itemId = 9;
             }

             if (low) {
                 for (int i = 0; i < quickSlotItems.length; i++) {
                     // useItem is applied before the stock is reduced. Each slot whose item was
                     // used takes one removal, and a slot is cleared when its count reaches 0.
                     if (quickSlotItems[i] != null && (quickSlotItems[i].itemId == itemId || quickSlotItems[i].itemId == 10) && Enemy.useItem(player, quickSlotItems[i])) {
                         for (int j = 0; j < Enemy.inventory[4].length; j++) {
                             if (Enemy.inventory[4][j] != null && Enemy.inventory[4][j] == quickSlotItems[i]) {
                                 Enemy.removeItem(4, j, 1);
                                 if (quickSlotItems[i].count <= 0) {
                                    clearItemSlot(i);
                                }
                                 break;
                            }
        }
                     }
                 }
             }

        }
    }

    private void updateNothing() {
    }

     public void runRepetitionScript(boolean result) {
         repetitionOn = false;
        // repetitionScript must be set before a game over is reported.
        repetitionScript.runLabel("over");
    }

     public void returnToMenu(boolean buttonIndex) {
        // The state is reset before the menu is shown.
        gameState = 0;
        Game.getInstance().showMenu();
    }

    private void updateObjects() {
    int size = objectList.size();
    Npc obj;
        // The loop runs backwards because removeObject deletes from objectList while it is
        // being walked.
        for (int i = size - 1; i >= 0; i--) {
            obj = (Npc) objectList.elementAt(i);
             if (obj != null) {
                 switch (obj.type) {

                 case 2:
                     if (obj.hits >= 0) {
                         if (!isOffScreen(obj)) {
                             if (player.effectSprite != null && Collision.hitTest(player.effectSprite, obj.sprite, 1, 1)) {
                                 obj.hits--;

                                 addExplosion(obj, 1);
                             }
                         }
                     } else {
                    // Explode, then run its pose and remove it
                    obj.playAction(1);

                    if (obj.sprite.isFinished()) {
                        boxId = obj.id;
                        openedBox = obj;
                        objectScript = ResourceLoader.loadScript(obj.scriptName);
                        if (objectScript != null) {
                            enterScriptState();
                            objectScript.runLabel("main");
                        }
                        removeObject(obj);
                    }
                    } 

                     break;
                    case 5:
                        // Taking the smaller of speed and remaining distance stops the object
                        // exactly on the target. With speedX 4 and 3 pixels left it moves 3.
                        int dx = Math.min(obj.speedX, Math.abs(obj.posX - obj.targetX));
                        int dy = Math.min(obj.speedY, Math.abs(obj.posY - obj.targetY));

                        if (obj.posX < obj.targetX) {
                            obj.posX += dx;
                        } else if (obj.posX > obj.targetX) {
                            obj.posX -= dx;
                        }
                        if (obj.posY < obj.targetY) {
                            obj.posY += dy;
                        } else if (obj.posY > obj.targetY) {
                            obj.posY -= dy;
                        }

                        if (obj.posX == obj.targetX && obj.posY == obj.targetY) {
                            if (buildingWaitScript != null) {
                                buildingWaitScript.setDone(true);
                                buildingWaitScript = null; // prevent multiple openings
                            }
                            // Type 0 has no case here, so an arrived object is no longer
                            // updated.
                            obj.type = 0;
                        }
                        break;
                    case 6: {
                        // life counts completed runs of the sprite, not frames. For type 6 it
                        // comes from id in spawnObject.
                        if (obj.sprite.justFinished()) {
                            obj.life--;
                            if (obj.life <= 0) {
                                removeObject(obj);
                            }
                        }
                        break;
                    }
                    case 7: {
                        if (obj.life > 0) {
                            obj.life--;
                            if (obj.life <= 0) {
                                obj.active = true;
                            }
                        }
                        break;
                    }
                    case 9:
                    case 10: {
                         int frame = obj.sprite.getFrame();
                        // Frames 0–3 are resting variants. A hit switches to the matching
                        // animation 8–11, and the final hit to 12–15. After the played animation
                        // finishes, an object with hits below 0 is removed and any other goes
                        // back to a variant in 0–3.
                        if (frame < 4) {
                    if (obj.type == 10) {
                        if (!isOffScreen(obj)) {
                            if (Collision.hitTest(player.effectSprite, obj.sprite, 1, 1)) {
                                obj.hits--;
                                addExplosion(obj, 1);
                                if (obj.hits < 0) {
                                     obj.playAction((frame % 4) + 12);
                                    } else {
                                    obj.playAction((frame % 4) + 8);

                                }
                            }
                        }

                    }

                        } else if (obj.sprite.isFinished()) {
                         if (obj.hits < 0) {
                          removeObject(obj);
                         } else {
                        obj.playAction(frame % 4);
                    }
                        }

                     break;
                    }
        }

            }
         }
    }

    private void checkFightConditions() {
        // No condition is checked while activeSkill is set.
        if (activeSkill != null) {
            return;
        }

        boolean met = false;

        if (enemyCountLimit != -1) {
            int size = enemies.size();
            int count = 0;

            // A positive watchedEnemyId counts active enemies whose id equals it. A negative one
            // counts those whose groupId equals its negation, and 0 counts every active enemy.
            // With enemyCountLimit 0 the condition holds once none remain.
            if (watchedEnemyId > 0) {
                Fighter enemy;
                for (int i = size-1; i >= 0; i--) {
                   enemy = (Fighter) enemies.elementAt(i);
                    if (enemy.active) {
                         if (enemy.id == watchedEnemyId) {
                             count++;
                         }
                }
                }

            } else if (watchedEnemyId < 0) {
                Fighter enemy;
                for (int i = size-1; i >= 0; i--) {
                   enemy = (Fighter) enemies.elementAt(i);
                    if (enemy.active && enemy.groupId == -watchedEnemyId) {
                         count++;
                }
            }
            } else {

                for (int i = size-1; i >= 0; i--) {
                   if (((Fighter) enemies.elementAt(i)).active) {
                         count++;
                }
            }
            }

            if (count <= enemyCountLimit) {
                met = true;
            }
        }

        if (watchedEnemy != null) {
            if (watchedHpPercent == 0) {
                if (watchedEnemy.hp == 0 && watchedEnemy.state == 2) {
                     met = true;
                }
            } else if (watchedEnemy.hp <= (watchedEnemy.maxHp * watchedHpPercent) / 100) {
                met = true;
                watchedEnemy.setHp(0);
                watchedEnemy.invincibleTicks = 20;
            }
        }

        if (playerHpPercent != -1 && player != null) {
            if (player.hp <= (player.maxHp * playerHpPercent) / 100) {
                met = true;
                playerHpPercent = -1; // Must restore, otherwise trigger again
            }
        }

        if (met) {
            // All conditions are cleared before the pose runs, so one met condition fires only
            // once.
            watchedHpPercent = -1;
            enemyCountLimit = -1;
            watchedEnemyId  = 0;
            watchedEnemy = null;
            playingEffects = null;
            player.setEnabled(true);
            DataReader script = ResourceLoader.loadScript(fightScriptName);
            script.setDone(true);

            enterScriptState();
            // The label is built from fightCount, so a fightCount of 2 jumps to "fight2".
            script.runLabel("fight"+fightCount);
        }
    }

    private void applyShake() {
            switch (GameScene.shakeType) {
        case 1:

            // Status 1 alternates up and down on odd and even frames, so every two frames the net
            // vertical offset change is zero. Status 2 does the same horizontally. Status 3 walks
            // a 4-pixel square over four frames, and status 4 moves 1 pixel diagonally back and
            // forth.
            if ((GameScene.frameCount % 2) == 1) {
                camera.offsetY += GameScene.shakeAmount;
            } else {
                camera.offsetY -= GameScene.shakeAmount;
            }

            break;
        case 2:
            if ((GameScene.frameCount % 2) == 0) {
                camera.offsetX += GameScene.shakeAmount;
            } else {
                camera.offsetX -= GameScene.shakeAmount;
            }


            break;
        case 3:
            if ((GameScene.frameCount % 4) == 0) {
                camera.offsetX += 4;
            } else if ((GameScene.frameCount % 4) == 2) {
                camera.offsetX -= 4;
            }

             if ((GameScene.frameCount % 4) == 1) {
                 camera.offsetY -= 4;
             } else if ((GameScene.frameCount % 4) == 3) {
                 camera.offsetY += 4;
            }
             break;

         case 4:

             if ((GameScene.frameCount % 2) == 0) {
                 camera.offsetX++;
             } else {
                 camera.offsetX--;
             }

             if ((GameScene.frameCount % 2) == 0) {
                 camera.offsetY++;
             } else {
                 camera.offsetY--;
             }
             break;


            default: break;
            }

        // A negative shakeTimer never counts down, so that shake keeps running until setShake is called
        // with status 0.
        if (GameScene.shakeTimer == 0) {
            GameScene.shakeType = 0;
        } else if (GameScene.shakeTimer > 0) {
            GameScene.shakeTimer--;
             // stronger on the first frame, back to normal on the last
             if (frameCount == 1) {
                 shakeAmount *= 2;
             }
             if (shakeTimer == 0) {
                 shakeAmount /= 2;
            }
        }
    }

    private void updateDrops() {

        for (int i = groundItems.size()-1; i >= 0; i--) {
            Enemy drop = (Enemy) groundItems.elementAt(i);
            drop.update();

            // A target coordinate of 0 counts as having no target, so neither the float cycle nor
            // movement runs for that drop.
            if (drop.targetX == 0 || drop.targetY == 0) {
                continue;
            }

            byte[] floatCycle = {-3, -5, -7, -8, -6, -3, -1};

            // bounceStep runs through the seven offsets once and is then left past the end, so the
            // offset stays 0 until bounceStep is set back into 0–6.
            if (drop.bounceStep >= 0 && drop.bounceStep < floatCycle.length) {
              drop.bounceOffset = floatCycle[drop.bounceStep++];
           } else {
            drop.bounceOffset = 0;
            }

            if (drop.posX != drop.targetX || drop.posY != drop.targetY) {

                    // Each step covers half the remaining distance, and the rest at once when the
                    // half drops below 2. Moving x from 0 to 20 goes 10, 15, 17, 20. A negative
                    // half is also below 2, so a leftward or upward move covers the whole
                    // remaining distance in one step.
                    int stepX = (drop.targetX - drop.posX) / 2;
                    int stepY = (drop.targetY - drop.posY) / 2;

                    if (stepX < 2) {
                        stepX = drop.targetX - drop.posX;
                    }
                    if (stepY < 2) {
                        stepY = drop.targetY - drop.posY;
                    }

                    if (isWalkable(drop.posX + stepX, drop.posY + stepY) && canMoveTo(drop.posX + stepX, drop.posY + stepY, 8, 8, drop)) {
                        drop.setPosition(drop.posX + stepX, drop.posY + stepY);
                    } else {
                        // Stop path
                        drop.targetX = drop.posX;
                        drop.targetY = drop.posY;
                    }
                }

         }
    }

    private void updateCombat() {
        if (enemiesShown && running) {
            int slot = 0;
            if (player != null) {
                // slot counts only enemies that act while allowAttacks is set, and is clamped to 3.
                // This keeps it inside the 4 rows of playerSidePoints.
                for (int i = enemies.size() - 1; i >= 0; i--) {
                    Fighter fighter = (Fighter) enemies.elementAt(i);
                    if (fighter == null)
                        continue;
                    // When gameState is 0, no enemy attacks or is attacked. Kind 7 is handled
                    // entirely by updateShooter and skips everything below.
                    if (gameState != 0) {
                        if (fighter.kind == 7) {
                            updateShooter(fighter, i);
                            continue;
                        }
                        if (fighter.kind == 3 && allowAttacks) {
                            updateAiState(fighter, fighter.subLevel);
                        }
                    }
                    if (!fighter.visible)
                        continue;
                    if (fighter.state == 2) {
                        setMusic(fighter.action);
                        if (fighter.kind == 3)
                            clearBossAttacks(fighter);
                        if (fighter.revivable == 0) {
                            enemiesToRemove.addElement(fighter);
                            spritesDirty = true;
                        } else {
                            // A nonzero revivable moves the fighter to state 3, so the state-2
                            // branch runs no further for it.
                            fighter.state = 3;
                        }
                        continue;
                    }
                    if (gameState != 0 && fighter.state == 0 && fighter.action != 5 && fighter.action != 6
                            && !isOffScreen(fighter)) {
                        if (fighter.hittable) {
                            if ((player.inRange(fighter) || player.attackMode == 2)
                                    && (fighter.kind != 6 && fighter.kind != 6 || player.locked)) {
                                if (player.effectSprite != null && Collision.hitTest(player.effectSprite, fighter.sprite, 1, 0)) {
                                    applyDamage(player, fighter);
                                    addExplosion(fighter, 1);
                                } else if (flySlash != null) {
                                    // bounds holds the x and y offsets of the hit box from the
                                    // fighter's position, followed by its width and height.
                                    short[] bounds = fighter.sprite.getBounds();
                                    if (bounds != null && flySlash.collidesRect(0, fighter.posX + bounds[0], fighter.posY + bounds[1], bounds[2], bounds[3])) {
                                        applyDamage(player, fighter);
                                        addExplosion(fighter, 1);
                                    }
                                }
                            }
                            // A fighter killed by this frame's hit does not attack or move this
                            // frame.
                            if (fighter.hp <= 0)
                                continue;
                        }
                        if ((fighter.action == 2 || fighter.action == 3) && player.hittable
                                && (fighter.kind == 3 || fighter.inRange(player))) {
                            if (Collision.hitTest(fighter.sprite, player.sprite, 1, 0)) {
                                applyDamage(fighter, player);
                                addExplosion(player, 1);
                            } else if (this.protectedNpc != null && Collision.hitTest(fighter.sprite, this.protectedNpc.sprite, 1, 0)) {
                                this.protectedNpc.health -= fighter.attackPower;
                                addExplosion(this.protectedNpc, 1);
                                if (this.protectedNpc.health <= 0) {
                                    this.protectedNpcScript.runLabel("main");
                                    this.protectedNpc = null;
                                }
                            }
                        }
                        if (allowAttacks) {
                            Npc2 targetSprite = player;
                            if (this.protectedNpc != null)
                                targetSprite = this.protectedNpc;
                            // Kinds 1 and 5 chase the focused sprite, or the player when there is
                            // none. Kinds 2 and 6 use updateEnemyAi, and other kinds do not move
                            // here.
                            if (fighter.kind != 1 && fighter.kind != 5) {
                                if (fighter.kind == 2 || fighter.kind == 6) {
                                    updateEnemyAi(fighter, fighter.subLevel);
                                }
                            } else {
                                updateChase(fighter, targetSprite, fighter.subLevel, playerSidePoints[slot][0], playerSidePoints[slot][1]);
                            }
                            slot++;
                            slot = Math.min(3, slot);
                        }
                    }
                }
            }
            if (fireDamage > 0 && respawnTimer > 0) {
                respawnTimer--;
                if (respawnTimer == 0)
                    spawnSkill(null, 10);
            }
            // Iterates backwards because dead or landed actors are removed by index inside the
            // loop. Lower indices stay valid after removeElementAt(k).
            for (int k = bulletList.size() - 1; k >= 0; k--) {
                Actor actor = (Actor) bulletList.elementAt(k);
                switch (actor.skillId) {
                    case 0:
                        if (actor.state == 2) {
                            if (actor.sprite.isFinished())
                                actor.life = -1;
                            break;
                        }
                        if (actor.life == 0 || actor.state == 1) {
                            actor.state = 2;
                            actor.playAction(1);
                        } else {
                            actor.life--;
                            actor.posX += actor.velX;
                            actor.posY += actor.velY;
                        }
                        break;
                    case 1:
                    case 3:
                        actor.life--;
                        actor.posX += actor.velX;
                        actor.posY += actor.velY;
                        break;
                    case 2:
                        if (actor.sprite.isFinished()) {
                            actor.sprite.setFrame(0);
                            actor.skillId = 5;
                            actor.flipped = false;
                        }
                        break;
                    case 4:
                        if (actor.sprite.isFinished()) {
                            actor.sprite.setFrame(29);
                            actor.skillId = 5;
                            actor.flipped = false;
                        }
                        break;
                    case 5:
                        if (actor.sprite.isFinished())
                            actor.life = -1;
                        break;
                    case 10:
                        // Mode 10 waits for timer, then repositions 120 px above its current spot
                        // and drops as mode 11. The continue skips the removal check and contact
                        // damage while it waits.
                        if (actor.timer > 0) {
                            actor.timer--;
                            continue;
                        }
                        actor.visible = true;
                        if (actor.sprite.isFinished()) {
                            actor.playAction(7);
                            actor.setTarget(actor.posX, actor.posY);
                            actor.setPosition(actor.posX, actor.posY - 120);
                            actor.skillId = 11;
                            actor.flipped = false;
                        }
                        continue;
                    case 11:
                        // Drop down from above until the landing point is reached
                        if (actor.posY < actor.targetY) {
                            actor.posY += 15;
                            bossSprite.draw(actor.targetX - camera.getX(), actor.targetY - camera.getY(), 1);
                            continue;
                        }
                        actor.playAction(8);
                        if (actor.sprite.isFinished()) {
                            actor.sprite = null;
                            bulletList.removeElementAt(k);
                            spritesDirty = true;
                            // Arms the respawn countdown once 5 or fewer actors remain, unless a
                            // countdown is already running.
                            if (bulletList.size() <= 5) {
                                if (respawnTimer == 0)
                                    respawnTimer = 10;
                            }
                            continue;
                        }
                        break;

                    case 60:
                        if (actor.state == 1) {
                            actor.timer++;
                            if (actor.timer > 15) {
                                actor.state = 0;
                                actor.timer = 0;
                            }
                        }
                        actor.life--;
                        // Follows the player 1 px per frame on each axis, with a 30 px dead zone.
                        if (actor.posX - player.posX <= -30) {
                            actor.posX++;
                        } else if (actor.posX - player.posX > 30) {
                            actor.posX--;
                        }
                        if (actor.posY - player.posY <= -30) {
                            actor.posY++;
                            break;
                        }
                        if (actor.posY - player.posY > 30) {
                            actor.posY--;
                            break;
                        }
                        break;
                    case 61:
                        if (actor.timer > 0) {
                            actor.timer--;
                        } else {
                            actor.visible = true;
                        }
                        if (actor.sprite.isFinished())
                            actor.life--;
                        break;
                    case 70:
                        if (trackingEffect != null) {
                            int effectX = trackingEffect.getX();
                            int effectY = trackingEffect.getY();
                            // The draw position is in screen space (world minus view); the world
                            // position is set again right after.
                            trackingEffect.draw(effectX - camera.getX(), effectY - camera.getY());
                            trackingEffect.setPosition(effectX, effectY);
                            actor.timer++;
                            if (actor.state != 2 && actor.state != 4) {
                                if (actor.state == 3) {
                                    if (actor.posY < trackingEffect.getY()) {
                                        int half = trackingEffect.getY() - actor.posY;
                                        half >>= 1;
                                        // Falls half the remaining distance per frame, but never
                                        // less than 30. At 100 px above the marker it moves 50; at
                                        // 40 px it moves 30, overshoots, and lands on the next
                                        // frame.
                                        actor.posY += Math.max(half, 30);
                                        break;
                                    }
                                    if (actor.posY >= trackingEffect.getY()) {
                                        setShake(1, 4, 2);
                                        trackingEffect.setFrame(3);
                                        actor.state = 0;
                                        actor.timer = 0;
                                        break;
                                    }
                                    if (actor.posY >= trackingEffect.getY() - 50)
                                        trackingEffect.setFrame(1);
                                    break;
                                }
                                if (actor.state != 0 && actor.state != 1) {
                                    if (actor.state == 5) {
                                        if (actor.posY < 0) {
                                            actor.state = 3;
                                            actor.posX = player.posX;
                                            trackingEffect.setPosition(player.posX, player.posY);
                                            // dodge counts completed rounds here. After the fifth
                                            // round every actor is cleared and the tracking marker
                                            // is dropped. The list now holds only skill 71's
                                            // pillars, so this frame's pass over it ends here.
                                            actor.dodge++;
                                            if (actor.dodge >= 5) {
                                                bulletList.removeAllElements();
                                                trackingEffect = null;
                                                spawnSkill(null, 71);
                                                return;
                                            }
                                            break;
                                        }
                                        actor.posY -= 50;
                                    }
                                    break;
                                }
                                // States 0 and 1 come after a landing. They start the rise (state
                                // 5) with a 10-frame aim window for the next round.
                                actor.state = 5;
                                actor.attackBonus = 10;
                                trackingEffect.setFrame(0);
                                break;
                            }
                            // States 2 and 4 are the aiming phase. While timer is under
                            // attackBonus, the marker snaps to the player's position every frame
                            // and the actor follows in x. For the next 5 frames the marker stays still. After
                            // that the strike falls (state 3).
                            if (actor.timer < actor.attackBonus) {
                                int dy = player.posY - trackingEffect.getY();
                                int dx = player.posX - trackingEffect.getX();
                                if (trackingEffect.getY() != player.posY)
                                    trackingEffect.move(0, dy);
                                if (trackingEffect.getX() != player.posX) {
                                    trackingEffect.move(dx, 0);
                                    actor.posX += dx;
                                }
                                if (actor.state == 2)
                                    actor.posY = (short) (camera.getY() + 20);
                            } else if (actor.timer > actor.attackBonus + 5) {
                                actor.state = 3;
                                actor.timer = 0;
                            }
                            actor.posX = (short) trackingEffect.getX();
                        }
                        break;
                    case 71:
                        actor.timer++;
                        if (actor.state == 2) {
                            if (actor.timer < 5) {
                                actor.velY -= 10;
                                actor.posY += actor.velY;
                                break;
                            }
                            actor.state = 0;
                            actor.timer = 0;
                            setShake(1, 4, 2);
                            spawnSkill(null, 72);
                            break;
                        }
                        if (actor.state == 0 || actor.state == 1) {
                            if (actor.timer >= 5) {
                                actor.state = 3;
                                break;
                            }
                            ResourceLoader.drawSprite(16, Game.screenWidth, 0, 24);
                            ResourceLoader.drawSpriteOnLayer(16, 0, 0, 20, 2, 2000);
                            ResourceLoader.drawSpriteOnLayer(16, 0, Game.screenHeight, 36, 3, 2000);
                            ResourceLoader.drawSpriteOnLayer(16, Game.screenWidth, Game.screenHeight, 40, 1, 2000);
                            break;
                        }
                        if (actor.state != 3)
                            break;
                        actor.posY -= 30;
                        if (actor.timer > 14)
                            actor.life = -1;
                        break;
                    case 72:
                        if (actor.sprite.isFinished())
                            actor.life = -1;
                        break;
                    case 90: {
                        // Spiral around the target point
                        int angle = k * 90 + actor.velX;
                        // angle * 1000 / 360 turns degrees into Collision.sin's argument scale; 90
                        // degrees gives 250. The product with the radius velY is divided by 1000.
                        int offsetX = (Collision.sin(angle * 1000 / 360)) * actor.velY / 1000;
                        int offsetY = (Collision.cos(angle * 1000 / 360)) * actor.velY / 1000;
                        actor.setPosition(actor.targetX + offsetX, actor.targetY + offsetY);
                        actor.velX -= 10;
                        // The radius grows by 5 during frames 1 to 20 and holds during frames 21
                        // to 25. It shrinks by 5 during frames 26 to 42, and the actor is removed
                        // after frame 42.
                        actor.timer++;
                        if (actor.timer > 42) {
                            actor.life = -1;
                            break;
                        }
                        if (actor.timer > 25) {
                            actor.velY -= 5;
                            break;
                        }
                        if (actor.timer > 20) {
                            break;
                        }
                        actor.velY += 5;
                        break;
                    }
                    case 91:
                        actor.timer++;
                        if (actor.life > 0) {
                            actor.life--;
                        } else {
                            actor.visible = true;
                        }
                        if (actor.sprite.isFinished()) {
                            if (actor.timer > 30) {
                                actor.life = -1;
                                break;
                            }
                            // Each time the animation ends, the actor jumps to a random cell of a
                            // 4x4 screen grid, with the same jitter on both axes. For example, on
                            // a 240x320 screen cell 6 is column 2, row 1, giving x = 60 + 120 +
                            // jitter. The view offset turns that into world coordinates.
                            int cellWidth = Game.screenWidth / 4;
                            int cellHeight = Game.screenHeight / 4;
                            int jitter = Collision.randomBetween(-40, 40);
                            int cell = Collision.random(16);
                            actor.setPosition(60 + cellWidth * (cell % 4) + jitter + camera.getX(), 60 + cellHeight * (cell / 4) + jitter + camera.getY());
                        }
                        break;
                    default:
                        break;
                }
                if (actor.skillId >= 80 && actor.skillId < 90) {
                    // Move in one of eight directions
                    int heading = actor.skillId - 80;
                    int stepX = (Collision.sin(heading * 45 * 1000 / 360)) * 10 / 1000;
                    int stepY = (Collision.cos(heading * 45 * 1000 / 360)) * 10 / 1000;
                    actor.posX += stepX;
                    actor.posY += stepY;
                    if (actor.sprite.isFinished())
                        actor.life = -1;
                }
                if (actor.life < 0) {
                    actor.sprite = null;
                    bulletList.removeElementAt(k);
                    spritesDirty = true;
                    continue;
                }
                // Contact damage applies only in state 0. Setting state 1 makes each actor hit
                // once until its mode logic resets the state, as mode 60 does after 16 frames.
                if (player.hittable && actor.state == 0 && actor.sprite != null) {
                    if (actor.sprite.collides(player.sprite)) {
                        applyDamage(actor, player);
                        addExplosion(player, 1);
                        actor.state = 1;
                    }
                }
            }

        }
    }

    /**
     * Runs once per frame for a kind-7 fighter. An npc's timer works as a cooldown: a collision
     * counts only when the timer is 0 or below, sets it to 1, and ends this call. Otherwise the
     * timer drops every frame and may go negative.
     */
    private void updateShooter(Fighter shooter, int index) {
        for (int j = objectList.size() - 1; j >= 0; j--) {
            Npc obj = (Npc) objectList.elementAt(j);
            if (obj == null)
                continue;
            if (obj.timer <= 0 && obj.sprite.collides(shooter.sprite)) {
                enemiesToRemove.addElement(shooter);
                addBossEffect(obj);
                moneyPopups = Collision.pushInt(moneyPopups, 10);
                obj.timer = 1;
                spritesDirty = true;
                return;
            }
            obj.timer--;
        }
        // For the first three calls the shooter is only reset to the top edge at x = 30 + subLevel
        // * 90, with a target near (120, 255). After that it descends 6 px per frame and, for
        // subLevels 0 and 2, slides 4 px per frame toward targetX.
        if (shooter.defeatedCount > 2) {
            // subLevel 0 uses object 2; other subLevels use object subLevel - 1, so at least three
            // objects are expected.
            Npc obj = (Npc) objectList.elementAt(shooter.subLevel == 0 ? 2 : shooter.subLevel - 1);
            if (obj.phase != 1) {
                obj.playAction(1);
                obj.frames = 2;
                obj.phase = 1;
            }

            int sideStep = 4;
            int fallStep = 6;
            shooter.visible = true;
            if (shooter.posY < shooter.targetY) {
                shooter.playAction(4);
                moveActor(shooter, 0, fallStep, false);
            } else {
                switch (shooter.subLevel) {
                    case 0:
                        if (shooter.posX < shooter.targetX) {
                            shooter.playAction(7);
                            moveActor(shooter, sideStep, 0, false);
                            break;
                        }
                        shooter.playAction(4);
                        moveActor(shooter, 0, fallStep, false);
                        break;
                    case 1:
                        shooter.playAction(4);
                        moveActor(shooter, 0, fallStep, false);
                        break;

                    case 2:
                        if (shooter.posX > shooter.targetX) {
                            shooter.playAction(5);
                            moveActor(shooter, -sideStep, 0, false);
                            break;
                        }
                        shooter.playAction(4);
                        moveActor(shooter, 0, fallStep, false);
                        break;
                    default:
                        break;
                }
                // Once the shooter has reached targetY, each frame it stays undefeated costs the
                // player 10 hp. The player goes to state 5 when hp reaches 0.
                if (!shooter.defeated) {
                    player.addHp(-10);
                    if (player.hp <= 0)
                        player.action = 5;
                    enemiesToRemove.addElement(shooter);
                    setShake(1, 4, 2);
                    spritesDirty = true;
                }
            }
        } else {
            shooter.setTarget(120 + Collision.randomBetween(-20, 20), 255 + Collision.randomBetween(-5, 10));

            shooter.setPosition(30 + shooter.subLevel * 90, 0);
            shooter.defeatedCount++;
        }
    }


    /**
     * Advances skill effects and cached sprite effects, and resolves skill hits in both
     * directions.
     */
    private void updateEffects() {
        if (activeSkill != null && !activeSkill.active) {
            if (activeSkill.hero.team != 1 && activeSkill.hero.action == 3) {
                activeSkill.hero.resetAction(true);
            }
            activeSkill = null;
        }

        for (int k = effects.size() - 1; k >= 0; k--) {
            SkillEffect skill = (SkillEffect) effects.elementAt(k);
            if (skill == null) {
                effects.removeElementAt(k);
                continue;
            }
            // When the tracked active effect ends, its hero gets resetAction(true) if its team is
            // not 1 and its action is 3.
            if (!skill.active) {
                effects.removeElementAt(k);
                if (skill == activeSkill) {
                    if (skill.hero.team != 1 && activeSkill.hero.action == 3) {
                        activeSkill.hero.resetAction(true);
                    }
                    activeSkill = null;
                }
            } else if (skill.hero != null) {
                if (skill.hero.equals(player)) {
                    for (int i = 0; i < skill.effects.length; i++) {
                        Actor actor = skill.effects[i];
                        if (actor == null)
                            continue;
                        if (!isOffScreen(actor)) {
                            for (int j = 0; j < enemies.size(); j++) {
                                Fighter fighter = (Fighter) enemies.elementAt(j);
                                if (fighter.state == 0 && fighter.action != 5 && fighter.action != 6 && fighter.visible
                                        && !isOffScreen(fighter) && fighter.hittable && actor.sprite.collides(fighter.sprite)) {
                                    applySkillDamage(skill, fighter);
                                    addExplosion(fighter, 1);
                                    // Each piece of a player skill damages at most one enemy per
                                    // frame.
                                    break;
                                }
                            }

                        }
                    }

                } else if (skill.hero.team == 5) {
                    for (int i = 0; i < skill.effects.length; i++) {
                        Actor actor = skill.effects[i];
                        if (actor == null)
                            continue;
                        if (!isOffScreen(actor))
                            if (player.hittable)
                                if (actor.sprite.collidesRect(0, player.posX - player.width / 2 - camera.getX(), player.posY - player.height - camera.getY(), player.width, player.height)) {
                                    applySkillDamage(skill, player);
                                    addExplosion(player, 1);
                                }
                    }

                }
            }
            skill.update();
        }

        if (playingEffects != null) {
            for (int j = playingEffects.size() - 1; j >= 0; j--) {
                Effect effect = (Effect) playingEffects.elementAt(j);
                effect.update();
                if (effect.isFinished()) {
                    playingEffects.removeElementAt(j);
                }
            }

        }
    }

    /**
     * Adds the effect at frame 1 to the shared cache, which updateEffects advances and removes
     * once it finishes.
     */
    public void addBossEffect(Actor actor) {
        if (playingEffects == null)
            playingEffects = new Vector();
        Effect effect = ResourceLoader.loadSprite("/boss2xue.sprite", "boss2xue");
        effect.setFrame(1);
        effect.setPosition(actor.posX, actor.posY);
        playingEffects.addElement(effect);
    }

    /**
     * Uses frame 0 or 1 at random and places it half the sprite height above the actor's y. It
     * needs a non-null actor with a sprite.
     */
    public void addExplosion(Actor actor, int layer) {
        if (playingEffects == null)
            playingEffects = new Vector();
        Effect effect = ResourceLoader.loadSprite("/xgg.sprite", "xgg");
        effect.setFrame(Collision.random(2));
        effect.layer = (byte) layer;
        effect.setPosition(actor.posX, actor.posY - actor.sprite.getHeight() * 1 / 2);
        playingEffects.addElement(effect);
    }

    /**
     * For player attacks, the combo and the last-target tracking update before the invincible and
     * evade checks. Other attackers only act while Collision.damageEnabled is set.
     */
    private void applyDamage(Actor attacker, Fighter fighter) {
        boolean byPlayer = false;
        if (attacker.equals(player)) {
            byPlayer = true;
            GameScene.lastHitEnemy = fighter;
            hitBarTimer = 0;
            addCombo();
        } else if (!Collision.damageEnabled)
            return;
        if (fighter.invincible)
            return;
        // Evaded: show a zero popup and stop
        if (Collision.random(1000) < fighter.dodgeRate && Collision.random(1000) >= attacker.dodge) {
            fighter.addPopup(0, false);
            return;
        }
        // The target cannot be hit again until hittable is set back.
        fighter.hittable = false;
        // Rolls a base value between the attacker's attack and limit. A player hit is scaled by (1
        // + damageBonus), then the target's bonusPoints are subtracted and the sign flipped, so the
        // result is negative hp. The short cast keeps it in 16 bits. For example, roll 30 with
        // damageBonus 1 gives 60; with bonusPoints 70 that is 10, which is not negative, so it is
        // clamped to -1.
        int base = Collision.randomBetween(attacker.attackPower, attacker.attackBonus);
        if (byPlayer)
            base = base + base * player.damageBonus;
        int damage = (short) -(base - fighter.bonusPoints);
        // Every landed hit costs at least 1 hp, however high the target's bonusPoints are.
        if (damage >= 0)
            damage = -1;
        int roll = Collision.random(1000);
        boolean critical = false;
        if (roll < attacker.attackLevel) {
            // A critical hit adds a fifth of the damage: -50 becomes -60. Integer division
            // truncates toward zero, so hits of 1 to 4 gain nothing from a crit.
            damage += damage / 5;
            critical = true;
            if (byPlayer)
                setShake(1, 2, 2);
        }
        // A player with a nonzero reflectRate takes nothing from this hit. The attacker loses damage
        // * reflectRate hp instead: -12 with reflectRate 2 costs the attacker 24.
        if (fighter.equals(player) && fighter.reflectRate != 0) {
            ((Fighter) attacker).addHp(damage * fighter.reflectRate);
            ((Fighter) attacker).addPopup(damage * fighter.reflectRate, false);

            return;
        }

        // Walking targets lose no hp, although their knockback still runs.
        if (!fighter.guarding) {
            if (byPlayer) {
                if (player.lifeSteal != 0) {
                    // With a nonzero lifeSteal, the player regains -damage * lifeSteal hp for each
                    // hit.
                    player.addHp(-damage * player.lifeSteal);
                    player.addPopup(-damage * player.lifeSteal, false);
                }
            } else {
                missCount++;
            }
            fighter.addHp(damage);
            fighter.addPopup(damage, critical);
        }
        if (byPlayer) {
            if (player.attackMode == 3) {
                player.attackPhase = 1;
            }


            if (fighter.kind == 3) {
                bossHits++;
                if (fighter.action == 0 || fighter.action == 1) {
                    // facing ^ 1 turns the target toward the attacker; this assumes facings 0 and
                    // 1.
                    fighter.direction = (byte) (attacker.direction ^ 0x1);
                    fighter.changeAction(4);
                }
            } else {
                if (player.attackMode == 2) {
                    fighter.hurtState = 1;
                } else {
                    fighter.hurtState = 3;
                }
                fighter.direction = (byte) (attacker.direction ^ 0x1);
                fighter.changeAction(4);
                if (!fighter.guarding) {

                    if (player.attackMode == 2) {

                        fighter.direction = (byte) fighter.hitDirection(attacker);
                        fighter.moveSteps = new byte[]{3, 2, 2, 2, 0, 0};
                    } else if (player.attackMode == 3) {
                        fighter.startCharge();
                    } else if (!fighter.charging) {
                        fighter.moveSteps = new byte[]{2, 1, 0, 0, 0, 0, 0};
                    }
                } else {
                    fighter.animStep = 0;
                    fighter.moveSteps = new byte[]{2, 2, 2, 0, 0, 0, 0};
                }
            }
        } else {
            fighter.hurtState = 8;
            hasFired = true;

            // Locked targets take no knockback and animate only once their hp is 0 or below.
            if (!fighter.locked) {
                fighter.moveSteps = new byte[]{4, 3, 2, 0, 0, 0, 0};
                fighter.direction = (byte) fighter.hitDirection(attacker);
                fighter.changeAction(4);
            } else {
                fighter.hurtState = 10;
                if (!(fighter.hp > 0)) {
                    fighter.changeAction(4);
                }
            }
        }
    }

    /**
     * Unlike applyDamage, this path has no evade roll, crit or combo. The damage still loses the
     * target's bonusPoints and is clamped to at least 1.
     */
    public void applySkillDamage(SkillEffect skill, Fighter fighter) {
        boolean hitsEnemy = false;
        if (fighter.equals(player)) {
            if (!Collision.damageEnabled)
                return;
        } else {
            lastHitEnemy = fighter;
            hitBarTimer = 0;
            hitsEnemy = true;
        }
        if (fighter.invincible)
            return;
        if (fighter.kind == 3) {
            bossHits++;
            if (fighter.action == 0 || fighter.action == 1) {
                fighter.changeAction(4);
            }
        } else {
            hasFired = true;
            if (!fighter.locked && hitsEnemy) {
                // Only type-21 skills start a charge, and only on unlocked enemies.
                if (skill.type == 21) {
                    fighter.startCharge();
                }
            }
            fighter.changeAction(4);
        }
        fighter.hurtState = 3;
        fighter.hittable = false;

        int baseDamage = skill.computeDamage();

        short damage = (short) -(baseDamage - fighter.bonusPoints);
        if (damage >= 0)
            damage = -1;
        fighter.addHp(damage);
        fighter.addPopup(damage, false);
    }

   public void spawnSkill(Fighter fighter, int skillId) {
      switch(skillId) {
      case 0:
      case 1:
      case 3: {
         Actor bullet = new Actor(this);
         bullet.life = 30;
         this.setupProjectile(bullet, fighter, skillId, 0);
         int dx = player.posX - bullet.posX;
         int dy = player.posY - bullet.posY;
         // The bullet flies along the dominant axis only, at 5 per step. For example, dx = 30 and
         // dy = -10 give velX 5 and velY 0. Ties go vertical.
         if (Math.abs(dx) > Math.abs(dy)) {
            bullet.velX = (byte)(dx > 0 ? 5 : -5);
            bullet.velY = 0;
         } else {
            bullet.velX = 0;
            bullet.velY = (byte)(dy > 0 ? 5 : -5);
         }

         bulletList.addElement(bullet);
         break;
      }
      case 2:
      case 4: {
         Actor bullet = new Actor(this);
         bullet.skillId = (short)skillId;
         bullet.setPosition(player.posX, player.posY);
         if (skillId == 2) {
            bullet.sprite = ResourceLoader.loadSprite(SkillEffect.spriteNames[3] + ".sprite", SkillEffect.spriteNames[3]);
            bullet.sprite.setAction(6);
         } else {
            bullet.sprite = ResourceLoader.loadSprite(SkillEffect.spriteNames[0] + ".sprite", SkillEffect.spriteNames[0]);
            bullet.sprite.setAction(28);
         }

         bullet.width = 10;
         bullet.height = 10;
         bullet.setDuration(0);
         bullet.attackPower = fighter.attackPower;
         bullet.attackBonus = fighter.attackBonus;
         bullet.attackLevel = fighter.attackLevel;
         bulletList.addElement(bullet);
         break;
      }
      case 10: {
         bossSprite = ResourceLoader.loadSprite(SkillEffect.spriteNames[3] + ".sprite", SkillEffect.spriteNames[3]);
         bossSprite.setAction(10);
         int count = 30;

         for(int i = 0; i < count; ++i) {
            Actor bullet = new Actor(this);
            bullet.skillId = (short)skillId;
            // Each bullet is placed at least 12 pixels past fireX and fireY. The random offset is
            // bounded by fireWidth - 12 horizontally and fireHeight - 12 vertically.
            bullet.setPosition(fireX + 12 + Collision.random(fireWidth - 12), fireY + 12 + Collision.random(fireHeight - 12));
            bullet.sprite = ResourceLoader.loadSprite(SkillEffect.spriteNames[3] + ".sprite", SkillEffect.spriteNames[3]);
            bullet.sprite.setAction(6);
            bullet.sprite.playMode = 2;
            bullet.visible = false;
            // The base delay repeats every ten bullets, so bullets i, i+10 and i+20 share it.
            // Bullet 23 gets 3 * 5 = 15 plus the random part.
            bullet.timer = (byte)(i % 10 * 5 + Collision.random(10));
            bullet.width = 10;
            bullet.height = 10;
            bullet.attackPower = (short)(fireDamage + player.bonusPoints);
            bullet.persistent = true;
            bullet.lifetime = 0;
            bulletList.addElement(bullet);
         }
         break;
      }
      case 60: {
         Actor bullet = new Actor(this);
         bullet.skillId = (short)skillId;
         bullet.setPosition(fighter.posX, fighter.posY);
         bullet.sprite = ResourceLoader.loadSprite("boss2lei.sprite", "boss2lei");
         bullet.sprite.setAction(1);
         bullet.persistent = true;
         bullet.lifetime = 2000;
         bullet.life = 80;
         bullet.attackPower = fighter.attackPower;
         bullet.attackBonus = fighter.attackBonus;
         bullet.attackLevel = fighter.attackLevel;
         bulletList.addElement(bullet);
         break;
      }
      case 70: {
         Actor bullet = new Actor(this);
         bullet.skillId = (short)skillId;
         bullet.setPosition(player.posX, camera.getY() + 10);
         bullet.sprite = ResourceLoader.loadSprite("boss3zhu.sprite", "/npcpic/b3.png");
         bullet.sprite.setAction(2);
         bullet.state = 2;
         bullet.setDuration(2000);
         bullet.attackPower = fighter.attackPower;
         bullet.hitCount = 10;
         bulletList.addElement(bullet);
         // A separate copy of the pillar sprite, positioned on the player rather than following
         // the bullet.
         trackingEffect = ResourceLoader.copySprite(bullet.sprite);
         trackingEffect.setPosition(player.posX, player.posY);
         break;
      }
      case 71: {
         // Re-arms the one-shot grid blast of skill 72.
         burstDone = false;
         int count = 5;
         short[] angles = new short[count];

         // pillars spread evenly on a circle around the top middle of the view
         for(int i = 0; i < count; ++i) {
            angles[i] = (short)(i * (360 / count));
            // The angle is passed in thousandths of a turn and the result is divided by 1000,
            // giving a radius of 90. The second pillar, at 72 degrees, passes 200.
            int offsetX = Collision.cos(1000 * angles[i] / 360) * 90 / 1000;
            int offsetY = Collision.sin(1000 * angles[i] / 360) * 90 / 1000;
            Actor bullet = new Actor(this);
            bullet.skillId = (short)skillId;
            bullet.sprite = ResourceLoader.loadSprite("boss3zhu.sprite", "/npcpic/b3.png");
            bullet.setPosition(camera.getX() + (Game.screenWidth >> 1) + offsetX, camera.getY() + offsetY);
            bullet.sprite.setAction(2);
            bullet.state = 2;
            bullet.velY = 70;
            bullet.attackPower = (short)(player.bonusPoints + Collision.randomBetween(100, 300));
            bulletList.addElement(bullet);
         }

         trackingEffect = ResourceLoader.loadSprite("boss3zhu.sprite", "/npcpic/b3.png");
         trackingEffect.setAction(3);
         break;
      }
      case 72:
         // Skill 72 lays its grid once. burstDone stays true until skill 71 clears it, so repeated
         // 72 calls spawn nothing.
         if (!burstDone) {
            burstDone = true;
            int count = 16;
            int cellWidth = Game.screenWidth / 4;
            int cellHeight = Game.screenHeight / 4;

            // one blast per cell of a 4x4 grid over the screen
            for(int i = 0; i < count; ++i) {
               int jitter = Collision.randomBetween(-40, 40);
               // The same jitter shifts x and y together, so each blast moves along a diagonal. On
               // a 240-pixel-wide screen cellWidth is 60, and blast 5 (column 1, row 1) sits at x
               // = 120 + jitter plus the view offset.
               int x = 60 + cellWidth * (i % 4) + jitter + camera.getX();
               int y = 60 + cellHeight * (i / 4) + jitter + camera.getY();
               Actor bullet = new Actor(this);
               bullet.skillId = (short)skillId;
               bullet.setDuration(2000);
               bullet.setPosition(x, y);
               bullet.sprite = ResourceLoader.loadSprite("gjtx0.sprite", "gjtx0");
               bullet.sprite.setAction(4);
               bulletList.addElement(bullet);
            }
         }
         break;
      case 90: {
         int count = 4;

         for(int i = 0; i < count; ++i) {
            Actor bullet = new Actor(this);
            bullet.skillId = (short)skillId;
            bullet.sprite = ResourceLoader.loadSprite("boss5dao.sprite", "/boss5dao.png");
            bullet.sprite.setFrame(Collision.random(bullet.sprite.getFrameCount()));
            bullet.setPosition(fighter.posX, fighter.posY - 45);
            bullet.setTarget(fighter.posX, fighter.posY - 45);
            bullet.setDuration(2000);
            bullet.attackPower = fighter.attackPower;
            bulletList.addElement(bullet);
         }
         break;
      }
      case 91: {
         int cellWidth = Game.screenWidth / 4;
         int cellHeight = Game.screenHeight / 4;

         for(int i = 0; i < 2; ++i) {
            int jitter = Collision.randomBetween(-40, 40);
            // Cells are drawn independently, so both blasts can land in the same cell.
            int cell = Collision.random(16);
            int x = 60 + cellWidth * (cell % 4) + jitter + camera.getX();
            int y = 60 + cellHeight * (cell / 4) + jitter + camera.getY();
            Actor bullet = new Actor(this);
            bullet.skillId = (short)skillId;
            bullet.setPosition(x, y);
            bullet.setDuration(2000);
            bullet.sprite = ResourceLoader.loadSprite("gjtx1.sprite", "gjtx1");
            bullet.sprite.setAction(4);
            bullet.visible = false;
            bullet.life += Collision.randomBetween(0, 4);
            bulletList.addElement(bullet);
         }
         break;
      }
      default:
         break;
      }

      // Ids 80 to 89 match no case above and are handled here, after the switch.
      if (skillId >= 80 && skillId < 90) {
         Actor bullet = new Actor(this);
         bullet.skillId = (short)skillId;
         bullet.setPosition(fighter.posX, fighter.posY - 25);
         bullet.sprite = ResourceLoader.loadSprite("boss4f.sprite", "boss4f.png");
         bullet.attackPower = fighter.attackPower;
         bullet.attackBonus = fighter.attackBonus;
         bullet.attackLevel = fighter.attackLevel;
         bulletList.addElement(bullet);
      }

      // Set even when skillId matched nothing and no bullet was added.
      spritesDirty = true;
   }

   /**
    * skillId must be a valid index into skillSpriteNames. The projectile starts 20 pixels above
    * the fighter and takes the fighter's facing and attack stats.
    */
   private void setupProjectile(Actor bullet, Fighter fighter, int skillId, int action) {
      bullet.setPosition(fighter.posX, fighter.posY - 20);
      bullet.sprite = ResourceLoader.loadSprite(this.skillSpriteNames[skillId], this.skillSpriteNames[skillId]);
      bullet.sprite.setAction(action);
      bullet.direction = fighter.direction;
      bullet.skillId = (short)skillId;
      bullet.setDuration(2000);
      bullet.attackPower = fighter.attackPower;
      bullet.attackBonus = fighter.attackBonus;
      bullet.attackLevel = fighter.attackLevel;
   }

   public void addEffect(SkillEffect effect) {
      if (effect != null) {
         effects.addElement(effect);
         spritesDirty = true;
      }

   }

   public void updateChase(Fighter fighter, Npc2 target, int level, int targetX, int targetY) {
      if (fighter.action == 4) {
         // Raises the wait only when it is below this level's floor. Level 2 draws from
         // randomBetween(10, 15).
         if (fighter.waitTicks < level * 4 + 2) {
            fighter.waitTicks = (byte)Collision.randomBetween(level * 4 + 2, level * 5 + 5);
         }

      } else if (fighter.action == 5) {
         ;
      } else {
         if (level != 0) {
            // A hidden target is lost unless the fighter is hidden too. Losing the target hands
            // control to wanderNearHome.
            if (target.hidden && !fighter.hidden || fighter.isOutOfRange(target.posX, target.posY, fighter.moveLimitX, fighter.moveLimitY)) {
               this.wanderNearHome(fighter);
               return;
            }

            ++fighter.waitTicks;
            fighter.idleTicks = 0;
            if (this.isTargetInRange(fighter)) {
               fighter.changeAction(2);
               fighter.waitTicks = 0;
               fighter.moveTicks = 0;
            } else if (fighter.moveTicks > 20) {
               this.steerTowardTarget(fighter, targetX, targetY, 15 + fighter.subLevel);
            }

            ++fighter.moveTicks;
         }

      }
   }

   private void steerTowardTarget(Fighter fighter, int targetX, int targetY, int turnDelay) {
      // Steering gives up once moveTicks, which counts calls here, passes 100.
      if (fighter.moveTicks > 100) {
         fighter.moveTicks = 0;
         fighter.resetAction(false);
      } else {
         fighter.waitTicks = Fighter.waitLimit;
         if (fighter.action != 1) {
            fighter.changeAction(1);
            fighter.steering = true;
         } else if (!fighter.steering) {
            fighter.moveTicks = 0;
            fighter.resetAction(false);
            return;
         }

         // horizontal moves go first when the vertical gap outweighs the horizontal one or is already within reach
         boolean horizontal = false;
         // The axis is chosen from the gap to the player, while the dead zones below measure
         // against targetX and targetY.
         if (Math.abs(fighter.posY - player.posY) - fighter.height > Math.abs(fighter.posX - player.posX) - fighter.width || Math.abs(fighter.posY - player.posY) < fighter.height) {
            horizontal = true;
         }

         // Each side has a dead zone of width/2 - 2. For a width of 20, horizontal movement stops
         // within 8 pixels of targetX. Direction 3 means the target lies at a larger x, and 2 at a
         // smaller one.
         if (horizontal && fighter.posX - targetX <= -fighter.width / 2 + 2) {
            fighter.direction = DIR_RIGHT;
         } else if (horizontal && fighter.posX - targetX > fighter.width / 2 - 2) {
            fighter.direction = DIR_LEFT;
         } else if (fighter.posY - targetY <= -fighter.height / 2 + 2) {
            fighter.direction = DIR_DOWN;
         } else if (fighter.posY - targetY > fighter.height / 2 - 2) {
            fighter.direction = DIR_UP;
         } else {
            fighter.resetAction(false);
         }

         // A change of direction is deferred. The old direction is kept, the new one waits in
         // pendingDirection, and moveTicks jumps to turnDelay. With updateChase's threshold of 20
         // and a turn delay of 15, steering resumes about six calls later. A turnDelay of 0 turns
         // at once.
         if (turnDelay != 0 && fighter.direction != fighter.pendingDirection) {
            byte previous = fighter.pendingDirection;
            fighter.pendingDirection = fighter.direction;
            fighter.direction = previous;
            fighter.moveTicks = (short)turnDelay;
            fighter.resetAction(false);
         }

      }
   }

   public void wanderNearHome(Fighter fighter) {
      fighter.moveTicks = 0;
      ++fighter.idleTicks;
      fighter.waitTicks = Fighter.waitLimit;
      // This is a point test against a homeAreaSize square centred on home. With 64, the fighter
      // counts as home within 32 pixels on each axis.
      if (Collision.overlaps(fighter.posX, fighter.posY, 1, 1, fighter.homeX - homeAreaSize / 2, fighter.homeY - homeAreaSize / 2, homeAreaSize, homeAreaSize)) {
         if (fighter.action != 1 && fighter.idleTicks >= 20) {
            // Half the time the wander is skipped. idleTicks is not reset, so it retries on the
            // next call.
            if (Collision.randomBetween(0, 100) > 50) {
               return;
            }

            fighter.idleTicks = 0;
            // wanderTicks is static, so the new value is shared by every fighter passing
            // through wanderNearHome.
            wanderTicks = (byte)Collision.randomBetween(6, 10);
            fighter.setDirection(Collision.randomBetween(DIR_UP, DIR_RIGHT));
         } else if (fighter.idleTicks >= wanderTicks || !fighter.steering) {
            fighter.resetAction(false);
         }
      } else if (fighter.idleTicks >= 10) {
         fighter.moveTo(1, fighter.homeX, fighter.homeY, null);
      }

   }

   public void updateEnemyAi(Fighter fighter, int level) {
      if (fighter.action == 4) {
         if (level == 1) {
            fighter.moveTicks = 0;
            fighter.waitTicks = 0;
         } else {
            fighter.waitTicks = (byte)Collision.randomBetween(level * 3 + 2, level * 4 + 5);
         }

      } else if (fighter.action == 2) {
         // The skill comes from the fighter's tier and is released on frame 2 of the attack
         // animation.
         if (fighter.sprite.getFrame() == 2) {
            this.spawnSkill(fighter, fighter.tier);
         }

      } else if (fighter.action == 5) {
         ;
      } else {
         // Fighters at levels 0 and 10 never approach or attack here.
         if (level != 0 && level != 10) {
            if (player.hidden && !fighter.hidden || fighter.isOutOfRange(player.posX, player.posY, fighter.moveLimitX, fighter.moveLimitY)) {
               fighter.charging = false;
               this.wanderNearHome(fighter);
               return;
            }

            // Each reach check waits until waitTicks reaches Fighter.waitLimit.
            if (fighter.waitTicks < Fighter.waitLimit) {
               ++fighter.waitTicks;
               return;
            }

            boolean inReach = false;
            // Vertical gaps compare body centres, posY - height/2, not feet.
            if (Math.abs(player.posX - fighter.posX) < fighter.hitWidth && Math.abs(player.posY - player.height / 2 - (fighter.posY - fighter.height / 2)) < fighter.height) {
               if (fighter.posX - player.posX <= 0) {
                  fighter.direction = DIR_RIGHT;
               } else if (fighter.posX - player.posX > 0) {
                  fighter.direction = DIR_LEFT;
               }

               inReach = true;
            } else if (Math.abs(player.posY - player.height / 2 - (fighter.posY - fighter.height / 2)) < fighter.hitHeight && Math.abs(player.posX - fighter.posX) < fighter.width) {
               if (fighter.posY - player.posY <= 0) {
                  fighter.direction = DIR_DOWN;
               } else if (fighter.posY - player.posY > 0) {
                  fighter.direction = DIR_UP;
               }

               inReach = true;
            }

            if (inReach) {
               fighter.waitTicks = 0;
               fighter.moveTicks = 0;
               // Near the player, the fighter may turn away instead of attacking. The threshold
               // grows by 30 per level.
               if (!fighter.isOutOfRange(player.posX, player.posY, 50, 50) && Collision.random(100) < 30 * level) {
                  fighter.waitTicks = 20;
                  // XOR 1 swaps 0 with 1 and 2 with 3, reversing the direction on the same axis.
                  fighter.setDirection(fighter.direction ^ 1);
                  return;
               }

               // Only fighters above level 2 keep charging.
               if (level > 2) {
                  fighter.charging = true;
               }

               fighter.changeAction(2);
            } else if (fighter.moveTicks > 10) {
               this.steerTowardTarget(fighter, player.posX, player.posY, 0);
            } else {
               ++fighter.moveTicks;
            }

         }
      }
   }

   public void updateAiState(Fighter fighter, int aiType) {
      if (!aiEnabled) {
         return;
      }

      switch(aiType) {
      case 1:
         this.updateOrbitAttack(fighter);
         break;
      case 2:
         this.updateCharge(fighter);
         break;
      case 3:
         this.updateSummon(fighter);
         break;
      case 4:
         this.updateMonsterAttack(fighter);
         break;
      case 5:
         this.updateVolleyAttack(fighter);
         break;
      default:
         break;
      }

   }

   /**
    * Clears the shared boss counters and cached effects.
    */
   public static void resetState() {
      bossAiLevel = 0;
      aiEnabled = true;
      bossHits = 0;
      attackCount = 0;
      bossEffects = null;
      trackingEffect = null;
   }

   private void updateOrbitAttack(Fighter fighter) {
      if (fighter.action != 0 && fighter.action != 1) {
         if (fighter.action == 3) {
            // The effects are built once per special attack and cleared at its end, so the next
            // special gets fresh delays.
            if (bossEffects == null) {
               bossEffects = new Effect[5];
               this.bossEffectDelays = new byte[5];

               for(int i = 0; i < bossEffects.length; ++i) {
                  bossEffects[i] = ResourceLoader.loadSprite("gjtx0", "gjtx0");
                  // Each effect gets its own random start delay, counted down once per call below.
                  this.bossEffectDelays[i] = (byte)Collision.random(3);
                  bossEffects[i].setAction(4);
               }
            }

            // five effects ringed around the fighter, each starting after its own delay
            for(int i = 0; i < 5; ++i) {
               if (this.bossEffectDelays[i] <= 0) {
                  int offsetX = Collision.cos(1000 * i * 72 / 360) * 50 / 1000;
                  int offsetY = Collision.sin(1000 * i * 72 / 360) * 50 / 1000;
                  bossEffects[i].update();
                  bossEffects[i].draw(fighter.posX + offsetX - camera.getX(), fighter.posY + offsetY - camera.getY(), fighter.posY + 1);
               } else {
                  --this.bossEffectDelays[i];
               }
            }

            fighter.playAction(16);
            // Closes in on the player by 3 pixels per call, one axis at a time, until within 50
            // pixels.
            if (fighter.posX - player.posX <= -50) {
               this.moveActor(fighter, 3, 0, false);
            } else if (fighter.posX - player.posX > 50) {
               this.moveActor(fighter, -3, 0, false);
            } else if (fighter.posY - player.posY <= -50) {
               this.moveActor(fighter, 0, 3, false);
            } else if (fighter.posY - player.posY > 50) {
               this.moveActor(fighter, 0, -3, false);
            }

            ++fighter.waitTicks;
            // The special lasts 50 calls, then the fighter returns to normal attacks.
            if (fighter.waitTicks > 50) {
               fighter.waitTicks = 0;
               fighter.phase = 0;
               fighter.resetAction(true);
               bossEffects = null;
            }
         } else if (fighter.action != 2 && fighter.action == 5) {
            controlEnabled = true;
         }

      } else {
         // While charging is set, the fighter attacks even when the player is out of range.
         if (fighter.isOutOfRange(player.posX, player.posY, fighter.hitWidth, fighter.hitHeight) && !fighter.charging) {
            if (fighter.moveTicks > 10) {
               this.steerTowardTarget(fighter, player.posX, player.posY, 8);
               if (!fighter.steering) {
                  fighter.charging = true;
               }
            } else {
               ++fighter.moveTicks;
            }

         } else {
            if (fighter.waitTicks < this.attackDelay) {
               ++fighter.waitTicks;
            } else {
               // After more than five attacks or ten boss hits, the next turn becomes the state 3
               // special instead of an attack.
               if (attackCount > 5 || bossHits > 10) {
                  fighter.waitTicks = 0;
                  fighter.moveTicks = 0;
                  fighter.invincibleTicks = 50;
                  fighter.changeAction(3);
                  attackCount = 0;
                  bossHits = 0;
                  return;
               }

               boolean attack = true;
               int dx = fighter.posX - player.posX;
               int dy = fighter.posY - player.posY;
               int facing;
               if (Math.abs(dx) >= Math.abs(dy)) {
                  if (dx > 0) {
                     facing = DIR_LEFT;
                  } else {
                     facing = DIR_RIGHT;
                  }
               } else if (dy > 0) {
                  facing = DIR_UP;
               } else {
                  facing = DIR_DOWN;
               }

               // Within 50 pixels, random(100) below 10 turns the fighter away from the player
               // instead of attacking.
               if (!fighter.isOutOfRange(player.posX, player.posY, 50, 50) && Collision.random(100) < 10) {
                  fighter.waitTicks = 20;
                  fighter.setDirection(facing ^ 1);
                  attack = false;
               }

               if (attack) {
                  fighter.waitTicks = 0;
                  fighter.moveTicks = 0;
                  fighter.direction = (byte)facing;
                  fighter.invincibleTicks = 5;
                  fighter.phase = 0;
                  fighter.changeAction(2);
                  fighter.charging = false;
                  ++attackCount;
               }
            }

         }
      }
   }

   private void updateCharge(Fighter fighter) {
      if (fighter.action != 0 && fighter.action != 1) {
         if (fighter.action == 3) {
            fighter.playAction(16);
            ++fighter.idleTicks;
            if (fighter.idleTicks > 20) {
               fighter.resetAction(true);
            }
         } else if (fighter.action != 2 && fighter.action == 5) {
            controlEnabled = true;
         }
      } else {
         ++fighter.waitTicks;
         // The special fires skill 60 and then holds state 3 until idleTicks passes 20.
         if (fighter.waitTicks >= this.attackDelay && (attackCount > 3 || bossHits > 5)) {
            fighter.waitTicks = 0;
            fighter.moveTicks = 0;
            fighter.idleTicks = 0;
            this.spawnSkill(fighter, 60);
            fighter.changeAction(3);
            attackCount = 0;
            bossHits = 0;
            return;
         }

         if (this.isTargetInRange(fighter)) {
            fighter.changeAction(2);
            fighter.waitTicks = 0;
            fighter.moveTicks = 0;
            ++attackCount;
            // When random(10) is below 7, invincibleTicks is set one above baseCooldown.
            if (Collision.random(10) < 7) {
               fighter.invincibleTicks = fighter.baseCooldown + 1;
            }
         } else if (fighter.moveTicks > 20) {
            this.steerTowardTarget(fighter, player.posX, player.posY, 14);
         }

         ++fighter.moveTicks;
      }

   }

   private void updateSummon(Fighter fighter) {
      if (fighter.action != 0 && fighter.action != 1) {
         if (fighter.action == 3) {
            if (fighter.phase == 0) {
               fighter.visible = false;
               if (summonSprite == null) {
                  summonSprite = ResourceLoader.loadSprite("npcxs", "npcxs");
                  summonSprite.setAction(2);
               }

               summonSprite.update();
               summonSprite.draw(fighter.posX - camera.getX(), fighter.posY - camera.getY());
               // When the summon animation ends, the fighter moves to phase 1 and drops the skill
               // 70 pillar.
               if (summonSprite.isFinished()) {
                  summonSprite = null;
                  fighter.phase = 1;
                  this.spawnSkill(fighter, 70);
               }
            } else if (fighter.phase == 1 && bulletList.size() == 0) {
               fighter.visible = true;
               fighter.resetAction(true);
            }
         } else if (fighter.action == 2) {
            if (fighter.sprite.getFrame() > 3 && bossEffects == null) {
               bossEffects = new Effect[2];
               this.bossEffectDelays = new byte[2];

               for(int i = 0; i < bossEffects.length; ++i) {
                  bossEffects[i] = ResourceLoader.loadSprite("gjtx0", "gjtx0");
                  // The second effect starts one call after the first.
                  this.bossEffectDelays[i] = (byte)i;
                  bossEffects[i].setAction(4);
                  // Effects are placed on the facing side of the fighter, the second 45 pixels
                  // further along.
                  switch(fighter.direction) {
                  case DIR_UP:
                     bossEffects[i].setPosition(fighter.posX + 45 * i, fighter.posY - 70 + Collision.randomBetween(-20, 20));
                     break;
                  case DIR_DOWN:
                     bossEffects[i].setPosition(fighter.posX - 40 + 45 * i, fighter.posY + 50 + Collision.randomBetween(-20, 20));
                     break;
                  case DIR_LEFT:
                     bossEffects[i].setPosition(fighter.posX - 60 - 45 * i, fighter.posY + Collision.randomBetween(-25, 25));
                     break;
                  case DIR_RIGHT:
                     bossEffects[i].setPosition(fighter.posX + 60 + 45 * i, fighter.posY + Collision.randomBetween(-25, 25));
                     break;
                  default:
                     break;
                  }
               }
            }
         } else if (fighter.action == 5) {
            controlEnabled = true;
         }
      } else {
         ++fighter.waitTicks;
         boolean forceAttack = false;
         // Once attackDelay has passed, more than six attacks or more than ten boss hits trigger it.
         if (fighter.waitTicks >= this.attackDelay && (attackCount > 6 || bossHits > 10)) {
            if (Collision.random(10) < 3) {
               fighter.waitTicks = 0;
               fighter.moveTicks = 0;
               fighter.changeAction(3);
               attackCount = 0;
               bossHits = 0;
               fighter.phase = 0;
               return;
            }

            forceAttack = true;
         }

         if (this.isTargetInRange(fighter) || forceAttack) {
            fighter.changeAction(2);
            fighter.waitTicks = 0;
            fighter.moveTicks = 0;
            ++attackCount;
            // Clearing bossEffects lets the frame check above build a fresh pair for this attack. bossEffects is
            // static and is also used by updateOrbitAttack.
            bossEffects = null;
         } else if (fighter.moveTicks > 20) {
            this.steerTowardTarget(fighter, player.posX, player.posY, 14);
         }

         ++fighter.moveTicks;
      }

      // Runs on every call regardless of state, so the effects keep playing after the attack ends.
      if (bossEffects != null) {
         for(int i = 0; i < 2; ++i) {
            if (bossEffects[i] != null) {
               if (this.bossEffectDelays[i] <= 0) {
                  bossEffects[i].update();
                  bossEffects[i].draw(bossEffects[i].getX() - camera.getX(), bossEffects[i].getY() - camera.getY(), false);
                  if (bossEffects[i].isFinished()) {
                     bossEffects[i] = null;
                  }
               } else {
                  --this.bossEffectDelays[i];
               }
            }
         }
      }

   }

	private void updateMonsterAttack(Fighter enemy) {
		if (enemy.action!=0 && enemy.action!=1) {
			if (enemy.action==3) {
				// In state 3 the enemy moves 3 pixels per frame toward the player along one axis,
				// x first, and only when more than 50 pixels away on that axis.
				enemy.playAction(16);
				// 四方向追踪
				if(enemy.posX-player.posX<=-50){
					moveActor(enemy,3,0,false);
				}else if(enemy.posX-player.posX>50){
					moveActor(enemy,-3,0,false);
				}else if(enemy.posY-player.posY<=-50){
					moveActor(enemy,0,3,false);
				}else if(enemy.posY-player.posY>50){
					moveActor(enemy,0,-3,false);
				}
				// Every third frame of state 3 fires two skills and shakes the screen. waitTicks
				// above 50 ends the state after 51 frames.
				if((enemy.waitTicks)%3==0){
					spawnSkill(enemy,80+Collision.random(4));
					spawnSkill(enemy,84+Collision.random(4));
					setShake(1,4,2);
				}
				enemy.waitTicks++;
				if(enemy.waitTicks>50){
					enemy.waitTicks=0;
					enemy.resetAction(true);
				}
			} else if (enemy.action!=2 && enemy.action==5) {
				controlEnabled=true;
			}
		} else {
			// In states 0 and 1, waitTicks times the attack cooldown and moveTicks counts frames. The
			// enemy steers toward the player only after 20 frames since moveTicks was last reset.
			enemy.waitTicks++;
			// The special attack needs the player inside the 200-pixel box, a full attackDelay,
			// and more than 4 normal attacks or boss hits. attackCount and bossHits are static, so all
			// enemies share them, and both are reset here.
			if (!enemy.isOutOfRange(player.posX, player.posY, 200, 200)
					&& enemy.waitTicks >= attackDelay && (attackCount > 4 || bossHits > 4)) {
				enemy.changeAction(3);
				enemy.waitTicks = 0;
				enemy.moveTicks = 0;
				attackCount = 0;
				bossHits = 0;
				return;
			}
			if(isTargetInRange(enemy)){
				enemy.changeAction(2);
				enemy.waitTicks=0;
				enemy.moveTicks=0;
				attackCount++;
			}else if(enemy.moveTicks>20){
				steerTowardTarget(enemy,player.posX,player.posY, 14);	
			}
			enemy.moveTicks++;
		}
	}
	
	private void updateVolleyAttack(Fighter enemy) {
		if (enemy.action!=0 && enemy.action!=1) {
			if (enemy.action==3) {
				enemy.playAction(16);
				// State 3 ends only once bulletList is empty.
				if(bulletList.size()==0){
					enemy.finished=true;
					enemy.resetAction(true);
				}
			} else if (enemy.action!=2 && enemy.action==5) {
				controlEnabled=true;
			}
		} else {
			enemy.waitTicks++;
			// Same trigger as in updateMonsterAttack, but more than one normal attack is enough.
			if (!enemy.isOutOfRange(player.posX, player.posY, 200, 200)
					&& enemy.waitTicks >= attackDelay && (attackCount > 1 || bossHits > 4)) {
				enemy.changeAction(3);
				spawnSkill(enemy,90);
				spawnSkill(enemy,91);
				enemy.waitTicks = 0;
				enemy.moveTicks = 0;
				attackCount = 0;
				bossHits = 0;
				return;
			}
			if(isTargetInRange(enemy)){
				enemy.changeAction(2);
				enemy.waitTicks=0;
				enemy.moveTicks=0;
				attackCount++;
			}else if(enemy.moveTicks>20){
				steerTowardTarget(enemy,player.posX,player.posY, 14);	
			}
			enemy.moveTicks++;
		}
	}
	
	private void clearBossAttacks(Fighter enemy) {
		playingEffects=null;
		bulletList.removeAllElements();
		effects.removeAllElements();
		player.resetAction(true);
	}
	
	//判断目标是否在可以攻击的范围内 条件——必须在同直线上一定区域内，并且必须在角色朝向的方向上
	private boolean isTargetInRange(Fighter enemy) {
		// A hit needs the player on the same row (x within hitWidth, vertical midpoints within
		// height/2+2) or in the same column. Facing turns toward the player even when waitTicks is
		// below Fighter.waitLimit and false is returned.
		if (Math.abs(player.posX-enemy.posX) < enemy.hitWidth
		&& Math.abs(player.posY-player.height/2-(enemy.posY-enemy.height/2)) <(enemy.height/2+2)) {
			// DIR_RIGHT when the enemy's x is less than or equal to the player's, DIR_LEFT when
			// greater. For columns, less or equal posY gives DIR_DOWN, greater gives DIR_UP.
			if(enemy.posX-player.posX<=0){
				enemy.direction=DIR_RIGHT;
			}else if(enemy.posX-player.posX>0){
				enemy.direction=DIR_LEFT;
			}
			if (enemy.waitTicks>=Fighter.waitLimit) {
				return true;
			}
		} else if(Math.abs(player.posY-player.height/2-(enemy.posY-enemy.height/2))<enemy.hitHeight
		&& Math.abs(player.posX-enemy.posX)<(enemy.width/2+2)){
			if(enemy.posY-player.posY<=0){
				enemy.direction=DIR_DOWN;
			}else if(enemy.posY-player.posY>0){
				enemy.direction=DIR_UP;
			}
			if (enemy.waitTicks>=Fighter.waitLimit) {
				return true;
			}
		}
		return false;
	}
	//所有游戏过场都在这里实现
	public void prepare(Graphics g) {
		// The step counter advances once per frame in modes 1 and 2, and not while the midlet is
		// paused.
		if(!BeginMidlet.paused){
			switch (mode) {
			case 1:
				handleResetState();
				stepCount++;
				break;
			case 2:
				handleLoadState();
				stepCount++;
				break;
			default:
				break;
			}
		}
		// Once the counter passes 11 it is held at 11, so the bar stays full. Teardown runs then
		// only if load step 11 set resetRequested; handleResetState sets it to false.
		if (stepCount==1) {
			hintIndex = (byte)((hintIndex+1)%tips.length);
		} else if (stepCount>=12) {
			stepCount=11;
			if (resetRequested) {
				ResourceLoader.clearAll();
				ResourceLoader.clearSprites();
				Enemy.resetDatabases();
				Fighter.enemyDb=null;
				if (loadingScript!=null) {
					loadingScript.setDone(true);
					loadingScript=null;
				}
				readyState=1;
			}
		}
		drawLoadingBar(stepCount);
	}
	
	public static void drawLoadingBar(int step) {
		Collision.drawCenteredText(tips[hintIndex], 20, Game.screenHeight/2-Game.font.stringWidth(tips[hintIndex])*10/Game.screenWidth-10, Game.screenWidth-40, 20, 0xffffff);
		int x=13;
		int y=Game.screenHeight-14;
		int w=Game.screenWidth-62;
		// The bar fills from the right in 11 steps. With a 240-pixel screen, w is 178 and
		// fillWidth is 16, so at step=11 the clip is 176 wide and w%11 pixels stay unfilled.
		int fillWidth=w/11;
		ResourceLoader.setClip(x+18+w-fillWidth*step,y-14,fillWidth*step,10);
		// This equals w/42. Tiles 0..w/42 overrun w (178 gives 5 tiles, 210 pixels), and the clip
		// trims them.
		int numFilledFullCell=w/42+1-1;
		for (int i=numFilledFullCell;i>=0 ;i--) {
			ResourceLoader.drawRegionOnLayer(44,x+18+42*i, y-14, 7,0, 42, 9,0,0, 2000);
		}
		ResourceLoader.resetClip();
		// The end cap follows the fill edge but never goes left of x+16.
		ResourceLoader.drawRegionOnLayer(44,Math.max(x+11+w-fillWidth*step, x+16),y-14,0,0,7,9,0,0,2000);
		ResourceLoader.fillRect((byte) 1,x+19,y-16,w,1,true,0,0xffbdbe,2000);
		ResourceLoader.fillRect((byte) 1,x+19,y-15,w,1,true,0,0x1c1c1c,2000);
		ResourceLoader.fillRect((byte) 1,x+19,y-5,w,1,true,0,0x1c1c1c,2000);
		ResourceLoader.fillRect((byte) 1,x+19,y-4,w,1,true,0,0xffbdbe,2000);
		ResourceLoader.drawSprite(43, x, y, 36);
		ResourceLoader.drawSpriteOnLayer(43, Game.screenWidth-x, y, 40, 2, 2000);
		if (skillIcon==null) {
			skillIcon=ResourceLoader.loadSprite("skill1", "skill1");
		}
		skillIcon.update();
		skillIcon.draw(x+12,y-14,2000);
		skillIcon.draw(Game.screenWidth-x-12, y-14, 2000);
	}
	/**
	 * Each call handles one value of loadStep, and steps 1, 5, 7 and 10 read openRecord in
	 * sequence, so the reads must keep exactly this order and count. Steps without a case do
	 * nothing, and an IOException only prints a trace and leaves that step half done.
	 */
	private void handleLoadState() {
		try {
			switch (stepCount) {
			case 1:
				loadingScript=null;
				ResourceLoader.releaseAll();
				Collision.reset();
				if (!eventSaved) {
					Game.noteScene.resetState();
				}
				resetFlags();
				resetAll();
				Game.stopMusic(false);
				if (camera!=null) {
					camera.release();
					camera.current=null;
					camera=null;	
				}
				setShake(0, 2, 0);
				remainingRounds=0;
				enemiesAwake=openRecord.readBoolean();
				levelName=openRecord.readString();
				// There are two drop tables. Each is a byte count followed by that many id/chance
				// short pairs.
				for (int i = 0; i < spawnEnemyIds.length; i++) {
					spawnEnemyIds[i]=new short[openRecord.readByte()];
					spawnChances[i]=new short[spawnEnemyIds[i].length];
					for (int j = 0; j < spawnEnemyIds[i].length; j++) {
						spawnEnemyIds[i][j]=openRecord.readShort();
						spawnChances[i][j]=openRecord.readShort();
					}
				}
				setMapTitle(openRecord.readString());
				break;
			case 3:
				camera=new GameMap();
				camera.setScene(this);
				camera.load(levelName);
				camera.loadStep(0);
				camera.loadStep(1);
				break;
			case 4:
				camera.loadStep(2);
				break;
			case 5:
				camera.loadStep(3);
				camera.loadStep(4);
				camera.setViewSize(Game.screenWidth,Game.screenHeight);
				minX=openRecord.readShort();
				minY=openRecord.readShort();
				maxX=openRecord.readShort();
				maxY=openRecord.readShort();
				break;
			case 7:
				if (player==null) {
					createPlayer();
				}
				player.setPosition(openRecord.readShort(),openRecord.readShort());
				player.direction=openRecord.readByte();
				player.flying=openRecord.readBoolean();
				player.playAction(4);
				if (!eventSaved) {
					readStatData(openRecord);
				}else{
					player.hp=openRecord.readShort();
				}
				player.resetAction(true);
				readLabels(openRecord);
				break;
			case 9:
				readObjects(openRecord);
				break;
			case 10:
				controlEnabled=true;
				setState(1);
				focusActor(player);
				tempCanFly=openRecord.readBoolean();
				enemiesShown=openRecord.readBoolean();
				playerCanAttack=openRecord.readBoolean();
				MenuCanvas.canSave=openRecord.readBoolean();
				rebuildSprites(enemiesShown);
				if (!eventSaved) {
					for (int i = 0; i < quickSlotTypes.length; i++) {
						quickSlotTypes[i]=openRecord.readByte();
						quickSlotCodes[i]=openRecord.readByte();
					}
					paused=openRecord.readBoolean();
					dirty=openRecord.readBoolean();
					ready=openRecord.readBoolean();
					loaded=openRecord.readBoolean();
					enemyDisabled=openRecord.readBoolean();
					if (enemyDisabled) {
					}
					readItemData(openRecord);
				}
				// Slots are rebuilt from quickSlotTypes and quickSlotCodes on every load. When eventSaved is
				// set those arrays are not reread, so the slots kept from the previous map are the
				// ones rebuilt.
				for (int i = 0; i < quickSlotTypes.length; i++) {
					quickSlotItems[i]=null;
					switch (quickSlotTypes[i]) {
					case 1:
						quickSlotItems[i] = Enemy.inventory[4][quickSlotCodes[i]];
						break;
					default:
						break;
					}
				}

				setFlying(player.flying,false);

				TempLayer.state=openRecord.readShort();
				canFire=openRecord.readBoolean();
				allowAttacks=openRecord.readBoolean();
				continuanceActive=openRecord.readBoolean();
				if(continuanceActive){
					continuanceRects=new Vector();
					// Each rectangle is four shorts. The count and the rectangles are present only
					// when the flag above is true.
					byte count=openRecord.readByte();
					for (int i = 0; i < count; i++) {
						short[] rect={openRecord.readShort(),openRecord.readShort(),openRecord.readShort(),openRecord.readShort()};
						continuanceRects.addElement(rect);
					}
				}
				mapTone=openRecord.readByte();
				camera.setMode(mapTone);
				Game.playMusic(openRecord.readString(),-1);
				if(openRecord.readBoolean()){
					setCountdown(countdownSeconds);
				}else{
					setCountdown(0);
				}
				// The short read here only decides whether startTremor runs; its arguments come
				// from the current fields.
				if(openRecord.readShort()>0){
					startTremor(shakeDuration,tremorRounds,tremorInterval);
				}

				hudX=openRecord.readShort();
				hudY=openRecord.readShort();

				fightScriptName=openRecord.readString();
				fightCount=openRecord.readByte();

				// The read order is watchedHpPercent, enemyCountLimit, watchedEnemyId, not the field order; keep it.
				watchedHpPercent=openRecord.readShort();
				enemyCountLimit=openRecord.readShort();
				watchedEnemyId=openRecord.readShort();
				// watchedHpPercent is a percentage of maxHp: maxHp 400 with watchedHpPercent 25 gives hp 100. A
				// positive watchedEnemyId is a sprite id in enemies, a negative one is a negated group
				// type, and 0 skips this.
				if(watchedHpPercent>=0&&watchedEnemyId!=0){
					if(watchedEnemyId>0){
						watchedEnemy=(Fighter) findSpriteById(watchedEnemyId, enemies);
					}else{
						watchedEnemy=findEnemyByGroup(-watchedEnemyId);
					}
					if(watchedEnemy!=null){
						watchedEnemy.hp=(short) (watchedEnemy.maxHp*watchedHpPercent/100);
					}
				}
				// openRecord is closed only when eventSaved was false on entry here. The flag
				// itself is then replaced by the value read next.
				if (!eventSaved) {
					eventSaved=openRecord.readBoolean();
					canKeyOne = openRecord.readBoolean();
					canKeyKill= openRecord.readBoolean();
					tempCanKill=openRecord.readBoolean();
										
					fireDamage=openRecord.readByte();
					fireX=openRecord.readShort();
					fireY=openRecord.readShort();
					fireWidth=openRecord.readShort();
					fireHeight=openRecord.readShort();
					if (fireDamage>0) {
						spawnSkill(null, 10);
					}
					escapeMode=openRecord.readBoolean();
					autoHeal=openRecord.readBoolean();
					mistFlag=openRecord.readBoolean();	
					mistLevel=openRecord.readByte();
					drawSunFlag=openRecord.readBoolean();
					
					coconutsActive=openRecord.readBoolean();
					if (coconutsActive) {
						initCoconuts();
					}
					MenuCanvas.targetMapName=openRecord.readString();
					boundLeft=openRecord.readShort();
					boundTop=openRecord.readShort();
					boundRight=openRecord.readShort();
					boundBottom=openRecord.readShort();
					killCount=openRecord.readShort();
					openRecord.close();
				}
				ResourceLoader.loadImage(114);
				ResourceLoader.loadImage(223);
				ResourceLoader.loadImage(ResourceLoader.currentImageId());
				break;
			case 11:
				resetRequested=true;
				break;
			default:
				break;
			}
		} catch (IOException e) {e.printStackTrace();}
	}
	private void handleResetState() {
		switch (stepCount) {
		case 1:
			ResourceLoader.releaseAll();
			resetFlags();
			resetRequested=false;
			if (!keepEventRecord) {
				eventSaved=false;
				Button.deleteRecord("event");
			}
			if (player==null) {
				createPlayer();
			}
			player.finished=true;
			controlEnabled=false;
			gameState=0;
			keepEventRecord=false;
			resetAll();
			Game.stopMusic(false);
			if (camera!=null) {
				camera.release();
				camera.current=null;
				camera=null;	
			}
			// Runs after the camera and scene data are dropped, so the following steps allocate
			// into freed memory.
			System.gc();
			break;
		case 2:	
			ResourceLoader.unloadImage(37);
			ResourceLoader.unloadImage(118);
			mapTone=0;
			setShake(0, 2, 0);
			remainingRounds=0;
			countdownActive=false;
			enemiesShown=true;
			playerCanAttack=true;
			MenuCanvas.canSave=true;
			break;
		case 3:
			camera=new GameMap();
			camera.setScene(this);
			camera.load(levelName);
			camera.loadStep(0);
			break;
		case 4:
			camera.loadStep(1);
			camera.loadStep(2);
			break;
		case 5:
			camera.loadStep(3);
			camera.loadStep(4);
			camera.setViewSize(Game.screenWidth,Game.screenHeight);
			canFire=true;
			// After a reset the movement bounds cover the whole camera map.
			minX=0;
			minY=0;
			maxX=camera.pixelWidth;
			maxY=camera.pixelHeight;
			
			if (loadingScript!=null) {
				loadingScript.setDone(true);
				loadingScript=null;
			}
			break;
		case 10:
			if (camera!=null) {
				camera.setMode(mapTone);
			}
			ResourceLoader.loadImage(114);
			ResourceLoader.loadImage(223);
			ResourceLoader.loadImage(ResourceLoader.currentImageId());
			rebuildSprites(enemiesShown);
			break;
		default:
			break;
		}
	}
	private void resetFlags() {
		drawSunFlag=false;
		levelMenuShown=false;
		isVillage=false;
		hasFired=false;
		drawStarFlag=false;
		hintSiteVisible=false;
		escapeMode=false;
		mistFlag=false;
		setDim(false, 0, false);
		resetFade();
		releaseSnapshot();
		clearSnow();
		clearStars();
		stopCoconuts();
		particlePositions=null;
		particleSpeeds=null;
		particleStates=null;
	}
	
	public static void addDrop(Enemy item) {
		item.attach();
		groundItems.addElement(item);
		// spritesDirty marks that groundItems changed.
		spritesDirty=true;
	}
	
	public  void removeDrop(Enemy item) {
		item.detach();
		groundItems.removeElement(item);
		spritesDirty=true;
	}
	
	public static void setItemSlot(int slot,int type,int code) {
		// An entry may occupy only one slot: a slot already holding the same type and code is
		// cleared first. Only type 1 resolves to an item object; other types keep just the code.
		for (int i = 0; i < quickSlotTypes.length; i++) {
			if(quickSlotTypes[i]==type&&quickSlotCodes[i]==code){
				clearItemSlot(i);
				break;
			}
		}
		quickSlotTypes[slot]=(byte) type;
		quickSlotCodes[slot]=(byte) code;
		switch (quickSlotTypes[slot]) {
		case 1:
			quickSlotItems[slot] = Enemy.inventory[4][code];
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only quickSlotTypes is reset. quickSlotCodes keeps its old code, but type 0 makes it ignored.
	 */
	public static void clearItemSlot(int slot) {
		quickSlotTypes[slot]=0;
		quickSlotItems[slot]=null;
	}
	private static void drawItemSlot(int slot,int x,int y){
		switch (quickSlotTypes[slot]) {
		case 1:
			if (quickSlotItems[slot]!=null) {
				quickSlotItems[slot].drawIcon(x, y-2);
			}
			break;
		case  2:
			if (MenuCanvas.skillNodes[quickSlotCodes[slot]] != null) {
				SkillEffect.skillTbSprite.imageId = 166;
				SkillEffect.skillTbSprite.setAction(MenuCanvas.skillNodes[quickSlotCodes[slot]].iconFrame);
				SkillEffect.skillTbSprite.draw(x,y,2000);
			}
			break;
		default:
			break;
		}
	}
	
	public void useItemSlot(int slot) {
		switch (quickSlotTypes[slot]) {
		case 1:
			if (quickSlotItems[slot]!=null) {
				if (Enemy.useItem(player,quickSlotItems[slot])) {	//成功使用药片
					// Removes one from the matching stack and frees the slot when the count
					// reaches 0.
					for (int k = 0; k < Enemy.inventory[4].length; k++) {
						if(Enemy.inventory[4][k] != null&&Enemy.inventory[4][k]==quickSlotItems[slot]){
							Enemy.removeItem(4, k, 1);
							if (quickSlotItems[slot].count<=0) {
								clearItemSlot(slot);
							}
							return;
						}
					}
					return;
				}
				// Reached only when Enemy.useItem refuses the item.
				Game.addDialog("\u8be5\u573a\u666f\u4e0d\u80fd\u4f7f\u7528\u836f\u54c1", 2000, 500);
			}
			break;
		case 2:
			// No skill may start while playerCanAttack is false, while the player is in state 3, or
			// while activeSkill still holds a skill.
			if (!playerCanAttack) {
				return;
			}
			SkillNode node = MenuCanvas.skillNodes[quickSlotCodes[slot]];
			if (node != null && player.action != 3&&activeSkill==null) {
				SkillEffect skill = new SkillEffect(this, player);
				skill.load(node.id);
				skill.setLevel(node.level);
				System.out.println("----------   " + node.id);
				// The MP check applies only when Collision.useMp is set and autoHeal is off. The
				// dialog is queued only if the queue is empty, so repeated presses don't stack
				// messages.
				if (player.currentSp<skill.getCost()&&Collision.useMp&&!autoHeal) {
					if (Game.dialogQueue.size()==0) {
						Game.addDialog("\u9b54\u6cd5\u503c\u4e0d\u591f", 2000, 500);
					}
					break;
				}
				activeSkill=skill;
				player.changeAction(3);
				player.animStep = activeSkill.state;
				if (activeSkill.additive) {
					if (activeSkill.type==11) {
						player.locked=true;
					}
					addEffect(activeSkill);
				}
				if (activeSkill.xLevel>0) {
					player.startSkill(activeSkill.xLevel);
					setDim(true, -1728053248, false);
					setAllowAttacks(false);
					controlEnabled=false;
				}
				player.invincibleTicks=5;
				player.hittable=false;
				// The cost is deducted after the skill has already started.
				if (Collision.useMp) {
					//MP减少
					player.addSp(-skill.getCost());
				}
			}
			break;
		default:
			break;
		}
	}
	public static void createSnapshot() {
		
		// The cache is cleared before allocating the full-screen image. The red fill remains
		// wherever the scene paints nothing.
		Game.clearImageCache();
		backgroundImage = null;
		backgroundImage = Image.createImage(Game.screenWidth,Game.screenHeight);
		Graphics gc = backgroundImage.getGraphics();
		gc.setColor(0xff0000);
		gc.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		Game.mapScene.render(gc);
		ResourceLoader.paintQueued(gc);
		snapshotShown=true;
	}
	public static void releaseSnapshot() {
		shadowFading=false;
		Game.clearImageCache();
		backgroundImage = null;
		snapshotShown = false;
		if (fadeDialog != null) {
			fadeDialog.setDone(true);
			fadeDialog = null;
		}
	}

    public void render(Graphics g)
    {
        // A transition draws nothing but its own effect and returns before the scene is drawn.
        if (snapshotShown)
        {
            if (kissActive)
            {
                drawKiss(g);
            }
            else if (shadowFading)
            {
                if (fadeOut)
                {
                    // When fadeImage returns false the fade is over and the snapshot is released.
                    if (!Game.fadeImage(g, backgroundImage, 0, 0, 0x11, false))
                    {
                        releaseSnapshot();
                    }
                }
                else
                {
                    if (!Game.fadeImage(g, backgroundImage, 0, 0, 0x11, true))
                    {
                        releaseSnapshot();
                    }
                }
            }
            else if (illusoryOn)
            {
                drawFade(g);
            }
            return;
        }
        else if (noMapFlag)
        {
            // 绘制开屏画面
            ResourceLoader.fillRect((byte) 1, 0, 0, Game.screenWidth, Game.screenHeight, true, 0, 0, 0x1);
            if (!noMapHidesActors)
            {
                // Every element of actorList is cast to Npc2 here, so on the title screen it may
                // hold only Npc2 objects or null.
                for (int i = actorList.size() - 1; i >= 0; i--)
                {
                    Npc2 actor = (Npc2) actorList.elementAt(i);
                    if (actor != null && actor.visible)
                    {
                        actor.update();
                        actor.render(actor.posX - camera.getX(), actor.posY - camera.getY());
                    }
                }
            }
            player.update();
            player.render(player.posX - camera.getX(), player.posY - camera.getY());
            return;
        }
        else
        {
            if (camera != null)
            {
                camera.render(g);
                drawTitle(Game.screenWidth / 2, 0x50);
                if (dimOn)
                {
                    drawDim();
                }
            }
            // Draw order sets layering: map, back sprites, drops, skill slots, scenery and
            // effects, then HUD and overlays on top.
            drawMapActors(g);
            drawDrops(g);
            drawSkillNodes(g);
            drawSkillEffects(g);
            if (remainingRounds > 0)
            {
            }
            if (smallGameOn)
            {
                drawScoreHud();
            }
            drawOverlays(g);
            if (canAttack)
            {
                drawPlayerStats(g, 0, 0);
                // On-screen key hints are hidden while the player stands within 30 px of the
                // bottom edge.
                if (!SelectScene.boxOpen && player.posY - camera.getY() < Game.screenHeight - 30)
                {
                    drawKeyButtons(g);
                    ResourceLoader.drawSprite(62, 0, Game.screenHeight, 36);
                    ResourceLoader.drawSpriteOnLayer(62, Game.screenWidth, Game.screenHeight, 40, 2, 2000);
                    ResourceLoader.drawRegion(63, 0, Game.screenHeight - 19, 0, 0, 26, 14, 0);
                    ResourceLoader.drawRegion(63, Game.screenWidth - 26, Game.screenHeight - 19, 0, 14, 26, 14, 0);
                    ResourceLoader.drawSprite(155, Game.screenWidth >> 1, Game.screenHeight - 1, 33);
                }
            }
            if (lastHitEnemy != null)
            {
                ResourceLoader.drawSprite(22, Game.screenWidth - 60, 13, 0);
                // The lastHitEnemy bar scales hp to 53 px; it is shown for 21 frames or until that
                // enemy dies.
                ResourceLoader.drawRegion(21, Game.screenWidth - 59, 14, 0, 0, lastHitEnemy.hp * 53 / lastHitEnemy.maxHp, 3, 0);
                hitBarTimer++;
                if (hitBarTimer > 20 || lastHitEnemy.hp <= 0)
                {
                    hitBarTimer = 0;
                    lastHitEnemy = null;
                }
            }
            updateCombo();
            tickIdle();
            drawMessage(g, Game.screenWidth / 2, Game.screenHeight - 30);
            // The codes are anchored at the stored offset (40 px lower) when numberMode is set,
            // otherwise above the player.
            if (numberMode)
            {
                drawNumberCodes(offsetX - camera.getX(),
                                offsetY + 40 - camera.getY());
            }
            else
            {
                drawNumberCodes(player.posX - camera.getX(),
                                player.posY - camera.getY());
            }
            drawCornerFlash();
            drawFlash();
            drawSlide(g);
            flushRemovals();
            return;
        }
    }

    private void drawSkillNodes(Graphics g)
    {
        for (int i = 0; i < MenuCanvas.skillNodes.length; i++)
        {
            if (MenuCanvas.skillNodes[i] != null)
            {
                // Skill slot effects follow the player's screen position.
                MenuCanvas.skillNodes[i].draw(player.posX - camera.getX(), player.posY - camera.getY());
            }
        }
    }

    private void startSmallGame(String nextScene, int maxCount, int interval)
    {
        this.smallGameOn = true;
        this.spawnInterval = (byte) interval;
        this.spawnsLeft = (byte) maxCount;
        // An empty array, not null, so the score HUD loop can run at once; endSmallGame sets it
        // back to null, and the HUD is only drawn while smallGameOn is set.
        this.moneyPopups = new int[0];
        this.nextScene = nextScene;
        this.canSave = false;
    }

    private static void endSmallGame()
    {
        smallGameOn = false;
        moneyPopups = null;
    }

    private void updateSpawning()
    {
        player.update();
        if (spawnInterval > 3)
        {
            // While above 3, the spawn interval shrinks by 2 every 20 frames, so spawns speed up
            // over time down to every 2 or 3 frames; at 1, frameCount % 1 would never be 1.
            if (frameCount % 20 == 1)
            {
                spawnInterval -= 2;
            }
        }
        if (spawnsLeft > 0)
        {
            if (frameCount % spawnInterval == 1)
            {
                Fighter enemy = new Fighter(this);
                enemy.loadEnemy(1);
                enemy.kind = 7;
                // Cycles the sub level through 0, 1 and 2 as the remaining count falls.
                enemy.subLevel = (byte) (spawnsLeft % 3);
                enemy.visible = false;
                enemy.setFlying(true);
                addEnemy(enemy);
                spawnsLeft--;
                System.out.println("---------   " + spawnsLeft);
            }
        }
        else if (enemies.size() == 0)
        {
            endSmallGame();
            ResourceLoader.loadScript(nextScene).runLabel("main");
        }
    }

    private void drawScoreHud()
    {
        // Background
        ResourceLoader.drawSprite(177, 0, Game.screenHeight, 36);
        ResourceLoader.drawRegion(221, 45, Game.screenHeight - 17, 0, 0, 15, 15, 20);

        // HP Bar
        ResourceLoader.fillRect((byte) 1, 60, Game.screenHeight - 9, 48, 5, false, 20, 0xFFFFFD, 2000);
        // Bar width scales to 48 px, e.g. hp 50 of 100 gives 24 px; maxHp must not be 0.
        ResourceLoader.drawRegion(37, 60, Game.screenHeight - 8, 0, 0, player.hp * 48 / player.maxHp, 3, 20);
        Collision.drawSmallNumber(0, "" + player.hp + "/" + player.maxHp, 60, Game.screenHeight - 13, 2000);

        // Money Hud
        ResourceLoader.drawSprite(186, Game.screenWidth, Game.screenHeight, 40);
        // Each entry is the vertical offset of a rising "100"; it drops 2 per frame and, at 0 or
        // below, is removed and credited to Enemy.money. Iterating backwards keeps indices valid
        // as the array shrinks.
        for (int j = moneyPopups.length - 1; j >= 0; j--)
        {
            Collision.drawText(3, "100", Game.screenWidth - 56, Game.screenHeight - 40 + moneyPopups[j], 14, 18, 2000);
            if (moneyPopups[j] > 0)
            {
                moneyPopups[j] -= 2;
            }
            else
            {
                moneyPopups = Collision.removeAt(moneyPopups, j);
                Enemy.money += 100;
            }
        }
        Collision.drawNumber(0, "" + Enemy.money, Game.screenWidth - 23, Game.screenHeight - 10, 2000);
    }

    public static void setDim(boolean on, int color, boolean ramp)
    {
        dimOn = on;
        overlayColor = color;
        dimRamping = ramp;
    }

    public static void drawDim()
    {
        ResourceLoader.fillRect((byte) 8, 0, 0, Game.screenWidth, Game.screenHeight, true, 0, overlayColor, 1900);
        if (dimRamping)
        {
            // Only ramps when dimRamping is set; otherwise the overlay keeps the colour given to
            // setDim.
            int alpha = (overlayColor & 0xFF000000) >>> 24;
            if (alpha > 75)
            {
                if (fadeDialog != null)
                {
                    fadeDialog.setDone(true);
                    fadeDialog = null;
                }
            }
            else
            {
                // Alpha lives in the top byte; >>> 24 avoids sign extension. It rises 5 per frame
                // until it passes 75 (from 0, 16 frames reach 80), then the waiting dialog is
                // finished once and cleared.
                overlayColor = (alpha + 5) << 24 | (overlayColor & 0xFFFFFF);
            }
        }
    }

    public void drawFade(Graphics g)
    {
        int limit = 1500;
        // illusoryTimer grows 75 per frame and is capped at 1500 for drawing, so a fade from 0 takes
        // 21 frames; illusoryInverted runs the same ramp backwards.
        int alpha = Math.min(limit, illusoryTimer);
        ResourceLoader.drawImage(g, backgroundImage, 0, 0, 0, 0, Game.screenWidth, Game.screenHeight, illusoryInverted ? limit - alpha : alpha);
        illusoryTimer += 75;
        // Finishes the pending dialog, clears the fade state and drops the snapshot in one step,
        // so this runs once per fade.
        if (illusoryTimer > limit)
        {
            if (waitingScript != null)
            {
                waitingScript.setDone(true);
                waitingScript = null;
            }
            resetFade();
            releaseSnapshot();
        }
    }

    public void resetFade()
    {
        illusoryOn = false;
        illusoryTimer = 0;
        ResourceLoader.fadePixels = null;
    }

    private void drawOverlays(Graphics g)
    {
        if (drawStarFlag)
        {
            drawParticles(g);
        }
        if (snowOn)
        {
            drawSnow();
        }
        if (drawDotFlag)
        {
            drawStars();
        }
        if (drawSunFlag)
        {
            ResourceLoader.drawSprite(168, Game.screenWidth, 0, 24);
        }
        if (mistFlag)
        {
            drawRing();
        }
        if (curtainActive)
        {
            drawCurtain(g);
        }
        if (vanishActive)
        {
            updateVanish();
        }
        if (levelMenuShown)
        {
            drawMenu();
        }
        if (coconutsActive)
        {
            updateCoconuts();
        }
    }

    public void drawMenu()
    {
        int y = 0x3c;
        Game.drawBox(-1, y, Game.screenWidth + 2, 28);
        // Box height 20 + 9 + 4 + 108 = 141 px.
        Game.drawBox(50, y + 35, Game.screenWidth - 100, 20 + 9 + 4 + 108);
        ResourceLoader.drawString(fightLevel, Game.screenWidth >> 1, y + 4, 0x11, 0xFFFFFF, 2000);
        for (int i = 0; i < levelList.length; i++)
        {
            int color = 0xFFFFFF;
            // Rows are 23 px apart from y + 45; fightInfo is indexed by levelIndex, so it needs as
            // many entries as levelList.
            int py = (i * 23 + y) + 45;
            if (levelIndex == i)
            {
                ResourceLoader.fillRect((byte) 1, 51, py, Game.screenWidth - 102, 20, true, 0, 0x553b2a, 2000);
                ResourceLoader.drawSpriteOnLayer(216, 0x38, py + 2, 0, 2, 2000);
            }
            ResourceLoader.drawString(levelList[i], Game.screenWidth >> 1, py, 0x11, color, 2000);
        }
        MenuCanvas.setCueText(null);
        if (fightInfo != null)
        {
            MenuCanvas.drawBox(-1, Game.screenHeight - 25, Game.screenWidth + 2, Game.fontHeight + 2, 0xFFFFFD);
            MenuCanvas.drawMarquee(fightInfo[levelIndex], 10, Game.screenHeight - 24, Game.screenWidth - 20);
        }
    }

    public void addCombo()
    {
        // comboTimer starts at 50 and drops one per drawn frame, so a hit more than 20 frames
        // after the last one starts a new combo from 1.
        if (comboTimer < 30)
        {
            combo = 0;
        }
        combo++;
        comboShakeX = 90;
        comboShakeStep = 40;
        comboTimer = 50;
        comboCount++;
    }

    private void updateCombo()
    {
        if (combo > 0 && comboTimer > 0)
        {
            comboTimer--;
            ResourceLoader.drawSprite(52, Game.screenWidth - 2, 27, 24);
            char[] digits = (combo + "").toCharArray();
            int len = digits.length;
            int digit = 0;
            for (int i = len - 1; i >= 0; i--)
            {
                byte offset = 0;
                // The last digit slides in from the right
                if (i == len - 1)
                {
                    // With X=90 and step 40 the last digit is offset 90, 50, 20, then 0, the step
                    // shrinking by 10 each frame but never below 10.
                    if (comboShakeX > 0)
                    {
                        offset = comboShakeX;
                        comboShakeX -= comboShakeStep;
                        if (comboShakeStep > 10)
                        {
                            comboShakeStep -= 10;
                        }
                    }
                    else
                    {
                        comboShakeX = 0;
                    }
                }
                // Turns the ASCII digit into its value; digits are placed right to left, 22 px
                // apart.
                int value = digits[i] - 48;
                digit++;
                Collision.drawDigit(51, value, Game.screenWidth - 42 - digit * 22 + offset, 37, 22, 20, 2000);
            }
        }
    }

    public void setCornerFlash(boolean visible, int timer)
    {
        cornerFlashOn = visible;
        // The timer is stored as a byte: values above 127 wrap negative and the hint then shows
        // for a single frame.
        cornerFlashTimer = (byte) timer;
    }

    private void drawCornerFlash()
    {
        if (hasFired)
        {
        }
        if (cornerFlashOn)
        {
            ResourceLoader.drawSprite(16, Game.screenWidth, 0, 24);
            ResourceLoader.drawSpriteOnLayer(16, 0, 0, 20, 2, 2000);
            ResourceLoader.drawSpriteOnLayer(16, 0, Game.screenHeight, 36, 3, 2000);
            ResourceLoader.drawSpriteOnLayer(16, Game.screenWidth, Game.screenHeight, 40, 1, 2000);
            // Counts down once per drawn frame; the hint hides once it drops below 0.
            cornerFlashTimer -= 1;
            if (cornerFlashTimer < 0)
            {
                cornerFlashTimer = 0;
                cornerFlashOn = false;
            }
        }
    }

    private synchronized void flushRemovals()
    {
        int size = enemiesToRemove.size();
        if (spritesDirty || size > 0)
        {
            for (int i = size - 1; i >= 0; i--)
            {
                enemies.removeElement(enemiesToRemove.elementAt(i));
                enemiesToRemove.removeElementAt(i);
            }
            // Sprites are rebuilt whenever something was removed or spritesDirty was set, even with an
            // empty removal list.
            rebuildSprites(enemiesShown);
            spritesDirty = false;
        }
    }

    private void drawDrops(Graphics g)
    {
        for (int i = groundItems.size() - 1; i >= 0; i--)
        {
            ((Enemy) groundItems.elementAt(i)).drawDrop();
        }
    }

    private void drawTitle(int cx, int cy)
    {
        if (titleShown && EffectScene.active)
        {
            boolean boxFull = true;
            titleWidth = (short) (Game.screenWidth + 8);
            // The box grows by a quarter of the font height per frame until it is fontHeight + 4
            // tall; the title text appears only after that and stays 21 frames.
            if (titleHeight < Game.fontHeight + 4)
            {
                titleHeight += (Game.fontHeight + 2) / 4;
                boxFull = false;
            }
            if (titleHeight > 0)
            {
                Game.drawBox(cx - (titleWidth / 2), cy - (titleHeight / 2), titleWidth, titleHeight);
            }
            if (boxFull)
            {
                titleFrames++;
                if (titleFrames > 20)
                {
                    titleShown = false;
                }
                ResourceLoader.drawString(mapTitle, cx, cy - (Game.fontHeight / 2),
                                        0x11, 0xFFFFFF, 2000);
            }
        }
    }

    private void tickIdle()
    {
    }

    private void buildNumberCodes(String code)
    {
        if (numberCodes == null)
        {
            numberCodes = new Vector();
        }
        numberCodes.removeAllElements();
        int len = code.length();
        // Maps each keypad character to its key bit mask
        for (int idx = 0; idx < len; idx++)
        {
            String key = code.substring(idx, idx + 1);
            if (key.equals("2"))
            {
                numberCodes.addElement(new Integer(0x2008));
            }
            else if (key.equals("4"))
            {
                numberCodes.addElement(new Integer(0x8020));
            }
            else if (key.equals("6"))
            {
                numberCodes.addElement(new Integer(0x10080));
            }
            else if (key.equals("8"))
            {
                numberCodes.addElement(new Integer(0x4200));
            }
            else if (key.equals("5"))
            {
                numberCodes.addElement(new Integer(0x20040));
            }
            else if (key.equals("*"))
            {
                numberCodes.addElement(new Integer(0x800));
            }
            else if (key.equals("#"))
            {
                numberCodes.addElement(new Integer(0x1000));
            }
            else if (key.equals("7"))
            {
                numberCodes.addElement(new Integer(256));
            }
            else if (key.equals("9"))
            {
                numberCodes.addElement(new Integer(1024));
            }
            else if (key.equals("0"))
            {
                numberCodes.addElement(new Integer(2));
            }
            else if (key.equals("1"))
            {
                numberCodes.addElement(new Integer(4));
            }
            else if (key.equals("3"))
            {
                numberCodes.addElement(new Integer(16));
            }
        }
        // Rebuilt with every new code, so all entries start unflagged.
        flags = new boolean[numberCodes.size()];
    }

    private void drawNumberCodes(int cx, int cy)
    {
        if (numberCodes != null)
        {
            for (int i = numberCodes.size() - 1; i >= 0; i--)
            {
                // Entries whose flag is set are skipped; flags is sized in buildNumberCodes to
                // match numberCodes index for index.
                if (flags[i])
                {
                    continue;
                }
                int code = ((Integer) numberCodes.elementAt(i)).intValue();
                if (!numberMode)
                {
                    switch (code)
                    {
                        case 0x2008:
                            // frameCount % 4 > 1 flips a 1 px jitter every two frames.
                            ResourceLoader.drawRegionOnLayer(45, cx, cy - 45 + ((frameCount % 4) > 1 ? 1 : -1), 0, 0, 22, 22, 33, 0, 2000);
                            break;

                        case 0x10080:
                            ResourceLoader.drawRegionOnLayer(45, cx + 35 + ((frameCount % 4) > 1 ? -1 : 1), cy - 27, 66, 0, 22, 22, 17, 0, 2000);
                            break;

                        case 0x20040:
                            // The sprite is loaded on first use and kept in a static field for
                            // later frames.
                            if (splashSprite == null)
                            {
                                splashSprite = ResourceLoader.loadSprite("/ann.sprite", "/ann.png");
                            }
                            splashSprite.setFrame(0);
                            splashSprite.update();
                            splashSprite.draw(cx, cy + 20, 2000);
                            break;
                        case 0x8020:
                            ResourceLoader.drawRegionOnLayer(45, cx - 35 + ((frameCount % 4) > 1 ? 1 : -1), cy - 27, 22, 0, 22, 22, 17, 0, 2000);
                            break;

                        case 0x4200:
                            ResourceLoader.drawRegionOnLayer(45, cx, cy + 5 + ((frameCount % 4) > 1 ? -1 : 1), 44, 0, 22, 22, 17, 0, 2000);
                            break;
                    }
                }
                // Codes 2 to 4096 always get a keypad badge; the larger direction codes get one
                // only when numberMode is set. Codes without a case, including 2 for key "0",
                // keep the label "0".
                if ((code >= 2 && code <= 4096) || numberMode)
                {
                    String label = "0";
                    switch (code)
                    {
                        case 4:
                            label = "1";
                            break;

                        case 16:
                            label = "3";
                            break;

                        case 256:
                            label = "7";
                            break;

                        case 0x2008:
                            label = "2";
                            break;

                        case 1024:
                            label = "9";
                            break;

                        case 2048:
                            label = "*";
                            break;

                        case 4096:
                            label = "#";
                            break;
                    }
                    // Frame 205 shows for 5 of every 7 frames, 206 for the other 2, giving a
                    // blink.
                    if ((frameCount % 7) > 1)
                    {
                        ResourceLoader.drawSprite(205, cx, cy - 40, 33);
                    }
                    else
                    {
                        ResourceLoader.drawSprite(206, cx, cy - 40, 33);
                    }
                    Collision.drawText(7, label, cx - 5, cy - 55, 10, 12, 2000);
                }
            }
        }
    }

    public static void startFlash(int duration, int color)
    {
        flashActive = true;
        // Resets the shared frameCount, which also shifts every other timer and blink driven by
        // it.
        frameCount = 0;
        flashDuration = duration;
        flashColor = color;
    }

    private void drawFlash()
    {
        if (flashActive)
        {
            // Flashes on even frames only; a duration of 0 never ends the flash here.
            if (frameCount % 2 == 0)
            {
                ResourceLoader.fillRect((byte) 1, 0, 0, Game.screenWidth, Game.screenHeight, true, 20, flashColor, 2000);
            }
            if (flashDuration != 0 && frameCount > flashDuration)
            {
                flashActive = false;
                flashDuration = 0;
            }
        }
    }

    private void drawSlide(Graphics g)
    {
        // Black bars at the top and bottom that grow or shrink
        if (blackScreenActive)
        {
            if (blackScreenOn)
            {
                // Closing grows both bars by blackScreenStart per frame until they reach
                // blackScreenEnd (from 0 with steps of 3, 17 frames reach 51), then finishes the
                // dialog once.
                if (blackScreenTimer < blackScreenEnd)
                {
                    blackScreenTimer += blackScreenStart;
                }
                else if (waitingScript != null)
                {
                    waitingScript.setDone(true);
                    waitingScript = null;
                }
            }
            else if (blackScreenEnd > 1)
            {
                // Opening lowers blackScreenEnd itself along with the bar height, so a later close
                // only grows up to whatever value it holds then.
                blackScreenEnd -= blackScreenStart;
                blackScreenTimer -= blackScreenStart;
            }
            else if (waitingScript != null)
            {
                waitingScript.setDone(true);
                waitingScript = null;
            }
            // Both bars share one height: top bar from y=0, bottom bar ending at the screen edge.
            ResourceLoader.fillRect((byte) 1, 0, 0, Game.screenWidth, blackScreenTimer, true, 20, 0, 2000);
            ResourceLoader.fillRect((byte) 1, 0, Game.screenHeight - blackScreenTimer, Game.screenWidth, blackScreenTimer, true, 20, 0, 2000);
        }
    }

    public static void drawKeyButtons(Graphics g)
    {
        for (int i = 0; i < buttonPositions.length; i++)
        {
            if (i < 2)
            {
                int disabled = 0;
                // Key 1 is greyed when neither fly flag is set or either key flag is cleared; key
                // 0 when skills or firing are blocked.
                if (i == 1 && (!flyBought && !tempCanFly || !canKeyOne || !mapCanFly))
                {
                    disabled = 1;
                }
                if (i == 0 && (!canKeyKill || !playerCanAttack))
                {
                    disabled = 1;
                }
                // The strip holds 19 px cells: key i uses cell 2i when enabled and 2i+1 when
                // greyed.
                ResourceLoader.drawRegion(19, buttonPositions[i][0], buttonPositions[i][1], 19 * (i * 2 + disabled), 0, 19, 19, 0);
                // keyLabels has six entries, so buttonPositions must not have more rows than that.
                Collision.drawTextRight(0, keyLabels[i], buttonPositions[i][0] + 20, buttonPositions[i][1], 7, 9, 2000);
                if (i == 0)
                {
                    Collision.drawTextRight(8, "" + killCount, buttonPositions[i][0] + 19, buttonPositions[i][1] + 12, 5,
                                            7, 2000);
                }
            }
            else
            {
                ResourceLoader.drawSprite(205, buttonPositions[i][0], buttonPositions[i][1], 0);
                drawItemSlot(i - 2, 10 + buttonPositions[i][0], buttonPositions[i][1] + 18);
                Collision.drawTextRight(0, keyLabels[i], buttonPositions[i][0] + 20, buttonPositions[i][1], 7, 9, 2000);
            }
        }
    }

    private void drawSkillEffects(Graphics g)
    {
        int size = effects.size();
        for (int i = 0; i < size; i++)
        {
            ((SkillEffect) effects.elementAt(i)).render(g);
        }
        if (playingEffects != null)
        {
            for (int i = playingEffects.size() - 1; i >= 0; i--)
            {
                Effect effect = (Effect) playingEffects.elementAt(i);
                int x = effect.getX();
                int y = effect.getY();
                effect.draw(x - camera.getX(), y - camera.getY(), 2000);
                // Puts back the world coordinates read before drawing, so the stored position
                // stays in world space whatever draw does with it.
                effect.setPosition(x, y);
            }
        }
        if (flySlash != null)
        {
            flySlashFrame++;
            // Frames 1-4 use the direction's first image, later frames direction + 4; the effect
            // moves 15 px per frame (0 up, 1 down, 2 left, otherwise right) and is dropped after 9
            // frames.
            flySlash.setFrame(flySlashDirection + (flySlashFrame < 5 ? 0 : 4));
            int step = 15;
            if (flySlashDirection < 2)
            {
                flySlash.move(0, flySlashDirection == DIR_UP ? -step : step);
            }
            else
            {
                flySlash.move(flySlashDirection == DIR_LEFT ? -step : step, 0);
            }
            flySlash.draw(flySlash.getX() - camera.getX(), flySlash.getY() - camera.getY(), false);
            if (flySlashFrame > 8)
            {
                flySlash = null;
            }
        }
    }

    private void drawMessage(Graphics g, int cx, int cy)
    {
        int size = messageList.size();
        if (size > 0)
        {
            String text = (String) messageList.elementAt(0);
            // The panel grows 30 px wide and 6 px high per frame before the text shows.
            if (messageHeight < Game.fontHeight + 4)
            {
                messageWidth += 30;
                messageHeight += 6;
                MenuCanvas.drawFrame(cx - (messageWidth >> 1), cy - (messageHeight >> 1), messageWidth, messageHeight);
            }
            else
            {
                MenuCanvas.drawFrame(cx - (messageWidth >> 1), cy - (messageHeight >> 1), messageWidth, messageHeight);
                ResourceLoader.drawString(text, cx, cy - (Game.fontHeight >> 1), 0x11, 0xFFFF00, 2000);
                messageTimer--;
                // messageTimer counts down from 0; the last queued message stays 21 frames,
                // earlier ones 11 so a backlog clears faster.
                if (messageTimer < -(size == 1 ? 20 : 10))
                {
                    messageList.removeElementAt(0);
                    messageWidth = 0;
                    messageHeight = 0;
                    messageTimer = 0;
                }
            }
        }
    }

    private void drawMapActors(Graphics g)
    {
        if (sprites != null)
        {
            int length = sprites.length;
            for (int i = 0; i < length; i++)
            {
                if (sprites[i] != null && sprites[i].visible)
                {
                    sprites[i].render(sprites[i].posX - camera.getX(), sprites[i].posY - camera.getY());
                }
            }
        }
        int size = arrows.size();
        for (int i = 0; i < size; i++)
        {
            Actor actor = (Actor) arrows.elementAt(i);
            actor.render(actor.posX - camera.getX(), actor.posY - camera.getY());
        }
    }

    /**
     * Each bar is scaled to a 55 px width. For example, hp 30 of maxHp 120 gives 30*55/120 = 13 px
     * after integer division. maxHp, maxSp and expNeeded() must be non-zero or the division
     * throws.
     */
    public static void drawPlayerStats(Graphics graphics, int x, int y) {
        ResourceLoader.drawSpriteOnLayer(36, x, y, 20, 0, 2000);
        ResourceLoader.drawRegionOnLayer(37, x + 81, y + 14, 0, 0, (player.hp * 55) / player.maxHp, 3, 20, 0, 2000);
        ResourceLoader.drawRegionOnLayer(118, x + 74, y + 27, 0, 0, (player.currentSp * 55) / player.maxSp, 3, 20, 0, 2000);
        ResourceLoader.drawRegionOnLayer(24, x + 66, y + 40, 0, 0, (player.exp * 55) / player.expNeeded(), 4, 20, 0, 2000);
        Collision.drawSmallNumber(0, new StringBuffer().append("").append(player.hp).append("/").append(player.maxHp).toString(), x + 82, y + 6, 2000);
        Collision.drawSmallNumber(0, new StringBuffer().append("").append(player.currentSp).append("/").append(player.maxSp).toString(), x + 75, y + 19, 2000);
        Collision.drawSmallNumber(0, new StringBuffer().append("").append(player.exp).append("/").append(player.expNeeded()).toString(), x + 67, y + 32, 2000);
        // A one-digit level is drawn 5 px further right than a two-digit one, so both sit roughly
        // centred in the same spot.
        Collision.drawText(7, new StringBuffer().append("").append(player.level).toString(), x + (player.level < 10 ? 12 : 7), y + 60, 10, 12, 2000);
    }

    /**
     * A null target leaves the camera, cameraMode and cameraTarget unchanged.
     */
    public static void focusActor(Actor target) {
        if (target == null) {
            return;
        }
        int left = target.posX - (Game.screenWidth / 2);
        // Subtracting 40 moves the view up, so the target sits 40 px below screen centre.
        int top = (target.posY - (Game.screenHeight / 2)) - 40;
        int boundedLeft = Math.max(left, minX);
        int boundedTop = Math.max(top, minY);
        // The min is applied after the max, so when the map is narrower than the screen the right
        // edge wins. With posX 500, screenWidth 240 and maxX 600: left = 380, clamped to 600 - 240
        // = 360.
        int scrollX = Math.min(boundedLeft, maxX - Game.screenWidth);
        int scrollY = Math.min(boundedTop, maxY - Game.screenHeight);
        camera.scrollTo(scrollX, scrollY);
        cameraMode = 2;
        cameraTarget = target;
    }

    /**
     * Opens the note scene on the small map, centred on the given map key.
     */
    public static void showMapCue(String key) {
        Game.showNoteScene();
        Game.noteScene.openMapView(key);
    }

    /**
     * Resets the title's size and frame counters so the title display starts over for the new map.
     */
    public static void setMapTitle(String title) {
        mapTitle = title;
        titleWidth = 0;
        titleHeight = 0;
        titleFrames = 0;
        titleShown = true;
        // isVillage is true only for this one exact title string. Any other title, including an
        // empty one, clears it.
        if (title.equals("\u6751\u5e84")) {
            isVillage = true;
        } else {
            isVillage = false;
        }
    }

    /**
     * slot must be 0..3, because slotCaptions has four entries. A larger slot still writes the record
     * and then throws when the label is stored. The record name is "record1" followed by the slot,
     * so slot 2 gives "record12".
     */
    public static void saveSlot(int slot) {
        openRecord = new Button();
        // The slot's record is deleted before it is reopened, so each save writes the record anew
        // rather than adding to the old one.
        Button.deleteRecord(new StringBuffer().append("record1").append(slot).toString());
        openRecord.open(new StringBuffer().append("record1").append(slot).toString(), 6);
        // Main data goes first, then items, then the flags below. A loader has to read all three
        // groups in exactly this order.
        writeMainData(openRecord);
        writeItemData(openRecord);
        try {
            openRecord.writeShort(TempLayer.state);
            // While a saved state is active, Game.savedCanFire is stored in the position normally
            // used for canFire. The reader cannot tell which of the two was written.
            if (Game.savedStateActive) {
                openRecord.writeBool(Game.savedCanFire);
            } else {
                openRecord.writeBool(canFire);
            }
            openRecord.writeBool(allowAttacks);
            openRecord.writeBool(continuanceActive);
            // The rectangle count and rectangles are present only when continuanceActive is true,
            // so the reader must check that flag before reading them. The count is a single byte.
            if (continuanceActive) {
                int size = continuanceRects.size();
                openRecord.writeByte(size);
                for (int j = 0; j < size; j++) {
                    short[] rect = (short[]) continuanceRects.elementAt(j);
                    openRecord.writeShort(rect[0]);
                    openRecord.writeShort(rect[1]);
                    openRecord.writeShort(rect[2]);
                    openRecord.writeShort(rect[3]);
                }
            }
            // writeByte stores mapTone as one raw byte in the sequence.
            openRecord.writeByte(mapTone);
            openRecord.writeString(Game.musicName);
            openRecord.writeBool(countdownActive);
            openRecord.writeShort(remainingRounds);
            openRecord.writeShort(hudX);
            openRecord.writeShort(hudY);
            openRecord.writeString(fightScriptName);
            openRecord.writeByte(fightCount);
            openRecord.writeShort(watchedHpPercent);
            openRecord.writeShort(enemyCountLimit);
            openRecord.writeShort(watchedEnemyId);
            openRecord.writeBool(eventSaved);
            openRecord.writeBool(canKeyOne);
            openRecord.writeBool(canKeyKill);
            openRecord.writeBool(tempCanKill);
            openRecord.writeByte(fireDamage);
            openRecord.writeShort(fireX);
            openRecord.writeShort(fireY);
            openRecord.writeShort(fireWidth);
            openRecord.writeShort(fireHeight);
            openRecord.writeBool(escapeMode);
            openRecord.writeBool(autoHeal);
            openRecord.writeBool(mistFlag);
            openRecord.writeByte(mistLevel);
            openRecord.writeBool(drawSunFlag);
            openRecord.writeBool(coconutsActive);
            openRecord.writeString(MenuCanvas.targetMapName);
            openRecord.writeShort(boundLeft);
            openRecord.writeShort(boundTop);
            openRecord.writeShort(boundRight);
            openRecord.writeShort(boundBottom);
            openRecord.writeShort(killCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
        openRecord.close();
        // Slot label: player level and current map title
        slotCaptions[slot] = new StringBuffer().append("\u7b49\u7ea7 ").append(player.level).append("/n").append("- ").append(mapTitle).append(" -").toString();
        saveLabelRecord();
        MenuCanvas.saveGameData();
    }

    /**
     * When the record cannot be opened, this shows a message and returns false before any scene
     * state is touched. On success it does not read the record's fields. openRecord stays open,
     * and readArrows reads from it directly.
     */
    public boolean loadSave(int slot) {
        openRecord = new Button();
        if (!openRecord.open(new StringBuffer().append("record1").append(slot).toString(), 1)) {
            Game.addMessage("\u6ca1\u6709\u5b58\u6863");
            return false;
        }
        eventSaved = false;
        // The "event" record is cleared on every successful load, along with any pending event.
        Button.deleteRecord("event");
        Game.clearLayers();
        MenuCanvas.canSave = true;
        mode = 2;
        resetRequested = false;
        setGameState(0);
        Game.addLayerFront(this);
        return true;
    }

    private static void writeItemData(Button out) {
        try {
            out.writeByte(Enemy.rowLength);
            // Each row is written as its length, then one presence flag per cell. Empty cells take
            // a single false byte. The reader iterates typeRows rows, so inventory.length must
            // equal typeRows for the stream to line up.
            int rows = Enemy.inventory.length;
            for (int i = 0; i < rows; i++) {
                out.writeByte(Enemy.inventory[i].length);
                for (int j = 0; j < Enemy.inventory[i].length; j++) {
                    if (Enemy.inventory[i][j] == null) {
                        out.writeBool(false);
                    } else {
                        out.writeBool(true);
                        out.writeByte(Enemy.inventory[i][j].type);
                        out.writeByte(Enemy.inventory[i][j].itemId);
                        out.writeByte(Enemy.inventory[i][j].level);
                        out.writeByte(Enemy.inventory[i][j].count);
                        // The number of slot bytes is not stored. The reader uses the gems
                        // length of a freshly created item of the same type, so both lengths must
                        // match.
                        for (int k = 0; k < Enemy.inventory[i][j].gems.length; k++) {
                            out.writeByte(Enemy.inventory[i][j].gems[k]);
                        }
                        out.writeBool(Enemy.inventory[i][j].worn);
                    }
                }
            }
            out.writeInt(Enemy.money);
        } catch (Exception e) {
        }
    }

    private void readItemData(Button in) {
        try {
            Enemy.equipped = new Enemy[5];
            Enemy.rowLength = in.readByte();
            // Each row is allocated with the stored slot count.
            Enemy.slotCount = Enemy.rowLength;
            Enemy.inventory = new Enemy[Enemy.typeRows][Enemy.slotCount];
            int offset = 0;
            for (int i = 0; i < Enemy.typeRows; i++) {
                byte rowLength = in.readByte();
                for (int j = 0; j < rowLength; j++) {
                    if (in.readBoolean()) {
                        // Java evaluates arguments left to right, so type is read before itemId,
                        // matching the write order.
                        Enemy.inventory[i][j] = Enemy.createItem(in.readByte(), in.readByte());
                        Enemy.setRefineLevel(Enemy.inventory[i][j], in.readByte());
                        Enemy.inventory[i][j].count = in.readByte();
                        for (int k = 0; k < Enemy.inventory[i][j].gems.length; k++) {
                            Enemy.insertGem(Enemy.inventory[i][j], k, Enemy.createItem(5, in.readByte()));
                        }
                        Enemy.inventory[i][j].worn = in.readBoolean();
                        if (Enemy.inventory[i][j].worn) {
                            // offset becomes 1 after the first equipped type-0 item, and every
                            // later equipped item moves up one slot. For example, type 0, then
                            // type 0, then type 3 land in slots 0, 1 and 4. The result depends on
                            // inventory order, and the highest index must stay below 5.
                            Enemy.equipped[Enemy.inventory[i][j].type + (Enemy.inventory[i][j].type == 0 ? offset : 1)] = Enemy.inventory[i][j];
                            if (Enemy.inventory[i][j].type == 0) {
                                offset = 1;
                            }
                        }
                    }
                }
            }
            Enemy.money = in.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeMainData(Button out) {
        try {
            out.writeBool(enemiesAwake);
            out.writeString(levelName);
            // spawnChances[i] is read at the same indices as spawnEnemyIds[i], so each chance row
            // must be at least as long as its id row.
            for (int i = 0; i < spawnEnemyIds.length; i++) {
                out.writeByte(spawnEnemyIds[i].length);
                for (int j = 0; j < spawnEnemyIds[i].length; j++) {
                    out.writeShort(spawnEnemyIds[i][j]);
                    out.writeShort(spawnChances[i][j]);
                }
            }
            out.writeString(mapTitle);
            out.writeShort(minX);
            out.writeShort(minY);
            out.writeShort(maxX);
            out.writeShort(maxY);
            out.writeShort(player.posX);
            out.writeShort(player.posY);
            out.writeByte(player.direction);
            out.writeBool(player.flying);
            writeStatData(out);
            writeLabels(out);
            writeObjects(out);
            out.writeBool(tempCanFly);
            out.writeBool(enemiesShown);
            out.writeBool(playerCanAttack);
            out.writeBool(MenuCanvas.canSave);
            // quickSlotTypes and quickSlotCodes are interleaved byte by byte. quickSlotCodes must be at least as long
            // as quickSlotTypes.
            for (int i = 0; i < quickSlotTypes.length; i++) {
                out.writeByte(quickSlotTypes[i]);
                out.writeByte(quickSlotCodes[i]);
            }
            out.writeBool(paused);
            out.writeBool(dirty);
            out.writeBool(ready);
            out.writeBool(loaded);
            out.writeBool(enemyDisabled);
            if (enemyDisabled) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeStatData(Button out) {
        try {
            out.writeString(player.name);
            out.writeShort(player.level);
            out.writeInt(player.exp);
            out.writeShort(player.maxHp);
            out.writeShort(player.hp);
            out.writeShort(player.maxSp);
            out.writeShort(player.currentSp);
            out.writeShort(player.attackPower);
            out.writeShort(player.defense);
            out.writeShort(player.bonusPoints);
            out.writeShort(player.agility);
            out.writeShort(player.dodge);
            out.writeShort(player.dodgeRate);
            out.writeShort(player.vitality);
            out.writeShort(player.agilityPoints);
            out.writeShort(player.force);
            out.writeShort(player.attributePoints);
            out.writeShort(player.attackLevel);
            for (int i = 0; i < player.buffer.length; i++) {
                out.writeByte(player.buffer[i]);
            }
            // A skill level is written only for non-null slots. The reader must see the same slots
            // non-null after loadSkillTable(), or every later field is read out of place.
            for (int i = 0; i < MenuCanvas.skillNodes.length; i++) {
                if (MenuCanvas.skillNodes[i] != null) {
                    out.writeByte(MenuCanvas.skillNodes[i].level);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is made once, on the first load; later loads only refill it.
     */
    private void createPlayer() {
        player = new Fighter(this);
        player.setForm(false);
        player.loadActor();
    }

    public void spawnDummy() {
        // The hit box is 20x10, the same fixed size readActorList gives restored actors.
        Fighter dummy = new Fighter(this);
        dummy.height = 10;
        dummy.width = 20;
        dummy.setForm(false);
        dummy.loadActor();
        addEnemy(dummy);
    }

    private void readStatData(Button in) {
        try {
            player.name = in.readString();
            player.level = in.readShort();
            player.exp = in.readInt();
            player.maxHp = in.readShort();
            player.hp = in.readShort();
            player.maxSp = in.readShort();
            player.currentSp = in.readShort();
            player.attackPower = in.readShort();
            player.defense = in.readShort();
            player.bonusPoints = in.readShort();
            player.agility = in.readShort();
            player.dodge = in.readShort();
            player.dodgeRate = in.readShort();
            player.vitality = in.readShort();
            player.agilityPoints = in.readShort();
            player.force = in.readShort();
            player.attributePoints = in.readShort();
            player.attackLevel = in.readShort();
            // These bytes are read and discarded only to keep the stream aligned. player.buffer is
            // not restored from them.
            for (int i = 0; i < player.buffer.length; i++) {
                in.readByte();
            }
            player.playAction(4);
            player.playAction(player.sprite.getAction());
            MenuCanvas.loadSkillTable();
            for (int i = 0; i < MenuCanvas.skillNodes.length; i++) {
                if (MenuCanvas.skillNodes[i] != null) {
                    MenuCanvas.skillNodes[i].level = in.readByte();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The order here must match readObjects: actors, enemies, effects, blocks, arrows.
     */
    private static void writeObjects(Button out) {
        writeActors(out);
        writeEnemies(out);
        writeEffects(out);
        writeBlocks(out);
        writeArrows(out);
    }

    private static void writeArrows(Button out) {
        try {
            int size = arrows.size();
            out.writeShort(size);
            for (int i = 0; i < size; i++) {
                Actor arrow = (Actor) arrows.elementAt(i);
                out.writeShort(arrow.posX);
                out.writeShort(arrow.posY);
                out.writeByte(arrow.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeEnemies(Button out) {
        try {
            int size = enemies.size();
            out.writeShort(size);
            for (int i = 0; i < size; i++) {
                Fighter enemy = (Fighter) enemies.elementAt(i);
                out.writeBool(enemy.removed);
                // A removed enemy is written as just its flag. readEnemies skips it, so removed
                // enemies are not recreated on load.
                if (!enemy.removed) {
                    out.writeShort(enemy.id);
                    out.writeByte(enemy.direction);
                    out.writeByte(enemy.direction);
                    out.writeShort(enemy.homeX);
                    out.writeShort(enemy.homeY);
                    out.writeByte(enemy.sprite.getAction());
                    out.writeBool(enemy.visible);
                    out.writeByte(enemy.alertType);
                    out.writeByte(enemy.revivable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeBlocks(Button out) {
        try {
            out.writeString(touchScript);
            // scriptTiles holds groups of four entries: name, x, y, script
            int size = scriptTiles.size();
            // The count is the number of whole groups. Any trailing entries that do not fill a
            // group of four would still be written by the loop below, beyond that count.
            out.writeShort(size / 4);
            for (int i = 0; i < size; i += 4) {
                out.writeString((String) scriptTiles.elementAt(i));
                out.writeShort(((Integer) scriptTiles.elementAt(i + 1)).intValue());
                out.writeShort(((Integer) scriptTiles.elementAt(i + 2)).intValue());
                out.writeString((String) scriptTiles.elementAt(i + 3));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeActors(Button out) {
        try {
            int size = actorList.size();
            out.writeShort(size);
            for (int i = 0; i < size; i++) {
                Npc2 npc = (Npc2) actorList.elementAt(i);
                out.writeShort(npc.id);
                out.writeString(npc.label);
                out.writeString(npc.sprite.sheetName);
                out.writeString(npc.sprite.imageName);
                out.writeByte(npc.sprite.getAction());
                out.writeByte(npc.direction);
                // Scripted actors save their home position and the others save their current
                // position. On load, the value read becomes both home and current position.
                if (npc.hasScript) {
                    out.writeShort(npc.homeX);
                    out.writeShort(npc.homeY);
                } else {
                    out.writeShort(npc.posX);
                    out.writeShort(npc.posY);
                }
                if (npc.bubbleSprite != null) {
                    out.writeByte(npc.bubbleSprite.getAction());
                } else {
                    // 100 marks "no bubbleSprite". readActorList attaches an icon only when the value
                    // differs from 100.
                    out.writeByte(100);
                }
                out.writeByte(npc.talkRange);
                out.writeByte(npc.alertRange);
                out.writeByte(npc.sightRange);
                out.writeBool(npc.hasScript);
                if (npc.hasScript) {
                    // saunterLoops holds pairs: the string at index 2j and the byte array at index
                    // 2j+1. saunterPauses.length decides how many pairs are written.
                    int loopCount = npc.saunterPauses.length;
                    out.writeByte(loopCount);
                    for (int j = 0; j < loopCount; j++) {
                        out.writeString((String) npc.saunterLoops.elementAt(j * 2));
                        out.writeByte(npc.saunterPauses[j]);
                        byte[] points = (byte[]) npc.saunterLoops.elementAt((j * 2) + 1);
                        // Each length is stored in one byte, and the reader sizes its array from
                        // it. Arrays must stay within the range a byte reads back as non-negative.
                        out.writeByte(points.length);
                        for (int k = 0; k < points.length; k++) {
                            out.writeByte(points[k]);
                        }
                    }
                }
                out.writeBool(npc.visible);
                // A targetId of -1 means no target. The reader sets hasTarget for any other value.
                out.writeShort(npc.targetId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeEffects(Button out) {
        try {
            int size = objectList.size();
            out.writeShort(size);
            for (int i = 0; i < size; i++) {
                Npc effect = (Npc) objectList.elementAt(i);
                // As with enemies, a removed effect is stored as only its flag and is not
                // recreated on load.
                out.writeBool(effect.removed);
                if (!effect.removed) {
                    out.writeShort(effect.id);
                    out.writeByte(effect.type);
                    out.writeString(effect.scriptName);
                    out.writeShort(effect.posX);
                    out.writeShort(effect.posY);
                    out.writeShort(effect.startX);
                    out.writeShort(effect.startY);
                    out.writeString(effect.sprite.sheetName);
                    out.writeString(effect.sprite.imageName);
                    out.writeByte(effect.getAction());
                    out.writeShort(effect.targetId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order here must match writeObjects exactly.
     */
    private void readObjects(Button in) {
        readActorList(in);
        readEnemies(in);
        readEffectList(in);
        readBlocks(in);
        readArrows(in);
    }

    private void readArrows(Button in) {
        try {
            short count = openRecord.readShort();
            for (int i = 0; i < count; i++) {
                short x = openRecord.readShort();
                short y = openRecord.readShort();
                // spawnArrow takes y before x, as addArrowXY passes them.
                spawnArrow(openRecord.readByte(), y, x);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readEnemies(Button in) {
        try {
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                if (!in.readBoolean()) {
                    Fighter enemy = new Fighter(this);
                    enemy.removed = false;
                    enemy.loadEnemy(in.readShort());
                    enemy.direction = in.readByte();
                    enemy.direction = in.readByte();
                    enemy.homeX = in.readShort();
                    enemy.homeY = in.readShort();
                    enemy.setPosition(enemy.homeX, enemy.homeY);
                    byte pose = in.readByte();
                    // For enemy types 1 and 2 the pose byte is still read but unused, which keeps
                    // the following fields aligned.
                    if (enemy.kind == 1 || enemy.kind == 2) {
                        enemy.setFlag(true);
                    } else {
                        enemy.playAction(pose);
                    }
                    enemy.visible = in.readBoolean();
                    enemy.setAlert(in.readByte());
                    enemy.revivable = in.readByte();
                    addEnemy(enemy);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readBlocks(Button in) {
        try {
            touchScript = in.readString();
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                // Arguments are evaluated left to right, so they consume name, x, y and script in
                // the order writeBlocks wrote them.
                addScriptTile(in.readString(), in.readShort(), in.readShort(), in.readString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readActorList(Button in) {
        try {
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                Npc2 npc = new Npc2(this);
                npc.id = in.readShort();
                npc.label = in.readString();
                npc.sprite = ResourceLoader.loadSprite(in.readString(), in.readString());
                npc.sprite.setAction(in.readByte());
                npc.direction = in.readByte();
                npc.width = 20;
                npc.height = 10;
                short x = in.readShort();
                short y = in.readShort();
                npc.homeX = x;
                npc.homeY = y;
                npc.setPosition(x, y);
                byte bubbleAction = in.readByte();
                // 100 is the "no bubbleSprite" marker written by writeActors. Any other value attaches
                // the icon at that rate.
                if (bubbleAction != 100) {
                    npc.setBubble(ResourceLoader.loadSprite("/tanhao.sprite", "/tanhao.png"), bubbleAction);
                }
                npc.talkRange = in.readByte();
                npc.alertRange = in.readByte();
                npc.sightRange = in.readByte();
                if (in.readBoolean()) {
                    npc.setFlag(true);
                    byte loopCount = in.readByte();
                    for (int j = 0; j < loopCount; j++) {
                        String script = in.readString();
                        byte pause = in.readByte();
                        // A stored length that reads back negative makes this array allocation
                        // throw. The catch below then ends the actor list early.
                        byte[] points = new byte[in.readByte()];
                        for (int k = 0; k < points.length; k++) {
                            points[k] = in.readByte();
                        }
                        npc.setSaunter(script, pause, points);
                    }
                }
                npc.visible = in.readBoolean();
                npc.targetId = in.readShort();
                if (npc.targetId != -1) {
                    npc.hasTarget = true;
                }
                addCharacter(npc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readEffectList(Button in) {
        try {
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                if (!in.readBoolean()) {
                    Npc effect = new Npc(this, in.readShort());
                    effect.removed = false;
                    effect.type = in.readByte();
                    effect.scriptName = in.readString();
                    // Left-to-right evaluation reads posX before posY, matching writeEffects.
                    effect.setPosition(in.readShort(), in.readShort());
                    effect.startX = in.readShort();
                    effect.startY = in.readShort();
                    effect.sprite = ResourceLoader.loadSprite(in.readString(), in.readString());
                    effect.playAction(in.readByte());
                    short[] box = effect.sprite.getBounds();
                    // The collision size is taken from the sprite only when it supplies a box.
                    // Otherwise the defaults from the constructor remain.
                    if (box != null) {
                        effect.width = box[2];
                        effect.height = box[3];
                    }
                    effect.targetId = in.readShort();
                    if (effect.targetId != -1) {
                        effect.hasTarget = true;
                    }
                    addObject(effect);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the label state as a short count followed by the entries, then the two strings.
     * readLabels reads the same order, so any change here must be mirrored there.
     */
    private static void writeLabels(Button store) {
        try {
            // Each count goes out through writeShort, so an array longer than a short can hold
            // would not read back with the same length.
            int count = labels.length;
            store.writeShort(count);
            for (int i = 0; i < count; i++) {
                store.writeShort(labels[i]);
            }

            count = boxLabels.length;
            store.writeShort(count);
            for (int i = 0; i < count; i++) {
                store.writeByte(boxLabels[i]);
            }

            store.writeString(sceneName);
            store.writeString(sceneInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array is rebuilt at the length stored in the record, not the current length, so a
     * record from a build with different sizes still loads completely.
     */
    private static void readLabels(Button store) {
        try {
            int count;
            count = store.readShort();
            labels = new short[count];
            for (int i = 0; i < count; i++) {
                labels[i] = store.readShort();
            }
            count = store.readShort();
            boxLabels = new byte[count];
            for (int i = 0; i < count; i++) {
                boxLabels[i] = store.readByte();
            }
            sceneName = store.readString();
            sceneInfo = store.readString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces record "rms1" as a whole: the store is deleted first, then saveLabels and slotCaptions are
     * rewritten from scratch.
     */
    public static void saveLabelRecord() {
        Button rms = new Button();
        Button.deleteRecord("rms1");
        rms.open("rms1", 6);
        try {
            // No length is written, so loadLabelRecord has to be called with arrays of the same
            // lengths as when the record was saved.
            int count = saveLabels.length;
            for (int i = 0; i < count; i++) {
                rms.writeShort(saveLabels[i]);
            }

            for (int i = 0; i < slotCaptions.length; i++) {
                rms.writeString(slotCaptions[i]);
            }
            rms.close();
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when "rms1" cannot be opened, so the defaults stay in place on first run.
     */
    public static void loadLabelRecord() {
        Button store = new Button();
        if (store.open("rms1", 1)) {
            try {
                // Reuses the current length of saveLabels, because the record holds no count.
                int count = saveLabels.length;
                saveLabels = new short[count];
                for (int i = 0; i < count; i++) {
                    saveLabels[i] = store.readShort();
                }
                for (int i = 0; i < slotCaptions.length; i++) {
                    slotCaptions[i] = store.readString();
                }
                store.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Clears only the in-scene labels; saveLabels and slotCaptions live in the separate "rms1" record and
     * keep their values.
     */
    public static void resetBoxes() {
        boxLabels = new byte[100];
        labels = new short[200];
    }

    /**
     * Only the upper bound is checked, so callers must pass a non-negative index. An index that is
     * too large reports a message and returns -1.
     */
    public static int getLabel(int index) {
        if (index >= labels.length) {
            Game.addMessage("getLabel wrong:" + index + " >=" + labels.length);
            return -1;
        }
        return labels[index];
    }

    public static void setLabel(int index, int value) {
        if (index >= labels.length) {
            Game.addMessage("setLabel wrong:" + index + " >=" + labels.length);
            return;
        }
        labels[index] = (short) value;
    }

    public static int getSaveLabel(int index) {
        if (index >= saveLabels.length) {
            Game.addMessage("getSaveLabel wrong:" + index + " >=" + saveLabels.length);
            return -1;
        }
        return saveLabels[index];
    }

    public static void setSaveLabel(int index, int value) {
        if (index >= saveLabels.length) {
            Game.addMessage("setSaveLabel wrong:" + index + " >=" + saveLabels.length);
            return;
        }
        saveLabels[index] = (short) value;
    }

    /**
     * Unlike getLabel, an out-of-range index here yields 0, not -1.
     */
    public static int getBoxLabel(int index) {
        if (index >= boxLabels.length) {
            Game.addMessage("getBoxLabel wrong:" + index + " >=" + boxLabels.length);
            return 0;
        }
        return boxLabels[index];
    }

    public static void setBoxLabel(int index, int state) {
        if (index >= boxLabels.length) {
            Game.addMessage("openBox wrong:" + index + " >=" + boxLabels.length);
            return;
        }
        boxLabels[index] = (byte) state;
    }

    /**
     * 处理标签相关的脚本命令
     *
     * @return 命令已处理时返回true，否则返回false
     */
    private boolean handleCommand(DataReader reader, String command) {
        if (command.equals("getBoxLabel")) {
            int index = reader.readInt();
            reader.setResult(getBoxLabel(index));
        } else if (command.equals("getLabel")) {
            int index = reader.readInt();
            reader.setResult(getLabel(index));

            System.out.println("-----getLabel------  " + index + " " + getLabel(index));
        } else if (command.equals("setLabel")) {
            // The value is popped before the index, so a script pushes the index first and the
            // value second.
            int value = reader.readInt();
            int index = reader.readInt();
            setLabel(index, value);

            System.out.println("-----setLabel------  " + index + " " + value);
        } else if (command.equals("getSaveLabel")) {
            int index = reader.readInt();
            reader.setResult(getSaveLabel(index));
        } else if (command.equals("setSaveLabel")) {
            int value = reader.readInt();
            int index = reader.readInt();
            setSaveLabel(index, value);

            // Every setSaveLabel rewrites the whole "rms1" record at once, so the change is saved
            // immediately.
            saveLabelRecord();
        } else if (command.equals("setBoxLabel")) {
            int value = reader.readInt();
            int index = reader.readInt();
            setBoxLabel(index, value);
        } else {
            return false;
        }
        return true;
    }


    /**
     * x lands in [-viewWidth, 2*viewWidth) so wind can carry drops onto the screen from either
     * side. y is in (-viewHeight, 0], above the view. The speed is particleSpeedBase plus 0..9,
     * which is 10..19 at the default base.
     */
    private static void resetParticle(int i) {
        particlePositions[i][0] = (short) ((Math.abs(random.nextInt()) % (viewWidth * 3)) - viewWidth);
        particlePositions[i][1] = (short) (-Math.abs(random.nextInt()) % viewHeight);
        particleSpeeds[i] = (byte) ((Math.abs(random.nextInt()) % 10) + particleSpeedBase);
        // A state of zero or more is the distance fallen so far. A negative state marks a splash.
        particleStates[i] = 0;
    }


    public static void initParticles() {
        particlePositions = new short[150][2];
        particleSpeeds = new byte[150];
        particleStates = new short[150];

        for (int i = 0; i < 150; i++) {
            resetParticle(i);
        }
    }

    public static void updateParticles() {
        for (int i = 0; i < 150; i++) {
            if (particleStates[i] >= 0) {
                // Falling drops are kept in screen coordinates. They move with the view until they
                // land.
                particlePositions[i][1] += particleSpeeds[i];
                if (windDir != 0) {
                    // The sideways step is half the speed, using integer division: speed 15 with
                    // windDir -1 moves -15/2 = -7 px.
                    particlePositions[i][0] += ((windDir * particleSpeeds[i]) / 2);
                }
                particleStates[i] += particleSpeeds[i];
                // After falling more than one view height, the drop turns into a splash. Its
                // position is changed to world coordinates by adding the camera, so the splash
                // stays in place while the view scrolls.
                if (particleStates[i] > viewHeight) {
                    particleStates[i] = -1;
                    particlePositions[i][1] += camera.getY();
                    particlePositions[i][0] += camera.getX();
                }
            } else {
                // A splash lives through states -1 and -2 and is respawned when the state reaches
                // -3, so it is drawn for two frames.
                particleStates[i] = (short) (particleStates[i] - 1);
                if (particleStates[i] < -2) {
                    resetParticle(i);
                }
            }
        }
    }

    public static void drawSnow() {
    }

    public static void clearSnow() {
        cacheA = null;
        cacheB = null;
        cacheC = null;
        snowOn = false;
    }

    public static void drawStars() {
        int i;
        short[] colors = new short[]{57, 59, 61};
        // The arrays are created only when starX is null, so clearStars must null starX to force a
        // fresh layout.
        if (starX == null) {
            starX = new short[(starGrid * starGrid)];
            starY = new short[(starGrid * starGrid)];
            starBaseY = new short[(starGrid * starGrid)];
            starColors = new short[(starGrid * starGrid)];
            starSpeeds = new byte[(starGrid * starGrid)];
            starDrift = new byte[(starGrid * starGrid)];
            // Stars start on a starGrid by starGrid grid, so 9 stars at the default of 3, each
            // jittered around its cell.
            int xStep = Game.screenWidth / starGrid;
            int yStep = Game.screenHeight / starGrid;
            for (i = 0; i < starX.length; i++) {
                starDrift[i] = (byte) (Collision.randomBetween(8, 12) * (Collision.randomBetween(-2, 2) > 0 ? -1 : 1));
                starX[i] = (short) (((i % starGrid) * xStep) + Collision.randomBetween(-5, 5));
                starY[i] = (short) (((i / starGrid) * yStep) + Collision.randomBetween(-20, 20) + 100);
                // starBaseY is 100..150 px above the start; once a star rises past it, the star
                // respawns.
                starBaseY[i] = (short) (starY[i] - Collision.randomBetween(100, 150));
                starColors[i] = colors[Collision.random(3)];
                starSpeeds[i] = (byte) Collision.randomBetween(1, 3);
            }
        }
        for (i = 0; i < starX.length; i++) {
            byte sign = starDrift[i];
            // starDrift counts steps left in the current direction. At zero the sign flips and a
            // new count of 8..12 begins, so stars sway left and right.
            if (starDrift[i] > 0) {
                starX[i] = (short) (starX[i] + Collision.randomBetween(1, 2));
                starDrift[i] = (byte) (starDrift[i] - 1);
            } else if (starDrift[i] < 0) {
                starX[i] = (short) (starX[i] - Collision.randomBetween(1, 2));
                starDrift[i] = (byte) (starDrift[i] + 1);
            }
            if (starDrift[i] == 0) {
                starDrift[i] = (byte) ((sign > 0 ? -1 : 1) * Collision.randomBetween(8, 12));
            }
            starY[i] = (short) (starY[i] - starSpeeds[i]);
            // Within 60 px of the top of its rise, a star uses the image id one below its colour
            // id.
            ResourceLoader.drawSprite(starColors[i] + (starY[i] <= starBaseY[i] + 60 ? -1 : 0), starX[i], starY[i], 0);
            if (starY[i] % 5 == 0) {
                starColors[i] = colors[Collision.random(3)];
            }
            if (starY[i] < starBaseY[i]) {
                int yStep = Game.screenHeight / starGrid;
                starY[i] = (short) (((i / starGrid) * yStep) + Collision.randomBetween(-20, 20) + 100);
                starBaseY[i] = (short) (starY[i] - Collision.randomBetween(100, 150));
            }
        }
    }

    public void clearStars() {
        starX = null;
        starY = null;
        starColors = null;
        starSpeeds = null;
        starBaseY = null;
        drawDotFlag = false;
    }

    public static void drawParticles(Graphics g) {
        int i;
        // Particles are created on first draw, so calling drawParticles is enough to start the
        // rain.
        if (particlePositions == null) {
            initParticles();
        }
        int j;
        for (i = 0; i < 150; i++) {
            if (particleStates[i] >= 0) {
                // The area test uses world coordinates, so the camera is added to the
                // screen-relative drop position.
                if (!isAreaOffScreen(particlePositions[i][0] + camera.getX(), particlePositions[i][1] + camera.getY(), 10, 10)) {
                    for (j = 0; j < 3; j++) {
                        // The three segments fade per step: 0xCCCCCC, 0xAAAAAA, then 0x888888.
                        g.setColor(13421772 - (2236962 * j));
                        g.drawLine(particlePositions[i][0] + (j * windDir), particlePositions[i][1] + (2 * j), particlePositions[i][0] + ((j + 1) * windDir), particlePositions[i][1] + (2 * (j + 1)));
                    }
                }
            } else if (!isAreaOffScreen(particlePositions[i][0], particlePositions[i][1], 10, 10)) {
                // Splash positions are already in world coordinates, so the camera is subtracted
                // to draw them. The state -1 or -2 sets the size: a 2x1 ring, then a 4x2 ring.
                byte lifetime = (byte) particleStates[i];
                g.setColor(8947848);
                g.drawArc(((particlePositions[i][0] + lifetime) - camera.getX()), (((particlePositions[i][1] + 5) + lifetime) - camera.getY()), -lifetime * 2, -lifetime, 0, 360);
            }
        }
        // Movement runs after drawing, so each frame shows the positions from the previous update.
        updateParticles();
    }

    public void initCurtain() {
        curtainActive = true;
        curtainBase = 67;
        curtainY = 67;
        curtainStep = 1;
        curtainSpan = 40;
        curtainCount = 0;
    }

    public void drawCurtain(Graphics g) {
        ResourceLoader.fillRect((byte) 8, 0, 0, Game.screenWidth, Game.screenHeight, true, 0, -1728053248, 2000);
        // baseOffset shrinks as curtainStep grows, keeping the opening centred. At step 1 it is
        // 53; at the clamp value 106 it is 0.
        int baseOffset = 53 - (curtainStep >> 1);
        ResourceLoader.drawRegion(14, Game.screenWidth / 2, curtainY + baseOffset, 0, baseOffset, 240, curtainSpan, 17);
        ResourceLoader.fillRect((byte) 1, 0, curtainBase + baseOffset, Game.screenWidth, 1, true, 0, 16777215, 2000);
        ResourceLoader.fillRect((byte) 1, 0, (curtainBase + 1) + baseOffset, Game.screenWidth, 20, true, 0, 0, 2000);
        ResourceLoader.fillRect((byte) 1, 0, ((curtainBase + 40) + curtainStep) + baseOffset, Game.screenWidth, 1, true, 0, 16777215, 2000);
        ResourceLoader.fillRect((byte) 1, 0, (curtainBase + 20) + curtainStep + baseOffset, Game.screenWidth, 20, true, 0, 0, 2000);
        // The step grows 1, 21, 41 … 101, then 121 is clamped to 106, so the band is fully open
        // after six frames.
        curtainStep += 20;
        curtainSpan += 20;
        if (curtainStep > 106) {
            curtainStep = 106;
            curtainSpan = 128;
            // curtainCount only advances once the band is fully open.
            curtainCount = (short) (curtainCount + 1);
        }
        // From count 10 the image slides down 1 px a frame. Past 30 it stops, and the corner
        // pieces are drawn on odd counts only, so they blink. Past 33 the effect ends and its
        // images are released.
        if (curtainCount >= 10) {
            if (curtainCount > 30) {
                ResourceLoader.drawSprite(15, Game.screenWidth / 2, curtainY + 15, 17);
                if (curtainCount % 2 == 1) {
                    ResourceLoader.drawRegionOnLayer(16, 0, curtainBase, 0, 0, 108, 70, 20, 2, 2000);
                    ResourceLoader.drawRegion(16, Game.screenWidth, curtainBase, 0, 0, 108, 70, 24);
                    ResourceLoader.drawRegionOnLayer(16, 0, curtainBase + curtainStep + 40, 0, 0, 108, 70, 36, 3, 2000);
                    ResourceLoader.drawRegionOnLayer(16, Game.screenWidth, curtainBase + curtainStep + 40, 0, 0, 108, 70, 40, 1, 2000);
                }
                if (curtainCount > 33) {
                    curtainActive = false;
                    if (waitingScript != null) {
                        waitingScript.setDone(true);
                        waitingScript = null;
                    }
                    releaseSnapshot();
                    ResourceLoader.unloadImage(14);
                    ResourceLoader.unloadImage(15);
                }
                return;
            }
            curtainY = (short) (curtainY + 1);
        }
    }

    public void drawRing() {
        if (ringOffsets == null) {
            ringOffsets = new short[4];
        }
        // mistLevel picks the frame image, counting from image 115.
        int frameId = 115 + mistLevel;
        ResourceLoader.getImageWidth(frameId);
        int frameHeight = ResourceLoader.getImageHeight(frameId);
        int i;
        for (i = 0; i < 3; i++) {
            ResourceLoader.drawSprite(frameId, Game.screenWidth + 4, -ringOffsets[0] + (i * frameHeight), 24);
            ResourceLoader.drawSpriteOnLayer(frameId, -4, (Game.screenHeight + ringOffsets[2]) - (i * frameHeight), 36, 2, 2000);
            ResourceLoader.drawSpriteOnLayer(frameId, Game.screenWidth + 4, (Game.screenHeight + ringOffsets[0]) - (i * frameHeight), 40, 1, 2000);
            ResourceLoader.drawSpriteOnLayer(frameId, -4, -ringOffsets[2] + (i * frameHeight), 20, 3, 2000);
        }
        for (i = 0; i < 3; i++) {
            ResourceLoader.drawSpriteOnLayer(frameId, (Game.screenWidth + ringOffsets[1]) - (frameHeight * i), -4, 24, 6, 2000);
            ResourceLoader.drawSpriteOnLayer(frameId, -ringOffsets[3] + (frameHeight * i), Game.screenHeight + 4, 36, 5, 2000);
            ResourceLoader.drawSpriteOnLayer(frameId, -ringOffsets[1] + (frameHeight * i), -4, 20, 7, 2000);
            ResourceLoader.drawSpriteOnLayer(frameId, (Game.screenWidth + ringOffsets[3]) - (frameHeight * i), Game.screenHeight + 4, 40, 4, 2000);
        }
        // All four offsets advance 1 px per frame and wrap at one frame height, so three tiles per
        // edge scroll without a gap.
        for (i = 0; i < ringOffsets.length; i++) {
            ringOffsets[i] = (short) (ringOffsets[i] + 1);
            if (ringOffsets[i] >= frameHeight) {
                ringOffsets[i] = 0;
            }
        }
    }

    public void initKiss() {
        kissActive = true;
        // Shares curtainBase and curtainStep with the curtain effect, so the two should not run at
        // the same time.
        curtainBase = 67;
        curtainStep = 1;
        kissWait = 0;
        kissIndex = 0;
        kissHeights = new short[4];
    }

    public void drawKiss(Graphics g) {
        if (kissSprite == null) {
            kissSprite = ResourceLoader.loadSprite("kiss", "kiss");
        }
        Game.drawAlphaImage(g, backgroundImage, 0, 0, 150);
        int baseOffset = 53 - (curtainStep >> 1);
        ResourceLoader.fillRect((byte) 1, 0, curtainBase + baseOffset, Game.screenWidth, 1, true, 0, 16777215, 2000);
        ResourceLoader.fillRect((byte) 1, 0, (curtainBase + 1) + baseOffset, Game.screenWidth, curtainStep + 40, true, 0, 0, 2000);
        ResourceLoader.fillRect((byte) 1, 0, ((curtainBase + 40) + curtainStep) + baseOffset, Game.screenWidth, 1, true, 0, 16777215, 2000);
        ResourceLoader.setClip(0, ((curtainBase + baseOffset) + 19), Game.screenWidth, curtainStep + 2);
        kissSprite.draw(Game.screenWidth >> 1, 194, 2000);
        ResourceLoader.resetClip();
        // Same opening as the curtain: clamped at 106 after six frames. The kiss sprite only
        // advances after that.
        curtainStep += 20;
        if (curtainStep > 106) {
            curtainStep = 106;
            ResourceLoader.setClip(0, curtainBase, Game.screenWidth, curtainStep + 40);
            drawStars();
            ResourceLoader.resetClip();
            if (kissSprite.isFinished()) {
                int i;
                for (i = 0; i < kissHeights.length; i++) {
                    ResourceLoader.drawRegion(47 + i, 78 - (24 * i), curtainBase + 8, 0, 0, ResourceLoader.getImageWidth(47 + i), kissHeights[i], 0);
                }
                // Reveals images 47 and on one at a time, 2 px of height per frame. After the last
                // one, it waits 21 frames, then resumes the music and ends.
                if (kissHeights[kissIndex] < ResourceLoader.getImageHeight(47 + kissIndex)) {
                    kissHeights[kissIndex] += 2;
                    return;
                } else if (kissIndex < kissHeights.length - 1) {
                    kissIndex = (byte) (kissIndex + 1);
                    return;
                } else {
                    kissWait = (byte) (kissWait + 1);
                    if (kissWait > 20) {
                        if (waitingScript != null) {
                            waitingScript.setDone(true);
                            waitingScript = null;
                        }
                        kissActive = false;
                        kissSprite = null;
                        releaseSnapshot();
                        return;
                    }
                    return;
                }
            }
            kissSprite.update();
        }
    }

    public void startVanish(Actor target, boolean loop) {
        vanishActive = true;
        vanishLoop = loop;
        vanishStep = 0;
        vanishTarget = target;
        vanishSprite = ResourceLoader.loadSprite("bossxs", "bossxs");
        // Replaces the default count of 8 with 20 parts.
        vanishPartCount = 20;
        vanishParts = new Effect[vanishPartCount];
        vanishDelays = new byte[vanishPartCount];
        short[] baseX = new short[]{120, 100, -120, -100};
        short[] baseY = new short[]{-80, -120, -80, -120};
        vanishPartDx = new short[vanishPartCount];
        vanishPartDy = new short[vanishPartCount];
        for (int i = 0; i < vanishPartCount; i++) {
            int partOffsetX = Collision.random(5);
            int partOffsetY = Collision.randomBetween(15, 25);
            vanishParts[i] = ResourceLoader.loadSprite("bossxs", "bossxs");
            // Parts with i % 4 below 2 are offset right and the rest left, matching the signs in
            // baseX.
            vanishParts[i].setPosition((vanishTarget.posX - camera.getX()) + (i % 4 < 2 ? partOffsetX : -partOffsetX), (vanishTarget.posY - camera.getY()) - (Collision.random(3) * partOffsetY));
            // Divides by 8 in 8-bit fixed point, and the arithmetic shift rounds down. For
            // example, 120 gives 15, but -103 gives -13 where plain -103/8 would give -12.
            vanishPartDx[i] = (short) (((baseX[i % 4] + Collision.randomBetween(-20, 20)) << 8) / 8 >> 8);
            vanishPartDy[i] = (short) (((baseY[i % 4] + Collision.randomBetween(0, 60)) << 8) / 8 >> 8);
            // Only the last three parts (17..19 of 20) take the longer delay: i = 17 waits 15 plus
            // random(3). Other parts start in groups of four, 3 frames apart.
            if (i > vanishPartCount - 4) {
                vanishDelays[i] = (byte) ((((i / 4) * 3) + 3) + Collision.random(3));
            } else {
                vanishDelays[i] = (byte) (((i % 2) + ((i / 4) * 3)) + Collision.random(3));
            }
        }
    }

    public void stopVanish() {
        vanishActive = false;
        vanishSprite = null;
        vanishTarget = null;
    }

    public void updateVanish() {
        // The main sprite plays until vanishStep reaches 4, and each finished cycle hides the
        // target. Action 1 repeats until vanishStep passes 2. Action 2 shows the target again only
        // when looping.
        if (vanishStep < 4 && vanishSprite != null) {
            vanishSprite.update();
            vanishSprite.draw(vanishTarget.posX - camera.getX(), vanishTarget.posY - camera.getY());
            if (vanishSprite.isFinished()) {
                vanishStep = (byte) (vanishStep + 1);
                vanishTarget.hidden = true;
                if (vanishSprite.getAction() == 1) {
                    if (vanishStep > 2) {
                        vanishSprite.setAction(2);
                    }
                } else if (vanishSprite.getAction() == 2) {
                    if (vanishLoop) {
                        vanishTarget.hidden = false;
                    }
                } else {
                    vanishSprite.setAction(vanishSprite.getAction() + 1);
                }
            }
        }
        if (vanishStep > 0) {
            int ended = 0;
            for (int i = 0; i < vanishPartCount; i++) {
                byte delay = vanishDelays[i];
                vanishDelays[i] = (byte) (delay - 1);
                // The test uses the delay from before the decrement. A part moves while that value
                // is in 0..-18, so for 19 frames. It counts as ended once the value is -20 or
                // lower.
                if (delay <= 0 && vanishDelays[i] > -20) {
                    if (vanishParts[i] != null) {
                        vanishParts[i].setAction((i % 4) + 3);
                        vanishParts[i].update();
                        vanishParts[i].setLayer(2000);
                        vanishParts[i].setSpeed(vanishPartDx[i], vanishPartDy[i]);
                    }
                } else if (vanishDelays[i] < -20) {
                    ended++;
                }
            }
            // The effect ends once all but one part have ended.
            if (ended >= vanishPartCount - 1) {
                if (waitingScript != null) {
                    waitingScript.setDone(true);
                    waitingScript = null;
                }
                stopVanish();
            }
        }
    }

    public void initCoconuts() {
        coconutsActive = true;
        coconutImage = ResourceLoader.loadSprite("yezi", "yezi");
        coconutFrames = new byte[coconutCount];
        coconutX = new short[coconutCount];
        coconutY = new short[coconutCount];
        coconutSpeeds = new byte[coconutCount];
        coconutDelays = new byte[coconutCount];
        coconutTimers = new byte[coconutCount];
        for (int i = 0; i < coconutCount; i++) {
            // Spawn points are in world coordinates: from the middle of the screen to 20 px past
            // the right edge, and no lower than the top third.
            coconutX[i] = (short) (camera.getX() + Collision.randomBetween(Game.screenWidth >> 1, Game.screenWidth + 20));
            coconutY[i] = (short) (camera.getY() + Collision.randomBetween(-10, Game.screenHeight / 3));
            coconutSpeeds[i] = (byte) Collision.randomBetween(4, 6);
            // The delay grows with the index, so coconuts enter one after another instead of
            // together.
            coconutDelays[i] = (byte) (i * Collision.randomBetween(2, 8));
        }
    }

    public void stopCoconuts() {
        coconutsActive = false;
        coconutImage = null;
        coconutFrames = null;
        coconutX = null;
        coconutY = null;
        coconutSpeeds = null;
        coconutDelays = null;
        coconutTimers = null;
    }

    public void updateCoconuts() {
        for (int i = 0; i < coconutCount; i++) {
            if (coconutDelays[i] <= 0) {
                coconutImage.setAction(coconutFrames[i]);
                coconutImage.draw(coconutX[i] - camera.getX(), coconutY[i] - camera.getY(), 2000);
                coconutTimers[i]++;
                if (coconutFrames[i] < 2) {
                    coconutX[i] = (short) (coconutX[i] - 2);
                } else {
                    coconutX[i] = (short) (coconutX[i] - 3);
                }
                coconutY[i] += coconutSpeeds[i];
                // The frame advances when the timer hits 4, 14, 24 and 34. The fourth step reaches
                // frame 4 and respawns the coconut, so each fall lasts 34 frames.
                if (coconutTimers[i] % 10 == 4) {
                    coconutFrames[i] = (byte) (coconutFrames[i] + 1);
                }
                if (coconutFrames[i] >= 4) {
                    coconutFrames[i] = 0;
                    coconutX[i] = (short) (camera.getX() + Collision.randomBetween(Game.screenWidth >> 1, Game.screenWidth + 20));
                    coconutY[i] = (short) (camera.getY() + Collision.randomBetween(-10, Game.screenHeight / 3));
                    coconutDelays[i] = (byte) (i * Collision.randomBetween(2, 8));
                    coconutTimers[i] = 0;
                }
            } else {
                coconutDelays[i]--;
            }
        }
    }
}
