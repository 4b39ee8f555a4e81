package root.break_;

public final class SessionException extends ProviderException
{
	/**
	 * The constructor is private, so instances can only be created inside this class.
	 */
	private SessionException(String code)
	{
		super(code);
	}
}
