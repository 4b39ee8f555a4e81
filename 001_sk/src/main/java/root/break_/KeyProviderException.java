/*
 * ProviderException declared by KeyProvider's key, label and identifier getters, carrying only a
 * message.
 */
package root.break_;

public final class KeyProviderException extends ProviderException
{
	public KeyProviderException(String msg)
	{
		super(msg);
	}
}
