/*
 * Setup item holding authentication data as one string under a fixed key. It is marked protected,
 * and so is also sensitive through the interface default.
 */
package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;

public class SetupItemAuthenticationData implements SetupItemInterface {
	/**
	 * This field is public and not final, so reassigning it changes the key that getDbName returns
	 * for every instance at once.
	 */
	public static String DB_NAME = "AuthenticationData";
	private String authenticationData;
	
	private SetupItemAuthenticationData() {

	}
	
	@Override
	public String getDbName() {
		return SetupItemAuthenticationData.DB_NAME;
	}

	public void setAuthenticationData(String authenticationData) {
		this.authenticationData = authenticationData;
	}

	public String getAuthenticationData() {
		return authenticationData;
	}

	/**
	 * Reads and writes the same field as getAuthenticationData and setAuthenticationData, so both
	 * pairs always stay in step.
	 */
	public String getInternalValue() {
		return authenticationData;
	}

	public void setInternalValue(String value) {
		this.authenticationData = value;
	}

	@Override
	public final boolean isProtected() {
		return true;
	}
	
	public static SetupItemAuthenticationData getInstance() throws EKasaException{
		SetupItemAuthenticationData setupItemAuthenticationData = null;

		setupItemAuthenticationData = new SetupItemAuthenticationData();
		
		return setupItemAuthenticationData;
	}

}
