/*
 * Enumerates three constants: V3_CLM, V4_CLL and V5_CLM.
 */
package sk.renbelix.ekasask.enumeration;

public enum QR_CODE_TYPE {
	V3_CLM,
	V4_CLL,
	V5_CLM
}
