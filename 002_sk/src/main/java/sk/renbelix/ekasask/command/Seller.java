/*
 * Holds a seller identifier and its type, checks the identifier's format, and prints a labelled
 * seller line on a receipt. print wraps the line to the printer's width and hands each finished
 * row to do_.if_.do__6. It returns the advanced row counter, so later receipt sections can
 * continue numbering from there.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import root.case_.if_;
import root.for_.do_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.SELLER_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class Seller {
	private String sellerId;
	private SELLER_TYPE sellerType;
	
	private Seller(SELLER_TYPE sellerType, String sellerId) {
		this.sellerType = sellerType;
		this.sellerId = sellerId;
	}

	public static Seller getInstance(SELLER_TYPE sellerType, String sellerId) {
		return new Seller(sellerType, sellerId);
	}
	
	public String getSellerId() {
		return sellerId;
	}

	public void setSellerId(String sellerId) {
		this.sellerId = sellerId;
	}

	public SELLER_TYPE getSellerType() {
		return sellerType;
	}

	public void setSellerType(SELLER_TYPE sellerType) {
		this.sellerType = sellerType;
	}

	/**
	 * Builds the text "<seller label> <type label> <id>" and wraps it with Printer.splitText to
	 * printer.getCharPerRow() characters. Each piece is encoded in the printer's charset and
	 * followed by a CRLF sequence. It returns row plus the number of lines written.
	 */
	public final int print(AbstractPrinter printer, if_ configuration, ByteArrayOutputStream baos, int row, boolean invalid)
			throws EKasaException {
		try {
			StringBuilder sb = new StringBuilder();
			sb.setLength(0);
				sb.append(Localization.getString("paragon.seller"));
				sb.append(" ");
				// Only DIC and IC_DPH add a type label, and any other type leaves only the two
				// spaces around it. A null sellerType makes this switch throw
				// NullPointerException.
				switch (sellerType)
				{
					case DIC:
						sb.append(Localization.getString("paragon.dic"));
						break;
					case IC_DPH:
						sb.append(Localization.getString("paragon.icdph"));
						break;
				}
				sb.append(" ");
				sb.append(sellerId);
				List<String> lines = new ArrayList<String>();
				Printer.splitText(lines, sb.toString(), printer.getCharPerRow(), true);
				for (String line : lines) {
					baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
					baos.write(printer
							.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					row++;
					
					// Called after each row with the row count already increased, so it sees the
					// number of the row just written.
					do_.if_.do__6(printer, baos, row, invalid);
				}
		
			return row;
		} catch (IOException e) {
			throw new EKasaException((long)13);
		}
	}


	/**
	 * The identifier must be 1 to 50 ASCII letters or digits, otherwise code 52 is thrown. For
	 * example, "SK2020" passes, while "SK 2020" (space) and "" fail.
	 */
	public final void validate() throws EKasaException {
		if(!Pattern.matches("[0-9a-zA-Z]{1," + (50) + "}", sellerId))
		{
			throw new EKasaException((long)52);
		}

	}
}
