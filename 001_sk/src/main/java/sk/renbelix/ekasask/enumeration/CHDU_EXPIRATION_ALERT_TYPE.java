package sk.renbelix.ekasask.enumeration;

/**
 * CHDU expiry alert levels, ordered from no alert to expired.
 */
public enum CHDU_EXPIRATION_ALERT_TYPE
{
	 /**
	  * no alert
	  */
     OK
     /**
      * CHDU is NEAR TO END
      */
     ,NEAR_TO_END_ALERT
     /**
      * CHDU is NOT valid
      */
     ,END_ALERT
}
