/*
 * Cryptographic failure subtype whose only constructor is private.
 */
package root.catch_;

public final class FatalCryptoException extends CryptoException {

    private FatalCryptoException(String message) {
        super(message);
    }
}
