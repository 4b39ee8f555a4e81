/*
 * Key-loading error declared when storing the server key; distinct from
 * java.security.KeyStoreException.
 */
package sk.renbelix.cryptoprotocol.keys;

public class KeyStoreException extends KeyLoaderException
{
    public KeyStoreException(String errorMessage)
    {
        super(errorMessage);
    }
}
