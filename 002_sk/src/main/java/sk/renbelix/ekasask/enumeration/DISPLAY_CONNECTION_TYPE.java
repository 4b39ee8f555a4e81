/*
 * Enumerates NONE and three constants: SERIAL, PARALLEL and SPI.
 */
package sk.renbelix.ekasask.enumeration;

public enum DISPLAY_CONNECTION_TYPE {
	NONE,
	SERIAL,
	PARALLEL,
	SPI
}
