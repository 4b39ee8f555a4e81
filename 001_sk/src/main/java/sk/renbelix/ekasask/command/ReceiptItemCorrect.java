/*
 * Builds one correction line of a receipt that points back to an earlier receipt by its
 * identifier, and renders it for printing. Four getInstance overloads feed a private constructor
 * that rejects negative amounts and trims unit-price precision rules. validate checks name, price,
 * quantity, the reference identifier, the seller and the VAT rule. print writes a header, a
 * reference row, the formatted item rows and an optional seller block into the caller's stream. It
 * returns the row counter advanced past everything written.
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

public class ReceiptItemCorrect implements MessageItemInterfaceParagonVat {

    /**
     * Null when an overload without a Seller is used; print and validate then skip the seller.
     */
    private Seller seller = null;
    
    /**
    *  Jednotková cena položky.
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
    * Identifikátor referenčného dokladu - max 44 znakov.
    */
    private String referenceReceiptId;
    
    /**
    *  Použije sa pri špeciálnej úprave (režime) hospodárenia.
    */
    private SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
    
    /**
     * Unlike the other item kinds, the quantity's decimal count is not limited here; validate
     * rejects more than four decimals. A null quantity or unitPrice throws NullPointerException
     * from compareTo.
     */
    private ReceiptItemCorrect(String name, BigDecimal unitPrice, BigDecimal quantity, String unit, long price, VAT_LEVEL vat, String referenceReceiptId, Seller seller, SPECIAL_REGULATION specialRegulation) throws EKasaException {
        if(quantity.compareTo(BigDecimal.ZERO) < 0)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_QUANTITY);
        
        if(unitPrice.compareTo(BigDecimal.ZERO) < 0)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_UNIT_PRICE);
        
        // Unit prices with more than five decimals, such as 0.123456, are rejected.
        if(unitPrice.scale() > 5)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_UNIT_PRICE);
        
        // Pads to two decimals so the printed unit price reads like money: 7 becomes 7.00 and 2.5
        // becomes 2.50. Scale only grows, so no rounding is involved.
        if(unitPrice.scale() < 2)
            unitPrice = unitPrice.setScale(2);
        
        // Stored price stays non-negative; print flips the sign.
        if (price < 0)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PRICE);

        this.name = name;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.unit = unit;
        this.price = price;
        this.vat = vat;
        this.referenceReceiptId = referenceReceiptId;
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

    public String getReferenceReceiptId() { return referenceReceiptId; }
    
    /**
     * Full factory; the other overloads pass null for seller and/or NONE for specialRegulation.
     */
    public static ReceiptItemCorrect getInstance(String name,BigDecimal unitPrice, BigDecimal quantity, String unit,
        long price, VAT_LEVEL vat, String referenceReceiptId, Seller seller, SPECIAL_REGULATION specialRegulation) throws EKasaException
    {
        return new ReceiptItemCorrect(name, unitPrice, quantity,unit, price, vat, referenceReceiptId, seller, specialRegulation);
    }

    public static ReceiptItemCorrect getInstance(String name, BigDecimal unitPrice, BigDecimal quantity, String unit,
        long price, VAT_LEVEL vat, String referenceReceiptId, Seller seller) throws EKasaException
    {
        return new ReceiptItemCorrect(name, unitPrice, quantity,unit, price, vat, referenceReceiptId, seller, SPECIAL_REGULATION.NONE);
    }
    
    public static ReceiptItemCorrect getInstance(String name, BigDecimal unitPrice, BigDecimal quantity,
        String unit, long price, VAT_LEVEL vat, String referenceReceiptId, SPECIAL_REGULATION specialRegulation) throws EKasaException
    {
        return new ReceiptItemCorrect(name, unitPrice, quantity,unit, price, vat, referenceReceiptId, null, specialRegulation);
    }
    
    public static ReceiptItemCorrect getInstance(String name, BigDecimal unitPrice, BigDecimal quantity,
        String unit, long price, VAT_LEVEL vat, String referenceReceiptId) throws EKasaException
    {
        return new ReceiptItemCorrect(name, unitPrice, quantity,unit, price, vat, referenceReceiptId, null, SPECIAL_REGULATION.NONE);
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

            // The unit is limited to three printable characters.
            currentLength = Printer.getPrintableLength(printer, unit, false);
            if (currentLength > 3)
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);

            StringBuilder sb            = new StringBuilder();
            List<String>  rows          = null;
            String        itemRow       = "";

            //Zobrazenie hlavičky položky
            baos.write(Printer.replaceEsc(printer, Localization.getString("paragon.item.correct")).getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            row++;

            // Adds an invalid-receipt marker line when falsePrint calls for it; the returned row
            // is kept.
            row = EkasaReceipt.Info.writeInvalidMark(printer, baos, row, falsePrint);

            //Zobrazenie odkazu na referenčný doklad
            sb.setLength(0);
            // The reference row is the localized label followed directly by the identifier,
            // wrapped by splitText if it is too long for one row.
            sb.append(Localization.getString("paragon.item.reference"));
            sb.append(referenceReceiptId);
            rows = new ArrayList<>();
            printer.splitText(rows, sb.toString());

            for(String rr : rows) {
                baos.write(Printer.replaceEsc(printer, rr).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;

                // Each wrapped reference row may be followed by a marker line, and the counter
                // follows writeInvalidMark's result.
                row = EkasaReceipt.Info.writeInvalidMark(printer, baos, row, falsePrint);
            }

            String s;
            sb.setLength(0);
            String field_name = name;
            String field_unitPrice = unitPrice.toString();
            String field_quantity = quantity.toString();
            String field_unit = unit;
            // A price of 150 is formatted from -150.
            String field_price = Printer.formatNumber(-price, 2, 0);
            // The caller's mark fills the VAT column.
            String field_vat = mark;
            String field_specialRegulation = vat.name();
            
            PPEKKIdentity config = configuration.getIdentity();
            // The payer flag of the identity selects one of two line formats. Both get the same
            // seven arguments, so swapping the order here would misplace columns in both formats.
            if (config.idData.isPlatcaDph()) {
                s = Printer.getParagonItemSaleFormat(printer, true);
            } else {
                s = Printer.getParagonItemSaleFormat(printer, false);
            }

            sb.append(String.format(s, field_name, field_unitPrice,field_quantity, field_unit, field_price, field_vat, field_specialRegulation));
            
            itemRow = sb.toString();
            rows = new ArrayList<>();
            // The formatted item line is split into rows, each written with its own CRLF.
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
        
        // Price must lie within ±1,000,000,000 stored units.
        if(price < -1000000000 || price > 1000000000)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);

        // Quantity: at most four decimals, not negative, not above 10,000,000. For example, 1.5
        // passes and 0.00001 fails.
        if((quantity.scale() > 4) || (quantity.compareTo(BigDecimal.ZERO) < 0) || (quantity.compareTo(new BigDecimal("10000000")) > 0))
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        
        if(seller != null)
            seller.validate();
        
        // An empty identifier fails the length-zero test; 45 characters fail the upper bound.
        if((referenceReceiptId.length() > 44) || (referenceReceiptId.length() <= 0))
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
            
        // A special regulation other than NONE is accepted only if the configured VAT rate for
        // this level is zero.
        if(configuration.getVatRate(vat) != 0) {
            if(specialRegulation != SPECIAL_REGULATION.NONE)
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }   
    }   
}
