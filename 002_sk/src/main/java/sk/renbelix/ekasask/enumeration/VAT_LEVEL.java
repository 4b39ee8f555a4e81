/*
 * Enumerates eight constants, the letters A to H in order.
 */
package sk.renbelix.ekasask.enumeration;

public enum VAT_LEVEL {
	A,
	B,
	C,
	D,
	E,
	F,
	G,
	H
}
