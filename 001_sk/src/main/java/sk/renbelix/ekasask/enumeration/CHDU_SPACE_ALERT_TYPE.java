package sk.renbelix.ekasask.enumeration;

/**
 * CHDU storage space alert levels, ordered from no alert to full.
 */
public enum CHDU_SPACE_ALERT_TYPE
{
	 /**
	  * no alert
	  */
    OK
    /**
     * Space is NEAR TO END
     */
    ,NEAR_TO_END_ALERT
    /**
     * Space is NOT valid
     */
    ,END_ALERT
}
