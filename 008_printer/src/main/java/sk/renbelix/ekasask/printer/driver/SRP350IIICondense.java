/*
 * Supplies a printer driver that turns abstract print requests into raw command bytes, with text
 * encoded in the CP852 code page. Fixed sequences come from static byte arrays looked up by enum.
 * Barcodes, QR codes and images are assembled byte by byte in a ByteArrayOutputStream and returned
 * whole, and stream IOExceptions are wrapped in EKasaException. Status is read in two steps:
 * getPrinterStatusEsc lists four query commands, and once their replies are filled in,
 * parsePrinterStatus maps reply bits onto a PrinterStatus. Stored images are also split in two: a
 * load call sends the data and a later print call refers to it.
 */
package sk.renbelix.ekasask.printer.driver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
import sk.renbelix.ekasask.printer.utility.AbstractBmpInterface;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;
import sk.renbelix.ekasask.printer.utility.Utils;

public class SRP350IIICondense extends AbstractPrinterInterface {

	/**
	 * Read in the constructor; since the field is public and not final, reassigning it only
	 * affects drivers created afterwards.
	 */
	public static String CHARSET_NAME = "CP852";
	
	/**
	 * Holds the same three bytes as DEFAULT_ESC_FONT_CONDENSE_ON.
	 */
	private static final byte[] PRINTER_INIT = { 0x1B, 0x21, 0x01 };
	/**
	 * Status queries sent by getPrinterStatusEsc; parsePrinterStatus recognises each reply by
	 * comparing its command against these exact arrays, so their contents must stay distinct from
	 * one another.
	 */
	private static final byte[] PRINTER_STATUS = { 0x10, 0x04, (byte) 0x01 };
    private static final byte[] OFFLINE_STATUS = { 0x10, 0x04, (byte) 0x02 };
    private static final byte[] ERROR_STATUS = { 0x10, 0x04, (byte) 0x03 };
    private static final byte[] PAPER_SENSOR_STATUS = { 0x10, 0x04, (byte) 0x04 };
    
	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0D };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0A };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0D, 0x0A };
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x1D, 0x56, 0x42, (byte) 0x90 };
	/**
	 * Empty, so LINE_PREFIX adds nothing before a line.
	 */
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1B, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1B, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1B, 0x33, 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1B, 0x32 };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1B, 0x74, (byte) 0xFF };
	/**
	 * Ends with the same three bytes as DEFAULT_ESC_FONT_SLOVAK, which are also the last three
	 * bytes of DEFAULT_ESC_DEFAULT.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1B, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74,
			(byte) 0xFF };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1D, 0x21, 0x11 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1D, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 0x1B, 0x61, 0x00, 0x1B, 0x20, 0x00, 0x1B, 0x2D, 0x00,
			0x1B, 0x32, 0x1B, 0x45, 0x00, 0x1B, 0x47, 0x00, 0x1D, 0x21, 0x01, 0x1D, 0x50, 0x00, 0x00, 0x1B, 0x25, 0x00,
			0x1B, 0x21, 0x01, 0x1B, 0x32, 0x1B, 0x74, (byte) 0xFF };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1B, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1B, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1B, 0x61, 0x02 };


	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };
	
	/**
	 * Private, so instances come only from getInstance, which builds a new driver on every call
	 * rather than sharing one.
	 */
	private SRP350IIICondense() {
		super();
		this.charset = Charset.forName(CHARSET_NAME);
	}
	
	public static SRP350IIICondense getInstance() {
		return new SRP350IIICondense();
	}
	
	/**
	 * The static arrays are returned without copying, so a caller that writes into one changes it
	 * for every later call; sequence types without a case get a new empty array.
	 */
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
			return new byte[] {};
		}
	}

	/**
	 * Returns the same arrays as the ALIGNMENT_* sequence types; any other alignment gives a new
	 * empty array.
	 */
	@Override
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
	 * A width of 0 from the superclass is treated as unset and replaced by 55, matching
	 * getCharPerRowReceipt; any other value passes through.
	 */
	@Override
	public int getCharPerRow() {
		if (super.getCharPerRow() == 0) {
			return 55;
		}
		return super.getCharPerRow();
	}

	/**
	 * Reports QR support, which getQrCode below provides.
	 */
	@Override
	public boolean isQRsupport() {
		return true;
	}

	@Override
	public boolean isBaseFont() {
		return false;
	}

	@Override
	public int getDotsPerLine() {
		return 512;
	}

	/**
	 * Builds the barcode settings followed by the barcode itself: font, height, width and text
	 * position are each sent as a two-byte command plus one value byte, then 0x1D 0x6B, a type
	 * byte and the data encoded in the charset.
	 */
	@Override
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition,
			BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] { 0x1D, 0x66 });
			// Font size picks the value byte after 0x1D 0x66. The height and width written next
			// are cast to byte, so only the low eight bits are sent: a height of 300 goes out as
			// 44.
			switch (fontSize) {
			case LARGE: // 0 - large
				baos.write(0);
				break;
			case SMALL: // 1 - small
				baos.write(1);
				break;
			}
			// barcode height
			baos.write(new byte[] { 0x1D, 0x68, (byte) bcHeight });
			// barcode width
			baos.write(new byte[] { 0x1D, 0x77, (byte) bcWidth });
			// HRI position
			baos.write(new byte[] { 0x1D, 0x48 });
			switch (textPosition) {
			case NONE: // 0 - no print HRI
				baos.write(0);
				break;
			case ABOVE: // 1 - above bar code
				baos.write(1);
				break;
			case BELOW: // 2 - below bar code
				baos.write(2);
				break;
			case BOTH: // 3 - both above & below bar code
				baos.write(3);
				break;
			}
			// barcode
			baos.write(new byte[] { 0x1D, 0x6B });
			// Types 0 to 6 are followed directly by the data. Types 65 to 73 first get a length
			// byte holding the encoded byte count, of which write keeps only the low eight bits,
			// so a 12-digit CODE128 value gives 73, 12, then the digits.
			switch (barcodeType) {
			case UPC_A: // 0
				baos.write(0);
				break;
			case UPC_E: // 1
				baos.write(1);
				break;
			case EAN13: // 2
				baos.write(2);
				break;
			case EAN8: // 3
				baos.write(3);
				break;
			case CODE39: // 4
				baos.write(4);
				break;
			case ITF: // 5
				baos.write(5);
				break;
			case CODABAR: // 6
				baos.write(6);
				break;
			case UPC_Ax: // 65
				baos.write(65);
				baos.write(barcode.getBytes(charset).length);
				break;
			case UPC_Ex: // 66
				baos.write(66);
				baos.write(barcode.getBytes(charset).length);
				break;
			case EAN13x: // 67
				baos.write(67);
				baos.write(barcode.getBytes(charset).length);
				break;
			case EANS: // 68
				baos.write(68);
				baos.write(barcode.getBytes(charset).length);
				break;
			case CODE39x: // 69
				baos.write(69);
				baos.write(barcode.getBytes(charset).length);
				break;
			case ITFx: // 70
				baos.write(70);
				baos.write(barcode.getBytes(charset).length);
				break;
			case CODABARx: // 71
				baos.write(71);
				baos.write(barcode.getBytes(charset).length);
				break;
			case CODE93: // 72
				baos.write(72);
				baos.write(barcode.getBytes(charset).length);
				break;
			case CODE128: // 73
				baos.write(73);
				baos.write(barcode.getBytes(charset).length);
				break;
			}
			baos.write(barcode.getBytes(charset));
			// Written after the data for every type, including those that also carry a length
			// byte.
			baos.write(0x00);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	


	/**
	 * Frames an image for storage under slot count - 1: a little-endian length k, a fixed header,
	 * the slot as two ASCII digits and then data unchanged, so data must begin with the image's
	 * width and height words.
	 */
	@Override
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// image dimensions are read from the little-endian words at the start of data
			int k = Integer.parseInt(Utils.bytesToHex(new byte[] { data[1], data[0] }),  16) * Integer.parseInt(Utils.bytesToHex(new byte[] { data[3], data[2] }), 16)/8 +11;
			// Callers count slots from 1 and the wire from 0, so count 3 becomes "02". A count of
			// 0 yields "-1", whose '-' makes Integer.parseInt throw an unwrapped
			// NumberFormatException; counts above 100 give three digits, of which only the first
			// two are sent.
			count--;
			String indexString = Integer.toString(count);
			if (indexString.length() == 1) {
				indexString = "0" + indexString;
			}
			
			baos.write(29);
			baos.write(40);
			baos.write(76);
			baos.write(k & 0xFF);
			baos.write((k >> 8) & 0xFF);
			baos.write(48);
			baos.write(67);
			baos.write(48);
			// Each digit goes out as its ASCII character, 48 being '0', so "02" becomes 48 then
			// 50.
			baos.write(48 + Integer.parseInt(indexString.charAt(0) + ""));
			baos.write(48 + Integer.parseInt(indexString.charAt(1) + ""));
			baos.write(1);
			
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] printNvImage(int index) throws EKasaException {
		// Uses the same slot rule as loadNvImage, so index 1 selects "00"; the fixed length bytes
		// 6 and 0 below cover the six bytes that follow them.
		index--;
		String indexString = Integer.toString(index);
		if (indexString.length() == 1) {
			indexString = "0" + indexString;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(29); // print nv_bit_image;
		baos.write(40);
		baos.write(76);
		baos.write(6);
		baos.write(0);
		baos.write(48);
		baos.write(69);
		baos.write(48 + Integer.parseInt(indexString.charAt(0) + ""));
		baos.write(48 + Integer.parseInt(indexString.charAt(1) + ""));
		baos.write(1);
		baos.write(1);
		return baos.toByteArray();
	}


	/**
	 * @param width sirka v bodoch
	 * @param height pocet riadkov
	 * @param bmp data z mapy
	 */
	@Override
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		// Converts a bitmap into repeated upload-and-print commands, one pair per group of up to
		// 48 bands.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Width is rounded up to a whole byte of dots and height becomes a count of 8-row bands,
		// so 380 x 100 turns into 384 and 13.
		width = ((width + 7) / 8) * 8;
		height = (height + 7) / 8;
		
		// Each group is its own 0x1D 0x2A upload followed by 0x1D 0x2F 0x03; 100 bands give groups
		// of 48, 48 and 4.
		for (int firstY = 0; firstY < height; firstY += 48) {
			int lengthY;
			if (firstY + 48 < height) {
				lengthY = 48;
			} else {
				lengthY = height - firstY;
			}
			baos.write(0x1D);
			baos.write(0x2A);
			// L is the width in bytes (384 dots give 48) and K is this group's band count; as
			// single written bytes, values above 255 keep only their low eight bits.
			baos.write((width + 7) / 8); // L
			baos.write(lengthY); // K

			// Output runs column by column: for each x, every band of the group is emitted before
			// moving on, reading bmp at (firstY + y) * width + x, so bmp must hold width bytes per
			// band for all bands.
			for (int x = 0; x < width; x ++) {
				for (int y = 0; y < lengthY; y++) {
					int p = (firstY + y) * width + x;
					int b = bmp[p];
					baos.write(b);
					p++;

				}
			}
			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(0x03);
		}
		return baos.toByteArray();
	}
	
	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		// A new array of the four queries is built on each call; since replies are matched by
		// command bytes, their order does not matter to parsePrinterStatus.
		PrinterEsc[] esc = new PrinterEsc[] {new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1), new PrinterEsc(PAPER_SENSOR_STATUS, 1)}; 
		return esc;
	}
	
	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		// Returns null, so callers get no connection query from this driver and must handle a null
		// result.
		return null;
	}
	
	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		// Only the first reply byte of each query is read. Query one with value 8 set means
		// offline. Query two gives cover open (4) and end of paper (32). Query three gives cutter
		// error (8). Query four needs both bits of 12, so a reply of 4 alone leaves paper-near-end
		// false. Unknown commands are skipped.
		PrinterStatus status = new PrinterStatus();
		try {
			for (PrinterEsc e : esc) {

				if (java.util.Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					if ((e.getResponse()[0] & 8) == 8) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else if (java.util.Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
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
				} else if (java.util.Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					if ((e.getResponse()[0] & 8) == 8) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else if (java.util.Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					if ((e.getResponse()[0] & 12) == 12) {
						status.setPaperNearToEnd(true);
					} else {
						status.setPaperNearToEnd(false);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing or empty reply array, ends the loop; the message is
			// recorded and the flags set so far are still returned.
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	@Override
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			/* Center alignment */
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0x01);
			/* Store QR code data */
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			// The length counts the data plus the three bytes 0x31 0x50 0x30 after it, and only
			// its two low bytes are written, little-endian; a 50-character code gives 53, sent as
			// 0x35 0x00. It counts characters, not encoded bytes.
			int l = qrCode.length() + 3;

			ByteBuffer bBuff = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			byte[] intAsByteArray = bBuff.putInt(l).array();

			baos.write(intAsByteArray, 0, 2);
			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);
			/* Send QR code data info to printer */
			baos.write(qrCode.getBytes(charset));
			/* Set error correction level */
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x03);
			baos.write(0x00);
			baos.write(0x31);
			baos.write(0x45);
			// Any QR type without a case writes no value byte, leaving this command one byte short
			// of its declared length.
			switch (qrCodeType) {
			case V3_CLM: // level M
				baos.write(0x31);
				break;
			case V4_CLL: // level L
				baos.write(0x30);
				break;
			case V5_CLM: // level M
				baos.write(0x31);
				break;
			}
			/* Set size of QR module */
			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06});
			/* Perform printing */
			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 });
			/* Set alignment to left */
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0x00);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	@Override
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
		text = UniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_SIZE.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_PRINT.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_DATA.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_ALIGNMENT.rewrite(text, getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_LEFT_MARGIN.rewrite(text, getCharset(), printable, this);
		return text;
	}
	
	@Override
	public int[] getVatTableCols() {
		// Six column widths: indexes 1 to 4 are set, while 0 and 5 stay 0.
		int[] vatTableCols = new int[6];
		vatTableCols[1] = 6;
		vatTableCols[2] = 11;
		vatTableCols[3] = 11;
		vatTableCols[4] = 11;
		return vatTableCols;
	}
	
	@Override
	public boolean printEmptyVatTableRow() {
		return false;
	}

	@Override
	public int getCharPerRowInternalReceipt() {
		// Internal receipts get one character more per row than regular receipts, which use 55.
		return 56;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 55;
	}
	
	@Override
	public BmpPrinter getEmailPrinter() {
		// Builds a bitmap-based printer around this driver through
		// AbstractBmpInterface.getInstance.
		return AbstractBmpInterface.getInstance(this);
	}
	
	@Override
	public byte[] loadRamImage(byte[] data) throws EKasaException {
		// Uses the same size formula as loadNvImage, so a 128 x 64 header gives k = 1035. The
		// fixed header ends with 1, 1, 49 and carries no slot number, and printRamImage takes no
		// argument.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int k = Integer.parseInt(Utils.bytesToHex(new byte[] { data[1], data[0] }),  16) * Integer.parseInt(Utils.bytesToHex(new byte[] { data[3], data[2] }), 16)/8 +11;

			baos.write(29);
			baos.write(40);
			baos.write(76);
			baos.write(k & 0xFF);
			baos.write((k >> 8) & 0xFF);
			baos.write(48);
			baos.write(112);
			baos.write(48);
			baos.write(1);
			baos.write(1);
			baos.write(49);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	@Override
	public byte[] printRamImage() throws EKasaException {
		// Fixed seven-byte command; the length bytes 2 and 0 cover the two bytes 48 and 50 that
		// follow.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(29); // print graphics buffer
		baos.write(40);
		baos.write(76);
		baos.write(2);
		baos.write(0);
		baos.write(48);
		baos.write(50);
		return baos.toByteArray();
	}
	

}
