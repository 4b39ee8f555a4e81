/*
 * Names four license alert states: OK, near to end, ended and invalid.
 */
package sk.renbelix.ekasask.enumeration;

public enum LICENSE_ALERT_TYPE {
	OK,
	NEAR_TO_END_ALERT,
	END_ALERT,
	INVALID_ALERT
}
