/*
 * Models an ordinary sale line of a receipt and turns it into printer bytes. Instances come only
 * from the getInstance overloads, whose private constructor refuses a negative quantity, unit
 * price or price and too many decimals, and pads the unit price to two decimals. do__4 applies the
 * remaining range checks and asks the configuration about the VAT level. do__5 fills the sale
 * format with name, unit price, quantity, unit, price, mark and VAT level, wraps the text at the
 * row width and writes each row with CRLF. It then appends the seller block when one is present
 * and returns the row count.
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
import sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.for_;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class ReceiptItemSale implements MessageItemInterfaceParagonVat {

    private String name; // Nazov
    private BigDecimal unitPrice;
    /**
     * Non-negative after construction, and limited to 1000000000 by do__4.
     */
    private long price; // Suma
    private BigDecimal quantity;
    private String unit;    // JM - jednotka
    private VAT_LEVEL vat = VAT_LEVEL.A;
    private SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
    /**
     * Null means no seller; do__5 and do__4 then skip all seller output and checks.
     */
    private Seller seller = null;


    private ReceiptItemSale(
            String name,
            BigDecimal unitPrice,
            BigDecimal quantity,
            String unit,
            long price,
            VAT_LEVEL vat,
            Seller seller,
            SPECIAL_REGULATION specialRegulation
    ) throws EKasaException {

        if (quantity.compareTo(BigDecimal.ZERO) < 0) {
            throw new EKasaException(25L);
        }
        // Excess decimals are refused rather than rounded; for example, 2.00001 throws.
        if (quantity.scale() > 4) {
            throw new EKasaException(25L);
        }
        if (unitPrice.compareTo(BigDecimal.ZERO) < 0) {
            throw new EKasaException(26L);
        }
        if (unitPrice.scale() > 5) {
            throw new EKasaException(26L);
        }
        // Pads to two decimals without rounding, so 3 becomes 3.00 and 2.5 becomes 2.50; scales
        // from 2 to 5 are kept as given.
        if (unitPrice.scale() < 2) {
            unitPrice = unitPrice.setScale(2);
        }
        // Zero is accepted here, unlike in the discount item.
        if (price < 0) {
            throw new EKasaException(27L);
        }

        this.name = name;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.unit = unit;
        this.price = price;
        this.vat = vat;
        this.seller = seller;
        this.specialRegulation = specialRegulation;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    @Override
    public long getPrice() {
        return price;
    }

    public BigDecimal getUnitPrice() {
		return unitPrice;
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

    public Seller getSeller() {
        return seller;
    }

    public SPECIAL_REGULATION getSpecialRegulation() {
        return specialRegulation;
    }

    public static ReceiptItemSale getInstance(
            String name,
            BigDecimal unitPrice,
            BigDecimal quantity,
            String unit,
            long price,
            VAT_LEVEL vat,
            Seller seller,
            SPECIAL_REGULATION specialRegulation
    ) throws EKasaException {
        return new ReceiptItemSale(name, unitPrice, quantity, unit, price, vat, seller, specialRegulation);
    }

    public static ReceiptItemSale getInstance(
            String name,
            BigDecimal unitPrice,
            BigDecimal quantity,
            String unit,
            long price,
            VAT_LEVEL vat,
            Seller seller
    ) throws EKasaException {
        return new ReceiptItemSale(name, unitPrice, quantity, unit, price, vat, seller, SPECIAL_REGULATION.NONE);
    }

    public static ReceiptItemSale getInstance(
            String name,
            BigDecimal unitPrice,
            BigDecimal quantity,
            String unit,
            long price,
            VAT_LEVEL vat,
            SPECIAL_REGULATION specialRegulation
    ) throws EKasaException {
        return new ReceiptItemSale(name, unitPrice, quantity, unit, price, vat, null, specialRegulation);
    }

    public static ReceiptItemSale getInstance(
            String name,
            BigDecimal unitPrice,
            BigDecimal quantity,
            String unit,
            long price,
            VAT_LEVEL vat
    ) throws EKasaException {
        return new ReceiptItemSale(name, unitPrice, quantity, unit, price, vat, null, SPECIAL_REGULATION.NONE);
    }

    @Override
	public final int do__5(
			AbstractPrinter printer,
			if_ configuration,
			ByteArrayOutputStream baos,
			int row,
			String mark,
			boolean isfictive,
			SECTION_TYPE sectionType
	)
			throws EKasaException {
		
		try {
			int chars = printer.getCharPerRow();
			int len;

	    	if ((len = Printer.getPrintableLength(printer, name, false)) > chars) {
				throw new EKasaException(14L);
			}

	    	if ((len = Printer.getPrintableLength(printer, name, false)) > chars) {
				throw new EKasaException(14L);
			}

	    	// A unit longer than three printable characters is refused; as with the name check,
	    	// nothing has been written to baos yet.
	    	if ((len = Printer.getPrintableLength(printer, unit, false)) > 3) {
				throw new EKasaException(14L);
			}

			StringBuilder sb = new StringBuilder();

			String mna = name;
			String mnu = unitPrice.toString();
			String mna1 = quantity.toString();
			String mna2 = unit;
			// The price is formatted as is, where the return item negates it.
			String mna3 = Printer.formatNumber(price, 2, 0);
			String mna4 = mark;
			String mna5 = vat.name();

			String format;
			// The same seven values are always passed; isPlatcaDph only selects the format, which
			// may leave the mark and VAT name unused.
			if (configuration.if__3().do__4.isPlatcaDph()) {
				// <C><JM><vat> 
				format = Printer.getParagonItemSaleFormat(printer, true);
				sb.append(String.format(format, mna, mnu, mna1, mna2, mna3, mna4, mna5));
			} else {
				// <C><JM>
				format = Printer.getParagonItemSaleFormat(printer, false);
				sb.append(String.format(format, mna, mnu, mna1, mna2, mna3, mna4, mna5));
			}

			String txt = sb.toString();
			List<String> lines = new ArrayList<>();
			// splitText receives the row width and fills lines; each entry is written as its own
			// printed row.
			Printer.splitText(lines, txt, printer.getCharPerRow());

			for (String line : lines) {
				baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				++row;
				do_.if_.do__6(printer, baos, row, isfictive);
			}
			
			if (seller != null) {
				// The seller output starts at the current row and supplies the returned row count.
				row = seller.do__4(printer, configuration, baos, row, isfictive);
			}
			
		} catch (IOException e) {
			// Any IOException from writing becomes EKasaException, and partial output stays in
			// baos.
			throw new EKasaException(13L);
		}
		
		return row;
	}
	
	@Override
	public final void do__4(for_ configuration) throws EKasaException {
	
		if (name == null || name.length() < 0 || name.length() > 255) { // Checks the invariants, preconditions before execute command
			throw new EKasaException(52L);
		}

		// Both bounds are inclusive.
		if (price < -1000000000L || price > 1000000000L) {
			throw new EKasaException(52L);
		}	

		
		// Requires at most four decimals and a value from 0 to 10000000 inclusive.
		if (quantity.scale() > 4 || quantity.compareTo(BigDecimal.ZERO) < 0 || quantity.compareTo(new BigDecimal("10000000")) > 0) {
			throw new EKasaException(52L);
		}

		

		if (seller != null) {
			seller.do__5();
		}

		// Only the values 0, 10 or 20 are accepted for this VAT level, and a nonzero value also
		// forbids any special regulation other than NONE.
		int	isPlatcaDph = configuration.do__6(vat);
		if (isPlatcaDph != 0 && isPlatcaDph != 10 && isPlatcaDph != 20) {
			throw new EKasaException(52L);
		}

		if (isPlatcaDph != 0 && specialRegulation != SPECIAL_REGULATION.NONE) {
			throw new EKasaException(52L);
		}			
	}
}
