/*
 * Unpacks a ZIP stream into two in-memory buffers: one for entries ending in .sig and one for
 * entries ending in .bin. Callers then read each buffer back as a fresh input stream. The stream
 * is taken at construction, readZip fills the buffers, and getSigStream or getBinStream should be
 * called after it. The nested types model a two-level sequence identifier that advances its upper
 * counter every 25 steps and notifies a listener, and a transaction type code built by prefixing a
 * marker character.
 */
package root.case_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SignedZipReader {

    private InputStream inputStream;
    private ByteArrayOutputStream sigBuffer;
    private ByteArrayOutputStream binBuffer;

    public final static class TransactionId implements Comparable {

        /**
         * Every 25th transaction number moves dirSeq by one.
         */
        private static final int SEQ_WRAP = 25;
        public static final TransactionId ZERO = new TransactionId(0, 0);

        public int dirSeq;
        public int transSeq;
        /**
         * May be null, in which case increment and decrement skip the notification.
         */
        public Listener listener;

        public TransactionId(int dirSeq, int transSeq, Listener listener) {
            this.dirSeq = dirSeq;
            this.transSeq = transSeq;
            this.listener = listener;
        }

        public TransactionId(int dirSeq, int transSeq) {
            this(dirSeq, transSeq, null);
        }

        public TransactionId(String string) {
            parse(string);
        }

        /**
         * Copies only the two counters, so this object's listener stays as it was.
         */
        public final void copyFrom(TransactionId object) {
            dirSeq = object.dirSeq;
            transSeq = object.transSeq;
        }

        /**
         * transSeq always moves, and dirSeq rises when the new transSeq is a positive multiple of
         * SEQ_WRAP, e.g. 24 to 25 moves dirSeq from 1 to 2. The listener receives the old and new
         * dirSeq, then the old and new transSeq.
         */
        public final void increment() {
            int old = transSeq;
            int oldSeq = dirSeq;
            transSeq++;

            if ((transSeq % SEQ_WRAP == 0) && transSeq > 0) {
                dirSeq++;
            }

            if (listener != null) {
                listener.onChanged(oldSeq, dirSeq, old, transSeq);
            }
        }

        /**
         * Mirrors increment, but the wrap test runs on the value before decrementing, so going
         * from 25 to 24 moves dirSeq back.
         */
        public final void decrement() {
            int old = transSeq;
            int oldSeq = dirSeq;

            if ((transSeq % SEQ_WRAP == 0) && transSeq > 0) {
                dirSeq--;
            }

            transSeq--;

            if (listener != null) {
                listener.onChanged(oldSeq, dirSeq, old, transSeq);
            }
        }

        public final String formatId() {
            // Zero-pads dirSeq to six digits and transSeq to eight, e.g. 3 and 42 give
            // 00000300000042.
            return String.format("%1$06d%2$08d", dirSeq, transSeq);
        }

        /**
         * Reverses formatId after removing dots: the first six digits become dirSeq and the rest
         * become transSeq. An empty string yields zero for both.
         */
        public final void parse(String id) {
            if (id.length() == 0) {
                dirSeq = 0;
                transSeq = 0;

                return;
            }

            String arg = id.replace(".", "");

            dirSeq = Integer.parseInt(arg.substring(0, 6));
            transSeq = Integer.parseInt(arg.substring(6));
        }

        private void setSeqs(int dirSeq, int transSeq) {
            this.dirSeq = dirSeq;
            this.transSeq = transSeq;
        }

        /**
         * Orders by dirSeq, and falls back to transSeq only when the dirSeq values are equal.
         */
        public final int compare(TransactionId other) {
            if (this.dirSeq == other.dirSeq) {
                return sk.renbelix.ekasask.utils.Utility.compare(transSeq, other.transSeq);
            } else {
                return sk.renbelix.ekasask.utils.Utility.compare(dirSeq, other.dirSeq);
            }
        }

        @Override
        public final int compareTo(Object o) {
            return compare((TransactionId) o);
        }
    }

    public interface Listener {

        void onChanged(int oldSeq, int newSeq, int nxt_oldSeq, int nxt_newSeq);
    }

    public static final class TransactionType {

        public String code;

        /**
         * Known types get a one-character prefix, e.g. SFS_REQUEST becomes DSFS_REQUEST, and any
         * other type is kept unchanged.
         */
        public TransactionType(String type) {
            if (type.length() == 0) {
                throw new RuntimeException("Transaction type cannot be null or zero length");
            }

            if (type.equals("LPT")) {
                code = "0";
            } else if (type.equals("SFS_RESPONSE")) {
                code = "R";
            } else if (type.equals("SFS_REQUEST")) {
                code = "D";
            } else if (type.equals("SFS_STATUS")) {
                code = "S";
            } else {
                code = "";
            }

            code += type;
        }

        public final byte firstByte() {
            // Returns the prefix character as a byte, or, for an unmapped type, the type's own
            // first character.
            return (byte) code.charAt(0);
        }

        public final String getCode() {
            return code;
        }
    }

    public SignedZipReader() {
    }

    /**
     * The sizes are only initial capacities, and both buffers grow as entries are written.
     */
    public SignedZipReader(InputStream inputStream) {
        this.inputStream = inputStream;
        sigBuffer = new ByteArrayOutputStream(1024);
        binBuffer = new ByteArrayOutputStream(32768);
    }

    private static void reserved() {

    }

    public InputStream getSigStream() {
        // Each call wraps a fresh copy of the bytes collected so far, so the stream is empty
        // before readZip has run.
        return new ByteArrayInputStream(sigBuffer.toByteArray());
    }

    public InputStream getBinStream() {
        return new ByteArrayInputStream(binBuffer.toByteArray());
    }

    /**
     * Open inputStream as ZipStream
     */
    public void readZip() throws IOException {
        ZipInputStream zis = new ZipInputStream(inputStream);
        ZipEntry ze = zis.getNextEntry();

        while (ze != null) {
            String fileName = ze.getName();

            ByteArrayOutputStream output;

            // Entries are routed by name suffix alone, and several matching entries are appended
            // in order to the same buffer.
            if (fileName.endsWith(".sig")) {
                output = sigBuffer;
            } else if (fileName.endsWith(".bin")) {
                output = binBuffer;
            } else {
                ze = zis.getNextEntry();
                continue;
            }

            byte[] buffer = new byte[1024];

            int len;
            while ((len = zis.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }

            // Closing a ByteArrayOutputStream has no effect, so later entries can still append to
            // it.
            output.close();

            ze = zis.getNextEntry();
        }

        zis.closeEntry();
        // This also closes the stream given to the constructor.
        zis.close();
    }


}
