/*
 * Enumerates three constants: LEFT, CENTER and RIGHT.
 */
package sk.renbelix.ekasask.enumeration;

public enum PRINT_ALIGNMENT {
	LEFT,
	CENTER,
	RIGHT
}
