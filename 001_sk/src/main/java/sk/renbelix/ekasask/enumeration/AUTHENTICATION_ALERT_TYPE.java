package sk.renbelix.ekasask.enumeration;

/**
 * Authentication alert levels; the order follows rising severity from OK, so ordinal comparisons
 * depend on it.
 */
public enum AUTHENTICATION_ALERT_TYPE
{
	 /**
	  * no alert
	  */
    OK
    /**
     * authentication is NEAR TO END
     */
    ,NEAR_TO_END_ALERT
    /**
     * authentication is NOT valid
     */
    ,END_ALERT
    /**
     * authentication is invalid
     */
    ,INVALID_ALERT
}
