/*
 * Builds one returned-container line of a receipt and renders it for printing. The static
 * getInstance overloads all go through a private constructor that rejects negative amounts and
 * over-precise decimals. Fields are set only in that constructor. validate then checks the item
 * against limits and the VAT configuration. print writes a header, an optional invalid-receipt
 * marker, the formatted item rows and an optional seller block into the caller's byte stream. It
 * returns the advanced row counter, which the caller passes on to the next item.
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

public class ReceiptItemContainerReturn implements MessageItemInterfaceParagonVat {
    
    /**
     * Optional seller, left null by the overloads without a Seller argument; print and validate
     * then skip the seller block.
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
    *  Použije sa pri špeciálnej úprave (režime) hospodárenia.
    */
    private SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
    
    /**
     * Checks run before any field is assigned, so a rejected call leaves no object. A null
     * quantity or unitPrice fails with NullPointerException from compareTo rather than an
     * EKasaException. Name, unit, vat and seller are not checked here.
     */
    private ReceiptItemContainerReturn(String name, BigDecimal unitPrice, BigDecimal quantity,
        String unit, long price, VAT_LEVEL vat, Seller seller, SPECIAL_REGULATION specialRegulation) throws EKasaException 
    {
        if(quantity.compareTo(BigDecimal.ZERO) < 0)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_QUANTITY);
        // At most four decimal places: 1.2345 passes, 1.23456 is rejected with BAD_QUANTITY.
        if(quantity.scale() > 4)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_QUANTITY);
        if(unitPrice.compareTo(BigDecimal.ZERO) < 0)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_UNIT_PRICE);

        // At most five decimal places: 0.12345 passes, 0.123456 is rejected.
        if(unitPrice.scale() > 5)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_UNIT_PRICE);
        // Widens the scale to two decimals so toString prints a money-like value: 5 becomes 5.00
        // and 1E+3 (scale -3) becomes 1000.00. Only widening happens here, so no rounding mode is
        // needed.
        if(unitPrice.scale() < 2)
            unitPrice = unitPrice.setScale(2);
        // price is stored non-negative; print negates it when formatting.
        if (price < 0)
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

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public Seller getSeller() {
        return seller;
    }

    @Override
    public String getUnit() {
        return unit;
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

    public SPECIAL_REGULATION getSpecialRegulation() {
        return specialRegulation;
    }

    /**
     * Full factory; the shorter overloads below default seller to null and specialRegulation to
     * NONE.
     */
    public static ReceiptItemContainerReturn getInstance(String name, BigDecimal unitPrice, BigDecimal quantity,
        String unit, long price, VAT_LEVEL vat, Seller seller, SPECIAL_REGULATION specialRegulation) throws EKasaException
    {
        return new ReceiptItemContainerReturn(name, unitPrice, quantity,unit, price, vat, seller, specialRegulation);
    }

    public static ReceiptItemContainerReturn getInstance(String name, BigDecimal unitPrice, BigDecimal quantity,
        String unit, long price, VAT_LEVEL vat, Seller seller) throws EKasaException
    {
        return new ReceiptItemContainerReturn(name, unitPrice, quantity,unit, price, vat, seller, SPECIAL_REGULATION.NONE);
    }

    public static ReceiptItemContainerReturn getInstance(String name, BigDecimal unitPrice, BigDecimal quantity,
        String unit, long price, VAT_LEVEL vat, SPECIAL_REGULATION specialRegulation) throws EKasaException
    {
        return new ReceiptItemContainerReturn(name, unitPrice, quantity,unit, price, vat, null, specialRegulation);
    }

    public static ReceiptItemContainerReturn getInstance(String name, BigDecimal unitPrice, BigDecimal quantity,
        String unit, long price, VAT_LEVEL vat) throws EKasaException
    {
        return new ReceiptItemContainerReturn(name, unitPrice, quantity,unit, price, vat, null, SPECIAL_REGULATION.NONE);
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

            // The unit must fit in three printable characters, the width noted on the unit field.
            currentLength = Printer.getPrintableLength(printer, unit, false);
            if (currentLength > 3)
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);

            StringBuilder sb = new StringBuilder();

            //Zobrazenie hlavičky položky
            baos.write(Printer.replaceEsc(printer, Localization.getString("paragon.item.return_container")).getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            row++;

            // writeInvalidMark may add a marker line depending on falsePrint; its returned row
            // replaces the counter.
            row = EkasaReceipt.Info.writeInvalidMark(printer, baos, row, falsePrint);

            String s;
            sb.setLength(0);
            String field_name = name;
            String field_unitPrice = unitPrice.toString();
            String field_quantity = quantity.toString();
            String field_unit = unit;
            // The negation means a stored price of 150 reaches formatNumber as -150.
            String field_price = Printer.formatNumber(-price, 2, 0);
            // The VAT column shows the caller's mark, not the vat field.
            String field_vat = mark;
            String field_specialRegulation = vat.name();

            PPEKKIdentity config = configuration.getIdentity();

            // VAT payers and non-payers get different line formats. Both receive the same seven
            // arguments in the same order, so the chosen format decides which are shown.
            if (config.idData.isPlatcaDph()) {
                s = Printer.getParagonItemSaleFormat(printer, true);
            } else {
                s = Printer.getParagonItemSaleFormat(printer, false);
            }

            sb.append(String.format(s, field_name, field_unitPrice,field_quantity, field_unit, field_price, field_vat, field_specialRegulation));
            
            String itemRow = sb.toString();
            List<String> rows = new ArrayList<>();
            // splitText fills rows with the formatted line broken into printable pieces; each
            // piece gets its own CRLF and increments row.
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
        
        // Bounds price to ±1,000,000,000 in its stored units.
        if(price < -1000000000L || price > 1000000000L)
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        
        // Repeats the constructor's quantity rules and adds an upper bound: 0 to 10,000,000
        // inclusive, with at most four decimals.
        if((quantity.scale() > 4) || (quantity.compareTo(BigDecimal.ZERO) < 0) || (quantity.compareTo(new BigDecimal("10000000")) > 0))
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        
        // Seller errors propagate from seller.validate unchanged.
        if(seller != null)
            seller.validate();
        
        // A special regulation is allowed only when the VAT rate configured for this level is
        // zero. For example, a nonzero rate together with anything other than NONE fails
        // validation.
        if(configuration.getVatRate(vat) != 0) {
            if(specialRegulation != SPECIAL_REGULATION.NONE)
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }
    }
}
