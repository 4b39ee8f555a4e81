/*
 * Represents a voucher line on a receipt and renders it into a printer byte stream. An instance is
 * built through getInstance, checked against configuration limits by do__4, and printed by do__5.
 * do__5 writes a localized title, the item name with the voucher number, and a quantity/price/VAT
 * row, ending each line with the printer's CRLF sequence. Each printed row bumps the running row
 * number, which is then replaced by the value do_.if_.do__6 returns, and the final count goes back
 * to the caller.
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

/**
 * The Class ReceiptItemVoucher.
 *
 */
public class ReceiptItemVoucher implements MessageItemInterfaceParagonVat
{
   /** Cena */
    private long price;

    /** Mnozstvo */
    private BigDecimal quantity;

    /** Nazov polozky */
    private String name;

    /** Sadzba DPH */
    private VAT_LEVEL vat = VAT_LEVEL.A;

    /** Cislo poukazu */
    private String voucherNumber;
    
    /**
     * Instantiates a new receipt item voucher.
     *
     * @param name
     *            the name
     * @param quantity
     *            the quantity
     * @param price
     *            the price
     * @param vat
     *            the vat
     * @param voucherNumber
     *            the voucher number
     * @throws EKasaException
     *             the e kasa exception
     */
    private ReceiptItemVoucher(String name, BigDecimal quantity, long price, VAT_LEVEL vat, String voucherNumber)
        throws EKasaException
    {
        // A negative quantity is rejected with error 25 and a negative price with error 27; zero
        // passes for both. A null quantity throws NullPointerException here, before any field is
        // set.
        if (quantity.compareTo(BigDecimal.ZERO) < 0) throw new EKasaException(25);
        if (price < 0) throw new EKasaException(27);
        this.name = name;
        this.quantity = quantity;
        this.price = price;
        this.vat = vat;
        this.voucherNumber = voucherNumber;
    }
    
    /* (non-Javadoc)
     * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getPrice()
     */
    public long getPrice()
    {
        return price;
    }

    /* (non-Javadoc)
     * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getQuantity()
     */
    public BigDecimal getQuantity()
    {
        return quantity;
    }

    /* (non-Javadoc)
     * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getName()
     */
    public String getName()
    {
        return name;
    }

    /* (non-Javadoc)
     * @see sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat#getVat()
     */
    public VAT_LEVEL getVat()
    {
        return vat;
    }

    /**
     * Metoda vracia mernu jednotku, poukaz ziadnu nema
     * 
     * @return prazdna merna jednotka
     */
    public String getUnit()
    {
        // Vouchers carry no unit; this empty string fills the unit column of the row built in
        // do__5.
        return "";
    }
    
    /**
     * Metoda vracia cislo poukazu
     * 
     * @return cislo poukazu
     */
    public String getVoucherNumber()
    {
        return voucherNumber;
    }
    
    /**
     * The only public way to build an instance, so the constructor's sign checks always run.
     */
    public static ReceiptItemVoucher getInstance(String name, BigDecimal quantity, long price, VAT_LEVEL vat, String voucherNumber)
        throws EKasaException
    {
        return new ReceiptItemVoucher(name, quantity, price, vat, voucherNumber);
    }
    
    /* (non-Javadoc)
     * @see sk.renbelix.ekasask.command.MessageItemInterface#do__5
     */
    public final int do__5(AbstractPrinter printer, if_ configuration, ByteArrayOutputStream baos, int rowNo, String mark, boolean rewPrice, MessageItemInterface.SECTION_TYPE sectionType)
        throws EKasaException
    {
        try
        {
            int len, len2;
            // All width checks and wrapping below use the printer's characters per row.
            int lineWidth = printer.getCharPerRow();

            if (Printer.getPrintableLength(printer, name, false) > lineWidth)
            {
                throw new EKasaException(14);
            }

            len = Printer.getPrintableLength(printer, name, false);
            if (len > lineWidth) throw new EKasaException(14);
            // The voucher number may take at most 50 printable characters, the same bound do__4
            // puts on its length; a longer one fails with error 14.
            len2 = Printer.getPrintableLength(printer, voucherNumber, false);
            if (len2 > 50) throw new EKasaException(14);

            StringBuilder sb = new StringBuilder();

            // vypiseme nadpis poukazu
            String s = Printer.replaceEsc(printer, Localization.getString("paragon.item.voucher"));
            baos.write(s.getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            
            // nazov polozky
            if (len + 1 + 4 + len2 > lineWidth)
            {
                s = Printer.replaceEsc(printer, name);
                baos.write(s.getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

                rowNo++;
                // The returned value replaces rowNo, so later rows count on from whatever do__6
                // returns.
                rowNo = do_.if_.do__6(printer, baos, rowNo, rewPrice);

                sb.append(Localization.getString("paragon.jup"));
                sb.append(":");
                sb.append(voucherNumber);
            }
            else
            {
                sb.append(name);
                // The label text is formatted into the width left after the name and one column,
                // lineWidth - len - 1, which is 21 for a 20-character name on a 42-column printer.
                sb.append((Printer.formatString(Localization.getString("paragon.jup") + ":" + voucherNumber, lineWidth - len - 1, false)));
            }

            List<String> lines = new ArrayList<String>();
            // The combined text is wrapped to the row width. Each piece is escaped, encoded in the
            // printer charset and ended with CRLF.
            Printer.splitText(lines, sb.toString(), printer.getCharPerRow());
            for (String text : lines)
            {
                s = Printer.replaceEsc(printer, text);
                baos.write(s.getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                rowNo++;
                rowNo = do_.if_.do__6(printer, baos, rowNo, rewPrice);
            }
            sb.setLength(0);
            
            // mnozstvo, jednotka, cena, oznacenie a sadzba DPH
            String quantityText = quantity.toString();
            String unit = getUnit();
            // The price is passed negated to formatNumber(..., 2, 0); since the constructor
            // forbids negative prices, the value formatted is never positive.
            String priceText = Printer.formatNumber(-price, 2, 0);
            String pom = mark;
            String vatText = vat.name();
 
            // format riadku podla toho, ci je predajca platcom DPH
            String format;
            int_ settings = configuration.if__3(); 
            // The row format depends on settings.do__4.isPlatcaDph(). Both variants get the same
            // seven arguments, the first two empty.
            if (settings.do__4.isPlatcaDph()) format = Printer.getParagonItemVoucherFormat(printer, true);
            else format = Printer.getParagonItemVoucherFormat(printer, false);
            sb.append(String.format(format, "", "", quantityText, unit, priceText, pom, vatText));
            
             
            // rozsekame text na riadky
            String tmp = sb.toString();
            lines = new ArrayList<String>();
            Printer.splitText(lines, tmp, printer.getCharPerRow());
            for (String str : lines)
            {
                s = Printer.replaceEsc(printer, str);
                baos.write(s.getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                rowNo++;
                // As in the loops above, the value returned by do__6 becomes the new rowNo.
                rowNo = do_.if_.do__6(printer, baos, rowNo, rewPrice);
            }

            return rowNo;
        }
        catch (IOException e)
        {
            // ByteArrayOutputStream.write(byte[]) is declared to throw IOException; any such
            // failure surfaces as error 13.
            throw new EKasaException(13);
        }
    }

    /**
     * Validate.
     *
     * @param configuration the configuration
     * @throws EKasaException the e kasa exception
     */
    public final void do__4(for_ configuration) throws EKasaException
    {
        // Every check below fails with error 52. The name must be non-null and at most 255 long,
        // and the price must lie within plus or minus 1,000,000,000. The quantity must have scale
        // up to 4 and lie between 0 and 10,000,000. The voucher number must be 1 to 50 characters,
        // and configuration.do__6(vat) must return 0, 10 or 20.
        if (name == null || name.length() < 0 || name.length() > 255) throw new EKasaException(52);
        if (price < -1000000000L || price > 1000000000L) throw new EKasaException(52);
        if (quantity.scale() > 4 || quantity.compareTo(BigDecimal.ZERO) < 0 || quantity.compareTo(new BigDecimal("10000000")) > 0) throw new EKasaException(52);
        if (voucherNumber.length() <= 0 || voucherNumber.length() > 50) throw new EKasaException(52);
        int v = configuration.do__6(vat);
        if (v != 0 && v != 10 && v != 20) throw new EKasaException(52);
    }

}
