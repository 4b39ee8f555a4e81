package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Command that only carries a connection string; configure does nothing with the configuration, so
 * applying it is left to whoever reads getConnectionString.
 */
public class ChangeConnectionStringAtChdu extends AbstractCommand
{
	private String connectionString;
	
	private ChangeConnectionStringAtChdu(String connectionString)
    {
		this.connectionString = connectionString;
	}
	
	public static ChangeConnectionStringAtChdu getInstance(String connectionString)
    {
		return new ChangeConnectionStringAtChdu(connectionString);
	}
	
	public String getConnectionString()
    {
		return this.connectionString;
	}

	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException
    {
	}
}
