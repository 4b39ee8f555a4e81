/*
 * Contract for a keyed setup value kept as text; sensitivity follows protection unless overridden.
 */
package sk.renbelix.ekasask.command.setup;

public interface SetupItemInterface {
	public String getDbName();
	public String getInternalValue();
	public void setInternalValue(String value);
	public default boolean isProtected() {
		return false;
	}
	public default boolean isSensitive() {
		return isProtected();
	}
}
