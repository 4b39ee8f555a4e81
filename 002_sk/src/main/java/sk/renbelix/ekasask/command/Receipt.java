package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import root.case_.Configuration;
import root.do_.ReceiptDocument;
import root.for_.ReceiptData;
import root.for_.ReceiptUtils;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.ConfigurationInfo;
import sk.renbelix.ekasask.Constants;
import sk.renbelix.ekasask.enumeration.CUSTOMER_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.SELLER_TYPE;
import sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.Settings;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * Trieda v sebe zahŕňa údaje potrebné na vytlačenie elektronického dokladu
 */
public class Receipt extends AbstractCommand implements EKasaServerMessageInterface, ElectronicReceiptInterface, ReceiptNumberInterface {

    private static final boolean DEBUG = false;
    /**
     * Type code returned by getType and written to receiptType in every serialised ReceiptData; it
     * is static and not final, so assigning it changes the type of every Receipt in the process.
     */
    public static String RECEIPT_TYPE = "PD";
    private List<MessageItemInterfaceParagon> items = new ArrayList<MessageItemInterfaceParagon>();
    /**
     * Lines printed in the payment section between the total and the VAT breakdown; addPayment
     * admits only ItemPrint and ItemBarcode entries.
     */
    private List<MessageItemInterfaceParagon> payments = new ArrayList<MessageItemInterfaceParagon>();
    /**
     * Lines printed after the customer block and before the register identification row;
     * addFinalText admits only ItemPrint and ItemBarcode entries.
     */
    private List<MessageItemInterfaceParagon> finalTexts = new ArrayList<MessageItemInterfaceParagon>();
    /**
     * Index of a stored printer image printed before the header; print writes it only when the
     * value is above 0, so the default 0 means no header logo.
     */
    private int logoHeader = 0;
    /**
     * Index of a stored printer image written by printLogoFooter; 0 or a negative value writes
     * nothing.
     */
    private int logoFooter = 0;
    private boolean autoCutter = true;
    private Date issueDate;
    private Date createDate;
    /**
     * Printed zero-padded to five digits after the year and month of createDate, so 42 appears as
     * 00042; loadFrom reads it with factor 1 rather than the 100 used for amounts.
     */
    private long receiptNumber = 0;
    private String additionalHeader;
    private String additionalFooter;
    private Customer customer;
    private String email = null;
    private Long paragonNumber;
    /**
     * Declared totals kept as whole longs and always formatted or parsed with two decimal places,
     * so 1234 stands for 12.34. print compares each one with the VAT table built from the items,
     * and validate limits each to plus or minus 1,000,000,000.
     */
    private long basicVatAmount = 0;
    private long reducedVatAmount = 0;
    private long taxFreeAmount = 0;
    private long taxBaseBasic = 0;
    private long taxBaseReduced = 0;
    // nastavenie priznaku, či bude uvedené ceny bez a alebo s DPH
    private boolean retail = true;

    /**
     * Private so instances are created only through the getInstance factories, which fix the
     * retail flag for the life of the object.
     */
    private Receipt(boolean retail) {
        super();
        this.retail = retail;
    }

    /**
     * Retail receipt, the same as getInstance(true).
     */
    public static Receipt getInstance() {
        return new Receipt(true);
    }

    /**
     * With retail false, print passes "@" to every item, payment and final-text line and labels
     * the total as including VAT; the flag is also handed to the VAT table in buildVatTable.
     */
    public static Receipt getInstance(boolean retail) {
        return new Receipt(retail);
    }

    @Override
    public String getType() {
        return RECEIPT_TYPE;
    }

    public void setLogoHeader(int index) {
        this.logoHeader = index;
    }

    public int getLogoHeader() {
        return logoHeader;
    }

    public void setLogoFooter(int index) {
        this.logoFooter = index;
    }

    public int getLogoFooter() {
        return logoFooter;
    }

    private boolean isRetail() {
        return retail;
    }

    /**
     * Keeps vouchers at the end of the list. A voucher needs at least one earlier line, and a
     * non-voucher may not follow a voucher. For example sale then voucher is accepted, sale,
     * voucher, voucher is accepted, a voucher on an empty list throws error 5, and a sale after
     * sale, voucher throws error 5. A rejected item is not stored.
     */
    public void addItem(MessageItemInterfaceParagon item) throws EKasaException {
        if (item instanceof ReceiptItemVoucher) {
            if (items.size() == 0) {
                throw new EKasaException(5L);
            }
        } else {
            // Checking only the last entry is enough, because the rule itself guarantees that once
            // a voucher is present every later entry is also a voucher.
            if ((items.size() > 0) && (items.get(items.size() - 1) instanceof ReceiptItemVoucher)) {
                throw new EKasaException(5L);
            }
        }
        items.add(item);
    }

    public void addPayment(MessageItemInterfaceParagon item) throws EKasaException {
        // Anything other than a print or barcode line is rejected with error 5 and not stored, so
        // the payment section can only contain text and barcodes.
        if ((item instanceof ItemPrint) || (item instanceof ItemBarcode)) {
            payments.add(item);
        } else {
            throw new EKasaException(5L);
        }
    }

    public void addFinalText(MessageItemInterfaceParagon item) throws EKasaException {
        // Same restriction as addPayment: only print and barcode lines, otherwise error 5 and
        // nothing is stored.
        if ((item instanceof ItemPrint) || (item instanceof ItemBarcode)) {
            finalTexts.add(item);
        } else {
            throw new EKasaException(5L);
        }
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    /**
     * Used by print for the date row and the year-month prefix of the receipt number, and by
     * validate, which rejects it when it is earlier than Constants.MIN_DATE.
     */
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

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * A paragon number counts as present whenever it is non-null; this decides whether print
     * writes the paragon rows and whether the number is serialised.
     */
    private boolean hasParagonNumber() {
        if (paragonNumber == null) {
            return false;
        }
        return true;
    }

    public Long getParagonNumber() {
        return paragonNumber;
    }

    /**
     * Null means no paragon. validate accepts null but requires any set value to be at least 1,
     * and loadFrom sets null when the data holds no number.
     */
    public void setParagonNumber(Long paragonNumber) {
        this.paragonNumber = paragonNumber;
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
     * Sums the five declared fields rather than the items, so the printed total follows the
     * setters. For example, basic VAT 200, reduced VAT 0, tax-free 150, basic base 1000 and
     * reduced base 0 give 1350, printed as 13.50. validate's limit of plus or minus 1,000,000,000
     * per field keeps the sum far inside the long range.
     */
    public long getAmount() {
        long result = 0;
        result += basicVatAmount;
        result += reducedVatAmount;
        result += taxFreeAmount;
        result += taxBaseBasic;
        result += taxBaseReduced;
        return result;
    }

    private ReceiptData buildReceiptData(Configuration configuration) {
        ConfigurationInfo configInfo = configuration.getConfigurationInfo();
        // This flag decides below whether each line carries its configured VAT rate or a zero
        // formatted with two decimals.
        boolean isPlatca = configInfo.identityData.isPlatcaDph();
        ReceiptData data = new ReceiptData();
        data.amount = ReceiptUtils.formatAmount(getAmount(), 2);
        data.createDate = ReceiptUtils.formatDate(getCreateDate());
        data.receiptNumber = "" + receiptNumber;
        data.issueDate = ReceiptUtils.formatDate(getIssueDate());
        data.receiptType = RECEIPT_TYPE;
        // The customer fields stay unset when no customer is attached.
        if (customer != null) {
            data.customerId = customer.getCustomerId();
            data.customerType = customer.getCustomerType().name();
        }
        data.additionalFooter = ReceiptUtils.formatBoolean(hasParagonNumber());
        // The paragon number is written only when set; otherwise the field is left null in the
        // data.
        if (hasParagonNumber()) {
            data.paragonNumber = "" + paragonNumber;
        }
        // nastavenie hodnôt DPH
        data.basicVatAmount = ReceiptUtils.formatAmount(getBasicVatAmount(), 2);
        data.reducedVatAmount = ReceiptUtils.formatAmount(reducedVatAmount, 2);
        // nastavenie základov DPH
        data.taxBaseBasic = ReceiptUtils.formatAmount(taxBaseBasic, 2);
        data.taxBaseReduced = ReceiptUtils.formatAmount(taxBaseReduced, 2);
        // nastavenie hodnoty zaoslobodenia
        data.taxFreeAmount = ReceiptUtils.formatAmount(taxFreeAmount, 2);
        int i = 0;
        // Entries of classes other than the seven item kinds handled below produce no Item, so
        // they are absent from the serialised data.
        List<ReceiptData.Item> polozkyIS = new ArrayList<ReceiptData.Item>();
        while (i < items.size()) {
            MessageItemInterfaceParagon item = items.get(i);
            if (item instanceof ReceiptItemSale) {
                ReceiptItemSale polozka = (ReceiptItemSale) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                // A sale keeps the sign of its stored price. Every other kind below writes the
                // negated price.
                polozkaIS.type = "K";
                polozkaIS.name = polozka.getName();
                polozkaIS.price = ReceiptUtils.formatAmount(polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                // Seller id and type are written only when a seller is attached; otherwise both
                // stay unset.
                if (polozka.getSeller() != null) {
                    polozkaIS.sellerId = polozka.getSeller().getSellerId();
                    polozkaIS.sellerType = polozka.getSeller().getSellerType().name();
                }
                // NONE leaves specialRegulation unset, so only an actual regulation name is
                // written.
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    polozkaIS.specialRegulation = polozka.getSpecialRegulation().name();
                }
                polozkyIS.add(polozkaIS);
            } else if (item instanceof ReceiptItemContainerReturn) {
                ReceiptItemContainerReturn polozka = (ReceiptItemContainerReturn) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                polozkaIS.type = "VO";
                polozkaIS.name = polozka.getName();
                // Container returns are written with the negated price, so a stored 250 is
                // serialised as the negative value. loadFrom takes the absolute value to restore
                // it.
                polozkaIS.price = ReceiptUtils.formatAmount(-polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                if (polozka.getSeller() != null) {
                    polozkaIS.sellerId = polozka.getSeller().getSellerId();
                    polozkaIS.sellerType = polozka.getSeller().getSellerType().name();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    polozkaIS.specialRegulation = polozka.getSpecialRegulation().name();
                }
                polozkyIS.add(polozkaIS);
            } else if (item instanceof ReceiptItemDepositReturn) {
                ReceiptItemDepositReturn polozka = (ReceiptItemDepositReturn) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                polozkaIS.type = "OZ";
                polozkaIS.name = polozka.getName();
                polozkaIS.price = ReceiptUtils.formatAmount(-polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                if (polozka.getSeller() != null) {
                    polozkaIS.sellerId = polozka.getSeller().getSellerId();
                    polozkaIS.sellerType = polozka.getSeller().getSellerType().name();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    polozkaIS.specialRegulation = polozka.getSpecialRegulation().name();
                }
                polozkyIS.add(polozkaIS);
            } else if (item instanceof ReceiptItemDiscount) {
                ReceiptItemDiscount polozka = (ReceiptItemDiscount) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                // The type depends on the sign. A discount stored with a negative price is written
                // as K, and after the negation on the next lines its value is positive, exactly
                // like a sale. A non-negative discount is written as Z with a negative value. For
                // example -300 gives type K with 300, and 300 gives type Z with -300.
                if (polozka.getPrice() < 0) {
                    polozkaIS.type = "K";
                } else {
                    polozkaIS.type = "Z";
                }
                polozkaIS.name = polozka.getName();
                polozkaIS.price = ReceiptUtils.formatAmount(-polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                if (polozka.getSeller() != null) {
                    polozkaIS.sellerType = polozka.getSeller().getSellerType().name();
                    polozkaIS.sellerId = polozka.getSeller().getSellerId();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    polozkaIS.specialRegulation = polozka.getSpecialRegulation().name();
                }
                polozkyIS.add(polozkaIS);
            } else if (item instanceof ReceiptItemReturn) {
                ReceiptItemReturn polozka = (ReceiptItemReturn) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                polozkaIS.type = "V";
                polozkaIS.name = polozka.getName();
                polozkaIS.price = ReceiptUtils.formatAmount(-polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                // Returns carry the id of the earlier receipt they refer to, copied unchanged into
                // referenceId.
                polozkaIS.referenceId = polozka.getReferenceReceiptId();
                if (polozka.getSeller() != null) {
                    polozkaIS.sellerType = polozka.getSeller().getSellerType().name();
                    polozkaIS.sellerId = polozka.getSeller().getSellerId();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    polozkaIS.specialRegulation = polozka.getSpecialRegulation().name();
                }
                polozkyIS.add(polozkaIS);
            } else if (item instanceof ReceiptItemCorrect) {
                ReceiptItemCorrect polozka = (ReceiptItemCorrect) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                polozkaIS.type = "O";
                polozkaIS.name = polozka.getName();
                polozkaIS.price = ReceiptUtils.formatAmount(-polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                polozkaIS.referenceId = polozka.getReferenceReceiptId();
                if (polozka.getSeller() != null) {
                    polozkaIS.sellerType = polozka.getSeller().getSellerType().name();
                    polozkaIS.sellerId = polozka.getSeller().getSellerId();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    polozkaIS.specialRegulation = polozka.getSpecialRegulation().name();
                }
                polozkyIS.add(polozkaIS);
            } else if (item instanceof ReceiptItemVoucher) {
                ReceiptItemVoucher polozka = (ReceiptItemVoucher) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                // Vouchers write only the voucher number in addition to the common fields. They
                // have no seller or special regulation.
                polozkaIS.type = "VP";
                polozkaIS.name = polozka.getName();
                polozkaIS.price = ReceiptUtils.formatAmount(-polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                polozkaIS.voucherNumber = polozka.getVoucherNumber();
                polozkyIS.add(polozkaIS);
            }
            i++;
        }
        data.items = polozkyIS;
        return data;
    }

    /**
     * Writes the whole receipt body as printer bytes into baos and returns the updated row index.
     * idx counts output rows: every helper receives it and returns the advanced value, and each
     * direct write in this method adds one. The QR block and the footer logo are written by the
     * separate printQrCode and printLogoFooter calls. Any IOException from the stream is rethrown
     * as error 13.
     */
    @Override
    public final int print(String tpg, AbstractPrinter printer, Configuration configuration, long deviceId, ByteArrayOutputStream baos, int idx) throws EKasaException {
        try {
            // kontrola dátumu vytvorenia - počiatočné datum
            if (createDate.before(Constants.MIN_DATE)) {
                throw new EKasaException(47L);
            }
            // kontrola dátumu vystavenia - počiatočné datum
            if (issueDate.before(Constants.MIN_DATE)) {
                throw new EKasaException(47L);
            }
            // An empty item list throws error 50 before the logo or header reaches baos.
            if (items.size() == 0) {
                throw new EKasaException(50L);
            }
            // zisti maximum znakov na riadok
            int charPerRow = printer.getCharPerRow();
            // Marker passed to every item, payment and final-text print call: empty for retail
            // receipts and "@" otherwise.
            String s_retail = "";
            if (!retail) {
                s_retail = "@";
            }
            ConfigurationInfo configInfo = configuration.getConfigurationInfo();
            IdentityData data = configInfo.identityData;
            // Identity data must be present; without it error 28 is thrown. The later isPlatcaDph
            // call and the register-code lookup both read this object.
            if (data == null) {
                throw new EKasaException(28L);
            }
            // The header logo precedes the header text and is printed only for a positive index.
            if (logoHeader > 0) {
                baos.write(printer.printNvImage(logoHeader));
            }
            // vytlačí vstupnú časť (hlavičku)
            idx = ReceiptData.PrintHelper.printHeader(printer, configuration, deviceId, baos, idx, false);
            StringBuilder sb = new StringBuilder();
            // The two paragon rows appear only when a paragon number is set: the number itself,
            // then the issue date and time. The space between date and time is replaced by a
            // comma.
            if (hasParagonNumber()) {
                // riadok s číslom paragónu
                idx = ReceiptData.PrintHelper.printLabeledRow(charPerRow, configuration, false, printer, baos, idx, true, new String[]{Localization.getString("paragon.paragon_number"), "" + paragonNumber});
                // riadok s dátumom a časom
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                idx = ReceiptData.PrintHelper.printLabeledRow(charPerRow, configuration, false, printer, baos, idx, false, new String[]{Localization.getString("paragon.paragon_date"), format.format(issueDate).replace(' ', ',')});
            }
            // vytlačí modifikovateľný text v hlavičke
            idx = ReceiptData.PrintHelper.printAdditionalHeader(printer, configuration, baos, idx, false, additionalHeader);
            // The table is built from the items before they are printed. It is then used both for
            // the consistency check against the declared totals and for the VAT breakdown.
            ReceiptVatTable vatTable = buildVatTable(configuration);
            // vytlačí položky
            int i = 0;
            MessageItemInterfaceParagon item;
            while (i < items.size()) {
                item = items.get(i);
                // Each line prints itself in the MAIN section and returns the row index after its
                // own output, so the next line continues from there.
                idx = item.print(printer, configuration, baos, idx, s_retail, false, MessageItemInterface.SECTION_TYPE.MAIN);
                i++;
            }
            sb.setLength(0);
            // Total row layout: a label padded to charPerRow minus 13, then the amount in 9
            // characters, then the 4 characters of " EUR". With 42 characters per row this gives
            // 29 + 9 + 4 = 42.
            if (retail) {
                sb.append(Printer.formatString(Localization.getString("paragon.total"), charPerRow - 9 - 4, true));
            } else {
                sb.append(Printer.formatString(Localization.getString("paragon.total_with_vat"), charPerRow - 9 - 4, true));
            }
            // The printed amount is getAmount, the sum of the declared fields, not the sum of the
            // items. The check further down ties the two together.
            sb.append(Printer.formatNumber(getAmount(), 2, 9));
            sb.append(" EUR");
            baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            // The total row was written directly rather than through a helper, so the row index is
            // advanced here by hand.
            idx++;
            ReceiptData.PrintHelper.printBlankLine(printer, baos, idx, false);
            baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            idx++;
            ReceiptData.PrintHelper.printBlankLine(printer, baos, idx, false);
            // The payment section and its closing double separator appear only when at least one
            // payment line exists.
            if (payments.size() > 0) {
                // vytlačí položky z payments
                for (i = 0; i < payments.size(); i++) {
                    MessageItemInterfaceParagon payment = payments.get(i);
                    idx = payment.print(printer, configuration, baos, idx, s_retail, false, MessageItemInterface.SECTION_TYPE.PAYMENT);
                }
                baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                idx += 1;
                ReceiptData.PrintHelper.printBlankLine(printer, baos, idx, false);
            }
            // kontrola súladnosti súm DPH a základov so súhrnom rozpisu DPH
            if (((vatTable.getBasicVatAmount() != basicVatAmount)
                    || (vatTable.getReducedVatAmount() != reducedVatAmount)
                    || (vatTable.getTaxBaseBasic() != taxBaseBasic)
                    || (vatTable.getTaxBaseReduced() != taxBaseReduced)
                    || (vatTable.getTaxFreeAmount() != taxFreeAmount))) {
                // Any of the five declared totals that differs from the table computed from the
                // items throws error 18. For example, basicVatAmount 200 while the items produce
                // 190 fails, even if the other four match.
                throw new EKasaException(18L);
            }
            // Only VAT payers get the breakdown and its separator; non-payers go straight to the
            // customer block.
            if (configuration.getConfigurationInfo().identityData.isPlatcaDph()) {
                // vytlačí rozpis jednotlivých základov a sadzieb DPH
                idx = vatTable.print(printer, configuration, baos, idx, false);
                baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                idx += 1;
                ReceiptData.PrintHelper.printBlankLine(printer, baos, idx, false);
            }
            // vytlačí informácie o zákazníkovi (ak existujú)
            if (customer != null) {
                // The customer block is printed only when a customer is attached, and it advances
                // the row index itself.
                idx = customer.print(printer, configuration, baos, idx, false);
            }
            // vytlačí položky z finalTexts
            for (i = 0; i < finalTexts.size(); i++) {
                MessageItemInterfaceParagon finalText = finalTexts.get(i);
                idx = finalText.print(printer, configuration, baos, idx, s_retail, false, MessageItemInterface.SECTION_TYPE.FINAL_TEXT);
            }

            // vytlačí riadok identifikácie pokladne a sériové číslo zariadenia
            sb.setLength(0);
            // Register row: the cash register code from the organization unit, formatted to width
            // 18, and the tpg argument as the serial number, formatted to width 12. Both are
            // printed as the two parts of one labelled row.
            sb.append(Localization.getString("paragon.dkp"));
            sb.append(Localization.getString(":"));
            sb.append(Printer.formatString(data.getOrganizationUnit().getCashRegisterCode(), 18, true));
            StringBuilder lSb = new StringBuilder();
            lSb.append(Localization.getString("paragon.sn"));
            lSb.append(Localization.getString(":"));
            lSb.append(Printer.formatString(tpg, 12, true));
            idx = ReceiptData.PrintHelper.printLabeledRow(charPerRow, configuration, false, printer, baos, idx, true, new String[]{sb.toString(), lSb.toString()});
            // vytlačí dátum a čas prijatia na server
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            sb.setLength(0);
            // Left part of the last row: createDate in day.month.year hours:minutes:seconds form,
            // formatted to width 20.
            sb.append(Printer.formatString(format.format(createDate), 20, true));
            lSb.setLength(0);
            // Right part: the number label formatted to width 3, a colon, createDate as year and
            // month, a slash, and the receipt number padded to five digits. Receipt 42 therefore
            // ends in /00042, and a number above 99999 prints all of its digits.
            lSb.append(Printer.formatString(Localization.getString("paragon.number"), 3, false));
            lSb.append(":");
            format = new SimpleDateFormat("yyyyMM");
            lSb.append(format.format(createDate));
            lSb.append("/");
            lSb.append(String.format("%05d", receiptNumber));
            idx = ReceiptData.PrintHelper.printLabeledRow(charPerRow, configuration, false, printer, baos, idx, true, new String[]{sb.toString(), lSb.toString()});
            // The footer text closes the body. The returned index lets the caller continue with
            // printQrCode at the right row.
            idx = ReceiptData.PrintHelper.printFooter(printer, configuration, baos, idx, false, additionalFooter);
            return idx;
        } catch (IOException e) {
            throw new EKasaException(13L);
        }
    }

    /**
     * Delegates the QR block to ReceiptData.PrintHelper with the given uid, pkp, okp and qrCode
     * strings and returns the advanced row index.
     */
    @Override
    public final int printQrCode(AbstractPrinter printer, Configuration configuration, ByteArrayOutputStream baos, int idx,
            String uid, String pkp, String okp, String qrCode) throws EKasaException {
        idx = ReceiptData.PrintHelper.printQrCodeBlock(printer, configuration, baos, idx, false, uid, pkp, okp, qrCode);
        return idx;
    }

    @Override
    public final void printLogoFooter(AbstractPrinter printer, ByteArrayOutputStream baos) throws EKasaException {
        try {
            // A non-positive index means no footer logo, and nothing is written. Otherwise the
            // stored image bytes go to baos, and an IOException becomes error 13.
            if (logoFooter <= 0) {
                return;
            }
            baos.write(printer.printNvImage(logoFooter));
        } catch (IOException e) {
            throw new EKasaException(13L);
        }
    }

    @Override
    public final boolean hasEmail() {
        // Any non-null email counts as present; the value is not checked here.
        if (email == null) {
            return false;
        }
        return true;
    }

    @Override
    public String getElectronicReceipt() {
        return null;
    }

    /**
     * Rebuilds per-VAT-level totals from the items. Sales add their price, and every other
     * recognised kind adds its negated price. VAT payers get a ReceiptVatTable and non-payers a
     * ReceiptVatTableNeplatca, both given the retail flag. Lines of other classes are skipped.
     * print uses the result for the consistency check and the breakdown.
     */
    public final ReceiptVatTable buildVatTable(Configuration configuration) throws EKasaException {
        // vytvorí tabuľku súčtov z jednotlivých položiek
        ConfigurationInfo configInfo = configuration.getConfigurationInfo();
        IdentityData identData = configInfo.identityData;
        ReceiptVatTable vatTable;
        if (identData.isPlatcaDph()) {
            vatTable = new ReceiptVatTable(configuration, retail);
        } else {
            vatTable = new ReceiptVatTableNeplatca(configuration, retail);
        }
        for (int i = 0; i < items.size(); i++) {
            MessageItemInterfaceParagon item = items.get(i);
            if (item instanceof ReceiptItemSale) {
                // položka predaja
                ReceiptItemSale itemSale = (ReceiptItemSale) item;
                vatTable.addAmount(itemSale.getVat(), itemSale.getPrice());
            } else if (item instanceof ReceiptItemContainerReturn) {
                // položka vratky obalu
                ReceiptItemContainerReturn container = (ReceiptItemContainerReturn) item;
                vatTable.addAmount(container.getVat(), -container.getPrice());
            } else if (item instanceof ReceiptItemDepositReturn) {
                // položka vratky zálohy
                ReceiptItemDepositReturn deposit = (ReceiptItemDepositReturn) item;
                vatTable.addAmount(deposit.getVat(), -deposit.getPrice());
            } else if (item instanceof ReceiptItemDiscount) {
                // položka zľava
                ReceiptItemDiscount discount = (ReceiptItemDiscount) item;
                // A discount adds its negated price, so a negative-priced discount increases the
                // total for its VAT level.
                vatTable.addAmount(discount.getVat(), -discount.getPrice());
            } else if (item instanceof ReceiptItemReturn) {
                // položka vrátka
                ReceiptItemReturn itemReturn = (ReceiptItemReturn) item;
                vatTable.addAmount(itemReturn.getVat(), -itemReturn.getPrice());
            } else if (item instanceof ReceiptItemCorrect) {
                // položka opravy
                ReceiptItemCorrect itemCorrect = (ReceiptItemCorrect) item;
                vatTable.addAmount(itemCorrect.getVat(), -itemCorrect.getPrice());
            } else if (item instanceof ReceiptItemVoucher) {
                // položka JUP
                vatTable.setJUP(true);
                // The table has already been flagged as containing a voucher before the amount is
                // applied.
                ReceiptItemVoucher itemVoucher = (ReceiptItemVoucher) item;
                // urči, o koľko je možné znížiť sumu v tabuľke DPH
                long remainAmount = vatTable.getRemainingAmount(itemVoucher.getVat());
                // A voucher may reduce only what remains for its VAT level. With 500 remaining, a
                // voucher of 800 subtracts 500 and a voucher of 300 subtracts 300. Because addItem
                // keeps vouchers last, the remaining amounts already include every other line when
                // this runs.
                if (itemVoucher.getPrice() > remainAmount) {
                    // zníži pre danú sadzbu o remaining
                    vatTable.addAmount(itemVoucher.getVat(), -remainAmount);
                } else {
                    // zníži pre danú sadzbu o price
                    vatTable.addAmount(itemVoucher.getVat(), -itemVoucher.getPrice());
                }
            }
        }
        return vatTable;
    }

    /**
     * Defaults to true. isAutoCutter reports it to the caller that finishes the print job.
     */
    public void setAutoCutter(boolean autoCutter) {
        this.autoCutter = autoCutter;
    }

    @Override
    public final boolean isAutoCutter() {
        return autoCutter;
    }

    /**
     * Rebuilds the receipt from ReceiptData: dates, declared totals, customer, paragon and receipt
     * numbers, then one item per recognised entry, each added through addItem. Items are appended
     * to whatever the list already holds. Long.parseLong and the BigDecimal constructors throw
     * NumberFormatException on malformed text, and that exception propagates to the caller.
     */
    public final void loadFrom(ReceiptData data, Configuration configuration) throws Exception {
        setIssueDate(ReceiptUtils.parseDate(data.issueDate));
        setBasicVatAmount(ReceiptUtils.parseScaled(data.basicVatAmount, 100));
        setCreateDate(ReceiptUtils.parseDate(data.createDate));
        // A customer is created only when both type and id are non-empty and the type is DIC, ICO,
        // IC_DPH or INE. In every other case the customer field keeps its previous value.
        if ((data.customerType != null) && (!data.customerType.equals("")) && (data.customerId != null) && (!data.customerId.equals(""))) {
            switch (data.customerType) {
                case "DIC":
                    setCustomer(Customer.getInstance(CUSTOMER_TYPE.DIC, data.customerId));
                    break;
                case "ICO":
                    setCustomer(Customer.getInstance(CUSTOMER_TYPE.ICO, data.customerId));
                    break;
                case "IC_DPH":
                    setCustomer(Customer.getInstance(CUSTOMER_TYPE.IC_DPH, data.customerId));
                    break;
                case "INE":
                    setCustomer(Customer.getInstance(CUSTOMER_TYPE.INE, data.customerId));
                    break;
                default:
                    break;
            }
        }
        // A missing or empty paragon number clears the field to null rather than leaving the old
        // value.
        Long newParagonValue = null;
        if ((data.paragonNumber != null) && (!data.paragonNumber.equals(""))) {
            newParagonValue = Long.parseLong(data.paragonNumber);
        }
        setParagonNumber(newParagonValue);
        setReceiptNumber(ReceiptUtils.parseScaled(data.receiptNumber, 1));
        setReducedVatAmount(ReceiptUtils.parseScaled(data.reducedVatAmount, 100));
        setTaxBaseBasic(ReceiptUtils.parseScaled(data.taxBaseBasic, 100));
        setTaxBaseReduced(ReceiptUtils.parseScaled(data.taxBaseReduced, 100));
        setTaxFreeAmount(ReceiptUtils.parseScaled(data.taxFreeAmount, 100));

        // Entries are matched on their type code, and an entry with any other code is skipped
        // without error. A null type makes the equals call throw NullPointerException.
        for (ReceiptData.Item item : data.items) {
            if (item.type.equals("K")) {
                String s_name = item.name;
                BigDecimal s_quantity = new BigDecimal(item.quantity);
                String unit = "";
                BigDecimal price = new BigDecimal(item.price);
                // Sales keep the sign of the stored price, which is the line total; the unit price
                // below is derived from it.
                long sellPrice = ReceiptUtils.parseScaled(item.price, 100);
                // Unit price is line price divided by quantity, rounded half-up to 5 decimals with
                // trailing zeros stripped. For example 10.00 over 3 gives 3.33333, and 10.00 over
                // 4 gives 2.5. A zero quantity makes divide throw ArithmeticException.
                BigDecimal s_unitPrice = price.divide(s_quantity, 5, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                if (s_unitPrice.scale() > 5) {
                    s_unitPrice.setScale(5, BigDecimal.ROUND_HALF_UP);
                }
                // The VAT text is cut to its integer part before lookup, so 20.00 and 20.99 both
                // become 20. parseVatLevel then resolves that rate against the configuration.
                VAT_LEVEL s_vatLevel = ReceiptUtils.parseVatLevel(new BigDecimal(item.vat).intValue(), configuration);
                SPECIAL_REGULATION s_special = SPECIAL_REGULATION.NONE;
                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "CK":
                            s_special = SPECIAL_REGULATION.CK;
                            break;
                        case "OOD":
                            s_special = SPECIAL_REGULATION.OOD;
                            break;
                        case "PDP":
                            s_special = SPECIAL_REGULATION.PDP;
                            break;
                        case "PT":
                            s_special = SPECIAL_REGULATION.PT;
                            break;
                        case "UD":
                            s_special = SPECIAL_REGULATION.UD;
                            break;
                        case "ZPS":
                            s_special = SPECIAL_REGULATION.ZPS;
                            break;
                        default:
                            break;
                    }
                }
                // A seller is created only when both id and type are present and the type is DIC
                // or IC_DPH; any other type leaves the line without a seller.
                Seller seller = null;
                if ((item.sellerId != null) && (item.sellerType != null)) {
                    switch (item.sellerType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                        default:
                            break;
                    }
                }
                // The unit is passed as empty text and sellPrice as the line total in hundredths,
                // so 12.50 becomes 1250.
                ReceiptItemSale polozka = ReceiptItemSale.getInstance(s_name, s_unitPrice, s_quantity, unit, sellPrice, s_vatLevel, seller, s_special);
                addItem(polozka);
            } else if (item.type.equals("VO")) {
                String s_name = item.name;
                BigDecimal s_quantity = new BigDecimal(item.quantity);
                String unit = "";
                // Container returns are serialised negated, so the absolute value restores the
                // positive stored price; -2.50 becomes 2.50 and a sellPrice of 250.
                BigDecimal price = new BigDecimal(item.price).abs();
                long sellPrice = ReceiptUtils.parseScaled(price.toString(), 100);
                BigDecimal s_unitPrice = price.divide(s_quantity, 5, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                if (s_unitPrice.scale() > 5) {
                    s_unitPrice.setScale(5, BigDecimal.ROUND_HALF_UP);
                }
                VAT_LEVEL s_vatLevel = ReceiptUtils.parseVatLevel(new BigDecimal(item.vat).intValue(), configuration);
                SPECIAL_REGULATION s_special = SPECIAL_REGULATION.NONE;
                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "CK":
                            s_special = SPECIAL_REGULATION.CK;
                            break;
                        case "OOD":
                            s_special = SPECIAL_REGULATION.OOD;
                            break;
                        case "PDP":
                            s_special = SPECIAL_REGULATION.PDP;
                            break;
                        case "PT":
                            s_special = SPECIAL_REGULATION.PT;
                            break;
                        case "UD":
                            s_special = SPECIAL_REGULATION.UD;
                            break;
                        case "ZPS":
                            s_special = SPECIAL_REGULATION.ZPS;
                            break;
                        default:
                            break;
                    }
                }
                Seller seller = null;
                if ((item.sellerId != null) && (item.sellerType != null)) {
                    switch (item.sellerType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                        default:
                            break;
                    }
                }
                ReceiptItemContainerReturn polozka = ReceiptItemContainerReturn.getInstance(s_name, s_unitPrice, s_quantity, unit, sellPrice, s_vatLevel, seller, s_special);
                addItem(polozka);
            } else if (item.type.equals("V")) {
                String s_name = item.name;
                BigDecimal s_quantity = new BigDecimal(item.quantity);
                String unit = "";
                // As with container returns, the absolute value undoes the negation applied when
                // the return was serialised.
                BigDecimal price = new BigDecimal(item.price).abs();
                long sellPrice = ReceiptUtils.parseScaled(price.toString(), 100);
                BigDecimal s_unitPrice = price.divide(s_quantity, 5, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                if (s_unitPrice.scale() > 5) {
                    s_unitPrice.setScale(5, BigDecimal.ROUND_HALF_UP);
                }
                VAT_LEVEL s_vatLevel = ReceiptUtils.parseVatLevel(new BigDecimal(item.vat).intValue(), configuration);
                SPECIAL_REGULATION s_special = SPECIAL_REGULATION.NONE;
                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "CK":
                            s_special = SPECIAL_REGULATION.CK;
                            break;
                        case "OOD":
                            s_special = SPECIAL_REGULATION.OOD;
                            break;
                        case "PDP":
                            s_special = SPECIAL_REGULATION.PDP;
                            break;
                        case "PT":
                            s_special = SPECIAL_REGULATION.PT;
                            break;
                        case "UD":
                            s_special = SPECIAL_REGULATION.UD;
                            break;
                        case "ZPS":
                            s_special = SPECIAL_REGULATION.ZPS;
                            break;
                        default:
                            break;
                    }
                }
                Seller seller = null;
                if ((item.sellerId != null) && (item.sellerType != null)) {
                    switch (item.sellerType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                        default:
                            break;
                    }
                }
                String s_referenceId = item.referenceId;
                // The reference to the original receipt is carried over unchanged from
                // referenceId.
                ReceiptItemReturn polozka = ReceiptItemReturn.getInstance(s_name, s_unitPrice, s_quantity, unit, sellPrice, s_vatLevel, s_referenceId, seller, s_special);
                addItem(polozka);
            } else if (item.type.equals("O")) {
                String s_name = item.name;
                BigDecimal s_quantity = new BigDecimal(item.quantity);
                String unit = "";
                // Corrections are serialised negated like returns, so the absolute value restores
                // the stored price.
                BigDecimal price = new BigDecimal(item.price).abs();
                long sellPrice = ReceiptUtils.parseScaled(price.toString(), 100);
                BigDecimal s_unitPrice = price.divide(s_quantity, 5, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                if (s_unitPrice.scale() > 5) {
                    s_unitPrice.setScale(5, BigDecimal.ROUND_HALF_UP);
                }
                VAT_LEVEL s_vatLevel = ReceiptUtils.parseVatLevel(new BigDecimal(item.vat).intValue(), configuration);
                SPECIAL_REGULATION s_special = SPECIAL_REGULATION.NONE;
                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "CK":
                            s_special = SPECIAL_REGULATION.CK;
                            break;
                        case "OOD":
                            s_special = SPECIAL_REGULATION.OOD;
                            break;
                        case "PDP":
                            s_special = SPECIAL_REGULATION.PDP;
                            break;
                        case "PT":
                            s_special = SPECIAL_REGULATION.PT;
                            break;
                        case "UD":
                            s_special = SPECIAL_REGULATION.UD;
                            break;
                        case "ZPS":
                            s_special = SPECIAL_REGULATION.ZPS;
                            break;
                        default:
                            break;
                    }
                }
                Seller seller = null;
                if ((item.sellerId != null) && (item.sellerType != null)) {
                    switch (item.sellerType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                        default:
                            break;
                    }
                }
                String s_referenceId = item.referenceId;
                // Corrections keep their referenced receipt id, just as returns do.
                ReceiptItemCorrect polozka = ReceiptItemCorrect.getInstance(s_name, s_unitPrice, s_quantity, unit, sellPrice, s_vatLevel, s_referenceId, seller, s_special);
                addItem(polozka);
            } else if (item.type.equals("Z")) {
                String s_name = item.name;
                BigDecimal s_quantity = new BigDecimal(item.quantity);
                BigDecimal price = new BigDecimal(item.price).negate();
                // Discounts are serialised with the negated price, so negating the parsed value
                // restores the stored sign; "-3.00" gives 300. Discounts are created without a
                // unit price or unit.
                long sellPrice = -ReceiptUtils.parseScaled(item.price, 100);
                VAT_LEVEL s_vatLevel = ReceiptUtils.parseVatLevel(new BigDecimal(item.vat).intValue(), configuration);
                SPECIAL_REGULATION s_special = SPECIAL_REGULATION.NONE;
                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "CK":
                            s_special = SPECIAL_REGULATION.CK;
                            break;
                        case "OOD":
                            s_special = SPECIAL_REGULATION.OOD;
                            break;
                        case "PDP":
                            s_special = SPECIAL_REGULATION.PDP;
                            break;
                        case "PT":
                            s_special = SPECIAL_REGULATION.PT;
                            break;
                        case "UD":
                            s_special = SPECIAL_REGULATION.UD;
                            break;
                        case "ZPS":
                            s_special = SPECIAL_REGULATION.ZPS;
                            break;
                        default:
                            break;
                    }
                }
                Seller seller = null;
                if ((item.sellerId != null) && (item.sellerType != null)) {
                    switch (item.sellerType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                        default:
                            break;
                    }
                }
                ReceiptItemDiscount polozka = ReceiptItemDiscount.getInstance(s_name, s_quantity, sellPrice, s_vatLevel, seller, s_special);
                addItem(polozka);
            } else if (item.type.equals("OZ")) {
                String s_name = item.name;
                BigDecimal s_quantity = new BigDecimal(item.quantity);
                String unit = "";
                // Deposit returns are serialised negated, so the absolute value restores the
                // stored positive price before the unit price is derived.
                BigDecimal price = new BigDecimal(item.price).abs();
                long sellPrice = ReceiptUtils.parseScaled(price.toString(), 100);
                BigDecimal s_unitPrice = price.divide(s_quantity, 5, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                if (s_unitPrice.scale() > 5) {
                    s_unitPrice.setScale(5, BigDecimal.ROUND_HALF_UP);
                }
                VAT_LEVEL s_vatLevel = ReceiptUtils.parseVatLevel(new BigDecimal(item.vat).intValue(), configuration);
                SPECIAL_REGULATION s_special = SPECIAL_REGULATION.NONE;
                if (item.specialRegulation != null) {
                    switch (item.specialRegulation) {
                        case "CK":
                            s_special = SPECIAL_REGULATION.CK;
                            break;
                        case "OOD":
                            s_special = SPECIAL_REGULATION.OOD;
                            break;
                        case "PDP":
                            s_special = SPECIAL_REGULATION.PDP;
                            break;
                        case "PT":
                            s_special = SPECIAL_REGULATION.PT;
                            break;
                        case "UD":
                            s_special = SPECIAL_REGULATION.UD;
                            break;
                        case "ZPS":
                            s_special = SPECIAL_REGULATION.ZPS;
                            break;
                        default:
                            break;
                    }
                }
                Seller seller = null;
                if ((item.sellerId != null) && (item.sellerType != null)) {
                    switch (item.sellerType) {
                        case "DIC":
                            seller = Seller.getInstance(SELLER_TYPE.DIC, item.sellerId);
                            break;
                        case "IC_DPH":
                            seller = Seller.getInstance(SELLER_TYPE.IC_DPH, item.sellerId);
                            break;
                        default:
                            break;
                    }
                }
                ReceiptItemDepositReturn polozka = ReceiptItemDepositReturn.getInstance(s_name, s_unitPrice, s_quantity, unit, sellPrice, s_vatLevel, seller, s_special);
                addItem(polozka);
            } else if (item.type.equals("VP")) {
                String s_name = item.name;
                BigDecimal s_quantity = new BigDecimal(item.quantity);
                BigDecimal price = new BigDecimal(item.price);
                // The stored voucher price is negative, so it is negated back to the positive amount.
                long sellPrice = -ReceiptUtils.parseScaled(item.price, 100);
                VAT_LEVEL s_vatLevel = ReceiptUtils.parseVatLevel(new BigDecimal(item.vat).intValue(), configuration);
                // addItem throws error 5 when the data puts a voucher first or places any other
                // line after a voucher, so loading follows the same ordering rule as building by
                // hand.
                String voucherNumber = item.voucherNumber;
                ReceiptItemVoucher polozka = ReceiptItemVoucher.getInstance(s_name, s_quantity, sellPrice, s_vatLevel, voucherNumber);
                addItem(polozka);
            }
        }
    }

    /**
     * Checks dates, content, each item, the paragon number, the customer and the declared totals,
     * and throws EKasaException with the matching code at the first failure. Nothing is modified.
     */
    @Override
    public final void validate(Settings configuration) throws EKasaException {
        // kontrola dátumu vytvorenia - počiatočné datum
        if (createDate.before(Constants.MIN_DATE)) {
            // Error 47 is thrown for a createDate earlier than Constants.MIN_DATE; print applies
            // the same check.
            throw new EKasaException(47L);
        }
        // kontrola dátumu vystavenia - počiatočné datum
        if (issueDate.before(Constants.MIN_DATE)) {
            throw new EKasaException(47L);
        }
        // kontola, či paragón obsahuje nejaky fiskalny zaznam.
        boolean containFiscalItem = false;
        // At least one of the seven receipt item classes must be present. A list holding only
        // other lines, or no lines at all, throws error 50.
        for (MessageItemInterfaceParagon polozka : items) {
            if ((polozka instanceof ReceiptItemContainerReturn)
                    || (polozka instanceof ReceiptItemCorrect)
                    || (polozka instanceof ReceiptItemDepositReturn)
                    || (polozka instanceof ReceiptItemDiscount)
                    || (polozka instanceof ReceiptItemReturn)
                    || (polozka instanceof ReceiptItemSale)
                    || (polozka instanceof ReceiptItemVoucher)) {
                containFiscalItem = true;
                break;
            }
        }
        if (!containFiscalItem) {
            throw new EKasaException(50L);
        }
        // overenie platnosti jednotlivých položiek
        for (MessageItemInterfaceParagon item : items) {
            // Each item validates itself against the same Settings, and the first failing item
            // stops the loop with its own exception.
            item.validate(configuration);
        }
        // kontrola paragon number
        if ((paragonNumber != null) && (paragonNumber < 1)) {
            // Null is allowed, but a set paragon number of 0 or below throws error 52.
            throw new EKasaException(52L);
        }
        if (customer != null) {
            customer.validate();
        }
        // Each declared total must lie within plus or minus 1,000,000,000 inclusive, which is
        // 10,000,000.00 at two decimals. For example, 1000000001 throws error 52, while exactly
        // 1000000000 passes.
        if ((basicVatAmount < -1000000000) || (basicVatAmount > 1000000000)) {
            throw new EKasaException(52L);
        }
        if ((reducedVatAmount < -1000000000) || (reducedVatAmount > 1000000000)) {
            throw new EKasaException(52L);
        }
        if ((taxBaseBasic < -1000000000) || (taxBaseBasic > 1000000000)) {
            throw new EKasaException(52L);
        }
        if ((taxBaseReduced < -1000000000) || (taxBaseReduced > 1000000000)) {
            throw new EKasaException(52L);
        }
        if ((taxFreeAmount < -1000000000) || (taxFreeAmount > 1000000000)) {
            throw new EKasaException(52L);
        }
    }

    /**
     * Serialises the receipt to ReceiptData using the codes that loadFrom reads: K for a sale, VO
     * for a container return, OZ for a deposit return, Z for a discount, V for a return, O for a
     * correction and VP for a voucher. Every kind except sales has its price negated, and
     * non-payers get a zero VAT text on every line.
     */
    @Override
    public final ReceiptDocument toDocument(Configuration configuration) {
        ConfigurationInfo configInfo = configuration.getConfigurationInfo();
        // The identity data is read without a null check here, unlike print, which throws error 28
        // when it is missing.
        boolean isPlatca = configInfo.identityData.isPlatcaDph();
        ReceiptData data = new ReceiptData();
        data.amount = ReceiptUtils.formatAmount(getAmount(), 2);
        data.createDate = ReceiptUtils.formatDate(getCreateDate());
        data.receiptNumber = "" + receiptNumber;
        data.issueDate = ReceiptUtils.formatDate(getIssueDate());
        data.receiptType = RECEIPT_TYPE;
        if (customer != null) {
            data.customerId = customer.getCustomerId();
            data.customerType = customer.getCustomerType().name();
        }
        data.additionalFooter = ReceiptUtils.formatBoolean(hasParagonNumber());
        if (hasParagonNumber()) {
            data.paragonNumber = "" + paragonNumber;
        }
        data.basicVatAmount = ReceiptUtils.formatAmount(getBasicVatAmount(), 2);
        data.reducedVatAmount = ReceiptUtils.formatAmount(reducedVatAmount, 2);
        data.taxBaseBasic = ReceiptUtils.formatAmount(taxBaseBasic, 2);
        data.taxBaseReduced = ReceiptUtils.formatAmount(taxBaseReduced, 2);
        data.taxFreeAmount = ReceiptUtils.formatAmount(taxFreeAmount, 2);
        int i = 0;
        List<ReceiptData.Item> polozkyIS = new ArrayList<ReceiptData.Item>();
        // Lines that are not one of the seven item kinds, such as print or barcode entries in the
        // item list, produce no Item.
        while (i < items.size()) {
            MessageItemInterfaceParagon item = items.get(i);
            if (item instanceof ReceiptItemSale) {
                ReceiptItemSale polozka = (ReceiptItemSale) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                polozkaIS.type = "K";
                polozkaIS.name = polozka.getName();
                polozkaIS.price = ReceiptUtils.formatAmount(polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                if (polozka.getSeller() != null) {
                    polozkaIS.sellerId = polozka.getSeller().getSellerId();
                    polozkaIS.sellerType = polozka.getSeller().getSellerType().name();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    polozkaIS.specialRegulation = polozka.getSpecialRegulation().name();
                }
                polozkyIS.add(polozkaIS);
            } else if (item instanceof ReceiptItemContainerReturn) {
                ReceiptItemContainerReturn polozka = (ReceiptItemContainerReturn) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                polozkaIS.type = "VO";
                polozkaIS.name = polozka.getName();
                // The negated price is what loadFrom later turns back into a positive value with
                // abs.
                polozkaIS.price = ReceiptUtils.formatAmount(-polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                if (polozka.getSeller() != null) {
                    polozkaIS.sellerId = polozka.getSeller().getSellerId();
                    polozkaIS.sellerType = polozka.getSeller().getSellerType().name();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    polozkaIS.specialRegulation = polozka.getSpecialRegulation().name();
                }
                polozkyIS.add(polozkaIS);
            } else if (item instanceof ReceiptItemDepositReturn) {
                ReceiptItemDepositReturn polozka = (ReceiptItemDepositReturn) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                polozkaIS.type = "OZ";
                polozkaIS.name = polozka.getName();
                polozkaIS.price = ReceiptUtils.formatAmount(-polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                if (polozka.getSeller() != null) {
                    polozkaIS.sellerId = polozka.getSeller().getSellerId();
                    polozkaIS.sellerType = polozka.getSeller().getSellerType().name();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    polozkaIS.specialRegulation = polozka.getSpecialRegulation().name();
                }
                polozkyIS.add(polozkaIS);
            } else if (item instanceof ReceiptItemDiscount) {
                ReceiptItemDiscount polozka = (ReceiptItemDiscount) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                // A negative discount price is written as K with a positive value, so loadFrom
                // reads it back as a ReceiptItemSale rather than a ReceiptItemDiscount.
                // Non-negative discounts are written as Z and come back as discounts.
                if (polozka.getPrice() < 0) {
                    polozkaIS.type = "K";
                } else {
                    polozkaIS.type = "Z";
                }
                polozkaIS.name = polozka.getName();
                polozkaIS.price = ReceiptUtils.formatAmount(-polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                if (polozka.getSeller() != null) {
                    polozkaIS.sellerType = polozka.getSeller().getSellerType().name();
                    polozkaIS.sellerId = polozka.getSeller().getSellerId();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    polozkaIS.specialRegulation = polozka.getSpecialRegulation().name();
                }
                polozkyIS.add(polozkaIS);
            } else if (item instanceof ReceiptItemReturn) {
                ReceiptItemReturn polozka = (ReceiptItemReturn) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                polozkaIS.type = "V";
                polozkaIS.name = polozka.getName();
                polozkaIS.price = ReceiptUtils.formatAmount(-polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                // referenceId links a return to the receipt it refers to, and loadFrom passes it
                // back into ReceiptItemReturn.
                polozkaIS.referenceId = polozka.getReferenceReceiptId();
                if (polozka.getSeller() != null) {
                    polozkaIS.sellerType = polozka.getSeller().getSellerType().name();
                    polozkaIS.sellerId = polozka.getSeller().getSellerId();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    polozkaIS.specialRegulation = polozka.getSpecialRegulation().name();
                }
                polozkyIS.add(polozkaIS);
            } else if (item instanceof ReceiptItemCorrect) {
                ReceiptItemCorrect polozka = (ReceiptItemCorrect) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                polozkaIS.type = "O";
                polozkaIS.name = polozka.getName();
                polozkaIS.price = ReceiptUtils.formatAmount(-polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                polozkaIS.referenceId = polozka.getReferenceReceiptId();
                if (polozka.getSeller() != null) {
                    polozkaIS.sellerType = polozka.getSeller().getSellerType().name();
                    polozkaIS.sellerId = polozka.getSeller().getSellerId();
                }
                if (polozka.getSpecialRegulation() != SPECIAL_REGULATION.NONE) {
                    polozkaIS.specialRegulation = polozka.getSpecialRegulation().name();
                }
                polozkyIS.add(polozkaIS);
            } else if (item instanceof ReceiptItemVoucher) {
                ReceiptItemVoucher polozka = (ReceiptItemVoucher) item;
                String vat;
                if (isPlatca) {
                    vat = ReceiptUtils.formatVat(configuration, polozka.getVat());
                } else {
                    vat = ReceiptUtils.formatAmount(0, 2);
                }
                ReceiptData.Item polozkaIS = data.new Item();
                polozkaIS.type = "VP";
                polozkaIS.name = polozka.getName();
                polozkaIS.price = ReceiptUtils.formatAmount(-polozka.getPrice(), 2);
                polozkaIS.quantity = ReceiptUtils.formatQuantity(polozka.getQuantity(), 4);
                polozkaIS.vat = vat;
                // The voucher number is written only for vouchers; loadFrom passes it back to
                // ReceiptItemVoucher.getInstance.
                polozkaIS.voucherNumber = polozka.getVoucherNumber();
                polozkyIS.add(polozkaIS);
            }
            i++;
        }
        data.items = polozkyIS;
        return data;
    }
}
