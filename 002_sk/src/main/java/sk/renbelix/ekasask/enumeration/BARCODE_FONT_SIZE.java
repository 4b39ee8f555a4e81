/*
 * Enumerates two constants, LARGE and SMALL, with no fields or methods.
 */
package sk.renbelix.ekasask.enumeration;

public enum BARCODE_FONT_SIZE {
	LARGE,
	SMALL
}
