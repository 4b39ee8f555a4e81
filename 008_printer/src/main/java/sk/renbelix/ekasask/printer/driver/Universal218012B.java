/*
 * Builds the raw command bytes for one receipt printer model: fixed escape sequences, barcodes,
 * stored and raster images, QR codes drawn as bitmaps, and status queries with their decoding.
 * Text is encoded with the charset chosen at construction, which getBarcode uses for barcode data
 * and rewriteEscSequence passes to each rewriter. getQrCode renders the code through QRCode into a
 * bitmap and feeds it to printImage between centre and left alignment commands. Status checking
 * takes two steps: send the queries from getPrinterStatusEsc and fill in their responses, then
 * hand the same objects to parsePrinterStatus, which matches them back by their bytes.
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

public class Universal218012B extends AbstractPrinterInterface {

	/**
	 * Read only in the constructor, so reassigning it affects only instances created afterwards; a
	 * name Charset.forName does not know makes construction throw.
	 */
	public static String CHARSET_NAME = "CP852";

	/**
	 * Ends with the same three bytes as DEFAULT_ESC_FONT_SLOVAK, so initialisation also applies
	 * that setting.
	 */
	private static final byte[] PRINTER_INIT = new byte[] { 0x1b, 0x21, 1, 0x1b, 't', 18 };
	/**
	 * The four status queries differ only in their last byte; parsePrinterStatus compares whole
	 * arrays against these same constants to tell which reply it is reading.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 1 };
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 2 };
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 3 };
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 4 };

	private static final byte[] DEFAULT_ESC_CR = new byte[] { '\r' };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 10 };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { '\r', 10 };
	/**
	 * Four copies of DEFAULT_ESC_CRLF in a row.
	 */
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { '\r', 10, '\r', 10, '\r', 10, '\r', 10 };
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 27, 33, 1 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 27, 33, 0 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 27, '3', 8 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 27, '2' };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 27, 't', 18 };
	/**
	 * Wraps one byte between two selections and ends with the bytes of DEFAULT_ESC_FONT_SLOVAK, so
	 * text after it goes back to that setting.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 27, 't', 19, (byte) 0xD5, 27, 't', 18 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 29, 33, 16 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 29, 33, 0 };
	/**
	 * Also ends with the DEFAULT_ESC_FONT_SLOVAK bytes.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 27, 'a', 0, 27, ' ', 0, 27, '-', 0, 27, '2', 27, 'E', 0, 27, 'G', 0, 29, 'P', 0, 0, 27, '%', 0, 27, '!', 1, 27, '2', 27, 't', 18 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 27, 'a', 0 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 27, 'a', 1 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 27, 'a', 2 };
	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { ' ' };
	/**
	 * Used as both width and height of the QR bitmap; in printImage 160 dots give 20 bytes per row
	 * and 20 eight-dot rows, which is one band.
	 */
	private static final int QR_CODE_SIZE = 160;

	private Universal218012B() {
		charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Each call builds a new object with its own charset; nothing is cached.
	 */
	public static Universal218012B getInstance() {
		return new Universal218012B();
	}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE seq) {
		switch (seq) {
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
	 * A null alignType throws NullPointerException from the switch, and any unlisted value gives
	 * an empty array.
	 */
	public byte[] getAlignment(PRINT_ALIGNMENT alignType) {
		switch (alignType) {
		case CENTER:
			return DEFAULT_ESC_ALIGNMENT_CENTER;
		case LEFT:
			return DEFAULT_ESC_ALIGNMENT_LEFT;
		case RIGHT:
			return DEFAULT_ESC_ALIGNMENT_RIGHT;
		}
		return new byte[] {};
	}

	@Override
	public int getCharPerRow() {
		if (super.getCharPerRow() == 0) {
			return 41;
		}
		return super.getCharPerRow();
	}

	public boolean isQRsupport() {
		return true;
	}

	public int getDotsPerLine() {
		return 512;
	}

	/**
	 * Builds one command stream: font, height, width and text position settings, then the type
	 * selector and the data through writeBarcodeData. height and width are cut to one byte, so 300
	 * is sent as 44.
	 */
	public byte[] getBarcode(String data, BARCODE_TYPE type, BARCODE_TEXT_POSITION textPos, BARCODE_FONT_SIZE size, int height, int width) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] { 29, 'f' });  // font
			switch (size) {
			case LARGE:
				baos.write(0);
				break;
			case SMALL:
				baos.write(1);
				break;
			}
			baos.write(new byte[] { 29, 'h', (byte) height});  // height
			baos.write(new byte[] { 29, 'w', (byte) width });  // width
			baos.write(new byte[] { 29, 'H' });  // text position
			switch (textPos) {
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
			// Letters 'A' and up take a length byte; an unmatched type writes no type byte.
			baos.write(new byte[] { 29, 'k' });  // barcode type
			switch (type) {
			case UPC_A:
				baos.write(0);
				break;
			case UPC_E:
				baos.write(1);
				break;
			case EAN13:
				baos.write(2);
				break;
			case EAN8:
				baos.write(3);
				break;
			case CODE39:
				baos.write(4);
				break;
			case ITF:
				baos.write(5);
				break;
			case CODABAR:
				baos.write(6);
				break;
			case UPC_Ax:
				baos.write('A');
				break;
			case UPC_Ex:
				baos.write('B');
				break;
			case EAN13x:
				baos.write('C');
				break;
			case EANS:
				baos.write('D');
				break;
			case CODE39x:
				baos.write('E');
				break;
			case ITFx:
				baos.write('F');
				break;
			case CODABARx:
				baos.write('G');
				break;
			case CODE93:
				baos.write('H');
				break;
			case CODE128:
				baos.write('I');
				break;
			default:
				break;
			}
			// The barcode data is encoded with the printer charset.
			writeBarcodeData(baos, type, data.getBytes(charset));
			return baos.toByteArray();
		} catch (IOException e) {
			// Only the byte array writes can raise IOException; it is wrapped with the generic
			// print error code.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Sends id as one byte (300 becomes 44), followed by the image bytes exactly as given; no size
	 * or header is computed here, so the image must already be in the form the printer expects.
	 */
	public byte[] loadNvImage(int id, byte[] image) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write('q');
			baos.write((byte) id);
			baos.write(image);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Needs no try block, unlike loadNvImage, because ByteArrayOutputStream.write(int) declares no
	 * IOException.
	 */
	public byte[] printNvImage(int id) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write('p');
		baos.write((byte) id);
		baos.write(0);
		return baos.toByteArray();
	}

	/**
	 * Sends the bitmap in bands of up to 48 eight-dot rows. Each band is framed by a 0x1D '*'
	 * header holding the width in bytes and the band height, and is followed by 0x1D '/' 3. image
	 * is read as h rows of w bytes, so it needs at least h*w entries: for 160x160 that is 20 rows
	 * of 160, or 3200 bytes, sent as one band.
	 */
	public byte[] printImage(int width, int height, byte[] image) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Width in dots, rounded up to whole bytes: 161 gives 168.
		int w = ((width + 7) / 8) * 8;
		// Height in eight-dot rows, rounded up: 161 gives 21.
		int h = (height + 7) / 8;
		for (int i = 0; i < h; i += 48) {
			// The last band takes what is left: with h = 100 the bands are 48, 48 and 4.
			int l = i + 48 < h ? 48 : (h - i);
			baos.write(0x1D);
			baos.write('*');
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) l);
			// Bytes go out column by column within the band: for each x, all l rows of that column
			// are written before the next x.
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < l; y++) {
					int p = ((i + y) * w) + x;
					baos.write(image[p]);
					p++;
				}
			}
			baos.write(0x1D);
			baos.write('/');
			baos.write(3);
		}
		return baos.toByteArray();
	}

	/**
	 * parsePrinterStatus reads only the first byte of each response to these queries.
	 */
	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc esc[] = new PrinterEsc[] {
				new PrinterEsc(PRINTER_STATUS, 1),
				new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1),
				new PrinterEsc(PAPER_SENSOR_STATUS, 1)
		};
		return esc;
	}

	/**
	 * Returns null, so callers must check the result before use.
	 */
	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}

	/**
	 * Each reply is matched by comparing its query bytes with the constants, and unknown queries
	 * are skipped; flags whose query is absent keep whatever new PrinterStatus gives them. Any
	 * exception, such as a missing or empty response, stops the loop and its message is stored,
	 * and the status filled so far is returned.
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] escs) {
		PrinterStatus status = new PrinterStatus();
		try {
			for (PrinterEsc e : escs) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// Bit 8 set means offline: 0x08 gives online false, 0x00 gives online true.
					if ((e.getResponse()[0] & 8) == 8) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					if ((e.getResponse()[0] & 4) == 4) {
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}
					if ((e.getResponse()[0] & 32) == 32) {
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}
				} else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					if ((e.getResponse()[0] & 8) == 8) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// Both bits 4 and 8 must be set: 0x0C marks paper near end, while 0x04 or 0x08
					// alone do not.
					if ((e.getResponse()[0] & 12) == 12) {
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

	/**
	 * The code is drawn as a fixed 160-dot raster image whatever the data length, and alignment is
	 * set back to left afterwards so following text is not centred.
	 */
	public byte[] getQrCode(String data, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int qrSize = QR_CODE_SIZE;

			byte[] qrImage = QRCode.generateQRCodeImage(data, qrSize, qrSize, qrCodeType);
			baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
			baos.write(printImage(qrSize, qrSize, qrImage));
			baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));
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
	 * Runs the text through a fixed chain of UniversalRewriter steps, each receiving the previous
	 * result, so moving one step can change what later steps see. Every step gets the same
	 * charset, makeToPrintablePreview flag and this printer.
	 */
	public String rewriteEscSequence(String data, boolean makeToPrintablePreview, boolean writeDisplayLineBreakInsteadPrinterLineBreak) {
		data = UniversalRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_CR.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_CUTTER.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_DOUBLE_STRIKE.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_DOUBLE_WIDTH.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_EMPHASIZED.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_LF.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_REVERSE.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_ROTATE.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_LOGO.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_SHUFFLE.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_UNDERLINE.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_UPSIDE_DOWN.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_EURO.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_ALIGNMENT.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_QR_SIZE.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_QR_PRINT.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_QR_DATA.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(data, getCharset(), makeToPrintablePreview, this);
		data = UniversalRewriter.REWRITE_DISP.rewrite(data, getCharset(), makeToPrintablePreview, this);
		return data;
	}

	@Override
	public boolean isBaseFont() {
		return false;
	}

	/**
	 * Returns six values: 0, 6, 11, 11, 12, 0.
	 */
	public int[] getVatTableCols() {
		int[] cols = new int[6];
		// columns 0 and 5 stay 0
		cols[1] = 6;
		cols[2] = 11;
		cols[3] = 11;
		cols[4] = 12;
		return cols;
	}

	public boolean printEmptyVatTableRow() {
		return false;
	}

	/**
	 * The internal receipt uses one more character per row than getCharPerRowReceipt.
	 */
	@Override
	public int getCharPerRowInternalReceipt() {
		return 42;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 41;
	}
}
