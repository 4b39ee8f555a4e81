/*
 * Setup item holding a password string under a fixed key; it is protected, so the interface
 * default also reports it as sensitive.
 */
package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;

public class SetupItemAuthenticationPassword implements SetupItemInterface {
	public static String DB_NAME = "AuthenticationPassword";
	private String password;
	

	private SetupItemAuthenticationPassword() {

	}
	
	@Override
	public String getDbName() {
		return SetupItemAuthenticationPassword.DB_NAME;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Shares the password field with getPassword and setPassword; the value is returned unchanged,
	 * with no encoding.
	 */
	public String getInternalValue() {
		return password;
	}

	public void setInternalValue(String value) {
		this.password = value;
	}

	@Override
	public final boolean isProtected() {
		return true;
	}
	
	/**
	 * Always returns a new item whose password starts as null.
	 */
	public static SetupItemAuthenticationPassword getInstance() throws EKasaException{
		SetupItemAuthenticationPassword setupItemAuthenticationPassword = null;

		setupItemAuthenticationPassword = new SetupItemAuthenticationPassword();
		
		return setupItemAuthenticationPassword;
	}

}
