/*
 * Builds the raw byte sequences a receipt printer driver sends: fixed control sequences picked by
 * type, barcodes, QR codes, raster images, and images stored under a key and printed later.
 * Instances come from getInstance, whose private constructor sets the inherited charset used for
 * all text-to-byte conversion. Status works in two steps: getPrinterStatusEsc supplies four
 * request sequences, the caller fills in their responses, and parsePrinterStatus turns the
 * response bits into a PrinterStatus. Stored images are sent by a load call followed by a print
 * call; loadNvImage and printNvImage derive the same two-digit key from the same count, and
 * loadRamImage pairs with printRamImage.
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
import sk.renbelix.ekasask.printer.utility.AbstractBmpInterface;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;
import sk.renbelix.ekasask.printer.utility.Utils;

public class SRP350III extends AbstractPrinterInterface {

	/**
	 * Charset name.
	 */
	public static String CHARSET_NAME = "CP852";

	/**
	 * Printer initialization sequence.
	 */
	private static final byte[] PRINTER_INIT = new byte[] {};

	/**
	 * Printer status request ESC sequence.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04,
			0x01 };

	/**
	 * Offline status request ESC sequence.
	 */
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04,
			0x02 };

	/**
	 * Error status request ESC sequence.
	 */
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };

	/**
	 * Paper sensor status request ESC sequence.
	 */
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04,
			0x04 };

	/**
	 * The newline constants and those below are returned by getEscSequence as the shared static
	 * arrays themselves, so a caller that modifies a returned array changes it for every later
	 * caller.
	 */
	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0D };

	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0A };

	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0D, 0x0A };

	/**
	 * Cut page command.
	 */
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x1D, 0x56,
			0x42, (byte) 0x90 };

	/**
	 * Empty, so LINE_PREFIX adds nothing before a line.
	 */
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};

	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] {
			0x1B, 0x21, 0x01 };

	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] {
			0x1B, 0x21, 0x00 };

	/**
	 * Line spacing condense on.
	 */
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] {
			0x1B, 0x33, 0x08 };

	/**
	 * Line spacing condense off.
	 */
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] {
			0x1B, 0x32 };

	/**
	 * Slovak font.
	 */
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1B,
			0x74, (byte) 0xFF };

	/**
	 * Euro char ESC sequence. It is two ESC sequences. First ESC sequence
	 * change font, print euro char and change font back to the Slovak version.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1B, 0x74,
			0x13, (byte) 0xD5, 0x1B, 0x74, (byte) 0xFF };

	/**
	 * Print double sized characters.
	 */
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] {
			0x1D, 0x21, 0x10 };

	/**
	 * Print normal size characters.
	 */
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] {
			0x1D, 0x21, 0x00 };

	/**
	 * Combined reset sequence returned for the DEFAULT type; it ends with the same three bytes as
	 * DEFAULT_ESC_FONT_SLOVAK.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 0x1B, 0x61,
			0x00, 0x1B, 0x20, 0x00, 0x1B, 0x2D, 0x00, 0x1B, 0x32, 0x1B, 0x45,
			0x00, 0x1B, 0x47, 0x00, 0x1D, 0x21, 0x00, 0x1D, 0x50, 0x00, 0x00,
			0x1B, 0x25, 0x00, 0x1B, 0x21, 0x00, 0x1B, 0x32, 0x1B, 0x74, (byte)0xFF, };

	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1B,
			0x61, 0x00 };

	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1B,
			0x61, 0x01 };

	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] {

			0x1B, 0x61, 0x02 };

	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };

	/**
	 * Return SRP350III instance.
	 * 
	 * @return SRP350III instance.
	 */
	public static SRP350III getInstance() {
		// Each call creates a new instance, so there is no shared singleton state between callers.
		return new SRP350III();
	}

	/**
	 * Constructor.
	 */
	private SRP350III() {
		charset = Charset.forName(CHARSET_NAME);
	}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		// A null sequenceType throws NullPointerException at this enum switch; a type not listed
		// below gets a new empty array.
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
		case ALIGNMENT_LEFT:
			return DEFAULT_ESC_ALIGNMENT_LEFT;
		case ALIGNMENT_CENTER:
			return DEFAULT_ESC_ALIGNMENT_CENTER;
		case ALIGNMENT_RIGHT:
			return DEFAULT_ESC_ALIGNMENT_RIGHT;
		case SPACE:
			return DEFAULT_ESC_SPACE;
		case DEFAULT:
			return DEFAULT_ESC_DEFAULT;
		default:
			return new byte[] {};
		}
	}

	/**
	 * Reuses the alignment constants that getEscSequence returns for the ALIGNMENT_* types; a null
	 * alignment throws NullPointerException.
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

	@Override
	public int getCharPerRow() {
		// A base value of 0 means no width is set, so the driver falls back to 40 characters.
		if (super.getCharPerRow() == 0)
			return 40;
		return super.getCharPerRow();
	}

	public boolean isQRsupport() {
		return true;
	}

	public int getDotsPerLine() {
		return 512;
	}

	/**
	 * Order of output: font select, height, width, text position, then the print command with the
	 * type code and the data. Height and width are cast to byte, so values above 255 keep only
	 * their low 8 bits.
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType,
			BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize,
			int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] { 0x1D, 0x66, });
			// A font size not listed writes no selector byte, so the next command follows the two
			// prefix bytes directly; the same holds for the other two switches below.
			switch (fontSize) {
			case LARGE:
				baos.write(0x00);
				break;
			case SMALL:
				baos.write(0x01);
				break;
			}
			baos.write(new byte[]{0x1D, 0x68, (byte) bcHeight});
			baos.write(new byte[]{0x1D, 0x77, (byte) bcWidth}); 
			baos.write(new byte[]{0x1D, 0x48});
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
			baos.write(new byte[]{0x1D, 0x6b});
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
			// The letter-coded types put a byte count before the data; write(int) keeps only the
			// low 8 bits, so data longer than 255 bytes in the charset gives a wrapped count.
			case UPC_Ax: {
				baos.write('A');
				baos.write(barcode.getBytes(charset).length);
				break;
			}
			case UPC_Ex: {
				baos.write('B');
				baos.write(barcode.getBytes(charset).length);
				break;
			}
			case EAN13x: {
				baos.write('C');
				baos.write(barcode.getBytes(charset).length);
				break;
			}
			case EANS: {
				baos.write('D');
				baos.write(barcode.getBytes(charset).length);
				break;
			}
			case CODE39x: {
				baos.write('E');
				baos.write(barcode.getBytes(charset).length);
				break;
			}
			case ITFx: {
				baos.write('F');
				baos.write(barcode.getBytes(charset).length);
				break;
			}
			case CODABARx: {
				baos.write('G');
				baos.write(barcode.getBytes(charset).length);
				break;
			}
			case CODE93: {
				baos.write('H');
				baos.write(barcode.getBytes(charset).length);
				break;
			}
			case CODE128: {
				baos.write('I');
				baos.write(barcode.getBytes(charset).length);
				break;
			}
			}
			baos.write(barcode.getBytes(charset));
			// Written after the data for every barcode type, including the length-prefixed ones.
			baos.write(0x00);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}


	/**
	 * The first four image bytes are read as two little-endian 16-bit values, multiplied, divided
	 * by 8, plus 11. Example: bytes 0x40,0x01,0x20,0x00 give 320 and 32, so 320*32/8+11 = 1291,
	 * written as low 0x0B and high 0x05. An image shorter than 4 bytes throws
	 * ArrayIndexOutOfBoundsException, which is not caught here.
	 */
	public byte[] loadNvImage(int count, byte[] image) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int length = Integer.parseInt(
					Utils.bytesToHex(new byte[] { image[1], image[0] }), 16);
			length *= Integer.parseInt(
					Utils.bytesToHex(new byte[] { image[3], image[2] }), 16);
			length /= 8;
			length += 11;

			// The key is count-1 padded to two digits: count 3 gives "02". Count 0 gives "-1",
			// whose '-' makes parseInt throw NumberFormatException; counts above 100 give three
			// digits, of which only the first two are used.
			String x = Integer.toString((count - 1));
			if (x.length() == 1)
				x = "0" + x;
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x4C);
			baos.write(length & 0xFF);
			baos.write((length >> 8) & 0xFF);
			baos.write('0');
			baos.write('C');
			baos.write('0');
			// two-digit image key
			baos.write((byte) ('0'
					+ Integer.parseInt(x.charAt(0) + "")));
			baos.write((byte) ('0' + Integer.parseInt(x
					.charAt(1) + "")));
			baos.write(1);
			baos.write(image); // bitmap
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Builds the same two-digit key from count as loadNvImage, so passing the same count prints
	 * the image loaded under it. The count bytes 6 and 0 match the six bytes after them: '0', 'E',
	 * two key digits and two 0x01 bytes.
	 */
	public byte[] printNvImage(int count) throws EKasaException {
		count--;
		String c = Integer.toString(count);
		if (c.length() == 1)
			c = "0" + c;
		// ByteArrayOutputStream.write(int) declares no IOException, so this method needs no try
		// block, unlike those that use write(byte[]).
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1d);
		baos.write(0x28);
		baos.write(0x4c);
		baos.write(6);
		baos.write(0);
		baos.write('0');
		baos.write('E');
		// two-digit image key
		baos.write((byte) ('0' + Integer.parseInt(c.charAt(0) + "")));
		baos.write((byte) ('0' + Integer.parseInt(c.charAt(1) + "")));
		baos.write(0x01);
		baos.write(0x01);
		return baos.toByteArray();
	}

	/**
	 * Width is rounded up to whole bytes and height to groups of 8 rows, then sent in blocks of at
	 * most 48 groups. Example: width 100, height 400 gives w 104 and h 50, so two blocks of 48 and
	 * 2, each header carrying 13 and the block size.
	 */
	public byte[] printImage(int width, int height, byte[] picture) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int w = ((width + 7) / 8) * 8;
		int h = ((height + 7) / 8);
		for (int firstY = 0; firstY < h; firstY += 48) {
			int lengthY = (firstY + 48 < h) ? 48 : h - firstY;
			baos.write(0x1d);
			baos.write(0x2a);
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) (lengthY));

			// Column by column within each block, one byte per group: picture is read as rows of w
			// bytes, so it must hold at least h*w bytes or the read throws
			// ArrayIndexOutOfBoundsException.
			for (int x = 0; x < w; x++)
				for (int y = 0; y < lengthY; y++) {
					int p = ((firstY + y) * w + x);
					baos.write(picture[p]);
					p++;
				}

			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(0x03);
		}
		return baos.toByteArray();
	}

	public PrinterEsc[] getPrinterStatusEsc() {
		// parsePrinterStatus matches responses by comparing these arrays' contents, so the order
		// of this list does not affect the result.
		PrinterEsc[] esc = new PrinterEsc[] {
				new PrinterEsc(PRINTER_STATUS, 1),
				new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1),
				new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
		return esc;
	}

	public PrinterEsc getPrinterConnectionStatus() {
		// Always null, so callers must handle a missing connection-status request.
		return null;
	}

	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			// A request whose bytes match none of the four constants is ignored; fields for
			// requests not in the array keep their PrinterStatus defaults.
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					if ((e.getResponse()[0] & 0x08) == 0x08)
						status.setOnline(false);
					else
						status.setOnline(true);
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					// One response byte sets two flags: 0x24, for example, means cover open and
					// end of paper.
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
					// Both bits 0x04 and 0x08 must be set; a response of 0x04 or 0x08 alone
					// reports the paper as not near its end.
					if ((e.getResponse()[0] & 0x0C) == 0x0C)
						status.setPaperNearToEnd(true);
					else
						status.setPaperNearToEnd(false);
				}
			}
			return status;
		} catch (Exception e) {
			status.setPrinterResponseError(e.getMessage());
			return status;
		}
	}

	public byte[] getQrCode(String qr, QR_CODE_TYPE qrCodeType)
			throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Centers the code here and restores left alignment at the end, so the caller's
			// alignment is not kept afterward.
			baos.write(new byte[] { 0x1b, 0x61, 0x01 });
			// 1D 28 6B data length (2 bytes) "1" "P" "0" data
			baos.write(new byte[] { 0x1D, 0x28, 0x6B });
			// The stored length counts the three bytes '1','P','0' plus qr.length() characters;
			// for "ABC" it is 6, written as 0x06,0x00 by taking the first two bytes of a
			// little-endian int.
			int length = 3 + qr.length();
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			baos.write(bBuff.putInt(length).array(), 0, 2);
			baos.write('1');
			baos.write('P');

			baos.write('0');
			baos.write(qr.getBytes(charset));

			// error correction level
			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, '1', 'E' });
			// V4_CLL selects '0' and both V3_CLM and V5_CLM select '1'; any other type writes no
			// level byte.
			switch (qrCodeType) {
			case V3_CLM:
				baos.write('1');
				break;
			case V4_CLL:
				baos.write('0');
				break;
			case V5_CLM:
				baos.write('1');
				break;
			}
			// module size, then print the stored symbol
			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, '1', 'C', 0x06 });
			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, '1', 'Q', '0' });

			baos.write(new byte[] { 0x1b, 0x61, 0x00 });
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	public String rewriteEscSequence(String text, boolean printable,
			boolean announcement) {
		// Each rewriter receives the text already changed by every rewriter above it, so moving
		// one in this list changes what the ones after it see.
		text = UniversalRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_CR.rewrite(text, this.getCharset(),
				printable, this);
		text = UniversalRewriter.REWRITER_CUTTER.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_EMPHASIZED.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_LF.rewrite(text, getCharset(),
				printable, this);
		text = UniversalRewriter.REWRITER_REVERSE.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_ROTATE.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_LOGO.rewrite(text, this.getCharset(),
				printable, this);
		text = UniversalRewriter.REWRITER_SHUFFLE.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_UNDERLINE.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_UPSIDE_DOWN.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_EURO.rewrite(text, this.getCharset(),
				printable, this);
		text = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_SIZE.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_PRINT.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_DATA.rewrite(text,
				this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_ALIGNMENT.rewrite(text, getCharset(),
				printable, this);
		text = UniversalRewriter.REWRITER_LEFT_MARGIN.rewrite(text,
				this.getCharset(), printable, this);
		return text;
	}

	@Override
	public int[] getVatTableCols() {
		// Entries 0 and 5 keep Java's default 0; the set widths total 39.
		int[] cols = new int[6];
		cols[1] = 6;
		cols[2] = 11;
		cols[3] = 11;
		cols[4] = 11;
		return cols;
	}

	public boolean printEmptyVatTableRow() {
		return false;
	}

	@Override
	public int getCharPerRowInternalReceipt() {
		// One character wider than getCharPerRowReceipt.
		return 41;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 40;
	}
	
	public BmpPrinter getEmailPrinter() {
		return AbstractBmpInterface.getInstance(this);
	}
	
	public byte[] loadRamImage(byte[] image) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Same length calculation as loadNvImage, including the 11 added after dividing by 8.
			int length = Integer.parseInt(
					Utils.bytesToHex(new byte[] { image[1], image[0] }), 16);
			length *= Integer.parseInt(
					Utils.bytesToHex(new byte[] { image[3], image[2] }), 16);
			length /= 8;
			length += 11;

			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x4C);
			baos.write(length & 0xFF);
			baos.write((length >> 8) & 0xFF);
			// Unlike loadNvImage, no key is derived from a count; each call uses the same fixed
			// bytes, so the image printed by printRamImage is the one from the last load.
			baos.write('0');
			baos.write('p');
			baos.write('0');
			baos.write((byte) 1);
			baos.write((byte) 1);
			baos.write('1');
			baos.write(image); // bitmap
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	public byte[] printRamImage() throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1d);
		baos.write(0x28);
		baos.write(0x4c);
		// The count bytes 2 and 0 match the two bytes '0' and '2' that follow.
		baos.write(2);
		baos.write(0);
		baos.write('0');
		baos.write('2');
		return baos.toByteArray();		
	}
	
}
