package root.void_;

/**
 * Generic exception for all packet processing related operations.
 */
public class PacketException extends Exception {
    /**
     * Only a message is kept; no cause is attached.
     */
    public PacketException(String message) {
        super(message);
    }
}
