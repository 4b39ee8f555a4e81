package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import root.const_.new_;
import root.do_.try_;
import root.for_.do_;
import root.for_.if_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.chdu.goto_;
import sk.renbelix.ekasask.enumeration.CUSTOMER_TYPE;
import sk.renbelix.ekasask.int_;
import sk.renbelix.ekasask.printer.AbstractPrinter;

/**
 * Help class for printing correction
 * <p>
 * Pomocna trieda pre tlac korekcii
 */
public class CorrectHelper extends AbstractCommand implements EKasaServerMessageInterface, PrintInterface {

    /**
     * Set once in the constructor; getUUID reads its for__3, so it must not be null.
     */
    private new_ correctionTransactionStatus;
    private Correction correction;

    /**
     * Holds either a do_ or a root.if_.do_, depending on the branch the constructor takes. Every
     * other method dispatches on which type it is.
     */
    private Object receipt;

    /**
     * Refreshed only by PD and ND prints and cleared by the other print paths. A print that
     * returns early leaves the previous value in place.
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
                         final new_ correctionTransactionStatus) throws EKasaException {
        // Every failure in this block, including a parse error or an EKasaException thrown below,
        // is rethrown as EKasaException(48).
        try {
            this.correction = correction;
            this.correctionTransactionStatus = correctionTransactionStatus;

            // The receipt branch rebuilds a do_ from void__2 and returns. All other statuses are
            // handled as root.if_.do_ after this block.
            if (correctionTransactionStatus.if__3 == goto_.do_.RECEIPT) {
                do_ receipt = do_.do__5(correctionTransactionStatus.void__2);
                // This is string concatenation, not addition: a break_ of "42" gives "421", not
                // 43.
                receipt.float_ = correctionTransactionStatus.break_ + "" + 1;
                // The pattern takes 14 digits: day, month, four-digit year, hour, minute, second.
                // Input in any other layout makes parse throw, which ends up as error 48.
                final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
                // Codes not listed here leave the rebuilt receipt unchanged. A supplied corrected
                // value is then ignored.
                switch (correctionTransactionStatus.new__2) {
                    // These codes can never be corrected on a receipt, whatever value is supplied.
                    case -116:
                    case -110:
                    case -108:
                    case -127:
                    case -128:
                    case -129:
                    case -121:
                    case -109:
                    case -122:
                        throw new EKasaException(48);

                    // These codes accept only an empty corrected value, where null counts the same
                    // as "". The two dates are round-tripped through if_.do__9 and if_.do__7.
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
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            receipt.if__3 = if_.do__7(if_.do__9(receipt.if__3));
                            receipt.for__3 = if_.do__7(if_.do__9(receipt.for__3));
                        } else {
                            throw new EKasaException(48);
                        }
                        break;
                    }
                    // Only items whose do__4 is K, VO, OZ, Z or V lose else__2. Items of any other
                    // kind keep it.
                    case -131: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            for (final root.for_.do_.do__2 item : receipt.super_) {
                                if (item.do__4.equals("K") || item.do__4.equals("VO") || item.do__4.equals("OZ") || item.do__4.equals("Z") || item.do__4.equals("V")) {
                                    item.else__2 = null;
                                }
                            }
                        } else {
                            throw new EKasaException(48);
                        }
                        break;
                    }
                    // byte__2 is cleared only on items whose try__2 parses to a non-zero amount.
                    // Zero amounts and unparsable values leave the item untouched.
                    case -130: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            for (final root.for_.do_.do__2 item : receipt.super_) {
                                try {
                                    final BigDecimal amount = new BigDecimal(item.try__2);
                                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                                        item.byte__2 = null;
                                    }
                                } catch (Exception e) {
                                    //nothing to do
                                }
                            }
                        } else {
                            throw new EKasaException(48);
                        }
                        break;
                    }
                    // Clears the paragon fields: this__2 is set to the false flag and try__2 to
                    // null.
                    case -126: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            receipt.this__2 = if_.do__10(false);
                            receipt.try__2 = null;
                        } else {
                            throw new EKasaException(48);
                        }
                        break;
                    }
                    // Both codes accept either form: a non-empty value sets the paragon fields,
                    // and an empty one clears them as in -126.
                    case -124:
                    case -125: {
                        if (correction.getCorrectedValue() != null && !correction.getCorrectedValue().equals("")) {
                            receipt.this__2 = if_.do__10(true);
                            receipt.try__2 = correction.getCorrectedValue();
                        } else {
                            receipt.this__2 = if_.do__10(false);
                            receipt.try__2 = null;
                        }
                        break;
                    }
                    // The set of item kinds here includes VP but not V, unlike -131. Only
                    // non-empty new__2 values are nulled.
                    case -118: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            for (final root.for_.do_.do__2 item : receipt.super_) {
                                if (item.do__4.equals("K") || item.do__4.equals("VO") || item.do__4.equals("OZ") || item.do__4.equals("Z") || item.do__4.equals("VP")) {
                                    if (item.new__2 != null && !item.new__2.equals("")) {
                                        item.new__2 = null;
                                    }
                                }
                            }
                        } else {
                            throw new EKasaException(48);
                        }
                        break;
                    }
                    // Resets all five amount fields to the string "0.00", not to null.
                    case -113: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            receipt.void__2 = "0.00";
                            receipt.break_ = "0.00";
                            receipt.const_ = "0.00";
                            receipt.final_ = "0.00";
                            receipt.catch_ = "0.00";
                        } else {
                            throw new EKasaException(48);
                        }
                        break;
                    }
                    // else__2 and goto__2 are cleared together, so the UF print path later finds
                    // no customer.
                    case -123: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            receipt.else__2 = null;
                            receipt.goto__2 = null;
                        } else {
                            throw new EKasaException(48);
                        }
                        break;
                    }
                    case -115: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            receipt.new__2 = null;
                        } else {
                            throw new EKasaException(48);
                        }
                        break;
                    }
                    // Removes every item, so the receipt is printed with no item lines.
                    case -114: {
                        if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                            receipt.super_.clear();
                        } else {
                            throw new EKasaException(48);
                        }
                        break;
                    }
                    // Accepts any corrected value, including null. It is written only into the
                    // first V or O item whose new__2 is empty.
                    case -117: {
                        for (final root.for_.do_.do__2 item : receipt.super_) {
                            if (item.do__4.equals("V")) {
                                if ((item.new__2 == null || item.new__2.equals(""))) {
                                    item.new__2 = correction.getCorrectedValue();
                                    // This break leaves the for loop, not the switch, so later
                                    // matching items keep their empty new__2.
                                    break;
                                }
                            } else if (item.do__4.equals("O")) {
                                if ((item.new__2 == null || item.new__2.equals(""))) {
                                    item.new__2 = correction.getCorrectedValue();
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Overwrites new__2 unconditionally. A null corrected value stores null.
                    case -112: {
                        receipt.new__2 = correction.getCorrectedValue();
                        break;
                    }
                    case -119:
                    case -120:
                        throw new EKasaException(48);
                    // A null or malformed corrected value makes parse throw, which is reported as
                    // error 48.
                    case -107:
                    case -105:
                    case -104: {
                        final Date createDate = sdf.parse(correction.getCorrectedValue());
                        receipt.for__3 = if_.do__7(createDate);
                        break;
                    }
                    case -106:
                    case -103: {
                        final Date issueDate = sdf.parse(correction.getCorrectedValue());
                        receipt.if__3 = if_.do__7(issueDate);
                        break;
                    }
                }
                this.receipt = receipt;
                return;
            }
            // Every non-receipt status is rebuilt as root.if_.do_. long__2 takes the same "+1"
            // string suffix as float_ above.
            root.if_.do_ location = root.if_.do_.do__5(correctionTransactionStatus.void__2);
            location.long__2 = correctionTransactionStatus.break_ + "" + 1;
            final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
            // Codes not listed here pass through without change.
            switch (correctionTransactionStatus.new__2) {
                // These codes only confirm the current data: an empty value is accepted and
                // nothing is changed.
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
                    if ((correction.getCorrectedValue() == null || correction.getCorrectedValue().equals(""))) {
                    } else {
                        throw new EKasaException(48);
                    }
                    break;
                }
                // Only the creation date can be corrected here, and it uses the same 14-digit
                // pattern.
                case -110:
                case -109:
                case -108: {
                    final Date createDate = sdf.parse(correction.getCorrectedValue());
                    location.goto__2 = if_.do__7(createDate);
                    break;
                }
                // These codes apply only to receipts and are always rejected here.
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
                case -103: {
                    throw new EKasaException(48);
                }
            }
            this.receipt = location;
            return;
        } catch (Exception e) {
            throw new EKasaException(48);
        }
    }

    @Override
    public final int do__6(final AbstractPrinter printer,
                           final sk.renbelix.chdu.parameter.if_ config,
                           final ByteArrayOutputStream output,
                           final int currentRowNumber,
                           final String uid,
                           final String pkp,
                           final String okp,
                           final String qrCode) throws EKasaException {
        return do_.if_.do__10(printer, config, output, currentRowNumber, false, uid, pkp, okp, qrCode);
    }

    /**
     * Renders the corrected document into output and returns the next row number.
     */
    @Override
    public final int do__5(final String domain,
                           final AbstractPrinter printer,
                           final sk.renbelix.chdu.parameter.if_ cfg,
                           final long printerId,
                           final ByteArrayOutputStream output,
                           final int currentRowNumber) throws EKasaException {
        try {
            // Each attempt renders into this buffer first, so output receives bytes only from a
            // render that completed.
            final ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
            int currentRow;

            if (this.receipt instanceof do_) {
                do_ receipt = (do_) this.receipt;
                if (receipt.class_.equals("PD")) {
                    Receipt print;
                    try {
                        print = Receipt.getInstance();
                        print.do__10(receipt, cfg);

                        // Reset before use so that bytes from an earlier attempt are never copied
                        // into output.
                        tempStream.reset();
                        currentRow = print.do__5(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                        output.write(tempStream.toByteArray());

                        vatTableText = print.for__4(cfg).getVatTableText();
                    } catch (EKasaException e) {
                        // Error 18 is the only case retried, using getInstance(false). Any other
                        // code, or a second failure, propagates unchanged.
                        if (e.getErrorCode() == 18) {
                            print = Receipt.getInstance(false);
                            print.do__10(receipt, cfg);

                            tempStream.reset();
                            currentRow = print.do__5(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                            output.write(tempStream.toByteArray());

                            vatTableText = print.for__4(cfg).getVatTableText();
                        } else {
                            throw e;
                        }
                    }
                } else if (receipt.class_.equals("UF")) {
                    // Amount and receipt number go through if_.do__8 with 100 and 1 as their
                    // second arguments, the same as for VY and VK.
                    final PaymentOfClaim print = PaymentOfClaim.getInstance();
                    print.setIssueDate(if_.do__9(receipt.if__3));
                    print.setCreateDate(if_.do__9(receipt.for__3));
                    print.setReceiptNumber(if_.do__8(receipt.int__2, 1));
                    print.setAmount(if_.do__8(receipt.do__4, 100));
                    // A customer is set only when both the type and the id are non-blank. An
                    // unrecognised type leaves no customer set.
                    if (receipt.goto__2 != null && !receipt.goto__2.equals("") && receipt.else__2 != null && !receipt.else__2.equals("")) {
                        switch (receipt.else__2) {
                            case "IC_DPH": {
                                print.setCustomer(Customer.getInstance(CUSTOMER_TYPE.IC_DPH, receipt.goto__2));
                                break;
                            }
                            case "DIC": {
                                print.setCustomer(Customer.getInstance(CUSTOMER_TYPE.DIC, receipt.goto__2));
                                break;
                            }
                            case "ICO": {
                                print.setCustomer(Customer.getInstance(CUSTOMER_TYPE.ICO, receipt.goto__2));
                                break;
                            }
                            case "INE": {
                                print.setCustomer(Customer.getInstance(CUSTOMER_TYPE.INE, receipt.goto__2));
                                break;
                            }
                        }
                    }
                    print.setInvoiceNumber(receipt.new__2);

                    Long paragon = null;
                    if (receipt.try__2 != null && !receipt.try__2.equals("")) {
                        // A non-numeric paragon throws NumberFormatException, which is reported as
                        // error 13.
                        paragon = Long.parseLong(receipt.try__2);
                    }
                    print.setParagonNumber(paragon);

                    tempStream.reset();
                    currentRow = print.do__5(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                    output.write(tempStream.toByteArray());
                    vatTableText = null;
                } else if (receipt.class_.equals("ND")) {
                    InvalidReceipt print;
                    try {
                        print = InvalidReceipt.getInstance();
                        print.do__10(receipt, cfg);

                        tempStream.reset();
                        currentRow = print.do__5(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                        output.write(tempStream.toByteArray());

                        vatTableText = print.for__4(cfg).getVatTableText();
                    } catch (EKasaException e) {
                        if (e.getErrorCode() == 18) {
                            print = InvalidReceipt.getInstance(false);
                            print.do__10(receipt, cfg);

                            tempStream.reset();
                            currentRow = print.do__5(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                            output.write(tempStream.toByteArray());

                            vatTableText = print.for__4(cfg).getVatTableText();
                        } else {
                            throw e;
                        }
                    }
                } else if (receipt.class_.equals("VY")) {
                    final CashOut print = CashOut.getInstance();
                    print.setIssueDate(if_.do__9(receipt.if__3));
                    print.setCreateDate(if_.do__9(receipt.for__3));
                    print.setReceiptNumber(if_.do__8(receipt.int__2, 1));
                    print.setAmount(if_.do__8(receipt.do__4, 100));

                    tempStream.reset();
                    currentRow = print.do__5(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                    output.write(tempStream.toByteArray());
                    vatTableText = null;
                } else if (receipt.class_.equals("VK")) {
                    final CashIn print = CashIn.getInstance();
                    print.setIssueDate(if_.do__9(receipt.if__3));
                    print.setCreateDate(if_.do__9(receipt.for__3));
                    print.setReceiptNumber(if_.do__8(receipt.int__2, 1));
                    print.setAmount(if_.do__8(receipt.do__4, 100));

                    tempStream.reset();
                    currentRow = print.do__5(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                    output.write(tempStream.toByteArray());
                    vatTableText = null;
                } else return currentRowNumber;
            } else if (this.receipt instanceof root.if_.do_) {
                final root.if_.do_ location = (root.if_.do_) this.receipt;
                final Location print = Location.getInstance();
                print.setGps(location.case__2, location.char__2);
                print.setAddress(location.int__2, location.new__2, location.try__2, location.for__3, location.byte__2);
                print.setCreateDate(if_.do__9(location.goto__2));
                print.setOther(location.else__2);

                tempStream.reset();
                currentRow = print.do__5(domain, printer, cfg, printerId, tempStream, currentRowNumber);
                output.write(tempStream.toByteArray());
                vatTableText = null;
            } else return currentRowNumber;
            return currentRow;
        } catch (EKasaException e) {
            throw e;
        } catch (Exception e) {
            throw new EKasaException(13, e);
        }
    }

    @Override
    public final int do__7(final String domain,
                           final AbstractPrinter printer,
                           final sk.renbelix.chdu.parameter.if_ config,
                           final ByteArrayOutputStream output,
                           final int currentRowNumber) throws EKasaException {
        // Nothing is printed in this phase, so the row number is returned unchanged.
        return currentRowNumber;
    }

    @Override
    public final boolean do__8() {
        return true;
    }

    @Override
    public UUID getUUID() {
        // This is the status object's id, not an id of the rebuilt document.
        return this.correctionTransactionStatus.for__3;
    }


    @Override
    public final try_ do__4(final sk.renbelix.chdu.parameter.if_ cfg) {
        if (receipt instanceof do_) {
            return (do_) receipt;
        } else if (receipt instanceof root.if_.do_) {
            return (root.if_.do_) receipt;
        } else {
            // Reached only if the constructor did not finish, because both constructor branches
            // assign receipt.
            return null;
        }
    }

    @Override
    public String getType() {
        // A root.if_.do_ has no class_, so documents built from it report a null type.
        if (receipt instanceof do_) {
            do_ receipt = (do_) this.receipt;
            return receipt.class_;
        } else {
            return null;
        }
    }

    public new_ getCorrectionTransactionStatus() {
        return correctionTransactionStatus;
    }

    /**
     * metoda vracia tlacovu tabulku DPH z poslednej tlace dokladu
     *
     * @return String s tlacovou tabulkou, inak null
     */
    public String getVatTableText() {
        return vatTableText;
    }

    @Override
    public final void do__9(final int_ config) throws EKasaException {
    }
}
