/*
 * Builds printer commands for one printer model and hands them to the shared printer code. Command
 * bytes, layout widths and format strings are fixed values; the constructor sets the CP1250
 * charset that the rewriters and replacement strings use. Raw receipt text goes through
 * rewriteEscSequence, which applies the GimexRewriter rules one after another. QR codes are
 * printed as bitmaps: getQrCode renders a dithered image, centers it, sends it through printImage
 * and switches back to left alignment. Barcode and stored-image methods return empty byte arrays,
 * and no status query commands are supplied.
 */
package sk.renbelix.ekasask.printer.driver;

import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.BARCODE_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.utils.QRCode;

public class GimexBmp extends BmpPrinter {
	/**
	 * Public and not final, and read only in the constructor, so a new value affects only
	 * instances created after the change.
	 */
	public static String CHARSET_NAME = "CP1250";

	private static final byte DEFAULT_ESC_CR[] = { (byte)0x0D };

	private static final byte DEFAULT_ESC_LF[] = { (byte)0x0A };

	private static final byte DEFAULT_ESC_CRLF[] = { (byte)0x0D, (byte)0x0A };
	
	/**
	 * Empty, so a request for the cut sequence adds no bytes to the output.
	 */
	private static final byte DEFAULT_ESC_OREZ[] = {};
	
	private static final byte DEFAULT_ESC_LINE_PREFIX[] = {};

	private static final byte DEFAULT_ESC_FONT_CONDENSE_ON[] = { (byte)0x1B, (byte)'!', (byte)0x01 };

	private static final byte DEFAULT_ESC_FONT_CONDENSE_OFF[] = { (byte)0x1B, (byte)'!', (byte)0x00 };

	/**
	 * ESC+3+n
	 */
	private static final byte DEFAULT_ESC_LINE_CONDENSE_ON[] = { (byte)0x1B, (byte)'3', (byte)0x08 };

	/**
	 * ESC+2
	 */
	private static final byte DEFAULT_ESC_LINE_CONDENSE_OFF[] = { (byte)0x1B, (byte)'2' };

	private static final byte DEFAULT_ESC_FONT_SLOVAK[] = { (byte)0x1B, (byte)'t', (byte)0xFF };

	/**
	 * Switches the code table, sends one character byte, then ends with the same three bytes as
	 * DEFAULT_ESC_FONT_SLOVAK so later text uses that table again.
	 */
	private static final byte DEFAULT_ESC_EURO[] = { (byte)0x1B, (byte)'t', (byte)0x13, (byte)0xD5, (byte)0x1B, (byte)'t', (byte)0xFF };

	private static final byte DEFAULT_ESC_DOUBLE_CHAR_ON[] = { (byte)0x1D, (byte)'!', (byte)0x10 }; // 0001 0000 v pravom dolnom rohu malé W

	private static final byte DEFAULT_ESC_DOUBLE_CHAR_OFF[] = { (byte)0x1D, (byte)'!', (byte)0x00 };

	/**
	 * Ends with the same code-table bytes as DEFAULT_ESC_FONT_SLOVAK, so a reset also restores the
	 * table the euro sequence expects.
	 */
	private static final byte DEFAULT_ESC_DEFAULT[] = {
			(byte)0x1B, (byte)' ', (byte)0x00, // force printer to Character Right Spacing
			(byte)0x1B, (byte)'-', (byte)0x00, // force printer to Underline disable mode
			(byte)0x1B, (byte)'2', // force printer to 1/6 inch line spacing
			(byte)0x1B, (byte)'E', (byte)0x00, // force printer to normal character mode
			(byte)0x1B, (byte)'G', (byte)0x00, // force printer to double strike disable
			(byte)0x1D, (byte)'!', (byte)0x00, // force printer to select character size
			(byte)0x1D, (byte)'P', (byte)0x00, (byte)0x00, // force printer to select horizontal and vertical motion unit
			(byte)0x1B, (byte)'%', (byte)0x00, // force printer to select character set
			(byte)0x1B, (byte)'!', (byte)0x00, // force printer to Condensed mode disabled
			(byte)0x1B, (byte)'2', // force printer to 1/6 inch line spacing
			(byte)0x1B, (byte)'t', (byte)0xFF
	};

	private static final byte DEFAULT_ESC_ALIGNMENT_LEFT[] = { (byte)0x1B, (byte)'a', (byte)0x00 };

	private static final byte DEFAULT_ESC_ALIGNMENT_CENTER[] = { (byte)0x1B, (byte)'a', (byte)0x01 };

	private static final byte DEFAULT_ESC_ALIGNMENT_RIGHT[] = { (byte)0x1B, (byte)'a', (byte)0x02 };

	private static final byte DEFAULT_ESC_SPACE[] = { (byte)0x20 };

	/**
	 * Chrani tvar GimexBmp. Pre vytvorenie objektu pouzite metodu {@link #getInstance()}
	 */
	protected GimexBmp() {
		super();
		// Runs once per instance; getCharset later returns this value to the rewriters and to
		// every String built from the command bytes.
		this.charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Vytvori a vrati instanciu driveru
	 * @return driver instance, nie je cachovana, takze sa nevyuzivaju instancie
	 */
	public static GimexBmp getInstance() {
		return new GimexBmp();
	}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE type) {

		// Returns the shared static arrays themselves. Any type not listed falls through to the
		// empty array below, and a null type throws NullPointerException because Java switches on
		// enums need a non-null value.
		switch (type) {
		case CR:
			return DEFAULT_ESC_CR;
		case LF:
			return DEFAULT_ESC_LF;
		case CRLF:
			return DEFAULT_ESC_CRLF;
		case OREZ:
			return DEFAULT_ESC_OREZ;
		case LINE_PREFIX:
			return DEFAULT_ESC_LINE_PREFIX;
		case FONT_CONDENSE_ON:
			return DEFAULT_ESC_FONT_CONDENSE_ON;
		case FONT_CONDENSE_OFF:
			return DEFAULT_ESC_FONT_CONDENSE_OFF;
		case LINE_CONDENSE_ON:
			return DEFAULT_ESC_LINE_CONDENSE_ON;
		case LINE_CONDENSE_OFF:
			return DEFAULT_ESC_LINE_CONDENSE_OFF;
		case FONT_SLOVAK:
			return DEFAULT_ESC_FONT_SLOVAK;
		case EURO:
			return DEFAULT_ESC_EURO;
		case DOUBLE_CHAR_ON:
			return DEFAULT_ESC_DOUBLE_CHAR_ON;
		case DOUBLE_CHAR_OFF:
			return DEFAULT_ESC_DOUBLE_CHAR_OFF;
		case DEFAULT:
			return DEFAULT_ESC_DEFAULT;
		case ALIGNMENT_LEFT:
			return DEFAULT_ESC_ALIGNMENT_LEFT;
		case ALIGNMENT_CENTER:
			return DEFAULT_ESC_ALIGNMENT_CENTER;
		case ALIGNMENT_RIGHT:
			return DEFAULT_ESC_ALIGNMENT_RIGHT;
		case SPACE:
			return DEFAULT_ESC_SPACE;
	  default:
	    break;
		}

		// Types with no command for this printer produce zero bytes instead of failing.
		return new byte[] {};
	}

	@Override
	public byte[] getAlignment(PRINT_ALIGNMENT align) {
		// Returns the same arrays as the ALIGNMENT_* entries of getEscSequence, so both paths send
		// identical bytes.
		switch (align) {
		case LEFT:
			return DEFAULT_ESC_ALIGNMENT_LEFT;
		case CENTER:
			return DEFAULT_ESC_ALIGNMENT_CENTER;
		case RIGHT:
			return DEFAULT_ESC_ALIGNMENT_RIGHT;

	  default:
	    return new byte[] {};
		}
	}

	@Override
	public int getCharPerRow() {
		// Row width in characters, read by getParagonItemCols and getParagonItemSaleFormat to size
		// their columns.
		return 23;
	}

	@Override
	public boolean isQRsupport() {
		// Reports no native QR command; getQrCode below builds QR output from a bitmap.
		return false;
	}
	
	@Override
	public int getDotsPerLine() {
		return 512;
	}

	@Override
	public byte[] getBarcode(String code, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPos, BARCODE_FONT_SIZE fontSize, int heightMillimetres, int widthModule) throws EKasaException {
		// Barcodes produce no bytes on this printer, whatever the arguments.
		return new byte[0];
	}

	/**
	 * Esc sekvecia na tlac bitmapy
	 * @param width sirka
	 * @param height vyska
	 * @return esc sekvencia
	 */
	@Override
	public byte[] printImage(int width, int height, byte[] dithered) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
	  // need 8-bit padding
	  int w1 = width;
	  int h1 = height;
	  // w rounds the width up to a whole number of bytes of 8 dots, and h is the height divided by
	  // 8 and rounded up. With 180 by 180, w = 184 and h = 23. dithered must hold at least h * w
	  // entries in rows of w, because the highest index read is (h - 1) * w + w - 1.
	  int w = (w1 + 7) / 8 * 8;
	  int h = (h1 + 7) / 8;

    int nH = 48;
    // Sends the image in bands of at most 48 rows of h. For h = 100 the bands have 48, 48 and 4
    // rows, and each band gets its own header and print command.
    for(int firstY = 0; firstY < h; firstY += nH)
    {
      int lengthY = firstY + nH < h ? nH : h - firstY;
      baos.write(29); //GS
      baos.write('*');
      // Byte count per row, (width + 7) / 8, which is 23 for a width of 180 and 64 for the 512-dot
      // line. w * lengthY data bytes follow, equal to this count times lengthY times 8, for
      // example 184 * 23 = 4232.
      baos.write((byte) ((width + 7) / 8));
      baos.write((byte) lengthY);
      // Column-major order: for each x, all lengthY entries of that band are sent before the next
      // x.
      for(int x = 0; x < w; x++)
      {
        for(int y = 0; y < lengthY; y++)
        {
          int p = (firstY + y) * w + x;
          baos.write(dithered[p]);
          p++;
        }
      }
 
      // Closes each band so it is printed before the next band's header is sent.
      baos.write(29);
      baos.write('/');
      baos.write(3);
    }

	  return baos.toByteArray();
	}

	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		return new PrinterEsc[0];
	}

	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		// Returns null rather than a command, so callers must check for null before using the
		// result.
		return null;
	}

	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] statuses) {
		// The statuses argument is ignored and a default PrinterStatus is always returned.
		PrinterStatus status = new PrinterStatus();

		return status;
	}
	
	@Override
	public byte[] loadNvImage(int length, byte[] bmp) throws EKasaException {
		return new byte[0];
	}

	@Override
	public byte[] printNvImage(int indexOfLoadedPicture) throws EKasaException {
		return new byte[0];
	}

	/**
	 * Side length of the QR bitmap. With 180, printImage pads the width to 184, h is 23, and the
	 * whole code fits in one band.
	 */
	private static final int QR_CODE_SIZE = 180;

	@Override
	public byte[] getQrCode(String data, QR_CODE_TYPE type) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// generate bitmap
			byte[] dithered = QRCode.generateQRCodeImage(data, QR_CODE_SIZE, QR_CODE_SIZE, type);
			// The image is wrapped in center and then left alignment, so text after the QR code is
			// back on the left.
			baos.write(this.getAlignment(PRINT_ALIGNMENT.CENTER));
			baos.write(this.printImage(QR_CODE_SIZE, QR_CODE_SIZE, dithered));
			baos.write(this.getAlignment(PRINT_ALIGNMENT.LEFT));
			return baos.toByteArray();
		} catch (EKasaException e) {
			throw e;
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		} catch (WriterException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public String rewriteEscSequence(String text, boolean usedByPrinting, boolean usedByAnnouncement) {
		// Order matters because each rewriter works on the output of the one before it, and all of
		// them get this printer's charset and the usedByPrinting flag. usedByAnnouncement is not
		// passed on.
		text = GimexRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_CR.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_CUTTER.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_EMPHASIZED.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_LF.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_REVERSE.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_ROTATE.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_LOGO.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_SHUFFLE.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_UNDERLINE.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_EURO.rewrite(text, this.getCharset(), usedByPrinting, this);
		text = GimexRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, this.getCharset(), usedByPrinting, this);
		return text;
	}

	@Override
	public int[] getVatTableCols() {
		return new int[] { 3, 3, 16, 10, 13, 0 };
	}

	@Override
	public String getVatTableTotalText() {
		return "CLK";
	}

	@Override
	public String getVatTableTitle() throws EKasaException {
		return "";
	}

	@Override
	public int[] getParagonItemCols() {
    // 23 - 31 is -8, so the clamp gives 7 and the result is {23, 7, 8, 3, 24}.
    int lastColumnLength = getCharPerRow() - 31;
    lastColumnLength = lastColumnLength > 7 ? lastColumnLength : 7;
    return new int[] { getCharPerRow(), lastColumnLength, 8, 3, 24 };
	}

	@Override
	public String getParagonItemSaleFormat(boolean platcaDph) {
    // With 23 characters per row this gives "%1$-22s%3$5s%4$-1s%2$8s%5$9s": argument 1 is
    // left-aligned in 22 columns, followed by arguments 3, 4, 2 and 5. The VAT-payer form adds
    // argument 7 in one column after the name.
    if(!platcaDph) return new StringBuilder("%1$-").append(getCharPerRow()-1).append("s").append("%3$5s").append("%4$-1s").append("%2$8s").append("%5$9s").toString();
    else return new StringBuilder("%1$-").append(getCharPerRow()-1).append("s").append("%7$1s").append("%3$5s").append("%4$-1s").append("%2$8s").append("%5$9s").toString();
	}

	@Override
	public String getVatTableFormat() {
		getVatTableCols();
		// Three labelled groups, each repeating argument 5 and argument 1 (right-aligned in 3
		// columns), followed by argument 2, 3 or 4 right-aligned in 9 columns.
		return "Z\u00e1kl DPH %5$1s %1$3s%2$9sDPH      %5$1s %1$3s%3$9sSpol DPH %5$1s %1$3s%4$9s";
	}

	@Override
	public boolean printEmptyVatTableRow() {
		// Zero-value VAT rows are left out of the table.
		return false;
	}
}
