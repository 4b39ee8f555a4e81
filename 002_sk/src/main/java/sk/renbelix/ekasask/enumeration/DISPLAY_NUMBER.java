/*
 * Enumerates two constants, INTERNAL and EXTERNAL, with no extra data.
 */
package sk.renbelix.ekasask.enumeration;

public enum DISPLAY_NUMBER {
	INTERNAL,
	EXTERNAL
}
