/*
 * Builds, checks, prints and serializes a receipt of type "ND" from three ordered lists (fiscal
 * items, payment lines and final texts) and five declared money totals. A caller fills it either
 * through addItem, addPayment, addFinalText and the setters, or in one pass through applyReceipt
 * from a ReceiptData. The caller then runs validate, print, printQr and printLogoFooter, and uses
 * toMessage to send it. print rebuilds the VAT table from the items with buildVatTable and throws
 * if that table disagrees with the declared totals, so the items and the totals must describe the
 * same money. Amounts are longs read with scale 100 and written with two decimals, and most item
 * prices are negated on write and negated back on read.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import root.case_.Configuration;
import root.do_.ReceiptMessage;
import root.for_.ReceiptData;
import root.for_.ReceiptHelper;

import sk.renbelix.ekasask.EKasaContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.Limits;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.SELLER_TYPE;
import sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * Holds one receipt for one pass through the validate, print and serialize steps. Each instance
 * owns its lists, and nothing here clears them.
 */
public class InvalidReceipt extends AbstractCommand implements EKasaServerMessageInterface, ReceiptNumberInterface {
    /**
     * Returned by getType and written as the type field of each serialized receipt.
     */
    private static String TYPE = "ND";

    private static final boolean ENABLED = true;

    /**
     * Fiscal items in the order they print, feed the VAT table and serialize. addItem keeps any
     * vouchers together at the end of this list.
     */
    private List<MessageItemInterfaceParagon> items = new ArrayList<MessageItemInterfaceParagon>();

    /**
     * Payment lines, limited by addPayment to ItemPrint and ItemBarcode. They print after the
     * total only when the list is not empty, followed by their own double separator.
     */
    private List<MessageItemInterfaceParagon> payments = new ArrayList<MessageItemInterfaceParagon>();

    /**
     * Closing texts, limited like payments. They print after the VAT table and before the cash
     * register code and receipt number rows.
     */
    private List<MessageItemInterfaceParagon> finalTexts = new ArrayList<MessageItemInterfaceParagon>();

    /**
     * Index of a stored printer image printed before the header. A value of zero or below prints
     * nothing.
     */
    private int logoHeader = 0;

    /**
     * Image index used only by printLogoFooter. Zero or below skips the footer logo.
     */
    private int logoFooter = 0;

    /**
     * Read by isAutoCutter. It stays true unless setAutoCutter(false) is called.
     */
    private boolean autoCutter = true;

    /**
     * Must be set before validate or print, which call before() on it and reject a date earlier
     * than Limits.MIN_DATE with error 47.
     */
    private Date issueDate;

    /**
     * Same precondition as issueDate. It also supplies the printed timestamp and the yyyyMM prefix
     * of the printed receipt number.
     */
    private Date createDate;

    /**
     * Printed zero-padded to five digits after the yyyyMM prefix, and serialized as a plain
     * decimal string.
     */
    private long receiptNumber;

    /**
     * Passed as-is to PrintHelper.printAdditionalHeader. It is not serialized by toMessage.
     */
    private String additionalHeader;

    /**
     * Printed last by PrintHelper.printAdditionalFooter. The serialized additionalFooter field is
     * always the false flag, whatever this holds.
     */
    private String additionalFooter;

    private Long voidValue;

    /**
     * The declared VAT and base totals that follow are summed by getAmount. print compares each
     * one against the rebuilt VAT table and throws error 18 on any difference, and validate keeps
     * each within plus or minus 1,000,000,000.
     */
    private long basicVatAmount = 0;

    private long reducedVatAmount = 0;

    private long taxFreeAmount = 0;

    private long taxBaseBasic = 0;

    private long taxBaseReduced = 0;

    /**
     * Chooses the total label in print and sends the escape sign "@" to items when false. It is
     * also passed to both VAT table constructors in buildVatTable.
     */
    private boolean retail = true;

    /**
     * The constructor is private, so instances come only from the two getInstance factories.
     */
    private InvalidReceipt(boolean retail) {
        super();
        this.retail = retail;
    }

    /**
     * Creates a retail receipt, the same as getInstance(true).
     */
    public static InvalidReceipt getInstance() {
        InvalidReceipt instance = new InvalidReceipt(true);
        return instance;
    }

    /**
     * Creates a receipt whose retail flag changes labels, the item escape sign and the VAT table
     * setup.
     */
    public static InvalidReceipt getInstance(boolean retail) {
        InvalidReceipt instance = new InvalidReceipt(retail);
        return instance;
    }

    @Override
    public String getType() {
        return InvalidReceipt.TYPE;
    }

    /**
     * No range check here. print loads the image only when the index is greater than zero.
     */
    public void setLogoHeader(int index) {
        logoHeader = index;
    }

    public int getLogoHeader() {
        return logoHeader;
    }

    public void setLogoFooter(int index) {
        logoFooter = index;
    }

    public int getLogoFooter() {
        return logoFooter;
    }

    private boolean isRetail() {
        return retail;
    }

    /**
     * Keeps vouchers as a tail block. A voucher is refused with error 5 when the list is empty,
     * and any non-voucher is refused once the last item is a voucher. Example: sale then voucher
     * is accepted, and a second voucher after it is also accepted, but a sale added next throws.
     * Any other type is accepted without checks, and a rejected item leaves the list unchanged.
     */
    public void addItem(MessageItemInterfaceParagon item) throws EKasaException {
        if (item instanceof ReceiptItemVoucher) {
            if (items.size() == 0) {
                throw new EKasaException(5L);
            }
        } else {
            if (items.size() > 0 && items.get(items.size() - 1) instanceof ReceiptItemVoucher) {
                throw new EKasaException(5L);
            }
        }
        items.add(item);
    }

    /**
     * Only print and barcode lines may go to the payment section. Anything else throws error 5 and
     * is not added.
     */
    public void addPayment(MessageItemInterfaceParagon item) throws EKasaException {
        if (!(item instanceof ItemPrint || item instanceof ItemBarcode)) {
            throw new EKasaException(5L);
        }
        payments.add(item);
    }

    /**
     * Same type limit as addPayment, but for the section printed after the VAT table.
     */
    public void addFinalText(MessageItemInterfaceParagon item) throws EKasaException {
        if (!(item instanceof ItemPrint || item instanceof ItemBarcode)) {
            throw new EKasaException(5L);
        }
        finalTexts.add(item);
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    @Override
    public Date getCreateDate() {
        return createDate;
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

    private static boolean isDebug() {
        return false;
    }

    public long getBasicVatAmount() {
        return basicVatAmount;
    }

    public void setBasicVatAmount(long basicVatAmount) {
        this.basicVatAmount = basicVatAmount;
    }

    public long getReducedVatAmount() {
        return reducedVatAmount;
    }

    public void setReducedVatAmount(long reducedVatAmount) {
        this.reducedVatAmount = reducedVatAmount;
    }

    public long getTaxFreeAmount() {
        return taxFreeAmount;
    }

    public void setTaxFreeAmount(long taxFreeAmount) {
        this.taxFreeAmount = taxFreeAmount;
    }

    public long getTaxBaseBasic() {
        return taxBaseBasic;
    }

    public void setTaxBaseBasic(long taxBaseBasic) {
        this.taxBaseBasic = taxBaseBasic;
    }

    public long getTaxBaseReduced() {
        return taxBaseReduced;
    }

    public void setTaxBaseReduced(long taxBaseReduced) {
        this.taxBaseReduced = taxBaseReduced;
    }

    /**
     * Sums the five declared totals, not the item prices. Example: basic VAT 200 plus basic tax
     * base 1000 gives 1200, written as 12.00. Once validate has bounded each term to
     * 1,000,000,000, the sum is at most 5,000,000,000 and fits in a long.
     */
    public long getAmount() {
        long value = 0L + basicVatAmount + reducedVatAmount + taxFreeAmount + taxBaseBasic + taxBaseReduced;
        return value;
    }

    /**
     * Maps each item to a ReceiptData.ItemData the same way toMessage does. Sales keep their price
     * sign, while return, container, deposit, correction, discount and voucher items are written
     * with the sign flipped. Items of any other class, such as print lines, are left out.
     */
    private ReceiptData buildReceipt(Configuration configuration) {
        // For a VAT payer each item gets its formatted VAT level, and otherwise every item gets a
        // zero amount as its VAT.
        boolean isPlatca = configuration.getSettings().identity.isPlatcaDph();
        ReceiptData receipt = new ReceiptData();
        receipt.amount = ReceiptHelper.formatAmount(getAmount(), 2);
        receipt.createDate = ReceiptHelper.formatDate(getCreateDate());
        receipt.receiptNumber = "" + receiptNumber;
        receipt.issueDate = ReceiptHelper.formatDate(getIssueDate());
        receipt.type = getType();
        // The additional-footer flag is written as false no matter what additionalFooter holds.
        receipt.additionalFooter = ReceiptHelper.formatFlag(false);
        receipt.basicVat = ReceiptHelper.formatAmount(getBasicVatAmount(), 2);
        receipt.reducedVat = ReceiptHelper.formatAmount(reducedVatAmount, 2);
        receipt.taxBaseBasic = ReceiptHelper.formatAmount(taxBaseBasic, 2);
        receipt.taxBaseReduced = ReceiptHelper.formatAmount(taxBaseReduced, 2);
        receipt.taxFree = ReceiptHelper.formatAmount(taxFreeAmount, 2);
        // Items are written in list order, so vouchers stay last, as addItem requires when
        // applyReceipt reads them back.
        List<ReceiptData.ItemData> receiptItems = new ArrayList<ReceiptData.ItemData>();
        for (int i = 0; i < items.size(); i++) {
            MessageItemInterfaceParagon item = items.get(i);
            if (item instanceof ReceiptItemSale) {
                ReceiptItemSale polozka = (ReceiptItemSale)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                receiptItem.type = "K";
                receiptItem.name = polozka.getName();
                // Quantity is written with four decimals and price with two, the scales
                // applyReceipt parses back.
                receiptItem.price = ReceiptHelper.formatAmount(polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;

                // Seller id and type are written together and only when a seller is set.
                // applyReceipt rebuilds a seller only when both fields come back.
                if (polozka.getSeller() != null) {
                    receiptItem.sellerId = polozka.getSeller().getSellerId();
                    receiptItem.sellerType = polozka.getSeller().getSellerType().name();
                }
                // NONE is left out entirely, so a missing field reads back as NONE.
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    receiptItem.specialRegulation = polozka.getSpecialRegulation().name();
                }
                receiptItems.add(receiptItem);
            } else if (item instanceof ReceiptItemContainerReturn) {
                ReceiptItemContainerReturn polozka = (ReceiptItemContainerReturn)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                receiptItem.type = "VO";
                receiptItem.name = polozka.getName();
                // Written negated, and the "VO" branch of applyReceipt negates it again to restore
                // the stored price.
                receiptItem.price = ReceiptHelper.formatAmount(-polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;

                if (polozka.getSeller() != null) {
                    receiptItem.sellerId = polozka.getSeller().getSellerId();
                    receiptItem.sellerType = polozka.getSeller().getSellerType().name();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    receiptItem.specialRegulation = polozka.getSpecialRegulation().name();
                }
                receiptItems.add(receiptItem);
            } else if (item instanceof ReceiptItemDepositReturn) {
                ReceiptItemDepositReturn polozka = (ReceiptItemDepositReturn)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                receiptItem.type = "OZ";
                receiptItem.name = polozka.getName();
                // Deposit returns use the same sign flip as container returns, under the "OZ"
                // type.
                receiptItem.price = ReceiptHelper.formatAmount(-polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;

                if (polozka.getSeller() != null) {
                    receiptItem.sellerId = polozka.getSeller().getSellerId();
                    receiptItem.sellerType = polozka.getSeller().getSellerType().name();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    receiptItem.specialRegulation = polozka.getSpecialRegulation().name();
                }
                receiptItems.add(receiptItem);
            } else if (item instanceof ReceiptItemDiscount) {
                ReceiptItemDiscount polozka = (ReceiptItemDiscount)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                // The type follows the discount's sign. Example: price 150 is written as type "Z"
                // with amount -1.50, while price -200 is written as type "K" with amount 2.00 and
                // reads back as a sale of 200. The VAT table gets +200 either way.
                if (polozka.getPrice() < 0) {
                    receiptItem.type = "K";
                } else {
                    receiptItem.type = "Z";
                }
                receiptItem.name = polozka.getName();
                receiptItem.price = ReceiptHelper.formatAmount(-polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;

                if (polozka.getSeller() != null) {
                    receiptItem.sellerType = polozka.getSeller().getSellerType().name();
                    receiptItem.sellerId = polozka.getSeller().getSellerId();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    receiptItem.specialRegulation = polozka.getSpecialRegulation().name();
                }
                receiptItems.add(receiptItem);
            } else if (item instanceof ReceiptItemReturn) {
                ReceiptItemReturn polozka = (ReceiptItemReturn)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                receiptItem.type = "V";
                receiptItem.name = polozka.getName();
                receiptItem.price = ReceiptHelper.formatAmount(-polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;
                // Returns and corrections also carry the id of the receipt they refer to.
                receiptItem.referenceReceiptId = polozka.getReferenceReceiptId();

                if (polozka.getSeller() != null) {
                    receiptItem.sellerType = polozka.getSeller().getSellerType().name();
                    receiptItem.sellerId = polozka.getSeller().getSellerId();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    receiptItem.specialRegulation = polozka.getSpecialRegulation().name();
                }
                receiptItems.add(receiptItem);
            } else if (item instanceof ReceiptItemCorrect) {
                ReceiptItemCorrect polozka = (ReceiptItemCorrect)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                receiptItem.type = "O";
                receiptItem.name = polozka.getName();
                receiptItem.price = ReceiptHelper.formatAmount(-polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;
                receiptItem.referenceReceiptId = polozka.getReferenceReceiptId();

                if (polozka.getSeller() != null) {
                    receiptItem.sellerType = polozka.getSeller().getSellerType().name();
                    receiptItem.sellerId = polozka.getSeller().getSellerId();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    receiptItem.specialRegulation = polozka.getSpecialRegulation().name();
                }
                receiptItems.add(receiptItem);
            } else if (item instanceof ReceiptItemVoucher) {
                ReceiptItemVoucher polozka = (ReceiptItemVoucher)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                receiptItem.type = "VP";
                receiptItem.name = polozka.getName();
                receiptItem.price = ReceiptHelper.formatAmount(-polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;
                // Voucher lines carry their voucher number instead of seller and
                // special-regulation fields.
                receiptItem.voucherNumber = polozka.getVoucherNumber();

                receiptItems.add(receiptItem);
            }
        }
        receipt.items = receiptItems;
        return receipt;
    }

    /**
     * Writes the whole receipt body to baos and returns the updated row counter. Each helper takes
     * the current row and returns the next one, so row must be passed through in order.
     * IOException from the stream is rethrown as error 13, while the date, empty-item, identity
     * and VAT checks throw their own codes.
     */
    @Override
    public final int print(String tpg, AbstractPrinter printer,Configuration configuration, long deviceId, ByteArrayOutputStream baos, int row) throws EKasaException {
        try {
            // Same date limits as validate, checked again so print can run without validate first.
            if (createDate.before(Limits.MIN_DATE)) {
                throw new EKasaException(47L);
            }
            if (issueDate.before(Limits.MIN_DATE)) {
                throw new EKasaException(47L);
            }
            // Only an empty item list is caught here. validate additionally requires one of the
            // seven fiscal item classes.
            if (items.size() == 0) {
                throw new EKasaException(50L);
            }
            // Printer line width drives the column math for the total line and for printRows.
            int chars = printer.getCharPerRow();
            String escSign = "";
            // The escape sign goes to every printItem call in all three sections.
            if (!isRetail()) {
                escSign = "@";
            }
            IdentityData identity = configuration.getSettings().identity;
            // Checked before any bytes are written, so a missing identity leaves baos untouched.
            // Its cash register code is used near the end.
            if (identity == null) {
                throw new EKasaException(28L);
            }
            if (logoHeader > 0) {
                //print logo on top
                baos.write(printer.printNvImage(logoHeader));
            }
            boolean heading = true;
            // heading stays true for every PrintHelper and printItem call in this method.
            ReceiptData.PrintHelper.printLine(printer, baos, row, heading);
            row = ReceiptData.PrintHelper.printHeader(printer, configuration, deviceId, baos, row, heading);
            StringBuilder sb = new StringBuilder();
            row = ReceiptData.PrintHelper.printAdditionalHeader(printer, configuration, baos, row, heading, additionalHeader);
            // The VAT table is built before the items print but checked only after the payments
            // section.
            ReceiptVatTable vatTable = buildVatTable(configuration);
            for (int i = 0, l = items.size(); i < l; i++) {
                MessageItemInterfaceParagon item = items.get(i);
                // Each item prints itself in the MAIN section and returns the row after its last
                // line.
                row = item.printItem(printer, configuration, baos, row, escSign, heading, MessageItemInterface.SECTION_TYPE.MAIN);
            }
            sb.setLength(0);
            if (retail) {
                // The label fills the line minus 13 columns: 9 for the number and 4 for " EUR".
                // Example: with 42 characters per row the label takes 29, the number 9 and " EUR"
                // 4, filling the line.
                sb.append(Printer.formatString(Localization.getString("paragon.total"), chars - 9 - 4, true));
            } else {
                sb.append(Printer.formatString(Localization.getString("paragon.total_with_vat"), chars - 9 - 4, true));
            }
            // The printed total is getAmount, the sum of the declared totals, not a sum of item
            // prices.
            sb.append(Printer.formatNumber(getAmount(), 2, 9));
            sb.append(" EUR");
            // Escape markers in the text are replaced for this printer before it is encoded in the
            // printer's charset.
            String str = Printer.replaceEsc(printer, sb.toString());
            baos.write(str.getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            // Each hand-written line ends with CRLF and advances row once, matching what the
            // helpers do.
            row++;
            ReceiptData.PrintHelper.printLine(printer, baos, row, heading);

            str = Printer.replaceEsc(printer, printer.getDoubleSeparator());
            baos.write(str.getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            row++;
            ReceiptData.PrintHelper.printLine(printer, baos, row, heading);


            // The payment block and its closing separator appear only when at least one payment
            // was added.
            if (payments.size() > 0) {
                for (int i = 0; i < payments.size(); i++) {
                    MessageItemInterfaceParagon payment = payments.get(i);
                    row = payment.printItem(printer, configuration, baos, row, escSign, heading, MessageItemInterface.SECTION_TYPE.PAYMENT);
                }
                str = Printer.replaceEsc(printer, printer.getDoubleSeparator());
                baos.write(str.getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                ReceiptData.PrintHelper.printLine(printer, baos, row, heading);
            }
            // All five declared totals must equal the rebuilt table exactly. One differing cent
            // throws error 18, after the header, items, total and payments are already in baos.
            if (vatTable.getBasicVatAmount() != basicVatAmount ||
                    vatTable.getReducedVatAmount() != reducedVatAmount ||
                    vatTable.getTaxBaseBasic() != taxBaseBasic ||
                    vatTable.getTaxBaseReduced() != taxBaseReduced ||
                    vatTable.getTaxFreeAmount() != taxFreeAmount) {
                throw new EKasaException(18L);
            }
            // Only VAT payers get the printed VAT table and its separator. Non-payers skip
            // straight to the final texts.
            if (configuration.getSettings().identity.isPlatcaDph()) {
                row = vatTable.printTable(printer, configuration, baos, row, heading);
                str = Printer.replaceEsc(printer, printer.getDoubleSeparator());
                baos.write(str.getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                ReceiptData.PrintHelper.printLine(printer, baos, row, heading);
            }
            for (int i = 0; i < finalTexts.size(); i++) {
                MessageItemInterfaceParagon finalText = finalTexts.get(i);
                row = finalText.printItem(printer, configuration, baos, row, escSign, heading, MessageItemInterface.SECTION_TYPE.FINAL_TEXT);
            }

            sb.setLength(0);
            sb.append(Localization.getString("paragon.dkp"));
            sb.append(Localization.getString(":"));
            // The register code is padded to 18 characters and the serial tpg to 12. printRows
            // then lays out both labelled values together.
            sb.append(Printer.formatString(identity.getOrganizationUnit().getCashRegisterCode(), 18, true));
            StringBuilder sb1 = new StringBuilder();
            sb1.append(Localization.getString("paragon.sn"));
            sb1.append(Localization.getString(":"));
            sb1.append(Printer.formatString(tpg, 12, true));
            row = ReceiptData.PrintHelper.printRows(chars, configuration, true, printer, baos, row, heading,
                    new String[]{sb.toString(),sb1.toString()});
            // SimpleDateFormat is built per call, and the timestamp is padded to 20 characters for
            // the left column.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            sb.setLength(0);
            sb.append(Printer.formatString(sdf.format(createDate), 20, true));
            sb1.setLength(0);
            // Example: receipt number 42 created in month M of year Y prints as YYYYMM/00042. A
            // number above 99999 prints all its digits.
            sb1.append(Printer.formatString(Localization.getString("paragon.number"), 3, false));
            sb1.append(":");
            sdf = new SimpleDateFormat("yyyyMM");
            sb1.append(sdf.format(createDate));
            sb1.append("/");
            sb1.append(String.format("%05d", receiptNumber));
            row = ReceiptData.PrintHelper.printRows(chars, configuration, true, printer, baos, row, heading,
                    new String[]{sb.toString(),sb1.toString()});
            // The footer text is the last part written by print. The QR block and footer logo come
            // from their own methods.
            row = ReceiptData.PrintHelper.printAdditionalFooter(printer, configuration, baos, row, heading, additionalFooter);
            return row;
        } catch (IOException e) {
            throw new EKasaException(13L);
        }
    }

    /**
     * Delegates the QR footer to PrintHelper with heading true and returns the next row. It does
     * not check dates or items.
     */
    @Override
    public final int printQr(AbstractPrinter printer, Configuration configuration, ByteArrayOutputStream baos, int row, String uid, String pkp, String okp, String qrCode) throws EKasaException {
        return ReceiptData.PrintHelper.printFooterQr(printer, configuration, baos, row, true, uid, pkp, okp, qrCode);
    }

    /**
     * Writes the footer image only for a positive index, and maps a stream failure to error 13.
     */
    @Override
    public final void printLogoFooter(AbstractPrinter printer, ByteArrayOutputStream baos) throws EKasaException {
        try {
            if (logoFooter <= 0) {
                return;
            }
            baos.write(printer.printNvImage(logoFooter));
        } catch (IOException ex) {
            throw new EKasaException(13L);
        }
    }

    /**
     * Sums item prices into a table per VAT level, choosing the payer or non-payer table from the
     * identity. Sales add their price, and every other fiscal item adds its negated price.
     * Vouchers are capped so that no level goes below zero through a voucher alone. Items of other
     * classes add nothing.
     */
    public final ReceiptVatTable buildVatTable(Configuration configuration) throws EKasaException {
        ReceiptVatTable vatTable = null;
        if (configuration.getSettings().identity.isPlatcaDph()) {
            vatTable = new ReceiptVatTable(configuration, retail);
        } else {
            vatTable = new ReceiptVatTableNeplatca(configuration, retail);
        }
        for (int i = 0, l = items.size(); i < l; i++) {
            MessageItemInterfaceParagon item = items.get(i);
            if (item instanceof ReceiptItemSale) {
                ReceiptItemSale itemData = (ReceiptItemSale) item;
                vatTable.addAmount(itemData.getVat(), itemData.getPrice());
            } else if (item instanceof ReceiptItemContainerReturn) {
                ReceiptItemContainerReturn itemData = (ReceiptItemContainerReturn) item;
                // Negating turns a positive stored price into a reduction of that level's amount.
                vatTable.addAmount(itemData.getVat(), -itemData.getPrice());
            } else if (item instanceof ReceiptItemDepositReturn) {
                ReceiptItemDepositReturn itemData = (ReceiptItemDepositReturn) item;
                vatTable.addAmount(itemData.getVat(), -itemData.getPrice());
            } else if (item instanceof ReceiptItemDiscount) {
                ReceiptItemDiscount itemData = (ReceiptItemDiscount) item;
                // Example: a discount with price 150 lowers its level by 150, and one with price
                // -200 raises it by 200.
                vatTable.addAmount(itemData.getVat(), -itemData.getPrice());
            } else if (item instanceof ReceiptItemReturn) {
                ReceiptItemReturn itemData = (ReceiptItemReturn) item;
                vatTable.addAmount(itemData.getVat(), -itemData.getPrice());
            } else if (item instanceof ReceiptItemCorrect) {
                ReceiptItemCorrect itemData = (ReceiptItemCorrect) item;
                vatTable.addAmount(itemData.getVat(), -itemData.getPrice());
            } else if (item instanceof ReceiptItemVoucher) {
                ReceiptItemVoucher itemData = (ReceiptItemVoucher) item;
                // a voucher lowers its VAT level by at most the amount already collected there
                long amount = vatTable.getAmountForVat(itemData.getVat());
                // Example: with 500 collected at the voucher's level, an 800 voucher subtracts 500
                // and leaves 0. A 300 voucher subtracts 300 and leaves 200. Order matters, since a
                // voucher sees only what the items before it have added.
                if (itemData.getPrice() > amount) {
                    vatTable.addAmount(itemData.getVat(), -amount);
                } else {
                    vatTable.addAmount(itemData.getVat(), -itemData.getPrice());
                }
            }
        }
        return vatTable;
    }

    public void setAutoCutter(boolean autoCutter) {
        this.autoCutter = autoCutter;
    }

    @Override
    public final boolean isAutoCutter() {
        return autoCutter;
    }

    /**
     * Fills this receipt from parsed data. Totals, dates and the number are read first, then each
     * item is rebuilt by its type code and appended through addItem, so the voucher ordering rule
     * applies. Items already in the list are kept and the new ones are appended after them.
     * Unknown type codes are skipped, and a failing item leaves the earlier ones in place.
     */
    public final void applyReceipt(ReceiptData receipt, Configuration configuration) throws Exception {
        setIssueDate(ReceiptHelper.parseDate(receipt.issueDate));
        setBasicVatAmount(ReceiptHelper.parseScaled(receipt.basicVat, 100));
        setCreateDate(ReceiptHelper.parseDate(receipt.createDate));
        // The receipt number is parsed with scale 1, giving the plain integer written by
        // toMessage.
        setReceiptNumber(ReceiptHelper.parseScaled(receipt.receiptNumber, 1));
        setReducedVatAmount(ReceiptHelper.parseScaled(receipt.reducedVat, 100));
        setTaxBaseBasic(ReceiptHelper.parseScaled(receipt.taxBaseBasic, 100));
        setTaxBaseReduced(ReceiptHelper.parseScaled(receipt.taxBaseReduced, 100));
        setTaxFreeAmount(ReceiptHelper.parseScaled(receipt.taxFree, 100));
        for (ReceiptData.ItemData item : receipt.items) {
            if (item.type.equals("K")) {
                String name = item.name;
                BigDecimal quantity = new BigDecimal(item.quantity);
                String unit = "";
                // The unit price is the line price divided by quantity, rounded half-up to 5
                // decimals with trailing zeros stripped. Example: price 10.00 and quantity 3.0000
                // give 3.33333, and 10.00 with 4.0000 gives 2.5. A zero quantity makes
                // BigDecimal.divide throw ArithmeticException.
                BigDecimal unitPrice = new BigDecimal(item.price).divide(quantity, 5, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                if (unitPrice.scale() > 5) {
                    unitPrice.setScale(5, BigDecimal.ROUND_HALF_UP);
                }
                // Sales are written with their own sign, so no negation is needed here, unlike the
                // other branches.
                long price = ReceiptHelper.parseScaled(item.price, 100);
                // intValue truncates the VAT string before the level lookup. For example "20.00"
                // becomes 20 and "5.5" becomes 5.
                VAT_LEVEL vat = ReceiptHelper.vatLevel(new BigDecimal(item.vat).intValue(), configuration);
                SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
                // Any code outside the six listed keeps NONE, and an absent field also gives NONE.
                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "PDP":
                            specialRegulation = SPECIAL_REGULATION.PDP;
                            break;
                        case "OOD":
                            specialRegulation = SPECIAL_REGULATION.OOD;
                            break;
                        case "ZPS":
                            specialRegulation = SPECIAL_REGULATION.ZPS;
                            break;
                        case "PT":
                            specialRegulation = SPECIAL_REGULATION.PT;
                            break;
                        case "UD":
                            specialRegulation = SPECIAL_REGULATION.UD;
                            break;
                        case "CK":
                            specialRegulation = SPECIAL_REGULATION.CK;
                            break;
                    }
                }
                Seller seller = null;
                // A seller is rebuilt only when both id and type are present and the type is DIC
                // or IC_DPH. Otherwise it stays null.
                if (item.sellerId != null && item.sellerType != null) {
                    switch (item.sellerType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                    }
                }
                ReceiptItemSale polozka = ReceiptItemSale.getInstance(name, unitPrice, quantity, unit, price, vat, seller, specialRegulation);
                addItem(polozka);
            } else if (item.type.equals("VO")) {
                String name = item.name;
                BigDecimal quantity = new BigDecimal(item.quantity);
                String unit = "";
                // Container returns were written negated, so the price is negated before dividing,
                // giving a positive unit price for a positive stored price.
                BigDecimal unitPrice = new BigDecimal(item.price).negate().divide(quantity, 5, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                if (unitPrice.scale() > 5) {
                    unitPrice.setScale(5, BigDecimal.ROUND_HALF_UP);
                }
                // Negating the parsed amount restores the price as it was before the write-side
                // flip.
                long price = -ReceiptHelper.parseScaled(item.price, 100);
                VAT_LEVEL vat = ReceiptHelper.vatLevel(new BigDecimal(item.vat).intValue(), configuration);
                SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "PDP":
                            specialRegulation = SPECIAL_REGULATION.PDP;
                            break;
                        case "OOD":
                            specialRegulation = SPECIAL_REGULATION.OOD;
                            break;
                        case "ZPS":
                            specialRegulation = SPECIAL_REGULATION.ZPS;
                            break;
                        case "PT":
                            specialRegulation = SPECIAL_REGULATION.PT;
                            break;
                        case "UD":
                            specialRegulation = SPECIAL_REGULATION.UD;
                            break;
                        case "CK":
                            specialRegulation = SPECIAL_REGULATION.CK;
                            break;
                    }
                }
                Seller seller = null;
                if (item.sellerId != null && item.sellerType != null) {
                    switch (item.sellerType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                    }
                }
                // Container returns take the same arguments as sales.
                ReceiptItemContainerReturn polozka = ReceiptItemContainerReturn.getInstance(name, unitPrice, quantity, unit, price, vat, seller, specialRegulation);
                addItem(polozka);
            } else if (item.type.equals("V")) {
                String name = item.name;
                BigDecimal quantity = new BigDecimal(item.quantity);
                String unit = "";
                // Returns use the same negate-then-divide rule as container returns.
                BigDecimal unitPrice = new BigDecimal(item.price).negate().divide(quantity, 5, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                if (unitPrice.scale() > 5) {
                    unitPrice.setScale(5, BigDecimal.ROUND_HALF_UP);
                }
                long price = -ReceiptHelper.parseScaled(item.price, 100);
                VAT_LEVEL vat = ReceiptHelper.vatLevel(new BigDecimal(item.vat).intValue(), configuration);
                SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "PDP":
                            specialRegulation = SPECIAL_REGULATION.PDP;
                            break;
                        case "OOD":
                            specialRegulation = SPECIAL_REGULATION.OOD;
                            break;
                        case "ZPS":
                            specialRegulation = SPECIAL_REGULATION.ZPS;
                            break;
                        case "PT":
                            specialRegulation = SPECIAL_REGULATION.PT;
                            break;
                        case "UD":
                            specialRegulation = SPECIAL_REGULATION.UD;
                            break;
                        case "CK":
                            specialRegulation = SPECIAL_REGULATION.CK;
                            break;
                    }
                }
                Seller seller = null;
                if (item.sellerId != null && item.sellerType != null) {
                    switch (item.sellerType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                    }
                }
                // The reference id is passed straight through and can be null if the data had
                // none.
                String referenceId = item.referenceReceiptId;
                ReceiptItemReturn polozka = ReceiptItemReturn.getInstance(name, unitPrice, quantity, unit, price, vat, referenceId, seller, specialRegulation);
                addItem(polozka);
            } else if (item.type.equals("O")) {
                String name = item.name;
                BigDecimal quantity = new BigDecimal(item.quantity);
                String unit = "";
                BigDecimal unitPrice = new BigDecimal(item.price).negate().divide(quantity, 5, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                if (unitPrice.scale() > 5) {
                    unitPrice.setScale(5, BigDecimal.ROUND_HALF_UP);
                }
                // Corrections are rebuilt like returns, including the reference receipt id.
                long price = -ReceiptHelper.parseScaled(item.price, 100);
                VAT_LEVEL vat = ReceiptHelper.vatLevel(new BigDecimal(item.vat).intValue(), configuration);
                SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "PDP":
                            specialRegulation = SPECIAL_REGULATION.PDP;
                            break;
                        case "OOD":
                            specialRegulation = SPECIAL_REGULATION.OOD;
                            break;
                        case "ZPS":
                            specialRegulation = SPECIAL_REGULATION.ZPS;
                            break;
                        case "PT":
                            specialRegulation = SPECIAL_REGULATION.PT;
                            break;
                        case "UD":
                            specialRegulation = SPECIAL_REGULATION.UD;
                            break;
                        case "CK":
                            specialRegulation = SPECIAL_REGULATION.CK;
                            break;
                    }
                }
                Seller seller = null;
                if (item.sellerId != null && item.sellerType != null) {
                    switch (item.sellerType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                    }
                }
                String referenceId = item.referenceReceiptId;
                ReceiptItemCorrect polozka = ReceiptItemCorrect.getInstance(name, unitPrice, quantity, unit, price, vat, referenceId, seller, specialRegulation);
                addItem(polozka);
            } else if (item.type.equals("Z")) {
                String name = item.name;
                BigDecimal quantity = new BigDecimal(item.quantity);
                // Discounts get no division and no unit. The negated price is computed but not
                // passed, and the factory gets quantity and the restored price only.
                BigDecimal unitPrice = new BigDecimal(item.price).negate();
                long price = -ReceiptHelper.parseScaled(item.price, 100);
                VAT_LEVEL vat = ReceiptHelper.vatLevel(new BigDecimal(item.vat).intValue(), configuration);
                SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "PDP":
                            specialRegulation = SPECIAL_REGULATION.PDP;
                            break;
                        case "OOD":
                            specialRegulation = SPECIAL_REGULATION.OOD;
                            break;
                        case "ZPS":
                            specialRegulation = SPECIAL_REGULATION.ZPS;
                            break;
                        case "PT":
                            specialRegulation = SPECIAL_REGULATION.PT;
                            break;
                        case "UD":
                            specialRegulation = SPECIAL_REGULATION.UD;
                            break;
                        case "CK":
                            specialRegulation = SPECIAL_REGULATION.CK;
                            break;
                    }
                }
                Seller seller = null;
                if (item.sellerId != null && item.sellerType != null) {
                    switch (item.sellerType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                    }
                }
                ReceiptItemDiscount polozka = ReceiptItemDiscount.getInstance(name, quantity, price, vat, seller, specialRegulation);
                addItem(polozka);
            } else if (item.type.equals("OZ")) {
                String name = item.name;
                BigDecimal quantity = new BigDecimal(item.quantity);
                String unit = "";
                // Deposit returns follow the container-return rules under type "OZ".
                BigDecimal unitPrice = new BigDecimal(item.price).negate().divide(quantity, 5, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                if (unitPrice.scale() > 5) {
                    unitPrice.setScale(5, BigDecimal.ROUND_HALF_UP);
                }
                long price = -ReceiptHelper.parseScaled(item.price, 100);
                VAT_LEVEL vat = ReceiptHelper.vatLevel(new BigDecimal(item.vat).intValue(), configuration);
                SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "PDP":
                            specialRegulation = SPECIAL_REGULATION.PDP;
                            break;
                        case "OOD":
                            specialRegulation = SPECIAL_REGULATION.OOD;
                            break;
                        case "ZPS":
                            specialRegulation = SPECIAL_REGULATION.ZPS;
                            break;
                        case "PT":
                            specialRegulation = SPECIAL_REGULATION.PT;
                            break;
                        case "UD":
                            specialRegulation = SPECIAL_REGULATION.UD;
                            break;
                        case "CK":
                            specialRegulation = SPECIAL_REGULATION.CK;
                            break;
                    }
                }
                Seller seller = null;
                if (item.sellerId != null && item.sellerType != null) {
                    switch (item.sellerType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                    }
                }
                ReceiptItemDepositReturn polozka = ReceiptItemDepositReturn.getInstance(name, unitPrice, quantity, unit, price, vat, seller, specialRegulation);
                addItem(polozka);
            } else if (item.type.equals("VP")) {
                String name = item.name;
                BigDecimal quantity = new BigDecimal(item.quantity);
                // Voucher lines are written negated, so the sign is flipped again on read. They
                // carry no seller or special regulation.
                BigDecimal unitPrice = new BigDecimal(item.price).negate();
                long price = -ReceiptHelper.parseScaled(item.price, 100);
                VAT_LEVEL vat = ReceiptHelper.vatLevel(new BigDecimal(item.vat).intValue(), configuration);
                // The voucher number is passed as read, with no check here.
                String voucherNumber = item.voucherNumber;
                ReceiptItemVoucher polozka = ReceiptItemVoucher.getInstance(name, quantity, price, vat, voucherNumber);
                addItem(polozka);
            }
        }
    }

    /**
     * Checks field ranges and item content without printing. Both dates must be set and not before
     * Limits.MIN_DATE, and at least one fiscal item must exist or error 50 is thrown. Each item
     * then runs its own validate, and the five totals must lie within plus or minus 1,000,000,000,
     * else error 52.
     */
    @Override
    public final void validate(EKasaContext configuration) throws EKasaException {
        if (createDate.before(Limits.MIN_DATE)) {
            throw new EKasaException(47L);
        }
        if (issueDate.before(Limits.MIN_DATE)) {
            throw new EKasaException(47L);
        }
        // A list holding only print or barcode lines passes the empty check in print but fails
        // here.
        boolean containFiscalItem = false;
        for (MessageItemInterfaceParagon item : items) {
            if (item instanceof ReceiptItemContainerReturn || item instanceof ReceiptItemCorrect ||
                    item instanceof ReceiptItemDepositReturn || item instanceof ReceiptItemDiscount ||
                    item instanceof ReceiptItemReturn || item instanceof ReceiptItemSale ||
                    item instanceof ReceiptItemVoucher) {
                containFiscalItem = true;
                break;
            }
        }
        if (!containFiscalItem) {
            throw new EKasaException(50L);
        }
        // Items validate in list order, so the first failing item decides the error.
        for (MessageItemInterfaceParagon item : items) {
            item.validate(configuration);
        }
        // Bounds are inclusive. Both -1,000,000,000 and 1,000,000,000 pass, and one step beyond
        // either throws.
        if (basicVatAmount < -1000000000L || basicVatAmount > 1000000000L) {
            throw new EKasaException(52L);
        }
        if (reducedVatAmount < -1000000000L || reducedVatAmount > 1000000000L) {
            throw new EKasaException(52L);
        }
        if (taxBaseBasic < -1000000000L || taxBaseBasic > 1000000000L) {
            throw new EKasaException(52L);
        }
        if (taxBaseReduced < -1000000000L || taxBaseReduced > 1000000000L) {
            throw new EKasaException(52L);
        }
        if (taxFreeAmount < -1000000000L || taxFreeAmount > 1000000000L) {
            throw new EKasaException(52L);
        }
    }

    /**
     * Serializes the receipt as a ReceiptData with the same per-item mapping as buildReceipt.
     * Totals use two decimals, quantities four, and the number is a plain string. VAT is formatted
     * per level only for payers and is zero otherwise. The result can be fed back to applyReceipt,
     * which reverses the sign flips.
     */
    @Override
    public final ReceiptMessage toMessage(Configuration configuration) {
        // The identity is read directly here, so it must be configured. print, by contrast, checks
        // it for null first.
        boolean isPlatca = configuration.getSettings().identity.isPlatcaDph();
        ReceiptData receipt = new ReceiptData();
        receipt.amount = ReceiptHelper.formatAmount(getAmount(), 2);
        receipt.createDate = ReceiptHelper.formatDate(getCreateDate());
        receipt.receiptNumber = "" + receiptNumber;
        receipt.issueDate = ReceiptHelper.formatDate(getIssueDate());
        receipt.type = getType();
        // Always the false flag, the same as in buildReceipt.
        receipt.additionalFooter = ReceiptHelper.formatFlag(false);
        receipt.basicVat = ReceiptHelper.formatAmount(getBasicVatAmount(), 2);
        receipt.reducedVat = ReceiptHelper.formatAmount(reducedVatAmount, 2);
        receipt.taxBaseBasic = ReceiptHelper.formatAmount(taxBaseBasic, 2);
        receipt.taxBaseReduced = ReceiptHelper.formatAmount(taxBaseReduced, 2);
        receipt.taxFree = ReceiptHelper.formatAmount(taxFreeAmount, 2);
        List<ReceiptData.ItemData> receiptItems = new ArrayList<ReceiptData.ItemData>();
        for (int i = 0; i < items.size(); i++) {
            MessageItemInterfaceParagon item = items.get(i);
            if (item instanceof ReceiptItemSale) {
                ReceiptItemSale polozka = (ReceiptItemSale)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                receiptItem.type = "K";
                receiptItem.name = polozka.getName();
                // Sale prices keep their sign. Type "K" also marks negative discounts, which
                // applyReceipt reads back as sales.
                receiptItem.price = ReceiptHelper.formatAmount(polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;

                if (polozka.getSeller() != null) {
                    receiptItem.sellerId = polozka.getSeller().getSellerId();
                    receiptItem.sellerType = polozka.getSeller().getSellerType().name();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    receiptItem.specialRegulation = polozka.getSpecialRegulation().name();
                }
                receiptItems.add(receiptItem);
            } else if (item instanceof ReceiptItemContainerReturn) {
                ReceiptItemContainerReturn polozka = (ReceiptItemContainerReturn)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                receiptItem.type = "VO";
                receiptItem.name = polozka.getName();
                // The negated price pairs with the negation in applyReceipt's "VO" branch.
                receiptItem.price = ReceiptHelper.formatAmount(-polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;

                if (polozka.getSeller() != null) {
                    receiptItem.sellerId = polozka.getSeller().getSellerId();
                    receiptItem.sellerType = polozka.getSeller().getSellerType().name();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    receiptItem.specialRegulation = polozka.getSpecialRegulation().name();
                }
                receiptItems.add(receiptItem);
            } else if (item instanceof ReceiptItemDepositReturn) {
                ReceiptItemDepositReturn polozka = (ReceiptItemDepositReturn)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                receiptItem.type = "OZ";
                receiptItem.name = polozka.getName();
                // Deposit returns follow the same sign rule under type "OZ".
                receiptItem.price = ReceiptHelper.formatAmount(-polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;

                if (polozka.getSeller() != null) {
                    receiptItem.sellerId = polozka.getSeller().getSellerId();
                    receiptItem.sellerType = polozka.getSeller().getSellerType().name();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    receiptItem.specialRegulation = polozka.getSpecialRegulation().name();
                }
                receiptItems.add(receiptItem);
            } else if (item instanceof ReceiptItemDiscount) {
                ReceiptItemDiscount polozka = (ReceiptItemDiscount)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                // Example: price -200 is written as "K" with 2.00, and price 150 is written as "Z"
                // with -1.50.
                if (polozka.getPrice() < 0) {
                    receiptItem.type = "K";
                } else {
                    receiptItem.type = "Z";
                }
                receiptItem.name = polozka.getName();
                receiptItem.price = ReceiptHelper.formatAmount(-polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;

                if (polozka.getSeller() != null) {
                    receiptItem.sellerType = polozka.getSeller().getSellerType().name();
                    receiptItem.sellerId = polozka.getSeller().getSellerId();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    receiptItem.specialRegulation = polozka.getSpecialRegulation().name();
                }
                receiptItems.add(receiptItem);
            } else if (item instanceof ReceiptItemReturn) {
                ReceiptItemReturn polozka = (ReceiptItemReturn)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                receiptItem.type = "V";
                receiptItem.name = polozka.getName();
                receiptItem.price = ReceiptHelper.formatAmount(-polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;
                // The reference receipt id is copied for returns so the link survives a round
                // trip.
                receiptItem.referenceReceiptId = polozka.getReferenceReceiptId();

                if (polozka.getSeller() != null) {
                    receiptItem.sellerType = polozka.getSeller().getSellerType().name();
                    receiptItem.sellerId = polozka.getSeller().getSellerId();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    receiptItem.specialRegulation = polozka.getSpecialRegulation().name();
                }
                receiptItems.add(receiptItem);
            } else if (item instanceof ReceiptItemCorrect) {
                ReceiptItemCorrect polozka = (ReceiptItemCorrect)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                receiptItem.type = "O";
                receiptItem.name = polozka.getName();
                receiptItem.price = ReceiptHelper.formatAmount(-polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;
                // Corrections copy the reference id too, under type "O".
                receiptItem.referenceReceiptId = polozka.getReferenceReceiptId();

                if (polozka.getSeller() != null) {
                    receiptItem.sellerType = polozka.getSeller().getSellerType().name();
                    receiptItem.sellerId = polozka.getSeller().getSellerId();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    receiptItem.specialRegulation = polozka.getSpecialRegulation().name();
                }
                receiptItems.add(receiptItem);
            } else if (item instanceof ReceiptItemVoucher) {
                ReceiptItemVoucher polozka = (ReceiptItemVoucher)item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptHelper.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptHelper.formatAmount(0L, 2);
                }
                ReceiptData.ItemData receiptItem = receipt.new ItemData();
                receiptItem.type = "VP";
                receiptItem.name = polozka.getName();
                receiptItem.price = ReceiptHelper.formatAmount(-polozka.getPrice(), 2);
                receiptItem.quantity = ReceiptHelper.formatQuantity(polozka.getQuantity(), 4);
                receiptItem.vat = vat;
                // Vouchers write their number and no seller or special regulation, which matches
                // what the "VP" reader expects.
                receiptItem.voucherNumber = polozka.getVoucherNumber();

                receiptItems.add(receiptItem);
            }
        }
        // Items keep list order, so vouchers stay at the end and pass addItem's rule when read
        // back.
        receipt.items = receiptItems;
        return receipt;
    }
}
