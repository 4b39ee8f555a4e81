package sk.renbelix.ekasask.enumeration;

/**
 * Alert kinds raised about the authentication ticket lifetime.
 */
public enum AUTHENTICATION_ALERT_TYPE {
	NEAR_TO_END_ALERT, // Authentication ticket is close to its end of life
	END_ALERT, // Authentication ticket end of life
	INVALID_ALERT // Authentication ticket is invalid
}
