/*
 * Command object carrying one connection string, created through getInstance; the string cannot be
 * changed after construction.
 */
package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.for_;

public class ChangeConnectionStringAtChdu extends AbstractCommand {
	private String connectionString;
	
	private ChangeConnectionStringAtChdu(String connectionString) {
		this.connectionString = connectionString;
	}
	
	/**
	 * The string is stored as given with no check, so null or an empty value is accepted.
	 */
	public static ChangeConnectionStringAtChdu getInstance(String connectionString) {
		return new ChangeConnectionStringAtChdu(connectionString);
	}

	public String getConnectionString() {
		return connectionString;
	}


	@Override
	public final void do__9(for_ configuration) throws EKasaException {

	}
	
}
