/*
 * Lists database columns as constants, each pairing a column name with the SQL type and
 * constraints used when that column is declared in a CREATE TABLE statement. Callers use row() for
 * the bare name in queries and updates, or fullSQL() for a column definition. Either form can take
 * RowPrefix values to build a family of related columns from one constant. The constants only
 * carry strings; the code that builds the statements decides which table a column belongs to.
 */
package sk.renbelix.ekasask.fm.db.enums;

/**
 * Class containing all columns in all tables in database. All used columns in code WILL BE HERE!
 *
 */
public enum Rows {
    /**
     * UNIQUE, so only one row can exist for each device id.
     */
    shedulerDeviceID("SHEDULER_DEVICE_ID","INTEGER UNIQUE"),
    shedulerEmail("SHEDULER_EMAIL","VARCHAR DEFAULT ''"),
    shedulerBackupEmail("SHEDULER_BACKUP_EMAIL","VARCHAR DEFAULT ''"),
    shedulerDU("SHEDULER_DU","INTEGER DEFAULT 0"),
    shedulerPPEKK("SHEDULER_PPEKK","INTEGER DEFAULT 0"),
    shedulerTime("SHEDULER_TIME","VARCHAR DEFAULT ''"),
    shedulerRepeat("SHEDULER_REPEAT","INTEGER DEFAULT 0"),
    shedulerDelay("SHEDULER_DELAY","INTEGER DEFAULT 0"),
    shedulerSMTP("SHEDULER_SMTP","VARCHAR DEFAULT ''"),
    shedulerDevice("SHEDULER_DEVICE","INTEGER DEFAULT 0"),
    /**
     * The constant name and the column text differ here: shedulerEvent holds SHEDULER_TYPE, while
     * shedulerType below holds SHEDULER_TYPE_PROCESS.
     */
    shedulerEvent("SHEDULER_TYPE","INTEGER DEFAULT 0"),
    shedulerActive("SHEDULER_ACTIVE","INTEGER DEFAULT 1"),
    shedulerType("SHEDULER_TYPE_PROCESS","INTEGER DEFAULT 0"),
    shedulerData("SHEDULER_DATA","VARCHAR DEFAULT ''"),

    fmState("FM_STATE","INTEGER"),
    fmGPVatPayer("FM_VAT_PAYER","INTEGER"),
    fmGPSafeMode("FM_SAFE_MODE","INTEGER"),
    fmException48("FM_48_VYNIMKA","INTEGER"),
    fmGPAutoCut("FM_AUTO_CUT","INTEGER"),
    fmGPDepositeOverhaul("FM_DEPOSITE_OVERHAUL","INTEGER"),
    fmRow("FM_ACTUAL_ROW","INTEGER"),
    fmPassword("FM_PASSWORD","VARCHAR(30)"),
    fmPrinterType("FM_PRINTER_TYPE","INTEGER"),
    fmPrinterBaud("FM_PRINTER_BAUD","INTEGER"),
    fmAdditionalHeader("FM_ADDITIONAL_HEADER","VARCHAR(300)"),
    fmAdditionalFooter("FM_ADDITIONAL_FOOTER","VARCHAR(300)"),
    fmSuperFooter("FM_SUPER_FOOTER","VARCHAR(300)"),
    fmHeader("FM_HEADER","VARCHAR(300)"),
    fmGT("FM_GT","VARCHAR(50)"),
    fmPreline("PRELINE","VARCHAR(100)"),
    fmPostline("POSTLINE","VARCHAR(100)"),
    fmLastReceiptId("RECEIPT_ID","VARCHAR(10)"),
    fmLastUID("RECEIPT_UID","VARCHAR(34)"),
    fmLastOKP("RECEIPT_OKP","VARCHAR(44)"),
    fmLastQR("RECEIPT_QR","VARCHAR"),
    fmLastPKP("RECEIPT_PKP","VARCHAR(350)"),
    fmReceiptTotal("RECEIPT_TOTAL","VARCHAR(15)"),
    fmLastPPEKKError("PPEKK_ERROR","INTEGER"),
    fmLastDBError("DB_ERROR","INTEGER"),
    fmLastSFSError("SFS_ERROR","INTEGER"),
    fmCharsPerRow("CHARS","INTEGER"),
    fmBarcodeTextPos("FM_BARCODE_TEXT_POS","VARCHAR"),
    fmBarcodeTextFont("FM_BARCODE_TEXT_FONT","VARCHAR"),
    fmBarcodeH("FM_BARCODE_H","INTEGER"),
    fmBarcodeW("FM_BARCODE_W","INTEGER"),
    fmReportNumber("REPORT_NUMBER","INTEGER"),
    fmReceiptNumber("RECEIPT_NUMBER","INTEGER"),
    fmParagon("FM_PARAGON","VARCHAR"),
    fmLastShiftDate("FM_LAST_SHIFT_DATE","VARCHAR"),
    fmLastReportDate("FM_LAST_REPORT_DATE","VARCHAR"),
    fmLastReceiptUUID("FM_LAST_RECEIPT_UUDI","VARCHAR(36)"),
    fmEmailDirectory("FM_EMAIL_DIRECTORY","VARCHAR"),
    fmJournalZFlag("FM_JOURNAL_Z_FLAG","VARCHAR(19)"),
    fmDisplayType("FM_DISPLAY_TYPE","INTEGER"),
    fmLicence("FM_LICENCE","VARCHAR"),
    fmReceiptRound("FM_RECEIPT_ROUND","VARCHAR"),
    fmReceiptRoundNegative("FM_RECEIPT_ROUND_NEGATIVE","VARCHAR"),
    fmReceiptRoundNegativeCount("FM_RECEIPT_ROUND_NEGATIVE_COUNT","INTEGER"),
    fmReceiptRoundPositive("FM_RECEIPT_ROUND_POSITIVE","VARCHAR"),
    fmReceiptRoundPositiveCount("FM_RECEIPT_ROUND_POSITIVE_COUNT","INTEGER"),

    /**
     * Single-character key; the UNIQUE constraint makes an insert of a character that already
     * exists fail.
     */
    IdChar("ID","VARCHAR(1) UNIQUE"),
    FmId("FM_ID","INTEGER UNIQUE"),
    VATValue("VAT_VALUE","INTEGER"),
    VATType("VAT_TYPE","VARCHAR(10)"),
    VAT("VAT","VARCHAR(15)"),
    Base("BASE","VARCHAR(15)"),
    Total("TOTAL","VARCHAR(15)"),
    Counter("COUNTER","INTEGER"),
    PaymentName("NAME","VARCHAR(40)"),
    PaymentMinCurrency("MIN_CURRENCY","VARCHAR(10)"),
    PaymentOverpay("OVERPAY","INTEGER"),
    Binary("BINARY","BLOB"),
    Print("PRINT","BLOB"),
    Status("STATUS","INTEGER"),
    Created("DATE","VARCHAR(19)"),
    /**
     * UNIQUE, so inserting a second row with the same 36-character value fails with a constraint
     * error.
     */
    UUID("UUID","VARCHAR(36) UNIQUE"),
    UID("UID","VARCHAR(34)"),
    PKP("PKP","VARCHAR(350)"),
    OKP("OKP","VARCHAR(44)"),
    QR_CODE("QR_CODE","VARCHAR(100)"),
    PCD_MONTH("PCD_M","INTEGER"),
    PCD_YEAR("PCD_Y","INTEGER"),
    PCD_NUMERICAL("PCD_N","INTEGER"),
    ReceiptType("RECEIPT_TYPE","VARCHAR(1)"),
    Confirmed("CONFIRMED","INTEGER"),
    transactionId("TRANSACTION_ID", "VARCHAR"),
    customTransactionId("CUSTOM_TRANSACTION_ID", "VARCHAR"),

    fmQRModel("QR_MODEL", "INTEGER"),
    fmQRModuleWidth("QR_MODULE_WIDTH", "INTEGER"),
    fmQRErrorCorrectionLevel("QR_ERROR_CORRECTION_LEVEL", "INTEGER"),
    fmQRLeftMargin("QR_LEFT_MARGIN", "INTEGER"),
    fmQRViewMode("QR_VIEW_MODE", "INTEGER"),

    recapitulation("RECAPITULATION","VARCHAR"),
    round("ROUND","VARCHAR"),
    paymentRecapitulation("PAYMENT_RECAPITULATION","VARCHAR"),
    ;

    /**
     * Column name as written into SQL; type holds everything after the name in a column
     * definition, such as INTEGER DEFAULT 0.
     */
    String row;
    String type;

    Rows(String row,String type) {
        this.row = row;
        this.type = type;
    }

    public String row() {
        return row;
    }

    /**
     * Concatenates the prefixes in argument order and then the column name; for example Total with
     * discount and value gives DISCOUNT_VALUE_TOTAL, and with no prefixes the plain name is
     * returned.
     */
    public String fullPrefixRow(RowPrefix... prefixes){
        String full = "";
        for (RowPrefix prefix : prefixes) {
            full = full+prefix.row();
        }
        return full+row;
    }

    public String type() {
        return type;
    }

    /**
     * Produces a column definition; for example shedulerActive gives SHEDULER_ACTIVE INTEGER
     * DEFAULT 1.
     */
    public String fullSQL() {
        return row+" "+type;
    }

    /**
     * Prefixes the name as fullPrefixRow does, then adds a space and the type; for example Counter
     * with payment and local gives PAYMENT_LOCAL_COUNTER INTEGER. Reads and writes reach a column
     * created this way only through the same prefix list.
     */
    public String fullPrefixSQL(RowPrefix... prefixes){
        String full = "";
        for (RowPrefix prefix : prefixes) {
            full = full+prefix.row();
        }
        return full+row+" "+type;
    }
}
