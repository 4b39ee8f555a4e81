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
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

/**
 * Concrete class of paragon item - sale.
 *
 */
public class ReceiptItemSale implements MessageItemInterfaceParagonVat {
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
   * Main constructor.
   *
   * @param name - item name (max. 255 characters)
   * @param unitPrice - price for unit or weight (0 or larger, max. five decimal places)
   * @param quantity - item (count or weight) quantity (0 or larger, max. four decimal places)
   * @param unit - unit identificator - max three characters (empty allowed)
   * @param price - total item cost in cents (0 or larger)
   * @param vat - VAT rate
   * @param seller - seller information, {@code null} = ignore
   * @param specialRegulation - special regulation - used for non-agnostic goods sold with accompanying goods or
   *     services
   * @throws EKasaException - data validation exceptions
   */
  private ReceiptItemSale(
      String name, BigDecimal unitPrice, BigDecimal quantity, String unit, long price, VAT_LEVEL vat, Seller seller,
      SPECIAL_REGULATION specialRegulation)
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
      // setScale(2) cannot round because the scale is below 2; 3 becomes 3.00 and 0.5 becomes
      // 0.50.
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
    // The stored unit price always has a scale from 2 to 5, and its toString form is what gets
    // printed.
    this.unitPrice = unitPrice;
    // Quantity keeps the scale it was given, so 1 and 1.0000 print differently.
    this.quantity = quantity;
    // Unit is not checked here; the three-character limit is enforced only while printing.
    this.unit = unit;
    // Price is a non-negative amount in cents, printed as is, so 1999 prints as 19.99.
    this.price = price;
    // VAT is stored as given; its name fills the VAT column when printing.
    this.vat = vat;
    // Seller may be null, and then the seller block is neither printed nor validated.
    this.seller = seller;
    // A special regulation other than NONE is refused by the data check if the configuration
    // enables this VAT level.
    this.specialRegulation = specialRegulation;
  }

  /* (non-Javadoc)
   * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getUnit()
   */
  @Override
  public String getUnit() {
    /*
     * return parameter
     */
    return this.unit;
  }

  /* (non-Javadoc)
   * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getPrice()
   */
  @Override
  public long getPrice() {
    /*
     * return parameter
     */
    return this.price;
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

  /* (non-Javadoc)
   * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getQuantity()
   */
  @Override
  public BigDecimal getQuantity() {
    /*
     * return parameter
     */
    return this.quantity;
  }

  /* (non-Javadoc)
   * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getName()
   */
  @Override
  public String getName() {
    /*
     * return parameter
     */
    return this.name;
  }

  /* (non-Javadoc)
   * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getVat()
   */
  @Override
  public VAT_LEVEL getVat() {
    /*
     * return parameter
     */
    return this.vat;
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
   * @param seller - seller information, {@code null} = ignore
   * @param specialRegulation - special regulation - used for non-agnostic goods sold with accompanying goods or
   *     services
   * @return created instance of message item
   * @throws EKasaException - data validation exceptions
   */
  public static ReceiptItemSale getInstance(
      String name, BigDecimal unitPrice, BigDecimal quantity, String unit, long price, VAT_LEVEL vat, Seller seller,
      SPECIAL_REGULATION specialRegulation)
      throws EKasaException {
    /*
     * has been supplied
     */
    return new ReceiptItemSale(name, unitPrice, quantity, unit, price, vat, seller, specialRegulation);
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
   * @param seller - seller information, {@code null} = ignore
   * @return created instance of message item
   * @throws EKasaException - data validation exceptions
   */
  public static ReceiptItemSale getInstance(
      String name, BigDecimal unitPrice, BigDecimal quantity, String unit, long price, VAT_LEVEL vat, Seller seller)
      throws EKasaException {
    /*
     * has been supplied, special regulation = NONE
     */
    return new ReceiptItemSale(name, unitPrice, quantity, unit, price, vat, seller, SPECIAL_REGULATION.NONE);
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
   * @param specialRegulation - special regulation - used for non-agnostic goods sold with accompanying goods or
   *     services
   * @return created instance of message item
   * @throws EKasaException - data validation exceptions
   */
  public static ReceiptItemSale getInstance(
      String name, BigDecimal unitPrice, BigDecimal quantity, String unit, long price, VAT_LEVEL vat,
      SPECIAL_REGULATION specialRegulation)
      throws EKasaException {
    /*
     * has been supplied, seller = null, special regulation supplied by user
     */
    return new ReceiptItemSale(name, unitPrice, quantity, unit, price, vat, null, specialRegulation);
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
   * @return created instance of message item
   * @throws EKasaException - data validation exceptions
   */
  public static ReceiptItemSale getInstance(
      String name, BigDecimal unitPrice, BigDecimal quantity, String unit, long price, VAT_LEVEL vat)
      throws EKasaException {
    /*
     * has been supplied, seller = null, special regulation = NONE
     */
    return new ReceiptItemSale(name, unitPrice, quantity, unit, price, vat, null, SPECIAL_REGULATION.NONE);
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
      // One buffer holds the formatted item text before it is wrapped into rows.
      StringBuilder sb;
      /*
       * check-if sale name is not longer than number of supported chars
       */
      int chars = printer.getCharPerRow();
      // A name wider than one row is refused before anything is written to the buffer.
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
      // Unit width must not exceed three printable characters; a null unit is not guarded here.
      if ((unitLength = Printer.getPrintableLength(printer, this.unit, false)) > 3) {
        // can't fit in one row
        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);
      }
      /*
       * prepared buffer
       */
      sb = new StringBuilder();
      /*
       * prepare column values
       */
      String txtName = this.name;
      // The unit price prints with its stored scale, at least two decimals.
      String txtUnitPrice = this.unitPrice.toString();
      // Quantity prints through toString, so its scale shows as given.
      String txtQuantity = this.quantity.toString();
      String txtUnit = this.unit;
      // Width 0 means no padding here; the sale price is printed positive, unlike a return or
      // discount.
      String txtPrice = Printer.formatNumber(this.price, 2, 0);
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
        // The value returned by the row limit check below is not assigned back to row.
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
     * data validation - quantity if available field is in range, is not negative, is rounded on four decimal places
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
