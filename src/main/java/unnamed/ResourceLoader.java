/*
 * Keeps three caches keyed by normalised path: images (failed loads included), parsed sprite
 * prototypes, and raw script text. Every queued draw call becomes an int[] entry inserted into one
 * Vector kept sorted by layer, carrying the clip that was current when it was called. paintQueued
 * replays the entries against a real Graphics, resets the clip around each one, and leaves the
 * queue empty for the next frame. drawImage(Graphics, ...) skips the queue and paints at once,
 * using a per-fade pixel copy held in fadePixels.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resource cache plus the layered draw queue. Draw calls without a Graphics are queued with a
 * layer (z key) and the clip set at that moment; paintQueued paints them in layer order (stable,
 * so equal layers keep call order) and empties the queue. Images by id live at /img/<id>.png.
 */
public class ResourceLoader {
    /**
     * These kind codes sit at index 0 of every queued int[]; paintQueued's switch treats any value
     * other than IMAGE, RECT or LINE as text.
     */
    private static final int IMAGE = 0, RECT = 1, LINE = 2, TEXT = 3;
    /**
     * Stored in place of an image whose createImage failed, so later lookups of that path return
     * null without trying to load it again.
     */
    private static final Object MISSING = new Object();
    private static Hashtable images = new Hashtable();
    private static Hashtable sprites = new Hashtable();
    private static Hashtable scripts = new Hashtable();
    // queued entries: Object[]{int[] {kind, layer, args...}, Image or String, int[] clip or null}
    private static Vector queue = new Vector();
    /**
     * Each queued call copies this reference at call time; null means the entry is painted with
     * the full screen as its clip.
     */
    private static int[] clip;
    /** ARGB pixels of the image being faded by drawImage(Graphics, ...); null between fades. */
    public static int[] fadePixels;

    public static String readText(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // The loop ends at the first read that returns 0 or -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static DataReader loadScript(String path) {
        // Only the text is cached; each call builds a new DataReader from it, so two callers never
        // share reading state.
        String text = (String) scripts.get(path);
        if (text == null) {
            text = readText(path);
            // A missing script is not cached, so a later call looks for it again.
            if (text == null) {
                return null;
            }
            scripts.put(path, text);
        }
        return new DataReader(path, text);
    }

    public static ConfigReader openConfig(String path) {
        // Unlike openDb, a null text from a missing file is passed straight to ConfigReader.
        return new ConfigReader(readText(path));
    }

    public static ResourceDb openDb(String path) {
        String text = readText(path);
        return text == null ? null : new ResourceDb(text);
    }

    // ---- images ----

    public static Image loadImage(int id) {
        return loadImage("/img/" + id + ".png");
    }

    public static Image loadImage(String path) {
        Object img = images.get(path);
        // Both real images and MISSING are cached, so unloadImage or releaseAll is needed before a
        // failed path is retried.
        if (img == null) {
            try {
                img = Image.createImage(path);
            } catch (Exception e) {
                img = MISSING;
            }
            images.put(path, img);
        }
        return img == MISSING ? null : (Image) img;
    }

    /** Id of the current map's ring frame image (counted from 115 by mistLevel, as drawRing does). */
    public static int currentImageId() {
        return 115 + GameScene.mistLevel;
    }

    public static void unloadImage(int id) {
        // The key must be built exactly as in loadImage(int), or nothing is removed.
        images.remove("/img/" + id + ".png");
    }

    public static int getImageWidth(int id) {
        Image img = loadImage(id);
        return img == null ? 0 : img.getWidth();
    }

    public static int getImageHeight(int id) {
        Image img = loadImage(id);
        return img == null ? 0 : img.getHeight();
    }

    /** Drops every cached image. */
    public static void releaseAll() {
        images.clear();
    }

    /** Drops the images and the pending draw queue; callers drop the sprites and scripts themselves. */
    public static void clearAll() {
        releaseAll();
        queue.removeAllElements();
        // Clearing the clip means draws queued after this start unclipped.
        clip = null;
    }

    public static void clearSprites() {
        sprites.clear();
    }

    public static void clearScripts() {
        scripts.clear();
    }

    // ---- sprites ----

    private static String normalise(String name, String ext) {
        // Gives one cache key per resource: "npc/a.sprite" and "/npc/a" both become "/npc/a".
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        return name.endsWith(ext) ? name.substring(0, name.length() - ext.length()) : name;
    }

    public static Effect loadSprite(String sprite, String image) {
        String name = normalise(sprite, ".sprite");
        Effect proto = (Effect) sprites.get(name);
        if (proto == null) {
            // The sprite file is parsed once per name; later calls only build a new Effect on the
            // shared prototype with their own image.
            proto = new Effect(name, readText(name + ".sprite"));
            sprites.put(name, proto);
        }
        return new Effect(proto, normalise(image, ".png") + ".png");
    }

    /** The flags pick the palette the sprite starts with. */
    public static Effect loadSprite(String sprite, String image, int flags) {
        Effect e = loadSprite(sprite, image);
        e.setPalette(flags);
        return e;
    }

    /** A separate copy of a loaded sprite, with the same animation and image. */
    public static Effect copySprite(Effect src) {
        Effect e = new Effect(src, src.imageName);
        e.setPalette(src.getPaletteIndex());
        return e;
    }

    public static Object getSprite(String name) {
        return sprites.get(normalise(name, ".sprite"));
    }

    public static void unload(Object sprite) {
        if (sprite != null) {
            // Removes the prototype under the copy's sheetName, so the next loadSprite of that
            // name parses the file again.
            unloadSprite(((Effect) sprite).sheetName);
        }
    }

    public static void unloadSprite(String name) {
        sprites.remove(normalise(name, ".sprite"));
    }

    // ---- queued drawing ----

    private static void add(int[] args, Object ref, int[] entryClip) {
        int i = queue.size();
        // Walks back from the end past every entry with a higher layer. With layers [1000, 2000,
        // 2000], a new 2000 goes in at index 3 and a new 1500 at index 1.
        while (i > 0 && ((int[]) ((Object[]) queue.elementAt(i - 1))[0])[1] > args[1]) {
            i--;
        }
        queue.insertElementAt(new Object[]{args, ref, entryClip}, i);
    }

    /** Queues the region (sx, sy, w, h) of img, trimmed to the image, at (x, y). */
    static void drawImageRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor, int transform, int layer) {
        if (img == null) {
            return;
        }
        // Trims the region at the image's right and bottom edges: sx 10, w 50 on a 40-wide image
        // gives w 30. A negative sx or sy is not trimmed but rejected below.
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w > 0 && h > 0 && sx >= 0 && sy >= 0) {
            // Anchor 0 becomes 20 (TOP | LEFT). Indices 4 to 9 hold source x, y, w, h, anchor and
            // transform, in the order paintQueued hands them to Graphics.drawRegion.
            add(new int[]{IMAGE, layer, x, y, sx, sy, w, h, anchor == 0 ? 20 : anchor, transform}, img, clip);
        }
    }

    public static void drawSprite(int id, int x, int y, int anchor) {
        drawSpriteOnLayer(id, x, y, anchor, 0, 2000);
    }

    public static void drawSpriteOnLayer(int id, int x, int y, int anchor, int transform, int layer) {
        Image img = loadImage(id);
        if (img != null) {
            drawImageRegion(img, x, y, 0, 0, img.getWidth(), img.getHeight(), anchor, transform, layer);
        }
    }

    public static void drawRegion(int id, int x, int y, int sx, int sy, int w, int h, int anchor) {
        drawRegionOnLayer(id, x, y, sx, sy, w, h, anchor, 0, 2000);
    }

    public static void drawRegionOnLayer(int id, int x, int y, int sx, int sy, int w, int h, int anchor, int transform, int layer) {
        drawImageRegion(loadImage(id), x, y, sx, sy, w, h, anchor, transform, layer);
    }

    /** Kind 1: opaque 0xRRGGBB; kind 8: translucent 0xAARRGGBB. Outline when not filled. */
    public static void fillRect(byte kind, int x, int y, int w, int h, boolean filled, int anchor, int color, int layer) {
        // Rectangles have no anchor in Graphics, so the position is turned into a top-left corner
        // here: w 20 with HCENTER at x 100 starts at 90.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        add(new int[]{RECT, layer, x, y, w, h, filled ? 1 : 0, kind, color}, null, clip);
    }

    public static void drawLine(int x1, int y1, int x2, int y2, int stroke, int color, int layer) {
        add(new int[]{LINE, layer, x1, y1, x2, y2, stroke, color}, null, clip);
    }

    public static void drawString(String s, int x, int y, int anchor, int color, int layer) {
        add(new int[]{TEXT, layer, x, y, anchor, color}, s, clip);
    }

    public static void drawStringClipped(String s, int x, int y, int cx, int cy, int cw, int ch, int anchor, int color, int layer) {
        // This entry uses its own clip box, not the one set by setClip.
        add(new int[]{TEXT, layer, x, y, anchor, color}, s, new int[]{cx, cy, cw, ch});
    }

    public static void setClip(int x, int y, int w, int h) {
        clip = new int[]{x, y, w, h};
    }

    public static void resetClip() {
        clip = null;
    }

    /** Paints the queued calls in layer order, then empties the queue. */
    public static void paintQueued(Graphics g) {
        for (int i = 0; i < queue.size(); i++) {
            Object[] entry = (Object[]) queue.elementAt(i);
            int[] a = (int[]) entry[0];
            int[] c = (int[]) entry[2];
            if (c != null) {
                g.setClip(c[0], c[1], c[2], c[3]);
            } else {
                // Entries without a clip are reset to the full screen, so the previous entry's
                // clip does not carry over.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            }
            switch (a[0]) {
            case IMAGE:
                g.drawRegion((Image) entry[1], a[4], a[5], a[6], a[7], a[9], a[2], a[3], a[8]);
                break;
            case RECT:
                // Kind 8 goes through fillAlpha for translucency; every other kind is painted
                // opaque with the low 24 bits of the colour.
                if (a[7] == 8) {
                    fillAlpha(g, a[2], a[3], a[4], a[5], a[6] == 1, a[8]);
                } else {
                    g.setColor(a[8]);
                    if (a[6] == 1) {
                        g.fillRect(a[2], a[3], a[4], a[5]);
                    } else {
                        // drawRect covers width + 1 pixels, so 1 is taken off to outline exactly w
                        // by h.
                        g.drawRect(a[2], a[3], a[4] - 1, a[5] - 1);
                    }
                }
                break;
            case LINE:
                g.setColor(a[7]);
                g.setStrokeStyle(a[6]);
                g.drawLine(a[2], a[3], a[4], a[5]);
                // Restores a solid stroke so later lines and rectangles are not dotted.
                g.setStrokeStyle(Graphics.SOLID);
                break;
            default:
                int anchor = a[4] == 0 ? 20 : a[4];
                int y = a[3];
                // VCENTER is not a legal anchor for drawString, so it is swapped for TOP and y is
                // moved up half a line: with font height 12, y 50 becomes 44.
                if ((anchor & Graphics.VCENTER) != 0) {
                    anchor = anchor - Graphics.VCENTER + Graphics.TOP;
                    y -= Game.fontHeight / 2;
                }
                g.setFont(Game.font);
                g.setColor(a[5]);
                g.drawString((String) entry[1], a[2], y, anchor);
            }
        }
        // The full-screen clip is left in place for drawing done after the queue.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        queue.removeAllElements();
    }

    private static void fillAlpha(Graphics g, int x, int y, int w, int h, boolean filled, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The pixel buffer and image are built anew on every call.
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // In outline mode only the first row, last row, first column and last column are set.
            // For w 4, h 3 that is indices 0 to 3, 8 to 11, 4 and 7; indices 5 and 6 stay 0 and
            // are transparent.
            if (filled || i < w || i >= px.length - w || i % w == 0 || i % w == w - 1) {
                px[i] = argb;
            }
        }
        // drawImage keeps the clip and blends; drawRGB does neither on every device
        g.drawImage(Image.createRGBImage(px, w, h, true), x, y, 20);
    }

    /** Draws at once: the region of img, blended in by fade (0 = clear, 1500 = opaque). */
    public static void drawImage(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int fade) {
        if (img == null) {
            return;
        }
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w <= 0 || h <= 0) {
            return;
        }
        // The pixels are read from img only when fadePixels is null or of a different size, so it
        // must be set to null before fading another image of the same size.
        if (fadePixels == null || fadePixels.length != w * h) {
            fadePixels = new int[w * h];
            img.getRGB(fadePixels, 0, w, sx, sy, w, h);
        }
        // Maps fade 0..1500 onto alpha 0..255 and clamps values outside that range: fade 750 gives
        // 127, so the alpha is 0x7F000000.
        int alpha = Math.max(0, Math.min(255, fade * 255 / 1500)) << 24;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // Keeps each pixel's RGB and replaces its own alpha with the fade alpha.
            px[i] = alpha | (fadePixels[i] & 0xFFFFFF);
        }
        g.drawImage(Image.createRGBImage(px, w, h, true), x, y, 20);
    }
}
