/*
 * Checked base exception for key loading, carrying only a message.
 */
package sk.renbelix.cryptoprotocol.keys;

public class KeyLoaderException extends Exception
{
    public KeyLoaderException(String errorMessage)
    {
        super(errorMessage);
    }
}
