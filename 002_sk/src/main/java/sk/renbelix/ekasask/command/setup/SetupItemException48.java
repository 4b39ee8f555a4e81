/*
 * Setup item storing one boolean flag as text, defaulting to false.
 */
package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;

public class SetupItemException48 implements SetupItemInterface {
	public static String DB_NAME = "Exception48";
	private boolean Exception48;
	

	private SetupItemException48() {
		Exception48 = false;
	}
	
	@Override
	public String getDbName() {
		return SetupItemException48.DB_NAME;
	}

	public boolean getException48() {
		return Exception48;
	}

	public void setException48(boolean Exception48) {
		this.Exception48 = Exception48;
	}

	/**
	 * String.valueOf yields exactly true or false, which setInternalValue reads back, so the value
	 * round-trips.
	 */
	public String getInternalValue() {
		return String.valueOf(Exception48);
	}

	public void setInternalValue(String value) {
		// Only the exact lower-case text true sets the flag; TRUE, yes or an empty string give
		// false, and null throws NullPointerException.
		if(value.equals("true"))
			this.Exception48 = true;
		else
			this.Exception48 = false;
	}

	@Override
	public final boolean isProtected() {
		return false;
	}
	
	public static SetupItemException48 getInstance() throws EKasaException{
		SetupItemException48 setupItemException48 = null;

		setupItemException48 = new SetupItemException48();
		
		return setupItemException48;
	}

}
