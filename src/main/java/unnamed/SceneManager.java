package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The script host: the named command targets and the readers that are running. Game.tick steps
 * the readers through stepReaders.
 */
public class SceneManager {
    private static SceneManager instance = new SceneManager();

    private Hashtable targets = new Hashtable();

    private Vector readers = new Vector();

    public static SceneManager create() {
        instance = new SceneManager();
        return instance;
    }

    /**
     * Registers a target under a name used in scripts ("main", "map", ...). A later add under the
     * same name replaces the earlier target.
     */
    public void add(Callback target, String name) {
        targets.put(name, target);
    }

    static Callback find(String name) {
        return (Callback) instance.targets.get(name);
    }

    // Called by DataReader.runLabel; a reader is listed once.
    static void start(DataReader reader) {
        if (!instance.readers.contains(reader)) {
            instance.readers.addElement(reader);
        }
    }

    /**
     * Stops every running reader except keep.
     */
    public static void stopOthers(DataReader keep) {
        for (int i = instance.readers.size() - 1; i >= 0; i--) {
            DataReader reader = (DataReader) instance.readers.elementAt(i);
            if (reader != keep) {
                reader.running = false;
                instance.readers.removeElementAt(i);
            }
        }
    }

    /**
     * Runs each reader that is running and done until it parks, stops or ends. A reader parked
     * by a command resumes here once the scene holding it has set it done again.
     */
    public void stepReaders() {
        DataReader[] list = new DataReader[readers.size()];
        readers.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            if (list[i].running) {
                list[i].step();
            }
            if (!list[i].running) {
                readers.removeElement(list[i]);
            }
        }
    }
}
