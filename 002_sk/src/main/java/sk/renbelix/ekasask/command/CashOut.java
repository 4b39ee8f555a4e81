/*
 * Holds one cash-out document of type VY. It is filled through setters and addItem, checked by
 * do__9, printed by do__5, do__6 and do__7, and converted to or from a root.for_.do_ object by
 * do__4 and do__10. Every print method writes into the caller's ByteArrayOutputStream, and the
 * row-tracking methods return the row count after their output. The date checks against do_.do__4
 * run both in do__9 and at the start of printing.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import root.case_.if_;
import root.do_.try_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.do_;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.for_;
import sk.renbelix.ekasask.int_;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * Cash out EKasaReceipt message
 */
public class CashOut extends AbstractCommand implements
    EKasaServerMessageInterface, PrintInterface, ReceiptNumberInterface {
  /**
   * Type code returned by getType and stored in class_ of the receipt object.
   */
  private static String type = "VY";
  private static final boolean enabled = false;
  /**
   * Keeps the accepted ItemPrint and ItemBarcode entries in the order they were added.
   */
  private List<MessageItemInterfaceParagon> items = new ArrayList<MessageItemInterfaceParagon>();
  /**
   * A value of 0 or below disables the matching logo; a positive value is passed to printNvImage.
   */
  private int logoHeader = 0;
  private int logoFooter = 0;
  /**
   * Reported through do__8 and true by default.
   */
  private boolean autoCutter = true;
  private Date issueDate;
  private Date createDate;
  /**
   * Appears on paper padded to five digits and in the receipt object as a decimal string.
   */
  private long receiptNumber;
  private String additionalHeader;
  private String additionalFooter;
  /**
   * Checked by do__9 against the inclusive range of minus to plus one billion.
   */
  private long amount;

  /**
   * Reached only through getInstance, so each call yields a separate object with its own UUID.
   */
  private CashOut() {
  }

  public static CashOut getInstance() {
    return new CashOut();
  }

  @Override
  public String getType() {
    return type;
  }

  public void setLogoHeader(int idx) {
    this.logoHeader = idx;
  }

  public int getLogoHeader() {
    return this.logoHeader;
  }

  public void setLogoFooter(int idx) {
    this.logoFooter = idx;
  }

  public int getLogoFooter() {
    return this.logoFooter;
  }

  public long getAmount() {
    return amount;
  }

  public void setAmount(long amount) {
    this.amount = amount;
  }

  public Date getIssueDate() {
    return issueDate;
  }

  public void setIssueDate(Date date) {
    this.issueDate = date;
  }

  @Override
  public Date getCreateDate() {
    return createDate;
  }

  @Override
  public void setCreateDate(Date date) {
    this.createDate = date;
  }

  @Override
  public long getReceiptNumber() {
    return receiptNumber;
  }

  @Override
  public void setReceiptNumber(long receiptNumber) {
    this.receiptNumber = receiptNumber;
  }

  /**
   * A null item fails both instanceof tests, so it throws code 5 like any other rejected type.
   */
  public void addItem(MessageItemInterfaceParagon msgItem)
      throws EKasaException {
    if (msgItem instanceof ItemPrint || msgItem instanceof ItemBarcode) {
      items.add(msgItem);
    } else {
      throw new EKasaException(5L);
    }
  }

  public String getAdditionalHeader() {
    return additionalHeader;
  }

  public void setAdditionalHeader(String additionalHeader) {
    this.additionalHeader = additionalHeader;
  }

  public String getAdditionalFooter() {
    return additionalFooter;
  }

  public void setAdditionalFooter(String additionalFooter) {
    this.additionalFooter = additionalFooter;
  }

  /**
   * Writes the document in a fixed order: logo, centred title, shared header blocks, items, total,
   * separator, register code and SN row, date and number row, and footer text. It throws code 47
   * for early dates, code 28 without identity data, and code 13 when a write fails. The returned
   * value is the row after the last footer line.
   */
  @Override
  public final int do__5(String posId, AbstractPrinter printer, if_ config,
      long lastReceiptNumber, ByteArrayOutputStream imageOs, int row)
      throws EKasaException {
    long amount;
    String text;
    int itemsCount;
    IdentityData identityData;
    PRINT_ALIGNMENT align = PRINT_ALIGNMENT.CENTER;
    int_ issuerData;
    try {
      // The validation runs before the first write, so a failed check adds no bytes to imageOs.
      if (createDate.before(do_.do__4)) {
        throw new EKasaException(47L);
      }

      if (issueDate.before(do_.do__4)) {
        throw new EKasaException(47L);
      }

      // Only the do__4 field of the issuer data is needed, for getCashRegisterCode further down.
      if ((identityData = (issuerData = config.if__3()).do__4) == null) {
        throw new EKasaException(28L);
      }

      if (logoHeader > 0) {
        imageOs.write(printer.printNvImage(logoHeader));
      }
      text = Localization.getString("paragon.cash_out");
      imageOs.write(Printer.alignText(printer, text, align));
      imageOs.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
      // Lines written directly here raise row by one; helper calls return their own row.
      row += 1;
      root.for_.do_.if_.do__6(printer, imageOs, row, false);
      row = root.for_.do_.if_.do__7(printer, config, lastReceiptNumber,
          imageOs, row, false);
      row = root.for_.do_.if_.do__8(printer, config, imageOs, row,
          false, this.additionalHeader);
      amount = getAmount();

      // Each item prints itself in the MAIN section and returns the updated row.
      itemsCount = items.size();
      for (int i = 0; i < itemsCount; i++) {
        MessageItemInterfaceParagon messageItem = items.get(i);
        row = messageItem.do__5(printer, config, imageOs,
            row, "", false, MessageItemInterface.SECTION_TYPE.MAIN);
      }
      // The total comes from the local amount copy with 2 decimals in a field of 9.
      row = root.for_.do_.if_.do__11(printer, config, imageOs, row,
          false,
          Localization.getString("paragon.cash_out.total_amount"),
          Printer.formatNumber(amount, 2, 9));

      imageOs.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
      row += 1;
      root.for_.do_.if_.do__6(printer, imageOs, row, false);

      // header FS code and SN
      imageOs.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(
          printer.getCharset()));
      imageOs.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
      row += 1;

      root.for_.do_.if_.do__6(printer, imageOs, row, false);

      // The builders are cleared and refilled for the second pair of rows.
      StringBuilder row1 = new StringBuilder();
      StringBuilder row2 = new StringBuilder();

      row1.setLength(0);
      row1.append(Localization.getString("paragon.dkp"));
      row1.append(Localization.getString(":"));
      row1.append(Printer.formatString(
          identityData.getOrganizationUnit().getCashRegisterCode(),
          18, true));

      row2.append(Localization.getString("paragon.sn"));
      row2.append(Localization.getString(":"));
      // The SN value is formatted to 12 and the register code to 18 before do__13 prints them as
      // one layout.
      row2.append(Printer.formatString(posId, 12, true));
      // print FS code and SN
      row = root.for_.do_.if_.do__13(printer.getCharPerRow(),
          config, false, printer, imageOs, row, true,
          new String[]{row1.toString(), row2.toString()});
      // header FS code and SN

      // header Date and receipt number
      SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
      // createDate is formatted twice: the full date and time for row1, and yyyyMM as the number
      // prefix in row2.
      row1.setLength(0);
      row1.append(Printer.formatString(date.format(createDate), 20, true));

      row2.setLength(0);
      row2.append(Printer.formatString(Localization.getString("paragon.number"),
          3, false));
      row2.append(":");
      date = new SimpleDateFormat("yyyyMM");
      row2.append(date.format(createDate));
      row2.append("/");
      // With receipt number 7 this gives yyyyMM/00007; numbers over five digits are not cut.
      row2.append(String.format("%05d", this.receiptNumber));

      // print Date and receipt number
      row = root.for_.do_.if_.do__13(printer.getCharPerRow(),
          config, false, printer, imageOs, row, true,
          new String[]{row1.toString(), row2.toString()});
      // header Date and receipt number

      return root.for_.do_.if_.if__5(printer, config, imageOs, row,
          false, this.additionalFooter);
    } catch (IOException e) {
      // Maps a write failure to code 13.
      throw new EKasaException(13L);
    }
  }

  /**
   * Hands the printPkp, pkp, bkp and uid values to a shared helper and returns its row.
   */
  @Override
  public final int do__6(AbstractPrinter printer, if_ config,
      final ByteArrayOutputStream imageOs, int row, String printPkp, String pkp,
      String bkp, String uid)
      throws EKasaException {
    row = root.for_.do_.if_.do__9(printer, config, imageOs, row,
        false, printPkp, pkp, bkp, uid);
    return row;
  }

  @Override
  public final void do__7(AbstractPrinter printer,
      ByteArrayOutputStream imageOs) throws EKasaException {
    // Without a positive footer logo index, nothing is written.
    if (this.logoFooter <= 0) {
      return;
    }

    try {
      imageOs.write(printer.printNvImage(logoFooter));
    } catch (IOException e) {
      throw new EKasaException(13L);
    }
  }

  /**
   * Mirrors do__10: the amount goes through do__5 with 2, the dates through do__7, the number
   * becomes a string, and class_ receives type.
   */
  private root.for_.do_ buildReceipt() {
    root.for_.do_ serverReceipt = new root.for_.do_();
    serverReceipt.do__4 = root.for_.if_.do__5(getAmount(), 2);
    serverReceipt.for__3 = root.for_.if_.do__7(getCreateDate());
    serverReceipt.int__2 = "" + receiptNumber;
    serverReceipt.if__3 = root.for_.if_.do__7(getIssueDate());
    serverReceipt.this_ = root.for_.if_.do__10(false);
    serverReceipt.class_ = type;
    return serverReceipt;
  }

  public void setAutoCutter(boolean value) {
    this.autoCutter = value;
  }

  @Override
  public final boolean do__8() {
    return this.autoCutter;
  }

  /**
   * Reads back the fields that buildReceipt writes; a failed conversion throws Exception and
   * leaves the earlier setters applied.
   */
  public final void do__10(root.for_.do_ receipt) throws Exception {
    setIssueDate(root.for_.if_.do__9(receipt.if__3));
    setCreateDate(root.for_.if_.do__9(receipt.for__3));
    setReceiptNumber(root.for_.if_.do__8(receipt.int__2, 1));
    setAmount(root.for_.if_.do__8(receipt.do__4, 100));
  }

  /**
   * Both dates must be set, since a null date raises NullPointerException; the config argument is
   * unused.
   */
  @Override
  public final void do__9(for_ config)
      throws EKasaException {
    if (createDate.before(do_.do__4)) {
      throw new EKasaException(47L);
    }

    if (issueDate.before(do_.do__4)) {
      throw new EKasaException(47L);
    }
    if (amount < -1_000_000_000L || amount > 1_000_000_000L) {
      throw new EKasaException(52L);
    }
  }

  /**
   * Returns a newly built receipt object on every call, whatever the config is.
   */
  @Override
  public final try_ do__4(if_ config) {
    return buildReceipt();
  }
}
