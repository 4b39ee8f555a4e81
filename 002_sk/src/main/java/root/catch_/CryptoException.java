/*
 * Checked base exception for cryptographic failures, carrying only a message.
 */
package root.catch_;

public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }
}
