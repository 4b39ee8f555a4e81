/*
 * Checked error raised when a symmetric cipher cannot be set up or when it fails.
 */
package sk.renbelix.cryptoprotocol.ciphers;

public class SymmetricCipherException extends Exception {

    public SymmetricCipherException(String message) {
        super(message);
    }
}
