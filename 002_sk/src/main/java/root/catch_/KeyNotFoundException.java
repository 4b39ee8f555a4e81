/*
 * Cryptographic failure raised when a requested key is unavailable.
 */
package root.catch_;

public final class KeyNotFoundException extends CryptoException {

    public KeyNotFoundException(String message) {
        super(message);
    }
}
