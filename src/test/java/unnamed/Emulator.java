package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Test host: starts MicroEmulator headless once, with this empty MIDlet, so that Canvas, Image,
 * Font and record stores work; tests then build Game themselves and step its frames by hand
 * (tick, then paint), as the game thread does. Also what the tests share: the MIDP key codes,
 * the way to the main menu and into a new game, keys, reflection on private fields, and OnMap1,
 * the base of the tests that each start on map1.
 */
public class Emulator extends MIDlet {
    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY0 = 48, KEY1 = 49, KEY2 = 50, KEY3 = 51, KEY4 = 52, KEY5 = 53, KEY6 = 54, KEY7 = 55,
            KEY8 = 56, KEY9 = 57, STAR = 42, POUND = 35;

    private static Emulator host;

    public static synchronized void start() {
        if (host != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", Emulator.class.getName()});
            }
        });
        thread.setDaemon(true);
        thread.start();
        try {
            while (host == null) {
                Emulator.class.wait(10000);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs n frames of the game loop: tick, then paint into an off-screen 240x320 image. */
    public static Image frames(Game game, int n) {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        for (int i = 0; i < n; i++) {
            game.tick();
            game.paint(g);
        }
        return image;
    }

    /** Presses and releases one MIDP key code, then runs a frame so the game reads it. */
    public static void press(Game game, int keyCode) {
        game.keyPressed(keyCode);
        frames(game, 1);
        game.keyReleased(keyCode);
    }

    /** Presses a key and runs two more frames, so what it opens has shown. */
    public static void key(Game game, int keyCode) {
        press(game, keyCode);
        frames(game, 2);
    }

    /** A fresh Game (host started if need be) through begin.s's logo and "yes" to music, to the press-a-key screen. */
    public static Game toMainMenu() {
        start();
        Game game = new Game();
        frames(game, 10);
        assertEquals("the image logo of begin.s", 1, splashState());
        frames(game, 50);
        assertEquals("the music prompt", 3, splashState());
        press(game, LSK);
        assertEquals("yes sets volume 60", 60, Game.volume);
        frames(game, 30);
        assertEquals("/music/menu.mid", Game.musicName);
        assertEquals("press-a-key screen", 1, menu("getState"));
        return game;
    }

    /** What the menu script reads with menu.<command>; getState: 1 press-a-key, 2 the items. */
    static int menu(String command) {
        DataReader r = new DataReader("test", "");
        SceneManager.find("menu").handleScript(r, command);
        return r.readInt();
    }

    /** Runs the script lines as label main, as content scripts run. */
    static void script(String lines) {
        new DataReader("test", "main:\n" + lines + "\nstop\n").runLabel("main");
    }

    static int splashState() {
        return ((Byte) field(SplashScreen.class, null, "state")).intValue();
    }

    /** From the press-a-key screen: a key shows the items, FIRE picks "new game", then frames until map1 plays. */
    public static void chooseNewGame(Game game) {
        press(game, FIRE);
        frames(game, 2);
        press(game, FIRE);
        frames(game, 40);
    }

    /** On map1: walks right into the east door (tiles 29, 14-15) and runs frames until map2 plays. */
    public static void throughEastDoor(Game game) {
        GameScene.player.setPosition(440, 240);
        game.keyPressed(RIGHT);
        frames(game, 10);
        game.keyReleased(RIGHT);
        frames(game, 40);
    }

    /** A fresh Game after "new game": on map1 with control. */
    public static Game newGame() {
        Game game = toMainMenu();
        chooseNewGame(game);
        return game;
    }

    /** Reads a private field; owner null for a static one. */
    public static Object field(Class type, Object owner, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Game's layer stack, front first. */
    public static Vector layers() {
        return (Vector) field(Game.class, null, "layers");
    }

    /** Statics outlive a Game: closes the banner, the dialog items and the menu pages a test may leave open. */
    public static void closePages() {
        Game.hideBanner(true);
        MenuCanvas.setDialogItems(null, 0);
        Game.noteScene.resetState();
    }

    /** Base of the tests that each start from a new game on map1: the game, its player, and keys for it. */
    public abstract static class OnMap1 {
        Game game;
        Fighter player;

        /** A new game from the start screens, on map1 with control. */
        @Before
        public void newGame() {
            game = Emulator.newGame();
            assertEquals("map1", GameScene.levelName);
            player = GameScene.player;
        }

        void key(int code) {
            Emulator.key(game, code);
        }

        void keys(int code, int n) {
            for (int i = 0; i < n; i++) {
                key(code);
            }
        }
    }

    protected void startApp() {
        synchronized (Emulator.class) {
            host = this;
            Emulator.class.notifyAll();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
