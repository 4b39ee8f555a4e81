/*
 * Collects, as public static final fields, the fixed values shared by the fiscal memory code:
 * one-byte return codes, one-byte command codes, numeric states, a money limit, a retry count and
 * default settings. The class holds no state and runs no logic; other code compares the bytes it
 * sends or receives against these fields. Return codes and command codes are separate sets that
 * reuse the same byte values. For example, 0x20 is FM_ERROR_PARAMETER_COUNT as a reply and
 * FM_COMMAND_PARAGON_BEGIN as a command, so a byte must be read by which set it came from.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;
import java.nio.charset.Charset;

/**
 * Constants of the fiscal memory.
 */
public class Constant
{
    /** Enables communication emulation. */
    public static final boolean COMMUNICATION_EMULATION = true;

    /** Default charset. */
    public static final Charset CHARSET = Charset.forName("CP1250");

    /** Matches strings containing non-printable characters. */
    public static final String NONPRINTABLE_REGEX = ".*[\\x00-\\x19].*";

    /** Alfanumeric characters. */
    public static final String ALFHPANUMERIC_REGEX = "^[a-zA-Z0-9]*$";

    /** Diakritic characters. */
    public static final String DIAKRITIKA = 
	"aáäbcčdďeéfghiíjklĺľmnňoóôpqrŕsštťuúvwxyýzž" 
	+ "AÁÄBCČDĎEÉFGHIÍJKLĹĽMNŇOÓÔPQRŔSŠTŤUÚVWXYÝZŽ";

    /* FISCAL MEMORY RETURN VALUES. */

    public static final byte FM_OK = 0x00;
    /**
     * Error codes from 0x20 up start right after the no-data code. Every value here through 0x60
     * fits in a signed Java byte, so none of them needs a cast.
     */
    public static final byte FM_NO_DATA = 0x04;
    public static final byte FM_ERROR_PARAMETER_COUNT = 0x20;
    public static final byte FM_ERROR_PARAMETER_FORMAT = 0x21;
    public static final byte FM_ERROR_PAYMENT_METHOD_UKNOWN = 0x22;
    public static final byte FM_ERROR_TOTAL_PRICE_INCORRECT = 0x23;
    public static final byte FM_ERROR_PAYMENT_PAYED_OR_TOTAL_PRICE = 0x26;
    public static final byte FM_ERROR_PAYMENT_EXCHANGE_RATE = 0x27;
    public static final byte FM_ERROR_PAYMENT_DESCRIPTION_NON_PRINTABLE_CHARS = 0x28;
    /**
     * Every value is distinct within the return-code set, and this block is sorted by value. The
     * values jump (0x2a to 0x31, 0x36 to 0x41, 0x43 to 0x60), so when adding a code, check the
     * whole set, including the cast values below.
     */
    public static final byte FM_ERROR_DUPLICATE_ENTRY_VALUE = 0x29;
    public static final byte FM_ERROR_NON_REFUNDABLE_PAYMENT = 0x2a;
    public static final byte FM_ERROR_WRONG_PASSWORD = 0x31;
    public static final byte FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE = 0x34;
    public static final byte FM_ERROR_VAT_MISMATCH = 0x36;
    public static final byte FM_ERROR_BCC = 0x41;
    public static final byte FM_ERROR_BAD_ROW_NUMBERING = 0x43;
    public static final byte FM_ERROR_BAD_PARAMETER = 0x60;
    
    /**
     * Values above 0x7f need the (byte) cast because Java bytes are signed: 0x81 is stored as
     * -127, 0xd0 as -48 and 0xd1 as -47. A reply byte read as an unsigned int from 0 to 255, as
     * InputStream.read returns it, matches these only after it is narrowed to byte or the constant
     * is masked with 0xff.
     */
    public static final byte FM_ERROR_PAYED_VALUE_MIN_COIN = (byte) 0x81;
    public static final byte FILE_NOT_FOUND_ERROR = (byte) 0xd0;
    public static final byte FILE_IO_ERROR = (byte) 0xd1;

    /** Licence is not valid. */
    public static final byte FM_ERROR_LICENCE_NOT_VALID = (byte) 0xfc;

    /** Error fm process. */
    public static final byte FM_ERROR_PPEKK = (byte) 0xfd;

    /** Data base error. */
    public static final byte FM_ERROR_DATABASE = (byte) 0xfe;

    /** Unknown device error. */
    public static final byte FM_ERROR_UNKNOWN_DEVICE = (byte) 0xff;

    /* ------------------------------------------------------------- */
    /* FISCAL MEMORY PROCESS DEFINITION */

    public static final byte FM_COMMAND_PARAGON_BEGIN = 0x20;
    /**
     * Command codes from here up to 0x59 are all at most 0x7f, so they are plain positive bytes.
     * The sequence skips 0x33 and has wide gaps after 0x38 and 0x50.
     */
    public static final byte FM_COMMAND_OPEN_DRAWER = 0x21;
    public static final byte FM_COMMAND_PARAGON_END = 0x22;
    public static final byte FM_COMMAND_CUT = 0x23;
    public static final byte FM_COMMAND_ITEM_SALE = 0x24;
    public static final byte FM_COMMAND_ITEM_VOID = 0x25;
    public static final byte FM_COMMAND_ITEM_DISCOUNT = 0x26;
    public static final byte FM_COMMAND_SUBTOTAL = 0x27;
    public static final byte FM_COMMAND_ITEM_RETURN = 0x28;
    public static final byte FM_COMMAND_SELLING_DAY_BEGIN = 0x29;
    public static final byte FM_COMMAND_REPEAT_PARAGON = 0x2a;
    public static final byte FM_COMMAND_DESTROY_PARAGON = 0x2b;
    public static final byte FM_COMMAND_SUBTOTAL_DISCOUNT = 0x2c;
    public static final byte FM_COMMAND_ITEM_NEGATIVE = 0x2d;
    public static final byte FM_COMMAND_DEPOSITE_IN_DRAWER = 0x2e;
    public static final byte FM_COMMAND_CHECK_LOGO_CRC = 0x2f;
    public static final byte FM_COMMAND_PAYMENT = 0x30;
    public static final byte FM_COMMAND_PRINT_ANNOUNCEMENT = 0x31;
    public static final byte FM_COMMAND_PRINT_ANNOUNCEMENT_NF = 0x32;
    public static final byte FM_COMMAND_ITEM_DISCOUNT_2 = 0x34;
    public static final byte FM_COMMAND_SUBTOTAL_DISCOUNT_2 = 0x35;
    public static final byte FM_COMMAND_PAYMENT_2 = 0x36;
    public static final byte FM_COMMAND_PRINT_BC = 0x37;
    public static final byte FM_COMMAND_FREE_ID = 0x38;
    public static final byte FM_COMMAND_PRINT_REPORT = 0x50;
    public static final byte FM_COMMAND_PRINT_INTERVAL_FPD = 0x52;
    public static final byte FM_COMMAND_PRINT_JOURNAL_STRUCT_D = 0x57;
    public static final byte FM_COMMAND_PRINT_JOURNAL_STRUCT_U = 0x59;

    /**
     * These four are declared int but are cast through byte first, so they hold -128, -127, -126
     * and -125, not 128 to 131. They equal a byte holding 0x80 to 0x83 once that byte is widened
     * to int, but never the unsigned int 128 to 131 from a raw stream read.
     */
    public static final int FM_COMMAND_VALIDATE_ARCHIVE_DB = (byte) 0x80;
    public static final int FM_COMMAND_PRINT_INTERVAL_FPD_ARCHIVE = (byte) 0x81;
    public static final int FM_COMMAND_PRINT_JOURNAL_STRUCT_U_ARCHIVE = (byte) 0x82;
    public static final int FM_COMMAND_PRINT_JOURNAL_STRUCT_D_ARCHIVE = (byte) 0x83;

    /**
     * From here on every command byte is above 0x7f and is therefore negative as a Java byte; for
     * example, 0x8d is -115 and 0xbf is -65.
     */
    public static final byte FM_COMMAND_GET_LAST_TRANSACTION_PACKETS = (byte) 0x8d;
    public static final byte FM_COMMAND_SYNCHRONIZATION_TO_PPEKK = (byte) 0x8e;
    public static final byte FM_COMMAND_SET_LICENCE = (byte) 0x8f;
    public static final byte FM_COMMAND_SET_ALL_VATS = (byte) 0x90;
    public static final byte FM_COMMAND_GET_ESCAPE_SEQUENCE = (byte) 0x91;
    public static final byte FM_COMMAND_GET_VARIABLE = (byte) 0x92;
    public static final byte FM_COMMAND_GET_LAST_PARAGON = (byte) 0x93;
    public static final byte FM_COMMAND_OPRAVA_DOKLADU = (byte) 0x95;
    public static final byte FM_COMMAND_SET_SELLER_ID = (byte) 0x96;
    public static final byte FM_COMMAND_GET_JOURNAL_STRUCT_D = (byte) 0x97;
    public static final byte FM_COMMAND_GET_JOURNAL_STRUCT_U = (byte) 0x99;
    public static final byte FM_COMMAND_GET_INTERVAL_FPD = (byte) 0x9c;
    public static final byte FM_COMMAND_POPIS_0_DPH = (byte) 0x9e;
    public static final byte FM_COMMAND_GET_JOURNAL = (byte) 0x9f;
    public static final byte FM_COMMAND_SET_SUBJECT_ID_DATA = (byte) 0xa1;
    public static final byte FM_COMMAND_SEND_UNSENT_SFS_PACKETS = (byte) 0xa2;
    public static final byte FM_COMMAND_SET_AUTH_KEY = (byte) 0xa3;
    public static final byte FM_COMMAND_SET_V48 = (byte) 0xa4;
    public static final byte FM_COMMAND_SET_SMTP = (byte) 0xa6;
    public static final byte FM_COMMAND_SET_EMAIL = (byte) 0xa7;
    public static final byte FM_COMMAND_PRINT_UNSENT_SFS_PACKETS = (byte) 0xa8;
    public static final byte FM_COMMAND_SET_WIFI_PARAM = (byte) 0xaa;
    public static final byte FM_COMMAND_SET_3G_PARAM = (byte) 0xab;
    public static final byte FM_COMMAND_SET_TRANSACTION_ID = (byte) 0xae;
    public static final byte FM_COMMAND_GET_PARAGON_IDS = (byte) 0xaf;
    public static final byte FM_COMMAND_FISCALIZATION = (byte) 0xb0;
    public static final byte FM_COMMAND_SET_EXCHANGE_RATE = (byte) 0xb2;
    public static final byte FM_COMMAND_ODPOCITANA_ZALOHA = (byte) 0xb3;
    public static final byte FM_COMMAND_SET_PRN_BD = (byte) 0xb4;
    public static final byte FM_COMMAND_SET_PRINTER_TYPE = (byte) 0xb6;
    public static final byte FM_COMMAND_SET_PASSWORD = (byte) 0xb7;
    public static final byte FM_COMMAND_SET_PAYMENT_TYPE_2 = (byte) 0xb8;
    public static final byte FM_COMMAND_SET_DIC = (byte) 0xb9;
    public static final byte FM_COMMAND_SET_ICO = (byte) 0xba;
    public static final byte FM_COMMAND_SET_PAYMENT_TYPE = (byte) 0xbb;
    public static final byte FM_COMMAND_SET_HEADER = (byte) 0xbc;
    public static final byte FM_COMMAND_SET_PARAMETER = (byte) 0xbd;
    public static final byte FM_COMMAND_SET_VAT = (byte) 0xbe;
    public static final byte FM_COMMAND_SET_DATE_TIME = (byte) 0xbf;
    public static final byte FM_COMMAND_VYMENA_POUKAZU = (byte) 0xc0;
    public static final byte FM_COMMAND_SET_ADDITIONAL_HEADER = (byte) 0xc1;
    public static final byte FM_COMMAND_SET_ADDITIONAL_FOOTER = (byte) 0xc2;
    public static final byte FM_COMMAND_SET_PRELINE = (byte) 0xc3;
    public static final byte FM_COMMAND_SET_POSTLINE = (byte) 0xc4;
    public static final byte FM_COMMAND_PRINT_DISPLAY = (byte) 0xc5;
    public static final byte FM_COMMAND_CLEAR_DISPLAY = (byte) 0xc6;
    public static final byte FM_COMMAND_SET_ESCAPE_SEQUENCE = (byte) 0xc7;
    public static final byte FM_COMMAND_PRINT_DISPLAY_2 = (byte) 0xc8;
    public static final byte FM_COMMAND_SET_INVOICE_NUMBER = (byte) 0xc9;
    /**
     * 0x94 sits out of numeric order between 0xc9 and 0xca, and 0xec/0xed come before 0xea/0xeb
     * further down. Because of this, a free code cannot be found by reading the list in order;
     * search the values instead.
     */
    public static final byte FM_COMMAND_SET_INTERNAL_COMMAND = (byte) 0x94;
    public static final byte FM_COMMAND_PRINT_ISSUED_PARAGON = (byte) 0xca;
    public static final byte FM_COMMAND_SET_CLIENT_ID = (byte) 0xcb;
    public static final byte FM_COMMAND_SET_LOCATION = (byte) 0xcc;
    public static final byte FM_COMMAND_SET_PCHDU = (byte) 0xcd;
    /**
     * 0xd1 here is the same byte as FILE_IO_ERROR, and 0xfc further down is the same byte as
     * FM_ERROR_LICENCE_NOT_VALID. They stay apart only because commands and replies are read as
     * different sets.
     */
    public static final byte FM_COMMAND_LOAD_GH_NV = (byte) 0xd1;
    public static final byte FM_COMMAND_SET_DKP = (byte) 0xd3;
    public static final byte FM_COMMAND_SET_SCHEDULER_DATA = (byte) 0xd4;
    public static final byte FM_COMMAND_SET_BC_PARM = (byte) 0xd5;
    public static final byte FM_COMMAND_SET_PPARAMETER = (byte) 0xd6;
    public static final byte FM_COMMAND_SET_PRN_COLUMNS = (byte) 0xd8;
    public static final byte FM_COMMAND_SET_DELTA_SI = (byte) 0xda;
    public static final byte FM_COMMAND_SET_DISPF = (byte) 0xdb;
    public static final byte FM_COMMAND_SET_TRANSACTION_ID2 = (byte) 0xdc;
    public static final byte FM_COMMAND_GET_PARAGON_IDS2 = (byte) 0xdd;
    public static final byte FM_COMMAND_PRINT_GRAPHIC = (byte) 0xde;
    public static final byte FM_COMMAND_PRINT_JOB_CANCEL = (byte) 0xe0;
    /**
     * FM_CONFIRM_NOTE has no COMMAND prefix, but its value 0xe1 comes from the same command byte
     * space, between the print-cancel code 0xe0 and the reset code 0xe2.
     */
    public static final byte FM_CONFIRM_NOTE = (byte) 0xe1;
    public static final byte FM_COMMAND_SET_QR_PARM = (byte) 0xec;
    public static final byte FM_COMMAND_PRINT_QR_CODE = (byte) 0xed;
    public static final byte FM_COMMAND_SET_BT_PIN = (byte) 0xea;
    public static final byte FM_COMMAND_SET_UCT_FORMAT = (byte) 0xeb;
    public static final byte FM_COMMAND_SET_BLUETOOTH = (byte) 0xfa;
    public static final byte FM_COMMAND_SET_SLEEP_MODE = (byte) 0xfb;
    public static final byte FM_COMMAND_SET_TPG = (byte) 0xfc;

    public static final byte FM_COMMAND_RESET_STATE = (byte) 0xe2;

    /**
     * 0xce is declared apart from the other SET_ commands, yet it takes the slot right after 0xcd
     * in the 0xc9 to 0xcd run.
     */
    public static final byte FM_COMMAND_SET_SUPER_FOOTER = (byte) 0xce;

    /* ------------------------------------------------------------- */
    /* FISCAL MEMORY STATES */

    public static final int FM_STATE_0 = 0;
    /**
     * States are plain ints, not bytes, so they are compared as numbers. The values are not
     * contiguous (0 to 4, then 10, 20 and 32 to 34), so a range test such as state < 5 covers only
     * the first five.
     */
    public static final int FM_STATE_1 = 1;
    public static final int FM_STATE_2 = 2;
    public static final int FM_STATE_3 = 3;
    public static final int FM_STATE_4 = 4;
    public static final int FM_STATE_10 = 10;
    public static final int FM_STATE_20 = 20;
    public static final int FM_STATE_32 = 32;
    public static final int FM_STATE_33 = 33;
    public static final int FM_STATE_34 = 34;

    /** Maximal value of FM. */
    public static final BigDecimal MAX_VALUE = new BigDecimal("999999.99");

    /** Count of allowed errors to retry for FM. */
    public static final int ERROR_COUNT = 3;

    /** Version of Fiscal Memory. */
    public static final int fmVersion = 0x7c;

    /** Build of Fiscal Memory. */
    public static final int fmBuild = 0x18;

    /** Revison of Fiscal Memory. */
    public static final int fmRevision = 1;

    /** SD card state. */
    public static final int sdcState = 0;

    /** Printer state. */
    public static final int prnState = 0;

    /** Pc state. */
    public static final int pcState = 0;

    /** Fiscalization state. */
    public static final int fiscalizationState = 1;

    /** Communication baud rate setting. */
    public static final int commBaud = 0;

    /** Exchange rate. */
    public static final BigDecimal exchangeRate = BigDecimal.ZERO;

    /** Check subtotal. */
    public static final boolean checkSubTotal = false;

    /** Main currency. */
    public static final boolean mainCurrency = true;

    /** Barcode print. */
    public static final boolean barcodePrint = false;
    /**
     * These flags and the strings that follow are compile-time constants: javac copies their
     * values into every class that reads them. Editing one here therefore takes effect only in
     * callers that are recompiled, and nothing can change them while the program runs.
     */
    public static final boolean autoDisplayText = false;
    public static final boolean passwordProtected = true;
    public static final boolean pcConnection = false;
    public static final boolean secondShift = true;
    public static final String ICO = "";
    public static final String ICDPH_DIC = "";
    public static final String DKP = "";
    public static final String SN = "";
}
