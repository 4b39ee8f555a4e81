/*
 * Enumerates four constants: NONE, ABOVE, BELOW and BOTH.
 */
package sk.renbelix.ekasask.enumeration;

public enum BARCODE_TEXT_POSITION {
	NONE,
	ABOVE,
	BELOW,
	BOTH
}
