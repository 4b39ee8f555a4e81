/*
 * Builds the raw ESC/POS-style byte commands for one receipt printer model and encodes receipt
 * text in CP852. getEscSequence and getAlignment map abstract sequence types to fixed byte arrays.
 * getBarcode, loadNvImage, printNvImage, printImage and getQrCode assemble command streams in
 * memory and return them as byte arrays. getPrinterStatusEsc supplies four one-byte status
 * queries, and parsePrinterStatus reads the filled-in answers back into a PrinterStatus. The
 * remaining methods set the column widths and format strings for receipt item and VAT-table lines.
 */
package sk.renbelix.ekasask.printer.driver;

import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.BARCODE_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;
import sk.renbelix.ekasask.utils.QRCode;

public class SRPN350 extends AbstractPrinterInterface {

	/**
	 * Public and not final, and it is read only in the constructor, so a change affects only
	 * instances created afterwards.
	 */
	public static String CHARSET_NAME = "CP852";

	/**
	 * Selects font 1 and character table 0xff, the same values that the last entries of
	 * DEFAULT_ESC_DEFAULT set.
	 */
	private static final byte[] PRINTER_INIT = new byte[] { 0x1b, 0x21, 0x01, 0x1b, 0x74, (byte) 0xff };

	/**
	 * Each of the four status queries is answered with one byte. parsePrinterStatus tells the
	 * answers apart by comparing array contents, so these four arrays must stay distinct.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 0x04 };

	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0d };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0a };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0d, 0x0a };
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x1d, 0x56, 0x42, (byte) 0x90 };
	/**
	 * Empty array, so no bytes are put in front of a line.
	 */
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1b, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1b, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1b, 0x33, 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1b, 0x32 };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1b, 0x74, (byte) 0xff };
	/**
	 * Switches to another character table, prints one byte from it, then restores table 0xff so
	 * the text that follows is still encoded for CP852.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1b, 0x74, 0x13, (byte) 0xd5, //
			0x1b, 0x74, (byte) 0xff };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1d, 0x21, 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1d, 0x21, 0x00 };
	/**
	 * Resets alignment, spacing, underline, bold, size and pitch, and ends by choosing the font
	 * and table 0xff, so any text after it uses the same state as PRINTER_INIT.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 0x1b, 0x61, 0x00, // alignment
			0x1b, 0x20, 0x00, // character spacing
			0x1b, 0x2d, 0x00, // underline
			0x1b, 0x32, //
			0x1b, 0x45, 0x00, // bold
			0x1b, 0x47, 0x00, // double-struck
			0x1d, 0x21, 0x00, // character size
			0x1d, 0x50, 0x00, 0x00, // pitch
			0x1b, 0x25, 0x00, // select user-defined character set
			0x1b, 0x21, 0x01, // select character font
			0x1b, 0x32, // default line spacing
			0x1b, 0x74, (byte) 0xff // character set (slovak)
	};

	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1b, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1b, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1b, 0x61, 0x02 };

	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };

	/**
	 * Pixel width and height of the generated QR bitmap; the same value is passed to printImage so
	 * the two agree.
	 */
	private static final int QR_CODE_SIZE = 160;

	/**
	 * Lower bound for the unit-price column in getParagonItemSaleFormat, used when the row is too
	 * narrow to leave more room.
	 */
	public static final int PARAGON_ITEM_UNIT_PRICE_LENGTH = 9;

	/**
	 * Each getInstance call creates a new driver with its own charset; there is no shared
	 * instance.
	 */
	private SRPN350() {
		this.charset = Charset.forName(CHARSET_NAME);
	}

	public static SRPN350 getInstance() {
		return new SRPN350();
	}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		switch (sequenceType) {
		case INIT_PRN:
			return PRINTER_INIT;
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
			// Sequence types without a mapping yield an empty array, so callers write nothing
			// instead of failing.
			return new byte[] {};
		}
	}

	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
		switch (alignment) {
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
		// Zero from the base class means no width was configured, so 39 columns is used.
		if (super.getCharPerRow() == 0) {
			return 39;
		} else {
			return super.getCharPerRow();
		}
	}

	@Override
	public int getCharPerRowInternalReceipt() {
		// Fixed widths: internal receipts use 40 columns and fiscal receipts use 39, whatever
		// getCharPerRow returns.
		return 40;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 39;
	}

	/**
	 * getQrCode below still prints QR codes, as a raster image built by printImage.
	 */
	public boolean isQRsupport() {
		return false;
	}

	public int getDotsPerLine() {
		return 360;
	}

	/**
	 * Writes the parameter commands (HRI font, height, width, text position) and then the
	 * barcode-type selector, and lets writeBarcodeData append the data. The (byte) casts keep only
	 * the low 8 bits, so a height of 300 is sent as 44.
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition,
			BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] { 0x1d, 0x66 });

			switch (fontSize) {
			case LARGE:
				baos.write(0x00);
				break;
			case SMALL:
				baos.write(0x01);
				break;
			default:
				break;
			}

			// h 0..255
			baos.write(new byte[] { 0x1d, 0x68, (byte) bcHeight });

			// w 0..255
			baos.write(new byte[] { 0x1d, 0x77, (byte) bcWidth });

			baos.write(new byte[] { 0x1d, 0x48 });
			switch (textPosition) {
			case NONE:
				baos.write(0x00);
				break;
			case ABOVE:
				baos.write(0x01);
				break;
			case BELOW:
				baos.write(0x02);
				break;
			case BOTH:
				baos.write(0x03);
				break;
			default:
				break;
			}

			baos.write(new byte[] { 0x1d, 0x6b });
			switch (barcodeType) {
			case UPC_A:
				baos.write(0x00);
				break;
			case UPC_E:
				baos.write(0x01);
				break;
			case EAN13:
				baos.write(0x02);
				break;
			case EAN8:
				baos.write(0x03);
				break;
			case CODE39:
				baos.write(0x04);
				break;
			case ITF:
				baos.write(0x05);
				break;
			case CODABAR:
				baos.write(0x06);
				break;
			case UPC_Ax:
				baos.write(0x41);
				break;
			case UPC_Ex:
				baos.write(0x42);
				break;
			case EAN13x:
				baos.write(0x43);
				break;
			case EANS:
				baos.write(0x44);
				break;
			case CODE39x:
				baos.write(0x45);
				break;
			case ITFx:
				baos.write(0x46);
				break;
			case CODABARx:
				baos.write(0x47);
				break;
			case CODE93:
				baos.write(0x48);
				break;
			case CODE128:
				baos.write(0x49);
				break;
			default:
				break;
			}
			// Barcode data is encoded with the printer charset.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Writes FS q with the image count, followed by data exactly as given. As the comment says,
	 * data must already hold each image's size header and bitmap bytes. The count is truncated to
	 * one byte.
	 */
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		// fs q n [xL xH y] [1 byte/bit]..
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1c);
			baos.write(0x71);
			baos.write((byte) count);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * ByteArrayOutputStream.write(int) throws no IOException, so no try block is needed here,
	 * unlike loadNvImage.
	 */
	public byte[] printNvImage(int index) throws EKasaException {
		// fs p n m
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1c);
		baos.write(0x70);
		baos.write((byte) index);
		baos.write(0x00);
		return baos.toByteArray();
	}

	/**
	 * Expects bmp as rows of 8-dot bytes, each row holding width bytes after width is rounded up.
	 * bmp therefore needs at least ceil(height/8) × roundedWidth bytes, or indexing throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		// 29 2a x y d1 d2 ... dk
		// y is at most 48 per block
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Pads the width up to a multiple of 8 dots and turns the height into 8-dot byte rows. For
		// 160×160 that gives width 160 and height 20.
		width = (width + 7) / 8 * 8;
		height = (height + 7) / 8;

		// Vertical blocks of at most 48 byte rows. A height of 400 dots gives 50 rows, sent as a
		// block of 48 and then a block of 2, each defined and printed on its own.
		for (int firstY = 0; firstY < height; firstY += 48) {
			int lengthY = firstY + 48 < height ? 48 : height - firstY;

			baos.write(0x1d);
			baos.write(0x2a);
			// Horizontal size in units of 8 dots. Width is already a multiple of 8, so 160 gives
			// exactly 20.
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) lengthY);

			// Bytes are sent column by column: for each x, every byte row of the block top to
			// bottom. bmp itself is stored row by row, so p = (firstY + y) × width + x.
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < lengthY; y++) {
					int p = (firstY + y) * width + x;
					baos.write(bmp[p++]);
				}
			}

			// gs / m
			// m = 0,1,2,3
			// print loaded image
			baos.write(0x1d);
			baos.write(0x2f);
			baos.write(0x03);
		}

		return baos.toByteArray();
	}

	/**
	 * Queries in a fixed order, each expecting a single response byte. parsePrinterStatus matches
	 * answers by command, not by position.
	 */
	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc[] esc = new PrinterEsc[] { //
				new PrinterEsc(PRINTER_STATUS, 1), //
				new PrinterEsc(OFFLINE_STATUS, 1), //
				new PrinterEsc(ERROR_STATUS, 1), //
				new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
		return esc;
	}

	public PrinterEsc getPrinterConnectionStatus() {
		// No connection-check sequence is defined for this model, so null is returned.
		return null;
	}

	/**
	 * Tests single bits of each response's first byte. Paper-near-end needs both bits of 0x0c, so
	 * a byte of 0x04 alone reports false. A missing or empty response throws; the exception
	 * message is stored, and flags already set stay as they are. Entries matching no query are
	 * ignored.
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					int printerStatus = e.getResponse()[0] & 0x08;
					if (printerStatus == 0x08) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					int coverOpen = e.getResponse()[0] & 0x04;
					if (coverOpen == 0x04) {
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}

					int paperEnd = e.getResponse()[0] & 0x20;
					if (paperEnd == 0x20) {
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}
				} else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					int error = e.getResponse()[0] & 0x08;
					if (error == 0x08) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					int roll = e.getResponse()[0] & 0x0c;
					if (roll == 0x0c) {
						status.setPaperNearToEnd(true);
					} else {
						status.setPaperNearToEnd(false);
					}
				}
			}
		} catch (Exception e) {
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Renders the QR content as a 160×160 bitmap whose byte layout must match the indexing
			// used by printImage.
			byte[] bmp = QRCode.generateQRCodeImage(qrCode, QR_CODE_SIZE, QR_CODE_SIZE, qrCodeType);
			baos.write(printImage(QR_CODE_SIZE, QR_CODE_SIZE, bmp));
			return baos.toByteArray();
		} catch (EKasaException e) {
			throw e;
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		} catch (WriterException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Applies the rewriters as a fixed chain, each working on the previous one's output. Their
	 * order decides what markup is still present when a later rewriter runs.
	 */
	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		text = SRP350NRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
		text = SRP350NRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);
		return text;
	}

	public String getParagonItemSaleFormat(boolean platca) {
		// Subtracting the fixed columns 11, 3, 12 and 4 from 39 characters per row leaves a
		// unit-price width of 9, which equals the minimum; 40 characters per row would give 10.
		int unitPrice = getCharPerRow() - 11 - 3 - 12 - 4;
		// The name is padded to a full row, and the amounts follow. For a VAT payer at 39 columns
		// the amounts take 9+11+3+12+3+1 = 39 characters.
		if (platca) {
			return "%1$-" + getCharPerRow() + "s" //
					+ "%2$" + (unitPrice > PARAGON_ITEM_UNIT_PRICE_LENGTH ? unitPrice : PARAGON_ITEM_UNIT_PRICE_LENGTH) + "s" //
					+ "%3$" + 11 + "s" //
					+ "%4$-" + 3 + "s" //
					+ "%5$" + 12 + "s" //
					+ "%6$3s" //
					+ "%7$1s";
		} else {
			// For a non-payer the VAT column is dropped, and a localized no-VAT text is added
			// after the one-character column.
			return "%1$-" + getCharPerRow() + "s" //
					+ "%2$" + (unitPrice > PARAGON_ITEM_UNIT_PRICE_LENGTH ? unitPrice : PARAGON_ITEM_UNIT_PRICE_LENGTH) + "s" //
					+ "%3$" + 11 + "s" //
					+ "%4$-" + 3 + "s" //
					+ "%5$" + 12 + "s" //
					+ "%6$1s" //
					+ Localization.getString("paragon.no_vat"); // no vat
		}
	}

	/**
	 * Builds the VAT table header: cols[0] spaces, four right-aligned labels, one space, then
	 * cols[5] spaces. With widths 6+11+11+10 plus the space, this gives 39 characters.
	 */
	public String getVatTableTitle() throws EKasaException {
		int[] cols = getVatTableCols();
		StringBuilder sb = new StringBuilder();
		if (cols[0] > 0)
			sb.append(String.format("%" + cols[0] + "s", ""));
		sb.append(new String(Printer.alignText(this, Localization.getString("paragon.vat.rate"),
				PRINT_ALIGNMENT.RIGHT, cols[1], true, false), getCharset()));
		sb.append(new String(Printer.alignText(this, Localization.getString("paragon.vat.base"), PRINT_ALIGNMENT.RIGHT, cols[2]),
				getCharset()));
		sb.append(new String(Printer.alignText(this, Localization.getString("paragon.vat.vat"), PRINT_ALIGNMENT.RIGHT, cols[3]),
				getCharset()));
		sb.append(new String(Printer.alignText(this, Localization.getString("paragon.vat.total"), PRINT_ALIGNMENT.RIGHT, cols[4]),
				getCharset()));
		sb.append(" ");
		if (cols[5] > 0)
			sb.append(String.format("%" + cols[5] + "s", ""));
		return sb.toString();
	}

	/**
	 * cols[0] and cols[5] keep Java's default 0, so the header and rows get no outer padding.
	 */
	public int[] getVatTableCols() {
		int[] cols = new int[6];
		cols[1] = 6;
		cols[2] = 11;
		cols[3] = 11;
		cols[4] = 10;
		return cols;
	}

	@Override
	public boolean isBaseFont() {
		// Fixed false; this model does not report the base font.
		return false;
	}

	public boolean printEmptyVatTableRow() {
		// Fixed false, so this driver does not print empty VAT rows.
		return false;
	}
}
