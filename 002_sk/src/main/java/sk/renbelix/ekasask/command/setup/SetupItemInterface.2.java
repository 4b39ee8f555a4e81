package sk.renbelix.ekasask.command.setup;

/**
 * Common contract for setup values that are persisted as a string under getDbName().
 */
public interface SetupItemInterface {
	
	public String getDbName();
	public boolean isSensitive();
	/**
	 * setInternalValue must accept what getInternalValue returns, so a saved value can be read
	 * back.
	 */
	public String getInternalValue();
	public void setInternalValue(String value);

}
