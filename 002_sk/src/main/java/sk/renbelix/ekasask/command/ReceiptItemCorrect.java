/*
 * Models a correction item on a receipt: the same priced fields as the other receipt items plus
 * the identifier of the receipt it refers to. The getInstance overloads feed the private
 * constructor, which checks signs and unit price decimals. do__4 checks the stored values against
 * a configuration, including the reference identifier length. do__5 writes the localized correct
 * heading, a wrapped reference line, the item line with the amount negated and then any seller
 * lines, returning the row count reached.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;

import root.case_.if_;
import root.for_.do_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.for_;
import sk.renbelix.ekasask.int_;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class ReceiptItemCorrect implements MessageItemInterfaceParagonVat
{
	
	private BigDecimal unitPrice;
	private long price;
	private BigDecimal quantity;
	private String unit;
	private String name;
	private VAT_LEVEL vat = VAT_LEVEL.A;
	private SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
	private Seller seller = null;
	/**
	 * Identifier of the referenced receipt, printed after the localized reference prefix; do__4
	 * requires it to be 1 to 44 characters.
	 */
	private String referenceReceiptId;
	
	/**
	 * Only the sign of quantity is checked here (code 25); its decimals are limited later by
	 * do__4, which rejects more than four with code 52. Unit price must be non-negative with at
	 * most five decimals (code 26), and price must be non-negative (code 27).
	 */
	private ReceiptItemCorrect(String name, java.math.BigDecimal unitPrice, java.math.BigDecimal quantity, String unit, long price, VAT_LEVEL vat, String referenceReceiptId, Seller seller, SPECIAL_REGULATION specialRegulation) throws sk.renbelix.ekasask.EKasaException
	{
		if (quantity.compareTo(BigDecimal.ZERO) < 0)
		{
			throw new sk.renbelix.ekasask.EKasaException(25L);
		}
		if (unitPrice.compareTo(BigDecimal.ZERO) < 0)
		{
			throw new sk.renbelix.ekasask.EKasaException(26L);
		}
		//check decimals
		if (unitPrice.scale() > 5)
		{
			throw new sk.renbelix.ekasask.EKasaException(26L);
		}
		// setScale(2) only widens the scale, so nothing is rounded: 7 becomes 7.00 and 0.5 becomes
		// 0.50.
		if (unitPrice.scale() < 2)
		{
			unitPrice = unitPrice.setScale(2);
		}
		if (price < 0)
		{
			throw new sk.renbelix.ekasask.EKasaException(27L);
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
	
	public java.math.BigDecimal getUnitPrice()
	{
		return unitPrice;
	}
	
	public Seller getSeller()
	{
		return seller;
	}
	
	public String getUnit()
	{
		return unit;
	}
	
	public long getPrice()
	{
		return price;
	}
	
	public java.math.BigDecimal getQuantity()
	{
		return quantity;
	}
	
	public String getName()
	{
		return name;
	}
	
	public VAT_LEVEL getVat()
	{
		return vat;
	}
	
	public String getReferenceReceiptId()
	{
		return referenceReceiptId;
	}
	
	public SPECIAL_REGULATION getSpecialRegulation()
	{
		return specialRegulation;
	}
	
	public static ReceiptItemCorrect getInstance(String name, java.math.BigDecimal unitPrice, java.math.BigDecimal quantity, String unit, long price, VAT_LEVEL vat, String referenceReceiptId, Seller seller, SPECIAL_REGULATION specialRegulation) throws sk.renbelix.ekasask.EKasaException
	{
		return new ReceiptItemCorrect(name, unitPrice, quantity, unit, price, vat, referenceReceiptId, seller, specialRegulation);
	}
	
	/**
	 * The shorter overloads pass a null seller and/or SPECIAL_REGULATION.NONE in place of the
	 * omitted arguments.
	 */
	public static ReceiptItemCorrect getInstance(String name, java.math.BigDecimal unitPrice, java.math.BigDecimal quantity, String unit, long price, VAT_LEVEL vat, String referenceReceiptId, Seller seller) throws sk.renbelix.ekasask.EKasaException
	{
		return new ReceiptItemCorrect(name, unitPrice, quantity, unit, price, vat, referenceReceiptId, seller, SPECIAL_REGULATION.NONE);
	}
	
	public static ReceiptItemCorrect getInstance(String name, java.math.BigDecimal unitPrice, java.math.BigDecimal quantity, String unit, long price, VAT_LEVEL vat, String referenceReceiptId, SPECIAL_REGULATION specialRegulation) throws sk.renbelix.ekasask.EKasaException
	{
		return new ReceiptItemCorrect(name, unitPrice, quantity, unit, price, vat, referenceReceiptId, null, specialRegulation);
	}
	
	public static ReceiptItemCorrect getInstance(String name, java.math.BigDecimal unitPrice, java.math.BigDecimal quantity, String unit, long price, VAT_LEVEL vat, String referenceReceiptId) throws sk.renbelix.ekasask.EKasaException
	{
		return new ReceiptItemCorrect(name, unitPrice, quantity, unit, price, vat, referenceReceiptId, null, SPECIAL_REGULATION.NONE);
	}
	
	/**
	 * Name and unit widths are checked before anything is written. A name wider than a row or a
	 * unit over three printable characters throws code 14, and an IOException while writing
	 * becomes code 13. The returned value is the row count after the last line written, seller
	 * lines included.
	 */
	@Override
	public final int do__5(AbstractPrinter printer, if_ configuration, ByteArrayOutputStream baos, int row, String mark, boolean invalid, sk.renbelix.ekasask.command.MessageItemInterface.SECTION_TYPE sectionType) throws sk.renbelix.ekasask.EKasaException
	{
		try
		{
			int chars = printer.getCharPerRow();
			//check printability of item name
			if (Printer.getPrintableLength(printer, name, false) > chars)
			{
				throw new sk.renbelix.ekasask.EKasaException(14L);
			} //if
			if (Printer.getPrintableLength(printer, name, false) > chars)
			{
				throw new sk.renbelix.ekasask.EKasaException(14L);
			} //if
			if (Printer.getPrintableLength(printer, unit, false) > 3)
			{
				throw new sk.renbelix.ekasask.EKasaException(14L);
			} //if
			StringBuilder sb = new StringBuilder();
			java.util.List<String> list;
			String txt;
			baos.write(Printer.replaceEsc(printer, Localization.getString("paragon.item.correct")).getBytes(printer.getCharset()));
			baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
			row++;
			row = do_.if_.do__6(printer, baos, row, invalid);
			sb.setLength(0);
			// The prefix and identifier are joined before splitting, so a long identifier
			// continues onto further rows, each written with CRLF and counted in row.
			sb.append(Localization.getString("paragon.item.reference"));
			sb.append(referenceReceiptId);
			Printer.splitText(list = new ArrayList(), sb.toString(), printer.getCharPerRow());
			for (String txt2 : list)
			{
				baos.write(Printer.replaceEsc(printer, txt2).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				row++;
				row = do_.if_.do__6(printer, baos, row, invalid);
			}
			// The builder is cleared so the item line does not carry the reference text.
			sb.setLength(0);
			int_ settings;
			String format;
			String txtName = name;
			String txtUnitPrice = unitPrice.toString();
			String txtQuantity = quantity.toString();
			String txtUnit = unit;
			// corrected amount is printed as negative
			String txtPrice = Printer.formatNumber(-price, 2, 0);
			String txtMark = mark;
			String txtVat = vat.name();
			// isPlatcaDph selects one of two item formats; both take name, unit price, quantity,
			// unit, negated price, mark and VAT level name in that order.
			if ((settings = configuration.if__3()).do__4.isPlatcaDph())
			{
				format = Printer.getParagonItemSaleFormat(printer, true);
			}
			else
			{
				format = Printer.getParagonItemSaleFormat(printer, false);
			}
			sb.append(String.format(format, txtName, txtUnitPrice, txtQuantity, txtUnit, txtPrice, txtMark, txtVat));
			txt = sb.toString();
			Printer.splitText(list = new ArrayList(), txt, printer.getCharPerRow());
			for (String line : list)
			{
				baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				row++;
				// The returned value is stored, so row follows any adjustment made by the helper.
				row = do_.if_.do__6(printer, baos, row, invalid);
			}
			// A seller, when set, appends its lines and returns the updated row count, which this
			// method passes back.
			if (seller != null)
			{
				row = seller.do__4(printer, configuration, baos, row, invalid);
			}
			return row;
		}
		catch (java.io.IOException ex)
		{
			throw new sk.renbelix.ekasask.EKasaException(13L);
		}
	}
	
	/**
	 * Throws code 52 on the first failure, in this order: name missing or over 255 characters,
	 * price outside plus or minus 1,000,000,000, quantity with more than four decimals or outside
	 * 0 to 10,000,000, the seller's own check, then a reference identifier that is empty or longer
	 * than 44 characters.
	 */
	@Override
	public final void do__4(for_ configuration) throws sk.renbelix.ekasask.EKasaException
	{
		if (name == null || name.length() < 0 || name.length() > 255)
		{
			throw new sk.renbelix.ekasask.EKasaException(52L);
		}
		if (price < -1000000000L || price > 1000000000L)
		{
			throw new sk.renbelix.ekasask.EKasaException(52L);
		}
		if (quantity.scale() > 4 || quantity.compareTo(BigDecimal.ZERO) < 0 || quantity.compareTo(new BigDecimal("10000000")) > 0)
		{
			throw new sk.renbelix.ekasask.EKasaException(52L);
		}
		if (seller != null)
		{
			seller.do__5();
		}
		if (referenceReceiptId.length() <= 0 || referenceReceiptId.length() > 44)
		{
			throw new EKasaException(52L);
		}
		int vatCode;
		// Only VAT codes 0, 10 and 20 from configuration.do__6 pass. A special regulation other
		// than NONE is accepted only with code 0, so code 10 with a regulation set throws.
		if (((vatCode = configuration.do__6(vat)) != 0) && vatCode != 10 && vatCode != 20)
		{
			throw new sk.renbelix.ekasask.EKasaException(52L);
		}
		if (vatCode != 0 && specialRegulation != SPECIAL_REGULATION.NONE)
		{
			throw new sk.renbelix.ekasask.EKasaException(52L);
		}
	}
	
}
