/*
 * Names nine VAT levels, A to H plus X.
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
	H,
	X
}
