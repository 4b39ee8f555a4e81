/*
 * Records a negative item on the open receipt, always under VAT letter 'X'. parseParams validates
 * the seven parameters into fields, and doCommand books the price as a subtraction inside one
 * fiscal-memory transaction. The total price lowers the 'X' VAT total and the receipt total, while
 * the negative counter receives the positive amount. The line, the pending preline and postline
 * and the raw command bytes are then stored and the receipt saved.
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

public class ItemNegative extends FmCommand {
  private static final Logger logger = LoggerManager.getLogger(ItemNegative.class.getName());
  private int row;
  private String description;
  private String units;
  private BigDecimal totalPrice;
  private BigDecimal quantity;
  private BigDecimal unitPrice;
  /**
   * Always 'X'; it is not taken from the parameters.
   */
  private char vat;

  public ItemNegative(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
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
        fm.beginTransaction();
        // The totals get the negated price and the negative counter gets the positive amount; e.g.
        // 2.40 lowers both totals by 2.40 and adds 2.40 to the counter.
        fm.getVat(this.vat).appendLocalTotal(this.totalPrice.negate());
        fm.appendReceiptTotal(this.totalPrice.negate());
        fm.getNegativeLocalCounter().appendNegativeValue(this.totalPrice);

        fm.getParagon().addItem(new ItemModel.Builder()
                .setRow(this.row)
                .setDescription(this.description)
                .setTotalPrice(this.totalPrice.toString())
                .setVat(this.vat)
                .setUnitPrice(this.unitPrice.toString())
                .setQuantity(this.quantity.toString())
                .setUnits(this.units)
                .setItemType(ItemModel.ItemType.itemNegative)
                .setPreline(fm.getPreline())
                .setPostline(fm.getPostline())
                .build());
        fm.getParagon().appendBinaryData(binary);
        fm.setPreline(null);
        fm.setPostline(null);

        // Success is marked only after the receipt is saved. A storage failure lands in the
        // handler, which ends the transaction without marking it successful, reinitialises the
        // database and returns -2.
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

    // Only fiscal-memory state 2 and exactly seven parameters are accepted.
    if (fm.getFmState() != 2) {
      return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
    }

    if (params.length != 7) {
      return Constant.FM_ERROR_PARAMETER_COUNT;
    }

    try {
      this.row = Integer.parseInt(params[0]);
      if ((this.row < 0) || (this.row > 9)) {
        return Constant.FM_ERROR_BAD_PARAMETER;
      }
      // In safe mode the row must be one more than the current actual row.
      if ((fm.isSafeMode()) && (fm.getActualRow() != this.row - 1)) {
        return Constant.FM_ERROR_BAD_ROW_NUMBERING;
      }

      this.description = params[1];
      // Truncated to the fiscal memory's character count rather than a fixed 18; empty printable
      // text and chars 0x00–0x19 are rejected.
      if (Printer.getPrintableLength(ppekk.getPrinter(), this.description, true) > fm.getCharCount()) {
        this.description = this.description.substring(0, fm.getCharCount());
      }
      if (Printer.getPrintableLength(ppekk.getPrinter(), this.description, false) == 0) {
        return Constant.FM_ERROR_PARAMETER_FORMAT;
      }
      if (Function.matches(this.description, ".*[\\x00-\\x19].*")) {
        return Constant.FM_ERROR_BAD_PARAMETER;
      }
      this.description = this.description.replaceAll("\\*", " ");
      this.description = ppekk.getPrinter().rewriteEscSequence(this.description, true, false);


      // The total price must pass the 6/2 format check before it is parsed.
      if (!Checkers.get().checkValueFormat(params[2], 6, 2)) {
        return Constant.FM_ERROR_PARAMETER_FORMAT;
      }
      this.totalPrice = new BigDecimal(params[2]);

      // validateVat must accept 'X', otherwise every negative item is refused.
      this.vat = 'X';
      if (!fm.validateVat(this.vat)) {
        return Constant.FM_ERROR_BAD_PARAMETER;
      }

      if (!Checkers.get().checkValueFormat(params[4], 5, 3)) {
        return Constant.FM_ERROR_PARAMETER_FORMAT;
      }
      this.quantity = new BigDecimal(params[4]);

      // The unit price must fit the 6/5 format, carry no minus sign and be at most 9 characters
      // long; e.g. 12.34567, 8 chars, passes.
      if (!Checkers.get().checkValueFormat(params[5], 6, 5)) {
        return Constant.FM_ERROR_PARAMETER_FORMAT;
      }
      if (params[5].contains("-")) {
        return Constant.FM_ERROR_BAD_PARAMETER;
      }
      if (params[5].length() > 9) {
        return Constant.FM_ERROR_BAD_PARAMETER;
      }
      this.unitPrice = new BigDecimal(params[5]);

      // Units may have at most three characters and no control chars from 0x00 to 0x19; asterisks
      // are replaced by spaces.
      this.units = params[6];
      if (this.units.length() > 3) {
        return Constant.FM_ERROR_PARAMETER_FORMAT;
      }
      if (Function.matches(this.units, ".*[\\x00-\\x19].*")) {
        return Constant.FM_ERROR_BAD_PARAMETER;
      }
      this.units = this.units.replaceAll("\\*", " ");

    } catch (NumberFormatException e) {
      return Constant.FM_ERROR_BAD_PARAMETER;
    } catch (Exception e) {
      // Any other exception during parsing becomes a bad parameter.
      return Constant.FM_ERROR_BAD_PARAMETER;
    }

    return 0;
  }
}
