/*
 * Turns abstract print requests into raw byte command sequences for one receipt printer model, and
 * reads that printer's status replies. Fixed sequences live in static byte arrays and are picked
 * by enum in getEscSequence and getAlignment. Barcodes, QR codes and images are built into a
 * ByteArrayOutputStream. The four status commands from getPrinterStatusEsc are matched back by
 * parsePrinterStatus, which compares their command bytes. Text is encoded with the CP852 charset
 * that the constructor stores in the inherited charset field. A set of fixed layout numbers (row
 * widths, VAT columns, dots per line) completes the profile that the shared printing code queries.
 */
package sk.renbelix.ekasask.printer.driver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.BARCODE_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;

public class Universal220312BQO extends AbstractPrinterInterface {

	/**
	 * Public and not final, so assigning another name here before getInstance changes the charset
	 * of every driver created afterwards; instances already built keep the charset they resolved.
	 */
	public static String CHARSET_NAME = "CP852";
	/**
	 * Sent by getEscSequence for INIT_PRN; its bytes are the FONT_CONDENSE_ON bytes followed by
	 * the FONT_SLOVAK bytes.
	 */
	private static final byte[] PRINTER_INIT = { 0x1B, 0x21, 0x01, 0x1B, 0x74, 0x12 };
	/**
	 * The four status commands differ only in the last byte; parsePrinterStatus identifies a reply
	 * by comparing a PrinterEsc's command against these exact arrays, so changing one changes both
	 * the request and its parsing.
	 */
	private static final byte[] PRINTER_STATUS = { 0x10, 0x04, 0x01 };
	private static final byte[] OFFLINE_STATUS = { 0x10, 0x04, 0x02 };
	private static final byte[] ERROR_STATUS = { 0x10, 0x04, 0x03 };
	private static final byte[] PAPER_SENSOR_STATUS = { 0x10, 0x04, 0x04 };

	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0D };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0A };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0D, 0x0A };
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x1D, 0x56, 0x42, (byte) 0x90 };
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};

	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1B, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1B, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1B, 0x33, 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1B, 0x32 };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1B, 0x74, 0x12 };
	/**
	 * The bytes switch code table, emit a single character, then restore the FONT_SLOVAK table, so
	 * text after the euro sign prints in the normal table again.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1B, 0x74, 0x13, (byte) 213, 0x1B, 0x74, 0x12 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1D, 0x21, 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1D, 0x21, 0x00 };
	/**
	 * The combined reset sequence ends with the same condense and table bytes as PRINTER_INIT.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 0x1B, 0x61, 0x0, 0x1B, 0x20, 0x0, 0x1B, 0x2D, 0x0, 0x1B, 0x32, 0x1B, 0x45, 0x0, 0x1B, 0x47, 0x0, 0x1D, 0x50, 0x0, 0x0, 0x1B, 0x25, 0x0, 0x1B, 0x21, 0x01, 0x1B, 0x32, 0x1B, 0x74, 0x12 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1B, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1B, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1B, 0x61, 0x02 };
	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };

	private Universal220312BQO() {
		charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Creates a new driver on every call rather than sharing one, so each caller gets its own
	 * inherited state.
	 */
	public static Universal220312BQO getInstance() {
		return new Universal220312BQO();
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
		}
		return new byte[] {};
	}

	@Override
	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
		switch (alignment) {
		case LEFT:
			return DEFAULT_ESC_ALIGNMENT_LEFT;
		case CENTER:
			return DEFAULT_ESC_ALIGNMENT_CENTER;
		case RIGHT:
			return DEFAULT_ESC_ALIGNMENT_RIGHT;
		}
		return new byte[] {};
	}

	@Override
	public int getCharPerRow() {
		// A stored value of 0 means none was configured, and 45 is used instead; any other value,
		// including a negative one, is passed through.
		if (super.getCharPerRow() == 0)
			return 45;
		else
			return super.getCharPerRow();
	}

	@Override
	public boolean isQRsupport() {
		return true;
	}

	@Override
	public int getDotsPerLine() {
		return 512;
	}

	@Override
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Set HRI font
			baos.write(new byte[] { 0x1D, 0x66 });
			switch (fontSize) {
			case LARGE:
				baos.write(0);
				break;
			case SMALL:
				baos.write(1);
				break;
			}

			// Set bar code height
			baos.write(new byte[] { 0x1D, 0x68, (byte) bcHeight });
			// Set bar code width
			baos.write(new byte[] { 0x1D, 0x77, (byte) bcWidth });

			// Set Hri position
			baos.write(new byte[] { 0x1D, 0x48 });

			switch (textPosition) {
			case NONE:
				baos.write(0);
				break;
			case ABOVE:
				baos.write(1);
				break;
			case BELOW:
				baos.write(2);
				break;
			case BOTH:
				baos.write(3);
				break;
			}

			baos.write(new byte[] { 0x1D, 0x6B });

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
			}

			// Encoded with the driver charset; a null barcode throws NullPointerException.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			return baos.toByteArray();

		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Header, then the count as one byte (values over 255 keep only the low 8 bits), then
			// data appended unchanged; the caller must supply data already in the form the printer
			// expects.
			baos.write(0x1c);
			baos.write(0x71);
			baos.write((byte) count);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] printNvImage(int index) throws EKasaException {
		// No try block is needed because ByteArrayOutputStream.write(int) declares no IOException.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1c);
		baos.write(0x70);
		baos.write((byte) index);
		baos.write(0x00);
		return baos.toByteArray();
	}

	@Override
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		// bmp is read as rows of w bytes, where w is width rounded up to a multiple of 8 (width
		// 100 gives w 104), and the height is counted in groups of 8 rows (height 100 gives h 13).
		// Output is split into bands of at most 48 of those units: h 100 gives bands of 48, 48 and
		// 4. Each band is a define command, its bytes column by column, then a print command with
		// mode 3. bmp shorter than h*w bytes throws ArrayIndexOutOfBoundsException.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int w = (((width + 7) / 8) * 8);
		int h = (height + 7) / 8;
		for (int firstY = 0; firstY < h; firstY += 48) {
			int lengthY = firstY + 48 < h ? 48 : h - firstY; // image height
			// command
			// -------------------------------------------------------------------------
			baos.write(0x1D);
			baos.write(0x2A);
			// The header width is (width+7)/8, 13 for width 100, while the data loop runs x over
			// all w columns.
			baos.write((byte) ((width + 7) / 8)); // image width in bytes (x parameter)
			baos.write((byte) (lengthY)); // image height (y parameter)
			// data
			// -------------------------------------------------------------------------
			for (int x = 0; x < w; ++x) {
				for (int y = 0; y < lengthY; ++y) {
					int p = ((y + firstY) * w) + x;
					baos.write(bmp[p++]);

				}
			}
			// command
			// -------------------------------------------------------------------------
			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(3); // mode
		}
		return baos.toByteArray();
	}

	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		return new PrinterEsc[] { new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1), new PrinterEsc(ERROR_STATUS, 1), new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
	}

	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		// Callers get null here, so code that calls this must handle a driver that supplies no
		// connection-status command.
		return null;
	}

	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// Bit 0x08 set means offline; for example a reply of 0x16 has it clear, so the
					// printer is marked online.
					if ((e.getResponse()[0] & 0x08) == 0x08) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}

				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					if ((e.getResponse()[0] & 0x04) == 0x04) {
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}

					if ((e.getResponse()[0] & 0x20) == 0x20) {
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}

				} else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					if ((e.getResponse()[0] & 0x08) == 0x08) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}

				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					if ((e.getResponse()[0] & 0x0c) == 0x0c) {
						status.setPaperNearToEnd(true);
					} else {
						status.setPaperNearToEnd(false);
					}
				}
			}
			return status;
		} catch (Exception e) {
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	@Override
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0x01);
			// Store the QR code data
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			// The store length counts the three bytes 0x31 0x50 0x30 plus the data and is written
			// as two little-endian bytes; 20 characters give 23, sent as 0x17 0x00. Only the low
			// 16 bits of the 4-byte buffer are sent.
			int length = qrCode.length() + 3;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			baos.write(bBuff.putInt(length).array(), 0, 2);

			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);
			baos.write(qrCode.getBytes(charset));
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x03);
			baos.write(0x00);
			baos.write(0x31);
			baos.write(0x45);
			// V3_CLM and V5_CLM both write 0x31 and V4_CLL writes 0x30; any other type writes no
			// byte after 0x45.
			switch (qrCodeType) {
			case V3_CLM: // 3
				baos.write(0x31);
				break;
			case V4_CLL: // 4
				baos.write(0x30);
				break;
			case V5_CLM: // 5
				baos.write(0x31);
				break;
			}
			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06 });
			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 });
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0);
			return baos.toByteArray();

		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Each rewriter receives the previous one's output, so the order fixes which markup a later
	 * rewriter can still see; moving a line can change the final bytes.
	 */
	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		text = UniversalRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_ALIGNMENT.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_SIZE.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_PRINT.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_DATA.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITE_DISP.rewrite(text, getCharset(), printable, this);

		return text;
	}

	@Override
	public boolean isBaseFont() {
		return false;
	}

	@Override
	public int[] getVatTableCols() {
		// Six columns, of which indices 0 and 5 stay 0 from array initialisation and only 1 to 4
		// get widths.
		int[] cols = new int[6];
		cols[1] = 6;
		cols[2] = 12;
		cols[3] = 13;
		cols[4] = 13;
		return cols;
	}

	@Override
	public boolean printEmptyVatTableRow() {
		return false;
	}

	@Override
	public int getCharPerRowInternalReceipt() {
		// Internal receipts use one more character per row than fiscal receipts, which match the
		// 45 fallback used in getCharPerRow.
		return 46;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 45;
	}

}
