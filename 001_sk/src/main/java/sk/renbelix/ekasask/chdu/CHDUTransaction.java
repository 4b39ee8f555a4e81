/*
 * Holds one message exchanged with a CHDU: its type, an id string and a byte payload, with
 * equality over all three. The nested enum gives each type a lowercase string name, and fromValue
 * maps that name back to the constant.
 */
package sk.renbelix.ekasask.chdu;

import sk.renbelix.ekasask.utils.Utility;

public class CHDUTransaction {

    TransactionType type;
    private String transactionId;
    /** Transaction data. */
    public byte[] data;

    /**
     * Transaction types.
     */
    public enum TransactionType {
        /**
         * fromValue matches these strings exactly, including case.
         */
        SFS_REQUEST("request"), SFS_RESPONSE("response"), SFS_STATUS("status"), LPT("lpt"),  PRINTER_PACKET_CONTROL("printer_packet_control");

        private String value;

        TransactionType(String value) {
            this.value = value;
        }

        private String getValue() {
            return value;
        }

        /**
         * Searches every constant in turn; returns null, not an exception, for an unknown or null
         * value.
         */
        public static TransactionType fromValue(String value) {
            for (TransactionType transactionType : TransactionType.values()) {
                if (transactionType.value.equals(value)) {
                    return transactionType;
                }
            }

            return null;
        }
    }

    public CHDUTransaction(final TransactionType type, final String transactionId) {
        // Defaults to an empty array, so transactions without payload still have non-null data.
        this(type, transactionId, new byte[0]);
    }

    public CHDUTransaction(final TransactionType type, final String transactionId, final byte[] data) {
        this.type = type;
        this.transactionId = transactionId;
        this.data = data;
    }

    public final TransactionType getType() {
        return type;
    }

    private String getTransactionId() {
        return transactionId;
    }

    public final byte[] getData() {
        return data;
    }

    /**
     * Equal only for exactly the same class with payload, type and id all matching under
     * Utility.equals; a subclass instance never equals a base instance.
     */
    @Override
    public boolean equals(Object transaction) {
        if (this == transaction) {
            return true;
        } else if (transaction == null) {
            return false;
        } else if (getClass() != transaction.getClass()) {
            return false;
        } else if (!Utility.equals(data, ((CHDUTransaction) transaction).data)) {
            return false;
        } else if (!Utility.equals(type, ((CHDUTransaction) transaction).type)) {
            return false;
        } else if (!Utility.equals(transactionId, ((CHDUTransaction) transaction).transactionId)) {
            return false;
        } else {
            return true;
        }
    }
}
