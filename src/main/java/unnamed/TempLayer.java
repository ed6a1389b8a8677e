package unnamed;

/**
 * The "temp" script target. It is never painted and handles no commands; its value is kept in
 * the event record and in the save slots.
 */
public class TempLayer implements Callback {
    public static short state;

    public void handleScript(DataReader reader, String command) {
    }
}
