/*
 * Splits the text into lines once, at construction, and keeps each trimmed key with its trimmed
 * value; getInt then looks keys up in that table.
 */
package unnamed;

import java.util.Hashtable;

/**
 * /config.ini: one "key=value" per line; lines without '=' are skipped.
 */
public class ConfigReader {
    private Hashtable values = new Hashtable();

    public ConfigReader(String text) {
        String[] lines = Collision.split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int eq = line.indexOf('=');
            // eq > 0 also skips lines that start with '=', since they have no key; a repeated key
            // keeps its last value.
            if (eq > 0) {
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    public int getInt(String key, int def) {
        String value = (String) values.get(key);
        // A value that is not a whole number makes Integer.parseInt throw instead of returning
        // def.
        return value == null ? def : Integer.parseInt(value);
    }
}
