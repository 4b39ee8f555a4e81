/*
 * ProviderException declared by KeyProvider.reset; its code string becomes the exception message.
 */
package root.break_;

public final class SessionException extends ProviderException
{
	public SessionException(String code)
	{
		super(code);
	}
}
