package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import root.for_.EkasaReceipt;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

/**
 * Concrete class of paragon item - discount (negative cost).
 *
 */
public class ReceiptItemDiscount implements MessageItemInterfaceParagonVat {
  /**
   * Special regulations.
   */
  private SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;

  /**
   * Supply and store seller reference.
   */
  private Seller seller = null;

  /**
   * Pricing.
   */
  private long price;

  /**
   * Item count or weight.
   */
  private BigDecimal quantity;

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
   * @param quantity - item count or weight (0 or larger, max. four decimal places)
   * @param price - total item cost in cents (non-zero)
   * @param vat - VAT rate
   * @param seller - seller information
   * @param specialRegulation - special regulation - used for non-agnostic goods sold with accompanying goods or services
   * @throws EKasaException - data validation exceptions
   */
  private ReceiptItemDiscount(
      String name, BigDecimal quantity, long price, VAT_LEVEL vat, Seller seller, SPECIAL_REGULATION specialRegulation)
      throws EKasaException {
    /*
     * data validation - quantity
     */
    if (quantity.compareTo(BigDecimal.ZERO) < 0) {
      // wrong value
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_QUANTITY);
    }
    /*
     * data validation - price can not be zero
     */
    if (price == 0) {
      // wrong value
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PRICE);
    }
    /*
     * save member
     */
    this.name = name;
    // Only quantity sign and non-zero price are checked here; name length, price range, quantity
    // scale and the upper limit of 10000000 are left to the data check, so an instance can exist
    // with values that check will later reject.
    this.quantity = quantity;
    // Price is kept in cents exactly as given and may be positive or negative; printing negates
    // it, so a price of 150 prints as -1.50 and a price of -150 prints as 1.50.
    this.price = price;
    // VAT is stored as given; a null VAT is not rejected here and would only fail when its name is
    // printed or it is looked up in the data check.
    this.vat = vat;
    // Seller may be null, and both printing and the data check skip the seller block in that case.
    this.seller = seller;
    // A special regulation other than NONE is accepted here but is rejected by the data check
    // whenever the configuration reports the VAT level as enabled.
    this.specialRegulation = specialRegulation;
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
     * return empty unit - doesn't support units
     */
    return "";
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
   * @param quantity - item count or weight (0 or larger, max. four decimal places)
   * @param price - total item cost in cents (non-zero)
   * @param vat - VAT rate
   * @param seller - seller information, {@code null} = ignore
   * @param specialRegulation - special regulation - used for non-agnostic goods sold with accompanying goods or
   *     services
   * @return created instance of message item
   * @throws EKasaException - data validation exceptions
   */
  public static ReceiptItemDiscount getInstance(
      String name, BigDecimal quantity, long price, VAT_LEVEL vat, Seller seller, SPECIAL_REGULATION specialRegulation)
      throws EKasaException {
    /*
     * has been supplied
     */
    return new ReceiptItemDiscount(name, quantity, price, vat, seller, specialRegulation);
  }

  /**
   * Static constructor.
   *
   * @param name - item name (max. 255 characters)
   * @param quantity - item count or weight (0 or larger, max. four decimal places)
   * @param price - total item cost in cents (non-zero)
   * @param vat - VAT rate
   * @param seller - seller information, {@code null} = ignore
   * @return created instance of message item
   * @throws EKasaException - data validation exceptions
   */
  public static ReceiptItemDiscount getInstance(String name, BigDecimal quantity, long price, VAT_LEVEL vat,
      Seller seller)
      throws EKasaException {
    /*
     * has been supplied, special regulation = NONE
     */
    return new ReceiptItemDiscount(name, quantity, price, vat, seller, SPECIAL_REGULATION.NONE);
  }

  /**
   * Static constructor.
   *
   * @param name - item name (max. 255 characters)
   * @param quantity - item count or weight (0 or larger, max. four decimal places)
   * @param price - total item cost in cents (non-zero)
   * @param vat - VAT rate
   * @param specialRegulation - special regulation - used for non-agnostic goods sold with accompanying goods or
   *     services
   * @return created instance of message item
   * @throws EKasaException - data validation exceptions
   */
  public static ReceiptItemDiscount getInstance(
      String name, BigDecimal quantity, long price, VAT_LEVEL vat, SPECIAL_REGULATION specialRegulation)
      throws EKasaException {
    /*
     * has been supplied, seller = null, special regulation supplied by user
     */
    return new ReceiptItemDiscount(name, quantity, price, vat, null, specialRegulation);
  }

  /**
   * Static constructor.
   *
   * @param name - item name (max. 255 characters)
   * @param quantity - item count or weight (0 or larger, max. four decimal places)
   * @param price - total item cost in cents (non-zero)
   * @param vat - VAT rate
   * @return created instance of message item
   * @throws EKasaException - data validation exceptions
   */
  public static ReceiptItemDiscount getInstance(String name, BigDecimal quantity, long price, VAT_LEVEL vat)
      throws EKasaException {
    /*
     * has been supplied, seller = null, special regulation = NONE
     */
    return new ReceiptItemDiscount(name, quantity, price, vat, null, SPECIAL_REGULATION.NONE);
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
      /*
       * check-if name is not longer than number of supported chars
       */
      int chars = printer.getCharPerRow();
      // The printable length is measured with escape handling by the printer helper, so it can
      // differ from name.length(); a name wider than one row is rejected before anything is
      // written.
      int lengthName;
      if ((lengthName = Printer.getPrintableLength(printer, this.name, false)) > chars) {
        // can't fit in one row
        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);
      }
      /*
       * get width of price column
       */
      int unitPriceSize = printer.getParagonItemDiscountPriceSize();
      // Four characters are reserved between name and price; with 40 chars per row and a 10-char
      // price column, a name up to 26 wide shares the row, anything longer gets its own row.
      if (lengthName > chars - unitPriceSize - 4) {
        /*
         * print name on its own row, price on next row
         */
        /*
         * send bare name
         */
        baos.write(Printer.replaceEsc(printer, this.name)
            .getBytes(printer.getCharset()));
        /*
         * send new line
         */
        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
        // The row counter must rise after every line break so the row limit check that follows
        // sees the true position on the receipt.
        row++;
        /*
         * check-if next row is within max row per receipt limit
         */
        row = EkasaReceipt.Info.writeInvalidMark(printer, baos, row, testWord);
        /*
         * push out price
         */
        baos.write(Printer.replaceEsc(printer, Printer.formatNumber(-this.price, 2, chars - 4))
            .getBytes(printer.getCharset()));
      } else {
        /*
         * push out name (align left)
         * name and price fit on one row
         */
        baos.write(Printer.alignText(printer, this.name, PRINT_ALIGNMENT.LEFT, chars - unitPriceSize - 4, true, false));
        /*
         * push out price
         */
        baos.write(Printer.replaceEsc(printer, Printer.formatNumber(-this.price, 2, unitPriceSize))
            .getBytes(printer.getCharset()));
      }
      /*
       * VAT level is printed if seller is VAT payer
       */
      PPEKKIdentity parameters;
      // The VAT payer flag decides the layout of the tax line: a three-character mark plus the VAT
      // level name for payers, or a one-character mark plus the localized no-VAT text otherwise.
      if ((parameters = configuration.getIdentity()).idData.isPlatcaDph()) {
        /*
         * with VAT
         * send tax line - mark
         */
        baos.write((mark + "   ").substring(0, 3)
            .getBytes(printer.getCharset()));
        /*
         * VAT rate
         */
        baos.write(this.vat
            .name()
            .getBytes(printer.getCharset()));
      } else {
        /*
         * VAT is not supported - send info string
         */
        /*
         * send tax line - mark
         */
        baos.write((mark + " ").substring(0, 1)
            .getBytes(printer.getCharset()));
        /*
         * no VAT info
         */
        baos.write(Localization
            .getString("paragon.no_vat")
            .getBytes(printer.getCharset()));
      }
      /*
       * send new line
       */
      baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
      // This break closes the price or name-and-price row together with the tax line, so each item
      // uses two rows, or three when the name had its own row.
      row++;
      /*
       * check-if next row is within max row per receipt limit
       */
      row = EkasaReceipt.Info.writeInvalidMark(printer, baos, row, testWord);
      /*
       * print seller if any
       */
      if (this.seller != null) {
        // The seller block prints its own rows and returns the updated row counter, which must
        // replace the local value.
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
