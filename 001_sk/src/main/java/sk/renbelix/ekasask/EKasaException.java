/*
 * Defines the checked exception that carries a numeric error code alongside the usual message and
 * cause. Callers read the code through getErrorCode and compare it with the constants declared
 * here to decide how to react, rather than parsing the message text. Each of the four constructors
 * sets the code once, and nothing changes it afterwards.
 */
package sk.renbelix.ekasask;

public class EKasaException extends Exception {
    /**
     * A fixed serial version keeps serialized instances readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 2113998296822144914L;
    
    /**
     * Holds one of the ERROR_CODE constants below, or any other long a caller passes. It is set
     * only in the constructors and has no setter.
     */
    private long errorCode;
    
    /**
     * Codes run without gaps from 1 to 54, so a new code added to this range should take the next
     * free number to avoid colliding with an existing meaning.
     */
    public static final long ERROR_CODE_EKASA_INSTALLED_WITH_OTHER_DATABASE = 1;
    
    public static final long ERROR_CODE_EKASA_ERROR_INITIALIZE_DATABASE = 2;
    
    /** Nepodarilo sa inicializovat komunikaciu s USC */
    public static final long ERROR_CODE_EKASA_ERROR_INITIALIZE_CHDU = 3;
    
    /** Nepodarilo sa pripojit tlac */
    public static final long ERROR_CODE_EKASA_ERROR_INITIALIZE_PRINTER = 4;
    
    /** Neznamy mtoot komunikacie */
    public static final long ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE = 5;
    
    /** Neporadilo sa extrahovat UUID z xml */
    public static final long ERROR_CODE_EKASA_ERROR_UUID_ERROR = 6;
    
    /** Behom komunikacie pre komunikaciou  s USC */
    public static final long ERROR_CODE_EKASA_ERROR_CONNECTION_CHDU = 7;
    
    /** USC nevratila data */
    public static final long ERROR_CODE_EKASA_ERROR_CHDU_NO_DATA = 8;    
    
    /** Chyba v datach vratenych z USC */
    public static final long ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA = 9;
    
    /** Pri vygenerovani konfiguraku do USC vznikla chyba */
    public static final long ERROR_CODE_EKASA_ERROR_CHDU_NO_CONFIG = 10;
    
    /** Chyba databazy */
    public static final long ERROR_CODE_EKASA_ERROR_DATABASE = 11;
    
    /**
     * Like most codes in this class, this one has no descriptive comment, so its meaning is known
     * only from the code that throws it.
     */
    public static final long ERROR_CODE_EKASA_ERROR_DATABASE_ENCRYPTION = 12;
    
    /** Interna chyba pri tvorbe paragonu */
    public static final long ERROR_CODE_EKASA_ERROR_PRINT_GENER = 13;
    
    public static final long ERROR_CODE_EKASA_ERROR_PARAM_LENGTH = 14; 
    
    public static final long ERROR_CODE_EKASA_ERROR_BAD_SETUP_PARAMETER = 15;
    
    public static final long ERROR_CODE_EKASA_ERROR_UNSUPPORTED_ESC = 16;
    
    public static final long ERROR_CODE_EKASA_ERROR_BAD_VAT = 17;
    
    public static final long ERROR_CODE_EKASA_ERROR_BAD_TOTAL_PARAGON = 18;
    
    public static final long ERROR_CODE_EKASA_ERROR_SFS_ERROR = 19;
    
    public static final long ERROR_CODE_EKASA_ERROR_SFS_ERROR_RESPONSE = 20;
    
    public static final long ERROR_CODE_EKASA_ERROR_CFG = 21;
    
    public static final long ERROR_CODE_EKASA_ERROR_NO_AUTHENTIFICATION_DATA = 22;
    
    public static final long ERROR_CODE_EKASA_ERROR_PRINTER_NOT_READY = 23;
    
    public static final long ERROR_CODE_EKASA_ERROR_INTERNAL = 24;
    
    public static final long ERROR_CODE_EKASA_ERROR_BAD_QUANTITY = 25;
    
    public static final long ERROR_CODE_EKASA_ERROR_BAD_UNIT_PRICE = 26;
    
    public static final long ERROR_CODE_EKASA_ERROR_BAD_PRICE = 27;
    
    public static final long ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA = 28;
    
    public static final long ERROR_CODE_EKASA_ERROR_NO_AUTHENTIFICATION_PASSWORD = 29;
    
    public static final long ERROR_CODE_EKASA_ERROR_VAT_DUPLICITY = 30;
    
    public static final long ERROR_CODE_EKASA_ERROR_PPEKK_CHDU_MISMATCH = 31;

    public static final long ERROR_CODE_EKASA_ERROR_AUTHENTICATION_BAD_FORMAT = 32;

    public static final long ERROR_CODE_EKASA_ERROR_AUTHENTICATION_EXPIRED = 33;

    public static final long ERROR_CODE_EKASA_ERROR_AUTHENTICATION_DIC_DKP = 34;

    public static final long ERROR_CODE_EKASA_ERROR_IDENTITY_BAD_FORMAT = 35;

    public static final long ERROR_CODE_EKASA_ERROR_IDENTITY_DIC_DKP = 36;

    public static final long ERROR_CODE_EKASA_ERROR_PPEKK_NEED_CORRECTION = 37;

    public static final long ERROR_CODE_EKASA_ERROR_BAD_JUP = 38;

    public static final long ERROR_CODE_EKASA_ERROR_SWID = 39;

    public static final long ERROR_CODE_EKASA_ERROR_LICENSE = 40;

    public static final long ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED = 41;

    public static final long ERROR_CODE_EKASA_SYNCHRONIZE_ERROR = 42;

    public static final long ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION = 43;

    public static final long ERROR_CODE_EKASA_ERROR_CHDU_OPERATION_TIMEOUT = 44;

    public static final long ERROR_CODE_EKASA_ERROR_UPGRADE_CHDU = 45;

    public static final long ERROR_CODE_EKASA_ERROR_PPEKK_NOTHING_TO_CORRECT = 46;

    public static final long ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE = 47;

    public static final long ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER = 48;

    public static final long ERROR_CODE_EKASA_ERROR_BAD_INIT_STRING = 49;

    public static final long ERROR_CODE_EKASA_ERROR_ITEM_REQUIRED = 50;

    public static final long ERROR_CODE_EKASA_ERROR_TIMEZONE = 51;

    public static final long ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE = 52;

    public static final long ERROR_CODE_EKASA_ERROR_SAVING_CONFIG = 53;

    public static final long ERROR_CODE_EKASA_ERROR_DEPOSIT_VAT_ERROR = 54;

    /**
     * This code stands apart from the 1 to 54 sequence at 100, so checks written as ranges over
     * the lower codes will not include it.
     */
    public static final long ERROR_CODE_EKASA_ERROR_NO_ACTUAL_PARAGON = 100;

    /**
     * Without a message or a cause, getMessage on this exception returns null, so handlers should
     * rely on the error code alone.
     */
    public EKasaException(long errorCode) {
        super();
        this.errorCode = errorCode;
    }
    
    /**
     * Keeps both the wrapped failure and a readable message, so logs show the original stack trace
     * under the error code.
     */
    public EKasaException(long errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
    
    public EKasaException(long errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
    
    /**
     * Passing only a cause makes Throwable take the cause's toString as the message when the cause
     * is not null.
     */
    public EKasaException(long errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }
    
    /**
     * Returns the code given at construction. A caller switching on it should compare it with the
     * constants above.
     */
    public long getErrorCode() {
        return errorCode;
    }

}
