/*
 * Enumerates three constants, for two directions and an index-only variant.
 */
package sk.renbelix.ekasask.enumeration;

public enum SYNCHRO_TYPE {
	PPEKK2CHDU,
	CHDU2PPEKK,
	CHDU2PPEKK_ONLY_INDEX
}
