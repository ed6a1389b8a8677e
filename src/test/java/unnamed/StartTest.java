package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.BeforeClass;
import org.junit.Test;

import basic.BeginMidlet;

/**
 * The start from begin.s to the main menu, and pausing: Game.hideNotify (also reached from
 * BeginMidlet.pauseApp when the emulator is minimised) shows the pause dialog and stops the music;
 * a key resumes only after six ticks.
 */
public class StartTest {

    @BeforeClass
    public static void host() {
        Emulator.start();
    }

    /** What the menu script reads with menu.getState: 1 press-a-key, 2 the items. */
    static int menuState() {
        DataReader r = new DataReader("test", "");
        SceneManager.find("menu").handleScript(r, "getState");
        return r.readInt();
    }

    @Test
    public void logosThenMusicPromptThenMainMenu() {
        Game game = new Game();
        Emulator.frames(game, 10);
        assertEquals("the image logo of begin.s", 1, splashState());
        Emulator.frames(game, 70);
        assertEquals("the music prompt", 3, splashState());
        Emulator.press(game, LSK);
        assertEquals("yes sets volume 60", 60, Game.volume);
        Emulator.frames(game, 10);
        assertEquals("/music/menu.mid", Game.musicName);
        assertEquals("press-a-key screen", 1, menuState());
        Emulator.press(game, FIRE);
        assertEquals("the items", 2, menuState());
    }

    @Test
    public void noAtTheMusicPromptMutesAndStillReachesTheMenu() {
        Game game = new Game();
        Emulator.frames(game, 80);
        Emulator.press(game, RSK);
        assertEquals("no sets volume 0", 0, Game.volume);
        Emulator.frames(game, 10);
        assertEquals("press-a-key screen", 1, menuState());
    }

    static int splashState() {
        return ((Byte) field(SplashScreen.class, null, "state")).intValue();
    }

    @Test
    public void pauseShowsTheDialogStopsTheMusicAndAKeyResumesAfterSixTicks() {
        Game game = Emulator.toMainMenu();
        assertTrue(((Boolean) field(Game.class, null, "musicPending")).booleanValue());

        game.hideNotify();
        assertTrue(BeginMidlet.paused);
        assertEquals("暂停", Game.dialogQueue.elementAt(0));
        assertFalse("music stopped", ((Boolean) field(Game.class, null, "musicPending")).booleanValue());
        Emulator.frames(game, 1);
        Emulator.press(game, FIRE);
        assertTrue("too early to resume", BeginMidlet.paused);
        Emulator.frames(game, 5);
        Emulator.press(game, FIRE);
        assertFalse(BeginMidlet.paused);
        assertFalse(Game.dialogActive);
        Emulator.frames(game, 10);
        assertEquals("the key that resumed does not reach the menu", 1, menuState());
    }
}
