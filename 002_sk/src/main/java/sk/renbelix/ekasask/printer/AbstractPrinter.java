/*
 * Base for printer drivers: subclasses supply the device commands, row width and column widths.
 * The shared code here builds separator lines, receipt item and VAT table format strings, and the
 * VAT header line from those widths. Drivers are loaded by class name through getInstance, which
 * calls the driver's own static getInstance. Callers fill the format strings with String.format,
 * and the Printer helpers check that each string contains the positional arguments they need.
 */
package sk.renbelix.ekasask.printer;

import java.lang.reflect.Method;
import java.nio.charset.Charset;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.BARCODE_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.driver.BmpPrinter;

public abstract class AbstractPrinter {

	private static Logger logger = LoggerManager.getLogger(AbstractPrinter.class.getName());

	private String singleSeparator;
	private String doubleSeparator;
	protected Charset charset;
	
	/**
	 * getCharPerRow is called here, during construction, so a driver must return its width without
	 * depending on its own constructor having run. A width of 42 gives separators of 42 dashes or
	 * 42 equal signs.
	 */
	public AbstractPrinter() {
		String s = String.format("%"+getCharPerRow()+"s","");
		singleSeparator = s.replace(" ", "-");
		doubleSeparator = s.replace(" ", "=");
	}
	
    public String getSingleSeparator() {
    	return singleSeparator;
    }

    public String getDoubleSeparator() {
    	return doubleSeparator;
    }

	public Charset getDefaultCharset() {
		return charset;
	}

	public abstract byte[] getAlignment(PRINT_ALIGNMENT alignment);


	public abstract int getCharPerRow();

	public abstract boolean isQRsupport();
	
	public abstract int getDotsPerLine();

	public Charset getCharset() {
		return charset;
	}

	/**
	 * The named class must have a public static no-argument getInstance. Any failure while loading
	 * or calling it is logged as fatal and null is returned, so callers must check for null.
	 */
	public static AbstractPrinter getInstance(String printerType) {
		try {
			@SuppressWarnings("rawtypes")
			Class cls = Class.forName(printerType);
			Method met = cls.getMethod("getInstance", (Class[])null);
			return (AbstractPrinter)met.invoke(null, (Object[])null);
		}catch (Exception e) {
			logger.fatal("Printer driver initialization", e);
		}

		return null;
	}

	public abstract byte[] printImage(int width, int height, byte[] data) throws EKasaException;

	public abstract byte[] loadNvImage(int id, byte[] data) throws EKasaException;

	public abstract byte[] printNvImage(int id) throws EKasaException;

	public abstract byte[] getEscSequence(PRINT_SEQUENCE_TYPE type);

	/**
	 * Barcode cmd
	 */
	public abstract byte[] getBarcode(String barcode, BARCODE_TYPE type, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int width, int height) throws EKasaException;
	
	/**
	 * Status reguest
	 */
	public abstract PrinterEsc[] getPrinterStatusEsc();
	
	/**
	 * Status connection
	 */
	public abstract PrinterEsc getPrinterConnectionStatus();

	public abstract PrinterStatus parsePrinterStatus(PrinterEsc[] statuses);

	public abstract byte[] getQrCode(String qrText, QR_CODE_TYPE type) throws EKasaException;
	
	/**
	 * Final rewrite of esc sequences
	 * 
	 * @param text
	 */
	public abstract String rewriteEscSequence(String text, boolean windowsEnter, boolean forAnnouncement);

	
	@Deprecated
	public abstract int[] getVatTableCols();
	
	
	/**
	 * Hlavicky danoveho pren - ttitle
	 */
	public String getVatTableTitle() throws EKasaException {
		// Expects at least six widths: col[0] is a blank lead-in, col[1] to col[4] hold the
		// right-aligned rate, base, VAT and total headers, then come one space and col[5] as a
		// blank tail.
		int[] col = getVatTableCols();
		StringBuilder sb = new StringBuilder();
		if (col[0] > 0) {
			sb.append(String.format("%"+col[0]+"s", ""));
		}
		sb.append(new String(Printer.alignText(this,Localization.getString("paragon.vat.rate"), PRINT_ALIGNMENT.RIGHT, col[1], true, false), getCharset()));
		sb.append(new String(Printer.alignText(this,Localization.getString("paragon.vat.base"), PRINT_ALIGNMENT.RIGHT, col[2]), getCharset()));
		sb.append(new String(Printer.alignText(this,Localization.getString("paragon.vat.vat"), PRINT_ALIGNMENT.RIGHT, col[3]), getCharset()));
		sb.append(new String(Printer.alignText(this,Localization.getString("paragon.vat.total"), PRINT_ALIGNMENT.RIGHT, col[4]), getCharset()));
		sb.append(" ");
		if (col[5] > 0) {
			sb.append(String.format("%"+col[5]+"s", ""));
		}
		
		return sb.toString();
	}
	
	/**
	 * Text celkovej sumy danoveho prehladu
	 */
	public String getVatTableTotalText() {
		return Localization.getString("paragon.vat.total_amount");
	}

	public int getParagonItemDiscountPriceSize() {
		return 12;
	}

	public String getParagonItemSaleFormat(boolean platca) {
		// Price columns take a fixed 30 characters and the name column takes the rest, but at
		// least 10. With 42 characters per row the name gets 12; with 32 it is clamped from 2 to
		// 10. Argument 1 fills a whole row of its own. Without VAT the last column is one
		// character followed by the localized no-VAT text, and argument 7 is not used.
		int pricesCols = 11+3+12+4;
		int nameCols = getCharPerRow()-pricesCols;  
		
		if (platca) {
			return "%1$-" + getCharPerRow() + "s"
					+ "%2$" + (nameCols > 10 ? nameCols : 10) + "s"
					+ "%3$" + 11 + "s"
					+ "%4$-" + 3 + "s"
					+ "%5$" + 12 + "s" 
					+ "%6$3s"
					+ "%7$1s";
		}else {
			return "%1$-" + getCharPerRow() + "s"
					+ "%2$" + (nameCols > 10 ? nameCols : 10) + "s"
					+ "%3$" + 11 + "s"
					+ "%4$-" + 3 + "s"
					+ "%5$" + 12 + "s"
					+ "%6$1s" + Localization.getString("paragon.no_vat");
		}
	}
	
	public String getParagonItemVoucherFormat(boolean platca) {
		int pricesCols = 11+3+12+4;
		int nameCols = getCharPerRow()-pricesCols;  
		
		if (platca) {
			// Arguments 1 and 2 are left out and argument 3 is widened by the name width, so the
			// voucher's price columns line up with those of sale rows.
			return "%3$" + (nameCols+11) + "s"
					+ "%4$-" + 3 + "s"
					+ "%5$" + 12 + "s" 
					+ "%6$3s"
					+ "%7$1s";
		}else {
			return "%3$" + (nameCols+11) + "s"
					+ "%4$-" + 3 + "s"
					+ "%5$" + 12 + "s"
					+ "%6$1s" + Localization.getString("paragon.no_vat");
		}

	}
	
	public String getVatTableFormat() {
		int[] c = getVatTableCols();
		// Argument 1 spans the first two widths of getVatTableCols, matching the lead-in and rate
		// columns of the title line.
		return "%1$" + (c[0]+c[1]) + "s"
				+ "%2$" + c[2] + "s"
				+ "%3$" + c[3] + "s"
				+ "%4$" + c[4] + "s"
				+ "%5$1s";
	}
	
	public boolean printEmptyVatTableRow() {
		return true;
	}
	
	public BmpPrinter getEmailPrinter() {
		return BmpPrinter.getInstance();
	}

}
