/*
 * Setup item holding the main connection string under a fixed key; it is not protected, so
 * isSensitive from the interface also returns false.
 */
package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;

public class SetupItemChduConnectionString implements SetupItemInterface{
	/**
	 * This field is not final: reassigning it changes the key returned by every instance, since
	 * getDbName reads it on each call.
	 */
	public static String DB_NAME = "ChduConnectionString";
	private String connectionString;
	
	private SetupItemChduConnectionString() {

	}
	
	@Override
	public String getDbName() {
		return SetupItemChduConnectionString.DB_NAME;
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

	/**
	 * Each call yields a new item whose connection string starts as null.
	 */
	public static SetupItemChduConnectionString getInstance() throws EKasaException{
		SetupItemChduConnectionString setupItemChduConnectionString = null;

		setupItemChduConnectionString = new SetupItemChduConnectionString();
		
		return setupItemChduConnectionString;
	}
}
