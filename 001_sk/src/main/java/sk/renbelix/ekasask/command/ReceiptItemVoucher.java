/*
 * Models a voucher line on a receipt, holding a name, quantity, price, VAT level and voucher
 * number, and renders it into a printer byte stream. Instances come only from getInstance, which
 * rejects a negative quantity or price. validate checks the wider ranges against the
 * configuration. print writes a localized heading, the name and voucher-number text, then an
 * amount line, and hands the running row counter back to the caller.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import root.for_.EkasaReceipt;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

/**
 * Vjavuje naakpu zo poukzky.
 * 
 */
public class ReceiptItemVoucher implements MessageItemInterfaceParagonVat
{
    
    /**
     * Stored as given and non-negative by construction, but print negates it before formatting, so
     * the voucher amount is shown as a deduction.
     */
    private long price;
    /**
     * Zero is accepted. validate further limits it to at most four decimal places and to no more
     * than 10,000,000.
     */
    private BigDecimal quantity;
    private String name;
    /**
     * The constructor always overwrites this default with its vat argument.
     */
    private VAT_LEVEL vat = VAT_LEVEL.A;
    /**
     * validate requires 1 to 50 characters. print separately rejects a printable length over 50.
     */
    private String voucherNumber;
    
    /**
     * A quantity such as -1 fails with BAD_QUANTITY and a price of -5 fails with BAD_PRICE before
     * any field is set, so no half-filled object escapes.
     */
    private ReceiptItemVoucher(String name, BigDecimal quantity, long price, VAT_LEVEL vat, String voucherNumber) throws EKasaException
    {
        if(quantity.compareTo(BigDecimal.ZERO) < 0)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_QUANTITY);
        if(price < 0)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PRICE);
        
        this.name = name;
        this.quantity = quantity;
        this.price = price;
        this.vat = vat;
        this.voucherNumber = voucherNumber;
    }
    
    
    @Override
    public long getPrice()
    {
        return this.price;
    }
    
    
    
    @Override
    public BigDecimal getQuantity()
    {
        return this.quantity;
    }
    
    
    @Override
    public String getName()
    {
        return this.name;
    }
    
    
    
    @Override
    public VAT_LEVEL getVat()
    {
        return this.vat;
    }
    
    
    @Override
    public String getUnit()
    {
        // A voucher has no unit, so the unit slot of the amount-line format receives an empty
        // string.
        return "";
    }
    
    
    public String getVoucherNumber()
    {
        return this.voucherNumber;
    }
    
    
    
    public static ReceiptItemVoucher getInstance(String name, BigDecimal quantity, long price, VAT_LEVEL vat, String voucherNumber) throws EKasaException
    {
        return new ReceiptItemVoucher(name, quantity, price, vat, voucherNumber);
    }
    
    
    
    
    /**
     * The caller passes in the current row and gets back the row after the lines written here, so
     * successive items can continue the count.
     */
    @Override
    public final int print(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, String mark, boolean invalid, SECTION_TYPE sectionType) throws EKasaException
    {
        try
        {
            // This width decides both the name limit and whether the name and voucher text can
            // share one line.
            int chars = printer.getCharPerRow();
            
            if(Printer.getPrintableLength(printer, this.name, false) > chars)
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);
            
            int nameLength;
            if((nameLength = Printer.getPrintableLength(printer, this.name, false)) > chars)
            {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);
            }
            
            int voucherNumberLength;
            // This cap matches the 50-character voucher limit in validate.
            if((voucherNumberLength = Printer.getPrintableLength(printer, this.voucherNumber, false)) > 50)
            {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);
            }
            
            StringBuilder sb = new StringBuilder();
            baos.write(Printer.replaceEsc(printer, Localization.getString("paragon.item.voucher")).getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            
            
            // name and voucher number share one row only if both fit
            if(nameLength + 1 + 4 + voucherNumberLength > chars)
            {
                baos.write(Printer.replaceEsc(printer, this.name).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                
                row++;
                // Row is advanced after every printed line and passed to writeInvalidMark together with the
                // stream and the invalid flag.
                row = EkasaReceipt.Info.writeInvalidMark(printer, baos, row, invalid);
                
                sb.append(Localization.getString("paragon.jup"));
                sb.append(":");
                sb.append(this.voucherNumber);
            }
            else
            {
                sb.append(this.name);
                // The label and number are fitted into the width left after the name and one
                // separator, for example 42-20-1 = 21 characters.
                sb.append(Printer.formatString(Localization.getString("paragon.jup") + ":" + this.voucherNumber, chars - nameLength - 1, false));
            }
            
            
            List<String> list = new ArrayList<String>();
            // splitText breaks the built text into printable pieces. Each piece is written with
            // CRLF and advances the row.
            printer.splitText(list, sb.toString());
            
            for(String txt : list)
            {
                baos.write(Printer.replaceEsc(printer, txt).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                
                row++;
                row = EkasaReceipt.Info.writeInvalidMark(printer, baos, row, invalid);
            }
            
            
            // The builder is cleared so it can be reused for the amount line.
            sb.setLength(0);
            
            
            String txtQuantity = quantity.toString();
            String txtUnit = getUnit();
            String txtPrice = Printer.formatNumber(-this.price, 2, 0);
            String txtMark = mark;
            String txtVat = this.vat.name();
            String format;
            PPEKKIdentity settings;
            // The amount-line layout depends on whether the identity data reports isPlatcaDph, so
            // the two cases can lay out the VAT column differently.
            if((settings = configuration.getIdentity()).idData.isPlatcaDph())
            {
                format = Printer.getParagonItemVoucherFormat(printer, true);
                    
            }
            else
            {
                format = Printer.getParagonItemVoucherFormat(printer, false);
            }
            
            // The argument order must match the format's placeholders: two empty leading slots,
            // then quantity, unit, negated price, mark and VAT letter.
            sb.append(String.format(format, "", "", txtQuantity, txtUnit, txtPrice, txtMark, txtVat));
            
            
            
            
            String txt = sb.toString();
            
            List<String> lines = new ArrayList<String>();
            printer.splitText(lines, txt);
            
            for(String line : lines)
            {
                baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                
                row++;
                EkasaReceipt.Info.writeInvalidMark(printer, baos, row, invalid);
            }
            
            // The row returned counts every split line written after the heading.
            return row;
        }
        catch(IOException e)
        {
            // Any write failure on the stream is reported as a general print error rather than an
            // IOException.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
        
    }
    
    
    
    /**
     * A name of up to 255 characters passes, as does a price within ±1,000,000,000. A quantity of
     * 1.23456 fails because its scale is 5, and an empty voucher number fails. Each failure throws
     * BAD_PARAMETER_VALUE.
     */
    @Override
    public final void validate(PPEKKConfiguration configuration) throws EKasaException
    {
        if(this.name == null || this.name.length() < 0 || this.name.length() > 255)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        
        if(this.price < -1000000000 || this.price > 1000000000)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        
        if(this.quantity.scale() > 4 || this.quantity.compareTo(BigDecimal.ZERO) < 0 || this.quantity.compareTo(new BigDecimal("10000000")) > 0)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        
        if(this.voucherNumber.length() <= 0 || this.voucherNumber.length() > 50)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
    }
    
}
