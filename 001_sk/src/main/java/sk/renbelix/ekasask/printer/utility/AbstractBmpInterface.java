/*
 * Adapts an AbstractPrinterInterface driver to the BmpPrinter type. getInstance binds the driver,
 * and layout queries such as characters per row, the receipt item format and the VAT table
 * settings are forwarded to it. rewriteEscSequence runs text through a fixed chain of
 * BmpUniversalRewriter steps, each receiving the previous step's output together with this object.
 * render turns printer bytes into an Image, using a renderer chosen by the runtime vendor.
 */
package sk.renbelix.ekasask.printer.utility;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.printer.driver.BmpPrinter;

public class AbstractBmpInterface extends BmpPrinter {

	private AbstractPrinterInterface driver;

	/**
	 * Static, so every instance shares it, and each getInstance call overwrites it with the newest
	 * driver's value. It is read only when an instance has no driver.
	 */
	private static int charsPerRow;
	
	/**
	 * Creates an instance bound to driver. The driver must be non-null, because its character
	 * count is read before anything else.
	 */
	public static AbstractBmpInterface getInstance(AbstractPrinterInterface driver) {
		charsPerRow = driver.getCharPerRow();
		AbstractBmpInterface abs = new AbstractBmpInterface();
		abs.setDriver(driver);
		return abs;
	}

	private void setDriver(AbstractPrinterInterface driver) {
		this.driver = driver;
	}

	@Override
	public int getCharPerRow() {
		if (driver != null)
			return driver.getCharPerRow();
		return charsPerRow;
	}

	/**
	 * Applies each rewriter in the fixed order below, feeding the result of one into the next.
	 * Reordering these lines changes which intermediate text each rewriter sees.
	 */
	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {

		text = BmpUniversalRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);

		text = BmpUniversalRewriter.REWRITER_ALIGNMENT.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_QR_SIZE.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_QR_PRINT.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_QR_DATA.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(text, getCharset(), printable, this);
		text = BmpUniversalRewriter.REWRITE_DISP.rewrite(text, getCharset(), printable, this);
		return text;
	}

	@Override
	public String getParagonItemSaleFormat(boolean platca) {
		return driver.getParagonItemSaleFormat(platca);
	}

	@Override
	public String getVatTableTitle() throws EKasaException {
		return driver.getVatTableTitle();
	}

	@Override
	public int[] getVatTableCols() {
		return driver.getVatTableCols();
	}

	@Override
	public String getVatTableFormat() {
		return driver.getVatTableFormat();
	}

	/**
	 * Picks the renderer by the java.specification.vendor system property. A vendor containing
	 * ANDROID, in any letter case, gets PrinterRendererN, and any other vendor gets the AWT
	 * renderer; both receive this object as the printer.
	 */
	public Image render(byte[] data) {
		if (System.getProperty("java.specification.vendor").toUpperCase()
				.contains("ANDROID")) {
			return new PrinterRendererN().render(this, data);
		} else
			return new AwtPrinterRenderer().render(this, data);
	}
}
