package unnamed;

/**
 * A named script target registered with SceneManager.add. The interpreter pushes a command's
 * arguments on the reader's stack, then calls this; unknown commands are ignored.
 */
public interface Callback {
    void handleScript(DataReader reader, String command);
}
