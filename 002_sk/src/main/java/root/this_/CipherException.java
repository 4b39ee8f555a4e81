package root.this_;

/**
 * Generic exception for all errors encountered during
 * encrypt/decrypt operations.
 */
public final class CipherException extends Exception {
    /**
     * Only a message is kept; the underlying exception is not chained.
     */
    public CipherException(String message) {
        super(message);
    }
}
