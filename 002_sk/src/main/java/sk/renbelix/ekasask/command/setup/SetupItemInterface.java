package sk.renbelix.ekasask.command.setup;

/**
 * A setup value persisted as a string under getDbName(). getInternalValue and setInternalValue
 * convert the typed value to and from that string.
 */
public interface SetupItemInterface {
	public String getDbName();
	public String getInternalValue();
	public void setInternalValue(String value);
	public boolean isProtected();
}
