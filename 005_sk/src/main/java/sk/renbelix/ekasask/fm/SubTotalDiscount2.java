/*
 * Applies a subtotal discount or surcharge like the single-value command, but the caller supplies
 * two amounts. discountValue is only recorded on the item, while discountValueZ is the amount that
 * actually moves the VAT class local total, the receipt total and the DCSR counter. No percentage
 * is computed here: every branch applies discountValueZ as given. The command needs FM state 2 and
 * six parameters. The item is stored with type subTotalDiscount2, the raw command bytes are
 * appended, and the paragon is saved before the transaction is marked successful.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;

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

public class SubTotalDiscount2 extends FmCommand {

    private static final Logger logger = LoggerManager.getLogger(SubTotalDiscount2.class.getName());
    private int row;
    private String description;
    private BigDecimal discountValue;
    private BigDecimal referencedValue;
    /**
     * Amount applied to the totals, taken from params[4]. discountValue from params[3] is kept
     * only for the item record.
     */
    private BigDecimal discountValueZ;
    private int operationType;
    private Character vat;

    public SubTotalDiscount2(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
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

            // Validation happens before beginTransaction, so a parameter error leaves no
            // transaction open.
            byte status = parseParams();
            if (status != 0) {
                return status;
            }

            fm.beginTransaction();

            // The base is the VAT class local total for a VAT payer, or the receipt total with VAT
            // otherwise.
            if (fm.isVatPayer()) {
                referencedValue = fm.getVat(vat).getLocalTotal();
            } else {
                referencedValue = fm.getReceiptTotalWithVat();
            }

            switch (operationType) {
                case 0:
                    // A discount larger than the base is refused. For example, a base of 10.00
                    // with discountValueZ 12.00 ends the transaction unmarked, with no total
                    // touched.
                    if (referencedValue.compareTo(discountValueZ) < 0) {
                        fm.endTransaction();
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
                    fm.getVat(vat).appendLocalTotal(discountValueZ.negate());
                    fm.appendReceiptTotal(discountValueZ.negate());
                    fm.getDcsrLocalValueCounter().appendDiscountSubtotal(discountValueZ);
                    break;
                case 1:
                    fm.getVat(vat).appendLocalTotal(discountValueZ);
                    fm.appendReceiptTotal(discountValueZ);
                    fm.getDcsrLocalValueCounter().appendSurchargeSubtotal(discountValueZ);
                    break;
                case 2:
                    if (referencedValue.compareTo(discountValueZ) < 0) {
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
                    fm.getVat(vat).appendLocalTotal(discountValueZ.negate());
                    fm.appendReceiptTotal(discountValueZ.negate());
                    fm.getDcsrLocalPercentageCounter().appendDiscountSubtotal(discountValueZ);
                    break;
                case 3:
                    fm.getVat(vat).appendLocalTotal(discountValueZ);
                    fm.appendReceiptTotal(discountValueZ);
                    fm.getDcsrLocalPercentageCounter().appendSurchargeSubtotal(discountValueZ);
                    break;
                default:
                    break;
            }

            // setDiscountValue keeps the caller's first amount and setDiscountRealValue keeps the
            // applied one, so params 10 and 3.33 both appear on the item.
            fm.getParagon().addItem(new ItemModel.Builder().setRow(row)
                    .setDescription(description)
                    .setDiscountType(operationType)
                    .setDiscountValue(discountValue.toString())
                    .setDiscountRealValue(discountValueZ.toString())
                    .setVat(vat)
                    .setItemType(ItemModel.ItemType.subTotalDiscount2)
                    .build());
            fm.getParagon().appendBinaryData(binary);

            fm.saveDbParagon();
            // The success mark follows the save; a FmStoreToDbException thrown by saveDbParagon
            // skips it.
            fm.setTransactionSuccesfull();
            fm.endTransaction();

            return status;
        } catch (FmStoreToDbException ex) {
            // On a database failure the transaction ends unmarked. The error is logged and the FM
            // database is initialised again before -2 is returned.
            fm.endTransaction();
            logger.fatal("Database error", ex);
            Function.initFMDB(fm);
            return -2;
        }
    }

    /**
     * Six parameters in order: row, description, operation type, discountValue, discountValueZ,
     * VAT class. The first failing check sets the returned code.
     */
    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        PPEKK ppekk = eKasa.getPPEKK();

        if (fm.getFmState() != 2) {
            return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }

        if (params.length != 6) {
            return Constant.FM_ERROR_PARAMETER_COUNT;
        }

        try {
            row = Integer.parseInt(params[0]);
            if (row < 0 || row > 9) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            // Pri zapnutom safe mode musi prist nasledujuci riadok po riadku ulozenom vo pamäti.
            if (fm.isSafeMode() && fm.getActualRow() != row - 1) {
                return Constant.FM_ERROR_BAD_ROW_NUMBERING;
            }

            // Validate description
            description = params[1];

            // The truncation counts String characters, while the limit test uses printable length.
            if (Printer.getPrintableLength(ppekk.getPrinter(), description, true) > 18) {
                description = description.substring(0, 18);
            }

            if (Printer.getPrintableLength(ppekk.getPrinter(), description, false) == 0) {
                return Constant.FM_ERROR_PARAMETER_FORMAT;
            }

            // Characters 0x00 to 0x19 are refused. Asterisks then become spaces, and escape
            // sequences are rewritten.
            if (Function.matches(description, ".*[\\x00-\\x19].*")) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            description = description.replaceAll("\\*", " ");
            description = ppekk.getPrinter().rewriteEscSequence(description, true, false);

            operationType = Integer.parseInt(params[2]);
            if (operationType < 0 || operationType > 1) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            switch (operationType) {
                case 0:
                case 1:
                    // params[3] must pass the format check with the limits 7 and 2.
                    if (!Checkers.get().checkValueFormat(params[3], 7, 2)) {
                        return Constant.FM_ERROR_PARAMETER_FORMAT;
                    }
                    break;
                default:
                    break;
            }

            if (params[3].contains("-")) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            discountValue = new BigDecimal(params[3]);

            // The applied amount gets the same format limits and the same minus-sign refusal as
            // params[3], so discountValueZ is never negative.
            if (!Checkers.get().checkValueFormat(params[4], 7, 2)) {
                return Constant.FM_ERROR_PARAMETER_FORMAT;
            }

            if (params[4].contains("-")) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            discountValueZ = new BigDecimal(params[4]);

            // An empty VAT parameter makes charAt(0) throw, which ends in FM_ERROR_BAD_PARAMETER.
            // 'X' is refused before validateVat.
            if (params[5].length() > 1) {
                return Constant.FM_ERROR_PARAMETER_FORMAT;
            }

            if (params[5].charAt(0) == 'X') {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            vat = params[5].charAt(0);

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
