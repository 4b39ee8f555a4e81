/*
 * Setup item holding identity data as one string under a fixed key; it is protected and therefore
 * also sensitive by the interface default.
 */
package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;

public class SetupItemIdentityData implements SetupItemInterface {
	public static String DB_NAME = "IdentityData";
	private String identityData;
	
	private SetupItemIdentityData() {

	}
	
	@Override
	public String getDbName() {
		return SetupItemIdentityData.DB_NAME;
	}

	public void setIdentityData(String identityData) {
		this.identityData = identityData;
	}

	public String getIdentityData() {
		return identityData;
	}

	/**
	 * Uses the same field as getIdentityData and setIdentityData, passing the value through with
	 * no parsing.
	 */
	public String getInternalValue() {
		return identityData;
	}

	public void setInternalValue(String value) {
		this.identityData = value;
	}

	@Override
	public final boolean isProtected() {
		return true;
	}
	
	/**
	 * Returns a new item whose data starts as null.
	 */
	public static SetupItemIdentityData getInstance() throws EKasaException{
		SetupItemIdentityData setupItemIdentityData = null;

		setupItemIdentityData = new SetupItemIdentityData();
		
		return setupItemIdentityData;
	}

}
