package unnamed;

import java.util.Vector;

/**
 * A keyed text table: one record per line, columns separated by tabs, column 0 the key. Empty
 * lines and lines starting with '#' are skipped.
 */
public class ResourceDb {
    private Vector records = new Vector();

    public ResourceDb(String text) {
        int start = 0;
        while (text != null && start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector cols = new Vector();
            int from = 0;
            int tab;
            while ((tab = line.indexOf('\t', from)) >= 0) {
                cols.addElement(line.substring(from, tab));
                from = tab + 1;
            }
            cols.addElement(line.substring(from));
            String[] record = new String[cols.size()];
            cols.copyInto(record);
            records.addElement(record);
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

    /** Column col of every record, in file order ("" where a record is shorter). */
    public String[] getColumn(int col) {
        String[] column = new String[records.size()];
        for (int i = 0; i < column.length; i++) {
            String[] record = (String[]) records.elementAt(i);
            column[i] = col < record.length ? record[col] : "";
        }
        return column;
    }

    public void close() {
        records.removeAllElements();
    }
}
