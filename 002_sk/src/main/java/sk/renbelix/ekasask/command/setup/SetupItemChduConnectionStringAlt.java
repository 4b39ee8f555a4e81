/*
 * Setup item for one of several alternative connection strings; each row is stored under its own
 * key, built from a prefix and the row number.
 */
package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;

public class SetupItemChduConnectionStringAlt implements SetupItemInterface {
	public static int ROW_LIMIT = 5;
	public static String NAME_PREFIX = "ChduConnectionStringAlt";
	private String name;
	private String connectionString;
	
	private SetupItemChduConnectionStringAlt(String name) {
		this.name = name;
	}
	
	@Override
	public String getDbName() {
		return this.name;
	}

	public String getConnectionString() {
		return connectionString;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}
	
	public String getInternalValue() {
		return connectionString;
	}

	public void setInternalValue(String value) {
		this.connectionString = value;
	}

	@Override
	public final boolean isProtected() {
		return false;
	}

	public static SetupItemChduConnectionStringAlt getInstance(int rowNumber) throws EKasaException{
		SetupItemChduConnectionStringAlt setupItemChduConnectionStringAlt = null;

		// Accepts rows 0 to ROW_LIMIT minus 1, that is 0 to 4; a row of 5 or -1, for example,
		// throws a bad setup parameter error.
		if (rowNumber < 0 || rowNumber >= ROW_LIMIT) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_SETUP_PARAMETER);
		}
		// Row 3 yields the key ChduConnectionStringAlt3; the key is fixed per instance, unlike
		// items that read a static name on each call.
		setupItemChduConnectionStringAlt = new SetupItemChduConnectionStringAlt(NAME_PREFIX + rowNumber);
		
		return setupItemChduConnectionStringAlt;
	}
}
