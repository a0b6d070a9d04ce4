/*
 * Stand-in for a phone's MIDP 2.0 runtime (see README): only the members the game calls.
 * Each store keeps its records in one file in the folder named by the system property rms.dir
 * ("saves" under the working folder by default), so records outlive the program.
 */
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RecordStore {
    private final File file;
    private final Vector<byte[]> records = new Vector<byte[]>();

    private RecordStore(File file) {
        this.file = file;
    }

    /**
     * Each call builds a new object from the file, unlike MIDP, which returns the same object for
     * a store that is already open. A missing store gives IllegalStateException instead of
     * RecordStoreNotFoundException.
     */
    public static synchronized RecordStore openRecordStore(String name, boolean create) {
        File dir = new File(System.getProperty("rms.dir", "saves"));
        RecordStore rs = new RecordStore(new File(dir, name.replace('/', '_') + ".rms"));
        try {
            if (rs.file.exists()) {
                DataInputStream in = new DataInputStream(new FileInputStream(rs.file));
                try {
                    for (int n = in.readInt(); n > 0; n--) {
                        byte[] record = new byte[in.readInt()];
                        in.readFully(record);
                        rs.records.addElement(record);
                    }
                } finally {
                    in.close();
                }
            } else if (create) {
                dir.mkdirs();
                rs.write();
            } else {
                throw new IllegalStateException("no record store " + name);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        return rs;
    }

    private void write() throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(records.size());
            for (byte[] record : records) {
                out.writeInt(record.length);
                out.write(record);
            }
        } finally {
            out.close();
        }
    }

    public int getNumRecords() {
        return records.size();
    }

    /** Returns the new record's id; ids start at 1. */
    public int addRecord(byte[] data, int offset, int numBytes) throws IOException {
        byte[] record = new byte[numBytes];
        System.arraycopy(data, offset, record, 0, numBytes);
        records.addElement(record);
        write();
        return records.size();
    }

    public void setRecord(int recordId, byte[] data, int offset, int numBytes) throws IOException {
        byte[] record = new byte[numBytes];
        System.arraycopy(data, offset, record, 0, numBytes);
        records.setElementAt(record, recordId - 1);
        write();
    }

    public byte[] getRecord(int recordId) {
        // A record with no data gives an empty array in this stub, while MIDP returns null.
        return (byte[]) records.elementAt(recordId - 1).clone();
    }

    public void closeRecordStore() {
    }
}
