/*
 * Builds the raw byte commands for one receipt printer model: fixed control sequences picked by
 * PRINT_SEQUENCE_TYPE, barcode and QR code commands, raster and stored-image commands, and status
 * queries with their decoding. Text is encoded with a CP852 charset that the constructor sets on
 * the inherited charset field, and getBarcode and rewriteEscSequence both use it. getQrCode
 * renders a QR bitmap through QRCode and passes it to printImage, between center and left
 * alignment commands. Status works in two steps: getPrinterStatusEsc supplies four query commands,
 * the caller sends them and fills in each reply, and parsePrinterStatus maps reply bits onto a
 * PrinterStatus. The methods only build and return bytes; none of them talks to a device.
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

public class Universal320312B extends AbstractPrinterInterface {

	/**
	 * Read only in the constructor, so changing this non-final field affects only instances
	 * created afterwards.
	 */
	public static String CHARSET_NAME = "CP852";

	/**
	 * Holds the bytes of DEFAULT_ESC_FONT_CONDENSE_ON followed by those of
	 * DEFAULT_ESC_FONT_SLOVAK; getEscSequence returns it for INIT_PRN.
	 */
	private static final byte[] PRINTER_INIT = new byte[] { 0x1B, 0x21, 0x01, 0x1B, 0x74, 0x12 };
	/**
	 * The four status queries are also the keys parsePrinterStatus matches replies against by
	 * content, so changing a query's bytes changes which branch decodes its reply.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 0x04 };

	private static final byte[] DEFAULT_ESC_CR = new byte[] { 13 };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 10 };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 13 /* 'CR' */, 10 /* 'LF' */ };
	/**
	 * Four CR/LF pairs in a row, returned for OREZ.
	 */
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] {  13 /* 'CR' */, 10 /* 'LF' */, 13 /* 'CR' */, 10 /* 'LF' */, 13 /* 'CR' */, 10 /* 'LF' */,
			13 /* 'CR' */, 10 /* 'LF' */ };
	/**
	 * Empty, so LINE_PREFIX adds no bytes to a line.
	 */
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { (byte) 0x1B, (byte) 0x21, (byte) 1 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { (byte) 0x1B, (byte) 0x21, (byte) 0 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { (byte) 0x1B, (byte) 0x33, (byte) 8 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { (byte) 0x1B, (byte) 0x32 };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { (byte) 0x1B, (byte) 0x74, (byte) 0x12 };
	/**
	 * Ends with the same three bytes as DEFAULT_ESC_FONT_SLOVAK, after the single byte 0xd5.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { (byte) 0x1B, (byte) 0x74, (byte) 0x13, (byte) 0xd5, (byte) 0x1B, (byte) 0x74,
			(byte) 0x12 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { (byte) 0x1D, (byte) 0x21, (byte) (1 << 4) };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { (byte) 0x1D, (byte) 0x21, (byte) 0 };
	/**
	 * Contains the bytes of DEFAULT_ESC_ALIGNMENT_LEFT at its start and, near its end, those of
	 * DEFAULT_ESC_FONT_CONDENSE_ON, DEFAULT_ESC_LINE_CONDENSE_OFF and DEFAULT_ESC_FONT_SLOVAK.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 0x1B, 0x61, 0, 0x1B, 0x20, 0, 0x1B, 0x2D, 0, 0x1B, 0x32, 0x1B, 0x45, 0, 0x1B, 0x47,
			0, 0x1D, 0x50, 0, 0, 0x1B, 0x25, 0, 0x1B, 0x21, 0x01, 0x1B, 0x32, 0x1B, 0x74, 0x12 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1B, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1B, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1B, 0x61, 0x02 };
	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };
	
	/**
	 * Width and height in dots of the square bitmap getQrCode requests; 160 fits within the 512
	 * dots of getDotsPerLine.
	 */
	private final static int QR_CODE_SIZE = 160;

	/**
	 * Private, so instances come only from getInstance; Charset.forName runs here and throws if
	 * the runtime lacks CP852.
	 */
	private Universal320312B() {
		this.charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Returns a new instance on every call rather than a shared one.
	 */
	public static Universal320312B getInstance() {
		return new Universal320312B();
	}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		// Returns the shared static arrays themselves, so a caller that writes into a result
		// changes it for every later call; any type not listed gets a new empty array.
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
	 * Returns the same arrays as the ALIGNMENT_* cases of getEscSequence; an unlisted alignment
	 * yields an empty array.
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
	 * Pocet znakov v riadku.
	 * 
	 */
	@Override
	public int getCharPerRow() {
		// A superclass value of 0 is treated as unset and falls back to 63, the same width as
		// getCharPerRowReceipt; any other value, negative included, is passed through.
		if (super.getCharPerRow() == 0)
			return 63;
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

	/**
	 * Emits the settings commands in a fixed order: font, height, width, text position, then the
	 * type command. writeBarcodeData then appends the data.
	 */
	@Override
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight,
			int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// GS 'f', font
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

			// GS 'h' VALUE
			baos.write(new byte[] { 0x1D, 0x68, (byte) bcHeight });

			// GS 'w' m
			baos.write(new byte[] { 0x1D, 0x77, (byte) bcWidth });

			// GS 'H' m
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

			// GS 'k' m
			baos.write(new byte[] { 0x1D, 0x6B });
			// Codes 0x00 to 0x06 are for NUL-terminated data, codes 0x41 and above length-prefixed.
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

			// Barcode
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));

			return baos.toByteArray();
		} catch (IOException e) {
			// IOException is declared by OutputStream.write(byte[]) and is wrapped in the generic
			// print error code.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(28);
			baos.write(113);
			baos.write((byte) count);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] printNvImage(int index) throws EKasaException {
		// ByteArrayOutputStream.write(int) declares no IOException, so no try block is needed
		// here.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(28);
		baos.write(112);
		baos.write((byte) index);
		baos.write(0);
		return baos.toByteArray();
	}

	@Override
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// w is the width rounded up to a multiple of 8 and is also the row stride of bmp; h is the
		// height in groups of 8 dots, so 160 by 160 gives w = 160 and h = 20.
		int w = (width + 7) / 8 * 8;
		int h = (height + 7) / 8;
		int firstY;
		// Sends the image in bands of at most 48 groups; a height of 500 gives h = 63, so bands of
		// 48 and then 15.
		for (firstY = 0; firstY < h; firstY += 48) {
			int lengthY = firstY + 48 < h ? 48 : h - firstY;
			baos.write(29);
			baos.write(42);
			// The band header gives the width in bytes, (width + 7) / 8, and the band's group
			// count; for 160 by 160 that is 20 and 20.
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) lengthY);
			// Bytes are written column by column: for each x every group of the band, read from
			// bmp[(firstY + y) * w + x], so bmp must hold at least h * w bytes, 3200 for a 160 by
			// 160 image.
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < lengthY; y++) {
					int p = (firstY + y) * w + x;
					baos.write(bmp[p]);
					++p;
				}
			}
			// The three bytes 29, 47, 3 follow each band inside the loop, so each band is sent in
			// full before the next begins.
			baos.write(29);
			baos.write(47);
			baos.write(3);
		}
		return baos.toByteArray();
	}

	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		// Each query is built with the second argument 0x01; parsePrinterStatus reads only the
		// first byte of each reply.
		PrinterEsc[] esc = { new PrinterEsc(PRINTER_STATUS, 0x01), new PrinterEsc(OFFLINE_STATUS, 0x01), new PrinterEsc(ERROR_STATUS, 0x01),
				new PrinterEsc(PAPER_SENSOR_STATUS, 0x01) };
		return esc;
	}

	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		// Returns null, so callers must handle the absence of a connection-status query.
		return null;
	}

	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			// Replies are matched to their query by the content of the command bytes; a PrinterEsc
			// that matches none of the four is skipped, and a query that is never returned leaves
			// its flags at the PrinterStatus defaults.
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// Bit 0x08 set in the first status reply means offline; any other value means
					// online.
					if ((e.getResponse()[0] & 0x08) == 0x08)
						status.setOnline(false);
					else
						status.setOnline(true);
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					if ((e.getResponse()[0] & 0x04) == 0x04)
						status.setCoverOpen(true);
					else
						status.setCoverOpen(false);
					if ((e.getResponse()[0] & 0x20) == 0x20)
						status.setEndOfPaper(true);
					else
						status.setEndOfPaper(false);
				} else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					if ((e.getResponse()[0] & 0x08) == 0x08)
						status.setAutoCutterError(true);
					else
						status.setAutoCutterError(false);
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// Both bits of 0x0C must be set: 0x0C or 0x0E gives near end, while 0x04 or
					// 0x08 alone does not.
					if ((e.getResponse()[0] & 0x0C) == 12)
						status.setPaperNearToEnd(true);
					else
						status.setPaperNearToEnd(false);
				}
			}
		} catch (Exception e) {
			// A null or empty reply throws inside the loop and lands here, so flags set before
			// that reply stay set and the status is still returned, with the message attached.
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	@Override
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int size = QR_CODE_SIZE;
			byte[] bmp = QRCode.generateQRCodeImage(qrCode, size, size, qrCodeType);
			// The bitmap is centered, and alignment is reset to left afterwards so that the text
			// that follows is not centered.
			baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
			baos.write(printImage(size, size, bmp));
			baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));
			return baos.toByteArray();
		} catch (EKasaException e) {
			// Rethrown unchanged so that its own error code is kept; only I/O and ZXing encoding
			// errors are wrapped in the generic print error.
			throw e;
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		} catch (WriterException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		// Each rewriter gets the output of the one before it, so their order matters: a later step
		// sees text that earlier steps have already rewritten.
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
		// Six values that sum to 62, one less than the 63 characters of getCharPerRowReceipt.
		return new int[] { 0, 8, 18, 18, 18, 0 };
	}
	
	@Override
	public boolean printEmptyVatTableRow() {
		return false;
	}
	
	/**
	 * Pocet znakov v riadku.
	 * 
	 */
	@Override
	public int getCharPerRowInternalReceipt() {
		// One character wider than getCharPerRowReceipt: 64 against 63.
		return 64;
	}
	
	/**
	 * Pocet znakov v riadku.
	 * 
	 */
	@Override
	public int getCharPerRowReceipt() {
		// Fixed at 63 and, unlike getCharPerRow, not affected by the superclass value.
		return 63;
	}
	
}
