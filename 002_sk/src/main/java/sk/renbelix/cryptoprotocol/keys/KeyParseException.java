/*
 * Key-loading error that KeyLoader's load methods declare; carries only a message.
 */
package sk.renbelix.cryptoprotocol.keys;

public class KeyParseException extends KeyLoaderException
{
    public KeyParseException(String errorMessage)
    {
        super(errorMessage);
    }
}
