package sk.renbelix.ekasask.enumeration;

/**
 * Device states; only READY means requests can be processed.
 */
public enum PPEKK_STATE {
	/**
	 * PPEKK is ready to use.
	 */
	READY,
	/**
	 * PPEKK is not initialized with identity.
	 */
	NOT_INITIALIZED_IDENTITY,
	/**
	 * PPEKK is not initialized with authentication.
	 */
	NOT_INITIALIZED_AUTHENTICATION,
	/**
	 * CHDU and PPEKK authentication does not match.
	 */
	CHDU_PPEKK_MISMATCH,
	/**
	 * CHDU is empty
	 */
	EMPTY_CHDU,
	/**
	 * CHDU is not able to process request
	 */
	CHDU_NOT_READY
}
