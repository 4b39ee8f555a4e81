/*
 * Models one voucher line of a receipt: a name, a quantity, a price in integer units and a VAT
 * level, plus the voucher number. Instances come only from getInstance, which rejects a negative
 * quantity or price. do__5 renders the line into the printer byte stream and returns the updated
 * row count. do__4 checks the stored values against fixed limits and the configured VAT rate. The
 * price is printed negated, so the voucher appears as a deduction.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import root.case_.if_;
import root.for_.do_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.for_;
import sk.renbelix.ekasask.int_;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class ReceiptItemVoucher implements MessageItemInterfaceParagonVat {

    private long price;
    private BigDecimal quantity;
    private String name;
    /**
     * The constructor assigns this field on every path, so this default value never survives
     * construction.
     */
    private VAT_LEVEL vat = VAT_LEVEL.A;
    private String voucherNumber;

    /**
     * Zero quantity and zero price are accepted. A negative quantity throws code 25 and a negative
     * price throws code 27. Name and voucher number are not checked here; do__4 checks them.
     */
    private ReceiptItemVoucher(String name, BigDecimal quantity, long price, VAT_LEVEL vat, String voucherNumber) throws EKasaException {
        if (quantity.compareTo(BigDecimal.ZERO) < 0) {
            throw new EKasaException(25);
        }
        if (price < 0) {
            throw new EKasaException(27);
        }

        this.name = name;
        this.quantity = quantity;
        this.price = price;
        this.vat = vat;
        this.voucherNumber = voucherNumber;
    }
    
    @Override
    public long getPrice() {
        return price;
    }
    @Override
    public BigDecimal getQuantity() {
        return quantity;
    }
    @Override
    public String getName() {
        return name;
    }
    @Override
    public VAT_LEVEL getVat() {
        return vat;
    }
    @Override
    public String getUnit() {
        // A voucher has no unit, so the unit column of the printed line is filled with an empty
        // string.
        return "";
    }
    public String getVoucherNumber() {
        return voucherNumber;
    }

    public static ReceiptItemVoucher getInstance(String name, BigDecimal quantity, long price, VAT_LEVEL vat, String voucherNumber) throws EKasaException {
        return new ReceiptItemVoucher(name, quantity, price, vat, voucherNumber);
    }

    /**
     * Writes the name and the voucher label with its number, then a second block with quantity,
     * negated price, mark and VAT letter. Each written line ends with CRLF and advances row by
     * one. Any IOException from writing becomes code 13.
     */
    @Override
    public final int do__5(AbstractPrinter printer, if_ configuration, ByteArrayOutputStream baos, int row, String mark, boolean invalid, MessageItemInterface.SECTION_TYPE sectionType) throws EKasaException {
        try {
            int chars = printer.getCharPerRow();
            int lName, lVoucherNumber;
            StringBuilder sb;
            List<String> list;
            String txtMark;
            int_ settings;
            String format, txtQuantity, txtUnit, txtPrice, txtVat;

            if (Printer.getPrintableLength(printer, name, false) > chars) {
                throw new EKasaException(14);
            }

            if ((lName = Printer.getPrintableLength(printer, name, false)) > chars) {
                throw new EKasaException(14);
            }

            // The printable voucher number may be at most 50 characters, the same limit do__4
            // applies to its raw length.
            if ((lVoucherNumber = Printer.getPrintableLength(printer, voucherNumber, false)) > 50) {
                throw new EKasaException(14);
            }

            sb = new StringBuilder();
            // The fixed 4 plus the separator reserve room next to the voucher number. Example with
            // 40 characters per row, a 20-character name and a 20-character number: 20+1+4+20=45
            // exceeds 40, so the name gets its own line and the label with the number follows.
            // With a 10-character number, 35 fits, and the label is formatted into the remaining
            // 40-20-1=19 columns after the name.
            if ((lName + 1 + 4 + lVoucherNumber) > chars) {
                baos.write(Printer.replaceEsc(printer,name).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                row = do_.if_.do__6(printer, baos, row, invalid);
                sb.append(Localization.getString("paragon.jup")).append(":").append(this.voucherNumber);
            } else {
                sb.append(name);
                sb.append(Printer.formatString(Localization.getString("paragon.jup") + ":" + voucherNumber, chars - lName - 1, false));
            }
            // splitText breaks the built text at the printer's row width, and each piece is
            // written as a separate line.
            list = new ArrayList();
            Printer.splitText(list, sb.toString(), printer.getCharPerRow());
            for (String txt : list) {
                baos.write(Printer.replaceEsc(printer,txt).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                row = do_.if_.do__6(printer, baos, row, invalid);
            }

            sb.setLength(0);
            txtQuantity = quantity.toString();
            txtUnit = this.getUnit();
            // The price is negated before formatting, so a stored price of 1250 is passed as
            // -1250.
            txtPrice = Printer.formatNumber(-price, 2, 0);
            txtMark = mark;
            txtVat = this.vat.name();

            // The isPlatcaDph flag of the configuration settings selects which of the two voucher
            // line formats Printer supplies.
            settings = configuration.if__3();
            if (settings.do__4.isPlatcaDph()) {
                format = Printer.getParagonItemVoucherFormat(printer, true);
            } else {
                format = Printer.getParagonItemVoucherFormat(printer, false);
            }

            // The first two format arguments are empty because the name was already printed on the
            // lines above.
            sb.append(String.format(format,
                    "",
                    "",
                    txtQuantity,
                    txtUnit,
                    txtPrice,
                    txtMark,
                    txtVat));

            String txt = sb.toString();
            list = new ArrayList();
            Printer.splitText(list, txt, printer.getCharPerRow());
            for (String line : list) {
                baos.write(Printer.replaceEsc(printer,line).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                do_.if_.do__6(printer, baos, row, invalid);
            }
            return row;
        } catch (IOException ioe) {
            throw new EKasaException(13);
        }
    }

    @Override
    public final void do__4(for_ configuration) throws EKasaException {
        if ((this.name == null) || (this.name.length() < 0) || ((this.name.length() > 0xFF))) {
            throw new EKasaException(52);
        }
        
        if ((this.price < -1000000000L) || (this.price > 1000000000L)) {
            throw new EKasaException(52);
        }
        if ((this.quantity.scale() > 4) || (this.quantity.compareTo(BigDecimal.ZERO) < 0) || (this.quantity.compareTo(new BigDecimal("10000000")) > 0)) {
            throw new EKasaException(52);
        }
        if ((this.voucherNumber.length() <= 0) || (this.voucherNumber.length() > 50)) {
            throw new EKasaException(52);
        }

        // The integer that configuration.do__6 returns for this item's VAT level must be 0, 10 or
        // 20.
        int vatValue = configuration.do__6(this.vat);        
        if ((vatValue != 0) && (vatValue != 10) && (vatValue != 20)) {
            throw new EKasaException(52);
        }
    }
}
