package unnamed;

import java.util.Hashtable;

/**
 * /config.ini: one "key=value" per line; lines without '=' and lines starting with '#' are
 * skipped.
 */
public class ConfigReader {
    private Hashtable values = new Hashtable();

    public ConfigReader(String text) {
        int start = 0;
        while (text != null && start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#")) {
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            start = end + 1;
        }
    }

    public int getInt(String key, int def) {
        String value = (String) values.get(key);
        return value == null ? def : Integer.parseInt(value);
    }
}
