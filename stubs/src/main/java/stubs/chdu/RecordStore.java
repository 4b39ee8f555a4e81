// Stand-in for the CHDU device (protected data store with the receipt printer behind it): its
// persistent record store. Transactions are kept per (type, id) and "others" records per read type,
// each as the list of every copy written, oldest first. Everything is appended to one log file in
// the data directory and replayed on start, so the store survives reconnects and restarts.
package stubs.chdu;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class RecordStore {
    /** Transaction type byte of print data (LPT). */
    public static final int LPT = '0';

    /** Read type of the generated SyncAndInfo record. */
    public static final int SYNC_AND_INFO = 0x34;

    private static final String FILE_NAME = "chdu-records.dat";
    private static final int KIND_TRANSACTION = 'T';
    private static final int KIND_OTHERS = 'O';
    private static final int KIND_CONTINUOUS = 'C';

    /** Ids are 6 directory digits and 8 transaction digits; they sort by those numbers. */
    static final Comparator<String> ID_ORDER = (a, b) -> {
        long[] x = idNumbers(a);
        long[] y = idNumbers(b);
        if (x != null && y != null) {
            int c = Long.compare(x[0], y[0]);
            return c != 0 ? c : Long.compare(x[1], y[1]);
        }
        return a.compareTo(b);
    };

    private final File file;
    private final Map<Integer, TreeMap<String, List<byte[]>>> transactions = new HashMap<>();
    private final Map<Integer, List<byte[]>> others = new HashMap<>();
    /** LPT ids whose newest copy is a continuous print still taking pieces. */
    private final Map<String, Boolean> openContinuous = new HashMap<>();
    private String lastTransactionId = "";
    private String lastPrintedTransactionId = "";
    private long transactionBytes;
    private long othersBytes;

    public RecordStore(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create data directory " + dir);
        }
        this.file = new File(dir, FILE_NAME);
        if (file.isFile()) {
            replay();
        }
    }

    static long[] idNumbers(String id) {
        String digits = id.replace(".", "");
        if (digits.length() < 7) {
            return null;
        }
        try {
            return new long[]{Long.parseLong(digits.substring(0, 6)), Long.parseLong(digits.substring(6))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The read type under which a record written with a 1C type is returned (write and read codes differ). */
    static int readTypeOfWrite(int writeType) {
        switch (writeType) {
            case 0x31: return 0x30; // Configuration
            case 0x33: return 0x31; // SFS_Keys
            case 0x34: return 0x32; // Indices
            case 0x35: return 0x33; // UserIdentificationData
            case 0x37: return 0x35; // ChduExpirationData
            default: return 0x100 | writeType; // Upgrade, displays, format: kept, not readable
        }
    }

    private void replay() throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            while (true) {
                int kind;
                try {
                    kind = in.readUnsignedByte();
                } catch (EOFException end) {
                    break;
                }
                int type;
                String id;
                boolean last;
                byte[] data;
                try {
                    type = in.readUnsignedShort();
                    id = in.readUTF();
                    last = in.readBoolean();
                    data = new byte[in.readInt()];
                    in.readFully(data);
                } catch (EOFException torn) {
                    // an entry cut short by a crash is dropped
                    break;
                }
                apply(kind, type, id, last, data);
            }
        }
    }

    private void append(int kind, int type, String id, boolean last, byte[] data) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true))) {
            out.writeByte(kind);
            out.writeShort(type);
            out.writeUTF(id);
            out.writeBoolean(last);
            out.writeInt(data.length);
            out.write(data);
        }
        apply(kind, type, id, last, data);
    }

    private void apply(int kind, int type, String id, boolean last, byte[] data) {
        if (kind == KIND_OTHERS) {
            others.computeIfAbsent(type, t -> new ArrayList<>()).add(data);
            othersBytes += data.length;
            return;
        }
        List<byte[]> copies = transactions.computeIfAbsent(type, t -> new TreeMap<>(ID_ORDER))
                .computeIfAbsent(id, i -> new ArrayList<>());
        if (kind == KIND_CONTINUOUS && openContinuous.containsKey(id) && !copies.isEmpty()) {
            byte[] open = copies.get(copies.size() - 1);
            byte[] joined = new byte[open.length + data.length];
            System.arraycopy(open, 0, joined, 0, open.length);
            System.arraycopy(data, 0, joined, open.length, data.length);
            copies.set(copies.size() - 1, joined);
        } else {
            copies.add(data);
        }
        if (kind == KIND_CONTINUOUS) {
            if (last) {
                openContinuous.remove(id);
            } else {
                openContinuous.put(id, Boolean.TRUE);
            }
        }
        transactionBytes += data.length;
        if (lastTransactionId.isEmpty() || ID_ORDER.compare(id, lastTransactionId) > 0) {
            lastTransactionId = id;
        }
        if (type == LPT && (lastPrintedTransactionId.isEmpty() || ID_ORDER.compare(id, lastPrintedTransactionId) > 0)) {
            lastPrintedTransactionId = id;
        }
    }

    public synchronized void writeTransaction(int type, String id, byte[] data) throws IOException {
        append(KIND_TRANSACTION, type, id, true, data);
    }

    /** One piece of a continuous print (1D): pieces join into one LPT copy until the last one. */
    public synchronized void writeContinuousPiece(String id, boolean last, byte[] data) throws IOException {
        append(KIND_CONTINUOUS, LPT, id, last, data);
    }

    public synchronized void writeOthers(int writeType, byte[] data) throws IOException {
        append(KIND_OTHERS, readTypeOfWrite(writeType), "", true, data);
    }

    private List<byte[]> copiesOf(int type, String id) {
        TreeMap<String, List<byte[]>> byId = transactions.get(type);
        return byId == null ? null : byId.get(id);
    }

    /** Newest copy, or null when nothing is stored under that type and id. */
    public synchronized byte[] readTransaction(int type, String id) {
        List<byte[]> copies = copiesOf(type, id);
        return copies == null || copies.isEmpty() ? null : copies.get(copies.size() - 1);
    }

    public synchronized int transactionCopies(int type, String id) {
        List<byte[]> copies = copiesOf(type, id);
        return copies == null ? 0 : copies.size();
    }

    /** Copy number n counted from 0 (the first written), or null. */
    public synchronized byte[] readTransactionCopy(int type, String id, int n) {
        List<byte[]> copies = copiesOf(type, id);
        return copies == null || n < 0 || n >= copies.size() ? null : copies.get(n);
    }

    /** The highest stored id of that type not above the given one, or null. */
    public synchronized String closestTransactionId(int type, String id) {
        TreeMap<String, List<byte[]>> byId = transactions.get(type);
        return byId == null ? null : byId.floorKey(id);
    }

    public synchronized byte[] readOthers(int readType) {
        List<byte[]> copies = others.get(readType);
        return copies == null || copies.isEmpty() ? null : copies.get(copies.size() - 1);
    }

    public synchronized int othersCopies(int readType) {
        List<byte[]> copies = others.get(readType);
        return copies == null ? 0 : copies.size();
    }

    public synchronized byte[] readOthersCopy(int readType, int n) {
        List<byte[]> copies = others.get(readType);
        return copies == null || n < 0 || n >= copies.size() ? null : copies.get(n);
    }

    public synchronized String getLastTransactionId() {
        return lastTransactionId;
    }

    public synchronized String getLastPrintedTransactionId() {
        return lastPrintedTransactionId;
    }

    public synchronized long getTransactionBytes() {
        return transactionBytes;
    }

    public synchronized long getOthersBytes() {
        return othersBytes;
    }
}
