/*
 * Saves and loads one byte record in an RMS record store. In mode 1, open copies the store's first
 * record into an input stream for the read methods. Any other mode makes open collect writes in
 * memory, and close then adds the bytes as the store's record or replaces the existing one. The
 * read and write methods only work after the matching open; close ends the session either way.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * One RMS record store used as a single record. open(name, 6) starts writing and close() stores
 * the written bytes; open(name, 1) loads the stored record for the read methods.
 */
public class Button {
    private String name;
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private DataInputStream in;

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** Mode 1 reads (false when the store is missing or empty), mode 6 writes. */
    public boolean open(String name, int mode) {
        this.name = name;
        in = null;
        out = null;
        // Only 1 selects reading; every other mode falls through to the write setup below.
        if (mode == 1) {
            try {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                try {
                    // A store that exists but holds no records counts as missing; the finally
                    // below still closes it.
                    if (rs.getNumRecords() == 0) {
                        return false;
                    }
                    in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId())));
                } finally {
                    // Being in the finally, this runs on the early return and when getRecord
                    // throws.
                    rs.closeRecordStore();
                }
                return true;
            } catch (Exception e) {
                // openRecordStore(name, false) throws when the store does not exist, so a missing
                // store ends here as false.
                return false;
            }
        }
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        return true;
    }

    public boolean hasRecord(String name, int mode) {
        // In read mode out is null, so the close below only drops the loaded record and writes
        // nothing.
        boolean found = open(name, mode);
        close();
        return found;
    }

    public void close() {
        if (out != null) {
            try {
                byte[] data = bytes.toByteArray();
                RecordStore rs = RecordStore.openRecordStore(name, true);
                // The first save adds the record; later saves overwrite the first record the
                // enumeration yields, so the store keeps a single record.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                // A failed save is only printed; the caller is not told.
                e.printStackTrace();
            }
        }
        // Both streams are cleared, so the next read or write needs a new open.
        out = null;
        in = null;
    }

    public void writeBool(boolean v) throws IOException {
        out.writeBoolean(v);
    }

    public void writeByte(int v) throws IOException {
        out.writeByte(v);
    }

    public void writeShort(int v) throws IOException {
        out.writeShort(v);
    }

    public void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    public void writeString(String v) throws IOException {
        // null is stored as an empty string, so readString returns "" for it, not null.
        out.writeUTF(v == null ? "" : v);
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public String readString() throws IOException {
        return in.readUTF();
    }
}
