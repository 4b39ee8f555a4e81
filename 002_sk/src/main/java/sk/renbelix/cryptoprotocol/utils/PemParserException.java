/*
 * Checked error from PemParser when a key cannot be converted or found.
 */
package sk.renbelix.cryptoprotocol.utils;

public class PemParserException extends Exception {
    public PemParserException(String err)
    {
        super(err);
    }
}
