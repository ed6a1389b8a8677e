package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.BeforeClass;
import org.junit.Test;

import basic.BeginMidlet;

/**
 * "No" at the music prompt (Emulator.toMainMenu, which every test starts with, checks the way
 * from begin.s through "yes" to the main menu), and pausing: Game.hideNotify (also reached from
 * BeginMidlet.pauseApp when the emulator is minimised) shows the pause dialog and stops the music;
 * a key resumes only after six ticks, and a script that waited on a cue runs on.
 */
public class StartTest {

    @BeforeClass
    public static void host() {
        Emulator.start();
    }

    @Test
    public void noAtTheMusicPromptMutesAndStillReachesTheMenu() {
        Game game = new Game();
        Emulator.frames(game, 80);
        Emulator.press(game, RSK);
        assertEquals("no sets volume 0", 0, Game.volume);
        Emulator.frames(game, 10);
        assertEquals("press-a-key screen", 1, menu("getState"));
    }

    @Test
    public void pauseShowsTheDialogStopsTheMusicAndAKeyResumesAfterSixTicks() {
        Game game = Emulator.toMainMenu();
        assertTrue(((Boolean) field(Game.class, null, "musicPending")).booleanValue());
        Emulator.script("main.toCue(\"等一下\")\nmap.setLabel(15, 1)");
        Emulator.frames(game, 1);
        assertEquals("waits on its cue", 0, GameScene.getLabel(15));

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
        assertEquals("the key that resumed does not reach the menu", 1, menu("getState"));
        assertEquals("the script that waited on a cue runs on", 1, GameScene.getLabel(15));
    }
}
