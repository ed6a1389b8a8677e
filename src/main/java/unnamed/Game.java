/*
 * Runs the game's main canvas. A single thread loop builds any pending MIDI player, steps the
 * scripts and the front layer, then requests a repaint and sleeps to hold a target frame delay.
 * Scripts reach the game through handleScript, which routes command strings to handlers that open
 * scenes, dialogs, menus and inventory changes. Many of these handlers park the calling DataReader
 * with setDone(false) in a field such as scriptCall, cueCall, menuCall, logoCall, effectCall or
 * subtitleCall, and onSceneFinished, nextDialog, the subtitle roll or the end of the effect later
 * releases it. Most state is static and shared: the layer stack (index 0 in front), the dialog
 * queue, the key bitmask, the pixel caches and the fire flag saved by suspendEffects.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Game
        extends Canvas
        implements Runnable, Callback, Tickable {

    /**
     * Scene ids given to scenes through setSceneId, which onSceneFinished compares against to
     * choose a branch. The logo commands overwrite the logo scene's id with a value read from the
     * script, so a script must pass one of these two logo ids for onSceneFinished to react to the
     * logo.
     */
    private final int idLogoStart = 1001;
    private final int idLogoEnd = 1002;

    private final int idMenu = 1101;
    private final int idMap = 1201;
    private final int idSelect = 1301;
    private final int idEffect = 1501;
    private final int idSmallMap = 1560;
    private final int idNote = 1701;

    /**
     * Target milliseconds per frame that run sleeps toward. paintShake switches it between 80 and
     * 200 while shaking, and enterMap puts it back to 80.
     */
    public static short frameDelay = 80;
    /**
     * Scratch values for run's timing: the time spent on the last frame and the sleep worked out
     * from it.
     */
    private static long frameCost;
    private static long sleepTime;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final byte fontHeight = (byte) font.getHeight();
    /**
     * Width of one wide character. Every line-height formula in the dialog and banner code treats
     * each character as this wide, whatever the text holds.
     */
    public static final byte charWidth = (byte) font.stringWidth("宽");

    private static Thread gameThread;

    /**
     * Fixed to 240 by 320 in the constructor, and every box and subtitle position is worked out
     * from these values.
     */
    public static short screenWidth;
    public static short screenHeight;

    private static Game instance;

    /**
     * Layer stack. addLayerFront inserts at index 0, and paint walks from the last index down, so
     * index 0 is drawn last and ends up on top. tick only updates index 0.
     */
    private static Vector layers;
    private static SplashScreen logoScene;
    private static MainMenuScreen menuScene;
    private static SelectScene selectScene;
	private static EffectScene effectScene;
	public static GameScene mapScene;//游戏战斗画面
    public static MenuCanvas noteScene;//游戏菜单场景 。最顶上

    private static SceneManager sceneManager;

    /**
     * Script paused by say, toSelect or toSelectSay; it is released when the select scene reports
     * idSelect to onSceneFinished.
     */
    public static DataReader scriptCall;
    /**
     * Script waiting on toEffect; paint releases it once EffectScene.finished is set.
     */
    private static DataReader effectCall;
    /**
     * Script waiting on a logo command; it is released by the idLogoStart or idLogoEnd branch of
     * onSceneFinished.
     */
    private static DataReader logoCall;

    /**
     * Script waiting on a note-scene menu; it is released only when that scene finishes with
     * result 12.
     */
    public static DataReader menuCall;

    private static TempLayer tempLayer;

    /**
     * Choice stored by onSceneFinished when the select scene ends with a result other than 1;
     * getSelect hands it back to the script.
     */
    public static short selectedIndex;

    public static int tickCount;

    public static boolean isRunning = true;

    public static int tick = 0;

    public static Vector messages = new Vector();

    /**
     * One pixel cache shared by all the image helpers. Each helper fills it only while it is null,
     * so clearImageCache has to run before switching to another image. originalPixels keeps the
     * source alpha that fadeImage fades toward.
     */
    static int[] originalPixels;
    static int[] pixels;
    static short imageWidth;
    static short imageHeight;

    public static boolean shaking = false;
    /**
     * Starts at 300 and is decremented by paintShake on every paint. Its sign sets which way the
     * spokes point.
     */
    static int shakeAmplitude = 300;
    /**
     * Centre from which paintShake draws its spokes.
     */
    static short cameraX;
    static short cameraY;

    private static boolean subtitleShown;
    private static boolean subtitleSkippable;
    private static DataReader subtitleCall;
    private static Vector subtitleLines;
    /**
     * Current y of the first subtitle line, which moves up 2 px per paint. subtitleTop and
     * subtitleAreaH define the clip band.
     */
    private short subtitleY;
    private short subtitleAreaH;
    private short subtitleTop;

    private static Player musicPlayer;
    public static String musicName = "";
    /**
     * Set when a track has been requested but not yet built. run builds the player and clears this
     * flag once start succeeds.
     */
    private static boolean musicPending = false;
    /**
     * Zero blocks player creation in run, and setVolume(0) stops the music instead of storing 0.
     */
    public static byte volume;
    private static VolumeControl volumeControl;
    /**
     * Loop count passed to setLoopCount. It is stored as a byte, so -1 stays -1.
     */
    private static byte loopCount;

    /**
     * Maps bit positions to device key codes. Index i sets bit i of keyState. Index 0 is loaded
     * from the same config entry as the key count, and the press and release loops stop before
     * index 0.
     */
    public static int[] keyCodes;
    /**
     * Bit 0 is an idle flag that keyReleased sets and keyPressed clears. The higher bits are held
     * keys. Script commands force the whole mask to 1 or 0 to simulate presses or to wipe input.
     */
    public static int keyState;
    /**
     * fire flag saved by suspendEffects and put back by resumeEffects. It is only meaningful while
     * savedStateActive is true.
     */
    public static boolean savedCanFire;
    /**
     * Records whether the current say targets a map sprite, so onSceneFinished knows whether to
     * reset that sprite's look. mapTarget uses the sign rule described on sayText.
     */
    public static boolean mapTargetSet;
    public static short mapTarget;
    /**
     * Script waiting on the current cue or hint. nextDialog and onPause release it.
     */
    public static DataReader cueCall;
    // Entries alternate: the text (String or char[]) followed by its height as a String.
    public static Vector dialogQueue = new Vector();
    /**
     * Pair index into dialogQueue: entry 2i holds the text and entry 2i+1 holds its height.
     */
    public static byte dialogIndex;
    public static boolean dialogActive;
    /**
     * The box is 176 px wide, while the text inside is wrapped and centred to 170 px.
     */
    private static short boxWidth = 176;
    static short boxY = 0;
    static short boxX = 0;
    /**
     * Set to 0xFFFFFF in the constructor. It is the default color for dialog text and for colored
     * text before its first color mark.
     */
    int textColor;
    /**
     * Time of the last dialog advance, or of the last addDialog or addColorDialog call.
     */
    static long lastAdvanceTime;
    /**
     * Auto-advance period in ms; 0 turns auto-advance off and makes paintDialog show the next-page
     * sprite for plain text.
     */
    static int autoAdvanceMs;
    /**
     * Used two ways. updateDialog treats it as the minimum ms before a key can advance the dialog.
     * While the game is paused, tick counts it down once per tick before a key may resume play.
     */
    static int autoAdvanceCount;
    /**
     * One color-table index per visible character, already filled forward by addColorDialog; -1
     * means use textColor.
     */
    static byte[] colorIndex;
    /**
     * Number of characters that fit in the 170 px text width, so colored text breaks at a fixed
     * count per line.
     */
    static byte charsPerLine;
    static boolean isColoredText;

    public static boolean bannerActive;

    /**
     * Guards the saved fire flag, so repeated suspendEffects calls keep the first saved value
     * until a resumeEffects call.
     */
    public static boolean savedStateActive = false;
    static String bannerText;
    public static byte bannerAlign;
    /**
     * Pixel height of the wrapped banner text, worked out with the same formula as the dialog
     * heights.
     */
    static short bannerHeight;

    /**
     * Builds and registers every long-lived scene before anything can use them. It sets instance
     * before running the begin script's main label, which runs last.
     */
    public Game() {
        this.textColor = 16777215;
        this.setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;
        // Loads the key table and the Collision switches before any scene is built.
        this.loadConfig();
        sceneManager = SceneManager.create();
        sceneManager.add(this, "main");

        tempLayer = new TempLayer();
        sceneManager.add(tempLayer, "temp");

        mapScene = new GameScene(screenWidth, screenWidth);
        //游戏战斗画面初始化
        sceneManager.add(mapScene, "map");
        // Each scene is given its id and this object as callback, so onSceneFinished receives that
        // scene's results.
        mapScene.setSceneId(idMap);
        mapScene.setCallback(this);

        noteScene = new MenuCanvas(screenWidth, screenHeight,this);
        //游戏菜单场景初始化
        noteScene.setScreenSize(screenWidth, screenHeight);
        noteScene.setScreenSize(240, 320);
        noteScene.setSceneId(idNote);
        noteScene.setCallback(this);
        sceneManager.add(noteScene, "note");

        selectScene = new SelectScene(screenWidth, screenHeight);
        selectScene.setSceneId(idSelect);
        selectScene.setCallback(this);
        layers = new Vector();

        instance = this;

        // Runs after the screen size is set, because the box position is worked out from it.
        this.initLayout();
        GameScene.loadLabelRecord();

        MenuCanvas.loadGameData();

        // Runs last, once all scenes, layers and the instance exist, since the script's commands
        // may reach any of them.
        ResourceLoader.loadScript("/gamess/begin.s").runLabel("main");
    }

    /**
     * Reads the key count from entry "0", defaulting to 20 and also using 20 when it is 0. It then
     * reads entries "0" to "n-1" as key codes, defaulting each to 0. Each flag is on when its
     * value is 1.
     */
    public void loadConfig() {
        ConfigReader cr = ResourceLoader.openConfig("/config.ini");

        int keyCount = cr.getInt("0", 20);
        if (keyCount == 0) {
            keyCount = 20;
        }
        keyCodes = new int[keyCount];
        // Fills every slot, including slot 0, which gets the same value as the count entry.
        for (int i = keyCodes.length - 1; i > -1; i--) {
            keyCodes[i] = cr.getInt(i + "", 0);
        }
        Collision.isSay = cr.getInt("isSay", 1) == 1;
        Collision.damageEnabled = cr.getInt("isDead", 1) == 1;
        Collision.useMp = cr.getInt("isMinus", 1) == 1;
        Collision.isSuper = cr.getInt("super", 0) == 1;
        Collision.isTest = cr.getInt("test", 1) == 1;

        // isRC defaults to true, and only an explicit entry in the config, detected through the -1
        // sentinel, replaces it.
        Collision.isRc = true;
        if (cr.getInt("isRC", -1) != -1) {
            Collision.isRc = cr.getInt("isRC", 1) == 1;
        }
    }

    /**
     * Fills fixed angleTable slots and centres the dialog box. With a 240 by 320 screen, boxX is
     * (240-176)/2 = 32 and boxY is 320/2-24 = 136.
     */
    private void initLayout() {
        for (int i = 0; i < 3; i++) {
            Collision.angleTable[i] = (short) (197 + i);
        }
        for (int i = 3; i < 7; i++) {
            Collision.angleTable[i] = (short) (38 + (i - 3));
        }
        Collision.angleTable[7] = 64;
        Collision.angleTable[8] = 200;
        boxY = (short) (screenHeight / 2 - 24);
        boxX = (short) ((screenWidth - boxWidth) / 2);
    }

    /**
     * Advances every DataReader registered with the scene manager; tick calls it once per frame.
     */
    public static void updateScene() {
        sceneManager.stepReaders();
    }

    public static Game getInstance() {
        return instance;
    }

    /**
     * Starts the loop at most once. The thread field is static and never cleared, so a second call
     * does nothing.
     */
    public void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Wraps the text to the screen width and appends the lines to messages.
     */
    public static void addMessage(String text) {
        Collision.wrapText(text, font, screenWidth, screenWidth, messages);
    }

    /**
     * Clears to black, then draws the visible layers back to front, then the dialog, banner and
     * subtitle. After those come the select scene, queued ResourceLoader draws, the shake spokes,
     * the select overlay and finally the effect, so each later item draws over the earlier ones.
     */
    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        // Runs from the highest index down, so layer 0, the front, is painted last.
        for (int i = layers.size() - 1; i >= 0; i--) {
            BaseCanvas scene = (BaseCanvas) layers.elementAt(i);
            if (scene.visible) {
                scene.paintLayer(g);
            }
        }
        paintDialog(g);
        paintBanner(g);
        paintSubtitle(g);
        if (selectScene.visible) {
            selectScene.paintScene(g);
        }
        ResourceLoader.paintQueued(g);
        paintShake(g, cameraX, cameraY);
        if (selectScene.visible) {
            selectScene.paintOverlay(g);
        }

        // The effect is stepped from paint and only when mapScene.readyState is 1. When it ends, the
        // waiting script is released and firing is restored. The scene object is kept unless it is
        // marked removable.
        if (effectScene != null && !EffectScene.paused && mapScene.readyState==1) {
            effectScene.update();
            effectScene.paintEffect(g);
            if (EffectScene.finished) {
                if (effectCall != null) {
                    effectCall.setDone(true);
                    effectCall = null;
                    resumeEffects();
                }
                if (effectScene.removable) {
                    effectScene = null;
                }
            }
        }
    }

    /**
     * Drops both pixel arrays so the next helper call rebuilds them from its own image.
     */
    public static void clearImageCache() {
        originalPixels = null;
        pixels = null;
    }

    /**
     * Builds the cache only when originalPixels is null. It keeps a source copy and a working copy
     * whose alpha is forced to the given value. For example, alpha 0 makes the working copy fully
     * transparent while the source keeps its alpha.
     */
    public static void cacheAlphaImage(Image img, int alpha) {
        if (originalPixels == null) {
            int w = img.getWidth();
            int h = img.getHeight();
            originalPixels = new int[w * h];
            img.getRGB(originalPixels, 0, w, 0, 0, w, h);
            pixels = new int[originalPixels.length];
            System.arraycopy(originalPixels, 0, pixels, 0, originalPixels.length);
            for (int i = 0; i < originalPixels.length; i++) {
                pixels[i] = alpha << 24 | (pixels[i] & 0xffffff);
            }
        }
    }

    /**
     * Builds an opaque gray copy in pixels, using the largest of the r, g and b channels. For
     * example, r=200, g=50, b=100 gives 0xFFC8C8C8.
     */
    public static void cacheGrayImage(Image img) {
        imageWidth = (short) img.getWidth();
        imageHeight = (short) img.getHeight();
        // imageWidth and imageHeight are updated even when pixels is already filled, so they can
        // differ from the cached array if another image is passed.
        if (pixels == null) {
            pixels = new int[imageWidth * imageHeight];
            img.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            for (int i = 0; i < pixels.length; i++) {
                int r = (pixels[i] & 0xff0000) >> 16;
                int g = (pixels[i] & 0xff00) >> 8;
                int b = (pixels[i] & 0xff);
                int max = r;
                if (r > g) {
                    max = r;
                } else {
                    max = g;
                }
                if (max <= b) {
                    max = b;
                }
                pixels[i] = (0xff << 24) + (max << 16) + (max << 8) + max;
            }
        }
    }

    /**
     * Fills pixels from the image at the given alpha when the cache is empty, then draws whatever
     * the cache holds. If cacheGrayImage filled it first, the gray copy is what gets drawn.
     * originalPixels is left untouched.
     */
    public static void drawAlphaImage(Graphics g, Image img, int x, int y, int alpha) {
        if (pixels == null && img != null) {
            imageWidth = (short) img.getWidth();
            imageHeight = (short) img.getHeight();
            pixels = new int[imageWidth * imageHeight];
            img.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = alpha << 24 | (pixels[i] & 0xffffff);
            }
        }
        if (pixels != null) {
            g.drawRGB(pixels, 0, imageWidth, x, y, imageWidth, imageHeight, true);
        }
    }

    /**
     * Fades in from alpha 0 toward each pixel's source alpha, or fades out from 255 toward 0, by
     * speed per call. It returns true while any pixel changed, so a caller repeats it until it
     * returns false and then calls clearImageCache. For example, speed 51 fades an opaque image in
     * over five calls, and the sixth call returns false.
     */
    public static boolean fadeImage(Graphics g, Image img, int x, int y, int speed, boolean fadeIn) {
        int w = img.getWidth();
        int h = img.getHeight();
        if (originalPixels == null) {
            if (fadeIn) {
                Game.cacheAlphaImage(img, 0);
            } else {
                Game.cacheAlphaImage(img, 255);
            }
        }
        boolean fading = false;
        if (originalPixels != null) {
            for (int i = 0; i < originalPixels.length; i++) {
                // Current alpha is read from the working copy and the target from the source copy;
                // the unsigned shift keeps alphas above 127 positive.
                int currentAlpha = (pixels[i] & 0xff000000) >>> 24;
                int targetAlpha = (originalPixels[i] & 0xff000000) >>> 24;
                if (fadeIn) {
                    if (currentAlpha < targetAlpha) {
                        pixels[i] = currentAlpha + speed << 24 | (pixels[i] & 0xffffff);
                        fading = true;
                    }
                } else if (currentAlpha > 0) {
                    pixels[i] = currentAlpha - speed << 24 | (pixels[i] & 0xffffff);
                    fading = true;
                }
            }
            g.drawRGB(pixels, 0, w, x, y, w, h, true);
        }
        return fading;
    }

    /**
     * Draws the current pair of the queue. Plain text with auto-advance off gets a box, centred
     * text and an animated next-page sprite. Otherwise the box is drawn without the sprite, and
     * char-array entries are drawn one character at a time in their own colors.
     */
    private void paintDialog(Graphics g) {
        if (dialogActive) {
            if (dialogQueue.size() <= 0) {
                return;
            }
            // The height is stored as a String next to the text and parsed on each paint.
            int textHeight = Integer.parseInt((String) dialogQueue.elementAt(dialogIndex * 2 + 1));
            // A colored cue is queued as a char array, a plain entry as a String.
            if (autoAdvanceMs == 0 && dialogQueue.elementAt(dialogIndex * 2) instanceof String) {
                drawBox(boxX, boxY, boxWidth, textHeight + 10);
                Collision.drawCenteredText((String) dialogQueue.elementAt(dialogIndex * 2), screenWidth >> 1, boxY + 5, 170, 17, textColor);
                if (SelectScene.nextSprite == null) {
                    SelectScene.nextSprite = ResourceLoader.loadSprite("/ui/next.sprite", "/ui/next.png");
                }
                SelectScene.nextSprite.update();
                SelectScene.nextSprite.draw(boxX + boxWidth - 4, boxY + textHeight + 6, 2000);
            } else {
                drawBox(boxX, boxY, boxWidth, textHeight + 10);
                if (dialogQueue.elementAt(dialogIndex * 2) instanceof char[]) {
                    char[] chars = (char[]) dialogQueue.elementAt(dialogIndex * 2);
                    int totalChars = chars.length;
                    int lastColor = textColor;
                    for (int i = 0; i < totalChars; i++) {
                        // A character whose index is -1 keeps the previous color, starting from
                        // textColor, and indexes past the array's end keep it too.
                        if (i < colorIndex.length && colorIndex[i] != -1) {
                            lastColor = SelectScene.colorTable[colorIndex[i]];
                        }
                        // Full lines are centred on their full width, and only the last partial
                        // line is centred on its own length. For example, 30 characters at 14 per
                        // line give two full lines, then a third of 30%14 = 2 characters centred
                        // by itself. When the count is an exact multiple, no line counts as
                        // partial.
                        int lineNum = i / charsPerLine;
                        int drawX = (screenWidth >> 1) - (charWidth * charsPerLine) / 2;
                        if (lineNum == totalChars / charsPerLine) {
                            drawX = (screenWidth >> 1) - ((charWidth * (totalChars % charsPerLine)) / 2);
                        }
                        ResourceLoader.drawString(chars[i] + "", drawX + charWidth * (i % charsPerLine), boxY + 5 + lineNum * (fontHeight + 1), 20, lastColor, 2000);
                    }
                } else {
                    Collision.drawCenteredText((String) dialogQueue.elementAt(dialogIndex * 2), screenWidth >> 1, boxY + 5, 170, 17, textColor);
                }
            }
        }
    }

    /**
     * Fills the interior inset by 1 px through ResourceLoader, then draws the frame with
     * Collision.drawBar over the full rectangle.
     */
    public static void drawBox(int x, int y, int w, int h) {
        ResourceLoader.fillRect((byte) 8, x + 1, y + 1, w - 2, h - 2, true, 0, -1728053248, 2000);
        Collision.drawBar(x, y, w, h, 16777215, -1);
    }

    /**
     * While shaking, it draws ten short spokes around the camera point and shrinks the amplitude
     * each paint. Between 150 and 170 it slows to a 200 ms frame and steps of 5. For example, 300,
     * 270, 240, 210, 180, 150 use steps of 30, then 150 goes to 145 with a 200 ms frame, then
     * steps of 30 resume. shaking clears itself once the amplitude's absolute value exceeds 400.
     */
    private void paintShake(Graphics g, int cx, int cy) {
        if (shaking && Math.abs(shakeAmplitude) <= 400) {
            if (shakeAmplitude < 150 || shakeAmplitude > 170) {
                frameDelay = 80;
                shakeAmplitude -= 30;
            } else {
                frameDelay = 200;
                shakeAmplitude -= 5;
            }
            // Twelve directions 30 degrees apart, skipping spoke 0 and spoke 6 (0 and 180
            // degrees). The angle is scaled to 1000 units per turn for Collision.sin and cos.
            for (int spoke = 0; spoke < 12; spoke++) {
                if (spoke != 0 && spoke != 6) {
                    int degrees = spoke * 30;
                    int dx = Collision.sin(1000 * degrees / 360) * shakeAmplitude / 1000;
                    int dy = Collision.cos(1000 * degrees / 360) * shakeAmplitude / 1000;
                    // A spoke is drawn only when both offsets are at least 5 px, so spokes that
                    // are nearly vertical or horizontal, and all spokes at small amplitudes, are
                    // left out.
                    if (Math.abs(dx) >= 5 && Math.abs(dy) >= 5) {
                        g.setColor(16764108);
                        g.drawLine(cx + dx / 2, cy + dy / 2, dx + cx, dy + cy);
                        g.drawLine(cx + dx / 2, cy + dy / 2, dx + cx + 2, dy + cy + 3);
                        g.drawLine(cx + dx / 2, cy + dy / 2, dx + cx + 1, dy + cy + 3);
                        g.setColor(0xffffff);
                        g.drawLine(cx + dx / 2, cy + dy / 2, dx + cx + 1, dy + cy + 1);
                        g.drawLine(cx + dx / 2, cy + dy / 2, dx + cx + 2, dy + cy + 2);
                    }
                }
            }
        } else {
            shaking = false;
        }
    }

    /**
     * Mode 0 rolls through almost the whole screen: the band starts at 20 and is H-40 tall. Any
     * other mode uses the lower half, starting at H/2+30. In both modes the text starts 20 px
     * above the bottom. For H=320, mode 1 gives a top of 190 and a band height of 110. Lines are
     * wrapped to the screen width minus 20.
     */
    private void setSubtitle(int mode, String text) {
        if (mode == 0) {
            subtitleTop = 20;
            subtitleY = (short) (screenHeight - 20);
            subtitleAreaH = (short) (screenHeight - 40);
        } else {
            subtitleTop = (short) (screenHeight / 2 + 30);
            subtitleY = (short) (screenHeight - 20);
            subtitleAreaH = (short) (screenHeight / 2 - 50);
        }
        subtitleLines = new Vector();
        Collision.wrapText(text, screenWidth - 20, subtitleLines);
    }

    /**
     * Only releases the old player and records the request. The run loop creates the new one. A
     * STARTED player is stopped, so it is PREFETCHED and gets deallocated, then it is closed. Loop
     * -1 repeats for ever, and values outside byte range wrap.
     */
    public static void playMusic(String path, int loop) {
        if (path == null || path.equals("")) {
            return;
        }
        if (musicPlayer != null) {
            try {
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }
                if (musicPlayer.getState() == Player.PREFETCHED) {
                    musicPlayer.deallocate();
                }
                musicPlayer.close();
                musicPlayer = null;
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
        musicName = path;
        loopCount = (byte) loop;
        musicPending = true;
    }

    /**
     * Restarts a player that stopMusic(false) or onPause stopped. Errors are ignored, and nothing
     * happens when no player exists.
     */
    public static void resumeMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A non-zero level is stored and applied at once when a player exists. Otherwise it marks the
     * request pending, so run builds the player for musicName. Level 0 closes the player entirely.
     */
    public static void setVolume(int level) {
        if (level != 0) {
            volume = (byte) level;
            if (volumeControl != null) {
                volumeControl.setLevel(level);
            } else {
                musicPending = true;
            }
        } else {
            stopMusic(true);
        }
    }

    /**
     * With force, the player is stopped, deallocated and closed, and the volume is reset to 0, so
     * nothing plays again until setVolume gets a non-zero level. Without force, it only stops, so
     * resumeMusic can restart it. Either way a queued request that run has not yet built is
     * dropped.
     */
    public static void stopMusic(boolean force) {
        try {
            if (musicPlayer != null) {
                if (force) {
                    if (musicPlayer.getState() == Player.STARTED) {
                        musicPlayer.stop();
                    }
                    if (musicPlayer.getState() == Player.PREFETCHED) {
                        musicPlayer.deallocate();
                    }
                    musicPlayer.close();
                    musicPlayer = null;
                    volumeControl = null;
                    volume = 0;
                } else {
                    musicPlayer.stop();
                }
            }
        } catch (Exception ex) {
        }
        musicPending = false;
    }

    /**
     * Each frame does the music setup, tick, a repaint request and a sleep. Canvas.repaint only
     * schedules paint, so the measured cost covers the setup and tick rather than the drawing.
     */
    public void run() {
        for (;;) {
            long startTime = System.currentTimeMillis();
            try {
                // The player is built here on the game thread, not in playMusic. If creating or
                // starting it throws, musicPending stays true and it is tried again next frame;
                // a player that failed to start is closed first. With volume 0 the request waits
                // until a non-zero volume is set.
                if (musicPending && volume != 0) {
                    musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(musicName), "audio/midi");
                    musicPlayer.setLoopCount(loopCount);
                    musicPlayer.start();
                    volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
                    volumeControl.setLevel(volume);
                    musicPending = false;
                }
            } catch (MediaException ex) {
                if (musicPlayer != null) {
                    musicPlayer.close();
                    musicPlayer = null;
                }
            } catch (IOException ex) {
            }
            this.tick();
            this.repaint();
            Game.frameCost = System.currentTimeMillis() - startTime;
            // Sleeps the rest of the frame minus 2 ms, floored at 0. For example, frameDelay 80
            // and a 30 ms frame sleep 48 ms, while a 79 ms frame sleeps 0.
            if (Game.frameCost < Game.frameDelay) {
                try {
                    Game.sleepTime = Game.frameDelay - Game.frameCost - 2;
                    if (Game.sleepTime < 0) {
                        Game.sleepTime = 0;
                    }
                    Thread.sleep(Game.sleepTime);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else if (Game.frameCost > Game.frameDelay) {

            }
            // When BeginMidlet.isEmbedded is set, the loop may yield, then starts BeginMidlet's
            // runner each frame, and stops the music and the runner if the yield flag is set.
            // Otherwise, when the yield flag is set, it stops the music, yields and stops the
            // runner.
            if (BeginMidlet.isEmbedded) {
                if (BeginMidlet.yieldFlag) {
                    yieldThread();
                }
                BeginMidlet.getRunner().start();
                if (BeginMidlet.yieldFlag) {
                    stopMusic(true);
                    BeginMidlet.getRunner().stop();
                }
            } else if (BeginMidlet.yieldFlag) {
                stopMusic(true);
                yieldThread();
                BeginMidlet.getRunner().stop();
            }
        }
    }

    /**
     * Tests a key bit without clearing it, so the key keeps reporting until it is released.
     */
    public static boolean hasKey(int key) {
        return (keyState & key) != 0;
    }

    /**
     * One-shot read: it reports whether any of the given bits were set and clears them, so one
     * press advances a dialog or skips a subtitle at most once.
     */
    public static boolean consumeKey(int key) {
        boolean wasSet = (keyState & key) != 0;
        keyState &= ~key;
        return wasSet;
    }

    /**
     * False only for an empty mask or the lone idle bit. Any press that sets a mapped bit, or any
     * mix of bits, counts as held.
     */
    public static boolean anyKeyHeld() {
        return keyState != 1 && keyState != 0;
    }

    /**
     * True only when the idle bit is the only bit set. A mask of 0, for example straight after
     * onPause, does not count.
     */
    public static boolean hasNoKeys() {
        return keyState == 1;
    }

    /**
     * Clears the idle bit on any press, mapped or not. It then sets the bit of the highest index
     * whose code matches, and the modulo keeps the shift below 20.
     */
    public void keyPressed(int keyCode) {
        keyState &= ~1;
        for (int index = keyCodes.length - 1; index > 0; index--) {
            if (keyCodes[index] == keyCode) {
                keyState |= 1 << (index % 20);
                break;
            }
        }
    }

    /**
     * Mirrors keyPressed. It sets the idle bit and clears only the highest matching index's bit,
     * so other held keys stay set.
     */
    public void keyReleased(int keyCode) {
        keyState |= 1;
        for (int index = keyCodes.length - 1; index > 0; index--) {
            if (keyCodes[index] == keyCode) {
                keyState &= ~(1 << (index % 20));
                break;
            }
        }
    }

    /**
     * While paused, only the resume check runs. Otherwise it steps the scripts and, once any
     * effect has finished, inits pending layers and updates the front layer. After that it counts
     * the tick and advances the dialog and select scene.
     */
    public void tick() {
        if (BeginMidlet.paused) {
            // The countdown is decremented on every paused tick, even with no key. With onPause's
            // keyDelay of 5 it goes 4, 3, 2, 1, 0, -1, so a held key can first resume play on the
            // sixth tick. Resuming dismisses the pause entry and wipes the key mask.
            if (--autoAdvanceCount < 0 && anyKeyHeld()) {
                BeginMidlet.paused = false;
                resumeMusic();
                nextDialog();
                keyState = 0;
            }
            return;
        }
        updateScene();
        // While an effect is still running, no layer is initialised or updated.
        if (EffectScene.finished) {
			BaseCanvas scene;
            for (int i = layers.size() - 1; i >= 0; i--) {
				scene = (BaseCanvas) layers.elementAt(i);
                if (scene.pendingInit) {
                    scene.init();
                }
                // Only the front layer is updated, and only while it is marked foreground and
                // neither the select scene nor a dialog is showing, so those overlays block the
                // layer's input.
                if (i == 0 && scene.foreground && !selectScene.visible && !dialogActive) {
                    scene.updateLayer();
                }
            }
        }
        tickCount++;
        if (dialogActive) {
            updateDialog();
        }
        if (selectScene.visible) {
            selectScene.update();
            selectScene.lateUpdate();
        }
    }

    /**
     * Two ways to advance. A timer fires every autoAdvanceMs when that value is non-zero. A key
     * press counts only once autoAdvanceCount ms have passed since the last advance, so a key held
     * over from earlier cannot skip a fresh dialog at once.
     */
    public static void updateDialog() {
        if (autoAdvanceMs != 0 && System.currentTimeMillis() - lastAdvanceTime >= autoAdvanceMs) {
            lastAdvanceTime = System.currentTimeMillis();
            Game.nextDialog();
        }
        if (System.currentTimeMillis() - lastAdvanceTime >= autoAdvanceCount && consumeKey(131136)) {
            lastAdvanceTime = System.currentTimeMillis();
            Game.nextDialog();
        }
    }

    /**
     * Removes the layer if present; removing an absent layer changes nothing.
     */
    public static void removeLayer(BaseCanvas scene) {
        layers.removeElement(scene);
    }

    /**
     * Moves an existing layer to the front rather than adding a duplicate, so a layer is never in
     * the stack twice.
     */
    public static void addLayerFront(BaseCanvas scene) {
        if (layers.contains(scene)) {
            layers.removeElement(scene);
        }
        layers.insertElementAt(scene, 0);
    }

    public static boolean containsLayer(BaseCanvas scene) {
        return layers.contains(scene);
    }

    /**
     * Gives up the CPU once; run calls it when the BeginMidlet yield flag is set.
     */
    public void yieldThread() {
        Thread.yield();
    }

    /**
     * Reuses one EffectScene object and starts the given effect with the fixed value 8. Firing is
     * suspended until paint sees the effect finish and calls resumeEffects.
     */
    public void showEffect(int effectId) {
        if (effectScene == null) {
            effectScene = new EffectScene();
        }
        effectScene.start(effectId, 8);
        suspendEffects();
    }

    /**
     * Opens the note scene at its main menu, blocks firing, and brings the scene to the front.
     * onSceneFinished's idNote branch undoes all three.
     */
    public static void showNoteScene() {
        noteScene.enterMainMenu();
        suspendEffects();
        addLayerFront(noteScene);
    }

    /**
     * The page is set first, and showNoteScene then opens the main menu and brings the scene to
     * the front.
     */
    public static void showBuyMenu(String script, int slot, int itemId) {
		noteScene.enterBuyPage(script, slot, itemId);
        showNoteScene();
    }

    public static void showSellMenu() {
        noteScene.enterSellPage();
        showNoteScene();
    }

    public static void showForgeMenu(int tab) {
        noteScene.enterForgeMode(tab);
        showNoteScene();
    }

    /**
     * Replaces the stack with an empty one, which drops every layer at once.
     */
    public static void clearLayers() {
        layers = new Vector();
    }

    /**
     * target -1 means no map sprite. target 0 or more is a character id (0 the player), and a
     * negative target is the enemy group -target. onSceneFinished uses the same sign rule to reset
     * the sprite.
     */
    public void sayText(String text, int target, int face, boolean auto, int delay) {
        if (target != -1) {
            mapTargetSet = true;
            mapTarget = (short) target;
            if (mapTarget >= 0) {
                mapScene.setNpcLook(mapTarget, face, -1);
            } else {
                mapScene.setEnemyLook(-mapTarget, face, -1);
            }
        } else {
            mapTargetSet = false;
        }
        selectScene.showSelect(1, text, auto, delay);
        GameScene.stopPlayerWalk();
        suspendEffects();
    }

    /**
     * Creates the logo scene on first use and brings it to the front. Because onSceneFinished sets
     * the field back to null at idLogoEnd, a later call builds a fresh scene.
     */
    public void showLogo() {
        if (logoScene == null) {
            logoScene = new SplashScreen(screenWidth, screenWidth);
            logoScene.setSceneId(idLogoStart);
            logoScene.setCallback(this);
        }
        addLayerFront(logoScene);
    }

    /**
     * Flags the map for reset and hands it the script, marked not done, as
     * GameScene.loadingScript. It also restores the normal frame delay and brings the map to the
     * front.
     */
    public static void enterMap(DataReader dr) {
        GameScene.resetRequested = true;
        GameScene.loadingScript = dr;
        GameScene.loadingScript.setDone(false);
        frameDelay = 80;
        addLayerFront(mapScene);
    }

    /**
     * Builds and registers the main menu on first use. It starts the looping menu music and
     * reinitialises the menu, then clears all layers so the menu is the only one left.
     */
    public void showMenu() {
        if (menuScene == null) {
            menuScene = new MainMenuScreen(screenWidth, screenWidth);
            menuScene.setSceneId(idMenu);
            menuScene.setCallback(this);
            sceneManager.add(menuScene, "menu");
        }
        playMusic("/music/menu.mid", -1);
        menuScene.initMenu();
        clearLayers();
        addLayerFront(menuScene);
    }

    /**
     * Single callback for every scene. scene is compared against the id constants, so a scene with
     * an id not listed here is ignored. result and detail mean different things per scene.
     */
    public void onSceneFinished(int scene, int result, int detail, String msg) {
        // The first logo stage releases the waiting script but keeps logoCall, so a later stage
        // can release it again.
        if (scene == idLogoStart) {
            if (logoCall != null) {
                logoCall.setDone(true);
            }
        } else if (scene == idLogoEnd) {
            if (logoCall != null) {
                logoCall.setDone(true);
                logoCall = null;
            }
            removeLayer(logoScene);
            logoScene.release();
            logoScene = null;
            ResourceLoader.releaseAll();
        } else if (scene == idMenu) {
            noteScene.loadSprites();
            if (result == 0) {
                removeLayer(menuScene);
            }
        } else if (scene == idSelect) {
            if (scriptCall != null) {
                scriptCall.setDone(true);
                scriptCall = null;
            }
            if (result == 1) {
                if (mapTargetSet) {
                    if (mapTarget >= 0) {
                        mapScene.setNpcLook(mapTarget, -1, 0);
                    } else {
                        mapScene.setEnemyLook(-mapTarget, -1, 0);
                    }
                    mapTargetSet = false;
                }
            } else {
                selectedIndex = (short) detail;
            }
            resumeEffects();
        } else if (scene == idEffect) {
            if (effectCall != null) {
                effectCall.setDone(true);
            }
        } else if (scene == idNote) {
            removeLayer(noteScene);
            addLayerFront(mapScene);
            mapScene.restoring = true;
            noteScene.resetState();
            if (result == 1) {
                showMenu();
            } else if (result == 12 && menuCall != null) {
                menuCall.setDone(true);
                menuCall = null;
            }
            resumeEffects();
        }
    }

    /**
     * Resets the map, the skill and game data, the enemies, the boxes and every quick slot, then
     * sets the GameScene flags to true.
     */
    public void initGame() {
        mapScene.resetAll();
        MenuCanvas.loadSkillTable();
        MenuCanvas.loadGameData();
        Enemy.reset();
        GameScene.resetBoxes();
        for (int i = 0; i < GameScene.quickSlotTypes.length; i++) {
            GameScene.clearItemSlot(i);
        }
        GameScene.paused = true;
        GameScene.dirty = true;
        GameScene.ready = true;
        GameScene.loaded = true;
    }

    /**
     * Tries the general commands first, then routes by substring: any command containing "Logo" or
     * "Menu" goes only to that handler. The rest try the item commands and then the value
     * commands. An unknown command falls through all of them without effect.
     */
    public void handleScript(DataReader dr, String cmd) {
        if (!handleGameScript(dr, cmd)) {
            if (cmd.indexOf("Logo") != -1) {
                handleLogoScript(dr, cmd);
            } else if (cmd.indexOf("Menu") != -1) {
                handleMenuScript(dr, cmd);
            } else if (!handlePropScript(dr, cmd)) {
                handleValueScript(dr, cmd);
            }
        }
    }

    private boolean handleGameScript(DataReader dr, String cmd) {
        if (cmd.equals("say")) {
            // When isSay is off, the command is consumed without reading its arguments and the
            // script is not paused.
            if (!Collision.isSay) {
                return true;
            }
            scriptCall = dr;
            scriptCall.setDone(false);
            // Arguments are read in the order delay, face, target, text.
            int delay = dr.readInt();
            int face = dr.readInt();
            int target = dr.readInt();
            sayText(dr.readString(), target, face, false, delay);
        } else if (cmd.equals("return")) {
            if (mapScene != null) {
                mapScene.closeDialog();
            }
        } else if (cmd.equals("showMap")) {
            enterMap(dr);
        } else if (cmd.equals("toSelect")) {
            // The script waits on the select scene. The string read is passed to enterSelect with
            // mode 2, and toSelectSay shows the spoken text first and uses mode 3.
            scriptCall = dr;
            scriptCall.setDone(false);
            String otherwise = dr.readString();
            selectScene.enterSelect(otherwise, 2);
        } else if (cmd.equals("toSelectSay")) {
            scriptCall = dr;
            scriptCall.setDone(false);
            String otherwise = dr.readString();
            sayText(dr.readString(), -1, 0, false, 0);
            selectScene.enterSelect(otherwise, 3);
        } else if (cmd.equals("getSelect")) {
            // Returns the last choice stored by onSceneFinished.
            dr.setResult(selectedIndex);
        } else if (cmd.equals("toEffect")) {
            effectCall = dr;
            effectCall.setDone(false);
            showEffect(dr.readInt());
        } else if (cmd.equals("clearScript")) {
            Collision.stopScripts(dr);
        } else if (cmd.equals("initGame")) {
            initGame();
        } else if (cmd.equals("loadMusic")) {
            playMusic(dr.readString(), -1);
        } else if (cmd.equals("gameExit")) {
            BeginMidlet.getRunner();
            BeginMidlet.quit();
        } else if (cmd.equals("toHint")) {
            // Arguments are read as noWait, delay, auto ms, then text. delay becomes the key delay
            // in ms.
            boolean noWait;
            int delay;
            noWait = dr.readBoolean();
            delay = dr.readInt();
            int autoMs = dr.readInt();
            Game.addDialog(dr.readString(), autoMs, delay);
            // When noWait is false, the script is held until nextDialog releases cueCall.
            if (!noWait) {
                dr.setDone(false);
                cueCall = dr;
            }
        } else if (cmd.equals("toCue")) {
            // A cue always auto-advances after 2000 ms and accepts a key after 500 ms. A script
            // that was waiting on an earlier cue is released before this one takes cueCall.
            Game.addDialog(dr.readString(), 2000, 500);
            dr.setDone(false);
            if (cueCall != null) {
                cueCall.setDone(true);
            }
            cueCall = dr;
        } else if (cmd.equals("toColorCue")) {
            // Arguments are read as key delay, auto ms, then text. The script always waits.
            int keyDelay = dr.readInt();
            int autoMs = dr.readInt();
            Game.addColorDialog(dr.readString(), autoMs, keyDelay);
            dr.setDone(false);
            cueCall = dr;
        } else if (cmd.equals("subtitles")) {
            // Starts the full-screen roll. The boolean read after the text decides whether the
            // skip key and its hint are active, and the script waits until the roll ends or is
            // skipped.
            setSubtitle(0, dr.readString());
            subtitleShown = true;
            subtitleSkippable = dr.readBoolean();
            subtitleCall = dr;
            subtitleCall.setDone(false);
        } else if (cmd.equals("gameKey")) {
            // Simulates one press of key table entry index on the map. The mask is forced to the
            // idle bit before and after, so the press does not outlive this command and real held
            // keys are wiped.
            int index = dr.readInt();
            keyState = 1;
            keyPressed(keyCodes[index]);
            Game.mapScene.handlePlayerKeys();
            keyState = 1;
        } else if (cmd.equals("randomNum")) {
            // The first value read is the upper bound and the second is passed first.
            int max = dr.readInt();
            dr.setResult(Collision.randomBetween(dr.readInt(), max));
        } else if (cmd.equals("isbbx")) {
            dr.setBoolResult(false);
        } else if (cmd.equals("isS_MID")) {
            dr.setBoolResult(false);
        } else if (cmd.equals("isM_MID")) {
            dr.setBoolResult(false);
        } else if (cmd.equals("isTouch")) {
            dr.setBoolResult(false);
        } else if (cmd.equals("isQQ")) {
            dr.setBoolResult(false);
        } else if (cmd.equals("getModel")) {
            dr.setResult(0);
        } else if (cmd.equals("print")) {
            System.out.println("标签---   " + dr.readString());
        } else if (cmd.equals("setSmallMap")) {
            MenuCanvas.targetMapName = dr.readString();
            System.out.println("" + MenuCanvas.targetMapName);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The setters store into Enemy and save the game data at once. The multipliers and the drop
     * rate are truncated to bytes.
     */
    private boolean handleValueScript(DataReader dr, String cmd) {
        if (cmd.equals("setMoneyMultiple")) {
            Enemy.moneyMultiple = (byte) dr.readInt();
            MenuCanvas.saveGameData();
        } else if (cmd.equals("setExpMultiple")) {
            Enemy.expMultiple = (byte) dr.readInt();
            MenuCanvas.saveGameData();
        } else if (cmd.equals("getMoneyMultiple")) {
            dr.setResult(Enemy.moneyMultiple);
        } else if (cmd.equals("getExpMultiple")) {
            dr.setResult(Enemy.expMultiple);
        } else if (cmd.equals("setDropMultiple")) {
            Enemy.itemRate = (byte) dr.readInt();
            MenuCanvas.saveGameData();
        } else if (cmd.equals("getDropMultiple")) {
            dr.setResult(Enemy.itemRate);
        } else if (cmd.equals("getMoneyMax")) {
            dr.setResult(Enemy.maxMoney);
        } else if (cmd.equals("getEquipMax")) {
            dr.setBoolResult(Enemy.equipMax);
        } else if (cmd.equals("setEquipMax")) {
            Enemy.equipMax = dr.readBoolean();
            MenuCanvas.saveGameData();
        } else if (cmd.equals("getRevert")) {
            dr.setBoolResult(Enemy.autoRevert);
        } else if (cmd.equals("setRevert")) {
            Enemy.autoRevert = dr.readBoolean();
            MenuCanvas.saveGameData();
        } else if (cmd.equals("getNum")) {
            // Always answers 99999.
            dr.setResult(99999);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The open commands call showNoteScene before choosing the page or tab, so the page setting
     * lands on an already opened main menu.
     */
    private boolean handleMenuScript(DataReader dr, String cmd) {
        if (cmd.equals("toMenu")) {
            menuScene = null;
            menuScene.scriptPath = dr.readString();
            showMenu();
        } else if (cmd.equals("toSaveMenu")) {
            // The script waits until the note scene finishes with result 12.
            showNoteScene();
            noteScene.enterSaveMenu();
            menuCall = dr;
            dr.setDone(false);
        } else if (cmd.equals("toPropMenu")) {
            showNoteScene();
            noteScene.openMenuAt(3);
        } else if (cmd.equals("toEquipMenu")) {
            showNoteScene();
            noteScene.openMenuAt(2);
        } else if (cmd.equals("toSkillMenu")) {
            showNoteScene();
            noteScene.openMenuAt(4);
        } else if (cmd.equals("toBuyMenu")) {
            // Reads noWait, two ints, then the script name; the int read last is passed first.
            // With noWait any earlier menuCall is dropped without being released; otherwise the
            // script waits for result 12.
            boolean noWait = dr.readBoolean();
            int maxLevel = dr.readInt();
            int minLevel = dr.readInt();
            Game.showBuyMenu(dr.readString(), minLevel, maxLevel);
            if (noWait) {
                menuCall = null;
            } else {
                menuCall = dr;
                dr.setDone(false);
            }
        } else if (cmd.equals("toSellMenu")) {
            boolean noWait = dr.readBoolean();
            Game.showSellMenu();
            if (noWait) {
                menuCall = null;
            } else {
                menuCall = dr;
                dr.setDone(false);
            }
        } else if (cmd.equals("toCombineMenu")) {
            boolean noWait = dr.readBoolean();
            Game.showForgeMenu(dr.readInt());
            if (noWait) {
                menuCall = null;
            } else {
                menuCall = dr;
                dr.setDone(false);
            }
        } else if (cmd.equals("toNoteMenu")) {
            Game.showNote(false);
        } else if (cmd.equals("removeMenu")) {
            // Removes the note scene directly. It does not pass through onSceneFinished, so the
            // map is not brought back and firing is not restored.
            removeLayer(noteScene);
            noteScene.resetState();
        } else if (cmd.equals("setMenuKey")) {
            // Same simulated press as gameKey, but it sends the press to the note scene's input
            // with the cursor reset to 0.
            int index = dr.readInt();
            keyState = 1;
            keyPressed(keyCodes[index]);
            noteScene.menuCursor = 0;
            noteScene.handleInput();
            keyState = 1;
        } else {
            return false;
        }
        return true;
    }

    private boolean handlePropScript(DataReader dr, String cmd) {
        if (cmd.equals("addProp")) {
            // One item is built and added amount times. Each copy that Enemy.addCopy rejects is
            // dropped near the player instead, and the script receives the number that fitted. For
            // example, amount 3 with room for 1 returns 1 and drops 2.
            int amount = dr.readInt();
			int itemId = dr.readInt();
            int type = dr.readInt();
            Enemy item = Enemy.createItem(type, itemId);
            int success = 0;
            for (int i = 0; i < amount; i++) {
                if (Enemy.addCopy(item)) {
                    GameScene.placeItem(item, true);
                    success++;
                } else {
                    MenuCanvas.dropItemNearPlayer(item);
                }
            }
            dr.setResult(success);
        } else if (cmd.equals("removeProp")) {
            // Reads amount, item id, then type, and passes them to removeByType as type, item id,
            // amount.
            int amount = dr.readInt();
			int itemId = dr.readInt();
            Enemy.removeByType(dr.readInt(), itemId, amount);
        } else if (cmd.equals("wearEquip")) {
            // Position types 0 and 1 share item type 0, and higher positions map to posType-1. For
            // example, posType 3 gives type 2. The item is added to the bag and then equipped.
            int level = dr.readInt();
			int itemId = dr.readInt();
            int posType = dr.readInt();
            Enemy item = Enemy.createLeveledItem(posType < 2 ? 0 : posType - 1, itemId, level);
            Enemy.addItem(item, 1);
            Enemy.setEquip(GameScene.player, posType, item);
        } else if (cmd.equals("doffEquip")) {
            int slot = dr.readInt();
            Enemy.setEquip(GameScene.player, slot, null);
        } else if (cmd.equals("addEquipLevel")) {
            int slot = dr.readInt();
            // Empty slots are skipped silently.
            if (Enemy.equipped[slot] != null) {
                Enemy.equipped[slot].levelUp();
            }
        } else if (cmd.equals("addEquip")) {
            int level = dr.readInt();
			int itemId = dr.readInt();
            int type = dr.readInt();
            Enemy item = Enemy.createLeveledItem(type, itemId, level);
            // When the bag rejects the item, it is dropped near the player instead.
            if (!Enemy.addItem(item, 1)) {
                MenuCanvas.dropItemNearPlayer(item);
            }
        } else if (cmd.equals("addMoney")) {
            Enemy.addMoney(dr.readInt());
        } else if (cmd.equals("minusMoney")) {
            // Money is taken away by adding the negated amount.
            Enemy.addMoney(-dr.readInt());
        } else if (cmd.equals("getMoney")) {
            dr.setResult(Enemy.money);
        } else if (cmd.equals("isPropFull")) {
            dr.setBoolResult(Enemy.isFull());
        } else if (cmd.equals("getPropSurplus")) {
            // Answers whether the given row is full, despite asking for a surplus.
            dr.setBoolResult(Enemy.isRowFull(dr.readInt()));
        } else if (cmd.equals("getPropNum")) {
			int itemId = dr.readInt();
            dr.setResult(Enemy.countItems(dr.readInt(), itemId));
        } else if (cmd.equals("isHaveProp")) {
            // Searches the inventory row first, then a range of equip slots tied to that row: row
            // 0 checks slots 0 and 1, and a row r above 0 checks only slot r+1. For example, row 2
            // checks slot 3, and the end is capped at the equip array length. The first match
            // answers true.
            int itemId = dr.readInt();
            int row = dr.readInt();
            for (int i = 0; i < Enemy.inventory[row].length; i++) {
                if (Enemy.inventory[row][i] != null && Enemy.inventory[row][i].itemId == itemId) {
                    dr.setBoolResult(true);
                    return true;
                }
            }
            int end = row + 2;
            if (row > 0) {
                row++;
            }
            end = Math.min(end, Enemy.equipped.length);
            for (int i = row; i < end; i++) {
                if (Enemy.equipped[i] != null && Enemy.equipped[i].itemId == itemId) {
                    dr.setBoolResult(true);
                    return true;
                }
            }
            dr.setBoolResult(false);
        } else if (cmd.equals("getEquipLevel")) {
            int itemId = dr.readInt();
            int row = dr.readInt();
            // Starts at -1 so any owned level wins. A best level of 0 or below, including not
            // found, is reported as 0.
            byte bestLevel = -1;
            for (int i = 0; i < Enemy.inventory[row].length; i++) {
                if (Enemy.inventory[row][i] != null && Enemy.inventory[row][i].itemId == itemId
                        && Enemy.inventory[row][i].level > bestLevel) {
                    bestLevel = Enemy.inventory[row][i].level;
                }
            }
            int end = row + 2;
            if (row > 0) {
                row++;
            }
            end = Math.min(end, Enemy.equipped.length);
            for (int i = row; i < end; i++) {
                if (Enemy.equipped[i] != null && Enemy.equipped[i].itemId == itemId
                        && Enemy.equipped[i].level > bestLevel) {
                    bestLevel = Enemy.equipped[i].level;
                }
            }
            if (bestLevel > 0) {
                dr.setResult(bestLevel);
            } else {
                dr.setResult(0);
            }
        } else if (cmd.equals("getWearEquip")) {
            int slot = dr.readInt();
            if (Enemy.equipped[slot] != null) {
                dr.setResult(Enemy.equipped[slot].itemId);
            } else {
                dr.setResult(0);
            }
        } else if (cmd.equals("getPropRow")) {
            // Rows are 6 slots wide, e.g. capacity 18 reports row 3.
            dr.setResult(Enemy.capacity / 6);
        } else if (cmd.equals("enlargeProp")) {
            Enemy.expandStorage(dr.readInt());
            MenuCanvas.saveGameData();
        } else if (cmd.equals("getInitPropRow")) {
            dr.setResult(Enemy.initSlots / 6);
        } else if (cmd.equals("addInitPropRow")) {
            // Each added row counts as 6 initial slots, and the storage is grown by the same
            // number of rows.
            int amount = dr.readInt();
            Enemy.initSlots += amount * 6;
            Enemy.expandStorage(amount);
            MenuCanvas.saveGameData();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Each add command sets the logo scene's id from the script, shows its content and holds the
     * script until onSceneFinished releases it. These commands need the logo scene to exist, which
     * toLogo creates.
     */
    private boolean handleLogoScript(DataReader dr, String cmd) {
        if (cmd.equals("addSpriteLogo")) {
            int sceneId = dr.readInt();
            logoScene.setSceneId(sceneId);
            String imagePath = dr.readString();
            String spritePath = dr.readString();
            logoScene.showSprite(ResourceLoader.loadSprite(spritePath, imagePath), screenWidth / 2, screenHeight / 2 + 25);
            dr.setDone(false);
            logoCall = dr;
            // The command is handled but answers false; handleScript ignores this method's result,
            // so nothing else runs for it.
            return false;
        }
        if (cmd.equals("addImageLogo")) {
            int sceneId = dr.readInt();
            logoScene.setSceneId(sceneId);
            int frames = dr.readInt();
            String imgPath = dr.readString();
            logoScene.showImage(ResourceLoader.loadImage(imgPath), screenWidth / 2, screenHeight / 2, frames);
            dr.setDone(false);
            logoCall = dr;
        } else if (cmd.equals("addMusicLogo")) {
            int sceneId = dr.readInt();
            logoScene.setSceneId(sceneId);
            logoScene.showSoundPrompt();
            dr.setDone(false);
            logoCall = dr;
        } else if (cmd.equals("setLogoBgColor")) {
            // Components are read as blue, green, red and passed as red, green, blue.
            int blue = dr.readInt();
            int green = dr.readInt();
            int red = dr.readInt();
            logoScene.setBackgroundColor(red, green, blue);
        } else if (cmd.equals("toLogo")) {
            // Records the script for the logo callbacks without marking it not done.
            logoCall = dr;
            showLogo();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Does nothing when the note scene is already a layer. Otherwise it opens the note list and
     * suspends firing.
     */
    public static void showNote(boolean apply) {
        if (!layers.contains(noteScene)) {
            noteScene.enterMainMenu();
            noteScene.enterNoteList(apply);
            addLayerFront(noteScene);
            suspendEffects();
        }
    }

    /**
     * Appends a text and height pair and shows the dialog. The auto ms and key delay replace the
     * values for the whole queue, and the advance timer restarts.
     */
    public static void addDialog(String msg, int autoMs, int keyDelay) {
        // Skips a message equal to the last queued text, so a repeated command does not show it
        // twice. A char-array entry never matches.
        if (dialogQueue.size() > 1 && msg.equals(dialogQueue.elementAt(dialogQueue.size() - 2))) {
            return;
        }
        dialogActive = true;
        isColoredText = false;
        dialogQueue.addElement(msg);
        int textWidth = charWidth * msg.length();
        // The height is the line count rounded up, times the font height plus 1. For example, 20
        // characters at 12 px are 240 px, which is 2 lines of 170.
        dialogQueue.addElement((textWidth / 170 + (textWidth % 170 == 0 ? 0 : 1)) * (fontHeight + 1) + "");
        lastAdvanceTime = System.currentTimeMillis();
        autoAdvanceMs = autoMs;
        autoAdvanceCount = keyDelay;
    }

    /**
     * Strips the color marks through SelectScene.parseColors and queues the cleaned characters
     * with their height. It fills colorIndex forward so each character carries the last color
     * seen. For example, marks [3,-1,-1,5,-1] become [3,3,3,5,5], while leading -1 entries stay
     * -1.
     */
    public static void addColorDialog(String msg, int autoMs, int keyDelay) {
        Vector colors = new Vector();
        StringBuffer out = SelectScene.parseColors(msg, colors);
        colorIndex = new byte[colors.size()];
        byte last = -1;
        for (int i = 0; i < colorIndex.length; i++) {
            colorIndex[i] = ((Integer) colors.elementAt(i)).byteValue();
            if (colorIndex[i] != -1) {
                last = colorIndex[i];
            } else {
                colorIndex[i] = last;
            }
        }
        char[] cleaned = out.toString().toCharArray();
        dialogQueue.addElement(cleaned);
        int textWidth = charWidth * cleaned.length;
        dialogQueue.addElement((textWidth / 170 + (textWidth % 170 == 0 ? 0 : 1)) * (fontHeight + 1) + "");
        // Integer division, so a partly fitting character moves to the next line.
        charsPerLine = (byte) (170 / charWidth);
        isColoredText = true;
        dialogActive = true;
        lastAdvanceTime = System.currentTimeMillis();
        autoAdvanceMs = autoMs;
        autoAdvanceCount = keyDelay;
    }

    /**
     * Moves to the next pair. After the last pair, the queue is emptied and the dialog hidden. Any
     * waiting cue script is released on every call, not only at the end.
     */
    public static void nextDialog() {
        isColoredText = false;
        dialogIndex++;
        // The queue holds two entries per message, so with 3 messages the dialog closes when the
        // index reaches 3.
        if (dialogIndex >= dialogQueue.size() / 2) {
            dialogActive = false;
            dialogIndex = 0;
            dialogQueue.removeAllElements();
        }
        if (cueCall != null) {
            cueCall.setDone(true);
            cueCall = null;
        }
    }

    /**
     * Saves the fire flag and turns firing off. A nested call keeps the first saved value. For
     * example, with canFire true, two suspends followed by one resume leave canFire true again.
     */
    public static void suspendEffects() {
        if (!savedStateActive) {
            savedCanFire = GameScene.canFire;
            GameScene.canFire = false;
            savedStateActive = true;
        }
    }

    /**
     * Restores the saved flag once; calls without a matching suspend do nothing.
     */
    public static void resumeEffects() {
        if (savedStateActive) {
            GameScene.canFire = savedCanFire;
            savedStateActive = false;
        }
    }

    /**
     * Stores the text and its wrapped height, shows the banner and blocks firing until
     * hideBanner(true).
     */
    public static void showBanner(String text, int alignment) {
        bannerAlign = (byte) alignment;
        bannerText = text;
        int width = charWidth * text.length();
        bannerHeight = (short) ((width / 170 + (width % 170 == 0 ? 0 : 1)) * (fontHeight + 1));
        bannerActive = true;
        suspendEffects();
    }

    /**
     * Clears the banner. Firing is restored only when resume is true, so a caller may keep it
     * locked for a following screen.
     */
    public static void hideBanner(boolean resume) {
        bannerActive = false;
        bannerAlign = 0;
        bannerText = null;
        if (resume) {
            resumeEffects();
        }
    }

    /**
     * Draws the banner in the same box position as the dialog, with an extra fontHeight+4 px below
     * the text for the two corner images from resource 222.
     */
    public static void paintBanner(Graphics g) {
        if (!bannerActive) {
            return;
        }
        int totalHeight = bannerHeight + 10 + fontHeight + 4;
        Game.drawBox(boxX, boxY, boxWidth, totalHeight);
        Collision.drawCenteredText(bannerText, screenWidth / 2, boxY + 5, 170, 17, 0xffffff);
        ResourceLoader.drawRegion(222, boxX + 5, boxY + totalHeight - 3, 0, 0, 14, 15, 36);
        ResourceLoader.drawRegion(222, boxX + boxWidth - 5, boxY + totalHeight - 3, 14, 0, 14, 15, 40);
    }

    /**
     * Scrolls the wrapped lines up 2 px per paint over a dimmed screen, and lines near the top
     * fade to black. It ends on the skip key or once the text has scrolled past the top, and then
     * releases the waiting script and clears the lines.
     */
    private void paintSubtitle(Graphics g) {
        if (subtitleShown) {
            boolean skip = false;
            // The skip key is read only when subtitleSkippable is false. That is also the only
            // case in which the hint text is drawn.
            if (!subtitleSkippable && consumeKey(2)) {
                skip = true;
            }
            subtitleY -= 2;
            int count = subtitleLines.size();
            // Ends when the block's bottom rises above the top plus one line. For example, with
            // top 20, font 12 and 5 lines, the roll stops once subtitleY is below -28.
            if (subtitleY + fontHeight * count < subtitleTop + fontHeight) {
                skip = true;
            }
            if (skip) {
                if (subtitleCall != null) {
                    subtitleCall.setDone(true);
                    subtitleCall = null;
                }
                subtitleShown = false;
                subtitleLines.removeAllElements();
                return;
            }
            // Dims the whole screen behind the text; ResourceLoader's queue draws it.
            ResourceLoader.fillRect((byte) 1, 0, 0, screenWidth, screenHeight, true, 20, 0, 2000);
            int lineCount = subtitleLines.size();
            int fadeY = subtitleTop + (fontHeight + 1) * 3;
            // Lines are clipped to the band between subtitleTop and subtitleTop+subtitleAreaH, so
            // lines are hidden outside it.
            for (int row = lineCount - 1; row >= 0; row--) {
                String line = (String) subtitleLines.elementAt(row);
                int y = subtitleY + (fontHeight + 1) * row;
                int color;
                if (y <= fadeY) {
                    // Lines within three rows of the top darken by 0x111111 per 3 px above
                    // fadeY, capped at 15 steps (black). Example: 6 px above gives 0xDDDDDD.
                    color = 16777215 - 1118481 * Math.min((fadeY - y) / 3, 15);
                } else {
                    color = 16777215;
                }
                ResourceLoader.drawStringClipped(line, screenWidth / 2, y, 0, subtitleTop, screenWidth, subtitleAreaH, 17, color, 2001);
            }
            if (!subtitleSkippable) {
                ResourceLoader.drawString("0键跳过", screenWidth - 2, screenHeight - 2, 40, 0xffffff, 2001);
            }
        }
    }

    /**
     * Left empty: leaving the pause is handled by tick, which waits for the countdown and a key.
     */
    public void onResume() {
    }

    /**
     * Pauses once. It does nothing during an SMS session or when already paused. It replaces any
     * dialog with the pause message, clears the keys and stops the music without closing it, so
     * resumeMusic can restart it.
     */
    public void onPause() {
        if (MenuCanvas.smsSession != null || BeginMidlet.paused) {
            return;
        }
        BeginMidlet.paused = true;
        // The cue it waits on is dropped with the queue, so a waiting script is released; it runs
        // on once the game resumes.
        if (cueCall != null) {
            cueCall.setDone(true);
        }
        cueCall = null;
        dialogIndex = 0;
        dialogQueue.removeAllElements();
        keyState = 0;
        // Auto-advance is off, so only a key ends the pause. The delay of 5 becomes tick's
        // countdown of paused ticks.
        Game.addDialog("暂停", 0, 5);
        stopMusic(false);
    }

    /**
     * Canvas calls this when the screen becomes visible; resume itself waits for a key in tick.
     */
    public void showNotify() {
        onResume();
    }

    /**
     * Canvas calls this when the screen is hidden, which pauses the game.
     */
    public void hideNotify() {
        onPause();
    }
}
