/*
 * Enumerates three constants: START, END and ERROR.
 */
package sk.renbelix.ekasask.enumeration;

public enum EVENT_TYPE {
	START,
	END,
	ERROR
}
