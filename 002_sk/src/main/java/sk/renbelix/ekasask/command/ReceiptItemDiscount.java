/*
 * Models a discount line on a receipt and writes it into a printer byte buffer. Instances come
 * only from the getInstance overloads, whose private constructor refuses a negative quantity or a
 * zero price; the name, price range, quantity, seller and VAT checks are left to do__4. do__5
 * prints the name and the negated price on one row, or on two rows when the name is too long, then
 * a VAT marker or a localized no-VAT label. Each row ends with CRLF, and the row count then passes
 * through do_.if_.do__6 and, when set, through the seller; do__5 returns the updated count.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import root.case_.if_;
import root.for_.do_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.for_;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class ReceiptItemDiscount implements MessageItemInterfaceParagonVat {
	
	private String name;
	
	private long price;

	private BigDecimal quantity;

	/**
	 * Each constructor call assigns both fields from its arguments, so these defaults are always
	 * replaced, and a null argument is stored as null.
	 */
	private VAT_LEVEL vat = VAT_LEVEL.A;
	
	private SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
	
	/**
	 * Stays null when an overload without a seller is used; do__5 then prints no seller block and
	 * do__4 skips seller validation.
	 */
	private Seller seller = null;


	private ReceiptItemDiscount(
    		String name,
            BigDecimal quantity,
            long price,
            VAT_LEVEL vat,
    		Seller seller,
            SPECIAL_REGULATION specialRegulation
    ) throws EKasaException {

    	// Only the sign is checked here; quantity scale and the upper bound are enforced later by
    	// do__4.
    	if (quantity.compareTo(BigDecimal.ZERO) < 0) {
    		throw new EKasaException(25L);
    	}
    	// Unlike sale and return items, a negative price is accepted; only zero is refused.
    	if (price == 0) {
    		throw new EKasaException(27L);
    	}
    	
        this.name = name;
        this.quantity = quantity;
		this.price = price;
        this.vat = vat;
        this.seller = seller;
        this.specialRegulation = specialRegulation;
    }

	public Seller getSeller() {
		return seller;
	}

	@Override
	public String getUnit() {
		// Discount lines have no unit, so an empty string is returned rather than null.
		return "";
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
	
	public static ReceiptItemDiscount getInstance(
    		String name,
            BigDecimal quantity,
            long price,
            VAT_LEVEL vat,
            Seller seller,
            SPECIAL_REGULATION specialRegulation
    ) throws EKasaException {
    	return new ReceiptItemDiscount(name, quantity, price, vat, seller, specialRegulation);
    }	

	public static ReceiptItemDiscount getInstance(
    		String name,
            BigDecimal quantity,
            long price,
            VAT_LEVEL vat,
            Seller seller
    ) throws EKasaException {
    	return new ReceiptItemDiscount(name, quantity, price, vat, seller, SPECIAL_REGULATION.NONE);
    }	    
	

	public static ReceiptItemDiscount getInstance(
    		String name,
            BigDecimal quantity,
            long price,
            VAT_LEVEL vat,
            SPECIAL_REGULATION specialRegulation
    ) throws EKasaException {
    	return new ReceiptItemDiscount(name, quantity, price, vat, null, specialRegulation);
    }	
	
    public static ReceiptItemDiscount getInstance(
    		String name,
            BigDecimal quantity,
            long price,
            VAT_LEVEL vat
    ) throws EKasaException {
    	return new ReceiptItemDiscount(name, quantity, price, vat, null, SPECIAL_REGULATION.NONE);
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
			// chars is the row width; rowlenPrice columns are kept for the price and four more are
			// held back. For example, with chars 40 and rowlenPrice 10, a name up to 26 printable
			// characters shares the row with the price, and a longer one gets its own row.
			int chars = printer.getCharPerRow();
			int len;
	
	    	// A name wider than a whole row is rejected before anything is written to baos.
	    	if ((len = Printer.getPrintableLength(printer, name, false)) > chars) {
				throw new EKasaException(14L);
			}
			
	    	int rowlenPrice = printer.getParagonItemDiscountPriceSize();
	    	
			// Long-name case: the name fills its own row, and the price goes on the next row with
			// width chars - 4, so the marker still fits after it.
			if (len > chars - rowlenPrice - 4) {
				baos.write(Printer.replaceEsc(printer, name).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				++row;
				// After every CRLF the row count is replaced by whatever do_.if_.do__6 returns,
				// not just incremented.
				row = do_.if_.do__6(printer, baos, row, isfictive);
				
				// The price is negated, so a positive discount amount is printed with a minus
				// sign.
				baos.write(Printer.replaceEsc(printer, Printer.formatNumber(-price, 2, chars-4)).getBytes(printer.getCharset()));
			} else {
				// The name is left-aligned into exactly the width that remains beside the price,
				// so the price starts in the same column on every short-name row.
				baos.write(Printer.alignText(printer, name, PRINT_ALIGNMENT.LEFT, chars - rowlenPrice - 4, true, false));
				baos.write(Printer.replaceEsc(printer, Printer.formatNumber(-price, 2, rowlenPrice)).getBytes(printer.getCharset()));
			}
			
			// With isPlatcaDph the mark is padded or cut to exactly three characters, then the VAT
			// level name follows; for example, mark "*" becomes "*  A". Otherwise the mark is cut
			// to one character and followed by the localized no-VAT text.
			if (configuration.if__3().do__4.isPlatcaDph()) {
				baos.write((mark + "   ").substring(0, 3).getBytes(printer.getCharset()));
				baos.write(vat.name().getBytes(printer.getCharset()));
			} else {
				baos.write((mark + " ").substring(0, 1).getBytes(printer.getCharset()));
				baos.write(Localization.getString("paragon.no_vat").getBytes(printer.getCharset()));
			}

			baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
			++row;
			row = do_.if_.do__6(printer, baos, row, isfictive);
			
			if (seller != null) {
				row = seller.do__4(printer, configuration, baos, row, isfictive);
			}
			
		} catch (IOException e) {
			// Write failures are rethrown as EKasaException; bytes already written are not removed
			// from baos.
			throw new EKasaException(13L);
		}
		
		return row;
	}
	
	@Override
	public final void do__4(for_ configuration) throws EKasaException {
	
		if (name == null || name.length() < 0 || name.length() > 255) { // Checks the invariants, preconditions before execute command
			throw new EKasaException(52L);
		}

		// Both limits are inclusive, so -1000000000 and 1000000000 pass.
		if (price < -1000000000L || price > 1000000000L) {
			throw new EKasaException(52L);
		}	

		// Quantity needs at most four decimals and must lie in 0..10000000 inclusive; for example,
		// 1.23456 fails on scale.
		if (quantity.scale() > 4 || quantity.compareTo(BigDecimal.ZERO) < 0 || quantity.compareTo(new BigDecimal("10000000")) > 0) {
			throw new EKasaException(52L);
		}

		if (seller != null) {
			seller.do__5();
		}

		// The value returned for this VAT level must be 0, 10 or 20, and any nonzero value also
		// forbids a special regulation other than NONE.
		int	isPlatcaDph = configuration.do__6(vat);
		if (isPlatcaDph != 0 && isPlatcaDph != 10 && isPlatcaDph != 20) {
			throw new EKasaException(52L);
		}

		if (isPlatcaDph != 0 && specialRegulation != SPECIAL_REGULATION.NONE) {
			throw new EKasaException(52L);
		}			
	}
}
