/*
 * Records a voucher item that pays part or all of the current receipt, lowering the receipt total
 * by the voucher's totalPrice. parseParams accepts FM state 2 or 3 with five parameters. doCommand
 * then opens a transaction, sets state 3, reduces the totals, and moves to state 4 when the
 * receipt total with VAT reaches zero. Which totals are reduced depends on whether today's date,
 * as a yyyyMMdd number, has reached Function.vatStartDate. The item and the raw command bytes are
 * added and the paragon is saved before the transaction is marked successful.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;
import java.util.Date;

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

public class VymenaPoukazu extends FmCommand {

    private static final Logger logger = LoggerManager.getLogger(VymenaPoukazu.class.getName());
    private String description;
    private String voucherID;
    private BigDecimal quantity;
    private BigDecimal totalPrice;
    /**
     * The voucher's VAT class. It is used for the item and, before vatStartDate, to choose which
     * local total is reduced.
     */
    private char vat;

    public VymenaPoukazu(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        super(eKasa, driver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        if (ppekk == null) {
            return -3;
        }
        try {
            if (!fm.isDbOk()) {
                return -2;
            }
            byte status = parseParams();
            if (status != 0) {
                return status;
            }
            fm.beginTransaction();
            // Entering from state 2 switches to state 3; a later voucher in state 3 leaves the
            // state unchanged.
            if (fm.getFmState() != 3) {
                fm.setFmState(3);
            }

            // A voucher needs a positive receipt total; otherwise 52 is returned, the transaction
            // is rolled back and the FM reloaded, so the state change above is undone.
            if (fm.getReceiptTotalWithVat().compareTo(BigDecimal.ZERO) == 1) {
                // From vatStartDate on, the voucher reduces the whole receipt total rather than
                // one VAT class. Today's date is formatted as yyyyMMdd and parsed to a long for
                // the comparison.
                if (Function.vatStartDate <= Long.parseLong(Formatter.get().generateStringDate("yyyyMMdd", new Date()))) {
                    // A receipt total of 8.00 with a voucher of 10.00 gives -2.00, so the total is
                    // set to zero and the local VAT totals are reset. Otherwise the total drops by
                    // the voucher, and the VAT class of the last paragon item takes the new total,
                    // which requires the paragon to hold at least one item already.
                    BigDecimal newLocalTotal = fm.getReceiptTotal().add(totalPrice.negate());
                    if (newLocalTotal.compareTo(BigDecimal.ZERO) == -1) {
                        fm.setReceiptTotal(BigDecimal.ZERO);
                        fm.resetLocalVats(false);
                    } else {
                        fm.appendReceiptTotal(totalPrice.negate());
                        fm.getVat(fm.getParagon().getItems().get(fm.getParagon().getItems().size() - 1).getVat()).setLocalTotal(fm.getReceiptTotal());
                    }
                } else {
                    // Before vatStartDate only the voucher's VAT class is reduced. A class total
                    // of 5.00 with a voucher of 8.00 lowers the receipt total by 5.00 and leaves
                    // the class at 0.00; a voucher of 3.00 lowers both by 3.00.
                    BigDecimal newLocalTotal = fm.getVat(vat).getLocalTotal().add(totalPrice.negate());
                    if (newLocalTotal.compareTo(BigDecimal.ZERO) == -1) {
                        fm.appendReceiptTotal(fm.getVat(vat).getLocalTotal().negate());
                        fm.getVat(vat).setLocalTotal(BigDecimal.ZERO);
                    } else {
                        fm.appendReceiptTotal(totalPrice.negate());
                        fm.getVat(vat).setLocalTotal(newLocalTotal);
                    }
                }

                // Receipt fully covered
                if (fm.getReceiptTotalWithVat().compareTo(BigDecimal.ZERO) == 0) {
                    // State 4 follows only when the total is exactly zero; any remaining amount
                    // keeps state 3.
                    fm.setFmState(4);
                }
            } else {
                fm.endTransaction();
                Function.initFMDB(fm);
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
            }

            // The voucher item carries no row, and voucherID is passed as the only non-specific
            // parameter.
            fm.getParagon().addItem(new ItemModel.Builder()
                    .setDescription(description)
                    .setTotalPrice(totalPrice.toString())
                    .setVat(vat)
                    .setQuantity(quantity.toString())
                    .setItemType(ItemModel.ItemType.voucher)
                    .setNonSpecificParams(new Object[]{voucherID})
                    .build());
            fm.getParagon().appendBinaryData(binary);

            // The success mark is set only after saveDbParagon returns without a
            // FmStoreToDbException.
            fm.saveDbParagon();
            fm.setTransactionSuccesfull();
            fm.endTransaction();

            return status;
        } catch (FmStoreToDbException ex) {
            // On a database failure the transaction ends unmarked, the state change and total
            // changes are not confirmed, the FM database is initialised again, and -2 is returned.
            fm.endTransaction();
            logger.fatal("Database error", ex);
            Function.initFMDB(fm);
            return -2;
        }
    }

    /**
     * Parameters in order: description, quantity, VAT class, total price, voucher ID. The first
     * failing check sets the returned code.
     */
    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        PPEKK ppekk = eKasa.getPPEKK();

        switch (fm.getFmState()) {
            case 2:
            case 3:
                break;
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }

        if (params.length != 5) {
            return Constant.FM_ERROR_PARAMETER_COUNT;
        }

        try {
            description = params[0];
            // The description is cut to the FM's character count rather than to a fixed width. The
            // cut counts String characters.
            if (Printer.getPrintableLength(ppekk.getPrinter(), description, true) > fm.getCharCount()) {
                description = description.substring(0, fm.getCharCount());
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
            //Rewrite ESC Sequences
            description = ppekk.getPrinter().rewriteEscSequence(description, true, false);

            // quantity is parsed before its format is checked. Non-numeric text therefore throws
            // and is reported as FM_ERROR_BAD_PARAMETER, while a parsable value outside the 6 and
            // 2 limits gives FM_ERROR_PARAMETER_FORMAT.
            quantity = new BigDecimal(params[1]);
            if (!Checkers.get().checkValueFormat(params[1], 6, 2)) {
                return Constant.FM_ERROR_PARAMETER_FORMAT;
            }

            // An empty VAT parameter makes charAt(0) throw, which the catch turns into
            // FM_ERROR_BAD_PARAMETER. 'X' is refused before validateVat.
            if (params[2].length() > 1) {
                return Constant.FM_ERROR_PARAMETER_FORMAT;
            }
            if (params[2].charAt(0) == 'X') {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }
            vat = params[2].charAt(0);
            if (!fm.validateVat(vat)) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            // totalPrice follows the same parse-then-check order as quantity, with the same
            // limits.
            totalPrice = new BigDecimal(params[3]);

            // Validate total price
            if (!Checkers.get().checkValueFormat(params[3], 6, 2)) {
                return Constant.FM_ERROR_PARAMETER_FORMAT;
            }

            voucherID = params[4];

            // voucherID is limited by String length rather than printable length, must be
            // non-empty, and must have no 0x00 to 0x19 characters. Unlike the description, it gets
            // no escape-sequence rewrite.
            if (voucherID.length() > fm.getCharCount()) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }
            if (voucherID.isEmpty()) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }
            if (Function.matches(voucherID, ".*[\\x00-\\x19].*")) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }
            voucherID = voucherID.replaceAll("\\*", " ");

        } catch (Exception e) {
            // Every exception, including a failed number parse, maps to FM_ERROR_BAD_PARAMETER.
            return Constant.FM_ERROR_BAD_PARAMETER;
        }

        return 0;
    }

}
