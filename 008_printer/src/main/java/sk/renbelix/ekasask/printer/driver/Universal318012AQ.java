/*
 * Turns abstract print requests into raw escape-sequence bytes for one printer model, encoding
 * text with the charset named by CHARSET_NAME. Fixed commands are static byte arrays handed out by
 * getEscSequence and getAlignment. Barcodes, QR codes, stored images and raster images are
 * assembled on demand in a ByteArrayOutputStream, with I/O failures wrapped in EKasaException.
 * Status works in two steps: getPrinterStatusEsc supplies the query commands, and once their
 * responses are attached to those same PrinterEsc objects, parsePrinterStatus reads the bits into
 * a PrinterStatus.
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

public class Universal318012AQ extends AbstractPrinterInterface {
	/**
	 * Read only in the constructor, so assigning a different name affects drivers created
	 * afterwards, not existing ones. It must name a charset the JVM supports, or Charset.forName
	 * throws.
	 */
	public static String CHARSET_NAME = "CP852";
	
	/**
	 * Ends with the same code-table selection bytes as DEFAULT_ESC_FONT_SLOVAK and the tail of
	 * DEFAULT_ESC_DEFAULT, so initialising and resetting both leave the printer on the same table.
	 */
	private static final byte[] PRINTER_INIT = new byte[] { 0x1b, 0x21, (byte) 0x00, //
			(byte) 0x1b, (byte) 0x74, (byte) 0x12 };
	
	/**
	 * The four status queries differ only in their last byte. parsePrinterStatus tells responses
	 * apart by comparing whole arrays against these constants, so each one must stay distinct.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };
	
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };
	
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };
	
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 0x04 };
	
	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0d };
	
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0a };
	
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0d, 0x0a };
	
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x0d, 0x0a, 0x0d, 0x0a, 0x0d, 0x0a, 0x0d, 0x0a };
	
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[0];
	
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { //
			0x1b, 0x21, 0x01 };
	
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { //
			0x1b, 0x21, 0x00 };
	
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { //
			0x1b, 0x33, 0x08 };
	
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { //
			0x1b, 0x32 };
	
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { //
			0x1b, 0x74, 0x12 };
	
	/**
	 * Switches to another code table only long enough to emit the single Euro byte, then selects
	 * the table PRINTER_INIT uses, so text after the sign keeps its usual encoding.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { //
			0x1b, 0x74, 0x13, //
			(byte) 0xd5, // chr(213) cp858
			0x1b, 0x74, 0x12 };
	
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { //
			0x1d, 0x21, 0x10 };
	
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { //
			0x1d, 0x21, 0x00 };
	
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { // Reset print settings
			0x1b, 0x61, 0x00, //
			0x1b, 0x20, 0x00, //
			0x1b, 0x2d, 0x00, //
			0x1b, 0x32, //
			0x1b, 0x45, 0x00, //
			0x1b, 0x47, 0x00, //
			0x1d, 0x50, 0x00, 0x00, //
			0x1b, 0x25, 0x00, //
			0x1b, 0x21, 0x00, //
			0x1b, 0x32, //
			0x1b, 0x74, 0x12 };
	
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1b, 0x61, 00 };
	
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1b, 0x61, 01 };
	
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1b, 0x61, 02 };
	
	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };
	
	private Universal318012AQ() {
		charset = Charset.forName(CHARSET_NAME);
	}
	
	/**
	 * Builds a new driver on every call rather than sharing one, so each instance resolves its own
	 * charset at construction.
	 */
	public static Universal318012AQ getInstance() {
		return new Universal318012AQ();
	}
	
	/**
	 * @param sequenceType
	 * @return ESC sequence for give {@link PRINT_SEQUENCE_TYPE}
	 */
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		// Returns the shared static arrays themselves, not copies, so a caller must never modify
		// the result. Types without a case here get a new empty array, which writes nothing.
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
			return new byte[0];
		}
	}
	
	/**
	 * @param alignment
	 * @return ESC sequence for given {@link PRINT_ALIGNMENT} 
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
			return new byte[0];
		}
	}
	
	/**
	 * @return number of chars per row
	 */
	@Override
	public int getCharPerRow() {
		// A zero from the superclass is treated as unset and replaced by 41, the same width
		// getCharPerRowReceipt reports. Any other configured value is passed through unchanged.
		if (super.getCharPerRow() == 0) {
			return 41;
		}
		return super.getCharPerRow();
	}
	
	/**
	 * @return true if printer can print QR code
	 */
	public boolean isQRsupport() {
		return true;
	}
	
	/**
	 * @return number of dots per line
	 */
	public int getDotsPerLine() {
		return 512;
	}
	
	/**
	 * @param barcode
	 * @param barcodeType
	 * @param textPosition
	 * @param fontSize
	 * @param bcHeight
	 * @param bcWidth
	 * @return esc sequence for printing the barcode
	 * @throws EKasaException
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Each setting is written as a command prefix followed by one parameter byte chosen
			// from the enum. A null enum argument throws NullPointerException at its switch before
			// anything is returned.
			baos.write(new byte[] { 0x1d, 0x66 });
			switch (fontSize) {
			case SMALL:
				baos.write(1);
				break;
			case LARGE:
				baos.write(0);
				break;
			}
			// bcHeight and bcWidth are narrowed to one byte, so only their low eight bits reach
			// the printer; for example, a height of 300 is sent as 44.
			baos.write(new byte[] { 0x1d, 0x68, (byte) bcHeight });
			baos.write(new byte[] { 0x1d, 0x77, (byte) bcWidth });
			baos.write(new byte[] { 0x1d, 0x48 });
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
			baos.write(new byte[] { 0x1d, 0x6b });
			// Each barcode type maps to one fixed code byte. The data bytes that follow are
			// written by writeBarcodeData, which is also given the type.
			switch (barcodeType) {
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
			
			// For the terminated types the barcode text must not contain a NUL char.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			return baos.toByteArray();
		} catch (IOException e) {
			// ByteArrayOutputStream.write(byte[]) is declared by OutputStream to throw
			// IOException, and any such failure is reported as a generic print error.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	/**
	 * @param count
	 * @param data
	 * @return esc sequence for loading NV images
	 * @throws EKasaException
	 */
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The prefix and count byte precede data, which is appended unchanged, so data must
			// already hold the images in the layout the printer expects. count is narrowed to one
			// byte.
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
	 * @param index
	 * @return esc sequence for printing the NV image
	 * @throws EKasaException
	 */
	public byte[] printNvImage(int index) throws EKasaException {
		// Only single-byte writes are used here, and these declare no IOException, so unlike the
		// other builders this method needs no try block.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(0x1c);
		baos.write(0x70);
		// index is narrowed to one byte, and a fixed zero parameter byte follows it.
		baos.write((byte) index);
		baos.write(0x00);
		
		return baos.toByteArray();
	}
	
	/**
	 * @param width
	 * @param height
	 * @param bmp
	 * @return esc sequence for printing the image
	 * @throws EKasaException
	 */
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Process monochrome data
		int w = ((width + 7) / 8) * 8;
		int h = (height + 7) / 8;
		
		// The h units are sent in chunks of at most 48, each with its own header and trailer. For
		// h = 100 the chunks hold 48, 48 and 4 units, starting at 0, 48 and 96.
		for (int firstY = 0; firstY < h; firstY += 48) {
			
			// Should less than 0xff
			int lengthY = firstY + 48 < h ? 48 : h - firstY;
			
			// Header
			baos.write(0x1d);
			baos.write(0x2a);
			// m
			baos.write((byte) ((width + 7) / 8));
			// nL
			baos.write((byte) (lengthY));
			
			// Print pixels..
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < lengthY; y++) {
					int p = (firstY + y) * (w) + x;
					baos.write(bmp[p]);
					p = p + 1;
				}
			}
			
			// Trailer closing each chunk, written after that chunk's pixel data.
			baos.write(0x1d);
			baos.write(0x2f);
			baos.write(3);
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * @return array of {@link PrinterEsc} used for detecting printer status
	 */
	public PrinterEsc[] getPrinterStatusEsc() {
		// The order here does not matter to parsePrinterStatus, which matches each entry by its
		// command bytes and reads only the first response byte.
		PrinterEsc[] esc = new PrinterEsc[4];
		esc[0] = new PrinterEsc(PRINTER_STATUS, 1);
		esc[1] = new PrinterEsc(OFFLINE_STATUS, 1);
		esc[2] = new PrinterEsc(ERROR_STATUS, 1);
		esc[3] = new PrinterEsc(PAPER_SENSOR_STATUS, 1);
		return esc;
	}
	
	/**
	 * @return {@link PrinterEsc} used for detecting printer connection status
	 */
	public PrinterEsc getPrinterConnectionStatus() {
		// Always returns null, so callers must check for null before using a connection query.
		return null;
	}
	
	/**
	 * @param esc
	 * @return parsed printer status
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		// Entries are matched by their command bytes, so their order is irrelevant and unknown
		// commands are skipped. A flag whose query is absent keeps its PrinterStatus default.
		PrinterStatus status = new PrinterStatus();
		// Any exception, such as from a null esc array, a null response or an empty response
		// array, ends the loop and its message is stored. Flags set by earlier entries stay set.
		try {
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// Offline
					if ((e.getResponse()[0] & 0x08) == 0x08) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					// Cover open
					if ((e.getResponse()[0] & 0x04) == 0x04) {
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}
					// End of paper
					if ((e.getResponse()[0] & 0x20) == 0x20) {
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}
				} else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					// Cutter error
					if ((e.getResponse()[0] & 0x08) == 0x08) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// Near end of paper
					if ((e.getResponse()[0] & 0x0C) == 0x0C) {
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
	 * @param qrCode
	 * @param qrCodeType
	 * @return esc sequence for printing the QR code
	 * @throws EKasaException
	 */
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// Align center
			baos.write(0x1b);
			baos.write(0x61);
			baos.write(0x01);
			
			// Store data
			baos.write(0x1d);
			baos.write(0x28);
			baos.write(0x6b);
			// l counts the characters of qrCode plus the three function bytes that follow, for
			// example "ABC" gives 6. With CP852 every char encodes as one byte, so this count
			// matches the bytes written below. Lengths above 65535 keep only their low 16 bits.
			int l = qrCode.length() + 3;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			// Only the first two of the four buffer bytes are written, which in little-endian
			// order are the low byte then the high byte; 6 is sent as 6, 0.
			baos.write(bBuff.putInt(l).array(), 0, 2);
			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);
			baos.write(qrCode.getBytes(charset));
			
			// Error level
			baos.write(0x1d);
			baos.write(0x28);
			baos.write(0x6b);
			baos.write(0x03);
			baos.write(0x00);
			baos.write(0x31);
			baos.write(0x45);
			// V3_CLM and V5_CLM select the same correction level byte, and V4_CLL selects a
			// different one.
			switch (qrCodeType) {
			case V3_CLM:
				baos.write(0x31);
				break;
			case V4_CLL:
				baos.write(0x30);
				break;
			case V5_CLM:
				baos.write(0x31);
				break;
			}
			
			// Cell size
			byte qrSizeCmd[] = { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x06 };
			baos.write(qrSizeCmd);
			
			// Print
			byte qrPrintCmd[] = { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30 };
			baos.write(qrPrintCmd);
			
			// Align left
			baos.write(0x1b);
			baos.write(0x61);
			baos.write(0x00);
			
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	/**
	 * Applies the universal rewriters to the given text.
	 */
	public String rewriteEscSequence(String text, final boolean printable, boolean announcement) {
		// Rewriters run in this fixed order, each receiving the previous one's output, so moving
		// one can change what later ones see. Each is given this driver, its charset and the
		// printable flag.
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
	
	/**
	 * @NOTE table format: | P. ks | Nazov tovaru              | sadzba| Cena/MJ | Spolu |
	 * @return table format for PVU
	 */
	public int[] getVatTableCols() {
		// A new array is built on each call, so callers may change the result without affecting
		// later calls.
		return new int[] { 0, 6, 11, 11, 12, 0 };
	}
	
	/**
	 * True if you require to print empty line for second table line
	 */
	public boolean printEmptyVatTableRow() {
		return false;
	}

	/**
	 * Number of chars in one row in internal receipt.
	 */
	@Override
	public int getCharPerRowInternalReceipt() {
		// One char wider than getCharPerRowReceipt and the fallback used in getCharPerRow.
		return 42;
	}

	/**
	 * Number of chars in one row in receipt.
	 */
	@Override
	public int getCharPerRowReceipt() {
		return 41;
	}
	
}
