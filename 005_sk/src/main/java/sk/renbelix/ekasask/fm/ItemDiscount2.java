/*
 * Adds a discount or surcharge line for the last valid receipt item, where the caller supplies
 * both the nominal value and the final amount to book. parseParams requires six parameters: row,
 * description, operation type 0–3, nominal amount or percentage, a VAT letter that may be empty,
 * and the final amount. doCommand takes the VAT and reference value from the last valid item.
 * Then, in one transaction, it books the final amount into the VAT total, the receipt total and
 * the value or percentage counters, records the line with both values, appends the raw command
 * bytes and saves the receipt.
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

public class ItemDiscount2 extends FmCommand {
    private static final Logger logger = LoggerManager.getLogger(ItemDiscount2.class.getName());
    private int row;
    private String description;
    /**
     * Nominal value from params[3]; stored on the line as its discount value but not used in any
     * total.
     */
    private BigDecimal discountValue;
    /**
     * Final amount from params[5]; this is the figure booked into every total and counter and
     * stored as the line's real discount value.
     */
    private BigDecimal discountValueZ;
    private BigDecimal referencedValue;
    private int operationType;
    /**
     * Null when params[4] is empty, meaning the VAT comes from the last valid item.
     */
    private Character vat;

    public ItemDiscount2(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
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
            byte status = parseParams();
            if (status == 0) {
                // Both branches require a last valid item. An explicit VAT letter must equal that
                // item's VAT, otherwise the command is refused before any transaction starts.
                if (vat == null) {
                    ItemModel item = fm.getParagon().getLastValidItem();
                    if (item == null) {
                        return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
                    }
                    vat = Character.valueOf(item.getVat());
                    referencedValue = new BigDecimal(item.getTotalPrice());
                } else {
                    ItemModel item = fm.getParagon().getLastValidItem();
                    if (item == null) {
                        return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
                    }
                    if (vat.charValue() != item.getVat()) {
                        return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
                    }
                    referencedValue = new BigDecimal(item.getTotalPrice());
                }

                // Types 0 and 1 update the value counter and types 2 and 3 the percentage counter;
                // even types subtract and odd types add. No percentage arithmetic happens here, so
                // a percentage line books whatever amount params[5] carries.
                fm.beginTransaction();
                switch (this.operationType) {
                    case 0:
                        // Discounts may not exceed the item total: a final amount of 4.00 against
                        // a 3.50 item is refused, while 3.50 is allowed. Surcharges (types 1 and
                        // 3) have no upper check here.
                        if (referencedValue.compareTo(discountValueZ) < 0) {
                            // Returning here ends the transaction without marking it
                            // successful.
                            fm.endTransaction();
                            return Constant.FM_ERROR_BAD_PARAMETER;
                        }
                        fm.getVat(vat.charValue()).appendLocalTotal(discountValueZ.negate());
                        fm.appendReceiptTotal(discountValueZ.negate());
                        fm.getDcsrLocalValueCounter().appendDiscountItem(discountValueZ);
                        break;
                    case 1:
                        fm.getVat(vat.charValue()).appendLocalTotal(discountValueZ);
                        fm.appendReceiptTotal(discountValueZ);
                        fm.getDcsrLocalValueCounter().appendSurchargeItem(discountValueZ);
                        break;
                    case 2:
                        // Same limit as type 0, compared against the final amount rather than the
                        // percentage.
                        if (referencedValue.compareTo(discountValueZ) < 0) {
                            fm.endTransaction();
                            return Constant.FM_ERROR_BAD_PARAMETER;
                        }
                        fm.getVat(vat.charValue()).appendLocalTotal(discountValueZ.negate());
                        fm.appendReceiptTotal(discountValueZ.negate());
                        fm.getDcsrLocalPercentageCounter().appendDiscountItem(discountValueZ);
                        break;
                    case 3:
                        fm.getVat(vat.charValue()).appendLocalTotal(discountValueZ);
                        fm.appendReceiptTotal(discountValueZ);
                        fm.getDcsrLocalPercentageCounter().appendSurchargeItem(discountValueZ);
                        break;
                }

                // The preline and postline pending in fiscal memory are attached here and cleared
                // right after, so each applies to one line only.
                fm.getParagon().addItem(new ItemModel.Builder()
                        .setRow(this.row)
                        .setDescription(this.description)
                        .setDiscountType(this.operationType)
                        .setDiscountValue(this.discountValue.toString())
                        .setDiscountRealValue(this.discountValueZ.toString())
                        .setVat(vat)
                        .setItemType(ItemModel.ItemType.itemDiscount2)
                        .setPreline(fm.getPreline())
                        .setPostline(fm.getPostline())
                        .build());
                fm.getParagon().appendBinaryData(binary);
                fm.setPreline(null);
                fm.setPostline(null);

                // The transaction is marked successful only after the receipt is saved; an
                // FmStoreToDbException from any step jumps to the handler below.
                fm.saveDbParagon();
                fm.setTransactionSuccesfull();
                fm.endTransaction();

            }
            return status;
        } catch (FmStoreToDbException e) {
            fm.endTransaction();
            logger.fatal("Database error", e);
            Function.initFMDB(fm);
            return -2;
        }
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = this.eKasa.getFm();
        PPEKK ppekk = this.eKasa.getPPEKK();

        // Only fiscal-memory state 2 and exactly six parameters are accepted.
        if (fm.getFmState() != 2) {
            return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }

        if (params.length != 6) {
            return Constant.FM_ERROR_PARAMETER_COUNT;
        }

        try {
            this.row = Integer.parseInt(params[0]);
            if ((this.row < 0) || (this.row > 9)) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            // In safe mode the row must follow the current actual row by one; rows 0–9 are
            // allowed.
            if ((fm.isSafeMode()) && (fm.getActualRow() != this.row - 1)) {
                return Constant.FM_ERROR_BAD_ROW_NUMBERING;
            }

            this.description = params[1];
            // The description is cut to 18 chars when its printable length exceeds 18. Empty
            // printable text, or any char from 0x00 to 0x19, is then rejected.
            if (Printer.getPrintableLength(ppekk.getPrinter(), this.description, true) > 18) {
                this.description = this.description.substring(0, 18);
            }
            if (Printer.getPrintableLength(ppekk.getPrinter(), this.description, false) == 0) {
                return Constant.FM_ERROR_PARAMETER_FORMAT;
            }
            if (Function.matches(this.description, ".*[\\x00-\\x19].*")) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            // Asterisks turn into spaces before the printer rewrites escape sequences.
            this.description = this.description.replaceAll("\\*", " ");
            this.description = ppekk.getPrinter().rewriteEscSequence(this.description, true, false);

            this.operationType = Integer.parseInt(params[2]);
            if (this.operationType < 0 || this.operationType > 3) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            // Fixed amounts and percentages get different format limits, 7/2 versus 2/2.
            switch (this.operationType) {
                case 0:
                case 1:
                    if (!Checkers.get().checkValueFormat(params[3], 7, 2)) {
                        return Constant.FM_ERROR_PARAMETER_FORMAT;
                    }
                    break;
                case 2:
                case 3:
                    if (!Checkers.get().checkValueFormat(params[3], 2, 2)) {
                        return Constant.FM_ERROR_PARAMETER_FORMAT;
                    }
                    break;
            }

            // Zaporne zlavy
            if (params[3].contains("-")) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }
            this.discountValue = new BigDecimal(params[3]);

            // params[4] may be empty but must be present. Empty means no VAT; one letter must pass
            // validateVat; 'X', or anything longer than one char, is refused.
            if (params[4].length() > 1) {
                return Constant.FM_ERROR_PARAMETER_FORMAT;
            }

            if (params[4].length() > 0 && params[4].charAt(0) == 'X') {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }

            if (params[4].equals("")) {
                vat = null;
            } else {

                vat = Character.valueOf(params[4].charAt(0));
                if (!fm.validateVat(vat.charValue())) {
                    return Constant.FM_ERROR_BAD_PARAMETER;
                }
            }

            // The final amount always uses the 7/2 format limits and may not carry a minus sign,
            // whatever the operation type.
            if (!Checkers.get().checkValueFormat(params[5], 7, 2)) {
                return Constant.FM_ERROR_PARAMETER_FORMAT;
            }

            // Zaporne zlavy
            if (params[5].contains("-")) {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }
            this.discountValueZ = new BigDecimal(params[5]);

        } catch (NumberFormatException e) {
            return Constant.FM_ERROR_BAD_PARAMETER;
        } catch (Exception e) {
            return Constant.FM_ERROR_BAD_PARAMETER;
        }

        return 0;
    }

}
