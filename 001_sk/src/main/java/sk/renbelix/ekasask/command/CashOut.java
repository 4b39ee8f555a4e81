/*
 * Records a cash withdrawal of type VY and handles it the same way as the cash-deposit command,
 * with its own title and total labels. Callers set the amount in hundredths, the dates, the
 * receipt number, items, final texts, extra header and footer strings and logo ids. configure then
 * checks the dates and the amount. Three printing methods append printer bytes to a caller's
 * buffer and take and return the running dataCounter, so their output can be joined. getSFSObject,
 * which toMessage also returns, turns the fields into receipt strings, and applyReceipt parses
 * them back.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import root.do_.Signer;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.DateConstants;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * Sum of cash out
 */
public class CashOut extends AbstractCommand implements EKasaServerMessageInterface, PrintInterface, ReceiptNumberInterface {

  /**
   * The constructor is private, so instances are made only through getInstance.
   */
  private CashOut() {
  }

  private static final boolean flag = false;

  /**
   * Get new instance
   *
   * @return
   */
  public static CashOut getInstance() {
    // Each call returns a new object with empty item lists.
    return new CashOut();
  }

  /**
   * Static eKasa defined type of object
   */
  private static String type = "VY";

  @Override
  public String getType() {
    return type;
  }


  //SECTION: Printing
  private List<MessageItemInterfaceParagon> items = new ArrayList<MessageItemInterfaceParagon>();
  /**
   * Final texts are printed after the separator in the FINAL_TEXT section, in the order they were
   * added.
   */
  private List<MessageItemInterfaceParagon> finalTexts = new ArrayList<MessageItemInterfaceParagon>();
  /**
   * A logo id of zero or below means no logo is printed; positive ids are sent to printNvImage.
   */
  private int logoHeader = 0;
  private int logoFooter = 0;

  public void setLogoHeader(int id) {
    this.logoHeader = id;
  }

  public int getLogoHeader() {
    return logoHeader;
  }

  public void setLogoFooter(int id) {
    this.logoFooter = id;
  }

  public int getLogoFooter() {
    return logoFooter;
  }
  
  //EKasa defined params

  /**
   * 
   * Max absolute value is 10000000.00
   */
  private long amount;

  public long getAmount() {
    return amount;
  }

  /**
   * Set amount
   *
   * @param amount Value with two implied decimal places
   */
  public void setAmount(long amount) {
    // Any value is stored here; the range is enforced only in configure.
    this.amount = amount;
  }

  /**
   * Add final text (printed info)
   * @param item
   * @see ItemPrint
   * @see ItemBarcode
   * @throws EKasaException if wrong type
   */
  public void addFinalText(MessageItemInterfaceParagon item) throws EKasaException { 
  	// Anything other than ItemPrint or ItemBarcode, including null, raises the unsupported-message
  	// error and nothing is added.
  	if ((item instanceof ItemPrint) || (item instanceof ItemBarcode))
  		finalTexts.add(item);
  	else
  		throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);  		
  }

  /**
   * Datetime of issue paragon
   */
  private Date issueDate;

  public Date getIssueDate() {
    return issueDate;
  }

  /**
   * Set issue date
   *
   * @param issueDate
   */
  public void setIssueDate(Date issueDate) {
    // A null date or one before START_DATE is not caught here; configure and printBody check it
    // later.
    this.issueDate = issueDate;
  }

  /**
   * Real datetime of creation paragon
   */
  private Date createDate;

  @Override
  public Date getCreateDate() {
    return createDate;
  }

  /**
   * createDate cannot be older than
   * @see sk.renbelix.ekasask.DateConstants#START_DATE
   */
  @Override
  public void setCreateDate(Date createDate) {
    // The START_DATE limit is applied in configure and printBody rather than in this setter.
    this.createDate = createDate;
  }

  /**
   * Consecutive number of paragon issued in month
   */
  private long receiptNumber;

  @Override
	public long getReceiptNumber() {
		return receiptNumber;
	}

  @Override
	public void setReceiptNumber(long receiptNumber) {
		// Printed padded to five digits with leading zeros, so 7 becomes 00007.
		this.receiptNumber = receiptNumber;
	}
  
  private String additionalHeader;

  public String getAdditionalHeader() {
    return additionalHeader;
  }

  /**
   * Set additional header (printed info)
   *
   * @param additionalHeader string printed under paragon header
   */
  public void setAdditionalHeader(String additionalHeader) {
    this.additionalHeader = additionalHeader;
  }

  private String additionalFooter;

  public String getAdditionalFooter() {
    return additionalFooter;
  }

  /**
   * Set additional footer (printed info)
   *
   * @param additionalFooter string printed above paragon footer
   */
  public void setAdditionalFooter(String additionalFooter) {
    this.additionalFooter = additionalFooter;
  }

  private String finalFooter;

  public String getFinalFooter() {
    return finalFooter;
  }

  /**
   * Set final footer (printed info)
   *
   * @param finalFooter
   */
  public void setFinalFooter(String finalFooter) {
    this.finalFooter = finalFooter;
  }
  
  /**
   * Add new item to paragon
   * @param item
   * @see ItemPrint
   * @see ItemBarcode
   * @throws EKasaException if wrong type
   */
  public void addItem(MessageItemInterfaceParagon item) throws EKasaException { 
  	if ((item instanceof ItemPrint) || (item instanceof ItemBarcode))
  		items.add(item);
  	else
  		throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);  		
  }

  @Override
  public final int printBody(String sn, AbstractPrinter printer, ChduContext configuration, long paragonCounter, ByteArrayOutputStream buffer, int dataCounter) throws EKasaException {
    try {
    	// All checks come before the first write, so a rejected withdrawal adds no bytes to the
    	// buffer.
    	if (createDate.before(DateConstants.START_DATE))
        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
      if (issueDate.before(DateConstants.START_DATE))
        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
      PPEKKIdentity cashRegister = configuration.getIdentity();
      IdentityData identity = cashRegister.idData;
      if (identity == null)
        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
      

      // The optional header logo is written before the centred title and does not count as a line.
      if (logoHeader > 0) {
        byte[] logo = printer.printNvImage(logoHeader);
        buffer.write(logo);
      }
      String text = Localization.getString("paragon.cash_out");
      buffer.write(Printer.alignText(printer, text, PRINT_ALIGNMENT.CENTER));                
      buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
      // Each CRLF written directly in this method is matched by one increment; helper calls return
      // the updated count instead.
      dataCounter++;
            
      root.for_.EkasaReceipt.Info.writeInvalidMark(printer, buffer, dataCounter, false);
      // The header helpers receive paragonCounter and the extra header text and return the new
      // line count, which is assigned back.
      dataCounter = root.for_.EkasaReceipt.Info.printHeader(printer, configuration, paragonCounter, buffer, dataCounter, false);
      dataCounter = root.for_.EkasaReceipt.Info.printAdditionalHeader(printer, configuration, buffer, dataCounter, false, additionalHeader);

      long total = getAmount();
      
      //printed items
      int l = items.size();
      // Items print in insertion order and pass the running line count from one to the next.
      for (int i = 0; i < l; i++) {
        MessageItemInterfaceParagon item = items.get(i);
        dataCounter = item.print(printer, configuration, buffer, dataCounter, "", false, MessageItemInterface.SECTION_TYPE.MAIN);        
      }

      //print total amount
      text = Localization.getString("paragon.cash_out.total_amount");
      // The total comes straight from the stored amount and is printed with two decimals, so 5000
      // appears as 50.00.
      dataCounter = root.for_.EkasaReceipt.Info.printTextWithAddText(printer, configuration, buffer, dataCounter, false, text, Printer.formatNumber(total, 2, 9));
      buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));      
      dataCounter++;
      root.for_.EkasaReceipt.Info.writeInvalidMark(printer, buffer, dataCounter, false);
      
      //paragon separator
      String separator = printer.getDoubleSeparator();
      // Escape markers in the double separator are replaced with printer sequences before the text
      // is encoded with the printer charset.
      separator = Printer.replaceEsc(printer, separator);
      buffer.write(separator.getBytes(printer.getCharset()));
      buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));      
      dataCounter++;
      root.for_.EkasaReceipt.Info.writeInvalidMark(printer, buffer, dataCounter, false);
      
      //print final text
      for (int i = 0; i < finalTexts.size(); i++) {
        MessageItemInterfaceParagon item = finalTexts.get(i);
        dataCounter = item.print(printer, configuration, buffer, dataCounter, "", false, MessageItemInterface.SECTION_TYPE.FINAL_TEXT);        
      }

      //print sellerdata, date and number
      StringBuilder builder = new StringBuilder();
      builder.setLength(0);
      builder.append(Localization.getString("paragon.dkp"));
      builder.append(Localization.getString(":"));
      // The cash-register code from the identity's organization unit is printed next to the serial
      // number sn as one printParams pair.
      builder.append(Printer.formatString(identity.getOrganizationUnit().getCashRegisterCode(), 18, true));
      StringBuilder builder2 = new StringBuilder();
      builder2.append(Localization.getString("paragon.sn"));
      builder2.append(Localization.getString(":"));
      builder2.append(Printer.formatString(sn, 12, true));
      dataCounter = root.for_.EkasaReceipt.Info.printParams(configuration, false, printer, buffer, dataCounter, true, new String[]{builder.toString(), builder2.toString()});

      // The first string of the second pair is the full creation date and time.
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
      builder.setLength(0);
      builder.append(Printer.formatString(sdf.format(createDate), 20, true));
      builder2.setLength(0);
      builder2.append(Printer.formatString(Localization.getString("paragon.number"), 3, false));
      builder2.append(":");
      sdf = new SimpleDateFormat("yyyyMM");
      // The year and month of createDate (yyyyMM) are followed by a slash and the five-digit
      // padded receiptNumber, for example 00123 for receipt 123.
      builder2.append(sdf.format(createDate));
      builder2.append("/");
      builder2.append(String.format("%05d", receiptNumber));
      dataCounter = root.for_.EkasaReceipt.Info.printParams(configuration, false, printer, buffer, dataCounter, true, new String[]{builder.toString(), builder2.toString()});

      //print additional footer
      dataCounter = root.for_.EkasaReceipt.Info.printAdditionalFooter(printer, configuration, buffer, dataCounter, false, additionalFooter);

      // The caller continues counting from this value when printing the footers.
      return dataCounter;
    } catch (IOException e) {
      // IOExceptions from the buffer writes are reported as the general print error.
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
    }
  }

  @Override
  public final int printFiscalFooter(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream buffer, int dataCounter, String uuid, String fik, String bkp, String qrCode) throws EKasaException {
    // The QR code data (uuid, fik, bkp, qrCode) is passed in by the caller and not stored in this
    // object.
    return root.for_.EkasaReceipt.Info.printQrCode(printer, configuration, buffer, dataCounter, false, uuid, fik, bkp, qrCode);
  }

  @Override
  public final int printFinalFooter(String sn, AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream buffer, int dataCounter) throws EKasaException {
    try {
      List<String> text = new ArrayList<String>();
      // The footer is split into printer lines, and each line is followed by a CRLF and one
      // increment of dataCounter.
      printer.splitText(text, finalFooter);
      for (String line : text) {
        line = Printer.replaceEsc(printer, line);
        buffer.write(line.getBytes(printer.getCharset()));
        buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
  			dataCounter++;
        dataCounter = root.for_.EkasaReceipt.Info.writeInvalidMark(printer, buffer, dataCounter, false);
      }

      // The footer logo is written after the last footer line.
      if (logoFooter > 0) {
        byte[] logo = printer.printNvImage(logoFooter);
        buffer.write(logo);
      }

      return dataCounter;
    } catch (IOException e) {
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
    }
  }

  //SECTION: SFS object

  /**
   * Builds the SFS receipt object from this command
   *
   * @return
   */
    public final root.for_.EkasaReceipt getSFSObject() {
      // Every field is stored as a string: the amount with two decimal places, dates through
      // formatDateTime, and the receipt number without padding.
      root.for_.EkasaReceipt o = new root.for_.EkasaReceipt();

      String v;
      
      //amount
      v = (root.for_.ReceiptXml.formatAmount(this.getAmount(), 2));
      o.amount = (v);
      
      //createDate
      v = (root.for_.ReceiptXml.formatDateTime(this.getCreateDate()));
      o.createDate = (v);
      
      //receiptNumber
      v = ("" + getReceiptNumber());
      o.receiptNumber = (v);
      
      //issueDate
      v = (root.for_.ReceiptXml.formatDateTime(this.getIssueDate()));
      o.issueDate = (v);
      
      // The paragon flag is always written as false here.
      v = (root.for_.ReceiptXml.booleanToString(false));
      o.paragon = (v);
      
      //type
      v = (type);
      // The fixed type VY identifies this as a withdrawal.
      o.receiptType = (v);

      return o;
    }

	//SECTION: PRINT FEATURE
	public boolean autoCutter = true;
	
	/**
	 * The default is true, and the printing side reads it through isAutoCutter.
	 */
	public void setAutoCutter(boolean autoCutter) {
		this.autoCutter = autoCutter;
	}
	
	@Override
	public final boolean isAutoCutter() {
		return this.autoCutter;
	}

  //SECTION: Applying stored receipt
    /**
     * Applies values of a stored receipt object to this command
     *
     * @param o
     * @throws Exception
     */
    public final void applyReceipt(root.for_.EkasaReceipt o) throws Exception {
      //issueDate
      setIssueDate(root.for_.ReceiptXml.parseDateTime(o.issueDate));

      //createDate
      setCreateDate(root.for_.ReceiptXml.parseDateTime(o.createDate));
      
      //receiptNumber
      setReceiptNumber(root.for_.ReceiptXml.parseScaled(o.receiptNumber, 1));

      //amount
      setAmount(root.for_.ReceiptXml.parseScaled(o.amount, 100));
      
    }

    //SECTION: Validating
    
  @Override
  public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    // The same START_DATE checks as printBody; both dates must be set first or before throws
    // NullPointerException.
    if (createDate.before(DateConstants.START_DATE))
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
    if (issueDate.before(DateConstants.START_DATE))
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
    
    //amount
    if (amount < -100 * 10000000L || amount > 100 * 10000000L) {
      // The limit is plus or minus 100 * 10000000 = 1,000,000,000 hundredths (10,000,000.00). For
      // example, -1,000,000,001 is rejected, while -1,000,000,000 is accepted.
      throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
    }  
  }
  
  //SECTION: Receipt

  @Override
  public final Signer toMessage(ChduContext configuration) {
    // The configuration is ignored; the result depends only on this object's fields.
    return getSFSObject();
  }
		
}
