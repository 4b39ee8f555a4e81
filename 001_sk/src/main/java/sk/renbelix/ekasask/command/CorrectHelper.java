/*
 * Rebuilds a document that was already sent from its stored request, applies one correction picked
 * by the stored status code, and then prints the result and hands it back as a message. The
 * constructor parses the request as either an EkasaReceipt or a location registration and raises
 * sendingCount by one. It changes the fields that the status code selects and keeps the result in
 * receipt. printBody picks a print helper by the object's type and receiptType, writes that output
 * to the caller's stream and records the VAT table text. Call printBody before getVatTableText,
 * because that text stays null until a print has run. toMessage and getType read the same
 * corrected object, and getUUID reads the stored status.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import root.const_.ReceiptData;
import root.do_.Signer;
import root.for_.EkasaReceipt;
import root.for_.ReceiptXml;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.chdu.ReceiptRequest;
import sk.renbelix.ekasask.enumeration.CUSTOMER_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.printer.AbstractPrinter;

/**
 * Help class for printing correction
 * <p>
 * Pomocna trieda pre tlac korekcii
 */
public class CorrectHelper extends AbstractCommand implements EKasaServerMessageInterface, PrintInterface {

    /**
     * Set once in the constructor; getUUID reads its messageUuid, so it must not be null.
     */
    private ReceiptData correctionTransactionStatus;
    /**
     * Gives the constructor the corrected value that the status branches check or copy. No other
     * method in this class reads it afterwards.
     */
    private Correction correction;

    /**
     * Holds either an EkasaReceipt or a root.if_.LocationRegistration, depending on the branch the constructor takes. Every
     * other method dispatches on which type it is.
     */
    private Object receipt;

    /**
     * printBody sets this. PD and ND documents store their buildVatTable text here. UF, VY, VK and
     * location documents store null. When printBody returns early for an unknown receiptType, the
     * previous value stays.
     */
    private String vatTableText;

    /**
     * konstruktor pre opravu pokladnicnych dokladov
     *
     * @param correction                   objekt s korekciou po spracovani
     * @param correctionTransactionStatus objekt s udajmi ktore su korigovane
     * @throws EKasaException chyba pri vytvarani objektu
     */
    public CorrectHelper(final Correction correction,
                         final ReceiptData correctionTransactionStatus) throws EKasaException {
        // The catch at the end of this try turns every exception into the single
        // BAD_CORRECTION_PARAMETER code. That includes the EKasaExceptions thrown by the cases
        // below, date parse errors and runtime errors, so a caller can't tell which step failed.
        try {
            this.correction = correction;
            this.correctionTransactionStatus = correctionTransactionStatus;

            // The receipt branch rebuilds an EkasaReceipt from request and returns. All other statuses are
            // handled as root.if_.LocationRegistration after this block.
            if (correctionTransactionStatus.requestType == ReceiptRequest.RequestType.RECEIPT) {
                // If the stored request can't be parsed, the outer catch reports it as a bad
                // correction parameter.
                EkasaReceipt receipt = EkasaReceipt.parse(correctionTransactionStatus.request);
                // The stored send counter plus one: a counter of 42 gives 43.
                receipt.sendingCount = String.valueOf(correctionTransactionStatus.counter + 1);
                // Corrected dates must start with fourteen digits with no separators: day, month,
                // four-digit year, hour, minute, second. SimpleDateFormat is lenient by default,
                // so a field out of range rolls over instead of failing. parse(String) also
                // ignores text after the digits it has read.
                final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
                // A status that no case lists falls through this switch and changes nothing. The
                // receipt is still stored, with only sendingCount raised.
                switch (correctionTransactionStatus.status) {
                    case -116:
                    case -110:
                    case -108:
                    case -127:
                    case -128:
                    case -129:
                    case -121:
                    case -109:
                    case -122:
                        // These statuses can never be corrected on a receipt, even if the
                        // corrected value is empty.
                        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);

                    // These codes accept only an empty corrected value, where null counts the same
                    // as "". The two dates are round-tripped through ReceiptXml.parseDateTime and ReceiptXml.formatDateTime.
                    case -10:
                    case -13:
                    case -101:
                    case -999997:
                    case -111:
                    case -102:
                    case -100:
                    case -8:
                    case -2:
                    case -12:
                    case -132: {
                        // Any non-empty corrected value is rejected here. The correction only
                        // normalises data and takes no new value.
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            // Both dates are rewritten in the form that formatDateTime produces.
                            // An exception from either call ends in the outer catch.
                            receipt.issueDate = ReceiptXml.formatDateTime(ReceiptXml.parseDateTime(receipt.issueDate));
                            receipt.createDate = ReceiptXml.formatDateTime(ReceiptXml.parseDateTime(receipt.createDate));
                        } else {
                            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);
                        }
                        break;
                    }
                    // Only items whose itemType is K, VO, OZ, Z or V lose voucherNumber. Items of any other
                    // kind keep it.
                    case -131: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            // Each item is checked by calling equals on its own itemType. An item
                            // with a null itemType therefore raises an exception, and the outer
                            // catch reports it as a bad parameter.
                            for (final root.for_.EkasaReceipt.Item item : receipt.items) {
                                if (item.itemType.equals("K") || item.itemType.equals("VO") || item.itemType.equals("OZ") || item.itemType.equals("Z") || item.itemType.equals("V")) {
                                    item.voucherNumber = null;
                                }
                            }
                        } else {
                            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);
                        }
                        break;
                    }
                    // specialRegulation is cleared only on items whose vatRate parses to a non-zero amount.
                    // Zero amounts and unparsable values leave the item untouched.
                    case -130: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            for (final root.for_.EkasaReceipt.Item item : receipt.items) {
                                try {
                                    // new BigDecimal throws on null or non-numeric text, and the
                                    // empty catch swallows that. compareTo ignores scale, so
                                    // "0.00" counts as zero and keeps specialRegulation. "20" is
                                    // non-zero, so its specialRegulation is cleared.
                                    final BigDecimal amount = new BigDecimal(item.vatRate);
                                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                                        item.specialRegulation = null;
                                    }
                                } catch (Exception e) {
                                    //nothing to do
                                }
                            }
                        } else {
                            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);
                        }
                        break;
                    }
                    // Clears the paragon fields: paragon is set to the false flag and paragonNumber to
                    // null.
                    case -126: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            receipt.paragon = ReceiptXml.booleanToString(false);
                            receipt.paragonNumber = null;
                        } else {
                            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);
                        }
                        break;
                    }
                    // Unlike most branches, these two statuses accept a non-empty value. It turns
                    // paragon on and becomes paragonNumber. An empty or null value turns paragon
                    // off instead. The UF print path later reads paragonNumber with
                    // Long.parseLong, so it must be digits for that document to print.
                    case -124:
                    case -125: {
                        if (correction.getCorrectedValue() != null && !correction.getCorrectedValue().equals("")) {
                            receipt.paragon = ReceiptXml.booleanToString(true);
                            receipt.paragonNumber = correction.getCorrectedValue();
                        } else {
                            receipt.paragon = ReceiptXml.booleanToString(false);
                            receipt.paragonNumber = null;
                        }
                        break;
                    }
                    // The set of item kinds here includes VP but not V, unlike -131. Only
                    // non-empty referenceReceiptId values are nulled.
                    case -118: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            for (final root.for_.EkasaReceipt.Item item : receipt.items) {
                                if (item.itemType.equals("K") || item.itemType.equals("VO") || item.itemType.equals("OZ") || item.itemType.equals("Z") || item.itemType.equals("VP")) {
                                    if (item.referenceReceiptId != null && !item.referenceReceiptId.equals("")) {
                                        item.referenceReceiptId = null;
                                    }
                                }
                            }
                        } else {
                            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);
                        }
                        break;
                    }
                    // Each of the five VAT and tax-base totals is reset to the text "0.00". Other
                    // amounts on the receipt stay unchanged.
                    case -113: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            receipt.basicVatAmount = "0.00";
                            receipt.reducedVatAmount = "0.00";
                            receipt.taxBaseBasic = "0.00";
                            receipt.taxBaseReduced = "0.00";
                            receipt.taxFreeAmount = "0.00";
                        } else {
                            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);
                        }
                        break;
                    }
                    // customerId and customerIdType are cleared together, so the UF print path later finds
                    // no customer.
                    case -123: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            receipt.customerId = null;
                            receipt.customerIdType = null;
                        } else {
                            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);
                        }
                        break;
                    }
                    // Only an empty corrected value is accepted, and it removes the invoice
                    // number. Status -112 below writes a value into the same field instead.
                    case -115: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            receipt.invoiceNumber = null;
                        } else {
                            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);
                        }
                        break;
                    }
                    // Every item is removed, so the receipt keeps an empty item list rather than a
                    // null one.
                    case -114: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            receipt.items.clear();
                        } else {
                            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);
                        }
                        break;
                    }
                    // Accepts any corrected value, including null. It is written only into the
                    // first V or O item whose referenceReceiptId is empty.
                    case -117: {
                        for (final root.for_.EkasaReceipt.Item item : receipt.items) {
                            // Items are visited in list order, so the first empty V or O item
                            // receives the value. Given an O item and then a V item, both with
                            // empty referenceReceiptId, only the O item is changed.
                            if (item.itemType.equals("V")) {
                                if ((item.referenceReceiptId == null || item.referenceReceiptId.equals(""))) {
                                    item.referenceReceiptId = correction.getCorrectedValue();
                                    // This break leaves the for loop, not the switch, so later
                                    // matching items keep their empty referenceReceiptId.
                                    break;
                                }
                            } else if (item.itemType.equals("O")) {
                                if ((item.referenceReceiptId == null || item.referenceReceiptId.equals(""))) {
                                    item.referenceReceiptId = correction.getCorrectedValue();
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Overwrites invoiceNumber unconditionally. A null corrected value stores null.
                    case -112: {
                        receipt.invoiceNumber = correction.getCorrectedValue();
                        break;
                    }
                    case -119:
                    case -120:
                        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);
                    case -107:
                    case -105:
                    case -104: {
                        // A null or unparsable corrected value makes sdf.parse throw, and the
                        // outer catch reports it as a bad parameter. Statuses -107, -105 and -104
                        // change only createDate. Statuses -106 and -103 below change only
                        // issueDate.
                        final Date createDate = sdf.parse(correction.getCorrectedValue());
                        receipt.createDate = ReceiptXml.formatDateTime(createDate);
                        break;
                    }
                    case -106:
                    case -103: {
                        final Date issueDate = sdf.parse(correction.getCorrectedValue());
                        receipt.issueDate = ReceiptXml.formatDateTime(issueDate);
                        break;
                    }
                }
                // The return ensures a receipt request is never parsed a second time as a location
                // registration below.
                this.receipt = receipt;
                return;
            }
            // Every non-receipt status is rebuilt as root.if_.LocationRegistration. sendingCount is the
            // stored counter plus one, as for the receipt above.
            root.if_.LocationRegistration location = root.if_.LocationRegistration.parse(correctionTransactionStatus.request);
            location.sendingCount = String.valueOf(correctionTransactionStatus.counter + 1);
            final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
            // A location document can only have its createDate replaced. Every other correction is
            // either a no-op check on the value or a rejection.
            switch (correctionTransactionStatus.status) {
                case -13:
                case -101:
                case -999997:
                case -111:
                case -102:
                case -100:
                case -8:
                case -2:
                case -12:
                case -132:
                case -10: {
                    // The empty branch accepts an empty value and changes nothing, so the rebuilt
                    // document differs from the stored one only in sendingCount.
                    if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                    } else {
                        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);
                    }
                    break;
                }
                case -110:
                case -109:
                case -108: {
                    // For a location, -110, -109 and -108 replace createDate. For a receipt, the
                    // same three codes are always rejected.
                    final Date createDate = sdf.parse(correction.getCorrectedValue());
                    location.createDate = ReceiptXml.formatDateTime(createDate);
                    break;
                }
                case -131:
                case -130:
                case -129:
                case -128:
                case -127:
                case -126:
                case -125:
                case -124:
                case -123:
                case -122:
                case -121:
                case -120:
                case -119:
                case -118:
                case -117:
                case -116:
                case -115:
                case -114:
                case -106:
                case -113:
                case -112:
                case -105:
                case -104:
                // Statuses that appear in neither group fall through with no change. -107, for
                // example, changes createDate on a receipt, but on a location it leaves everything
                // except sendingCount as it was.
                case -103: {
                    throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);
                }
            }
            // The object stored here must be an EkasaReceipt or a LocationRegistration, because
            // printBody, toMessage and getType decide what to do only by its type.
            this.receipt = location;
            return;
        } catch (Exception e) {
            // The original exception is not attached, unlike the print error in printBody, which
            // keeps its cause.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CORRECTION_PARAMETER);
        }
    }

    /**
     * Both kinds of document use the same QR footer from EkasaReceipt.Info, called with a false
     * flag. The row number it returns is passed on unchanged.
     */
    @Override
    public final int printFiscalFooter(final AbstractPrinter printer,
                           final sk.renbelix.chdu.parameter.ChduContext config,
                           final ByteArrayOutputStream output,
                           final int currentRowNumber,
                           final String uid,
                           final String pkp,
                           final String okp,
                           final String qrCode) throws EKasaException {
        return EkasaReceipt.Info.printQrCode(printer, config, output, currentRowNumber, false, uid, pkp, okp, qrCode);
    }

    /**
     * Picks a print helper by document kind: PD, UF, ND, VY or VK for receipts, Location for a
     * location registration. The helper is filled from the corrected fields, and its printBody
     * result is returned as the next row number.
     */
    @Override
    public final int printBody(final String domain,
                           final AbstractPrinter printer,
                           final sk.renbelix.chdu.parameter.ChduContext cfg,
                           final long printerId,
                           final ByteArrayOutputStream output,
                           final int currentRowNumber) throws EKasaException {
        try {
            // Each helper prints into this buffer first, and the bytes are copied to output only
            // after its printBody returns. Partial bytes from a failed attempt never reach the
            // caller's stream. The reset before each use also clears anything left from a failed
            // first attempt before a retry.
            final ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
            int currentRow;

            if (this.receipt instanceof EkasaReceipt) {
                EkasaReceipt receipt = (EkasaReceipt) this.receipt;
                // A null receiptType makes equals throw. The generic catch at the end reports that
                // as a print error.
                if (receipt.receiptType.equals("PD")) {
                    Receipt print;
                    try {
                        print = Receipt.getInstance();
                        print.fillFromDocument(receipt, cfg);

                        tempStream.reset();
                        currentRow = print.printBody(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                        output.write(tempStream.toByteArray());

                        vatTableText = print.buildVatTable(cfg).getVatTableText();
                    } catch (EKasaException e) {
                        // Only error code 18 gets a single retry, with a helper made by
                        // getInstance(false). Any other code, or a second failure, goes to the
                        // caller.
                        if (e.getErrorCode() == 18) {
                            print = Receipt.getInstance(false);
                            print.fillFromDocument(receipt, cfg);

                            tempStream.reset();
                            currentRow = print.printBody(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                            output.write(tempStream.toByteArray());

                            vatTableText = print.buildVatTable(cfg).getVatTableText();
                        } else {
                            throw e;
                        }
                    }
                } else if (receipt.receiptType.equals("UF")) {
                    // Amount and receipt number go through ReceiptXml.parseScaled with 100 and 1 as their
                    // second arguments, the same as for VY and VK.
                    final PaymentOfClaim print = PaymentOfClaim.getInstance();
                    print.setIssueDate(ReceiptXml.parseDateTime(receipt.issueDate));
                    print.setCreateDate(ReceiptXml.parseDateTime(receipt.createDate));
                    print.setReceiptNumber(ReceiptXml.parseScaled(receipt.receiptNumber, 1));
                    print.setAmount(ReceiptXml.parseScaled(receipt.amount, 100));
                    // A customer is set only when both the type and the id are non-empty, and only
                    // for the four listed types. After correction -123 clears both fields, the
                    // printed payment shows no customer. An unknown type also leaves none.
                    if (receipt.customerIdType != null && !receipt.customerIdType.equals("") && receipt.customerId != null && !receipt.customerId.equals("")) {
                        switch (receipt.customerIdType) {
                            case "IC_DPH": {
                                print.setCustomer(Customer.getInstance(CUSTOMER_TYPE.IC_DPH, receipt.customerId));
                                break;
                            }
                            case "DIC": {
                                print.setCustomer(Customer.getInstance(CUSTOMER_TYPE.DIC, receipt.customerId));
                                break;
                            }
                            case "ICO": {
                                print.setCustomer(Customer.getInstance(CUSTOMER_TYPE.ICO, receipt.customerId));
                                break;
                            }
                            case "INE": {
                                print.setCustomer(Customer.getInstance(CUSTOMER_TYPE.INE, receipt.customerId));
                                break;
                            }
                        }
                    }
                    print.setInvoiceNumber(receipt.invoiceNumber);

                    // A null or empty paragonNumber prints as no paragon. Non-numeric text makes
                    // parseLong throw, and the generic catch reports that as a print error.
                    Long paragon = null;
                    if (receipt.paragonNumber != null && !receipt.paragonNumber.equals("")) {
                        paragon = Long.parseLong(receipt.paragonNumber);
                    }
                    print.setParagonNumber(paragon);

                    tempStream.reset();
                    currentRow = print.printBody(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                    output.write(tempStream.toByteArray());
                    // Set to null so that getVatTableText can't return the VAT table of an earlier
                    // PD or ND print.
                    vatTableText = null;
                } else if (receipt.receiptType.equals("ND")) {
                    InvalidReceipt print;
                    try {
                        print = InvalidReceipt.getInstance();
                        print.loadFromReceipt(receipt, cfg);

                        tempStream.reset();
                        currentRow = print.printBody(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                        output.write(tempStream.toByteArray());

                        vatTableText = print.buildVatTable(cfg).getVatTableText();
                    } catch (EKasaException e) {
                        if (e.getErrorCode() == 18) {
                            print = InvalidReceipt.getInstance(false);
                            print.loadFromReceipt(receipt, cfg);

                            tempStream.reset();
                            currentRow = print.printBody(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                            output.write(tempStream.toByteArray());

                            vatTableText = print.buildVatTable(cfg).getVatTableText();
                        } else {
                            throw e;
                        }
                    }
                } else if (receipt.receiptType.equals("VY")) {
                    final CashOut print = CashOut.getInstance();
                    print.setIssueDate(ReceiptXml.parseDateTime(receipt.issueDate));
                    print.setCreateDate(ReceiptXml.parseDateTime(receipt.createDate));
                    print.setReceiptNumber(ReceiptXml.parseScaled(receipt.receiptNumber, 1));
                    print.setAmount(ReceiptXml.parseScaled(receipt.amount, 100));

                    tempStream.reset();
                    currentRow = print.printBody(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                    output.write(tempStream.toByteArray());
                    vatTableText = null;
                } else if (receipt.receiptType.equals("VK")) {
                    final CashIn print = CashIn.getInstance();
                    print.setIssueDate(ReceiptXml.parseDateTime(receipt.issueDate));
                    print.setCreateDate(ReceiptXml.parseDateTime(receipt.createDate));
                    print.setReceiptNumber(ReceiptXml.parseScaled(receipt.receiptNumber, 1));
                    print.setAmount(ReceiptXml.parseScaled(receipt.amount, 100));

                    tempStream.reset();
                    currentRow = print.printBody(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                    output.write(tempStream.toByteArray());
                    vatTableText = null;
                } else return currentRowNumber;
            } else if (this.receipt instanceof root.if_.LocationRegistration) {
                final root.if_.LocationRegistration location = (root.if_.LocationRegistration) this.receipt;
                final Location print = Location.getInstance();
                // The registration's GPS coordinates, address parts and free-text field are copied
                // as stored. Only createDate goes through parseDateTime.
                print.setGps(location.axisX, location.axisY);
                print.setAddress(location.streetName, location.buildingNumber, location.propertyRegistrationNumber, location.municipality, location.postalCode);
                print.setCreateDate(ReceiptXml.parseDateTime(location.createDate));
                print.setOther(location.other);

                tempStream.reset();
                currentRow = print.printBody(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                output.write(tempStream.toByteArray());
                vatTableText = null;
            } else return currentRowNumber;
            return currentRow;
        } catch (EKasaException e) {
            throw e;
        } catch (Exception e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * A correction adds no final footer, so the row position stays where the fiscal footer left
     * it.
     */
    @Override
    public final int printFinalFooter(final String domain,
                           final AbstractPrinter printer,
                           final sk.renbelix.chdu.parameter.ChduContext config,
                           final ByteArrayOutputStream output,
                           final int currentRowNumber) throws EKasaException {
        return currentRowNumber;
    }

    /**
     * Every correction document reports true here, whatever its type.
     */
    @Override
    public final boolean isAutoCutter() {
        return true;
    }

    /**
     * Reuses the message UUID of the stored transaction rather than creating a new one.
     */
    @Override
    public UUID getUUID() {
        return this.correctionTransactionStatus.messageUuid;
    }


    /**
     * Returns the same object that the constructor corrected, so the changed fields and the raised
     * sendingCount are what the caller receives. cfg is not used.
     */
    @Override
    public final Signer toMessage(final sk.renbelix.chdu.parameter.ChduContext cfg) {
        if (receipt instanceof EkasaReceipt) {
            return (EkasaReceipt) receipt;
        } else if (receipt instanceof root.if_.LocationRegistration) {
            return (root.if_.LocationRegistration) receipt;
        } else {
            return null;
        }
    }

    /**
     * For a receipt, returns the receiptType it was stored with, such as PD or UF. The constructor
     * never changes that field.
     */
    @Override
    public String getType() {
        // A root.if_.LocationRegistration has no receiptType, so documents built from it report a null type.
        if (receipt instanceof EkasaReceipt) {
            EkasaReceipt receipt = (EkasaReceipt) this.receipt;
            return receipt.receiptType;
        } else {
            return null;
        }
    }

    /**
     * Returns the ReceiptData given to the constructor, not a copy, so its counter still holds the
     * value from before the increment.
     */
    public ReceiptData getCorrectionTransactionStatus() {
        return correctionTransactionStatus;
    }

    /**
     * metoda vracia tlacovu tabulku DPH z poslednej tlace dokladu
     *
     * @return String s tlacovou tabulkou, inak null
     */
    public String getVatTableText() {
        // Null until printBody has run, and also null after a UF, VY, VK or location print.
        return vatTableText;
    }

    /**
     * Configuration is ignored, because everything this object prints comes from the stored
     * request and the correction.
     */
    @Override
    public final void configure(final PPEKKConfiguration config) throws EKasaException {
    }
}
