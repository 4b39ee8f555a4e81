/*
 * Enumerates two constants, RUNNING and WAITING, with no extra data.
 */
package sk.renbelix.ekasask.enumeration;

public enum RESEND_STATUS {
	RUNNING,
	WAITING
}
