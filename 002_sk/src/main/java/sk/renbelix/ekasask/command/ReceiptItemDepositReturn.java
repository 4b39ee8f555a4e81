/*
 * Models a receipt item printed under the localized return_deposite heading. It holds name, unit
 * price, quantity, unit, a non-negative amount as a long, VAT level, special regulation and an
 * optional seller. The getInstance overloads are the only way in, and they go through the private
 * constructor's sign and scale checks. do__4 validates the stored values against a configuration.
 * do__5 writes the heading, the item line showing the amount as negative and any seller lines into
 * the buffer, returning the row count reached.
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

public class ReceiptItemDepositReturn implements MessageItemInterfaceParagonVat
{
	
	/**
	 * Two to five decimals after construction; values with fewer than two are padded, so 4.5
	 * prints as 4.50.
	 */
	private BigDecimal unitPrice;
	private long price;
	/**
	 * Limited to four decimals: 1.25 passes, and 1.23456 is rejected with code 25.
	 */
	private BigDecimal quantity;
	private String unit;
	private String name;
	private VAT_LEVEL vat = VAT_LEVEL.A;
	private SPECIAL_REGULATION specialRegulation = SPECIAL_REGULATION.NONE;
	private Seller seller = null;
	
	/**
	 * The order of checks fixes which code is thrown: 25 for quantity, 26 for unit price, 27 for
	 * price. Name, unit, vat and seller are stored without checks here.
	 */
	private ReceiptItemDepositReturn(String name, java.math.BigDecimal unitPrice, java.math.BigDecimal quantity, String unit, long price, VAT_LEVEL vat, Seller seller, SPECIAL_REGULATION specialRegulation) throws sk.renbelix.ekasask.EKasaException
	{
		if (quantity.compareTo(BigDecimal.ZERO) < 0)
		{
			throw new sk.renbelix.ekasask.EKasaException(25L);
		}
		//check decimals
		if (quantity.scale() > 4)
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
		// Widening the scale with setScale(2) needs no rounding. A value such as 1E+3 has scale
		// -3, passes the decimal check and becomes 1000.00.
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
	
	public SPECIAL_REGULATION getSpecialRegulation()
	{
		return specialRegulation;
	}
	
	public static ReceiptItemDepositReturn getInstance(String name, java.math.BigDecimal unitPrice, java.math.BigDecimal quantity, String unit, long price, VAT_LEVEL vat, Seller seller, SPECIAL_REGULATION specialRegulation) throws sk.renbelix.ekasask.EKasaException
	{
		return new ReceiptItemDepositReturn(name, unitPrice, quantity, unit, price, vat, seller, specialRegulation);
	}
	
	/**
	 * The shorter overloads pass a null seller and/or SPECIAL_REGULATION.NONE in place of the
	 * omitted arguments.
	 */
	public static ReceiptItemDepositReturn getInstance(String name, java.math.BigDecimal unitPrice, java.math.BigDecimal quantity, String unit, long price, VAT_LEVEL vat, Seller seller) throws sk.renbelix.ekasask.EKasaException
	{
		return new ReceiptItemDepositReturn(name, unitPrice, quantity, unit, price, vat, seller, SPECIAL_REGULATION.NONE);
	}
	
	public static ReceiptItemDepositReturn getInstance(String name, java.math.BigDecimal unitPrice, java.math.BigDecimal quantity, String unit, long price, VAT_LEVEL vat, SPECIAL_REGULATION specialRegulation) throws sk.renbelix.ekasask.EKasaException
	{
		return new ReceiptItemDepositReturn(name, unitPrice, quantity, unit, price, vat, null, specialRegulation);
	}
	
	public static ReceiptItemDepositReturn getInstance(String name, java.math.BigDecimal unitPrice, java.math.BigDecimal quantity, String unit, long price, VAT_LEVEL vat) throws sk.renbelix.ekasask.EKasaException
	{
		return new ReceiptItemDepositReturn(name, unitPrice, quantity, unit, price, vat, null, SPECIAL_REGULATION.NONE);
	}
	
	/**
	 * Widths are checked before anything is written: the name must be no wider than a printer row
	 * and the unit at most three printable characters, otherwise code 14 is thrown. An IOException
	 * during writing is turned into code 13.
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
			int_ settings;
			String format;
			String txt;
			java.util.List<String> list;
			baos.write(Printer.replaceEsc(printer, Localization.getString("paragon.item.return_deposite")).getBytes(printer.getCharset()));
			baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
			row++;
			row = do_.if_.do__6(printer, baos, row, invalid);
			sb.setLength(0);
			String txtName = name;
			String txtUnitPrice = unitPrice.toString();
			String txtQuantity = quantity.toString();
			String txtUnit = unit;
			// returned amount is printed as negative
			String txtPrice = Printer.formatNumber(-price, 2, 0);
			String txtMark = mark;
			String txtVat = vat.name();
			// The isPlatcaDph flag picks one of two formats; each gets name, unit price, quantity,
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
			// Splitting to the row width can yield several lines. Each is passed through
			// replaceEsc, encoded in the printer charset and ended with CRLF.
			Printer.splitText(list = new ArrayList(), txt, printer.getCharPerRow());
			for (String line : list)
			{
				baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				row++;
				// The row helper may adjust the count, so its return value is kept.
				row = do_.if_.do__6(printer, baos, row, invalid);
			}
			// A seller, when set, writes its lines after the item, and its returned row count is
			// passed back to the caller.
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
	 * Throws code 52 on the first failure: name null or over 255 characters, price beyond plus or
	 * minus 1,000,000,000, quantity with over four decimals or outside 0 to 10,000,000, or a
	 * failing seller check.
	 */
	@Override
	public final void do__4(for_ configuration) throws sk.renbelix.ekasask.EKasaException
	{
		if (name == null || name.length() < 0 || name.length() > 255)
		{
			throw new EKasaException(52L);
		}
		if (price < -1000000000L || price > 1000000000L)
		{
			throw new EKasaException(52L);
		}
		if (quantity.scale() > 4 || quantity.compareTo(BigDecimal.ZERO) < 0 || quantity.compareTo(new BigDecimal("10000000")) > 0)
		{
			throw new EKasaException(52L);
		}
		if (seller != null)
		{
			seller.do__5();
		}
		int vatCode;
		// Only codes 0, 10 and 20 from configuration.do__6 are accepted, and any special
		// regulation other than NONE requires code 0; code 10 with NONE passes.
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
