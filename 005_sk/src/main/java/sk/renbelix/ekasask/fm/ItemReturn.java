/*
 * Records a returned item on the open receipt, referencing the original receipt unless the sale is
 * an invoice. parseParams accepts fiscal-memory states 2 and 32 and checks eight parameters.
 * doCommand then works in one transaction: it subtracts the total either from invoice turnover
 * (invoice sales) or from the VAT total plus a negative or return counter. In every case it also
 * subtracts the total from the receipt total, stores the line with its reference ID and raw
 * command bytes, and saves the receipt.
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
import sk.renbelix.ekasask.fm.enums.ParagonType;
import sk.renbelix.ekasask.fm.enums.SFSError;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.Printer;

public class ItemReturn extends FmCommand {
  private static final Logger logger = LoggerManager.getLogger(ItemReturn.class.getName());
  private int row;
  private String description;
  private String units;
  /**
   * ID of the receipt the return refers to; empty for invoice sales.
   */
  private String referenceReceiptID;
  private BigDecimal totalPrice;
  private BigDecimal quantity;
  private BigDecimal unitPrice;
  private char vat;

  public ItemReturn(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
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
        // Invoice sales only lower invoice turnover. Other sales lower the VAT total and count the
        // amount as a negative value when the VAT is 'X', otherwise as a return value.
        switch (fm.getParagon().getSaleType()) {
          case faktura:
            fm.appendLocalInvoiceTurnover(this.totalPrice.negate());
            break;
          default:
            fm.getVat(this.vat).appendLocalTotal(this.totalPrice.negate());

            if (this.vat == 'X') {
              fm.getNegativeLocalCounter().appendNegativeValue(this.totalPrice);
            } else {
              fm.getNegativeLocalCounter().appendReturnValue(this.totalPrice);
            }
            break;
        }
        // The receipt total is lowered for every sale type; e.g. a 5.00 return takes a 20.00
        // receipt to 15.00.
        fm.appendReceiptTotal(this.totalPrice.negate());

        fm.getParagon().addItem(new ItemModel.Builder()
                .setRow(this.row)
                .setDescription(this.description)
                .setTotalPrice(this.totalPrice.toString())
                .setVat(this.vat)
                .setUnitPrice(this.unitPrice.toString())
                .setQuantity(this.quantity.toString())
                .setUnits(this.units)
                .setItemType(ItemModel.ItemType.itemReturn)
                .setReferenceId(this.referenceReceiptID)
                .setPreline(fm.getPreline())
                .setPostline(fm.getPostline())
                .build());
        fm.getParagon().appendBinaryData(binary);
        fm.setPreline(null);
        fm.setPostline(null);

        // Saved before success is marked. On FmStoreToDbException the handler ends the transaction
        // without marking it successful, reinitialises the database and returns -2.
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

    // Only states 2 and 32 are accepted; any other state refuses the command.
    switch (fm.getFmState()) {
      case 2:
        break;
      case 32:
        break;
      default:
        return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
    }

    if (params.length != 8) {
      return Constant.FM_ERROR_PARAMETER_COUNT;
    }

    try {
      this.row = Integer.parseInt(params[0]);
      if ((this.row < 0) || (this.row > 9)) {
        return Constant.FM_ERROR_BAD_PARAMETER;
      }
      // In safe mode the row must be the current actual row plus one.
      if ((fm.isSafeMode()) && (fm.getActualRow() != this.row - 1)) {
        return Constant.FM_ERROR_BAD_ROW_NUMBERING;
      }

      this.description = params[1];
      // Truncated to the fiscal memory's character count. Empty printable text and chars 0x00–0x19
      // are refused, and asterisks become spaces.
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


      if (!Checkers.get().checkValueFormat(params[2], 6, 2)) {
        return Constant.FM_ERROR_PARAMETER_FORMAT;
      }
      this.totalPrice = new BigDecimal(params[2]);

      // The VAT must be a single letter accepted by validateVat; unlike in the discount commands,
      // 'X' is allowed here. An empty string makes charAt throw, which is reported as a bad
      // parameter.
      if (params[3].length() > 1) {
        return Constant.FM_ERROR_PARAMETER_FORMAT;
      }
      this.vat = params[3].charAt(0);
      if (!fm.validateVat(this.vat)) {
        return Constant.FM_ERROR_BAD_PARAMETER;
      }

      if (!Checkers.get().checkValueFormat(params[4], 5, 3)) {
        return Constant.FM_ERROR_PARAMETER_FORMAT;
      }
      this.quantity = new BigDecimal(params[4]);

      // The unit price must fit the 6/5 format, have no minus sign and be at most 9 characters
      // long.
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

      this.units = params[6];
      if (this.units.length() > 3) {
        return Constant.FM_ERROR_PARAMETER_FORMAT;
      }
      if (Function.matches(this.units, ".*[\\x00-\\x19].*")) {
        return Constant.FM_ERROR_BAD_PARAMETER;
      }
      this.units = this.units.replaceAll("\\*", " ");

      // Eight parameters are always required, but params[7] is read only for non-invoice sales.
      // There it must be 1 to 44 characters long, and an empty ID returns the SFS
      // mandatory-reference code.
      if (fm.getParagon().getSaleType() == ParagonType.faktura) {
        this.referenceReceiptID = "";
      } else {
        this.referenceReceiptID = params[7];
        if (this.referenceReceiptID.length() > 44) {
          return Constant.FM_ERROR_PARAMETER_FORMAT;
        }
        if ((this.referenceReceiptID == null) || (this.referenceReceiptID.length() == 0)) {
          return SFSError.SFS_ERROR_RETURN_OR_VOID_REFERENCED_ID_MANDATORY.getInternalFmInternalCode();
        }
      }

    } catch (NumberFormatException e) {
      return Constant.FM_ERROR_BAD_PARAMETER;
    } catch (Exception e) {
      return Constant.FM_ERROR_BAD_PARAMETER;
    }

    return 0;
  }
}
