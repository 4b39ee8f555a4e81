package sk.renbelix.eKasaSK.lib;

/**
 * Contain all constants for library
 */
public class LowLevelFMConstant {
    /**
     * This is the library version as a plain integer, so versions can be compared numerically. It
     * is a separate value from the firmware version read through VARIABLE_VERSION.
     */
    public static final int LIBRARY_VERSION = 133;

    /**
     * This is declared as a short with the value 1. Any count compared against it reaches the
     * limit after a single attempt.
     */
    public static final short NUMBER_OF_COMMUNICATION_TO_ERROR = 1;

    /**
     * Function Code for Paragon open
     */
    public static final int FUNCTION_CODE_PARAGON_BEGIN = 0x20;
    /**
     * Function Code for Open Drawer
     */
    public static final int FUNCTION_CODE_OPEN_DRAWER = 0x21;
    /**
     * Function Code for Paragon close
     */
    public static final int FUNCTION_CODE_PARAGON_END = 0x22;
    /*
     * Function Code for cut paper
     */
    public static final int FUNCTION_CODE_CUT = 0x23;
    /**
     * Function Code for sale
     */
    public static final int FUNCTION_CODE_ITEM_SALE = 0x24;
    /**
     * Function Code for void of sale
     */
    public static final int FUNCTION_CODE_ITEM_VOID = 0x25;
    /**
     * Function Code for discount
     */
    public static final int FUNCTION_CODE_ITEM_DISCOUNT = 0x26;
    /*
     * Function Code for Subtotal
     */
    public static final int FUNCTION_CODE_SUBTOTAL = 0x27;
    /*
     * Function Code for return
     */
    public static final int FUNCTION_CODE_ITEM_RETURN = 0x28;
    /*
     * Function Code for Day open
     */
    public static final int FUNCTION_CODE_DAY_BEGIN = 0x29;
    /*
     * Function Code for repeat fiscal document
     */
    public static final int FUNCTION_CODE_REPEAT_PARAGON = 0x2a;
    /**
     * Function Code for break/quit paragon
     */
    public static final int FUNCTION_CODE_DESTROY_PARAGON = 0x2b;
    /**
     * Function Code for absolute discount on subtotal
     */
    public static final int FUNCTION_CODE_SUBTOTAL_DISCOUNT = 0x2c;
    /**
     * Function Code for negative paragon 
     */
    public static final int FUNCTION_CODE_ITEM_NEGATIVE = 0x2d;
    /**
     * Function Code for Deposite in the drawer
     */
    public static final int FUNCTION_CODE_DEPOSITE_IN_DRAWER = 0x2e;

    /**
     * Function Code for check crc in the logo
     */
    public static final int FUNCTION_CODE_CHECK_LOGO_CRC = 0x2f;
    /**
     * Function Code for paymet
     */
    public static final int FUNCTION_CODE_PAYMENT = 0x30;
    /**
     * Function Code for print announcement
     */
    public static final int FUNCTION_CODE_PRINT_ANNOUNCEMENT = 0x31;
    /**
     * Function Code for print non fiscal announcement
     */
    public static final int FUNCTION_CODE_PRINT_ANNOUNCEMENT_NF = 0x32;
    /**
     * Function Code for discount in percent 
     */
    public static final int FUNCTION_CODE_ITEM_DISCOUNT_2 = 0x34;
    /**
     * Function Code for percent discount on Subtotal
     */
    public static final int FUNCTION_CODE_SUBTOTAL_DISCOUNT_2 = 0x35;
    /**
     * Function Code for paymet
     */
    public static final int FUNCTION_CODE_PAYMENT_2 = 0x36;
    /**
     * Function Code for Print bar code
     */
    public static final int FUNCTION_CODE_PRINT_BARCODE = 0x37;

    /**
     * Function code for unable free id
     */
    public static final int FUNCTION_CODE_FREE_ID = 0x38;

    /*
     * Function Code for Microcontroller functions
     */
    /**
     * Function Code for print operative reports
     */
    public static final int FUNCTION_CODE_PRINT_REPORT = 0x50;
    /**
     * Function Code for print fiscal memory in range of dates
     */
    public static final int FUNCTION_CODE_PRINT_JOURNAL = 0x51;
    /**
     * Function Code for print fiscal memory in range of Z daily closing sumary report
     */
    public static final int FUNCTION_CODE_PRINT_YEARLY_CLOSURE = 0x52;
    /**
     * Function Code for print fiscal memory in range of day intevals
     */
    public static final int FUNCTION_CODE_PRINT_INTERVAL_FPD = 0x52;
    /**
     * Function Code for print fiscal memory in range of daily closing sumary report
     */
    public static final int FUNCTION_CODE_PRINT_INTERVAL_FPC = 0x53;
    /**
     * Function Code for read all data from fiscal memory
     */
    public static final int FUNCTION_CODE_GET_INTERVAL_FD_ALL = 0x54;

    /**
     * Function Code for print fiscal memory as structured ZXFD
     */
    public static final int FUNCTION_CODE_PRINT_STRUCT_JOURNAL_D = 0x57;
    /**
     * Function Code for print fiscal memory as structured ZXFC
     */
    public static final int FUNCTION_CODE_PRINT_STRUCT_JOURNAL_N = 0x58;
    /**
     * Function Code for print fiscal memory as structured ZXFC from server (usb printer)
     */
    public static final int FUNCTION_CODE_PRINT_STRUCT_JOURNAL_SN = 0x59;



    /**
     * Function Code for print fiscal memory FAT (according to VAT) as structured ZXFD
     */
    public static final int FUNCTION_CODE_PRINT_STRUCT_JOURNAL_D1 = 0x5a;
    /**
     * Function Code for print fiscal memory FAT (according to VAT) as structured ZXFC
     */
    public static final int FUNCTION_CODE_PRINT_STRUCT_JOURNAL_N1 = 0x5b;

    /**
     * Function Code for software reset
     */
    public static final int FUNCTION_CODE_SW_RESET = 0x77;
    /**
     * Function Code for restore backup
     */
    public static final int FUNCTION_CODE_RESTORE_BCKP = 0x78;
    /**
     * Function Code for backup
     */
    public static final int FUNCTION_CODE_GET_BCKP = 0x79;
    /**
     * Function Code for test communication
     */
    public static final int FUNCTION_CODE_TEST_PEGAS_FM = 0x7a;
    /**
     * Function Code for rammap
     */
    public static final int FUNCTION_CODE_GET_RAMMP = 0x7b;
    /**
     * Function code for validate archive
     */
    public static final int FUNCTION_CODE_VALIDATE_ARCHIVE_DB = 0x80;

    /**
     * Functino code for print fiscal daily report interval from archive
     */
    public static final int FUNCTION_CODE_PRINT_INTERVAL_FPD_ARCHIVE = 0x81;
    /**
     * Functino code for print fiscal strutured interval u from archive
     */
    public static final int FUNCTION_CODE_PRINT_JOURNAL_STRUCT_U_ARCHIVE = 0x82;
    /**
     * Functino code for print fiscal strutured interval d from archive
     */
    public static final int FUNCTION_CODE_PRINT_JOURNAL_STRUCT_D_ARCHIVE = 0x83;

    /**
     * Function code for get last transaction id packets with SIP
     */
    public static final int FUNCTION_CODE_GET_LAST_TRANSATION_PACKETS = 0x8d;
    /**
     * Function code for synchronization to ppekk
     */
    public static final int FUNCTION_CODE_SYNCHRONIZATION_TO_PPEKK = 0x8e;
    /**
     * Function code for unlock of fiscal module
     */
    public static final int FUNCTION_CODE_SET_LICENCE = 0x8f;
    /**
     * Function code for set all vats in fiscal module
     */
    public static final int FUNCTION_SET_ALL_VATS = 0x90;

    /**
     * Function code for get printer command via esc sequnece
     */
    public static final int FUNCTION_CODE_GET_ESC_SEQUENCE = 0x91;
    /**
     * Function code for get some FM variable
     */
    public static final int FUNCTION_CODE_GET_VARIABLE = 0x92;

    /**
     * Function code for get last paragon
     */
    public static final int FUNCTION_CODE_GET_LAST_PARAGON = 0x93;
    /*
     * Function code for get documents repair
     */
    public static final int FUNCTION_CODE_DOCUMENT_REPAIR = 0x95;
    /**
     * Every function code fits in one unsigned byte. In this class they range from 0x20 to 0xfe,
     * so each code must stay at or below 0xff.
     */
    public static final int FUNCTION_CODE_SET_SELLER_ID = 0x96;

    /**
     * Function Code for print structed fiscal memory via SCPServer
     */
    public static final int FUNCTION_CODE_GET_STRUCT_JOURNAL_D = 0x97;
    /**
     * Function Code for print structed fiscal memory via SCPServer
     */
    public static final int FUNCTION_CODE_GET_STRUCT_JOURNAL_N = 0x98;
    /**
     * Function Code for print structed fiscal memory via USB
     */
    public static final int FUNCTION_CODE_GET_STRUCT_JOURNAL_SN = 0x99;
    /**
     * Function Code for print structed fiscal memory FAT (according to VAT) via SCPServer
     */
    public static final int FUNCTION_CODE_GET_STRUCT_JOURNAL_D1 = 0x9a;
    /**
     * Function Code for print structed fiscal memory FAT (according to VAT) via SCPServer
     */
    public static final int FUNCTION_CODE_GET_STRUCT_JOURNAL_N1 = 0x9b;

    /**
     * Function Code for print fiscal memory in range of day intevals
     */
    public static final int FUNCTION_CODE_GET_INTERVAL_FPD = 0x9c;
    /**
     * Function Code for print fiscal memory in range of daily closing sumary report
     */
    public static final int FUNCTION_CODE_GET_INTERVAL_FPC = 0x9d;
    /**
     * This is a one-byte function code between FUNCTION_CODE_GET_INTERVAL_FPC (0x9d) and
     * FUNCTION_CODE_GET_JOURNAL (0x9f).
     */
    public static final int FUNCTION_CODE_POPIS_ZERO_DPH = 0x9e;

    /**
     * Function code for get journal from current date
     */
    public static final int FUNCTION_CODE_GET_JOURNAL = 0x9f;

    /**
     * Function Code for print structed fiscal memory (according to VAT) via SCPServer
     */
    public static final int FUNCTION_CODE_GET_FAT_JOURNAL_D1 = 0xa0;
    /**
     * Function code for setting subject id and subject name
     */
    public static final int FUNCTION_CODE_SET_SUBJECT_ID_DATA = 0xa1;

    /**
     * This is a one-byte function code. The same name family appears at 0xa8 with the PRINT
     * variant.
     */
    public static final int FUNCTION_CODE_SEND_UNSENT_SFS_PACKETS = 0xa2;

    /**
     * This is a one-byte function code in the 0xa0 to 0xaf range.
     */
    public static final int FUNCTION_CODE_SET_AUT_KEY = 0xa3;


    /**
     * This is a one-byte function code in the 0xa0 to 0xaf range.
     */
    public static final int FUNCTION_SET_STATE_V48 = 0xa4;
    /**
     * This is a one-byte function code in the 0xa0 to 0xaf range.
     */
    public static final int FUNCTION_CODE_GET_BIN = 0xa5;


    /**
     * This is a one-byte function code. It takes 0xa6, next to FUNCTION_CODE_SET_EMAIL at 0xa7.
     */
    public static final int FUNCTION_CODE_SET_SMTP = 0xa6;
    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_CODE_SET_EMAIL = 0xa7;
    /**
     * This is a one-byte function code, paired by name with FUNCTION_CODE_SEND_UNSENT_SFS_PACKETS
     * (0xa2).
     */
    public static final int FUNCTION_CODE_PRINT_UNSENT_SFS_PACKETS = 0xa8;

    /**
     * This is a one-byte function code. 0xa9 is not assigned in this class.
     */
    public static final int FUNCTION_CODE_SET_WIFI_PARAMETERS = 0xaa;
    /**
     * This is a one-byte function code. 0xac and 0xad are not assigned in this class.
     */
    public static final int FUNCTION_CODE_SET_3G_PARAMETERS = 0xab;

    /**
     * This is a one-byte function code. Its counterpart FUNCTION_CODE_SET_TRANSACTION_ID_2 is
     * 0xdc.
     */
    public static final int FUNCTION_CODE_SET_TRANSACTION_ID = 0xae;
    /**
     * This is a one-byte function code. Its counterpart FUNCTION_CODE_GET_PARAGON_IDS_2 is 0xdd.
     */
    public static final int FUNCTION_CODE_GET_PARAGON_IDS = 0xaf;

    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_FISCALISATION = 0xb0;

    /**
     * Function code for setting current euro exchange rate
     */
    public static final int FUNCTION_SET_EURO_EXCHANGE_RATE = 0xb2;
    /**
     * Function code of deducted deposit
     */
    public static final int FUNCTION_CODE_DEDUCTED_DEPOSIT = 0xb3;

    /**
     * This starts the 0xb4 to 0xbf block of settings codes. 0xb5 is not assigned in this class.
     */
    public static final int FUNCTION_SET_PRN_BD = 0xb4;

    /**
     * This is a one-byte settings code.
     */
    public static final int FUNCTION_SET_PRINTER_TYPE = 0xb6;

    /**
     * This is a one-byte settings code.
     */
    public static final int FUNCTION_SET_SERVICE_PASSWORD = 0xb7;

    /**
     * This is a one-byte settings code. The related FUNCTION_SET_PAYMENT_TYPE is 0xbb.
     */
    public static final int FUNCTION_SET_PAYMENT_TYPE_2 = 0xb8;

    /**
     * This is a one-byte settings code.
     */
    public static final int FUNCTION_SET_DIC = 0xb9;

    /**
     * This is a one-byte settings code.
     */
    public static final int FUNCTION_SET_ICO = 0xba;

    /**
     * This is a one-byte settings code.
     */
    public static final int FUNCTION_SET_PAYMENT_TYPE = 0xbb;

    /**
     * This is a one-byte settings code. The additional header uses 0xc1.
     */
    public static final int FUNCTION_SET_HEADER = 0xbc;

    /**
     * This is a one-byte settings code.
     */
    public static final int FUNCTION_SET_PARAMETER = 0xbd;

    /**
     * This sets a single VAT value. FUNCTION_SET_ALL_VATS uses 0x90.
     */
    public static final int FUNCTION_SET_VAT = 0xbe;

    /**
     * This is the last code in the 0xb4 to 0xbf settings block.
     */
    public static final int FUNCTION_SET_DATETIME = 0xbf;


    /**
     * Function code of voucher exchange
     */
    public static final int FUNCTION_CODE_VOUCHER_EXCHANGE = 0xc0;

    /**
     * This is a one-byte function code, next to FUNCTION_SET_ADDITIONAL_FOOTER at 0xc2.
     */
    public static final int FUNCTION_SET_ADDITIONAL_HEADER = 0xc1;

    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_SET_ADDITIONAL_FOOTER = 0xc2;

    /**
     * Function code for arbitrary print text
     */
    public static final int FUNCTION_CODE_PRELINE = 0xc3;

    /**
     * This is a one-byte function code, paired by name with FUNCTION_CODE_PRELINE (0xc3).
     */
    public static final int FUNCTION_CODE_POSTLINE = 0xc4;

    /**
     * This is a one-byte function code. FUNCTION_CODE_PRINT_DISPLAY_2 is 0xc8.
     */
    public static final int FUNCTION_CODE_PRINT_DISPLAY = 0xc5;

    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_CODE_CLEAR_DISPLAY = 0xc6;

    /**
     * This is a one-byte function code. FUNCTION_CODE_ESC_SEQUENCE_2 is 0xcf, and
     * FUNCTION_CODE_GET_ESC_SEQUENCE is 0x91.
     */
    public static final int FUNCTION_CODE_ESC_SEQUENCE = 0xc7;

    /**
     * Function code for data display
     */
    public static final int FUNCTION_CODE_PRINT_DISPLAY_2 = 0xc8;
    /**
     * Function code for set invoice number
     */
    public static final int FUNCTION_CODE_SET_INVOICE_NUMBER = 0xc9;

    /**
     * Function code for reprint last paragon
     */
    public static final int FUNCTION_CODE_PRINT_ISSUED_PARAGON = 0xca;

    /**
     * Function code for setting of client id
     */
    public static final int FUNCTION_CODE_SET_CLIENT_ID = 0xcb;
    /**
     * Function code for setting location
     */
    public static final int FUNCTION_CODE_SET_LOCATION = 0xcc;

    /**
     * Function code for changing pchdu
     */
    public static final int FUNCTION_CODE_SET_PCHDU = 0xcd;
    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_CODE_SET_SUPER_FOOTER = 0xce;

    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_CODE_ESC_SEQUENCE_2 = 0xcf;

    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_LOAD_GHMMC = 0xd0;
    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_LOAD_GHNV = 0xd1;
    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_LOAD_GHMMC1 = 0xd2;
    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_SET_DKP = 0xd3;


    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_SET_SCHEDULER_DATA = 0xd4;
    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_SET_BARCODE_PARAM = 0xd5;
    /**
     * This is a one-byte function code. 0xd7 is not assigned in this class.
     */
    public static final int FUNCTION_SET_INIT_PARAM = 0xd6;

    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_SET_PRINT_WIDTH = 0xd8;
    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_SET_PROFILE = 0xd9;

    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_SET_DELTA_SI = 0xda;
    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_SET_DISP_F = 0xdb;

    /**
     * Function code for set transaction id without sip
     */
    public static final int FUNCTION_CODE_SET_TRANSACTION_ID_2 = 0xdc;
    /**
     * Function code for get paragon ids without sip
     */
    public static final int FUNCTION_CODE_GET_PARAGON_IDS_2 = 0xdd;

    /**
     * This is a one-byte function code. 0xdf is not assigned in this class.
     */
    public static final int FUNCTION_CODE_PRINT_GRAPHIC = 0xde;

    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_CODE_PRINT_JOB_CANCEL = 0xe0;
    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_CODE_CONFIRM_NOTE = 0xe1;
    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_CODE_CLEAR_ERROR_STATE = 0xe2;


    /**
     * This is a one-byte function code. 0xe3 to 0xe9 are not assigned in this class.
     */
    public static final int FUNCTION_CODE_SET_BT_PIN = 0xea;
    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_CODE_SET_UCT_FORMAT = 0xeb;

    /**
     * This is a one-byte function code, paired by name with FUNCTION_CODE_PRINT_QR_CODE at 0xed.
     */
    public static final int FUNCTION_CODE_SET_QR_PARM = 0xec;
    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_CODE_PRINT_QR_CODE = 0xed;
    /**
     * This is a one-byte function code, paired by name with FUNCTION_CODE_READ_BLOCK_RESPONSE at
     * 0xef.
     */
    public static final int FUNCTION_CODE_SET_BLOCK_TRANSFER = 0xee;
    /**
     * This is a one-byte function code.
     */
    public static final int FUNCTION_CODE_READ_BLOCK_RESPONSE = 0xef;

    /**
     * This is a one-byte function code in the 0xf0 to 0xfe block.
     */
    public static final int FUNCTION_INIT_FP = 0xf0;
    /**
     * This is a one-byte function code. 0xf2 is not assigned in this class.
     */
    public static final int FUNCTION_DEFISCALIZATION_FM = 0xf1;
    /**
     * Function code fot initialization elj
     */
    public static final int FUNCTION_INIT_ELJ = 0xf3;
    /**
     * Function code for initialisation fm
     */
    public static final int FUNCTION_INIT_FM = 0xf4;
    /**
     * Function code for verify crc of elj cdrd
     */
    public static final int FUNCTION_CODE_VERIFY_CRC_ELJ = 0xf5;
    /**
     * Function code for control of inspection
     */
    public static final int FUNCTION_INSPECTION_ENABLED = 0xf6;
    /**
     * function code for close elj card
     */
    public static final int FUNCTION_CLOSE_ELJ_CARD = 0xf7;
    /**
     * function code for test elj
     */
    public static final int FUNCTION_TEST_ELJ = 0xf8;

    /**
     * This is a one-byte function code, next to FUNCTION_INSPECTION_ENABLED at 0xf6.
     */
    public static final int FUNCTION_INSPECTION_E1 = 0xf9;

    /**
     * Function code for set bluetooth state
     */
    public static final int FUNCTION_CODE_SET_BLUETOOTH = 0xfa;
    /**
     * Function code for set sleep mode
     */
    public static final int FUNCTION_CODE_SET_SLEEP_MODE = 0xfb;
    /**
     * Function code for set time print group code
     */
    public static final int FUNCTION_CODE_SET_TPG = 0xfc;
    /**
     * Function code for get all log data from device
     */
    public static final int FUNCTION_CODE_GET_LOG_ALL = 0xfd;
    /**
     * Function code for flash signature of files
     */
    public static final int FUNCTION_CODE_PRINT_FLASH_SHA1 = 0xfe;


    // konstanty pre dotazy na vystupy z pokladnice

    /**
     * Returns kamount of money in drawer
     */
    public static final String VARIABLE_GRAND_TOTAL = "011";
    /**
     * Return price of vat A and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_A_LOCAL = "121";
    /**
     * Return price of vat B and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_B_LOCAL = "122";
    /**
     * Return price of vat C and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_C_LOCAL = "123";
    /**
     * Return price of vat D and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_D_LOCAL = "124";
    /**
     * Return price of vat E and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_E_LOCAL = "125";
    /**
     * Return price of vat A and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_A_Z1 = "131";
    /**
     * Return price of vat B and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_B_Z1 = "132";
    /**
     * Return price of vat C and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_C_Z1 = "133";
    /**
     * Return price of vat D and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_D_Z1 = "134";
    /**
     * Return price of vat E and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_E_Z1 = "135";
    /**
     * Return price of vat A and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_A_Z2 = "141";
    /**
     * Return price of vat B and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_B_Z2 = "142";
    /**
     * Return price of vat C and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_C_Z2 = "143";
    /**
     * Return price of vat D and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_D_Z2 = "144";
    /**
     * Return price of vat E and rate (6 bytes price 4 bytes rate)
     */
    public static final String VARIABLE_TAX_E_Z2 = "145";
    /**
     * Return actual euro exchange rate
     */
    public static final String VARIABLE_EURO_EXCHANGE_RATE = "151";
    /**
     * Return relative value of disount
     */
    public static final String VARIABLE_RELATIVE_DISCOUNT_LOCAL = "191";
    /**
     * Return relative value of disount
     */
    public static final String VARIABLE_RELATIVE_DISCOUNT_Z1 = "192";
    /**
     * Return relative value of disount
     */
    public static final String VARIABLE_RELATIVE_DISCOUNT_Z2 = "193";
    /**
     * Return absolute value of disount
     */
    public static final String VARIABLE_ABSOLUTE_DISCOUNT_LOCAL = "1A1";
    /**
     * Return absolute value of disount
     */
    public static final String VARIABLE_ABSOLUTE_DISCOUNT_Z1 = "1A2";
    /**
     * Return absolute value of disount
     */
    public static final String VARIABLE_ABSOLUTE_DISCOUNT_Z2 = "1A3";
    /**
     * Return negative value of financial  operation
     */
    public static final String VARIABLE_NEGATIVE_OPERATION_LOCAL = "1B1";
    /**
     * Return negative value of financial  operation
     */
    public static final String VARIABLE_NEGATIVE_OPERATIIN_Z1 = "1B2";
    /**
     * Return negative value of financial  operation
     */
    public static final String VARIABLE_NEGATIVE_OPERATION_Z2 = "1B3";
    /**
     * Return payment by type 1
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_1 = "1C1";
    /**
     * Return payment by type 2
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_2 = "1C2";
    /**
     * Return payment by type 3
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_3 = "1C3";
    /**
     * Return payment by type 4
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_4 = "1C4";
    /**
     * Return payment by type 5
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_5 = "1C5";
    /**
     * Return payment by type 6
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_6 = "1C6";
    /**
     * Return payment by type 7
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_7 = "1C7";
    /**
     * Return payment by type 8
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_8 = "1C8";
    /**
     * Return payment by type 9
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_9 = "1C9";
    /**
     * Return payment by type 10
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_10 = "1CA";
    /**
     * Payment slots 11 to 16 continue the pattern of slots 1 to 10: the first two characters stay
     * "1C" and the third character is the slot number. After 9 it runs on with letters, so slot 10
     * is "A" and slot 16 is "G". Because the suffix goes past "F", it must not be parsed as a
     * single hexadecimal digit.
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_11 = "1CB";
    /**
     * Slot 12 follows the same rule: "1C" plus the letter in the 12th position of the sequence
     * 1..9, A..G.
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_12 = "1CC";
    /**
     * Slot 13 follows the same rule: "1C" plus the letter in the 13th position of the sequence.
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_13 = "1CD";
    /**
     * Slot 14 follows the same rule: "1C" plus the letter in the 14th position of the sequence.
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_14 = "1CE";
    /**
     * Slot 15 follows the same rule: "1C" plus the letter in the 15th position of the sequence.
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_15 = "1CF";
    /**
     * Slot 16 ends in "G", one step past "F". A lookup that builds these keys from a slot number
     * has to map 16 to "G", not to "10".
     */
    public static final String VARIABLE_ADD_REMOVE_FROM_SHUFFLE_PAYMENT_16 = "1CG";

    /**
     * Return value of subtotal
     */
    public static final String VARIABLE_SUB_TOTAL = "211";
    /**
     * Return Actual or last number of fiscal financial report
     */
    public static final String VARIABLE_FINANCIAL_REPORT_NUMBER = "E11";
    /**
     * Return number of last or actual paragon
     */
    public static final String VARIABLE_PARAGON_NUMBER = "E21";
    /**
     * Return the key issue number , do prev. selave cisla (16), dat-cas prihlasenia do kontroleru
     *  miesto kluca do CRC  (32), blokovanie pokladnice kodom zakaznika (32 bajtov),
     *  miesto kluca zastupiteľnou icminou  (12 bajtov)
     */
    public static final String VARIABLE_FM_INFO = "E31";
    /**
     * Return payment state 6 bytes total, 0 bit if amount is paid
     * 1 bit if amount are extact
     * 2 bit invoce
     * 3 bit send for fisacalisation
     * 4 bit payment
     * 5 bit return
     * 6 bit internal document
     * 7 bit cash/eja drawer
     */
    public static final String VARIABLE_PAYMENT_STATE = "E41";
    /**
     * Return date and time
     */
    public static final String VARIABLE_DATE = "E51";
    /**
     * Return current loaded bar code
     */
    public static final String VARIABLE_BAR_CODE = "E61";
    /**
     * Return amount for payment 1
     */
    public static final String VARIABLE_PAYMENT_AMOUN_1 = "E71";
    /**
     * Return amount for payment 2
     */
    public static final String VARIABLE_PAYMENT_AMOUN_2 = "E72";
    /**
     * Return amount for payment 3
     */
    public static final String VARIABLE_PAYMENT_AMOUN_3 = "E73";
    /**
     * Return amount for payment 4
     */
    public static final String VARIABLE_PAYMENT_AMOUN_4 = "E74";
    /**
     * Return amount for payment 5
     */
    public static final String VARIABLE_PAYMENT_AMOUN_5 = "E75";
    /**
     * Return amount for paymnet 6
     */
    public static final String VARIABLE_PAYMENT_AMOUN_6 = "E76";
    /**
     * Return amount for paymnet 7
     */
    public static final String VARIABLE_PAYMENT_AMOUN_7 = "E77";
    /**
     * Return amount for paymnet 8
     */
    public static final String VARIABLE_PAYMENT_AMOUN_8 = "E78";
    /**
     * Return amount for paymnet 9
     */
    public static final String VARIABLE_PAYMENT_AMOUN_9 = "E79";
    /**
     * Return amount for paymnet 10
     */
    public static final String VARIABLE_PAYMENT_AMOUN_10 = "E7A";
    /**
     * Payment amount slots 11 to 16 use the same suffix sequence as the "1C" slots, but with the
     * prefix "E7". The two families stay parallel, so "1CB" and "E7B" both refer to slot 11.
     */
    public static final String VARIABLE_PAYMENT_AMOUN_11 = "E7B";
    /**
     * Slot 12 is "E7" plus "C", matching "1CC".
     */
    public static final String VARIABLE_PAYMENT_AMOUN_12 = "E7C";
    /**
     * Slot 13 is "E7" plus "D", matching "1CD".
     */
    public static final String VARIABLE_PAYMENT_AMOUN_13 = "E7D";
    /**
     * Slot 14 is "E7" plus "E", matching "1CE".
     */
    public static final String VARIABLE_PAYMENT_AMOUN_14 = "E7E";
    /**
     * Slot 15 is "E7" plus "F", matching "1CF".
     */
    public static final String VARIABLE_PAYMENT_AMOUN_15 = "E7F";
    /**
     * Slot 16 is "E7" plus "G", matching "1CG". The suffix continues past hexadecimal "F" here as
     * well.
     */
    public static final String VARIABLE_PAYMENT_AMOUN_16 = "E7G";

    /**
     * Return date and time las closing
     */
    public static final String VARIABLE_DAILY_CLOSURE = "E81";
    /**
     * Return current value of sensors
     */
    public static final String VARIABLE_STATUS = "F11";
    /**
     * Return value of fiscal memory state
     */
    public static final String VARIABLE_FISCAL_MEMORY_STATE = "F21";
    /**
     * Return content of header 1
     */
    public static final String VARIABLE_HEADER_1 = "F31";
    /**
     * Return content of header 2
     */
    public static final String VARIABLE_HEADER_2 = "F32";
    /**
     * Return content of header 3
     */
    public static final String VARIABLE_HEADER_3 = "F33";
    /**
     * Return content of header 4
     */
    public static final String VARIABLE_HEADER_4 = "F34";
	/*
     * Return content of header 5
	 */
            public static final String VARIABLE_HEADER_5 = "F35";
    /**
     * Return content of header 6
     */
    public static final String VARIABLE_HEADER_6 = "F36";
    /**
     * Return type of printer
     */
    public static final String VARIABLE_GET_PRINTER_TYPE = "F41";
    /**
     * Return free space in elj
     */
    public static final String VARIABLE_GET_ELJ_REST = "F51";
    /**
     * Return addidtional flags
     */
    public static final String VARIABLE_GET_FLAG_S90 = "F61";
    /**
     * Return firmware version and build date
     */
    public static final String VARIABLE_VERSION = "F71";
    /**
     * Return type of display
     */
    public static final String VARIABLE_DISPLAY_TYPE = "F81";

    // konstanty pre hodnoty v parametri funkcii
    /**
     * Method of fiscalisation - Training
     */
    public static final int TRAINING_MODE = 0;
    /**
     * Method of fiscalisation - Fiscal sale
     */
    public static final int FISCAL_SALE = 1;

    /**
     * Type of sale document - in price vales vat included
     */
    public static final int WITH_VAT = 0;
    /**
     * Type of sale document - in price vales vat not included
     */
    public static final int WITHOUT_VAT = 1;
    /**
     * Type of sale document - internal document
     */
    public static final int INTERNAL_DOCUMENT = 2;
    /**
     * Type of sale document - internal document without details
     */
    public static final int INTERNAL_DOCUMENT_SHORT = 3;


    /**
     * How to count rounding
     */
    public static final int BY_ROW = 0;
    /**
     * How to count rounding
     */
    public static final int BY_BLOCK = 1;

    /**
     * Type of paragon - positive value
     */
    public static final int POSITIVE_PARAGON = 0;
    /**
     * Type of paragon - negative value
     */
    public static final int NEGATIVE_PARAGON = 1;

    /**
     * Type of subtotal - inclide vat
     * D1 - full name of specific vat D0 - no name
     * E0 - suppress print subtotals value , E1 - shoe value
     * 0 bit independent rounding subtotal
     * 1 bit rounding 10 hal. only for totoal amount positve
     * 2 bit rounding 10 hal. only for totoal amount negative
     * 3 bit rounding 10 hal. except cash in total price
     * 4 1 - perform negative amount before payment 0 - normal mode
     */
    public static final int SUBTOTAL_WITH_VAT = 0;
    /**
     * Type of subtotal - without vat
     * D1 - full name of specific vat D0 - no name
     * E0 - suppress print subtotals value , E1 - shoe value
     * 0 bit independent rounding subtotal
     * 1 bit rounding 10 hal. only for totoal amount positve
     * 2 bit rounding 10 hal. only for totoal amount negative
     * 3 bit rounding 10 hal. except cash in total price
     * 4 1 - perform negative amount before payment 0 - normal mode
     */
    public static final int SUBTOTAL_WITHOUT_VAT = 2;

    /**
     * Type of discount on subtotal and item
     * D0 - value in price,  D2 with full name of specific vat
     */
    public static final int DISCOUNT_TYPE_ABSOLUTE_DISCOUNT = 0;
    /**
     * Type of discount on subtotal and item
     * D0 - value in price,  D2 with full name of specific vat
     */
    public static final int DISCOUNT_TYPE_ABSOLUTE_ADDITION = 1;
    /**
     * Type of discount on subtotal and item
     * D0 - value in price,  D2 with full name of specific vat
     */
    public static final int DISCOUNT_TYPE_RELATIVE_DISCOUNT = 2;
    /**
     * Type of discount on subtotal and item
     * D0 - value in price,  D2 with full name of specific vat
     */
    public static final int DISCOUNT_TYPE_RELATIVE_ADDITION = 3;

    /**
     * Type of printed report detaled
     */
    public static final int PRINT_INTERVAL_REPORT_DATAILED = 0;
    /**
     * Type of printed report  summary
     */
    public static final int PRINT_INTERVAL_REPORT_SUMMARY = 1;

    /**
     * Type of report - operative report X
     */
    public static final char PRINT_REPORT_X = 'X';
    /**
     * Type of report - operative report Z
     */
    public static final char PRINT_REPORT_Z = 'Z';

    // Konstanty pre komunikacny protokol !!!
    /**
     * end of word
     */
    public static final int END_OF_WORD = 0x00;
    /**
     * end of text
     */
    public static final int END_OF_TEXT = 0x03;
    /**
     * end of transmission
     */
    public static final int END_OF_TRANSMISSION = 0x04;
    /**
     * acknowledge character
     */
    public static final int ACKNOWLEDGE_CHARACTER = 0x06;

    /**
     * (XON) software flow control command to send data
     * 0x11
     */
    public static final int XON = 0x11;
    /**
     * (XOFF) software flow control command to stop to send data
     * 0x13
     */
    public static final int XOFF = 0x13;
    /**
     * negative acknowledge character
     */
    public static final int NEGATIVE_ACKNOWLEDGE_CHARACTER = 0x15;
    /**
     * end of transmission block
     */
    public static final int END_OF_TRANSMISSION_BLOCK = 0x17;
    /**
     * control prefix
     */
    public static final int CONTROL_PREFIX = 0x1c;
    /**
     * start of transmission block
     */
    public static final int START_OF_TRANSMISSION_BLOCK = ':';

    // Chybove stavy prebrate z fiskalnej pokladnice
    /**
     * Statu fiscal printer - no error
     */
    public static final int FM_OK = 0x00;
	/**
	 * Error of fp ( overheated)
	 */
	public static final int FM_ERROR_04 = 0x04;
    /**
     * Error of fp - low voltage
     */
    public static final int FM_ERROR_20 = 0x20;
    /**
     * Error of fp - request paragon open
     */
    public static final int FM_ERROR_21 = 0x21;
    /**
     * Error of fp - error in fiscal amount
     */
    public static final int FM_ERROR_22 = 0x22;
    /**
     * Error of fp - error in when finish paragon
     */
    public static final int FM_ERROR_23 = 0x23;
    /**
     * Error of fp - request paragon close
     */
    public static final int FM_ERROR_24 = 0x24;
    /**
     * Error of fp - invoice paid
     */
    public static final int FM_ERROR_25 = 0x25;
    /**
     * Error of fp - output from fiscal memory
     */
    public static final int FM_ERROR_26 = 0x26;
    /**
     * Error of fp - invalid input value
     */
    public static final int FM_ERROR_27 = 0x27;
    /**
     * Error of fp - fiscal memory nit formated
     */
    public static final int FM_ERROR_28 = 0x28;
    /**
     * Error of fp - subtotal not impened
     */
    public static final int FM_ERROR_29 = 0x29;
    /**
     * Error of fp - subtotal
     */
    public static final int FM_ERROR_2a = 0x2a;
    /**
     * Error of fp - daily closing is not perfomed
     */
    public static final int FM_ERROR_30 = 0x30;
    /**
     * Error of fp - date chage denied
     */
    public static final int FM_ERROR_31 = 0x31;
    /**
     * Error of fp - wrong date
     */
    public static final int FM_ERROR_32 = 0x32;
    /**
     * Error of fp - work with fiscal memory not permited
     */
    public static final int FM_ERROR_33 = 0x33;
    /**
     * Error of fp - fp not in the blocked state
     */
    public static final int FM_ERROR_34 = 0x34;
    /**
     * Error of fp - selting date is set
     */
    public static final int FM_ERROR_35 = 0x35;
    /**
     * Error of fp- no chip in printer
     */
    public static final int FM_ERROR_40 = 0x40;
    /**
     * Error of fp- chip is in the printer
     */
    public static final int FM_ERROR_41 = 0x41;
    /**
     * Error of fp- reading data error
     */
    public static final int FM_ERROR_42 = 0x42;
    /**
     * Error of fp- writing data error
     */
    public static final int FM_ERROR_43 = 0x43;
    /**
     * Error of fp- chip does not have space for data
     */
    public static final int FM_ERROR_46 = 0x46;
    /**
     * Error of fp - not sufficient param on input
     */
    public static final int FM_ERROR_50 = 0x50;
    /**
     * Error of fp - too many input param
     */
    public static final int FM_ERROR_51 = 0x51;
    /**
     * Error of fp - invalid input param
     */
    public static final int FM_ERROR_52 = 0x52;
    /**
     * Error of fp - invalid output data
     */
    public static final int FM_ERROR_53 = 0x53;
    /**
     * Error of fp - low voltage(battery)
     */
    public static final int FM_ERROR_54 = 0x54;
    /**
     * Error of fp - value overfow
     */
    public static final int FM_ERROR_55 = 0x55;
    /**
     * Error of fp- daily sales for category cannot be more then daily sales
     */
    public static final int FM_ERROR_56 = 0x56;
    /**
     * Error of fp- daily sales for department cannot be more then daily sales
     */
    public static final int FM_ERROR_57 = 0x57;
    /**
     * Error of fp- return value for category cannot be more then daily sales
     */
    public static final int FM_ERROR_58 = 0x58;
    /**
     * Error of fp- return value for department cannot be more then daily sales
     */
    public static final int FM_ERROR_59 = 0x59;
    /**
     * Error of fp - unsupported function code
     */
    public static final int FM_ERROR_60 = 0x60;
    /**
     * Error of fp - function is enabled only in inicialisation state
     */
    public static final int FM_ERROR_61 = 0x61;
    /**
     * Error of fp - function is disabled in inicialisation state
     */
    public static final int FM_ERROR_62 = 0x62;

    /**
     * Error of fp - first day closeing is not perfomed
     */
    public static final int FM_ERROR_63 = 0x63;
    /**
     * Error of fp - in fiscal moudule (cdrd) en error
     */
    public static final int FM_ERROR_64 = 0x64;

    /**
     * This is a device status code, placed between FM_ERROR_64 and FM_ERROR_66.
     */
    public static final int FM_ERROR_65 = 0x65;
    /**
     * Error of fp - load lib
     */
    public static final int FM_ERROR_66 = 0x66;
    /**
     * Error of fp - fiscal module (cdrd) is write protected
     */
    public static final int FM_ERROR_67 = 0x67;
    /**
     * Error of fp - date and tiem are not set
     */
    public static final int FM_ERROR_68 = 0x68;

    /**
     * This is a device status code in the 0x6x range.
     */
    public static final int FM_ERROR_69 = 0x69;
    /**
     * The name uses an uppercase hex suffix, while FM_ERROR_2a uses a lowercase one. Both names
     * carry the code's own value.
     */
    public static final int FM_ERROR_6A = 0x6a;
    /**
     * Error of fp - fp goes to date set after last chip close date
     */
    public static final int FM_ERROR_6B = 0x6b;
    /**
     * Error of fp - fiscal module (cdrd) does not contain last block
     */
    public static final int FM_ERROR_6C = 0x6c;
    /**
     * This is the last device status code in the 0x6x range in this class.
     */
    public static final int FM_ERROR_6D = 0x6d;

    /**
     * Error of fp- unsupported ESC sequence
     */
    public static final int FM_ERROR_81 = 0x81;
    /**
     * Error of fp- fiscal moudle has no location and has been enabled
     */
    public static final int FM_ERROR_82 = 0x82;
    /**
     * Error of fp- no logo stored in fm
     */
    public static final int FM_ERROR_83 = 0x83;
    /**
     * Error of fp- bad format of logo
     */
    public static final int FM_ERROR_84 = 0x84;
    /**
     * Error of fp- crc for logo is not correct
     */
    public static final int FM_ERROR_85 = 0x85;

    // KONSTANTY PRE ERROR NA PC

    /**
     * Error while initializing serial port
     */
    public static final int SERIAL_PORT_ERROR = -10000;
    /**
     * Errors raised on the PC side are negative. Device status codes in this class run from 0x00
     * to 0x85, so the two sets can never overlap in one int result. This group starts at -10001,
     * just after SERIAL_PORT_ERROR.
     */
    public static final int FM_UNSPECIFIED_ERROR = -10001;
    /**
     * This belongs to the same -100xx group of general host errors, numbered one step below the
     * previous value.
     */
    public static final int FM_ASYNC_ERROR = -10002;
    /**
     * This belongs to the -100xx group of general host errors.
     */
    public static final int FM_IO_ERROR = -10003;
    /**
     * This belongs to the -100xx group of general host errors.
     */
    public static final int FM_SYSTEM_INTERRUPTED_ERROR = -10004;
    /**
     * This belongs to the -100xx group of general host errors.
     */
    public static final int FM_UNSUPPORTED_OPERATION = -10005;
    /**
     * This is the last value in use in the -100xx group. A new general host error should take
     * -10007 so that it does not collide with the -101xx group.
     */
    public static final int FM_NOT_READY_TO_RECEIVE_DATA = -10006;

    /**
     * The -101xx block holds port and connection errors. It is kept apart from the -100xx general
     * errors, so the hundreds digit alone tells which group an error belongs to.
     */
    public static final int FM_COM_PORT_IN_USE_ERROR = -10100;
    /**
     * This belongs to the -101xx port and connection group.
     */
    public static final int FM_COM_PORT_NOT_EXIST_ERROR = -10101;
    /**
     * This belongs to the -101xx port and connection group.
     */
    public static final int FM_UNSUPPORTED_COMM_OPERATION = -10102;
    /**
     * This belongs to the -101xx port and connection group.
     */
    public static final int FM_COM_PORT_NOT_READY = -10103;
    /**
     * This sits in the -101xx block even though its name refers to logo format. Device logo errors
     * use 0x84 and 0x85 instead, so the two must not be confused.
     */
    public static final int FM_BAD_LOGO_FORMAT = -10104;
    /**
     * This is the last value in use in the -101xx block.
     */
    public static final int FM_NOT_CONNECTED = -10105;

    /**
     * The -102xx block holds file errors on the PC side.
     */
    public static final int FILE_NOT_FOUND = -10200;
    /**
     * This belongs to the -102xx file error group.
     */
    public static final int FILE_IO_ERROR = -10201;
    /**
     * This value is 0, the same as FM_OK. Code that compares a status against either name gets the
     * same result, so the two must stay equal if either one is changed.
     */
    public static final int FM_STATE_NORMAL = 0;

}
