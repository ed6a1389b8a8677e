package unnamed;

import java.util.Vector;

/**
 * A keyed text table: one record per line, columns separated by tabs, column 0 the key. Empty
 * lines and lines starting with '#' are skipped.
 */
public class ResourceDb {
    private Vector records = new Vector();

    public ResourceDb(String text) {
        String[] lines = Collision.split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            records.addElement(Collision.split(line, '\t'));
        }
    }

    /** The record whose column 0 equals key, or null. */
    public String[] getRecord(String key) {
        for (int i = 0; i < records.size(); i++) {
            String[] record = (String[]) records.elementAt(i);
            if (record[0].equals(key)) {
                return record;
            }
        }
        return null;
    }

    /** Column col of every record, in file order. */
    public String[] getColumn(int col) {
        String[] column = new String[records.size()];
        for (int i = 0; i < column.length; i++) {
            column[i] = ((String[]) records.elementAt(i))[col];
        }
        return column;
    }

    public void close() {
        records.removeAllElements();
    }
}
