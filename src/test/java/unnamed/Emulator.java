package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Test host: starts MicroEmulator headless once, with this empty MIDlet, so that Canvas, Image,
 * Font and record stores work; tests then build Game themselves and step its frames by hand
 * (tick, then paint), as the game thread does.
 */
public class Emulator extends MIDlet {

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
