/*
 * Checks drawing through ResourceLoader's queue: draw calls carry a layer number and are only
 * recorded, then paintQueued paints them in layer order onto the Graphics it is given and empties
 * the queue. Each test queues its calls, paints them onto the black 240x320 image from black(),
 * and reads single pixels with px. Clipping, translucent fills, wrapped and scrolled text from
 * Collision, and the main menu with a dialog painted by Emulator's frames are checked the same
 * way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drawing as the screens use it: the layered draw queue and its clips, wrapped text, and the
 * main menu with a dialog painted by the real game.
 */
public class DrawTest {

    @BeforeClass
    public static void host() {
        // The emulator host must run before any Image, Font or Game can be built.
        Emulator.start();
        new Game();
    }

    /**
     * A black canvas, so any pixel painted by the queue reads as non-zero.
     */
    static Image black() {
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        return img;
    }

    /**
     * Reads one pixel and masks off alpha, so results compare against plain 0xRRGGBB values.
     */
    static int px(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /**
     * The colour expected where that art is painted, taken from its top-left pixel.
     */
    static int colour(Image art) {
        return px(art, 0, 0);
    }

    /** World sprites sort by foot y, the UI (2000) covers them, 2001 covers the UI; equal layers keep call order. */
    @Test
    public void queuePaintsInLayerOrder() {
        Effect front = ResourceLoader.loadSprite("/enemy1.sprite", "/enemy1.png");
        Effect back = ResourceLoader.loadSprite("/actor1", "actor1");
        // Front is queued first but has the lower foot y (110 against 100), so sorting by foot y,
        // not call order, must put back behind it.
        front.draw(100, 110);
        back.draw(100, 100);
        ResourceLoader.fillRect((byte) 1, 0, 0, 240, 40, true, 0, 0x00FF00, 2000);
        ResourceLoader.fillRect((byte) 1, 0, 0, 20, 20, true, 0, 0xFF00FF, 2001);
        // Queued after both UI rectangles, yet layer 1 paints beneath them; at (200,200) nothing
        // else covers it.
        ResourceLoader.fillRect((byte) 1, 0, 0, 240, 320, true, 0, 0x0000FF, 1);
        // Same layer as the magenta box and overlapping it on x 10-20, so being queued later is
        // what makes (15,5) yellow.
        ResourceLoader.fillRect((byte) 1, 10, 0, 20, 20, true, 0, 0xFFFF00, 2001);
        Image img = black();
        ResourceLoader.paintQueued(img.getGraphics());
        assertEquals(colour(ResourceLoader.loadImage("/enemy1.png")), px(img, 100, 80));
        assertEquals(colour(ResourceLoader.loadImage("/actor1.png")), px(img, 100, 55));
        assertEquals(0x00FF00, px(img, 100, 30));
        assertEquals(0xFF00FF, px(img, 5, 5));
        assertEquals(0xFFFF00, px(img, 15, 5));
        assertEquals(0x0000FF, px(img, 200, 200));
        Image next = black();
        // Nothing was queued since the first paint, so a painted pixel here would mean the queue
        // kept its calls.
        ResourceLoader.paintQueued(next.getGraphics());
        assertEquals("the queue is emptied by a paint", 0, px(next, 200, 200));
    }

    /** Calls between setClip and resetClip, and clipped text, stay inside their rectangle; translucent boxes blend, even off the screen edge. */
    @Test
    public void clipLimitsQueuedCalls() {
        ResourceLoader.setClip(10, 10, 20, 20);
        ResourceLoader.fillRect((byte) 1, 0, 0, 240, 320, true, 0, 0xFFFFFF, 2000);
        // Half-alpha red crossing the clip edge: inside it blends over the white fill, outside it
        // must leave black.
        ResourceLoader.fillRect((byte) 8, -1, 20, 242, 40, true, 0, 0x80FF0000, 2000);
        ResourceLoader.resetClip();
        MenuCanvas.drawBox(-1, 290, 242, 40, 0xFFFFFF);
        // Starts at x -1 and runs past x 240, so the blend has to cope with a box beyond the
        // screen edge.
        ResourceLoader.fillRect((byte) 8, -1, 200, 242, 40, true, 0, 0x80FF0000, 2000);
        ResourceLoader.drawStringClipped("WWWWWWWWWWWWWWWW", 0, 100, 0, 100, 12, 20, 20, 0xFFFFFF, 2000);
        Image img = black();
        ResourceLoader.paintQueued(img.getGraphics());
        assertEquals(0xFFFFFF, px(img, 15, 15));
        assertEquals(0, px(img, 5, 5));
        assertEquals(0, px(img, 35, 15));
        int blended = px(img, 20, 25);
        // Full red over white at half alpha: red stays 0xFF while blue sits near the middle.
        assertTrue(Integer.toHexString(blended), blended >> 16 == 0xFF && (blended & 0xFF) > 0x40 && (blended & 0xFF) < 0xC0);
        assertEquals("nothing of the clipped box outside the clip", 0, px(img, 100, 30));
        int tint = px(img, 100, 210);
        // The same red over black gives a mid red with no green or blue.
        assertTrue(Integer.toHexString(tint), tint >> 16 > 0x40 && tint >> 16 < 0xC0 && (tint & 0xFFFF) == 0);
        boolean inside = false;
        // Columns 0-11 must hold some text and columns 12-23 none, so the string stops at its
        // 12-pixel clip.
        for (int x = 0; x < 12; x++) {
            for (int y = 100; y < 120; y++) {
                inside |= px(img, x, y) != 0;
                assertEquals(0, px(img, x + 12, y));
            }
        }
        assertTrue(inside);
    }

    /** Lines fit the width, "/n" breaks a line, nothing is lost; the scroll state follows the wrapped text. */
    @Test
    public void textWrapsToWidth() {
        String text = "方向键或2/4/6/8键移动/n确定键或5键攻击、对话，这一行很长很长很长很长，一直写到需要换行为止";
        Vector lines = new Vector();
        Collision.wrapText(text, Game.font, 170, 170, lines);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, Game.font.stringWidth(line) <= 170);
            all.append(line);
        }
        assertEquals("方向键或2/4/6/8键移动", lines.elementAt(0));
        assertTrue(lines.size() >= 3);
        // Characters 14 and 15 are the "/n" marker, so joining the lines gives the text without
        // it.
        assertEquals(text.substring(0, 14) + text.substring(16), all.toString());

        int lh = Game.fontHeight + 1;
        // A box three line heights tall, so exactly three lines are visible.
        Collision.drawWrapped(text + text + text, 0, 0, 100, 3 * lh, 20, 0xFFFFFF, true, 2000);
        assertEquals(3, Collision.visibleLines());
        assertEquals(Collision.lineCount * lh, Collision.textHeight);
        // scrollBy(-1) moves one line further down; the loop stops on the last full page and one
        // extra step tries to pass it.
        while (Collision.scrollLine() < Collision.lineCount - Collision.visibleLines()) {
            Collision.scrollBy(-1);
        }
        Collision.scrollBy(-1);
        Collision.drawWrapped(text + text + text, 0, 0, 100, 3 * lh, 20, 0xFFFFFF, false, 2000);
        // Redrawing clamps the overshoot back to the last three lines.
        assertEquals("the last lines stay in view", Collision.lineCount - 3, Collision.scrollLine());
        Collision.scrollBy(100);
        // A large upward scroll clamps at the first line.
        assertEquals(0, Collision.scrollLine());
        // Paints away this test's queued text so it cannot show in a later test's image.
        ResourceLoader.paintQueued(black().getGraphics());
    }

    /** The start to the main menu: background, button bar and item show; a dialog over it shows its box, text and "next" arrow. */
    @Test
    public void mainMenuAndDialogPaint() {
        Game game = Emulator.toMainMenu();
        Emulator.press(game, FIRE);
        Image img = Emulator.frames(game, 5);
        assertEquals(colour(ResourceLoader.loadImage(153)), px(img, 120, 100));
        assertEquals(colour(ResourceLoader.loadImage(204)), px(img, 60, 310));
        assertEquals(colour(ResourceLoader.loadImage("/mainmenu.png")), px(img, 120, 290));

        Game.addDialog("一段对话", 0, 0);
        img = Emulator.frames(game, 1);
        assertEquals(0xFFFFFF, px(img, 32, 140));
        assertEquals(colour(ResourceLoader.loadImage("/ui/next.png")), px(img, 203, 140 + Game.fontHeight));
        boolean text = false;
        for (int x = 90; x < 150; x++) {
            for (int y = 141; y < 141 + Game.fontHeight; y++) {
                text |= px(img, x, y) >> 16 > 0x80;
            }
        }
        assertTrue(text);
        // a colored cue, then a hint queued behind it: each entry paints as its own kind, whatever
        // was queued last
        Emulator.script("main.toColorCue(\"彩色\", 2000, 500)");
        Emulator.frames(game, 1);
        Game.addDialog("提示", 0, 0);
        Emulator.frames(game, 1);
        Game.nextDialog();
        Emulator.frames(game, 1);
        assertEquals(6, Game.dialogQueue.size());
        // Dialog state is static and outlives this Game, so the queue is closed before other tests
        // run.
        while (Game.dialogActive) {
            Game.nextDialog();
        }
    }
}
