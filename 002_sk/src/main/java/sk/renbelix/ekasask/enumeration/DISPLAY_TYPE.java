/*
 * Declares one constant, passing 0 to a constructor that stores nothing.
 */
package sk.renbelix.ekasask.enumeration;

public enum DISPLAY_TYPE {
	BOWA_STANDARD(0);

	DISPLAY_TYPE(int i) {
	}
}
