/*
 * Checked base exception for key and session provider failures, carrying only a message.
 */
package root.break_;

public class ProviderException extends Exception
{
	public ProviderException(String msg)
	{
		super(msg);
	}

}
