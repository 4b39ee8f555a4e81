/*
 * Builds the raw bytes a receipt printer driver sends, and reads back its status. Fixed commands
 * come from shared static byte arrays picked by enum value. The barcode, QR and bitmap builders
 * assemble fresh arrays in a ByteArrayOutputStream and wrap any IOException in EKasaException.
 * Status works in two steps: getPrinterStatusEsc supplies four query commands, and
 * parsePrinterStatus later matches each answered query back to those same constants by content.
 * Text is encoded with the charset resolved from CHARSET_NAME in the constructor, and
 * rewriteEscSequence passes text through a fixed chain of SPPR310Rewriter rules.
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

public class SPPR310 extends AbstractPrinterInterface {

	/**
	 * Public and not final, but read only in the constructor, so a change affects only instances
	 * created after it; Charset.forName throws if the runtime does not know the name.
	 */
	public static String CHARSET_NAME = "CP852";
	private static final byte[] PRINTER_INIT = new byte[] { 0x1b, 0x74, 0x12 };
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 0x04 };

	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0d };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0a };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0d, 0x0a };
	/**
	 * Four repetitions of DEFAULT_ESC_CRLF.
	 */
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x0d, 0x0a, 0x0d, 0x0a, 0x0d, 0x0a, 0x0d, 0x0a };
	/**
	 * Empty, so LINE_PREFIX adds no bytes before a line.
	 */
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1b, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1b, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1b, 0x33, 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1b, 0x32 };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1b, 0x74, (byte) 0xff };
	/**
	 * Ends with the same three bytes as PRINTER_INIT.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1b, 0x74, 0x13, (byte) 0xd5, 0x1b, 0x74, 0x12 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1d, 0x21, 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1d, 0x21, 0x00 };
	/**
	 * Its first three bytes equal DEFAULT_ESC_ALIGNMENT_LEFT and its last three equal
	 * PRINTER_INIT.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 0x1b, 0x61, 0x00, 0x1b, 0x20, 0, 0x1b, 0x2d, 0x00, 0x1b, 0x32, 0x1b, 0x45, 0x00, 0x1b, 0x47, 0x00, 0x1d, 0x21, 0x00, 0x1d, 0x50, 0, 0, 0x1b,
			0x25, 0, 0x1b, 0x21, 0, 0x1b, 0x32, 0x1b, 0x74, 0x12 };

	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1b, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1b, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1b, 0x61, 0x02 };

	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };

	/**
	 * Private, so getInstance is the only way to create a driver; each instance resolves its own
	 * charset here.
	 */
	private SPPR310() {
		charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Returns a new driver on every call, so instances share only the static constants.
	 */
	public static SPPR310 getInstance() {
		return new SPPR310();
	}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		// Returns the static arrays themselves, not copies, so a caller that writes into a
		// returned array changes it for every later call; unmatched types get a new empty array.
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
	 * Returns the same shared arrays as the ALIGNMENT cases of getEscSequence.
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
		// A zero from the base class is treated as unset and replaced by 47; any other value
		// passes through.
		if (super.getCharPerRow() == 0) {
			return 47;
		} else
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
	 * set up barcode
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		ByteArrayOutputStream baos;
		try {
			// ByteArrayOutputStream.write(byte[]) comes from OutputStream and declares
			// IOException, which is why this builder needs the catch below.
			baos = new ByteArrayOutputStream();
			baos.write(new byte[] { 0x1d, 0x66 }); // bar code font select

			// Each setting writes its two-byte prefix first and then one parameter byte chosen by
			// the switch.
			switch (fontSize) {
			case LARGE:
				baos.write(0);
				break;
			case SMALL:
				baos.write(1);
				break;
			}

			// The casts keep only the low 8 bits, so a height of 300 is sent as 44.
			baos.write(new byte[] { 0x1d, 0x68, (byte) bcHeight }); // bar code height

			baos.write(new byte[] { 0x1d, 0x77, (byte) bcWidth }); // bar code width

			baos.write(new byte[] { 0x1d, 0x48 });
			switch (textPosition) {
			case NONE:
				baos.write(0);
				break;
			case ABOVE: // above barcode
				baos.write(1);
				break;
			case BELOW: // under barcode
				baos.write(2);
				break;
			case BOTH: // both above and under barcode
				baos.write(3);
				break;
			}

			baos.write(new byte[] { 0x1d, 0x6b }); // Print bar code instruction
			// Types without an x suffix map to 0 through 6; the x variants plus EANS, CODE93 and
			// CODE128 map to 65 through 73.
			switch (barcodeType) {
			case UPC_A: // UPC-A
				baos.write(0);
				break;
			case UPC_E: // UPC-E
				baos.write(1);
				break;
			case EAN13: // EAN13
				baos.write(2);
				break;
			case EAN8: // EAN8
				baos.write(3);
				break;
			case CODE39: // CODE39
				baos.write(4);
				break;
			case ITF: // Interlaced 2 of 5
				baos.write(5);
				break;
			case CODABAR: // CODABAR
				baos.write(6);
				break;
			case UPC_Ax: // UPC-A
				baos.write(65);
				break;
			case UPC_Ex: // UPC-E
				baos.write(66);
				break;
			case EAN13x: // EAN13
				baos.write(67);
				break;
			case EANS:
				baos.write(68);
				break;
			case CODE39x: // CODE39
				baos.write(69);
				break;
			case ITFx: // Interlaced 2 of 5
				baos.write(70);
				break;
			case CODABARx: // CODABAR
				baos.write(71);
				break;
			case CODE93: // CODE93
				baos.write(72);
				break;
			case CODE128: // CODE128
				baos.write(73);
				break;
			}

			// The text is encoded with the driver charset and passed, with its type, to
			// writeBarcodeData to be written into the same stream.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset)); // Print barcode

			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Writes a three-byte header, with count cut to one byte, followed by data unchanged; the
	 * layout of data is up to the caller.
	 */
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		ByteArrayOutputStream baos;
		try {
			baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write(0x71);
			baos.write((byte) count);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Only write(int) is used, which declares no checked exception, so no try is needed; index
	 * keeps only its low 8 bits.
	 */
	public byte[] printNvImage(int index) throws EKasaException {
		ByteArrayOutputStream baos;
		baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte) index); // index
		baos.write(0x0); // normal scale
		return baos.toByteArray();
	}

	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos;
		baos = new ByteArrayOutputStream();
		// Round the width up to a multiple of 8 and the height up to whole bytes
		int w = (width + 7) / 8 * 8;
		int h = (height + 7) / 8;
		// Graphic data processing for getting bmp data
		for (int firstY = 0; firstY < h; firstY += 48) {
			int lengthY = (firstY + 48 < h) ? 48 : (h - firstY);
			baos.write(0x1d);
			baos.write(0x2a);
			// The header holds the width in bytes, e.g. 13 for width 100, then the row count of
			// this block.
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) lengthY);
			// print binary image data of each page
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < lengthY; y++) {
					int p = (firstY + y) * w + x;
					baos.write(bmp[p]);
					p++;
				}
			}
			// print prepared bmp
			baos.write(0x1d);
			// This three-byte trailer closes each block, so one is sent per block of up to 48
			// rows.
			baos.write(0x2f);
			baos.write(0x3);
		}
		return baos.toByteArray();
	}

	public PrinterEsc[] getPrinterStatusEsc() {
		// Builds a new array on each call from the four query constants that parsePrinterStatus
		// compares against, so changing one without the other leaves its answer unparsed.
		return new PrinterEsc[] { new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1), new PrinterEsc(ERROR_STATUS, 1), new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
	}

	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}

	/**
	 * Starts from a fresh PrinterStatus and sets flags only for queries it recognises by comparing
	 * command contents; only the first response byte is read.
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// Bit 0x8 set means offline; clear means online.
					if ((e.getResponse()[0] & 0x8) == 0x8) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					// The cover and paper-end flags both come from the same byte of this one
					// answer.
					if ((e.getResponse()[0] & 0x4) == 0x4) {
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
					if ((e.getResponse()[0] & 0x8) == 0x8) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// Both bits 0x4 and 0x8 must be set: a response of 0x0c sets near-end, 0x04
					// alone does not.
					if ((e.getResponse()[0] & 0xc) == 0xc) {
						status.setPaperNearToEnd(true);
					} else {
						status.setPaperNearToEnd(false);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing or empty response array, ends the loop; flags already
			// set are kept, and the message is recorded instead of thrown.
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		ByteArrayOutputStream baos;
		try {
			baos = new ByteArrayOutputStream();
			// These are the bytes of DEFAULT_ESC_ALIGNMENT_CENTER; the method ends with the bytes
			// of DEFAULT_ESC_ALIGNMENT_LEFT, so the setting does not persist after the code.
			baos.write(0x1b);
			baos.write(0x61);
			baos.write(0x01);
			baos.write(0x1d);
			baos.write(0x28);
			baos.write(0x6b);

			// The length counts the text plus the three bytes written right after it: "ABC" gives
			// 6, sent as 0x06 0x00 by writing the first two bytes of the little-endian buffer;
			// values above 65535 lose their upper bytes.
			int l = qrCode.length() + 3;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			baos.write(bBuff.putInt(l).array(), 0, 2);
			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);

			baos.write(qrCode.getBytes(charset));
			baos.write(0x1d);
			baos.write(0x28);
			baos.write(0x6b);
			baos.write(0x3);
			baos.write(0x0);
			baos.write(0x31);

			baos.write(0x45);
			// error correction level
			switch (qrCodeType) {
			// V3_CLM and V5_CLM write the same byte; only V4_CLL differs.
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

			// Both fixed commands share the same six-byte prefix as the error-correction command
			// and differ only in their last two bytes.
			byte[] qrCommandA = new byte[] { 0x1d, 0x28, 0x6b, 0x3, 0x0, 0x31, 0x43, 0x6 };
			baos.write(qrCommandA);

			byte[] qrCommandB = new byte[] { 0x1d, 0x28, 0x6b, 0x3, 0x0, 0x31, 0x51, 0x30 };
			baos.write(qrCommandB);

			baos.write(0x1b);
			baos.write(0x61);
			baos.write(0x00);

			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}

	}

	@Override
	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		// Each rewriter receives the output of the one before, so the order of these calls decides
		// what later rules see.
		text = SPPR310Rewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
		text = SPPR310Rewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);
		return text;
	}

	@Override
	public int[] getVatTableCols() {
		// Six entries; indexes 0 and 5 stay at the default 0, and only 1 to 4 are set.
		int[] cols = new int[6];
		cols[1] = 7;
		cols[2] = 13;
		cols[3] = 13;
		cols[4] = 13;
		return cols;
	}

	@Override
	public boolean printEmptyVatTableRow() {
		return false;
	}

}
