/*
 * Adds a discount or surcharge line that applies to the last valid item of the open receipt.
 * parseParams validates row, description, operation type 0–3, amount and an optional VAT letter
 * into fields. doCommand then takes the VAT and reference value from the last valid item and,
 * inside one fiscal-memory transaction, updates the VAT, receipt and discount/surcharge counters,
 * appends the line and the raw command bytes to the receipt, and saves it. Types 0 and 1 take a
 * fixed amount and types 2 and 3 a percentage of the item total; even types subtract and odd types
 * add.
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

public class ItemDiscount extends FmCommand {
  private static final Logger logger = LoggerManager.getLogger(ItemDiscount.class.getName());
  private int row;
  private String description;
  /**
   * Amount or percentage exactly as sent in params[3]; never negative, because parsing rejects any
   * minus sign.
   */
  private BigDecimal discountValue;
  /**
   * Total price of the last valid item; type 0 is checked against it and types 2 and 3 are
   * computed from it.
   */
  private BigDecimal referencedValue;
  /**
   * Amount actually booked into the totals: equal to discountValue for types 0 and 1, derived from
   * the percentage for types 2 and 3.
   */
  private BigDecimal realDiscountValue;
  private int operationType;
  /**
   * Null means no VAT letter was sent, so the last item's VAT is used.
   */
  private Character vat;

  public ItemDiscount(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
    super(eKasa, driver, binary, params);
    logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
  }

  @Override
  public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
    // Returns -3 before anything else when no PPEKK is given; -2 means the fiscal-memory database
    // is not usable.
    if (ppekk == null) {
      return -3;
    }
    try {
      if (!fm.isDbOk()) {
        return -2;
      }
      byte status = parseParams();
      if (status == 0) {
        // Both branches need a previous valid item. Without an explicit VAT the line inherits that
        // item's VAT; with one, it must match that item's VAT or the command is refused.
        if (vat == null) {
          ItemModel item = fm.getParagon().getLastValidItem();
          if (item == null) {
            return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
          }
          vat = item.getVat();
          referencedValue = new BigDecimal(item.getTotalPrice());
        } else {
          ItemModel item = fm.getParagon().getLastValidItem();
          if (item == null) {
            return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
          }
          if (vat != item.getVat()) {
            return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
          }
          referencedValue = new BigDecimal(item.getTotalPrice());
        }

        // All counter updates, the new receipt line and the save share one transaction, which is
        // marked successful only after saveDbParagon returns.
        fm.beginTransaction();
        switch (this.operationType) {
          case 0:
            realDiscountValue = discountValue;
            // A fixed discount larger than the item total is refused, e.g. 5.00 off a 3.20 item.
            if (referencedValue.compareTo(realDiscountValue) < 0) {
              // The transaction is ended without being marked successful before returning.
              fm.endTransaction();
              return Constant.FM_ERROR_BAD_PARAMETER;
            }
            fm.getVat(vat).appendLocalTotal(realDiscountValue.negate());
            fm.appendReceiptTotal(realDiscountValue.negate());
            fm.getDcsrLocalValueCounter().appendDiscountItem(realDiscountValue);
            break;
          case 1:
            realDiscountValue = discountValue;
            fm.getVat(vat).appendLocalTotal(realDiscountValue);
            fm.appendReceiptTotal(realDiscountValue);
            fm.getDcsrLocalValueCounter().appendSurchargeItem(realDiscountValue);
            break;
          case 2:
            // Dividing by 100 always terminates, so no ArithmeticException is thrown; e.g. 9.99 at
            // 15 gives 0.0999 × 15 = 1.4985, rounded half up to 1.50.
            realDiscountValue = referencedValue.divide(new BigDecimal("100")).multiply(discountValue).setScale(2, RoundingMode.HALF_UP);
            fm.getVat(vat).appendLocalTotal(realDiscountValue.negate());
            fm.appendReceiptTotal(realDiscountValue.negate());
            fm.getDcsrLocalPercentageCounter().appendDiscountItem(realDiscountValue);
            break;
          case 3:
            realDiscountValue = referencedValue.divide(new BigDecimal("100")).multiply(discountValue).setScale(2, RoundingMode.HALF_UP);
            fm.getVat(vat).appendLocalTotal(realDiscountValue);
            fm.appendReceiptTotal(realDiscountValue);
            fm.getDcsrLocalPercentageCounter().appendSurchargeItem(realDiscountValue);
            break;
        }

        // The pending preline and postline are attached to this line and cleared right after, so
        // the next item does not reuse them.
        fm.getParagon().addItem(new ItemModel.Builder()
                .setRow(this.row)
                .setDescription(this.description)
                .setDiscountType(this.operationType)
                .setDiscountValue(this.discountValue.toString())
                .setDiscountRealValue(this.realDiscountValue.toString())
                .setVat(this.vat)
                .setItemType(ItemModel.ItemType.itemDiscount)
                .setPreline(fm.getPreline())
                .setPostline(fm.getPostline())
                .build());
        fm.getParagon().appendBinaryData(binary);
        fm.setPreline(null);
        fm.setPostline(null);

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

    // Reads the state from eKasa's fiscal memory; only state 2 is accepted.
    if (fm.getFmState() != 2) {
      return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
    }

    if (params.length != 4 && params.length != 5) {
      return Constant.FM_ERROR_PARAMETER_COUNT;
    }

    try {
      this.row = Integer.parseInt(params[0]);
      if ((this.row < 0) || (this.row > 9)) {
        return Constant.FM_ERROR_BAD_PARAMETER;
      }
      // In safe mode rows must be consecutive: the row must be one more than the current actual
      // row.
      if ((fm.isSafeMode()) && (fm.getActualRow() != this.row - 1)) {
        return Constant.FM_ERROR_BAD_ROW_NUMBERING;
      }

      this.description = params[1];
      // Descriptions longer than 18 printable characters are cut to their first 18 chars. An empty
      // printable result is a format error, and any character from 0x00 to 0x19 is rejected.
      if (Printer.getPrintableLength(ppekk.getPrinter(), this.description, true) > 18) {
        this.description = this.description.substring(0, 18);
      }
      if (Printer.getPrintableLength(ppekk.getPrinter(), this.description, false) == 0) {
        return Constant.FM_ERROR_PARAMETER_FORMAT;
      }
      if (Function.matches(this.description, ".*[\\x00-\\x19].*")) {
        return Constant.FM_ERROR_BAD_PARAMETER;
      }
      // Asterisks become spaces before the printer rewrites escape sequences.
      this.description = this.description.replaceAll("\\*", " ");
      this.description = ppekk.getPrinter().rewriteEscSequence(this.description, true, false);

      this.operationType = Integer.parseInt(params[2]);
      if (this.operationType < 0 || this.operationType > 3) {
        return Constant.FM_ERROR_BAD_PARAMETER;
      }

      // Fixed amounts (types 0 and 1) and percentages (types 2 and 3) are checked with different
      // format limits, 7/2 and 2/2.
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

      // The optional fifth parameter must be a single VAT letter other than 'X' that validateVat
      // accepts. An empty string makes charAt throw, and the catch turns that into
      // FM_ERROR_BAD_PARAMETER.
      if (params.length == 5) {
        if (params[4].length() > 1) {
          return Constant.FM_ERROR_PARAMETER_FORMAT;
        }

        if (params[4].charAt(0) == 'X') {
          return Constant.FM_ERROR_BAD_PARAMETER;
        }

        this.vat = Character.valueOf(params[4].charAt(0));
        if (!fm.validateVat(this.vat.charValue())) {
          return Constant.FM_ERROR_BAD_PARAMETER;
        }
      } else {
        // Set explicitly so that doCommand takes the VAT from the last item rather than from an
        // earlier parse.
        this.vat = null;
      }

    } catch (NumberFormatException e) {
      return Constant.FM_ERROR_BAD_PARAMETER;
    } catch (Exception e) {
      return Constant.FM_ERROR_BAD_PARAMETER;
    }

    return 0;
  }
}
