package basic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

/**
 * The MIDlet that starts the game. The first startApp builds Game, which wires the scenes and runs
 * /gamess/begin.s, shows it and starts its thread; later calls do nothing, because the game resumes
 * from a pause by a key press (Game.tick).
 */
public class BeginMidlet extends MIDlet {

    /** True when hosted inside another program that drives the runner; a plain MIDlet is not. */
    public static boolean isEmbedded = false;
    /** When set, the game loop closes the music and stops the runner. */
    public static boolean yieldFlag = false;
    /** The pause flag: set by Game.onPause, cleared by a key press in Game.tick. */
    public static boolean paused = false;

    private static BeginMidlet instance;
    private static final Runner runner = new Runner();

    private Game game;

    /** The host's runner, started each frame in embedded mode. A plain MIDlet has nothing to run. */
    public static class Runner {
        public void start() {
        }

        public void stop() {
        }
    }

    public static Runner getRunner() {
        return runner;
    }

    public static MIDlet getInstance() {
        return instance;
    }

    protected void startApp() {
        if (game != null) {
            return;
        }
        instance = this;
        game = new Game();
        Display.getDisplay(this).setCurrent(game);
        game.startThread();
    }

    protected void pauseApp() {
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        Game.stopMusic(true);
    }

    /** Asks the phone to open the URL; with exit set, the game quits afterwards. */
    public static void openUrl(String url, boolean exit) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
        }
        if (exit) {
            quit();
        }
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
