/*
 * Applies a discount or surcharge to the subtotal of the receipt being built, then records it as
 * an item on the paragon. doCommand first checks that a PPEKK is present (otherwise -3) and that
 * the database is usable (otherwise -2). It then runs parseParams, and only after that opens an FM
 * transaction. The applied amount changes the VAT class local total, the receipt total and a DCSR
 * counter together, so the three stay in step. The rejection, success and database-error paths
 * each end the transaction, and only the success path marks it successful first.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.ItemModel;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.Printer;

public class SubTotalDiscount extends FmCommand {

    private static final Logger logger = LoggerManager.getLogger(SubTotalDiscount.class.getName());
    private int row;
    private String description;
    private BigDecimal discountValue;
    /**
     * Base that the discount is measured against, read again inside the transaction on each
     * doCommand.
     */
    private BigDecimal referencedValue;
    /**
     * Amount actually applied and stored as the item's real value. For value types it equals
     * discountValue; for percentage types it is computed from referencedValue.
     */
    private BigDecimal realDiscountValue;
    private int operationType;
    private Character vat;

    public SubTotalDiscount(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        super(eKasa, driver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    @Override
    public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        if (ppekk == null) {
            return -3;
        }

        try {
            if (!fm.isDbOk()) {
                return -2;
            }

            // parseParams fills every field used below. A non-zero status returns before any
            // transaction is opened, so there is nothing to undo.
            byte status = parseParams();
            if (status != 0) {
                return status;
            }

            fm.beginTransaction();

            // For a VAT payer the base is the chosen VAT class's local total; otherwise it is the
            // whole receipt total with VAT.
            if (fm.isVatPayer()) {
                referencedValue = fm.getVat(vat).getLocalTotal();
            } else {
                referencedValue = fm.getReceiptTotalWithVat();
            }

            switch (operationType) {
                case 0:
                    realDiscountValue = discountValue;
                    // A value discount may not exceed the base it reduces, so the total never goes
                    // negative; returning here ends the transaction without marking it
                    // successful.
                    if (referencedValue.compareTo(realDiscountValue) < 0) {
                        fm.endTransaction();
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
                    // The VAT class total, the receipt total and the value counter move by the
                    // same amount, so they stay consistent with each other.
                    fm.getVat(vat).appendLocalTotal(realDiscountValue.negate());
                    fm.appendReceiptTotal(realDiscountValue.negate());
                    fm.getDcsrLocalValueCounter().appendDiscountSubtotal(realDiscountValue);
                    break;
                case 1:
                    realDiscountValue = discountValue;
                    fm.getVat(vat).appendLocalTotal(realDiscountValue);
                    fm.appendReceiptTotal(realDiscountValue);
                    fm.getDcsrLocalValueCounter().appendSurchargeSubtotal(realDiscountValue);
                    break;
                case 2:
                    // Percentage example: a base of 33.33 and discountValue 10 give 33.33/100 =
                    // 0.3333, times 10 = 3.3330, rounded half-up to 3.33. Dividing by 100 always
                    // terminates, so divide needs no rounding mode.
                    realDiscountValue = referencedValue.divide(new BigDecimal("100")).multiply(discountValue).setScale(2, RoundingMode.HALF_UP);
                    fm.getVat(vat).appendLocalTotal(realDiscountValue.negate());
                    fm.appendReceiptTotal(realDiscountValue.negate());
                    fm.getDcsrLocalPercentageCounter().appendDiscountSubtotal(realDiscountValue);
                    break;
                case 3:
                    realDiscountValue = referencedValue.divide(new BigDecimal("100")).multiply(discountValue).setScale(2, RoundingMode.HALF_UP);
                    fm.getVat(vat).appendLocalTotal(realDiscountValue);
                    fm.appendReceiptTotal(realDiscountValue);
                    fm.getDcsrLocalPercentageCounter().appendSurchargeSubtotal(realDiscountValue);
                    break;
                default:
                    break;
            }

            // The item keeps both the requested value and the applied amount, so a percentage
            // entry records, for example, 10 and 3.33. The raw command bytes are appended before
            // the paragon is saved.
            fm.getParagon().addItem(new ItemModel.Builder().setRow(row)
                    .setDescription(description)
                    .setDiscountType(operationType)
                    .setDiscountValue(discountValue.toString())
                    .setDiscountRealValue(realDiscountValue.toString())
                    .setVat(vat)
                    .setItemType(ItemModel.ItemType.subTotalDiscount)
                    .build());
            fm.getParagon().appendBinaryData(binary);

            fm.saveDbParagon();
            // setTransactionSuccesfull is reached only after saveDbParagon returns. A
            // FmStoreToDbException from the save skips it and goes to the catch.
            fm.setTransactionSuccesfull();
            fm.endTransaction();

            return status;
        } catch (FmStoreToDbException ex) {
            // On a database failure the transaction ends without the success mark. The error is
            // logged as fatal and the FM database is initialised again before -2 is returned.
            fm.endTransaction();
            logger.fatal("Database error", ex);
            Function.initFMDB(fm);
            return -2;
        }

    }

    /**
     * Validates five parameters in order (row, description, operation type, value, VAT class) and
     * stores them in fields. The first failing check decides the returned code; 0 means every
     * field has been set.
     */
    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        PPEKK ppekk = eKasa.getPPEKK();

        // Subtotal discounts are accepted only in FM state 2.
        if (fm.getFmState() != 2) {
            return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }

        if (params.length != 5) {
            return Constant.FM_ERROR_PARAMETER_COUNT;
        }

        try {
            row = Integer.parseInt(params[0]);
            // The row must be a single digit. For example, with safe mode on and a stored row of
            // 3, only row 4 passes the next check.
            if (row < 0 || row > 9) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            // Pri zapnutom safe mode musi prist nasledujuci riadok po riadku ulozenom vo pamäti.
            if (fm.isSafeMode() && fm.getActualRow() != row - 1) {
                return Constant.FM_ERROR_BAD_ROW_NUMBERING;
            }

            // Validate description
            description = params[1];

            // The cut counts String characters, not printable width. A description that then
            // prints as nothing is rejected with a format error.
            if (Printer.getPrintableLength(ppekk.getPrinter(), description, true) > 18) {
                description = description.substring(0, 18);
            }

            if (Printer.getPrintableLength(ppekk.getPrinter(), description, false) == 0) {
                return Constant.FM_ERROR_PARAMETER_FORMAT;
            }

            // Any character from 0x00 to 0x19 is refused. After that, asterisks become spaces and
            // escape sequences are rewritten for the printer, in that order.
            if (Function.matches(description, ".*[\\x00-\\x19].*")) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            description = description.replaceAll("\\*", " ");
            //Rewrite ESC Sequences
            description = ppekk.getPrinter().rewriteEscSequence(description, true, false);

            // Discount or surcharge
            operationType = Integer.parseInt(params[2]);
            if (operationType < 0 || operationType > 1) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            switch (operationType) {
                case 0:
                case 1:
                    // params[3] must pass Checkers.checkValueFormat with the limits 7 and 2 before
                    // it is parsed as a BigDecimal.
                    if (!Checkers.get().checkValueFormat(params[3], 7, 2)) {
                        return Constant.FM_ERROR_PARAMETER_FORMAT;
                    }
                    break;
                default:
                    break;
            }

            // A minus sign is refused, so discountValue is never negative; whether the amount
            // lowers or raises the total comes from operationType alone.
            if (params[3].contains("-")) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            discountValue = new BigDecimal(params[3]);

            // The VAT class must be one character. An empty params[4] makes charAt(0) throw, and
            // the generic catch turns that into FM_ERROR_BAD_PARAMETER. 'X' is refused before
            // validateVat is asked.
            if (params[4].length() > 1) {
                return Constant.FM_ERROR_PARAMETER_FORMAT;
            }

            if (params[4].charAt(0) == 'X') {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            vat = params[4].charAt(0);

            // Validate VAT
            if (!fm.validateVat(vat)) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            return 0;

        } catch (NumberFormatException e) {
            return Constant.FM_ERROR_BAD_PARAMETER;
        } catch (Exception e) {
            return Constant.FM_ERROR_BAD_PARAMETER;
        }
    }
}
