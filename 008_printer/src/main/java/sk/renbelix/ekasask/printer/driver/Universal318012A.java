/*
 * Turns print requests into raw printer command bytes. Fixed escape sequences are looked up by
 * type, while barcodes, stored images, bit images and QR codes are built byte by byte in a
 * ByteArrayOutputStream. QR codes are drawn as a bitmap by QRCode and sent through printImage,
 * between centre and left alignment commands. Status is read in two steps: getPrinterStatusEsc
 * supplies four one-byte queries, and parsePrinterStatus maps the filled-in responses to
 * PrinterStatus flags. Text markup passes through a fixed chain of UniversalRewriter passes, using
 * the charset set in the constructor, which also encodes barcode data.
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
 * Driver with 41 characters per receipt row, 512 dots per line and no native QR command.
 */
public class Universal318012A extends AbstractPrinterInterface {

	/**
	 * Not final and read only in the constructor, so reassigning it affects only instances created
	 * afterwards.
	 */
	public static String CHARSET_NAME = "CP852";

	/**
	 * Sent as INIT_PRN; its last three bytes equal DEFAULT_ESC_FONT_SLOVAK, so initialising also
	 * selects that character map.
	 */
	private static final byte[] PRINTER_INIT = new byte[] {
		0x1b, 0x21, 0x00, 	//Font select
		0x1b, 0x74, 0x12	//CHAR MAP

	};
	/**
	 * The four status queries are matched by content in parsePrinterStatus, so each must stay
	 * distinct from the others.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] {
		0x10, 0x04, 0x01
	};
	private static final byte[] OFFLINE_STATUS = new byte[] {
		0x10, 0x04, 0x02
	};
	private static final byte[] ERROR_STATUS = new byte[] {
		0x10, 0x04, 0x03
	};
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] {
		0x10, 0x04, 0x04
	};

	private static final byte[] DEFAULT_ESC_CR 					= new byte[] { 0x0D };
	private static final byte[] DEFAULT_ESC_LF 					= new byte[] { 0x0A };
	private static final byte[] DEFAULT_ESC_CRLF 					= new byte[] { 0x0D, 0x0A };
	/**
	 * Four CRLF pairs, feeding four blank lines of paper.
	 */
	private static final byte[] DEFAULT_ESC_OREZ 					= new byte[] { 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A };
	private static final byte[] DEFAULT_ESC_LINE_PREFIX 			= new byte[] { };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON 		= new byte[] { 0x1B, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF 	    = new byte[] { 0x1B, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON 		= new byte[] { 0x1B, 0x33, 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF 		= new byte[] { 0x1B, 0x32 };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK 			= new byte[] { 0x1B, 0x74, 0x12 };
	/**
	 * Ends with the same three bytes as DEFAULT_ESC_FONT_SLOVAK, so after the single byte is
	 * printed the character map chosen at init is back in force.
	 */
	private static final byte[] DEFAULT_ESC_EURO 					= new byte[] { 0x1B, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74, 0x12 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON 		    = new byte[] { 0x1D, 0x21, 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF 		= new byte[] { 0x1D, 0x21, 0x00 };
	/**
	 * Returns formatting to a known state; like PRINTER_INIT it finishes by reselecting the same
	 * character map.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] {
		0x1B, 0x61, 0x00, 	//Left alignment
		0x1B, 0x20, 0x00, 	//Right spacing
		0x1B, 0x2D, 0x00, 	//Underline off
		0x1B, 0x32, 	//Line spacing
		0x1B, 0x45, 0x00, 	//Bold off
		0x1B, 0x47, 0x00, 	//Duble strike off
		0x1D, 0x50, 0x00, 0x00, 	//Reset H/M motion unit
		0x1B, 0x25, 0x00, 	//Disable user-defined char set
		0x1B, 0x21, 0x00, 	//Default font
		0x1B, 0x32, 	//Default line spaces
		0x1B, 0x74, 0x12	//CHAR MAP

	};

	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT 		= new byte[] { 0x1B, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER 	= new byte[] { 0x1B, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT 	= new byte[] { 0x1B, 0x61, 0x02 };

	private static final byte[] DEFAULT_ESC_SPACE				= new byte[] { 0x20 };

	/**
	 * Width and height in dots of the bitmap that getQrCode renders; 160 dots gives 20 bytes per
	 * row in printImage.
	 */
	private static final int QR_CODE_SIZE = 160;

    /**
     * Private so that instances come only from getInstance; the charset is fixed here for the life
     * of the object.
     */
    private Universal318012A() {
		super();
		charset =  Charset.forName(CHARSET_NAME);
	}

	/**
	 * Creates a new driver on every call; instances are not shared.
	 */
	public static Universal318012A getInstance() {
		return new Universal318012A();
	}

	/**
	 * Returns the shared static arrays themselves, so callers must not modify them or every later
	 * lookup would send the altered bytes. Types not listed get a new empty array.
	 */
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE controlSequence) {
		switch (controlSequence) {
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
		case  FONT_CONDENSE_ON:
			return  DEFAULT_ESC_FONT_CONDENSE_ON;
		case  FONT_CONDENSE_OFF:
			return  DEFAULT_ESC_FONT_CONDENSE_OFF;
		case  LINE_CONDENSE_ON:
			return  DEFAULT_ESC_LINE_CONDENSE_ON;
		case  LINE_CONDENSE_OFF:
			return  DEFAULT_ESC_LINE_CONDENSE_OFF;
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
		return new byte[0];
	}

	/**
	 * Same byte sequences as the ALIGNMENT_* cases of getEscSequence; any other value yields an
	 * empty array.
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
				break;
		}
		return new byte[0];
	}

	/**
	 * A row width of 0 from the base class means unset, so 41 is used; any other value is passed
	 * through.
	 */
	@Override
	public int getCharPerRow() {
		if (super.getCharPerRow() == 0) {
			return 41;
		} else {
			return super.getCharPerRow();
		}
	}

	@Override
	public boolean isQRsupport() {
		return false;
	}

	@Override
	public int getDotsPerLine() {
		return 512;
	}

	/**
	 * Writes font, height, width and text position settings before the symbology byte, then the
	 * data. height and width are cast to byte, so values above 255 wrap, for example 300 becomes
	 * 44.
	 */
	@Override
	public byte[] getBarcode(String code, BARCODE_TYPE type, BARCODE_TEXT_POSITION position, BARCODE_FONT_SIZE fontSize, int height, int width) throws EKasaException {

		// GS f n  (1D 66 n)  - font of the human readable characters
		// GS h n  (1D 68 n)  - bar code height
		// GS w n  (1D 77 n)  - bar code width
		// GS H n  (1D 48 n)  - position of the human readable characters
		//   0  none, 1  above, 2  below, 3  above and below
		// GS k m d1 ... dk NUL  (1D 6B m d1 ... dk 00)  - bar code system m and data

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			baos.write(new byte[]{0x1D, 0x66});
			
			switch (fontSize) {
			case LARGE:
				baos.write(0);
				break;
			case SMALL:
				baos.write(1);
				break;
			}
			
			baos.write(new byte[]{0x1D, 0x68, (byte) height});
			baos.write(new byte[]{0x1D, 0x77, (byte) width});
			baos.write(new byte[]{0x1D, 0x48});
			
			switch (position) {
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
			baos.write(new byte[]{0x1D, 0x6B});
			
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
				baos.write(65);
				break;
			case UPC_Ex:
				baos.write(66);
				break;
			case EAN13x:
				baos.write(67);
				break;
			case EANS:
				baos.write(68);
				break;
			case CODE39x:
				baos.write(69);
				break;
			case ITFx:
				baos.write(70);
				break;
			case CODABARx:
				baos.write(71);
				break;
			case CODE93:
				baos.write(72);
				break;
			case CODE128:
				baos.write(73);
				break;
			}
			
			// The data is encoded in the printer charset; a 0 byte ends terminated types early.
			writeBarcodeData(baos, type, code.getBytes(charset));
			
			// Any IOException from the stream is rethrown as an EKasaException with the general
			// print error code.
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * id is cast to byte, so only its low eight bits are sent; image is appended unchanged after
	 * the three header bytes.
	 */
	@Override
	public byte[] loadNvImage(int id, byte[] image) throws EKasaException {
		// Load NV Bit Image:
		// <FS><q><n><d1>.......<dk>

		try (
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
		) {
			// FS  q
			baos.write(0x1C);
			baos.write(0x71);

			// Number of images
			baos.write((byte) id);

			baos.write(image);
			return baos.toByteArray();

		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * No try block is needed because ByteArrayOutputStream.write(int) throws no IOException.
	 */
	@Override
	public byte[] printNvImage(int id) throws EKasaException {
		// Print NV Bit Image:
		// <FS>p<n><0>
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// FS  p
		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte) id);
		baos.write(0x00);
		return baos.toByteArray();
	}

	/**
	 * Splits the image into bands of at most 48 byte-rows, each sent as its own GS * block
	 * followed by GS / 3. bitImage needs at least h * w entries. For height 500, h is 63, so two
	 * bands are sent: 48 rows, then 15.
	 */
	@Override
	public byte[] printImage(int width, int height, byte[] bitImage) throws EKasaException {
		// GS * x y d1 ... dk, followed by GS / 3 for each band of at most 48 bytes in height
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// For width 150: (150 + 7) / 8 = 19, times 8 gives 152.
		int w = ((width + 7) / 8) * 8;	//width rounded up to whole bytes
		int h = ((height + 7) / 8);	//height in bytes

		for (int firstY = 0; firstY < h; firstY += 48)
		{
			// The last band takes only the rows left; with h = 20 the first band is already the
			// last and has 20 rows.
			int lengthY = firstY + 48 < h ? 48 : h - firstY;

			baos.write(0x1D);
			baos.write('*');
			// Byte count per row, so 160 dots give 20 here.
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) lengthY);

			for (int x = 0; x < w; x++)
			{
				for (int y = 0; y < lengthY; y++)
				{
					// Column x of the byte-row firstY + y, in a row-major buffer that is w entries
					// wide.
					int p = ((firstY + y) * w + x);
					baos.write(bitImage[p]);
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
	 * Each query expects one response byte; the caller fills the responses before
	 * parsePrinterStatus reads them.
	 */
	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc[] esc = new PrinterEsc[4];
		esc[0] = new PrinterEsc(PRINTER_STATUS, 1);
		esc[1] = new PrinterEsc(OFFLINE_STATUS, 1);
		esc[2] = new PrinterEsc(ERROR_STATUS, 1);
		esc[3] = new PrinterEsc(PAPER_SENSOR_STATUS, 1);
		return esc;
	}

	/**
	 * No connection-status command is defined for this printer, so null is returned.
	 */
	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}

	/**
	 * Reads only the first response byte of each query. Any exception, such as a missing or empty
	 * response, ends the loop and records its message; flags set before it stay as they were.
	 */
	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// Bit 8 set means offline, so 0x08 or 0x0A sets online to false.
					if (( e.getResponse()[0] & 8 ) == 8) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else
				if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					if (( e.getResponse()[0] & 4 ) == 4) {
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}
					if (( e.getResponse()[0] & 32 ) == 32) {
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}
				} else
				if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					if (( e.getResponse()[0] & 8 ) == 8) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else
				if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// Both bits 4 and 8 must be set: 0x0C sets paperNearToEnd, while 0x04 or 0x08
					// alone clears it.
					if (( e.getResponse()[0] & 12 ) == 12) {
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

	/**
	 * size is passed to QRCode together with the fixed 160 by 160 dot size; ZXing WriterException
	 * and stream errors both become EKasaException with the general print error code.
	 */
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE size) throws EKasaException {
		try {
			// The QR code is rendered as a bit image and printed centered
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				int qrCodeSize = QR_CODE_SIZE;

				byte[] data = QRCode.generateQRCodeImage(qrCode, qrCodeSize, qrCodeSize, size);
				baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
				baos.write(printImage(qrCodeSize, qrCodeSize, data));
				// Restores left alignment so that text printed after the QR code is not centred.
				baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));

				return baos.toByteArray();
			}
		} catch (WriterException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Each rewriter receives the output of the one before it, so changing the order can change
	 * what later passes see and match.
	 */
	@Override
	public String rewriteEscSequence(String html, boolean lineMode, boolean delayOpen) {
		html = UniversalRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_CR.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_CUTTER.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_DOUBLE_STRIKE.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_DOUBLE_WIDTH.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_EMPHASIZED.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_LF.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_REVERSE.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_ROTATE.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_LOGO.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_SHUFFLE.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_UNDERLINE.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_UPSIDE_DOWN.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_EURO.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_ALIGNMENT.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_QR_SIZE.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_QR_PRINT.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_QR_DATA.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(html,getCharset(), lineMode, this);
		html = UniversalRewriter.REWRITE_DISP.rewrite(html,getCharset(), lineMode, this);

		return html;
	}

	/**
	 * Returns a new array on each call, so callers may change it without affecting later calls.
	 */
	@Override
	public int[] getVatTableCols() {
		 int[] cols = {0,6,11,11,12,0};
		 return cols;
	}

	@Override
	public boolean printEmptyVatTableRow() {
		return false;
	}

	/**
	 * Internal receipts use 42 characters per row, one more than getCharPerRowReceipt.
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
