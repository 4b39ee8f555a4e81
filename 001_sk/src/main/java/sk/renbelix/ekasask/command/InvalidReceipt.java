/*
 * Builds a receipt that is printed with invalid marks and exported, from line items, payment and
 * final-text lines, and VAT totals held as longs scaled by 100. Callers add items through addItem,
 * which enforces voucher ordering, and set the five totals either directly or through addVatAmount
 * followed by configure(), which also validates dates, items and ranges. printBody lays out the
 * header, items, total, payments, a VAT table from buildVatTable checked against the stored
 * totals, final texts and parameter rows, threading a row counter through every helper and calling
 * EkasaReceipt.Info.writeInvalidMark after each block. printFiscalFooter and printFinalFooter
 * finish the output. toReceipt (also reached through toMessage) maps the state to an EkasaReceipt,
 * and loadFromReceipt rebuilds the state from one.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import root.do_.Signer;
import root.for_.EkasaReceipt;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.SELLER_TYPE;
import sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * Instances come only from getInstance; the retail flag chosen there selects the total label and
 * the pattern string handed to each printed line.
 */
public class InvalidReceipt extends AbstractCommand implements EKasaServerMessageInterface, ReceiptNumberInterface {
    /**
     * Returned by getType, so every receipt exported by toReceipt carries the type "ND".
     */
    private static String defaultType = "ND";

    final private static boolean unusedFlag = true;

    /**
     * Line items kept in insertion order; printBody, toReceipt and buildVatTable all walk them in
     * that order. addItem keeps any vouchers at the tail.
     */
    private List<MessageItemInterfaceParagon> items = new ArrayList<>();
    /**
     * Accepts only ItemPrint and ItemBarcode lines, as enforced by addPayment. printBody prints
     * them in the payment section.
     */
    private List<MessageItemInterfaceParagon> payments = new ArrayList<>();
    /**
     * Accepts only ItemPrint and ItemBarcode lines, as enforced by addFinalText. printBody prints
     * them after the VAT table.
     */
    private List<MessageItemInterfaceParagon> finalTexts = new ArrayList<>();

    /**
     * A positive value is passed to printNvImage at the top of printBody. Zero or a negative value
     * prints no header image.
     */
    private int logoHeader = 0;
    /**
     * A positive value is printed as an image by printFinalFooter. Zero or a negative value prints
     * nothing there.
     */
    private int logoFooter = 0;

    /**
     * Public and true by default. isAutoCutter reports it as it stands.
     */
    public boolean autoCutter = true;

    /**
     * printBody and configure reject a value before DateConstants.START_DATE with
     * ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE. Both read it without a null check, so it has to be
     * set before either is called.
     */
    private Date issueDate;

    /**
     * Checked against START_DATE like issueDate. printBody also formats it twice: as "dd.MM.yyyy
     * HH:mm:ss" for the date row and as "yyyyMM" for the receipt number prefix.
     */
    private Date createDate;

    /**
     * Printed zero-padded to five digits after the createDate prefix, so 42 prints as "00042".
     * Values above 99999 keep all their digits because %05d only pads.
     */
    private long receiptNumber;

    private String additionalHeader;

    private String additionalFooter;

    private Long reducedVatAmountValue;

    /**
     * Like the other totals, held scaled by 100: toReceipt formats it with two decimals and
     * loadFromReceipt parses it with parseScaled(..., 100).
     */
    private long basicVatAmount;

    private long reducedVatAmount = 0;

    /**
     * In the printBody consistency check, this total is compared with the VAT table's tax-free
     * amount plus its return-container amount.
     */
    private long taxFreeAmount = 0; //Oslobodene

    private long taxBaseBasic = 0;

    private long taxBaseReduced = 0;

    /**
     * VAT recapitulation given per level; configure() turns it into the totals above.
     */
    private List<VatAmount> vatAmounts = new ArrayList<>();

    /**
     * Not part of getAmount. It is added to the exported amount in toReceipt and printed on its
     * own row. loadFromReceipt sets it to the stored total minus getAmount.
     */
    private long rounding = 0;

    /**
     * Public and true for the no-argument getInstance. When false, printBody uses the
     * "paragon.total_with_vat" label and passes "@" as the pattern to every printed line.
     */
    public boolean retail = true;

    /**
     * The constructor is private, so getInstance is the only way to create instances and the
     * retail flag is fixed at creation.
     */
    private InvalidReceipt(boolean retail) {
        this.retail = retail;
    }

    public static InvalidReceipt getInstance() {
        return new InvalidReceipt(true);
    }

    public static InvalidReceipt getInstance(boolean retail) {
        return new InvalidReceipt(retail);
    }

    @Override
    public String getType() {
        return defaultType;
    }

    public void setLogoHeader(int logoHeader) {
        this.logoHeader = logoHeader;
    }

    public int getLogoHeader() {
        return this.logoHeader;
    }

    public void setLogoFooter(int logoFooter) {
        this.logoFooter = logoFooter;
    }

    public int getLogoFooter() {
        return this.logoFooter;
    }

    public final boolean isRetail() {
        return this.retail;
    }

    /**
     * Vouchers must follow the other items: a voucher is rejected while the list is empty, and a
     * non-voucher is rejected once the last item is a voucher. For example, Sale, Voucher, Voucher
     * is accepted, while a leading Voucher or Sale, Voucher, Sale throws
     * ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE. buildVatTable depends on this order, since a
     * voucher is capped by the amount its level has collected so far. The list is left unchanged
     * when it throws.
     */
    public void addItem(MessageItemInterfaceParagon item) throws EKasaException {
        if (item instanceof ReceiptItemVoucher) {
            if (this.items.size() == 0) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
            }
        } else {
            if (this.items.size() > 0) {
                if (this.items.get(this.items.size() - 1) instanceof ReceiptItemVoucher) {
                    throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
                }
            }
        }

        this.items.add(item);
    }

    /**
     * Anything other than ItemPrint or ItemBarcode throws UNSUPPORTED_MESSAGE. Null also throws,
     * because instanceof is false for null.
     */
    public void addPayment(MessageItemInterfaceParagon item) throws EKasaException {
        if (item instanceof ItemPrint || item instanceof ItemBarcode) {
            this.payments.add(item);
        } else {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
        }

    }

    /**
     * The same type rule applies as for payments: only ItemPrint and ItemBarcode are accepted, and
     * anything else, including null, throws UNSUPPORTED_MESSAGE.
     */
    public void addFinalText(MessageItemInterfaceParagon item) throws EKasaException {
        if (item instanceof ItemPrint || item instanceof ItemBarcode) {
            this.finalTexts.add(item);
        } else {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
        }
    }

    public Date getIssueDate() {
        return this.issueDate;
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
        return this.receiptNumber;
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

    private static boolean defaultFlag() {
        return false;
    }

    public long getBasicVatAmount() {
        return this.basicVatAmount;
    }

    public void setBasicVatAmount(long basicVatAmount) {
        this.basicVatAmount = basicVatAmount;
    }

    /**
     * Adds the base and VAT amount of one VAT level.
     */
    public void addVatAmount(VatAmount vatAmount) {
        // Entries only accumulate here and the five totals stay unchanged until configure() runs.
        // Two entries for the same level are both added there.
        this.vatAmounts.add(vatAmount);
    }

    public long getReducedVatAmount() {
        return this.reducedVatAmount;
    }

    public void setReducedVatAmount(long reducedVatAmount) {
        this.reducedVatAmount = reducedVatAmount;
    }

    public long getTaxFreeAmount() {
        return this.taxFreeAmount;
    }

    public void setTaxFreeAmount(long taxFreeAmount) {
        this.taxFreeAmount = taxFreeAmount;
    }

    public long getTaxBaseBasic() {
        return this.taxBaseBasic;
    }

    public void setTaxBaseBasic(long taxBaseBasic) {
        this.taxBaseBasic = taxBaseBasic;
    }

    public long getTaxBaseReduced() {
        return this.taxBaseReduced;
    }

    public void setTaxBaseReduced(long taxBaseReduced) {
        this.taxBaseReduced = taxBaseReduced;
    }

    public long getRounding() {
        return this.rounding;
    }

    public void setRounding(long rounding) {
        this.rounding = rounding;
    }

    /**
     * Sums VAT, bases and tax-free amount, excluding rounding. For example, basicVatAmount 200,
     * taxBaseBasic 1000 and taxFreeAmount 500 give 1700, which printBody shows as the total and
     * which loadFromReceipt compares with the stored amount.
     */
    public long getAmount() {
        long amount = 0;
        return amount + this.basicVatAmount + this.reducedVatAmount + this.taxFreeAmount + this.taxBaseBasic + this.taxBaseReduced;
    }

    /**
     * Maps the receipt to an EkasaReceipt: totals formatted with two decimals, paragon set to
     * false, and one EkasaReceipt.Item per recognised item type in list order. Items of any other
     * type are skipped. Every price except a sale's is negated on export, which loadFromReceipt
     * undoes through abs() or negation.
     */
    public final EkasaReceipt toReceipt(ChduContext configuration) {
        PPEKKIdentity taxCustomer = configuration.getIdentity();
        // Read once for the whole loop. When the identity is a VAT payer, each item's rate comes
        // from formatVatRate; otherwise a zero amount with two decimals is written as the rate.
        boolean vatPlatca = taxCustomer.idData.isPlatcaDph();

        EkasaReceipt receipt = new EkasaReceipt();
        // The exported amount includes rounding. For example, totals of 1700 plus rounding of 1
        // export 1701 with two decimals, whereas printBody prints only getAmount as the total.
        receipt.amount = root.for_.ReceiptXml.formatAmount(this.getAmount() + this.getRounding(), 2);
        receipt.createDate = root.for_.ReceiptXml.formatDateTime(this.getCreateDate());
        // Exported as a plain decimal string without padding. loadFromReceipt parses it back with
        // scale 1.
        receipt.receiptNumber = new StringBuilder().append(this.receiptNumber).toString();
        receipt.issueDate = root.for_.ReceiptXml.formatDateTime(this.getIssueDate());
        receipt.receiptType = getType();
        receipt.paragon = root.for_.ReceiptXml.booleanToString(false);
        receipt.basicVatAmount = root.for_.ReceiptXml.formatAmount(this.getBasicVatAmount(), 2);
        receipt.reducedVatAmount = root.for_.ReceiptXml.formatAmount(this.reducedVatAmount, 2);
        receipt.taxBaseBasic = root.for_.ReceiptXml.formatAmount(this.taxBaseBasic, 2);
        receipt.taxBaseReduced = root.for_.ReceiptXml.formatAmount(this.taxBaseReduced, 2);
        receipt.taxFreeAmount = root.for_.ReceiptXml.formatAmount(this.taxFreeAmount, 2);

        List<EkasaReceipt.Item> parameters = new ArrayList<>();

        // Each branch below fills the same fields. Only the type code, the sign of the price and
        // the extra reference or voucher field differ.
        for (int i = 0; i < this.items.size(); i++) {
            MessageItemInterfaceParagon item = this.items.get(i);

            if (item instanceof ReceiptItemSale) {
                ReceiptItemSale receiptItem = (ReceiptItemSale) item;

                String vat = null;

                if (vatPlatca) {
                    vat = root.for_.ReceiptXml.formatVatRate(configuration, receiptItem.getVat());
                } else {
                    vat = root.for_.ReceiptXml.formatAmount(0L, 2);
                }

                EkasaReceipt.Item parameter = receipt.new Item();

                // A sale keeps its positive price. quantity is formatted with four decimals.
                parameter.itemType = "K";
                parameter.name = receiptItem.getName();
                parameter.price = root.for_.ReceiptXml.formatAmount(receiptItem.getPrice(), 2);
                parameter.quantity = root.for_.ReceiptXml.formatDecimal(receiptItem.getQuantity(), 4);
                parameter.vatRate = vat;

                // Seller fields are written only when a seller is present. sellerIdType is the
                // enum name, which loadFromReceipt matches against "DIC" and "IC_DPH".
                if (receiptItem.getSeller() != null) {
                    parameter.sellerId = receiptItem.getSeller().getSellerId();
                    parameter.sellerIdType = receiptItem.getSeller().getSellerType().name();
                }
                // NONE leaves specialRegulation unset on the exported item. Any other value is
                // written as its enum name, which the switch in loadFromReceipt maps back.
                if (receiptItem.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    parameter.specialRegulation = receiptItem.getSpecialRegulation().name();
                }

                parameters.add(parameter);
            } else if (item instanceof ReceiptItemContainerReturn) {
                ReceiptItemContainerReturn receiptItem = (ReceiptItemContainerReturn) item;

                String vat = null;

                if (vatPlatca) {
                    vat = root.for_.ReceiptXml.formatVatRate(configuration, receiptItem.getVat());
                } else {
                    vat = root.for_.ReceiptXml.formatAmount(0L, 2);
                }

                EkasaReceipt.Item parameter = receipt.new Item();

                // A container return exports its stored price negated, so a stored 250 is exported
                // as -250 formatted with two decimals.
                parameter.itemType = "VO";
                parameter.name = receiptItem.getName();
                parameter.price = root.for_.ReceiptXml.formatAmount(-receiptItem.getPrice(), 2);
                parameter.quantity = root.for_.ReceiptXml.formatDecimal(receiptItem.getQuantity(), 4);
                parameter.vatRate = vat;

                if (receiptItem.getSeller() != null) {
                    parameter.sellerId = receiptItem.getSeller().getSellerId();
                    parameter.sellerIdType = receiptItem.getSeller().getSellerType().name();
                }
                if (receiptItem.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    parameter.specialRegulation = receiptItem.getSpecialRegulation().name();
                }

                parameters.add(parameter);
            } else if (item instanceof ReceiptItemDepositReturn) {
                ReceiptItemDepositReturn receiptItem = (ReceiptItemDepositReturn) item;

                String vat = null;

                if (vatPlatca) {
                    vat = root.for_.ReceiptXml.formatVatRate(configuration, receiptItem.getVat());
                } else {
                    vat = root.for_.ReceiptXml.formatAmount(0L, 2);
                }

                EkasaReceipt.Item parameter = receipt.new Item();

                // A deposit return is exported negated, like a container return, with type "OZ".
                parameter.itemType = "OZ";
                parameter.name = receiptItem.getName();
                parameter.price = root.for_.ReceiptXml.formatAmount(-receiptItem.getPrice(), 2);
                parameter.quantity = root.for_.ReceiptXml.formatDecimal(receiptItem.getQuantity(), 4);
                parameter.vatRate = vat;

                if (receiptItem.getSeller() != null) {
                    parameter.sellerId = receiptItem.getSeller().getSellerId();
                    parameter.sellerIdType = receiptItem.getSeller().getSellerType().name();
                }
                if (receiptItem.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    parameter.specialRegulation = receiptItem.getSpecialRegulation().name();
                }

                parameters.add(parameter);
            } else if (item instanceof ReceiptItemDiscount) {
                ReceiptItemDiscount receiptItem = (ReceiptItemDiscount) item;

                String vat = null;

                if (vatPlatca) {
                    vat = root.for_.ReceiptXml.formatVatRate(configuration, receiptItem.getVat());
                } else {
                    vat = root.for_.ReceiptXml.formatAmount(0L, 2);
                }

                EkasaReceipt.Item parameter = receipt.new Item();

                // The type code depends on the sign of the stored price. A non-negative price such
                // as 200 becomes "Z" with price -200, while a negative price such as -200 becomes
                // "K" with price +200, because the price is negated in both cases.
                if (receiptItem.getPrice() < 0) {
                    parameter.itemType = "K";
                } else {
                    parameter.itemType = "Z";
                }

                parameter.name = receiptItem.getName();
                parameter.price = root.for_.ReceiptXml.formatAmount(-receiptItem.getPrice(), 2);
                parameter.quantity = root.for_.ReceiptXml.formatDecimal(receiptItem.getQuantity(), 4);
                parameter.vatRate = vat;

                if (receiptItem.getSeller() != null) {
                    parameter.sellerIdType = receiptItem.getSeller().getSellerType().name();
                    parameter.sellerId = receiptItem.getSeller().getSellerId();
                }
                if (receiptItem.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    parameter.specialRegulation = receiptItem.getSpecialRegulation().name();
                }

                parameters.add(parameter);
            } else if (item instanceof ReceiptItemReturn) {
                ReceiptItemReturn receiptItem = (ReceiptItemReturn) item;

                String vat = null;

                if (vatPlatca) {
                    vat = root.for_.ReceiptXml.formatVatRate(configuration, receiptItem.getVat());
                } else {
                    vat = root.for_.ReceiptXml.formatAmount(0L, 2);
                }

                EkasaReceipt.Item parameter = receipt.new Item();

                // A return is exported negated with type "V" and keeps the id of the receipt it
                // refers to.
                parameter.itemType = "V";
                parameter.name = receiptItem.getName();
                parameter.price = root.for_.ReceiptXml.formatAmount(-receiptItem.getPrice(), 2);
                parameter.quantity = root.for_.ReceiptXml.formatDecimal(receiptItem.getQuantity(), 4);
                parameter.vatRate = vat;
                // Carries the reference id that loadFromReceipt passes back to
                // ReceiptItemReturn.getInstance.
                parameter.referenceReceiptId = receiptItem.getReferenceReceiptId();

                if (receiptItem.getSeller() != null) {
                    parameter.sellerIdType = receiptItem.getSeller().getSellerType().name();
                    parameter.sellerId = receiptItem.getSeller().getSellerId();
                }
                if (receiptItem.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    parameter.specialRegulation = receiptItem.getSpecialRegulation().name();
                }

                parameters.add(parameter);
            } else if (item instanceof ReceiptItemCorrect) {
                ReceiptItemCorrect receiptItem = (ReceiptItemCorrect) item;

                String vat = null;

                if (vatPlatca) {
                    vat = root.for_.ReceiptXml.formatVatRate(configuration, receiptItem.getVat());
                } else {
                    vat = root.for_.ReceiptXml.formatAmount(0L, 2);
                }

                EkasaReceipt.Item parameter = receipt.new Item();

                // A correction is exported negated with type "O" and carries a reference id, like
                // a return.
                parameter.itemType = "O";
                parameter.name = receiptItem.getName();
                parameter.price = root.for_.ReceiptXml.formatAmount(-receiptItem.getPrice(), 2);
                parameter.quantity = root.for_.ReceiptXml.formatDecimal(receiptItem.getQuantity(), 4);
                parameter.vatRate = vat;
                parameter.referenceReceiptId = receiptItem.getReferenceReceiptId();

                if (receiptItem.getSeller() != null) {
                    parameter.sellerIdType = receiptItem.getSeller().getSellerType().name();
                    parameter.sellerId = receiptItem.getSeller().getSellerId();
                }
                if (receiptItem.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    parameter.specialRegulation = receiptItem.getSpecialRegulation().name();
                }

                parameters.add(parameter);
            } else if (item instanceof ReceiptItemVoucher) {
                ReceiptItemVoucher receiptItem = (ReceiptItemVoucher) item;

                String vat = null;

                if (vatPlatca) {
                    vat = root.for_.ReceiptXml.formatVatRate(configuration, receiptItem.getVat());
                } else {
                    vat = root.for_.ReceiptXml.formatAmount(0L, 2);
                }

                EkasaReceipt.Item parameter = receipt.new Item();

                // A voucher is exported negated with its voucher number. No seller or
                // special-regulation fields are written for it, matching loadFromReceipt, which
                // does not read them for "VP".
                parameter.itemType = "VP";
                parameter.name = receiptItem.getName();
                parameter.price = root.for_.ReceiptXml.formatAmount(-receiptItem.getPrice(), 2);
                parameter.quantity = root.for_.ReceiptXml.formatDecimal(receiptItem.getQuantity(), 4);
                parameter.vatRate = vat;
                parameter.voucherNumber = receiptItem.getVoucherNumber();

                parameters.add(parameter);
            }
        }

        receipt.items = parameters;

        return receipt;
    }

    @Override
    public final int printBody(String tpg, AbstractPrinter printer, ChduContext configuration, long deviceId, ByteArrayOutputStream baos, int rowNumber) throws EKasaException {
        try {
            if (this.createDate.before(sk.renbelix.ekasask.DateConstants.START_DATE)) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
            }
            if (this.issueDate.before(sk.renbelix.ekasask.DateConstants.START_DATE)) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
            }
            if (this.items.size() == 0) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_ITEM_REQUIRED);
            }

            // Total and rounding rows give their label maxRow - 13 characters, then a 9-character
            // number and " EUR". For example, 42 characters per row gives a 29-character label, 9
            // digits and 4 characters for " EUR", exactly 42.
            int maxRow = printer.getCharPerRow();

            // Empty for retail receipts and "@" otherwise. It is passed unchanged to every item,
            // payment and final-text print call.
            String patternDesiatky = "";
            if (!this.retail) {
                patternDesiatky = "@";
            }

            PPEKKIdentity taxCustomer = configuration.getIdentity();

            IdentityData taxCustomerIdentity = taxCustomer.idData;
            // Checked before any output, so a receipt without identity data writes nothing to
            // baos.
            if (taxCustomerIdentity == null) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
            }

            if (this.logoHeader > 0) {
                baos.write(printer.printNvImage(this.logoHeader));
            }

            // An invalid mark is written before the header and again after each separately written
            // block below.
            EkasaReceipt.Info.writeInvalidMark(printer, baos, rowNumber, true);

            rowNumber = EkasaReceipt.Info.printHeader(printer, configuration, deviceId, baos, rowNumber, true);

            StringBuilder sb = new StringBuilder();

            rowNumber = EkasaReceipt.Info.printAdditionalHeader(printer, configuration, baos, rowNumber, true, this.additionalHeader);

            // Built from the items before they are printed, but compared with the stored totals
            // only after the payment section.
            ReceiptVatTable receiptVatTable = buildVatTable(configuration);

            for (int i = 0, n = this.items.size(); i < n; i++) {
                MessageItemInterfaceParagon item = this.items.get(i);

                rowNumber = item.print(printer, configuration, baos, rowNumber, patternDesiatky, true, MessageItemInterface.SECTION_TYPE.MAIN);
            }

            sb.setLength(0);
            if (retail) {
                // The label is chosen by the retail flag. Both labels are padded to the same width
                // so the amounts line up in one column.
                sb.append(Printer.formatString(Localization.getString("paragon.total"), maxRow - 9 - 4, true));
            } else {
                sb.append(Printer.formatString(Localization.getString("paragon.total_with_vat"), maxRow - 9 - 4, true));
            }
            sb.append(Printer.formatNumber(this.getAmount(), 2, 9));
            sb.append(" EUR");

            // replaceEsc runs before encoding with the printer's charset; each row then ends with
            // a CRLF sequence and bumps the counter.
            baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            rowNumber++;

            EkasaReceipt.Info.writeInvalidMark(printer, baos, rowNumber, true);

            baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            rowNumber++;

            EkasaReceipt.Info.writeInvalidMark(printer, baos, rowNumber, true);

            // The payment section and its closing double separator appear only when at least one
            // payment was added.
            if (payments.size() > 0) {
                for (int i = 0; i < payments.size(); i++) {
                    MessageItemInterfaceParagon payment = this.payments.get(i);

                    rowNumber = payment.print(printer, configuration, baos, rowNumber, patternDesiatky, true, MessageItemInterface.SECTION_TYPE.PAYMENT);
                }

                baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                rowNumber++;

                EkasaReceipt.Info.writeInvalidMark(printer, baos, rowNumber, true);
            }

            // The VAT table rebuilt from the items must match the stored totals exactly, or
            // ERROR_CODE_EKASA_ERROR_BAD_TOTAL_PARAGON is thrown. Container returns go into a
            // separate bucket in buildVatTable, so they are added back for the tax-free
            // comparison. For example, a container return with price 50 contributes -50, which
            // taxFreeAmount must also include.
            if (receiptVatTable.getBasicVatAmount() != this.basicVatAmount ||
                    receiptVatTable.getReducedVatAmount() != this.reducedVatAmount ||
                    receiptVatTable.getTaxBaseBasic() != this.taxBaseBasic ||
                    receiptVatTable.getTaxBaseReduced() != this.taxBaseReduced ||
                    (receiptVatTable.getTaxFreeAmount() + receiptVatTable.getReturnContainerAmount()) != this.taxFreeAmount) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_TOTAL_PARAGON);
            }

            PPEKKIdentity taxCustomer2 = configuration.getIdentity();

            // For a VAT payer, the table, the optional rounding row and a closing double separator
            // are always printed.
            if (taxCustomer2.idData.isPlatcaDph()) {
                rowNumber = receiptVatTable.printVatTable(printer, configuration, baos, rowNumber, true);

                // The rounding row appears when rounding is non-zero, or at zero when
                // Configuration.getShowZeroRoundingAmount() is true.
                if (this.getRounding() != 0 || Configuration.getShowZeroRoundingAmount() == true) {
                    sb.setLength(0);
                    sb.append(Printer.formatString(Localization.getString("paragon.rounding"), maxRow - 9 - 4, true));
                    sb.append(Printer.formatNumber(this.getRounding(), 2, 9));
                    sb.append(" EUR");

                    baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    rowNumber++;

                    EkasaReceipt.Info.writeInvalidMark(printer, baos, rowNumber, true);
                }

                baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));

                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                rowNumber++;

                EkasaReceipt.Info.writeInvalidMark(printer, baos, rowNumber, true);
            } else {
                // For a non-payer, the closing separator is printed only if the table or the
                // rounding row wrote at least one row. That is detected by comparing this saved
                // counter with the counter afterwards.
                int oldRowNo = rowNumber;

                rowNumber = receiptVatTable.printVatTable(printer, configuration, baos, rowNumber, true);

                if (this.getRounding() != 0 || Configuration.getShowZeroRoundingAmount() == true) {
                    sb.setLength(0);
                    sb.append(Printer.formatString(Localization.getString("paragon.rounding"), maxRow - 9 - 4, true));
                    sb.append(Printer.formatNumber(this.getRounding(), 2, 9));
                    sb.append(" EUR");

                    baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    rowNumber++;

                    EkasaReceipt.Info.writeInvalidMark(printer, baos, rowNumber, true);
                }

                if (oldRowNo != rowNumber) {
                    baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));

                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    rowNumber++;

                    EkasaReceipt.Info.writeInvalidMark(printer, baos, rowNumber, true);
                }
            }

            // Final texts are printed in insertion order in the FINAL_TEXT section, after the VAT
            // block and before the parameter rows.
            for (int i = 0, n = this.finalTexts.size(); i < n; i++) {
                MessageItemInterfaceParagon item = this.finalTexts.get(i);

                rowNumber = item.print(printer, configuration, baos, rowNumber, patternDesiatky, true, MessageItemInterface.SECTION_TYPE.FINAL_TEXT);
            }

            // Builds the left column: the "paragon.dkp" label, a colon and the cash register code
            // of the identity's organization unit, formatted to width 18. The right column built
            // next holds the "paragon.sn" label, a colon and tpg formatted to width 12.
            sb.setLength(0);
            sb.append(Localization.getString("paragon.dkp"));
            sb.append(Localization.getString(":"));
            sb.append(Printer.formatString(taxCustomerIdentity.getOrganizationUnit().getCashRegisterCode(), 18, true));

            StringBuilder sb2 = new StringBuilder();
            sb2.append(Localization.getString("paragon.sn"));
            sb2.append(Localization.getString(":"));
            sb2.append(Printer.formatString(tpg, 12, true));

            // printParams receives both strings as one two-column row group and returns the
            // updated counter.
            rowNumber = EkasaReceipt.Info.printParams(configuration, true, printer, baos, rowNumber, true, new String[]{sb.toString(), sb2.toString()});

            // SimpleDateFormat uses the JVM default time zone, so the printed date and the yyyyMM
            // prefix below follow that zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

            sb.setLength(0);
            sb.append(Printer.formatString(sdf.format(this.createDate), 20, true));

            sb2.setLength(0);
            sb2.append(Printer.formatString(Localization.getString("paragon.number"), 3, false));
            sb2.append(":");

            // The receipt number prints as the yyyyMM of createDate, a slash and the number padded
            // to five digits. For example, receipt 42 prints as "<yyyyMM>/00042".
            sdf = new SimpleDateFormat("yyyyMM");

            sb2.append(sdf.format(this.createDate));
            sb2.append("/");
            sb2.append(String.format("%05d", this.receiptNumber));

            rowNumber = EkasaReceipt.Info.printParams(configuration, true, printer, baos, rowNumber, true, new String[]{sb.toString(), sb2.toString()});

            // The additional footer is the last part of the body; the returned counter is then
            // passed on to the footer methods.
            rowNumber = EkasaReceipt.Info.printAdditionalFooter(printer, configuration, baos, rowNumber, true, this.additionalFooter);

            return rowNumber;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    @Override
    public final int printFiscalFooter(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int rowNumber, String deviceId, String pkpHex, String signatureHex, String zeroReceiptString) throws EKasaException {
        rowNumber = EkasaReceipt.Info.printQrCode(printer, configuration, baos, rowNumber, true, deviceId, pkpHex, signatureHex, zeroReceiptString);

        return rowNumber;
    }

    @Override
    public final int printFinalFooter(String tpg, AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int rowNumber) throws EKasaException {
        try {
            if (this.logoFooter > 0) {
                baos.write(printer.printNvImage(this.logoFooter));
            }

            return rowNumber;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }


    /**
     * Chooses ReceiptVatTable for a VAT payer and ReceiptVatTableNeplatca otherwise, then feeds
     * each item in list order as a signed amount at its VAT level: plus the price for sales, minus
     * the price for the other types. Container returns go to a separate return-container bucket.
     * printBody compares the result with the stored totals.
     */
    public final ReceiptVatTable buildVatTable(ChduContext configuration) throws EKasaException {
        ReceiptVatTable receiptVatTable = null;

        PPEKKIdentity taxCustomer = configuration.getIdentity();

        if (taxCustomer.idData.isPlatcaDph()) {
            receiptVatTable = new ReceiptVatTable(configuration, this.retail);
        } else {
            receiptVatTable = new ReceiptVatTableNeplatca(configuration, this.retail);
        }

        for (int i = 0, n = this.items.size(); i < n; i++) {
            MessageItemInterfaceParagon item = this.items.get(i);

            if (item instanceof ReceiptItemSale) {
                ReceiptItemSale currentDefined = (ReceiptItemSale) item;

                receiptVatTable.addAmount(currentDefined.getVat(), currentDefined.getPrice());
            } else if (item instanceof ReceiptItemContainerReturn) {
                ReceiptItemContainerReturn currentDefined = (ReceiptItemContainerReturn) item;

                receiptVatTable.addReturnContainerAmount(currentDefined.getVat(), -currentDefined.getPrice());
            } else if (item instanceof ReceiptItemDepositReturn) {
                ReceiptItemDepositReturn currentDefined = (ReceiptItemDepositReturn) item;

                receiptVatTable.addAmount(currentDefined.getVat(), -currentDefined.getPrice());
            } else if (item instanceof ReceiptItemDiscount) {
                ReceiptItemDiscount currentDefined = (ReceiptItemDiscount) item;

                receiptVatTable.addAmount(currentDefined.getVat(), -currentDefined.getPrice());
            } else if (item instanceof ReceiptItemReturn) {
                ReceiptItemReturn currentDefined = (ReceiptItemReturn) item;

                receiptVatTable.addAmount(currentDefined.getVat(), -currentDefined.getPrice());
            } else if (item instanceof ReceiptItemCorrect) {
                ReceiptItemCorrect currentDefined = (ReceiptItemCorrect) item;
                receiptVatTable.addAmount(currentDefined.getVat(), -currentDefined.getPrice());
            } else if (item instanceof ReceiptItemVoucher) {
                // A voucher can only reduce its level down to zero. For example, with 500
                // collected at the level, a voucher of 800 subtracts 500 and a voucher of 300
                // subtracts 300, leaving 200. This cap is why addItem keeps vouchers after all
                // other items.
                ReceiptItemVoucher currentDefined = (ReceiptItemVoucher) item;

                long itemVat = receiptVatTable.getLevelAmount(currentDefined.getVat());

                if (currentDefined.getPrice() > itemVat) {
                    receiptVatTable.addAmount(currentDefined.getVat(), -itemVat);
                } else {
                    receiptVatTable.addAmount(currentDefined.getVat(), -currentDefined.getPrice());
                }
            }
        }

        return receiptVatTable;
    }


    /**
     * Sets the value reported by isAutoCutter; the public field can also be written directly.
     */
    public void setAutoCutter(boolean autoCutter) {
        this.autoCutter = autoCutter;
    }

    @Override
    public final boolean isAutoCutter() {
        return this.autoCutter;
    }


    /**
     * Fills this receipt from an exported EkasaReceipt, reversing toReceipt. Totals are parsed
     * with scale 100 and the receipt number with scale 1, then each item is rebuilt by its type
     * code, and codes not listed are skipped. Items go through addItem, so a voucher out of order
     * throws. A quantity of zero makes BigDecimal.divide throw ArithmeticException for the types
     * that compute a unit price.
     */
    public final void loadFromReceipt(EkasaReceipt receipt, ChduContext configuration) throws Exception {
        // An alias for this, so all setters below act on the current instance.
        InvalidReceipt invalidReceipt = this;

        invalidReceipt.setIssueDate(root.for_.ReceiptXml.parseDateTime(receipt.issueDate));
        invalidReceipt.setBasicVatAmount(root.for_.ReceiptXml.parseScaled(receipt.basicVatAmount, 100));
        invalidReceipt.setCreateDate(root.for_.ReceiptXml.parseDateTime(receipt.createDate));
        invalidReceipt.setReceiptNumber(root.for_.ReceiptXml.parseScaled(receipt.receiptNumber, 1));
        invalidReceipt.setReducedVatAmount(root.for_.ReceiptXml.parseScaled(receipt.reducedVatAmount, 100));
        invalidReceipt.setTaxBaseBasic(root.for_.ReceiptXml.parseScaled(receipt.taxBaseBasic, 100));
        invalidReceipt.setTaxBaseReduced(root.for_.ReceiptXml.parseScaled(receipt.taxBaseReduced, 100));
        invalidReceipt.setTaxFreeAmount(root.for_.ReceiptXml.parseScaled(receipt.taxFreeAmount, 100));


        for (EkasaReceipt.Item item : receipt.items) {
            // Sale prices are exported unnegated, so the stored price is parsed directly with
            // scale 100.
            if (item.itemType.equals("K")) {

                String description = item.name;

                BigDecimal count = new BigDecimal(item.quantity);

                String nameUnit = "";

                BigDecimal unitPrice = new BigDecimal(item.price);
                long price = root.for_.ReceiptXml.parseScaled(item.price, 100);

                // The unit price is the line price divided by the quantity, to five decimals with
                // HALF_UP, then trailing zeros are stripped. For example, price 10.00 and quantity
                // 3 give 3.33333, and 10.00 over 4 gives 2.5.
                unitPrice = unitPrice.divide(count, 5, RoundingMode.HALF_UP).stripTrailingZeros();
                if (unitPrice.scale() > 5) {
                    unitPrice = unitPrice.setScale(5, RoundingMode.HALF_UP);
                }

                // The exported rate is truncated to its integer part by intValue(), so "20.00"
                // gives 20, before vatLevelFor maps it to a level through the configuration.
                VAT_LEVEL vatLevel = root.for_.ReceiptXml.vatLevelFor(new BigDecimal(item.vatRate).intValue(), configuration);

                SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
                // The six codes listed match enum names that toReceipt writes. Any other or absent
                // code leaves NONE.
                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "PT":
                            specialRegulation = SPECIAL_REGULATION.PT;
                            break;
                        case "CK":
                            specialRegulation = SPECIAL_REGULATION.CK;
                            break;
                        case "UD":
                            specialRegulation = SPECIAL_REGULATION.UD;
                            break;
                        case "PDP":
                            specialRegulation = SPECIAL_REGULATION.PDP;
                            break;
                        case "ZPS":
                            specialRegulation = SPECIAL_REGULATION.ZPS;
                            break;
                        case "OOD":
                            specialRegulation = SPECIAL_REGULATION.OOD;
                            break;
                    }
                }

                Seller seller = null;
                // A seller is created only when both fields are present and the type is "DIC" or
                // "IC_DPH". Any other type leaves the item without a seller.
                if (item.sellerId != null && item.sellerIdType != null) {
                    switch (item.sellerIdType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                    }
                }

                // The unit name is always empty, because the export carries no unit.
                ReceiptItemSale newItem = ReceiptItemSale.getInstance(description, unitPrice, count, nameUnit, price, vatLevel, seller, specialRegulation);

                invalidReceipt.addItem(newItem);
            } else if (item.itemType.equals("VO")) {

                String description = item.name;

                BigDecimal count = new BigDecimal(item.quantity);

                String nameUnit = "";

                BigDecimal unitPrice = new BigDecimal(item.price);
                // The exported price was negated, so abs() restores it before scaling; -2.50
                // becomes 2.50.
                unitPrice = unitPrice.abs();
                long price = root.for_.ReceiptXml.parseScaled(unitPrice.toString(), 100);

                unitPrice = unitPrice.divide(count, 5, RoundingMode.HALF_UP).stripTrailingZeros();

                if (unitPrice.scale() > 5) {
                    unitPrice = unitPrice.setScale(5, RoundingMode.HALF_UP);
                }

                VAT_LEVEL vatLevel = root.for_.ReceiptXml.vatLevelFor(new BigDecimal(item.vatRate).intValue(), configuration);

                SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;

                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "PT":
                            specialRegulation = SPECIAL_REGULATION.PT;
                            break;
                        case "CK":
                            specialRegulation = SPECIAL_REGULATION.CK;
                            break;
                        case "UD":
                            specialRegulation = SPECIAL_REGULATION.UD;
                            break;
                        case "PDP":
                            specialRegulation = SPECIAL_REGULATION.PDP;
                            break;
                        case "ZPS":
                            specialRegulation = SPECIAL_REGULATION.ZPS;
                            break;
                        case "OOD":
                            specialRegulation = SPECIAL_REGULATION.OOD;
                            break;
                    }
                }

                Seller seller = null;
                if (item.sellerId != null && item.sellerIdType != null) {
                    switch (item.sellerIdType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                    }
                }

                ReceiptItemContainerReturn newItem = ReceiptItemContainerReturn.getInstance(description, unitPrice, count, nameUnit, price, vatLevel, seller, specialRegulation);

                invalidReceipt.addItem(newItem);

            } else if (item.itemType.equals("V")) {

                String description = item.name;

                BigDecimal count = new BigDecimal(item.quantity);

                String nameUnit = "";

                BigDecimal unitPrice = new BigDecimal(item.price);
                // Return prices are restored with abs(), as for container returns.
                unitPrice = unitPrice.abs();
                long price = root.for_.ReceiptXml.parseScaled(unitPrice.toString(), 100);

                unitPrice = unitPrice.divide(count, 5, RoundingMode.HALF_UP).stripTrailingZeros();

                if (unitPrice.scale() > 5) {
                    unitPrice = unitPrice.setScale(5, RoundingMode.HALF_UP);
                }

                VAT_LEVEL vatLevel = root.for_.ReceiptXml.vatLevelFor(new BigDecimal(item.vatRate).intValue(), configuration);

                SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;

                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "PT":
                            specialRegulation = SPECIAL_REGULATION.PT;
                            break;
                        case "CK":
                            specialRegulation = SPECIAL_REGULATION.CK;
                            break;
                        case "UD":
                            specialRegulation = SPECIAL_REGULATION.UD;
                            break;
                        case "PDP":
                            specialRegulation = SPECIAL_REGULATION.PDP;
                            break;
                        case "ZPS":
                            specialRegulation = SPECIAL_REGULATION.ZPS;
                            break;
                        case "OOD":
                            specialRegulation = SPECIAL_REGULATION.OOD;
                            break;
                    }
                }

                Seller seller = null;
                if (item.sellerId != null && item.sellerIdType != null) {
                    switch (item.sellerIdType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                    }
                }

                // The reference id goes back into the rebuilt return item.
                String invoiceReferenceNumber = item.referenceReceiptId;

                ReceiptItemReturn newItem = ReceiptItemReturn.getInstance(description, unitPrice, count, nameUnit, price, vatLevel, invoiceReferenceNumber, seller, specialRegulation);

                invalidReceipt.addItem(newItem);

            } else if (item.itemType.equals("O")) {

                String description = item.name;

                BigDecimal count = new BigDecimal(item.quantity);

                String nameUnit = "";

                BigDecimal unitPrice = new BigDecimal(item.price);
                // Correction prices are restored with abs(), as for returns.
                unitPrice = unitPrice.abs();
                long price = root.for_.ReceiptXml.parseScaled(unitPrice.toString(), 100);

                unitPrice = unitPrice.divide(count, 5, RoundingMode.HALF_UP).stripTrailingZeros();

                if (unitPrice.scale() > 5) {
                    unitPrice = unitPrice.setScale(5, RoundingMode.HALF_UP);
                }

                VAT_LEVEL vatLevel = root.for_.ReceiptXml.vatLevelFor(new BigDecimal(item.vatRate).intValue(), configuration);

                SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;

                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "PT":
                            specialRegulation = SPECIAL_REGULATION.PT;
                            break;
                        case "CK":
                            specialRegulation = SPECIAL_REGULATION.CK;
                            break;
                        case "UD":
                            specialRegulation = SPECIAL_REGULATION.UD;
                            break;
                        case "PDP":
                            specialRegulation = SPECIAL_REGULATION.PDP;
                            break;
                        case "ZPS":
                            specialRegulation = SPECIAL_REGULATION.ZPS;
                            break;
                        case "OOD":
                            specialRegulation = SPECIAL_REGULATION.OOD;
                            break;
                    }
                }

                Seller seller = null;
                if (item.sellerId != null && item.sellerIdType != null) {
                    switch (item.sellerIdType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                    }
                }

                // The correction keeps its reference id, as a return does.
                String invoiceReferenceNumber = item.referenceReceiptId;

                ReceiptItemCorrect newItem = ReceiptItemCorrect.getInstance(description, unitPrice, count, nameUnit, price, vatLevel, invoiceReferenceNumber, seller, specialRegulation);

                invalidReceipt.addItem(newItem);

            } else if (item.itemType.equals("Z")) {

                String description = item.name;

                BigDecimal count = new BigDecimal(item.quantity);

                BigDecimal unitPrice = new BigDecimal(item.price);
                unitPrice = unitPrice.negate();
                // A "Z" line was exported as the negated stored price, so it is negated back. An
                // exported -2.00 restores a stored price of 200 scaled by 100. The discount
                // factory takes no unit price or unit name.
                long price = -root.for_.ReceiptXml.parseScaled(item.price, 100);

                VAT_LEVEL vatLevel = root.for_.ReceiptXml.vatLevelFor(new BigDecimal(item.vatRate).intValue(), configuration);

                SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;

                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "PT":
                            specialRegulation = SPECIAL_REGULATION.PT;
                            break;
                        case "CK":
                            specialRegulation = SPECIAL_REGULATION.CK;
                            break;
                        case "UD":
                            specialRegulation = SPECIAL_REGULATION.UD;
                            break;
                        case "PDP":
                            specialRegulation = SPECIAL_REGULATION.PDP;
                            break;
                        case "ZPS":
                            specialRegulation = SPECIAL_REGULATION.ZPS;
                            break;
                        case "OOD":
                            specialRegulation = SPECIAL_REGULATION.OOD;
                            break;
                    }
                }

                Seller seller = null;
                if (item.sellerId != null && item.sellerIdType != null) {
                    switch (item.sellerIdType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                    }
                }

                ReceiptItemDiscount newItem = ReceiptItemDiscount.getInstance(description, count, price, vatLevel, seller, specialRegulation);

                invalidReceipt.addItem(newItem);

            } else if (item.itemType.equals("OZ")) {

                String description = item.name;

                BigDecimal count = new BigDecimal(item.quantity);

                String nameUnit = "";

                BigDecimal unitPrice = new BigDecimal(item.price);
                // Deposit return prices are restored with abs(), as for the other negated types.
                unitPrice = unitPrice.abs();
                long price = root.for_.ReceiptXml.parseScaled(unitPrice.toString(), 100);

                unitPrice = unitPrice.divide(count, 5, RoundingMode.HALF_UP).stripTrailingZeros();

                if (unitPrice.scale() > 5) {
                    unitPrice = unitPrice.setScale(5, RoundingMode.HALF_UP);
                }

                VAT_LEVEL vatLevel = root.for_.ReceiptXml.vatLevelFor(new BigDecimal(item.vatRate).intValue(), configuration);

                SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;

                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "PT":
                            specialRegulation = SPECIAL_REGULATION.PT;
                            break;
                        case "CK":
                            specialRegulation = SPECIAL_REGULATION.CK;
                            break;
                        case "UD":
                            specialRegulation = SPECIAL_REGULATION.UD;
                            break;
                        case "PDP":
                            specialRegulation = SPECIAL_REGULATION.PDP;
                            break;
                        case "ZPS":
                            specialRegulation = SPECIAL_REGULATION.ZPS;
                            break;
                        case "OOD":
                            specialRegulation = SPECIAL_REGULATION.OOD;
                            break;
                    }
                }

                Seller seller = null;
                if (item.sellerId != null && item.sellerIdType != null) {
                    switch (item.sellerIdType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                    }
                }

                ReceiptItemDepositReturn newItem = ReceiptItemDepositReturn.getInstance(description, unitPrice, count, nameUnit, price, vatLevel, seller, specialRegulation);

                invalidReceipt.addItem(newItem);

            } else if (item.itemType.equals("VP")) {

                String description = item.name;

                BigDecimal count = new BigDecimal(item.quantity);

                BigDecimal unitPrice = new BigDecimal(item.price);
                // The exported voucher price is negated back here, as the existing comment below
                // describes.
                long price = -root.for_.ReceiptXml.parseScaled(item.price, 100);

                VAT_LEVEL vatLevel = root.for_.ReceiptXml.vatLevelFor(new BigDecimal(item.vatRate).intValue(), configuration);

                String voucherNumber = item.voucherNumber;

                // The exported voucher price is negated back to the stored positive value.
                // Seller and regulation are not read.
                ReceiptItemVoucher newItem = ReceiptItemVoucher.getInstance(description, count, price, vatLevel, voucherNumber);

                invalidReceipt.addItem(newItem);

            }

            // Any difference to the stored total is kept as rounding
            long amount = root.for_.ReceiptXml.parseScaled(receipt.amount, 100);

            // The amount is parsed and compared inside the item loop, so it runs after every item.
            // getAmount depends only on the five totals, so each pass gives the same result. For
            // example, a stored amount of 1701 against totals summing to 1700 sets rounding to 1.
            // When they are equal, or when there are no items, rounding keeps its previous value.
            if (invalidReceipt.getAmount() != amount) {
                invalidReceipt.setRounding(amount - invalidReceipt.getAmount());
            }
        }
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
        // Amounts given per level replace the totals, split by the VAT type configured for the level.
        if (!this.vatAmounts.isEmpty()) {
            // The five totals are reset first, so the per-level amounts fully replace any values
            // set directly and a second configure call does not double them.
            this.basicVatAmount = this.reducedVatAmount = this.taxFreeAmount = this.taxBaseBasic = this.taxBaseReduced = 0L;
            for (VatAmount vatAmount : this.vatAmounts) {
                VAT_TYPE type = configuration.getVatType(vatAmount.getLevel());
                // A level of type BASED adds its VAT and base to the basic totals, and REDUCED to
                // the reduced totals. Any other type adds base plus VAT to the tax-free amount.
                // For example, BASED 1000 base and 200 VAT plus another type with 500 base and 0
                // VAT give basic VAT 200, basic base 1000 and tax free 500.
                if (type == VAT_TYPE.BASED) { this.basicVatAmount += vatAmount.getVat(); this.taxBaseBasic += vatAmount.getBase(); }
                else if (type == VAT_TYPE.REDUCED) { this.reducedVatAmount += vatAmount.getVat(); this.taxBaseReduced += vatAmount.getBase(); }
                else this.taxFreeAmount += vatAmount.getBase() + vatAmount.getVat();
            }
        }
        if (this.createDate.before(sk.renbelix.ekasask.DateConstants.START_DATE)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
        }
        if (this.issueDate.before(sk.renbelix.ekasask.DateConstants.START_DATE)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
        }

        // One item of any of the listed types is enough. Payments and final texts do not count, so
        // a receipt with only those fails with ITEM_REQUIRED.
        boolean hasInner = false;
        for (MessageItemInterfaceParagon item : this.items) {
            if (item instanceof ReceiptItemContainerReturn
                    || item instanceof ReceiptItemCorrect
                    || item instanceof ReceiptItemDepositReturn
                    || item instanceof ReceiptItemDiscount
                    || item instanceof ReceiptItemReturn
                    || item instanceof ReceiptItemSale
                    || item instanceof ReceiptItemVoucher) {
                hasInner = true;
            }
        }
        if (!hasInner) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_ITEM_REQUIRED);
        }
        // Items are validated in list order. The first one that throws stops configure, and later
        // items are not checked.
        for (MessageItemInterfaceParagon item : this.items) {
            item.validate(configuration);
        }

        // Each total is bounded to plus or minus 1,000,000,000 in its scaled-by-100 units. A value
        // one past either limit throws BAD_PARAMETER_VALUE.
        if (this.basicVatAmount < -1000000000 || this.basicVatAmount > 1000000000) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }
        if (this.reducedVatAmount < -1000000000 || this.reducedVatAmount > 1000000000) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }
        if (this.taxBaseBasic < -1000000000 || this.taxBaseBasic > 1000000000) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }
        if (this.taxBaseReduced < -1000000000 || this.taxBaseReduced > 1000000000) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }
        if (this.taxFreeAmount < -1000000000 || this.taxFreeAmount > 1000000000) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }
    }

    @Override
    public final Signer toMessage(ChduContext configuration) {
        return this.toReceipt(configuration);
    }
}
