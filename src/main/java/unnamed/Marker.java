package unnamed;

/** A map trigger tile: stepping on it runs the script's label "main". */
public class Marker {
    private int tileX;
    private int tileY;
    private String script;

    public Marker(int tileX, int tileY, String script) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.script = script;
    }

    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        return tileY;
    }

    public String getScript() {
        return script;
    }
}
