/*
 * Defines transaction identifiers made of a directory sequence and a transaction sequence, a
 * listener told when an identifier steps, and a transaction type that prefixes known type names
 * with a marker character. ID advances its directory counter each time the transaction counter
 * reaches a multiple of 25. It formats as fourteen zero-padded digits and orders by directory
 * sequence, then transaction sequence.
 */
package sk.renbelix.chdu.parameter;

public class Transaction {
    public static class ID implements Comparable<ID> {

        private static final int TRANSACTIONS_PER_DIR = 25;
        public static final ID ID_0 = new ID(0, 0);

        private IDListener listener;

        public ID(int dirSeq, int transSeq) {
            this(dirSeq, transSeq, null);
        }

        public ID(int dirSeq, int transSeq, IDListener listener) {
            this.dirSeq = dirSeq;
            this.transSeq = transSeq;
            this.listener = listener;
        }

        public ID(String id) {
            parse(id);
        }

        /**
         * Unlike increment and decrement, setting the id directly does not notify the listener.
         */
        public void setId(int dirSeq, int transSeq) {
            this.dirSeq = dirSeq;
            this.transSeq = transSeq;
        }

        public void setId(ID id) {
            this.dirSeq = id.dirSeq;
            this.transSeq = id.transSeq;
        }

        /**
         * Moves to the next transaction and bumps dirSeq when the new transSeq is a multiple of
         * 25: (0, 24) becomes (1, 25), formatted as 00000100000025. The listener, if set, then
         * receives the old and new values.
         */
        public void increment() {
            int prevTransSeq = transSeq;
            int prevDirSeq = dirSeq;

            transSeq++;
            if (transSeq % TRANSACTIONS_PER_DIR == 0 && transSeq > 0) {
                dirSeq++;
            }

            if (listener != null) {
                listener.onChduTransactionIdChanged(this, prevDirSeq, dirSeq, prevTransSeq, transSeq, format());
            }
        }

        /**
         * Mirrors increment: the directory check runs before transSeq drops, so (1, 25) returns to
         * (0, 24).
         */
        public void decrement() {
            int prevTransSeq = transSeq;
            int prevDirSeq = dirSeq;

            if (transSeq % TRANSACTIONS_PER_DIR == 0 && transSeq > 0) {
                dirSeq--;
            }
            transSeq--;

            if (listener != null) {
                listener.onChduTransactionIdChanged(this, prevDirSeq, dirSeq, prevTransSeq, transSeq, format());
            }
        }

        public String format() {
            return String.format("%1$06d%2$08d", dirSeq, transSeq);
        }

        /**
         * An empty string yields (0, 0). Otherwise dots are removed, the first six characters
         * become dirSeq and the rest become transSeq, so "000001.00000025" parses to (1, 25).
         * Fewer than six characters left after removing dots makes substring throw.
         */
        public void parse(String id) {
            if (id.length() == 0) {
                this.dirSeq = 0;
                this.transSeq = 0;
                return;
            }

            id = id.replace(".", "");
            this.dirSeq = Integer.parseInt(id.substring(0, 6));
            this.transSeq = Integer.parseInt(id.substring(6));
        }

        private int dirSeq;
        private int transSeq;

        @Override
        public int compareTo(ID o) {
            if (this.dirSeq == o.dirSeq) {
                return sk.renbelix.ekasask.utils.Utility.do__6(this.transSeq, o.transSeq);
            } else {
                return sk.renbelix.ekasask.utils.Utility.do__6(this.dirSeq, o.dirSeq);
            }
        }
    }

    public interface IDListener {
        void onChduTransactionIdChanged(Object source, int prevDirSeq, int dirSeq, int prevTransSeq, int transSeq, String id);
    }

    public static final class TransactionType {

        public String value;

        /**
         * Known names get a one-character prefix before the name, so "LPT" becomes "0LPT" and
         * "SFS_REQUEST" becomes "DSFS_REQUEST"; other names are kept as they are. An empty name is
         * rejected.
         */
        public TransactionType(String type) {
            if (type.length() == 0) {
                throw new RuntimeException("Transaction type cannot be null or zero length");
            }

            if (type.equals("LPT")) {
                value = "0";
            } else if (type.equals("SFS_RESPONSE")) {
                value = "R";
            } else if (type.equals("SFS_REQUEST")) {
                value = "D";
            } else if (type.equals("SFS_STATUS")) {
                value = "S";
            } else {
                value = "";
            }

            this.value = value.concat(type);
        }

        public final byte getFirstByte() {
            return (byte) value.charAt(0);
        }

        public final String getValue() {
            return value;
        }
    }


}
