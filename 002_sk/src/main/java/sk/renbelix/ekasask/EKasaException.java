/*
 * A checked exception that carries a numeric error code next to the usual message and cause, so
 * callers can branch on getErrorCode instead of parsing text. The code is a long taken from the
 * ERROR_CODE_ constants, which run from 1 to 53 with no gaps or repeats. Each constructor pairs
 * the code with one of Exception's own constructor forms.
 */
package sk.renbelix.ekasask;

public class EKasaException extends Exception {
	/**
	 * Fixed so that serialized instances stay readable; changing it makes older serialized streams
	 * fail to deserialize.
	 */
	private static final long serialVersionUID                            = 2113998296822144914L;

	/**
	 * Set only by the constructors, with no setter, so it stays fixed for the life of the
	 * exception.
	 */
	private long              errorCode;

	/**
	 * Codes 1 to 7 report failures while setting up the database, CHDU and printer, and
	 * unsupported messages or UUID problems.
	 */
	public static final long  ERROR_CODE_EKASA_INSTALLED_WITH_OTHER_DATABASE = 1L;
	public static final long  ERROR_CODE_EKASA_ERROR_INITIALIZE_DATABASE  = 2L;
	public static final long  ERROR_CODE_EKASA_ERROR_INITIALIZE_CHDU      = 3L;
	public static final long  ERROR_CODE_EKASA_ERROR_INITIALIZE_PRINTER   = 4L;
	public static final long  ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE  = 5L;
	public static final long  ERROR_CODE_EKASA_ERROR_UUID_ERROR           = 6L;
	public static final long  ERROR_CODE_EKASA_ERROR_CONNECTION_CHDU      = 7L;

	/**
	 * Codes 8 to 28 cover CHDU data and config, database and encryption, printing, parameter and
	 * price checks, SFS errors and missing authentication or identity data.
	 */
	public static final long  ERROR_CODE_EKASA_ERROR_CHDU_NO_DATA          = 8L;
	public static final long  ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA       = 9L;
	public static final long  ERROR_CODE_EKASA_ERROR_CHDU_NO_CONFIG        = 10L;
	public static final long  ERROR_CODE_EKASA_ERROR_DATABASE               = 11L;
	public static final long  ERROR_CODE_EKASA_ERROR_DATABASE_ENCRYPTION    = 12L;
	public static final long  ERROR_CODE_EKASA_ERROR_PRINT_GENER            = 13L;
	public static final long  ERROR_CODE_EKASA_ERROR_PARAM_LENGTH           = 14L;
	public static final long  ERROR_CODE_EKASA_ERROR_BAD_SETUP_PARAMETER    = 15L;
	public static final long  ERROR_CODE_EKASA_ERROR_UNSUPPORTED_ESC        = 16L;
	public static final long  ERROR_CODE_EKASA_ERROR_BAD_VAT                = 17L;
	public static final long  ERROR_CODE_EKASA_ERROR_BAD_TOTAL_PARAGON      = 18L;
	public static final long  ERROR_CODE_EKASA_ERROR_SFS_ERROR              = 19L;
	public static final long  ERROR_CODE_EKASA_ERROR_SFS_ERROR_RESPONSE     = 20L;
	public static final long  ERROR_CODE_EKASA_ERROR_CFG                    = 21L;
	public static final long  ERROR_CODE_EKASA_ERROR_NO_AUTHENTIFICATION_DATA = 22L;
	public static final long  ERROR_CODE_EKASA_ERROR_PRINTER_NOT_READY      = 23L;
	public static final long  ERROR_CODE_EKASA_ERROR_INTERNAL               = 24L;
	public static final long  ERROR_CODE_EKASA_ERROR_BAD_QUANTITY           = 25L;
	public static final long  ERROR_CODE_EKASA_ERROR_BAD_UNIT_PRICE       = 26L;
	public static final long  ERROR_CODE_EKASA_ERROR_BAD_PRICE            = 27L;
	public static final long  ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA     = 28L;
	
	/**
	 * Codes 29 to 53 cover authentication and identity formats, correction, licence,
	 * synchronization, CHDU communication and timeouts, timezone and saving config. Callers
	 * compare against these numbers, so a new condition takes the next free value (54) rather than
	 * reusing or renumbering one.
	 */
	public static final long  ERROR_CODE_EKASA_ERROR_NO_AUTHENTIFICATION_PASSWORD = 29L;
	public static final long  ERROR_CODE_EKASA_ERROR_VAT_DUPLICITY          = 30L;
	public static final long  ERROR_CODE_EKASA_ERROR_PPEKK_CHDU_MISMATCH     = 31L;
	public static final long  ERROR_CODE_EKASA_ERROR_AUTHENTICATION_BAD_FORMAT = 32L;
	public static final long  ERROR_CODE_EKASA_ERROR_AUTHENTICATION_EXPIRED  = 33L;
	public static final long  ERROR_CODE_EKASA_ERROR_AUTHENTICATION_DIC_DKP     = 34L;
	public static final long  ERROR_CODE_EKASA_ERROR_IDENTITY_BAD_FORMAT        = 35L;
	public static final long  ERROR_CODE_EKASA_ERROR_IDENTITY_DIC_DKP          = 36L;
	public static final long  ERROR_CODE_EKASA_ERROR_PPEKK_NEED_CORRECTION      = 37L;
	public static final long  ERROR_CODE_EKASA_ERROR_BAD_JUP                    = 38L;
	public static final long  ERROR_CODE_EKASA_ERROR_SWID = 39L;
	public static final long  ERROR_CODE_EKASA_ERROR_LICENSE = 40L;
	public static final long  ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED = 41L;
	public static final long  ERROR_CODE_EKASA_SYNCHRONIZE_ERROR = 42L;
	public static final long  ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION = 43L;
	public static final long  ERROR_CODE_EKASA_ERROR_CHDU_OPERATION_TIMEOUT = 44L;
	public static final long  ERROR_CODE_EKASA_ERROR_UPGRADE_CHDU = 45L;
	public static final long  ERROR_CODE_EKASA_ERROR_PPEKK_NOTHING_TO_CORRECT = 46L;
	public static final long  ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE = 47L;
	public static final long ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER = 48L;
	public static final long ERROR_CODE_EKASA_ERROR_BAD_INIT_STRING = 49L;
	public static final long ERROR_CODE_EKASA_ERROR_ITEM_REQUIRED = 50L;
	public static final long ERROR_CODE_EKASA_ERROR_TIMEZONE = 51L;
	public static final long ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE = 52L;
	public static final long ERROR_CODE_EKASA_ERROR_SAVING_CONFIG = 53L;
	/**
	 * No message or cause is given, so getMessage returns null and only the code describes the
	 * error.
	 */
	public EKasaException(long errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public EKasaException(long errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public EKasaException(long errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Throwable(Throwable) sets the message to cause.toString() when the cause is not null, so
	 * getMessage is not empty here.
	 */
	public EKasaException(long errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the code given at construction, one of the ERROR_CODE_ constants when callers keep
	 * to them.
	 */
	public long getErrorCode() {
		return errorCode;
	}

}
