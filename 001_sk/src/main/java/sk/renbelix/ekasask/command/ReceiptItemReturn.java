package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import root.for_.EkasaReceipt;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

/**
 * Concrete class of paragon item - return.
 *
 */
public class ReceiptItemReturn implements MessageItemInterfaceParagonVat {
  /**
   * Special regulations.
   */
  private SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;

  /**
   * Supply and store seller reference.
   */
  private Seller seller = null;

  /**
   * Price for one unit or weight.
   */
  private BigDecimal unitPrice;

  /**
   * Pricing.
   */
  private long price;

  /**
   * Item count or weight.
   */
  private BigDecimal quantity;

  /**
   * Unit identificator.
   */
  private String unit;

  /**
   * Item name.
   */
  private String name;

  /**
   * VAT.
   */
  private VAT_LEVEL vat = VAT_LEVEL.A;

  /**
   * Reference to returned receipt.
   */
  private String referenceReceiptId;

  /**
   * Main constructor.
   *
   * @param name - item name (max. 255 characters)
   * @param unitPrice - price for unit or weight (0 or larger, max. five decimal places)
   * @param quantity - item (count or weight) quantity (0 or larger, max. four decimal places)
   * @param unit - unit identificator - max three characters (empty allowed)
   * @param price - total item cost in cents (0 or larger)
   * @param vat - VAT rate
   * @param referenceReceiptId - reference to returned receipt
   * @param seller - seller information, {@code null} = ignore
   * @param specialRegulation - special regulation - used for non-agnostic goods sold with accompanying goods or
   *     services
   * @throws EKasaException - data validation exceptions
   */
  private ReceiptItemReturn(
      String name, BigDecimal unitPrice, BigDecimal quantity, String unit, long price, VAT_LEVEL vat,
      String referenceReceiptId, Seller seller, SPECIAL_REGULATION specialRegulation)
      throws EKasaException {
    /*
     * data validation - quantity
     */
    if (quantity.compareTo(BigDecimal.ZERO) < 0) {
      // wrong value
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_QUANTITY);
    }
    /*
     * check-if quantity scale is not bigger than 4
     */
    if (quantity.scale() > 4) {
      // wrong scale 1
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_QUANTITY);
    }
    /*
     * data validation - price per unit can not be negative
     */
    if (unitPrice.compareTo(BigDecimal.ZERO) < 0) {
      // wrong value - negative number
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_UNIT_PRICE);
    }
    /*
     * check-if number of decimals is max 5
     */
    if (unitPrice.scale() > 5) {
      // wrong scale 2
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_UNIT_PRICE);
    }
    /*
     * price per unit has at least two decimal places
     */
    if (unitPrice.scale() < 2) {
      // setScale(2) without rounding is safe only because the scale is below 2, so digits are only
      // added; 5 becomes 5.00 and 1.5 becomes 1.50.
      unitPrice = unitPrice.setScale(2);
    }
    /*
     * data validation - price can not be negative
     */
    if (price < 0) {
      // wrong value
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PRICE);
    }
    /*
     * save member
     */
    this.name = name;
    // The stored unit price always has a scale between 2 and 5, and its toString form is what
    // appears in the printed unit price column.
    this.unitPrice = unitPrice;
    // Quantity is stored with its own scale, so 2 and 2.000 print differently since the printed
    // text comes from toString.
    this.quantity = quantity;
    // Unit is not checked for null or length here; the three-character limit is enforced only
    // while printing.
    this.unit = unit;
    // Price is held as a non-negative amount in cents and is printed negated for a return, so 250
    // prints as -2.50.
    this.price = price;
    // VAT is stored as given; its name is printed as the VAT column.
    this.vat = vat;
    // The reference id is not checked here; a null value would fail in the data check, which
    // requires 1 to 44 characters.
    this.referenceReceiptId = referenceReceiptId;
    // Seller may be null, in which case the seller block is neither printed nor validated.
    this.seller = seller;
    // A special regulation other than NONE is refused by the data check if the configuration
    // enables this VAT level.
    this.specialRegulation = specialRegulation;
  }

  /**
   * Return price for one unit or weight.
   *
   * @return price of product as stored now
   */
  public BigDecimal getUnitPrice() {
    /*
     * return parameter
     */
    return this.unitPrice;
  }

  /**
   * Return seller information.
   *
   * @return seller or {@code null}
   */
  public Seller getSeller() {
    /*
     * return parameter
     */
    return seller;
  }

  /* (non-Javadoc)
   * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getUnit()
   */
  @Override
  public String getUnit() {
    /*
     * return parameter
     */
    return unit;
  }

  /* (non-Javadoc)
   * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getPrice()
   */
  @Override
  public long getPrice() {
    /*
     * return parameter
     */
    return price;
  }

  /* (non-Javadoc)
   * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getQuantity()
   */
  @Override
  public BigDecimal getQuantity() {
    /*
     * return parameter
     */
    return quantity;
  }

  /* (non-Javadoc)
   * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getName()
   */
  @Override
  public String getName() {
    /*
     * return parameter
     */
    return name;
  }

  /* (non-Javadoc)
   * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getVat()
   */
  @Override
  public VAT_LEVEL getVat() {
    /*
     * return parameter
     */
    return vat;
  }

  /**
   * Return reference to original receipt.
   *
   * @return original receipt id
   */
  public String getReferenceReceiptId() {
    /*
     * return reference
     */
    return referenceReceiptId;
  }

  /**
   * Return special regulation.
   *
   * @return special regulation
   */
  public SPECIAL_REGULATION getSpecialRegulation() {
    /*
     * return parameter
     */
    return specialRegulation;
  }

  /**
   * Static constructor.
   *
   * @param name - item name (max. 255 characters)
   * @param unitPrice - price for unit or weight (0 or larger, max. five decimal places)
   * @param quantity - item (count or weight) quantity (0 or larger, max. four decimal places)
   * @param unit - unit identificator - max three characters (empty allowed)
   * @param price - total item cost in cents (0 or larger)
   * @param vat - VAT rate
   * @param referenceReceiptId - reference to returned receipt
   * @param seller - seller information, {@code null} = ignore
   * @param specialRegulation - special regulation - used for non-agnostic goods sold with accompanying goods or
   *     services
   * @return created instance of message item
   * @throws EKasaException - data validation exceptions
   */
  public static ReceiptItemReturn getInstance(
      String name, BigDecimal unitPrice, BigDecimal quantity, String unit, long price, VAT_LEVEL vat,
      String referenceReceiptId, Seller seller, SPECIAL_REGULATION specialRegulation)
      throws EKasaException {
    /*
     * has been supplied
     */
    return new ReceiptItemReturn(name, unitPrice, quantity, unit, price, vat, referenceReceiptId, seller, specialRegulation);
  }

  /**
   * Static constructor.
   *
   * @param name - item name (max. 255 characters)
   * @param unitPrice - price for unit or weight (0 or larger, max. five decimal places)
   * @param quantity - item (count or weight) quantity (0 or larger, max. four decimal places)
   * @param unit - unit identificator - max three characters (empty allowed)
   * @param price - total item cost in cents (0 or larger)
   * @param vat - VAT rate
   * @param referenceReceiptId - reference to returned receipt
   * @param seller - seller information, {@code null} = ignore
   * @return created instance of message item
   * @throws EKasaException - data validation exceptions
   */
  public static ReceiptItemReturn getInstance(
      String name, BigDecimal unitPrice, BigDecimal quantity, String unit, long price, VAT_LEVEL vat,
      String referenceReceiptId, Seller seller)
      throws EKasaException {
    /*
     * has been supplied, special regulation = NONE
     */
    return new ReceiptItemReturn(
        name, unitPrice, quantity, unit, price, vat, referenceReceiptId, seller, SPECIAL_REGULATION.NONE);
  }

  /**
   * Static constructor.
   *
   * @param name - item name (max. 255 characters)
   * @param unitPrice - price for unit or weight (0 or larger, max. five decimal places)
   * @param quantity - item (count or weight) quantity (0 or larger, max. four decimal places)
   * @param unit - unit identificator - max three characters (empty allowed)
   * @param price - total item cost in cents (0 or larger)
   * @param vat - VAT rate
   * @param referenceReceiptId - reference to returned receipt
   * @param specialRegulation - special regulation - used for non-agnostic goods sold with accompanying goods or
   *     services
   * @return created instance of message item
   * @throws EKasaException - data validation exceptions
   */
  public static ReceiptItemReturn getInstance(
      String name, BigDecimal unitPrice, BigDecimal quantity, String unit, long price, VAT_LEVEL vat,
      String referenceReceiptId, SPECIAL_REGULATION specialRegulation)
      throws EKasaException {
    /*
     * has been supplied, seller = null, special regulation supplied by user
     */
    return new ReceiptItemReturn(name, unitPrice, quantity, unit, price, vat, referenceReceiptId, null, specialRegulation);
  }

  /**
   * Static constructor.
   *
   * @param name - item name (max. 255 characters)
   * @param unitPrice - price for unit or weight (0 or larger, max. five decimal places)
   * @param quantity - item (count or weight) quantity (0 or larger, max. four decimal places)
   * @param unit - unit identificator - max three characters (empty allowed)
   * @param price - total item cost in cents (0 or larger)
   * @param vat - VAT rate
   * @param referenceReceiptId - reference to returned receipt
   * @return created instance of message item
   * @throws EKasaException - data validation exceptions
   */
  public static ReceiptItemReturn getInstance(
      String name, BigDecimal unitPrice, BigDecimal quantity, String unit, long price, VAT_LEVEL vat,
      String referenceReceiptId)
      throws EKasaException {
    /*
     * has been supplied, seller = null, special regulation = NONE
     */
    return new ReceiptItemReturn(
        name, unitPrice, quantity, unit, price, vat, referenceReceiptId, null, SPECIAL_REGULATION.NONE);
  }

  /**
   * Print item into output buffer.
   *
   * @return actual row
   */
  @Override
  public final int print(
      AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos,
      int row, String mark, boolean testWord, MessageItemInterface.SECTION_TYPE sectionType)
      throws EKasaException {
    /*
     * read number of printers chars per row
     */
    try {
      // One buffer is reused for the reference text and the item row, so it is cleared before each
      // use.
      StringBuilder sb;
      /*
       * check-if sale name is not longer than number of supported chars
       */
      int chars = printer.getCharPerRow();
      // A name wider than one row cannot be printed, so the item is refused before anything is
      // written to the buffer.
      if (Printer.getPrintableLength(printer, this.name, false) > chars) {
        // can't fit in one row
        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);
      }
      /*
       * check-if sale name is not longer than number of supported chars
       */
      int nameLength;
      // This repeats the check above with the same condition; the stored length is not used
      // afterwards.
      if ((nameLength = Printer.getPrintableLength(printer, this.name, false)) > chars) {
        // can't fit in one row
        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);
      }
      /*
       * check-if unit is not longer than number of supported chars - max 3 chars
       */
      int unitLength;
      // Unit width is measured with the printer's escape handling and must not exceed three
      // characters; a null unit is not guarded here.
      if ((unitLength = Printer.getPrintableLength(printer, this.unit, false)) > 3) {
        // can't fit in one row
        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);
      }
      /*
       * prepared buffer
       */
      sb = new StringBuilder();
      /*
       * print heading
       */
      baos.write(Printer
          .replaceEsc(printer, Localization.getString("paragon.item.return"))
          .getBytes(printer.getCharset()));
      /*
       * send new line
       */
      baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
      // The heading counts as one row, and the limit check must see every row as it is added.
      row++;
      /*
       * check-if next row is within max row per receipt limit
       */
      row = EkasaReceipt.Info.writeInvalidMark(printer, baos, row, testWord);
      /*
       * print reference
       */
      sb.setLength(0);
      // The localized label and the reference id are joined into one text that the printer may
      // wrap over several rows.
      sb.append(Localization.getString("paragon.item.reference"));
      sb.append(this.referenceReceiptId);
      /*
       * split reference into lines
       */
      List<String> list = new ArrayList<String>();
      // splitText fills the list with row-sized pieces; each piece is printed and counted as one
      // row.
      printer.splitText(list, sb.toString());
      /*
       * walk through lines and send them to printer
       */
      for (String txt : list) {
        /*
         * send line
         */
        baos.write(Printer
            .replaceEsc(printer, txt)
            .getBytes(printer.getCharset()));
        /*
         * send new line
         */
        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
        // Each wrapped reference row advances the counter before the row limit check.
        row++;
        /*
         * check-if next row is within max row per receipt limit
         */
        row = EkasaReceipt.Info.writeInvalidMark(printer, baos, row, testWord);
      }
      /*
       * clear buffer
       */
      sb.setLength(0);
      /*
       * prepare column values, returned price is printed negative
       */
      String txtName = this.name;
      // The unit price prints with its stored scale, at least two decimals, as set in the
      // constructor.
      String txtUnitPrice = this.unitPrice.toString();
      String txtQuantity = this.quantity.toString();
      String txtUnit = this.unit;
      // A width of 0 is passed, so the number is not padded here; column layout comes from the
      // format string.
      String txtPrice = Printer.formatNumber(-this.price, 2, 0);
      // The mark is passed unchanged; its position depends on the format string.
      String txtMark = mark;
      String txtVat = this.vat.name();
      String format;
      PPEKKIdentity parameters;
      // The VAT payer flag selects the format; both formats receive all seven values in the same
      // order.
      if ((parameters = configuration.getIdentity()).idData.isPlatcaDph()) {
        /*
         * VAT is required
         */
        format = Printer.getParagonItemSaleFormat(printer, true);
      } else {
        /*
         * VAT is not required
         */
        format = Printer.getParagonItemSaleFormat(printer, false);
      }
      /*
       * format string to send to printer
       */
      sb.append(String.format(format, txtName, txtUnitPrice, txtQuantity, txtUnit, txtPrice, txtMark, txtVat));
      // The formatted text may be longer than one row and is wrapped by the printer below.
      String txt = sb.toString();
      /*
       * generate lines for paragon item
       */
      List<String> lines = new ArrayList<String>();
      // Each resulting line is printed and counted as a separate row.
      printer.splitText(lines, txt);
      /*
       * walk through lines and send them to printer
       */
      for (String line : lines) {
        /*
         * send line
         */
        baos.write(Printer
            .replaceEsc(printer, line)
            .getBytes(printer.getCharset()));
        /*
         * send new line
         */
        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
        // Unlike the earlier loops, the value returned by the row limit check is not assigned back
        // to row here.
        row++;
        /*
         * check-if next row is within max row per receipt limit
         */
        EkasaReceipt.Info.writeInvalidMark(printer, baos, row, testWord);
      }
      /*
       * print seller if any
       */
      if (this.seller != null) {
        // The seller block prints its own rows and returns the updated row counter.
        row = this.seller.printSeller(printer, configuration, baos, row, testWord);
      }
    } catch (IOException ex) {
      // error writing to target
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
    }
    /*
     * return actual row
     */
    return row;
  }

  /**
   * Data check.
   *
   * @param configuration - configuration for data checks
   * @throws EKasaException - data check error exception
   */
  @Override
  public final void validate(PPEKKConfiguration configuration)
      throws EKasaException {
    /*
     * data validation - name is max. 255 characters long
     */
    if ((this.name != null) && (this.name.length() >= 0) && (this.name.length() <= 255)) {
      // OK - do nothing
    } else {
      // wrong value - name is null or longer than 255 chars
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
    }
    /*
     * data validation - price field is in range
     */
    if ((this.price >= -1000000000) && (this.price <= 1000000000)) {
      // OK - do nothing
    } else {
      // wrong value
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
    }
    /*
     * data validation - quantity if available field is in range, is not negative and is rounded on four decimal places
     */
    if ((this.quantity.scale() <= 4) && (this.quantity.compareTo(BigDecimal.ZERO) >= 0)
        && (this.quantity.compareTo(new BigDecimal("10000000")) <= 0)) {
      // OK - do nothing
    } else {
      // wrong value - negative or too much
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
    }
    /*
     * check-if seller data is proper
     */
    if (this.seller != null) {
      // Seller validation is delegated and throws its own exception on bad data.
      this.seller.validate();
    }
    /*
     * check-if reference receipt id length is in range 1..44
     */
    if ((this.referenceReceiptId.length() > 0) && (this.referenceReceiptId.length() <= 44)) {
      // OK - do nothing
    } else {
      // wrong value
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
    }
    /*
     * check if VAT is supported
     */
    int vatResult;
    // A non-zero result means the VAT level is enabled in the configuration; only then is a
    // special regulation other than NONE refused.
    if ((vatResult = configuration.getVatRate(this.vat)) != 0) {
      /*
       * VAT is enabled
       * check if it's not special regulation
       */
      if (this.specialRegulation != SPECIAL_REGULATION.NONE) {
        // The returned value is not used beyond this test.
        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
      }
    }
  }

}
