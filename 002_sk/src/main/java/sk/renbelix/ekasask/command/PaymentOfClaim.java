/*
 * Builds, validates, prints and converts a payment-of-claim document of type "UF" tied to an
 * invoice number. A caller takes an instance from getInstance, fills it through setters, addItem
 * and addPayment, and validate then checks the dates, amount, invoice number, paragon number and
 * customer. printParagon writes the printable body into a byte stream, passing a row counter
 * through every write and returning it so that printReceiptFooter can continue from it;
 * printLogoFooter writes a closing logo. buildReceipt and fillFromReceipt map the same fields to
 * and from a receipt object. createDate and issueDate must be set before validate or printParagon,
 * because both call before() on them.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import root.do_.try_;
import root.for_.do_;
import root.for_.if_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.CUSTOMER_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.for_;
import sk.renbelix.ekasask.int_;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.xmlparser.IdentityData;

public class PaymentOfClaim extends AbstractCommand implements EKasaServerMessageInterface, ElectronicReceiptInterface, ReceiptNumberInterface  {

    /**
     * Type code stored in every built receipt and returned by getType.
     */
    private static String TYPE = "UF";

    private final static boolean ENABLED = false;

    /**
     * Lines of the main section, printed in insertion order between the invoice line and the
     * total.
     */
    private List<MessageItemInterfaceParagon> items;

    /**
     * NV image id printed before the header; 0, the default, or any negative id prints no image.
     */
    private int logoHeader;

    /**
     * NV image id used only by printLogoFooter, with the same rule that ids of 0 or less print
     * nothing.
     */
    private int logoFooter;

    private boolean autoCutter = true;

    /**
     * Total passed to formatNumber with two decimals in a nine-character field; validate accepts
     * only values from -1000000000 to 1000000000.
     */
    private long amount;

    private Date issueDate;

    private Date createDate;

    private long receiptNumber;

    private String additionalHeader;

    private String additionalFooter;

    private Customer customer;

    /**
     * Optional paragon number; null means none, and null decides both whether the paragon lines
     * are printed and the flag stored by buildReceipt.
     */
    private Long paragonNumber;

    private String invoiceNumber;

    /**
     * Null means no email; hasEmail checks only for null, so an empty string counts as present.
     */
    private String email;

    /**
     * Lines printed in the PAYMENT section after the total; when the list is empty, that section
     * and its closing separator are skipped.
     */
    private List<MessageItemInterfaceParagon> payments = new ArrayList<>();

    /**
     * Only getInstance creates objects, each starting with no logos, no items, no payments and no
     * email.
     */
    private PaymentOfClaim() {
        this.logoHeader = 0;
        this.logoFooter = 0;
        this.items = new ArrayList<>();
        this.email = null;
    }

    public static PaymentOfClaim getInstance() {
        return new PaymentOfClaim();
    }

    @Override
    public String getType() {
        return PaymentOfClaim.TYPE;
    }

    public void setLogoHeader(int logoId) {
        this.logoHeader = logoId;
    }

    public int getLogoHeader(){
        return this.logoHeader;
    }

    public void setLogoFooter(int logoId) {
        this.logoFooter = logoId;
    }

    public int getLogoFooter(){
        return this.logoFooter;
    }

    /**
     * Accepts only ItemPrint or ItemBarcode and throws code 5 for any other type; a duplicate is
     * stored again and printed twice.
     */
    public void addItem(MessageItemInterfaceParagon item) throws EKasaException {
        if (!(item instanceof ItemPrint || item instanceof ItemBarcode)) {
            throw new EKasaException(5);
        }
        this.items.add(item);
    }

    /**
     * Applies the same type rule and code 5 as addItem, but adds to the payment list.
     */
    public void addPayment(MessageItemInterfaceParagon item) throws EKasaException {
        if (!(item instanceof ItemPrint || item instanceof ItemBarcode)) {
            throw new EKasaException(5);
        }
        this.payments.add(item);
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    @Override
    public Date getCreateDate() {
        return this.createDate;
    }

    @Override
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public long getReceiptNumber() {
        return receiptNumber;
    }

    @Override
    public void setReceiptNumber(long receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public String getAdditionalHeader() {
        return this.additionalHeader;
    }

    public void setAdditionalHeader(String additionalHeader) {
        this.additionalHeader = additionalHeader;
    }

    public String getAdditionalFooter() {
        return this.additionalFooter;
    }

    public void setAdditionalFooter(String additionalFooter) {
        this.additionalFooter = additionalFooter;
    }

    public Customer getCustomer() {
        return this.customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    private boolean hasParagonNumber() {
        if (this.paragonNumber == null) {
            return false;
        }
        return true;
    }

    public Long getParagonNumber() {
        return paragonNumber;
    }

    public void setParagonNumber(Long paragonNumber) {
        this.paragonNumber = paragonNumber;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    @Override
    public String getEmail()
    {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * Copies amount, creation date, receipt number, issue date and type into a new receipt object
     * through helper calls; fillFromReceipt reads the same fields back.
     */
    private do_ buildReceipt(){
        do_ receipt = new do_();

        receipt.do__4 = if_.do__5(this.getAmount(), 2);
        receipt.for__3 = if_.do__7(this.getCreateDate());
        receipt.int__2 = String.valueOf(this.receiptNumber);
        receipt.if__3 = if_.do__7(this.getIssueDate());
        receipt.class_ = PaymentOfClaim.TYPE;

        // Customer fields are written only when a customer is set; the type goes in as the enum
        // name, which the switch in fillFromReceipt matches.
        if (this.customer != null) {
            receipt.else__2 = this.customer.getCustomerId();
            receipt.goto__2 = this.customer.getCustomerType().name();
        }

        // The presence flag is always written, but the number itself only when it is non-null.
        receipt.this_ = if_.do__10(this.hasParagonNumber());
        if (this.hasParagonNumber()) {
            receipt.try__2 = String.valueOf(this.paragonNumber);
        }
        receipt.new__2 = this.invoiceNumber;

        return receipt;
    }

    @Override
    public final int printParagon(String printerSn, AbstractPrinter printer, root.case_.if_ ekasa, long deviceId, ByteArrayOutputStream os, int row) throws EKasaException {
        try {
            // Rejects with code 47 a creation date or issue date earlier than the static date in
            // sk.renbelix.ekasask.do_, the same check validate makes.
            if (this.createDate.before(sk.renbelix.ekasask.do_.do__4)) {
                throw new EKasaException(47);
            }
            if (this.issueDate.before(sk.renbelix.ekasask.do_.do__4)) {
                throw new EKasaException(47);
            }
            // Identity data from the configuration is required, code 28 if missing, because the
            // cash register code line near the end reads it.
            int_ config = ekasa.if__3();
            IdentityData identity = config.do__4;

            if (identity == null) {
                throw new EKasaException(28);
            }

            // The row width drives the text splitting and the column arithmetic of the total line.
            int chars = printer.getCharPerRow();

            if (this.logoHeader > 0) {
                os.write(printer.printNvImage(this.logoHeader));
            }

            // Every helper returns the advanced row count, which must be assigned back to row so
            // later writes continue from it.
            row = do_.if_.do__7(printer, ekasa, deviceId, os, row, false);
            StringBuilder str = new StringBuilder();
            str.setLength(0);
            str.append(Localization.getString("paragon.payment_of_claim"));
            str.append(": ");
            str.append(this.invoiceNumber);

            List<String> splitString = new ArrayList<String>();
            // A long title is split into several rows of at most the row width, and each row is
            // written, ended with CRLF and counted separately.
            Printer.splitText(splitString, str.toString(), chars, true);
            String lineString = null;
            Iterator<String> iterator = splitString.iterator();
            while (iterator.hasNext()){
                lineString = iterator.next();
                os.write(Printer.replaceEsc(printer, lineString).getBytes(printer.getCharset()));
                os.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                // After each written row, the helper is called with the updated row count.
                do_.if_.do__6(printer, os, row, false);
            }

            if (this.hasParagonNumber()) {
                // When a paragon number is set, its number and its issue date are printed as two
                // labelled pairs.
                row = do_.if_.do__13(chars, ekasa, false, printer, os, row, true, new String[]{Localization.getString("paragon.paragon_number"), String.valueOf(this.paragonNumber)});
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                // Date and time are joined with a comma instead of a space, giving
                // "dd.MM.yyyy,HH:mm:ss".
                row = do_.if_.do__13(chars, ekasa, false, printer, os, row, false, new String[]{Localization.getString("paragon.paragon_date"), df.format(this.issueDate).replace(' ', ',')});
            }

            row = do_.if_.do__8(printer, ekasa, os, row, false, this.additionalHeader);

            //Item

            str.setLength(0);
            str.append(Localization.getString("paragon.payment_of_claim.invoice"));
            str.append(" ");
            str.append(this.invoiceNumber);

            splitString = new ArrayList<String>();
            Printer.splitText(splitString, str.toString(), chars, true);

            lineString = null;
            iterator = splitString.iterator();
            while (iterator.hasNext()){
                lineString = iterator.next();
                os.write(Printer.replaceEsc(printer, lineString).getBytes(printer.getCharset()));
                os.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                do_.if_.do__6(printer, os, row, false);
            }

            MessageItemInterfaceParagon item = null;
            Iterator<MessageItemInterfaceParagon> iterator2 = this.items.iterator();
            while (iterator2.hasNext()){
                item = iterator2.next();
                // Each item prints itself in the MAIN section and returns the row count after its
                // own lines.
                row = item.do__5(printer, ekasa, os, row, "", false, MessageItemInterface.SECTION_TYPE.MAIN);
            }

            str.setLength(0);
            // The label fills the row width minus 13, the amount takes 9 and " EUR" takes 4; with
            // 42 characters per row that gives 29 + 9 + 4 = 42.
            str.append(Printer.formatString(Localization.getString("paragon.total"), chars - 9 - 4, true));
            str.append(Printer.formatNumber(this.getAmount(), 2, 9));
            str.append(" EUR");

            os.write(Printer.replaceEsc(printer, str.toString()).getBytes(printer.getCharset()));
            os.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            row++;
            do_.if_.do__6(printer, os, row, false);

            os.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
            os.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            row++;
            do_.if_.do__6(printer, os, row, false);

            // Payments print only when at least one was added, each in the PAYMENT section,
            // followed by a closing double separator.
            if (this.payments.size() > 0) {
                for (int i = 0; i < this.payments.size(); i++) {
                    row = this.payments.get(i).do__5(printer, ekasa, os, row, "", false, MessageItemInterface.SECTION_TYPE.PAYMENT);
                }

                os.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
                os.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                do_.if_.do__6(printer, os, row, false);
            }

            if (this.customer != null) {
                // Customer lines are printed only when a customer is set.
                this.customer.do__4(printer, ekasa, os, row, false);
            }

            StringBuilder str1 = new StringBuilder();
            str1.setLength(0);
            str1.append(Localization.getString("paragon.dkp"));
            str1.append(Localization.getString(":"));
            // The cash register code is formatted to width 18 and the printer serial to width 12,
            // and the two are printed as one pair.
            str1.append(Printer.formatString(identity.getOrganizationUnit().getCashRegisterCode(), 18, true));

            StringBuilder str2 = new StringBuilder();
            str2.append(Localization.getString("paragon.sn"));
            str2.append(Localization.getString(":"));
            str2.append(Printer.formatString(printerSn, 12, true));
            row = do_.if_.do__13(chars, ekasa, false, printer, os, row, true, new String[] { str1.toString(), str2.toString() });

            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            str1.setLength(0);
            // The creation date and time are formatted to width 20 and form the left column of the
            // last pair.
            str1.append(Printer.formatString(df.format(this.createDate), 20, true));

            str2.setLength(0);
            str2.append(Printer.formatString(Localization.getString("paragon.number"), 3, false));
            str2.append(":");
            df = new SimpleDateFormat("yyyyMM");
            str2.append(df.format(this.createDate));
            str2.append("/");
            // The number is yyyyMM of the creation date, a slash and the receipt number padded to
            // five digits, so 42 prints as 00042 and numbers above 99999 print in full.
            str2.append(String.format("%05d", this.receiptNumber));
            row = do_.if_.do__13(chars, ekasa, false, printer, os, row, true, new String[] { str1.toString(), str2.toString() });

            // The additional footer text is written last, and the row count after it is returned
            // to the caller.
            return row = do_.if_.if__5(printer, ekasa, os, row, false, this.additionalFooter);
        }
        catch (IOException e) {
            // Any IOException from writing to the stream is turned into code 13.
            throw new EKasaException(13);
        }
    }

    @Override
    public final int printReceiptFooter(AbstractPrinter printer, root.case_.if_ ekasa, ByteArrayOutputStream os, int row, String uid, String pkp, String okp, String qrCode) throws EKasaException {
        // Delegates the footer, with uid, pkp, okp and qrCode, to a shared helper and returns its
        // row count.
        return row = do_.if_.do__9(printer, ekasa, os, row, false, uid, pkp, okp, qrCode);
    }

    @Override
    public final void printLogoFooter(AbstractPrinter printer, ByteArrayOutputStream os) throws EKasaException {
        try {
            // With the default id of 0 nothing is written, so the stream is left unchanged.
            if (this.logoFooter <= 0) {
                return;
            }

            os.write(printer.printNvImage(this.logoFooter));
        }
        catch (IOException e) {
            throw new EKasaException(13);
        }
    }

    @Override
    public final boolean hasEmail() {
        if (this.email == null) {
            return false;
        }
        return true;
    }

    @Override
    public String getElectronicReceipt() {
        // Always null for this document type.
        return null;
    }

    public void setAutoCutter(boolean autoCutter) {
        this.autoCutter = autoCutter;
    }

    @Override
    public final boolean isAutoCutter() {
        // True unless setAutoCutter(false) was called.
        return this.autoCutter;
    }

    /**
     * Fills the fields from a receipt object, roughly the reverse of buildReceipt; any parsing
     * failure in the helpers propagates as an Exception.
     */
    public final void fillFromReceipt(do_ receipt) throws Exception{
        this.setIssueDate(if_.do__9(receipt.if__3));
        this.setCreateDate(if_.do__9(receipt.for__3));

        this.setReceiptNumber(if_.do__8(receipt.int__2, 1));
        this.setAmount(if_.do__8(receipt.do__4, 100));

        // A customer is set only when both the type and the id are non-empty and the type is one
        // of the four listed names; otherwise any customer set earlier is kept.
        if ((receipt.goto__2 != null) && (!receipt.goto__2.equals(""))) {
            if ((receipt.else__2 != null) && (!receipt.else__2.equals(""))) {
                switch (receipt.goto__2){
                    case "IC_DPH":
                        this.setCustomer(Customer.getInstance(CUSTOMER_TYPE.IC_DPH, receipt.else__2));
                        break;
                    case "DIC":
                        this.setCustomer(Customer.getInstance(CUSTOMER_TYPE.DIC, receipt.else__2));
                        break;
                    case "ICO":
                        this.setCustomer(Customer.getInstance(CUSTOMER_TYPE.ICO, receipt.else__2));
                        break;
                    case "INE":
                        this.setCustomer(Customer.getInstance(CUSTOMER_TYPE.INE, receipt.else__2));
                        break;
                    default:
                }
            }
        }

        this.setInvoiceNumber(receipt.new__2);
        Long paragonNumber = null;
        if(receipt.try__2 != null){
            if(!receipt.try__2.equals("")){
                // parseLong throws NumberFormatException for non-numeric text; null or empty text
                // leaves paragonNumber null, which clears any earlier value.
                paragonNumber = Long.parseLong(receipt.try__2);
            }
        }
        this.setParagonNumber(paragonNumber);
    }

    @Override
    final public void validate(for_ configuration) throws EKasaException {
        if (this.createDate.before(sk.renbelix.ekasask.do_.do__4)) {
            throw new EKasaException(47);
        }

        if (this.issueDate.before(sk.renbelix.ekasask.do_.do__4)) {
            throw new EKasaException(47);
        }

        if ((this.amount < -1000000000) || (this.amount > 1000000000)){
            throw new EKasaException(52);
        }

        // The invoice number must have 1 to 50 characters, so an empty string is rejected with
        // code 52.
        if ((this.invoiceNumber.length() < 1) || (this.invoiceNumber.length() > 50)){
            throw new EKasaException(52);
        }

        if (this.paragonNumber != null) {
            // A paragon number, when present, must be at least 1, so 0 and negative values give
            // code 52.
            if (this.paragonNumber < 1) {
                throw new EKasaException(52);
            }
        }

        if (this.customer != null){
            // Customer validation is delegated to the customer object and runs only when a
            // customer is set.
            this.customer.do__5();
        }
    }

    @Override
    public final try_ createReceipt(root.case_.if_ ekasa) {
        // The ekasa argument is not used; the result depends only on this object's fields.
        return this.buildReceipt();
    }
}
