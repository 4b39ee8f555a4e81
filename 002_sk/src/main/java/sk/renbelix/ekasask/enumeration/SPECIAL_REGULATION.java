/*
 * Enumerates NONE and six further constants, from PDP to ZPS.
 */
package sk.renbelix.ekasask.enumeration;

public enum SPECIAL_REGULATION {
	NONE,
	PDP,
	OOD,
	CK,
	PT,
	UD,
	ZPS
}
