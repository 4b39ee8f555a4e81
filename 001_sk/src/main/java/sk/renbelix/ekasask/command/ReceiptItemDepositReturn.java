/*
 * Builds one returned-deposit line of a receipt and renders it for printing. Static getInstance
 * overloads create it through a private constructor that rejects negative quantity, unit price or
 * price and over-precise decimals. validate applies range checks and the rule tying special
 * regulation to a zero VAT rate. print appends a localized header, an optional invalid-receipt
 * marker, the wrapped item rows and an optional seller block to the caller's stream. It returns
 * the row counter for the next item to continue from.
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
import sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class ReceiptItemDepositReturn implements MessageItemInterfaceParagonVat {
    /**
     * Optional; null disables seller printing and seller validation.
     */
    private Seller seller = null;
    
    /**
    * Jednotková cena položky.
    */
    private BigDecimal unitPrice;
    
    /**
    * Cena položky, nesmie byť záporná.
    */
    private long price;

    /**
    * Množstvo položky.
    */
    private BigDecimal quantity;

    /**
    * Merná jednotka položky - pri tlači max 3 znaky.
    */
    private String unit;

    /**
    * Text popisu položky - max 255 znakov.
    */
    private String name;

    /**
    * Sadzba DPH položky.
    */
    private VAT_LEVEL vat = VAT_LEVEL.A;
    
    /**
    *  Použije sa pri špeciálnej úprave (režime) hospodárenia.
    */
    private SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
    
    /**
     * Argument checks come first, so no object exists if any fails. A null quantity or unitPrice
     * throws NullPointerException from compareTo; name, unit and seller are taken as given.
     */
    private ReceiptItemDepositReturn(String name, BigDecimal unitPrice, BigDecimal quantity, String unit, long price, VAT_LEVEL vat, Seller seller, SPECIAL_REGULATION specialRegulation) throws EKasaException {
        if(quantity.compareTo(BigDecimal.ZERO) < 0)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_QUANTITY);
        
        // Quantity is limited to four decimal places: 3.1416 passes, 3.14159 is rejected.
        if(quantity.scale() > 4)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_QUANTITY);

        if(unitPrice.compareTo(BigDecimal.ZERO) < 0)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_UNIT_PRICE);

        // More than five decimals in the unit price, such as 1.000001, is rejected.
        if(unitPrice.scale() > 5)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_UNIT_PRICE);
        
        // Pads the unit price to two decimals for printing: 4 becomes 4.00. Only widening occurs,
        // so no rounding mode is needed.
        if(unitPrice.scale() < 2)
            unitPrice = unitPrice.setScale(2);
        
        // Price is kept non-negative; print applies the minus sign.
        if(price < 0)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PRICE);

        this.name = name;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.unit = unit;
        this.price = price;
        this.vat = vat;
        this.seller = seller;
        this.specialRegulation = specialRegulation;
    }

    public BigDecimal getUnitPrice() { return unitPrice; }

    public Seller getSeller() { return seller; }

    @Override
    public String getUnit() { return unit; }

    @Override
    public long getPrice() { return price; }

    @Override
    public BigDecimal getQuantity() { return quantity; }

    @Override
    public String getName() { return name; }

    @Override
    public VAT_LEVEL getVat() { return vat; }

    public SPECIAL_REGULATION getSpecialRegulation() { return specialRegulation; }

    /**
     * Full factory; the remaining overloads default the seller to null and the special regulation
     * to NONE.
     */
    public static ReceiptItemDepositReturn getInstance(String name, BigDecimal unitPrice, BigDecimal quantity,
        String unit, long price, VAT_LEVEL vat, Seller seller, SPECIAL_REGULATION specialRegulation) throws EKasaException
    {
        return new ReceiptItemDepositReturn(name, unitPrice, quantity,unit, price, vat, seller, specialRegulation);
    }

    public static ReceiptItemDepositReturn getInstance(String name, BigDecimal unitPrice, BigDecimal quantity,
        String unit, long price, VAT_LEVEL vat, Seller seller) throws EKasaException
    {
        return new ReceiptItemDepositReturn(name, unitPrice, quantity,unit, price, vat, seller, SPECIAL_REGULATION.NONE);
    }

    public static ReceiptItemDepositReturn getInstance(String name, BigDecimal unitPrice, BigDecimal quantity,
        String unit, long price, VAT_LEVEL vat, SPECIAL_REGULATION specialRegulation) throws EKasaException
    {
        return new ReceiptItemDepositReturn(name, unitPrice, quantity,unit, price, vat, null, specialRegulation);
    }
    
    public static ReceiptItemDepositReturn getInstance(String name, BigDecimal unitPrice, BigDecimal quantity,
        String unit, long price, VAT_LEVEL vat) throws EKasaException
    {
        return new ReceiptItemDepositReturn(name, unitPrice, quantity,unit, price, vat, null, SPECIAL_REGULATION.NONE);
    }
    
    @Override
    public final int print(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, String mark, boolean falsePrint, SECTION_TYPE sectionType) throws EKasaException {
        try {
            int charPerRow         = printer.getCharPerRow();
            int currentLength      = 0;

            currentLength = Printer.getPrintableLength(printer, name, false);
            if (currentLength > charPerRow)
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);

            currentLength = Printer.getPrintableLength(printer, name, false);
            if (currentLength > charPerRow)
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);

            // Unit text must fit three printable characters.
            currentLength = Printer.getPrintableLength(printer, unit, false);
            if (currentLength > 3)
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);

            StringBuilder sb      = new StringBuilder();

            //Zobrazenie hlavičky položky
            baos.write(Printer.replaceEsc(printer, Localization.getString("paragon.item.return_deposite")).getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            row++;

            // Keeps the row returned by writeInvalidMark, which depends on falsePrint.
            row = EkasaReceipt.Info.writeInvalidMark(printer, baos, row, falsePrint);

            String s;
            sb.setLength(0);
            String field_name = name;
            String field_unitPrice = unitPrice.toString();
            String field_quantity = quantity.toString();
            String field_unit = unit;
            // A stored price of 150 is formatted from -150.
            String field_price = Printer.formatNumber(-price, 2, 0);
            // The caller-supplied mark fills the VAT column.
            String field_vat = mark;
            String field_specialRegulation = vat.name();
            
            PPEKKIdentity config = configuration.getIdentity();
            // Picks the VAT-payer or non-payer line format; both receive the same seven arguments
            // in the same order.
            if (config.idData.isPlatcaDph()) {
                s = Printer.getParagonItemSaleFormat(printer, true);
            } else {
                s = Printer.getParagonItemSaleFormat(printer, false);
            }

            sb.append(String.format(s, field_name, field_unitPrice,field_quantity, field_unit, field_price, field_vat, field_specialRegulation));
            
            String itemRow = sb.toString();
            List<String> rows = new ArrayList<>();
            // Wraps the formatted line into rows; each is written followed by CRLF and counted.
            printer.splitText(rows, itemRow);

            for(String rr : rows) {
                baos.write(Printer.replaceEsc(printer, rr).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));  
                row++;
                EkasaReceipt.Info.writeInvalidMark(printer, baos, row, falsePrint);
            }

            //Údaje o predajcovi
            if(seller != null) {
                row = seller.printSeller(printer, configuration, baos, row, falsePrint);
            }   

            return row;
        } catch(IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    @Override
    public final void validate(PPEKKConfiguration configuration) throws EKasaException {
        if(name == null || name.length() < 0 || name.length() > 255)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        
        // Allowed price range is ±1,000,000,000 stored units.
        if(price < -1000000000L || price > 1000000000L)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        
        // Quantity may have up to four decimals and must lie between 0 and 10,000,000 inclusive.
        if((quantity.scale() > 4) || (quantity.compareTo(BigDecimal.ZERO) < 0) || (quantity.compareTo(new BigDecimal("10000000")) > 0))
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        
        if(seller != null)
            seller.validate();
        
        // Special regulation is permitted only for a VAT level whose configured rate is zero;
        // otherwise it must be NONE.
        if(configuration.getVatRate(vat) != 0) {
            if(specialRegulation != SPECIAL_REGULATION.NONE)
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }
    }
}
