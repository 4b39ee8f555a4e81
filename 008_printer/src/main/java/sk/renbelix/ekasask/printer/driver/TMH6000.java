/*
 * Turns printing requests into raw printer command bytes for one printer model and reads back its
 * status. Fixed command arrays come from getEscSequence and getAlignment, while getBarcode,
 * printImage, loadNvImage and printNvImage build variable commands in a ByteArrayOutputStream and
 * return the bytes. getQrCode renders the code as a bitmap through QRCode and sends it through
 * printImage, wrapped in center and then left alignment. Status is a round trip:
 * getPrinterStatusEsc supplies the queries, the caller fills in the replies, and
 * parsePrinterStatus maps their bits into a PrinterStatus. Text passes through a fixed chain of
 * TMH6000Rewriter stages in rewriteEscSequence.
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
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;
import sk.renbelix.ekasask.utils.QRCode;

/**
 *	Modely tlaciarni: TM-H6000
 */
public class TMH6000 extends AbstractPrinterInterface {

	/**
	 * Public and not final, so a changed value affects only instances built afterwards. Each
	 * constructor call resolves it once through Charset.forName, which throws if the runtime does
	 * not support the name.
	 */
	public static String CHARSET_NAME = "CP852";

	/**
	 * Used as both width and height in dots of the bitmap that getQrCode requests and then passes
	 * to printImage.
	 */
	private static final int QR_CODE_SIZE = 160;

	/**
	 * Same three bytes as DEFAULT_ESC_FONT_SLOVAK and as the last three bytes of
	 * DEFAULT_ESC_DEFAULT, so initialising, selecting the Slovak font and resetting to defaults
	 * all end on the same setting.
	 */
	private static final byte[] PRINTER_INIT = new byte[] {
			(byte) 0x1B, (byte) 0x74, (byte) 0x12 }; // esc for init printer

	/**
	 * Sent by getPrinterStatusEsc. parsePrinterStatus recognises its reply by comparing array
	 * contents with this constant, so changing these bytes changes both the sending and the
	 * matching.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] {
			(byte) 0x10, (byte) 0x04, (byte) 0x01 }; // esc for printer status
														// (realtime mode)

	private static final byte[] OFFLINE_STATUS = new byte[] {
			(byte) 0x10, (byte) 0x04, (byte) 0x02 }; // esc for offline status
														// (realtime mode)

	private static final byte[] ERROR_STATUS = new byte[] {
			(byte) 0x10, (byte) 0x04, (byte) 0x03 }; // esc for error status
														// (realtime mode)

	private static final byte[] PAPER_SENSOR_STATUS = new byte[] {
			(byte) 0x10, (byte) 0x04, (byte) 0x04 }; // esc paper sensor status
														// (realtime mode)

	private static final byte[] DEFAULT_ESC_CR = new byte[] { (byte) 0x0D };

	private static final byte[] DEFAULT_ESC_LF = new byte[] { (byte) 0x0A };

	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { (byte) 0x0D,
			(byte) 0x0A };

	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { (byte) 0x1D,
			(byte) 0x56, (byte) 0x42, (byte) 0x90 };

	/**
	 * Returned for LINE_PREFIX; because it is empty, prepending it to a line adds no bytes.
	 */
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};

	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] {
			(byte) 0x1B, (byte) 0x21, (byte) 0x01 };

	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] {
			(byte) 0x1B, (byte) 0x21, (byte) 0x00 };

	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] {
			(byte) 0x1B, (byte) 0x33, (byte) 0x08 };

	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] {
			(byte) 0x1B, (byte) 0x32 };

	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] {
			(byte) 0x1B, (byte) 0x74, (byte) 0x12 };

	/**
	 * Starts like the Slovak font selection but with a different third byte, carries one byte, and
	 * ends with the full DEFAULT_ESC_FONT_SLOVAK sequence. After a euro sign the setting is
	 * therefore the same one that PRINTER_INIT selects.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { (byte) 0x1B,
			(byte) 0x74, (byte) 0x13, (byte) 0xD5, (byte) 0x1B, (byte) 0x74,
			(byte) 0x12 };

	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] {
			(byte) 0x1D, (byte) 0x21, (byte) 0x10 };

	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] {
			(byte) 0x1D, (byte) 0x21, (byte) 0x00 };

	/**
	 * Contains DEFAULT_ESC_ALIGNMENT_LEFT, DEFAULT_ESC_DOUBLE_CHAR_OFF,
	 * DEFAULT_ESC_FONT_CONDENSE_OFF and DEFAULT_ESC_LINE_CONDENSE_OFF byte for byte, and ends with
	 * the PRINTER_INIT bytes. One write therefore undoes the alignment, double size and condensed
	 * modes that the other constants set.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { (byte) 0x1B,
			(byte) 0x61, (byte) 0x00,
			(byte) 0x1B, (byte) 0x20, (byte) 0x00,
			(byte) 0x1B, (byte) 0x2D, (byte) 0x00,
			(byte) 0x1B, (byte) 0x32,
			(byte) 0x1B, (byte) 0x45, (byte) 0x00,
			(byte) 0x1B, (byte) 0x47, (byte) 0x00,
			(byte) 0x1D, (byte) 0x21, (byte) 0x00,
			(byte) 0x1D, (byte) 0x50, (byte) 0x00, (byte) 0x00,
			(byte) 0x1B, (byte) 0x25, (byte) 0x00,
			(byte) 0x1B, (byte) 0x21, (byte) 0x00,
			(byte) 0x1B, (byte) 0x32,
			(byte) 0x1B, (byte) 0x74, (byte) 0x12 };

	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] {
			(byte) 0x1B, (byte) 0x61, (byte) 0x00 }; // esc for printer set
														// alignment

	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] {
			(byte) 0x1B, (byte) 0x61, (byte) 0x01 }; // esc for printer set
														// alignment

	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] {
			(byte) 0x1B, (byte) 0x61, (byte) 0x02 }; // esc for printer set
														// alignment

	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { (byte) 0x20 }; // space

	/**
	 * Private, so instances come only from getInstance. The inherited charset field is set here,
	 * and getBarcode encodes barcode text with it.
	 */
	private TMH6000() {
		this.charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Returns a fresh driver on every call; no instance is cached or shared.
	 */
	public static TMH6000 getInstance() {
		return new TMH6000();
	}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		// Returns the shared constant arrays themselves, so a caller that writes into a returned
		// array changes it for every later caller. A sequence type with no case here gets an empty
		// array, and a null sequenceType throws NullPointerException at the switch.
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
			return new byte[] {};
		}
	}

	/**
	 * Uses the same alignment constants as getEscSequence, keyed by PRINT_ALIGNMENT. getQrCode
	 * calls it to center the image and then restore left alignment.
	 */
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

	/**
	 * A zero from the superclass is taken as unset and replaced with 40, the same width
	 * getCharPerRowReceipt returns. Any other value, such as 42, passes through unchanged.
	 */
	@Override
	public int getCharPerRow() {
		if (super.getCharPerRow() == 0) {
			return 40;
		}
		return super.getCharPerRow();
	}

	/**
	 * Consistent with this, getQrCode sends QR codes as a bitmap via printImage and not as a
	 * printer QR command.
	 */
	public boolean isQRsupport() {
		// Ak printer podporuje hw QR kod
		return false;
	}

	public int getDotsPerLine() {
		return 512;
	}

	/**
	 * Writes five commands in order: font, height, width, text position, then the print command
	 * with a type code and the data from writeBarcodeData. Height and width are cast to a byte, so
	 * only the low 8 bits survive: a bcHeight of 300 is sent as 44. A null enum argument throws
	 * NullPointerException at its switch, and a null barcode throws at getBytes.
	 */
	public byte[] getBarcode(final String barcode, BARCODE_TYPE barcodeType,
			BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize,
			int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Select font
			baos.write(new byte[] { 0x1D, 0x66 });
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

			// Set Barcode Height = n bcHeight
			baos.write(new byte[] { 0x1D, 0x68, (byte) bcHeight });

			// Set Barcode Width = n bcWidth
			baos.write(new byte[] { 0x1D, 0x77, (byte) bcWidth });

			// Select Printing Position of HRI Characters
			baos.write(new byte[] { 0x1D, 0x48 });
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

			// Print Barcode - firmware
			baos.write(new byte[] { 0x1D, 0x6B });
			// UPC_A through CODABAR map to codes 0x00 to 0x06, and the remaining types map to 0x41
			// to 0x49. writeBarcodeData also receives barcodeType.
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
			// The text is encoded in the printer charset; a 0x00 in it ends terminated types early.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			return baos.toByteArray();
		} catch (IOException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		}
	}

	/**
	 * Prefixes the caller's image data with two command bytes and count cast to a byte, so a count
	 * of 256 is sent as 0. The data is appended unchanged, so the caller must supply it in the
	 * printer's layout; a null array throws NullPointerException.
	 */
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write(0x71);
			baos.write((byte) count);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		}
	}

	/**
	 * Writes four bytes: two command bytes, index as a byte, then a zero. It uses only write(int),
	 * which on ByteArrayOutputStream throws no IOException, so unlike loadNvImage there is no try
	 * block.
	 */
	public byte[] printNvImage(int index) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte) index);
		baos.write(0x00);
		return baos.toByteArray();
	}

	/**
	 * Print image from bitmap
	 */
	public byte[] printImage(int width, int height, byte[] bmp)
			throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Width is rounded up to a whole multiple of 8, so 100 becomes 104. The result is both the
		// column count of the loop and the row stride into bmp.
		int w = (((width + 7) / 8) * 8);
		// Height in groups of 8 dots, rounded up: 160 gives 20 and 161 gives 21. bmp is read as h
		// rows of w bytes, so it must hold at least h*w bytes or ArrayIndexOutOfBoundsException is
		// thrown.
		int h = (height + 7) / 8;

		// Splits the image into bands of at most 48 groups. Each band is sent as its own command
		// with a header and is followed by a three-byte print command.
		for (int firstY = 0; firstY < h; firstY += 48) {
			// The last band takes the remainder, so h = 100 gives bands of 48, 48 and 4.
			int lengthY = (firstY + 48 < h) ? 48 : h - firstY;
			baos.write(0x1D);
			baos.write(0x2A);
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) lengthY);
			for (int x = 0; x < w; x++)
				for (int y = 0; y < lengthY; y++) {
					// Bytes are written column by column: for each x, all lengthY rows of the
					// band. For the 160 by 160 QR image this gives one band with header bytes 20
					// and 20, followed by 160*20 = 3200 bytes read from bmp[0] to bmp[3199].
					int p = (firstY + y) * w + x;
					baos.write(bmp[p++]);
				}
			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(0x03);
		}

		return baos.toByteArray();
	}

	/**
	 * Builds the four queries fresh on each call, in the order status, offline, error, paper
	 * sensor, passing 1 with each. The caller sends them and stores the replies that
	 * parsePrinterStatus reads.
	 */
	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc[] esc = { new PrinterEsc(PRINTER_STATUS, 1),
				new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1),
				new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
		return esc;
	}

	/**
	 * Returns null, so callers that ask for a connection-check sequence get none and must handle
	 * the null.
	 */
	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}

	/**
	 * Starts from a new PrinterStatus and sets flags only for replies it recognises. Entries
	 * matching none of the four constants are skipped, and a flag whose query is absent keeps
	 * PrinterStatus's default.
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			// Any exception ends the loop, for example a null esc array or a null or empty
			// response. Flags already set are kept, and the message is stored via
			// setPrinterResponseError instead of being thrown.
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// Only the first response byte is examined. For example, 0x1E has bit 0x08 set
					// and marks the printer offline, while 0x16 leaves it online.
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
					// Both bits of 0x0C must be set: 0x0C or 0x0F reports paper near the end,
					// while 0x04 or 0x08 alone reports false.
					if ((e.getResponse()[0] & 0x0C) == 0x0C) {
						status.setPaperNearToEnd(true);
					} else {
						status.setPaperNearToEnd(false);
					}
				}
			}
		} catch (Exception e) {
			/**
			 * problem v odpovediach tlaciarne, nie je nutne riesit,
			 * neovplyvnuje spravnu prevadzku tlaciarne a samotny ekasa system
			 */
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	public byte[] getQrCode(final String qrCode, QR_CODE_TYPE qrCodeType)
			throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The same size goes to the generator and to printImage, which then reads 20 groups of
			// 160 bytes, 3200 bytes, from the bitmap.
			int size = QR_CODE_SIZE;
			// vygeneruj QR kod
			byte[] bmp = QRCode.generateQRCodeImage(qrCode, size, size, qrCodeType);
			// Left alignment is written after the image, so text following the QR code is
			// left-aligned whatever alignment was active before.
			baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
			baos.write(printImage(size, size, bmp));
			baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));
			return baos.toByteArray();
		} catch (EKasaException ex) {
			// EKasaException is caught first and rethrown as is, so only IOException and
			// WriterException are wrapped with the generic print error code.
			throw ex;
		} catch (IOException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		} catch (WriterException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		}
	}

	/**
	 * Passes the text through 23 rewriter stages in a fixed order. Each stage gets the previous
	 * stage's output together with the charset, the printable flag and this driver. STANDARD_MODE
	 * runs last.
	 */
	public String rewriteEscSequence(String text, boolean printable,
			boolean announcement) {
		text = TMH6000Rewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text,
				getCharset(), printable, this);
		text = TMH6000Rewriter.REWRITER_CR.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_CUTTER.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_DOUBLE_STRIKE.rewrite(text,
				getCharset(), printable, this);
		text = TMH6000Rewriter.REWRITER_DOUBLE_WIDTH.rewrite(text,
				getCharset(), printable, this);
		text = TMH6000Rewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_LF.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_REVERSE.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_ROTATE.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_LOGO.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_EURO.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text,
				getCharset(), printable, this);
		text = TMH6000Rewriter.REWRITER_ALIGNMENT.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(text,
				getCharset(), printable, this);
		text = TMH6000Rewriter.REWRITER_QR_SIZE.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_QR_PRINT.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_QR_DATA.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(text,
				getCharset(), printable, this);
		text = TMH6000Rewriter.REWRITER_SLIP.rewrite(text, getCharset(),
				printable, this);
		text = TMH6000Rewriter.STANDARD_MODE.rewrite(text, getCharset(),
				printable, this);
		return text;
	}

	/**
	 * Returns a new array on each call, so callers may change it. The six widths sum to 39, one
	 * less than the 40 characters of getCharPerRowReceipt.
	 */
	public int[] getVatTableCols() {
		return new int[] { 0, 6, 11, 11, 11, 0 };
	}

	public boolean printEmptyVatTableRow() {
		return false;
	}

	/**
	 * Internal receipts get 45 characters per row, wider than the 40 that getCharPerRowReceipt
	 * returns and that getCharPerRow falls back to.
	 */
	@Override
	public int getCharPerRowInternalReceipt() {
		return 45;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 40;
	}

}
