/*
 * Builds the SQL text used to set up a fresh database: CREATE TABLE statements for the schedule,
 * state, device data, VAT, payment, globals and journal tables, plus INSERT statements that seed
 * the state, device data and globals tables with one starting row each. Table names come from
 * Tables. Column definitions come from Rows via fullSQL() and fullPrefixSQL(...), which appear
 * only inside CREATE column lists. Column names come from row() and fullPrefixRow(...), which fill
 * the INSERT column lists. The strings are plain constants; whatever runs them has to create a
 * table before inserting its seed row.
 */
package sk.renbelix.ekasask.fm.db;

import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.fm.db.enums.RowPrefix;
import sk.renbelix.ekasask.fm.db.enums.Rows;
import sk.renbelix.ekasask.fm.db.enums.Tables;
import sk.renbelix.ekasask.fm.enums.Baudrate;

/**
 * Holds only static String constants and declares no methods. Each constant is a single
 * concatenation. Because the parts call enum methods such as table(), fullSQL() and getBaudrate(),
 * the values are not compile-time constants. They are computed once, when this class is first
 * initialized. That means every referenced enum is loaded and its methods run at that moment, so
 * an exception thrown by any of those methods would make this class fail to initialize.
 */
public class DbConstructors {

    /**
     * Every CREATE statement uses IF NOT EXISTS, so running it again on an existing database
     * leaves that table as it is. The INSERT statements have no such guard, and each execution
     * adds another row. In each INSERT, the column list and the VALUES list are matched by
     * position alone. For example, INSERT_DB_FM_DATA names 46 columns and gives 46 values, and the
     * 19th pair puts 40 into fmCharsPerRow. Adding or moving a column in a CREATE means changing
     * its INSERT in the same position in both lists. Barcode text position and font are stored as
     * the enum constant names, quoted as text. The baud rate comes from Baudrate.b19200 rather
     * than a literal.
     */
    public static final String
            CREATE_DB_SHEDULE =
            "CREATE TABLE IF NOT EXISTS " + Tables.fmShedule.table() + "(" +
                    Rows.shedulerDeviceID.fullSQL() + "," +
                    Rows.shedulerEmail.fullSQL() + "," +
                    Rows.shedulerBackupEmail.fullSQL() + "," +
                    Rows.shedulerDU.fullSQL() + "," +
                    Rows.shedulerPPEKK.fullSQL() + "," +
                    Rows.shedulerTime.fullSQL() + "," +
                    Rows.shedulerRepeat.fullSQL() + "," +
                    Rows.shedulerDelay.fullSQL() + "," +
                    Rows.shedulerSMTP.fullSQL() + "," +
                    Rows.shedulerDevice.fullSQL() + "," +
                    Rows.shedulerEvent.fullSQL() + "," +
                    Rows.shedulerActive.fullSQL() + "," +
                    Rows.shedulerType.fullSQL() + "," +
                    Rows.shedulerData.fullSQL() + ");",
            CREATE_DB_FM_STATES =
                    "CREATE TABLE IF NOT EXISTS " + Tables.fmStates.table() + "(" +
                            Rows.fmState.fullSQL() + "," +
                            Rows.fmGPVatPayer.fullSQL() + "," +
                            Rows.fmGPSafeMode.fullSQL() + "," +
                            Rows.fmException48.fullSQL() + "," +
                            Rows.fmGPDepositeOverhaul.fullSQL() + "," +
                            Rows.fmGPAutoCut.fullSQL() + ");",
            INSERT_DB_FM_STATES =
                    "INSERT INTO " + Tables.fmStates.table() + "(" +
                            Rows.fmState.row() + "," +
                            Rows.fmGPVatPayer.row() + "," +
                            Rows.fmGPSafeMode.row() + "," +
                            Rows.fmException48.row() + "," +
                            Rows.fmGPDepositeOverhaul.row() + "," +
                            Rows.fmGPAutoCut.row() + ") VALUES (" +
                            "0," +
                            "1," +
                            "0," +
                            "0," +
                            "0," +
                            "0);",
            CREATE_DB_FM_DATA =
                    "CREATE TABLE IF NOT EXISTS " + Tables.fmData.table() + "(" +
                            Rows.fmRow.fullSQL() + "," +
                            Rows.fmPassword.fullSQL() + "," +
                            Rows.fmPrinterType.fullSQL() + "," +
                            Rows.fmPrinterBaud.fullSQL() + "," +
                            Rows.fmAdditionalHeader.fullSQL() + "," +
                            Rows.fmAdditionalFooter.fullSQL() + "," +
                            Rows.fmHeader.fullSQL() + "," +
                            Rows.fmGT.fullSQL() + "," +
                            Rows.fmReportNumber.fullSQL() + "," +
                            Rows.fmReceiptNumber.fullSQL() + "," +
                            Rows.fmPreline.fullSQL() + "," +
                            Rows.fmPostline.fullSQL() + "," +
                            Rows.fmLastReceiptId.fullSQL() + "," +
                            Rows.fmLastUID.fullSQL() + "," +
                            Rows.fmLastOKP.fullSQL() + "," +
                            Rows.fmReceiptTotal.fullSQL() + "," +
                            Rows.fmLastPPEKKError.fullSQL() + "," +
                            Rows.fmLastDBError.fullSQL() + "," +
                            Rows.fmCharsPerRow.fullSQL() + "," +
                            Rows.fmBarcodeTextPos.fullSQL() + "," +
                            Rows.fmBarcodeTextFont.fullSQL() + "," +
                            Rows.fmBarcodeH.fullSQL() + "," +
                            Rows.fmBarcodeW.fullSQL() + "," +
                            Rows.fmParagon.fullSQL() + "," +
                            Rows.fmLastShiftDate.fullSQL() + "," +
                            Rows.fmLastReportDate.fullSQL() + "," +
                            Rows.fmQRModel.fullSQL() + "," +
                            Rows.fmQRModuleWidth.fullSQL() + "," +
                            Rows.fmQRErrorCorrectionLevel.fullSQL() + "," +
                            Rows.fmQRLeftMargin.fullSQL() + "," +
                            Rows.fmQRViewMode.fullSQL() + "," +
                            Rows.fmLastReceiptUUID.fullSQL() + "," +
                            Rows.fmLastQR.fullSQL() + "," +
                            Rows.fmLastPKP.fullSQL() + "," +
                            Rows.transactionId.fullSQL() + "," +
                            Rows.fmEmailDirectory.fullSQL() + "," +
                            Rows.fmJournalZFlag.fullSQL() + "," +
                            Rows.fmLastSFSError.fullSQL() + "," +
                            Rows.fmDisplayType.fullSQL() + "," +
                            Rows.fmLicence.fullSQL() + "," +
                            Rows.fmSuperFooter.fullSQL() + "," +
                            Rows.fmReceiptRound.fullSQL() + "," +
                            Rows.fmReceiptRoundNegative.fullSQL() + "," +
                            Rows.fmReceiptRoundNegativeCount.fullSQL() + "," +
                            Rows.fmReceiptRoundPositive.fullSQL() + "," +
                            Rows.fmReceiptRoundPositiveCount.fullSQL() + ");",
            INSERT_DB_FM_DATA =
                    "INSERT INTO " + Tables.fmData.table() + "(" +
                            Rows.fmRow.row() + "," +
                            Rows.fmPassword.row() + "," +
                            Rows.fmPrinterType.row() + "," +
                            Rows.fmPrinterBaud.row() + "," +
                            Rows.fmAdditionalHeader.row() + "," +
                            Rows.fmAdditionalFooter.row() + "," +
                            Rows.fmHeader.row() + "," +
                            Rows.fmGT.row() + "," +
                            Rows.fmReportNumber.row() + "," +
                            Rows.fmReceiptNumber.row() + "," +
                            Rows.fmPreline.row() + "," +
                            Rows.fmPostline.row() + "," +
                            Rows.fmLastReceiptId.row() + "," +
                            Rows.fmLastUID.row() + "," +
                            Rows.fmLastOKP.row() + "," +
                            Rows.fmReceiptTotal.row() + "," +
                            Rows.fmLastPPEKKError.row() + "," +
                            Rows.fmLastDBError.row() + "," +
                            Rows.fmCharsPerRow.row() + "," +
                            Rows.fmBarcodeTextPos.row() + "," +
                            Rows.fmBarcodeTextFont.row() + "," +
                            Rows.fmBarcodeH.row() + "," +
                            Rows.fmBarcodeW.row() + "," +
                            Rows.fmParagon.row() + "," +
                            Rows.fmLastShiftDate.row() + "," +
                            Rows.fmLastReportDate.row() + "," +
                            Rows.fmQRModel.row() + "," +
                            Rows.fmQRModuleWidth.row() + "," +
                            Rows.fmQRErrorCorrectionLevel.row() + "," +
                            Rows.fmQRLeftMargin.row() + "," +
                            Rows.fmQRViewMode.row() + "," +
                            Rows.fmLastReceiptUUID.row() + "," +
                            Rows.fmLastQR.row() + "," +
                            Rows.fmLastPKP.row() + "," +
                            Rows.transactionId.row() + "," +
                            Rows.fmEmailDirectory.row() + "," +
                            Rows.fmJournalZFlag.row() + "," +
                            Rows.fmLastSFSError.row() + "," +
                            Rows.fmDisplayType.row() + "," +
                            Rows.fmLicence.row() + "," +
                            Rows.fmSuperFooter.row() + "," +
                            Rows.fmReceiptRound.row() + "," +
                            Rows.fmReceiptRoundNegative.row() + "," +
                            Rows.fmReceiptRoundNegativeCount.row() + "," +
                            Rows.fmReceiptRoundPositive.row() + "," +
                            Rows.fmReceiptRoundPositiveCount.row() +
                            ") VALUES (" +
                            "0," +
                            "'IrcMnSiCwTrwKLNO8N9SBw==',"  +
                            "0," +
                            Baudrate.b19200.getBaudrate() + "," +
                            "''," +
                            "''," +
                            "'\n\n\n\n\n\n'," +
                            "0.00," +
                            "1," +
                            "0," +
                            "null," +
                            "null," +
                            "0," +
                            "''," +
                            "''," +
                            "'0.00'," +
                            "0," +
                            "0," +
                            "40," +
                            "'" + BARCODE_TEXT_POSITION.BELOW.name() + "'," +
                            "'" + BARCODE_FONT_SIZE.SMALL.name() + "'," +
                            "40," +
                            "2," +
                            "null," +
                            "null," +
                            "null," +
                            "49," +
                            "0," +
                            "0," +
                            "0," +
                            "0," +
                            "''," +
                            "''," +
                            "''," +
                            "''," +
                            "''," +
                            "'2000-01-01 00:00:01'," +
                            "0," +
                            "0," +
                            "null," +
                            "''," +
                            "'0.00'," +
                            "'0.00'," +
                            "0," +
                            "'0.00'," +
                            "0);",
            CREATE_DB_VAT_DATA =
                    "CREATE TABLE IF NOT EXISTS " + Tables.fmVats.table() + "(" +
                            Rows.IdChar.fullSQL() + "," +
                            Rows.VATValue.fullSQL() + "," +
                            Rows.VATType.fullSQL() + "," +
                            Rows.VAT.fullPrefixSQL(RowPrefix.local) + "," +
                            Rows.VAT.fullPrefixSQL(RowPrefix.global) + "," +
                            Rows.Base.fullPrefixSQL(RowPrefix.local) + "," +
                            Rows.Base.fullPrefixSQL(RowPrefix.global) + "," +
                            Rows.Total.fullPrefixSQL(RowPrefix.local) + "," +
                            Rows.Total.fullPrefixSQL(RowPrefix.global) + ");",
            CREATE_DB_PAYMENT_DATA =
                    "CREATE TABLE IF NOT EXISTS " + Tables.fmPayments.table() + "(" +
                            Rows.FmId.fullSQL() + "," +
                            Rows.PaymentName.fullSQL() + "," +
                            Rows.PaymentMinCurrency.fullSQL() + "," +
                            Rows.PaymentOverpay.fullSQL() + "," +
                            Rows.Total.fullPrefixSQL(RowPrefix.local) + "," +
                            Rows.Total.fullPrefixSQL(RowPrefix.global) + "," +
                            Rows.Total.fullPrefixSQL(RowPrefix.exchange, RowPrefix.local) + "," +
                            Rows.Total.fullPrefixSQL(RowPrefix.exchange, RowPrefix.global) + "," +
                            Rows.Total.fullPrefixSQL(RowPrefix.deposite, RowPrefix.local) + "," +
                            Rows.Total.fullPrefixSQL(RowPrefix.deposite, RowPrefix.global) + "," +
                            Rows.Total.fullPrefixSQL(RowPrefix.withdraw, RowPrefix.local) + "," +
                            Rows.Total.fullPrefixSQL(RowPrefix.withdraw, RowPrefix.global) + "," +
                            Rows.Counter.fullPrefixSQL(RowPrefix.local) + "," +
                            Rows.Counter.fullPrefixSQL(RowPrefix.global) + "," +
                            Rows.Counter.fullPrefixSQL(RowPrefix.deposite, RowPrefix.local) + "," +
                            Rows.Counter.fullPrefixSQL(RowPrefix.deposite, RowPrefix.global) + "," +
                            Rows.Counter.fullPrefixSQL(RowPrefix.withdraw, RowPrefix.local) + "," +
                            Rows.Counter.fullPrefixSQL(RowPrefix.withdraw, RowPrefix.global) + ");",
            CREATE_DB_GLOBALS_DATA =
                    "CREATE TABLE IF NOT EXISTS " + Tables.fmGlobals.table() + "("
                            + Rows.Total.fullPrefixSQL(RowPrefix.discount, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.discount, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.discount, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.discount, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.surcharge, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.surcharge, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.surcharge, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.surcharge, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.subtotalDiscount, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.subtotalDiscount, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.subtotalDiscount, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.subtotalDiscount, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.subtotalSurcharge, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.subtotalSurcharge, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.subtotalSurcharge, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.subtotalSurcharge, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.discount, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.discount, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.discount, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.discount, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.surcharge, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.surcharge, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.surcharge, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.surcharge, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.subtotalDiscount, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.subtotalDiscount, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.subtotalDiscount, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.subtotalDiscount, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.subtotalSurcharge, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.subtotalSurcharge, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.subtotalSurcharge, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.subtotalSurcharge, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.itemVoid, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.itemVoid, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.itemVoid, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.itemVoid, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.itemNegative, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.itemNegative, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.itemNegative, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.itemNegative, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.itemReturn, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.itemReturn, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.itemReturn, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.itemReturn, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.itemDestroy, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.itemDestroy, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.itemDestroy, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.itemDestroy, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.itemPackage, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.itemPackage, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.itemPackage, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.itemPackage, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.round, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.round, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.round, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.round, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.deposite, RowPrefix.withdraw) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.invoice) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.invoice) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.invalidReceipt) + ","
                            + Rows.Counter.fullPrefixSQL(RowPrefix.invalidReceipt) + ","
                            + Rows.Total.fullPrefixSQL(RowPrefix.invoice, RowPrefix.local) + ");",
            INSERT_DB_GLOBALS =
                    "INSERT INTO " + Tables.fmGlobals.table() + "("
                            + Rows.Total.fullPrefixRow(RowPrefix.discount, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.discount, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.discount, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.discount, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.surcharge, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.surcharge, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.surcharge, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.surcharge, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.value, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.value, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.discount, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.discount, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.discount, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.discount, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.surcharge, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.surcharge, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.surcharge, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.surcharge, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.percent, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.percent, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.itemVoid, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.itemVoid, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.itemVoid, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.itemVoid, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.itemNegative, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.itemNegative, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.itemNegative, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.itemNegative, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.itemReturn, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.itemReturn, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.itemReturn, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.itemReturn, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.itemDestroy, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.itemDestroy, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.itemDestroy, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.itemDestroy, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.itemPackage, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.itemPackage, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.itemPackage, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.itemPackage, RowPrefix.global) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.round, RowPrefix.local) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.round, RowPrefix.local) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.round, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.round, RowPrefix.global) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.deposite, RowPrefix.withdraw) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.invoice) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.invoice) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.invalidReceipt) + ","
                            + Rows.Counter.fullPrefixRow(RowPrefix.invalidReceipt) + ","
                            + Rows.Total.fullPrefixRow(RowPrefix.invoice, RowPrefix.local)
                            + ") VALUES ('0.00','0.00',0,0,'0.00','0.00',0,0,'0.00','0.00',0,0,'0.00','0.00',0,0,'0.00','0.00',0,0,'0.00','0.00',0,0,'0.00','0.00',0,0,'0.00','0.00',0,0,'0.00',0,'0.00',0,'0.00',0,'0.00',0,'0.00',0,'0.00',0,'0.00',0,'0.00',0,'0.00',0,'0.00',0,'0.00',0,'0.00',0,0,'0.00',0,'0.00',0,'0.00');",
            CREATE_DB_JOURNAL_DATA =
                    "CREATE TABLE IF NOT EXISTS " + Tables.fmJournal.table() + "("
                            + Rows.UUID.fullSQL() + ","
                            + Rows.Confirmed.fullSQL() + ","
                            + Rows.Created.fullSQL() + ","
                            + Rows.Status.fullSQL() + ","
                            + Rows.UID.fullSQL() + ","
                            + Rows.OKP.fullSQL() + ","
                            + Rows.PKP.fullSQL() + ","
                            + Rows.QR_CODE.fullSQL() + ","
                            + Rows.PCD_MONTH.fullSQL() + ","
                            + Rows.PCD_YEAR.fullSQL() + ","
                            + Rows.PCD_NUMERICAL.fullSQL() + ","
                            + Rows.ReceiptType.fullSQL() + ","
                            + Rows.fmReceiptNumber.fullSQL() + ","
                            + Rows.fmReportNumber.fullSQL() + ","
                            + Rows.Binary.fullSQL() + ","
                            + Rows.Print.fullSQL() + ","
                            + Rows.transactionId.fullSQL() + ","
                            + Rows.customTransactionId.fullSQL() + ","
                            + Rows.recapitulation.fullSQL() + ","
                            + Rows.round.fullSQL() + ","
                            + Rows.paymentRecapitulation.fullSQL() + ");";

}
