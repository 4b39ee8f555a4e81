/*
 * Models a returned receipt item that points back to an earlier receipt by id, and writes it as
 * printer bytes. The getInstance overloads go through a private constructor that refuses a
 * negative quantity, unit price or price, and too many decimals, and that pads the unit price to
 * two decimals. do__4 later checks the name, price range, quantity, seller, reference id length
 * and VAT level against the configuration. do__5 prints a localized return header, then the
 * reference text wrapped at the row width, then the item in the sale format with the price
 * negated, and finally the seller block when one is set. Each printed row is followed by CRLF and
 * a row update through do_.if_.do__6.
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
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class ReceiptItemReturn implements MessageItemInterfaceParagonVat  {
	
	private String name; // Nazov
	
	/**
	 * After construction the scale is between 2 and 5.
	 */
	private BigDecimal unitPrice;
	
	/**
	 * Stored as a non-negative value; do__5 prints it negated.
	 */
	private long price;

	private BigDecimal quantity;

	// JM
	private String unit;
	
	private VAT_LEVEL vat = VAT_LEVEL.A;
	
	/**
	 * do__4 requires 1 to 44 characters; the constructor does not check it, so a null id only
	 * fails when do__4 calls length().
	 */
	private String referenceReceiptId; 

	private SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
	
	private Seller seller = null;


	private ReceiptItemReturn(
    		String name,
            BigDecimal unitPrice,
            BigDecimal quantity,
            String unit,
            long price,
            VAT_LEVEL vat,
            String referenceReceiptId,			
    		Seller seller,
            SPECIAL_REGULATION specialRegulation
    ) throws EKasaException {

    	if (quantity.compareTo(BigDecimal.ZERO) < 0) {
    		throw new EKasaException(25L);
    	}
    	// More than four decimals is refused rather than rounded; for example, 0.12345 throws.
    	if (quantity.scale() > 4) {
    		throw new EKasaException(25L);
    	}
    	if (unitPrice.compareTo(BigDecimal.ZERO) < 0) {
    		throw new EKasaException(26L);
    	}
    	// The scale is checked before padding, so 1.123456 is rejected instead of being rounded to
    	// five places.
    	if (unitPrice.scale() > 5) {
    		throw new EKasaException(26L);
    	}  
    	// Raising the scale never needs rounding, so setScale(2) cannot throw here; for example, 5
    	// becomes 5.00 and 1.5 becomes 1.50.
    	if (unitPrice.scale() < 2) {
    		unitPrice = unitPrice.setScale(2);
    	}
    	if (price < 0) {
    		throw new EKasaException(27L);
    	}  
    	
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
	
	public String getReferenceReceiptId() {
		return referenceReceiptId;
	}
	
	public SPECIAL_REGULATION getSpecialRegulation() {
		return specialRegulation;
	}
	
	public static ReceiptItemReturn getInstance(
    		String name,
            BigDecimal unitPrice,
            BigDecimal quantity,
            String unit,
            long price,
            VAT_LEVEL vat,
            String referenceReceiptId,
            Seller seller,
            SPECIAL_REGULATION specialRegulation		
    ) throws EKasaException {
    	return new ReceiptItemReturn(name, unitPrice, quantity, unit, price, vat, referenceReceiptId, seller, specialRegulation);
    }	

	public static ReceiptItemReturn getInstance(
    		String name,
            BigDecimal unitPrice,
            BigDecimal quantity,
            String unit,
            long price,
            VAT_LEVEL vat,
            String referenceReceiptId,
            Seller seller
    ) throws EKasaException {
    	return new ReceiptItemReturn(name, unitPrice, quantity, unit, price, vat, referenceReceiptId, seller, SPECIAL_REGULATION.NONE);
    }	    

	public static ReceiptItemReturn getInstance(
    		String name,
            BigDecimal unitPrice,
            BigDecimal quantity,
            String unit,
            long price,
            VAT_LEVEL vat,
            String referenceReceiptId,			
            SPECIAL_REGULATION specialRegulation
    ) throws EKasaException {
    	return new ReceiptItemReturn(name, unitPrice, quantity, unit, price, vat, referenceReceiptId, null, specialRegulation);
    }	

    public static ReceiptItemReturn getInstance(
    		String name,
            BigDecimal unitPrice,
            BigDecimal quantity,
            String unit,
            long price,
            VAT_LEVEL vat,
            String referenceReceiptId
    ) throws EKasaException {
    	return new ReceiptItemReturn(name, unitPrice, quantity, unit, price, vat, referenceReceiptId, null, SPECIAL_REGULATION.NONE);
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
			
			// A name wider than one row, or a unit over three printable characters, is rejected
			// before any byte is written.
			if ((len = Printer.getPrintableLength(printer, name, false)) > chars) {
				throw new EKasaException(14L);
			}				
			
	    	if ((len = Printer.getPrintableLength(printer, name, false)) > chars) {
				throw new EKasaException(14L);
			}
	
	    	if ((len = Printer.getPrintableLength(printer, unit, false)) > 3) {
				throw new EKasaException(14L);
			}
			
			// One builder is reused: it holds the reference text first, is cleared, and then holds
			// the formatted item text.
			StringBuilder sb = new StringBuilder();

			// The order header, then reference, then item is the order in which the rows appear on
			// the receipt.
			baos.write(Printer.replaceEsc(printer, Localization.getString(
					"paragon.item.return")).getBytes(printer.getCharset())); // (Vratenie)
			baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
			++row;
			row = do_.if_.do__6(printer, baos, row, isfictive);

			sb.setLength(0);
			sb.append(Localization.getString("paragon.item.reference"));
			sb.append(referenceReceiptId);

			List<String> list = new ArrayList<>();
			// splitText receives the row width and fills list; each resulting piece is printed and
			// counted as its own row, so a long id can use several rows.
			Printer.splitText(list, sb.toString(), printer.getCharPerRow());

			for (String txt : list) {
				baos.write(Printer.replaceEsc(printer, txt).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				++row;
				row = do_.if_.do__6(printer, baos, row, isfictive);
			}

			sb.setLength(0);
			
			String mna = name;
			String mnu = unitPrice.toString();
			String mna1 = quantity.toString();
			String mna2 = unit;
			// The negated price gives the return line the opposite sign from a sale line that has
			// the same price.
			String mna3 = Printer.formatNumber(-price, 2, 0);
			String mna4 = mark;
			String mna5 = vat.name();
			
			String format;
			// Both branches pass the same seven values; only the format returned by
			// getParagonItemSaleFormat changes with isPlatcaDph, and String.format ignores
			// arguments the format does not use.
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
			Printer.splitText(lines, txt, printer.getCharPerRow());
			
			for (String line : lines) {
				baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				++row;
				// Like the header and reference loops, this loop keeps do__6's result as the row
				// count.
				row = do_.if_.do__6(printer, baos, row, isfictive);
			}				

			// The seller block continues from the current row and returns the new row count.
			if (seller != null) {
				row = seller.do__4(printer, configuration, baos, row, isfictive);
			}
			
		} catch (IOException e) {
			// Write failures become EKasaException; bytes already in baos stay there.
			throw new EKasaException(13L);
		}
		
		return row;
	}
	
	@Override
	public final void do__4(for_ configuration) throws EKasaException {
	
		if (name == null || name.length() < 0 || name.length() > 255) { // Checks the invariants, preconditions before execute command
			throw new EKasaException(52L);
		}

		// Limits are inclusive on both ends.
		if (price < -1000000000L || price > 1000000000L) {
			throw new EKasaException(52L);
		}	

		// At most four decimals and a value within 0..10000000 inclusive; 10000000.0001 fails on
		// the upper bound.
		if (quantity.scale() > 4 || quantity.compareTo(BigDecimal.ZERO) < 0 || quantity.compareTo(new BigDecimal("10000000")) > 0) {
			throw new EKasaException(52L);
		}

		if (seller != null) {
			seller.do__5();
		}

		// An empty id or one of 45 characters is rejected; this runs after the seller check, so a
		// seller failure is reported first.
		if (!(referenceReceiptId.length() > 0 && referenceReceiptId.length() <= 44)) { 
			throw new EKasaException(52L);
		}

		// The value for this VAT level must be 0, 10 or 20; any nonzero value also requires the
		// special regulation to be NONE.
		int	isPlatcaDph = configuration.do__6(vat);
		if (isPlatcaDph != 0 && isPlatcaDph != 10 && isPlatcaDph != 20) {
			throw new EKasaException(52L);
		}

		if (isPlatcaDph != 0 && specialRegulation != SPECIAL_REGULATION.NONE) {
			throw new EKasaException(52L);
		}			
	}
}
