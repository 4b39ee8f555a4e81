/*
 * Builds the raw byte commands for one receipt printer model: fixed control sequences chosen by
 * type, barcode commands, raster and stored-image commands, and status queries along with the
 * parsing of their replies. Text is encoded with the charset fixed at construction. Callers send
 * the requests from getPrinterStatusEsc, fill in each reply, then pass the same array to
 * parsePrinterStatus. A QR code is rendered by QRCode into a bitmap and sent through printImage,
 * framed by center and left alignment commands.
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

public class Universal220312B extends AbstractPrinterInterface {

	/**
	 * Public and not final, but read only in the constructor, so a change affects only instances
	 * created afterwards.
	 */
	public static String CHARSET_NAME = "CP852";

	/**
	 * These arrays are returned as they are and shared by every instance, so callers must not
	 * modify them. The four status requests also act as keys in parsePrinterStatus, which matches
	 * each reply by comparing its request bytes with these arrays.
	 */
	private static final byte[] PRINTER_INIT = { 27, 33, 1, 27, 116, 18 }, PRINTER_STATUS = { 16, 4, 1 },
			OFFLINE_STATUS = { 16, 4, 2 }, ERROR_STATUS = { 16, 4, 3 }, PAPER_SENSOR_STATUS = { 16, 4, 4 },
			DEFAULT_ESC_CR = { 13 }, DEFAULT_ESC_LF = { 10 }, DEFAULT_ESC_CRLF = { 13, 10 },

			DEFAULT_ESC_OREZ = new byte[] { 13, 10, // line feed
					13, 10, // line feed
					13, 10, // line feed
					13, 10, // line feed
			},

			DEFAULT_ESC_LINE_PREFIX = new byte[] {}, DEFAULT_ESC_FONT_CONDENSE_ON = { 27, 33, 1 },
			DEFAULT_ESC_FONT_CONDENSE_OFF = { 27, 33, 0 },

			DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 27, 51, 8 },

			DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 27, 50 },

			DEFAULT_ESC_FONT_SLOVAK = new byte[] { 27, 116, 18 },

			DEFAULT_ESC_EURO = new byte[] { 27, 116, 19, (byte) 213, 27, 116, 18 },

			DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 29, 33, 16 },

			DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 29, 33, 0 },

			DEFAULT_ESC_DEFAULT = new byte[] {
					27, 97, 0, // Alignment 0 = left
					27, 32, 0, // Character spacing
					27, 45, 0, // Underline mode 0 = off
					27, 50, // Default line spacing
					27, 69, 0, // Emphasized mode 0 = off
					27, 71, 0, // Double-strike mode 0 = off
					29, 80, 0, 0, // Motion units
					27, 37, 0, // User-defined character set 0 = off
					27, 33, 1, // Print mode 1
					27, 50, // Sets the line spacing to 1/6 inch
					27, 116, 18 // Selects code page 18 - 852 Slovak
			};

	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = { 27, 97, 0 },
			DEFAULT_ESC_ALIGNMENT_CENTER = { 27, 97, 1 }, DEFAULT_ESC_ALIGNMENT_RIGHT = { 27, 97, 2 },
			DEFAULT_ESC_SPACE = { 32 };

	private static final int QR_CODE_SIZE = 160;

	private Universal220312B() {
		charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Each call creates a new instance; no instance is shared between callers.
	 */
	public static Universal220312B getInstance() {
		return new Universal220312B();
	}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		// A null type throws NullPointerException; any type not listed falls through to the empty
		// array below, which means there is nothing to send.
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
		}
		return new byte[] {};
	}

	/**
	 * Returns the same shared arrays as the ALIGNMENT_* sequence types; a null alignment throws
	 * NullPointerException.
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
		// A zero from the superclass is treated as unset and replaced by 45, the same width
		// getCharPerRowReceipt returns.
		if (super.getCharPerRow() == 0) {
			return 45;
		} else {
			return super.getCharPerRow();
		}
	}

	public boolean isQRsupport() {
		return true;
	}

	public int getDotsPerLine() {
		return 512;
	}

	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition,
			BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try {
			// Barcode format
			// GS, k, m, d1…dk, NUL
			// GS H n Selects the printing position of HRI characters.

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// GS f n - font of HRI characters
			baos.write(new byte[] { 0x1D, 0x66 });

			// Only the two listed sizes write a parameter byte after GS f.
			switch (fontSize) {
			case LARGE:
				baos.write(0);
				break;
			case SMALL:
				baos.write(1);
				break;
			}

			// GS h n
			baos.write(new byte[] { 0x1D, 0x68, (byte) bcHeight });

			// GS w n - module width of the bar code
			baos.write(new byte[] { 0x1D, 0x77, (byte) bcWidth });

			// Select the printing position of HRI characters
			baos.write(new byte[] { 0x1D, 0x48 });

			// bcHeight and bcWidth were written above as single bytes, so values above 255 keep
			// only their low 8 bits; for example, a height of 300 is sent as 44.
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

			// GS k - print bar code
			baos.write(new byte[] { 0x1D, 0x6B });

			// Bar code type selection
			// 0 UPC-A
			// 1 UPC-E
			// 2 JAN13 (EAN)
			// 3 JAN8 (EAN)
			// 4 CODE39
			// 5 Interleaved 2 of 5
			// 6 CODABAR (NW-7)

			// 65 UPC-A-ex
			// 66 UPC-E-ex
			// 67 JAN13 (EAN)-ex
			// 68 EAN-S-ex
			// 69 CODE39-ex
			// 70 Interleaved 2 of 5-ex
			// 71 CODABAR (NW-7)-ex
			// 72 CODE93-ex
			// 73 CODE128-ex

			switch (barcodeType) {
			// Each type is mapped to the selector number from the table above; a type not listed
			// writes no selector byte.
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

			// bar code data
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			// The barcode text is encoded with the printer charset before writeBarcodeData
			// receives it, so characters outside that charset do not reach the printer as typed.
			return baos.toByteArray();
		} catch (IOException e) {
			// Any write failure is wrapped in the generic print error, and the partial buffer is
			// discarded.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * count is sent as a single byte, and data is appended unchanged, so the caller must supply
	 * the image bytes already laid out as this command expects.
	 */
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write(0x71);
			// kolko
			baos.write((byte) count);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * index is sent as a single byte, followed by mode 0, which the comment below describes as
	 * normal size.
	 */
	public byte[] printNvImage(int index) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// FS p n m
		// Print the NV image n
		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte) index);
		// 0 = normalna velkost
		baos.write(0);
		return baos.toByteArray();
	}

	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		// GS * x y [data] defines the image in blocks of at most 48, GS / m prints it

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Width is rounded up to a multiple of 8 and height is counted in 8-dot rows. For width =
		// height = 160: alignedWidth = 160 and effectiveHeight = 167 / 8 = 20, so bmp must hold at
		// least 20 * 160 = 3200 bytes, or an index error is thrown.
		int alignedWidth = ((width + 7) / 8) * 8;
		int effectiveHeight = (height + 7) / 8;

		int maxHeight = 48;

		// Rows are sent in blocks of at most 48. For a height of 800 dots, effectiveHeight is 100,
		// which gives blocks of 48, 48 and 4 rows. The byte casts on the header wrap if width
		// exceeds 2040 dots.
		for (int startIndexY = 0; startIndexY < effectiveHeight; startIndexY += maxHeight) {
			int effectiveMaxHeight = (startIndexY + maxHeight < effectiveHeight) ? maxHeight : effectiveHeight - startIndexY;
			baos.write(0x1D);// 29
			baos.write(0x2A);// 42
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) effectiveMaxHeight);

			// Data goes column by column: for each x, every row of the block is sent, and p
			// indexes bmp row-major as row * alignedWidth + x.
			for (int x = 0; x < alignedWidth; ++x) {
				for (int y = 0; y < effectiveMaxHeight; ++y) {
					int p = (startIndexY + y) * alignedWidth + x;
					baos.write(bmp[p]);
					++p;
				}
			}

			// Each block is printed right after it is defined, before the next block overwrites
			// the definition.
			baos.write(0x1D);// 29
			baos.write(0x2F);// 47
			baos.write(0x03);// enlarged
		}

		return baos.toByteArray();
	}

	public PrinterEsc[] getPrinterStatusEsc() {

		// Each of the four requests expects a one-byte reply, and parsePrinterStatus reads only
		// that first byte.
		PrinterEsc[] esc = new PrinterEsc[] { new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1), new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
		return esc;
	}

	public PrinterEsc getPrinterConnectionStatus() {
		// No connection probe exists for this model; callers must handle a null result.
		return null;
	}

	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			// Replies are matched by request bytes rather than by position, so order does not
			// matter and entries with other requests are ignored.
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// With bit value 8 set the printer is reported offline; for example, a reply
					// of 0x18 means offline and 0x10 means online.
					if ((e.getResponse()[0] & 8) == 8)
						status.setOnline(false);
					else
						status.setOnline(true);
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					// In this reply, bit 4 marks the cover open and bit 32 marks the paper end;
					// both are read from the same byte.
					if ((e.getResponse()[0] & 4) == 4)
						status.setCoverOpen(true);
					else
						status.setCoverOpen(false);
					if ((e.getResponse()[0] & 32) == 32)
						status.setEndOfPaper(true);
					else
						status.setEndOfPaper(false);

				} else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					if ((e.getResponse()[0] & 8) == 8)
						status.setAutoCutterError(true);
					else
						status.setAutoCutterError(false);
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// Both bits of mask 12 must be set: a reply of 0x0C sets near-end, while 0x04
					// or 0x08 alone leaves it false.
					if ((e.getResponse()[0] & 12) == 12)
						status.setPaperNearToEnd(true);
					else
						status.setPaperNearToEnd(false);
				}
			}

		} catch (Exception e) {
			// A missing or empty reply throws here, which ends the loop; flags set earlier stay in
			// the status, and the message is recorded.
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// 160 dots of the 512 per line, so centering leaves margin on both sides.
			int size = QR_CODE_SIZE;
			byte[] bmp = QRCode.generateQRCodeImage(qrCode, size, size, qrCodeType);
			baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
			// A 160 x 160 image needs 20 rows of 8 dots, which fits in a single printImage block.
			baos.write(printImage(size, size, bmp));
			// Alignment is reset to left so that text after the code is not centered.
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

	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		// Each rewriter receives the previous one's output, so the order of this chain decides
		// what later stages see; moving a stage can change the final text.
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

	public int[] getVatTableCols() {
		return new int[] { 0, 6, 12, 13, 13, 0 };
	}

	public boolean printEmptyVatTableRow() {
		return false;
	}

	/**
	 * Internal receipts get 46 columns, one more than the 45 used for regular receipts.
	 */
	@Override
	public int getCharPerRowInternalReceipt() {
		return 46;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 45;
	}
}
