package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The tile map of the current level and the view on it. Tiles are 16 px. A map is the text
 * resource /map/NAME.txt, one entry per line ("//" starts a comment line):
 *   size COLUMNS ROWS
 *   layer              then ROWS lines of COLUMNS cell characters (see MapCell; ' ' = no cell)
 *   marker X Y SCRIPT  step-on trigger at tile (X, Y)
 *   object TYPE PARAM X Y DATA EXTRA   handed to GameScene.addScriptObject (X, Y in pixels)
 *   start SCRIPT       run at label "main" when the map is entered as a new map
 * load reads the text; loadStep(0..4) then take size, layers, markers, objects and start.
 */
public class GameMap {
    public static boolean allowFlyOver;
    public static GameMap current;
    // shake offsets added when drawing
    public int offsetX;
    public int offsetY;
    public short pixelWidth;
    public short pixelHeight;
    private GameScene scene;
    private String[] lines;
    private int columns;
    private int rows;
    private Vector layers = new Vector();
    private Marker[] markers;
    private int x;
    private int y;
    private int viewWidth;
    private int viewHeight;
    // tint: 0 none, 1 night, 2 dusk, 3 grey
    private int mode;

    public void setScene(GameScene scene) {
        this.scene = scene;
    }

    public void load(String name) {
        String text = ResourceLoader.readText("/map/" + name + ".txt");
        lines = Collision.split(text == null ? "" : text, '\n');
    }

    public void loadStep(int step) {
        Vector found = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] words = Collision.split(lines[i], ' ');
            if (step == 0 && words[0].equals("size")) {
                columns = Integer.parseInt(words[1]);
                rows = Integer.parseInt(words[2]);
                pixelWidth = (short) (columns * 16);
                pixelHeight = (short) (rows * 16);
            } else if (step == 1 && words[0].equals("layer")) {
                MapCell[][] cells = new MapCell[rows][columns];
                for (int r = 0; r < rows && i + 1 < lines.length; r++) {
                    String row = lines[++i];
                    for (int c = 0; c < columns && c < row.length(); c++) {
                        if (row.charAt(c) != ' ') {
                            cells[r][c] = new MapCell(row.charAt(c));
                        }
                    }
                }
                layers.addElement(cells);
            } else if (step == 2 && words[0].equals("marker")) {
                found.addElement(new Marker(Integer.parseInt(words[1]), Integer.parseInt(words[2]), words[3]));
            } else if (step == 3 && words[0].equals("object")) {
                scene.addScriptObject(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                        Integer.parseInt(words[4]), words[5], Integer.parseInt(words[6]));
            } else if (step == 4 && words[0].equals("start") && scene.mode == 1) {
                DataReader reader = ResourceLoader.loadScript(words[1]);
                if (reader != null) {
                    reader.runLabel("main");
                }
            }
        }
        if (step == 2 && found.size() > 0) {
            markers = new Marker[found.size()];
            found.copyInto(markers);
        }
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void release() {
        layers.removeAllElements();
        markers = null;
        lines = null;
        scene = null;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int layerCount() {
        return layers.size();
    }

    public MapCell cellAt(int layer, int tileX, int tileY) {
        return ((MapCell[][]) layers.elementAt(layer))[tileY][tileX];
    }

    public Marker[] getMarkers() {
        return markers;
    }

    // world pixel at the top-left of the screen
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void scrollBy(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void scrollTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        int left = Math.max(0, (x - offsetX) / 16);
        int top = Math.max(0, (y - offsetY) / 16);
        int right = Math.min(columns - 1, (x - offsetX + viewWidth) / 16);
        int bottom = Math.min(rows - 1, (y - offsetY + viewHeight) / 16);
        for (int l = 0; l < layers.size(); l++) {
            MapCell[][] cells = (MapCell[][]) layers.elementAt(l);
            for (int r = top; r <= bottom; r++) {
                for (int c = left; c <= right; c++) {
                    if (cells[r][c] != null) {
                        g.setColor(tint(cells[r][c].getColor()));
                        g.fillRect(c * 16 - x + offsetX, r * 16 - y + offsetY, 16, 16);
                    }
                }
            }
        }
    }

    private int tint(int color) {
        int r = color >> 16 & 0xff;
        int g = color >> 8 & 0xff;
        int b = color & 0xff;
        switch (mode) {
        case 1:
            return (r / 3) << 16 | (g / 3) << 8 | Math.min(255, b / 2 + 40);
        case 2:
            return Math.min(255, r + 50) << 16 | (g * 3 / 4) << 8 | b / 2;
        case 3:
            int grey = (r + g + b) / 3;
            return grey << 16 | grey << 8 | grey;
        default:
            return color;
        }
    }
}
