/*
 * Turns receipt operations into raw command bytes for one thermal printer model and reads its
 * status replies back into a PrinterStatus. Text is encoded with the instance charset, which the
 * constructor sets from CHARSET_NAME; barcode and QR payloads use it, and every rewriter receives
 * it. Fixed sequences come from static arrays that getEscSequence and getAlignment look up by
 * enum. Barcodes, QR codes, stored images and raster images are built byte by byte in a
 * ByteArrayOutputStream. Reading status takes two steps: getPrinterStatusEsc supplies four queries
 * that each expect one reply byte, and parsePrinterStatus matches each answered query by content
 * and tests bits of its first reply byte.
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

public class TMT20IIA extends AbstractPrinterInterface {

	/**
	 * Only the constructor reads this, so assigning a new name affects instances created
	 * afterwards, not existing ones.
	 */
	public static String CHARSET_NAME = "CP852";

	/**
	 * Same bytes as DEFAULT_ESC_FONT_SLOVAK; DEFAULT_ESC_EURO and DEFAULT_ESC_DEFAULT also end
	 * with this three-byte sequence.
	 */
	private static final byte[] PRINTER_INIT = new byte[] { 0x1b, 0x74, 0x12 };
	/**
	 * In parsePrinterStatus, bit 3 of this query's reply byte decides online state: set means
	 * offline.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };
	//b.2: 1 Offline cause: cover is open 0 Cover closed
	//b.5: 1 End of paper   0 Paper present
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };
	//b.3: 1 Auto cutter error occurred   0 No auto cutter error
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };
	//b.2,b.3: 1,1 Paper near end sensor: paper near end
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 0x04 };

	// ESC SEQUENCES
	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0d };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0a };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0d, 0x0a };
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x1d, 0x56, 0x42, (byte) 0x90 };
	/**
	 * Empty, so a line prefix adds no bytes on this model.
	 */
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1b, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1b, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1b, 0x33, (byte) 8 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1b, 0x32 };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1b, 0x74, 0x12 };
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1b, 0x74, 0x13, (byte) 0xD5, 0x1b, 0x74, 0x12 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1d, 0x21, 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1d, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 0x1b, 0x61, 0x00, 0x1b, 0x20, 0x00, 0x1b, 0x2d,
			0x00, 0x1b, 0x32, 0x1b, 0x45, 0x00, 0x1b, 0x47, 0x00, 0x1d, 0x21, 0x00, 0x1d, 0x50, 0x00, 0x00, 0x1b, 0x25,
			0x00, 0x1b, 0x21, 0x00, 0x1b, 0x32, 0x1b, 0x74, 0x12 };

	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1b, 0x61, 0x0 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1b, 0x61, 0x1 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1b, 0x61, 0x2 };
	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };

	/**
	 * Protected, so outside code obtains instances through getInstance.
	 */
	protected TMT20IIA() {
		this.charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Builds a fresh instance on every call rather than sharing one, so each caller gets its own
	 * charset field.
	 */
	public static TMT20IIA getInstance() {
		return new TMT20IIA();
	}

	/**
	 * Returns the shared static arrays themselves, so callers must not modify them; any sequence
	 * type without a case here yields an empty array, which writes nothing.
	 */
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequence) {
		switch (sequence) {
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
			break;
		}
		return new byte[] {};
	}

	/**
	 * Returns the same arrays as the ALIGNMENT_* cases of getEscSequence; an alignment without a
	 * case yields an empty array.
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
		return new byte[] {};
	}

	/**
	 * A zero width from the base class counts as unset and is replaced by 47; any other value, for
	 * example 42, is passed through unchanged.
	 */
	@Override
	public int getCharPerRow() {
		if (super.getCharPerRow() == 0) {
			return 47;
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

	/**
	 * Emits, in order, the text font, height, width, text position and barcode type commands, then
	 * the encoded data through writeBarcodeData; an IOException from the stream is wrapped as a
	 * generic print EKasaException.
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE type, BARCODE_TEXT_POSITION textPositionLabel,
			BARCODE_FONT_SIZE bcFontSize, int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] { 0x1D, 0x66 });
			switch (bcFontSize) {
			case LARGE:
				baos.write(0x00);
				break;
			case SMALL:
				baos.write(0x01);
				break;
			default:
				break;
			}
			// Height and width are cast to byte, so only their low eight bits are sent: 300
			// becomes 44.
			baos.write(new byte[] { 0x1D, 0x68, (byte) bcHeight });// height
			baos.write(new byte[] { 0x1D, 0x77, (byte) bcWidth });// width
			baos.write(new byte[] { 0x1D, 0x48 });
			switch (textPositionLabel) {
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
			baos.write(new byte[] { 0x1D, 0x6B });
			// The x variants map to 0x41 through 0x47, and CODE93 and CODE128 appear only in that
			// range as 0x48 and 0x49; this switch has no default case.
			switch (type) {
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
			// The barcode text is encoded with the printer charset.
			writeBarcodeData(baos, type, barcode.getBytes(charset));
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Expects the data parameter to contain an already encoded array directly
	 * printable on the printer.
	 * 
	 * @throws EKasaException
	 */
	public byte[] loadNvImage(int col, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write('q');
			// col is truncated to one byte, and data is appended unchanged with nothing added
			// after it.
			baos.write((byte) col);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Emits FS 'p', the col byte and a zero byte; the col value matches the one given to
	 * loadNvImage.
	 */
	public byte[] printNvImage(int col) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write('p');
		baos.write((byte) col);
		baos.write(0x00);
		return baos.toByteArray();
	}

	/**
	 * Rounds the width up to whole bytes and the height up to eight-dot units, then emits the
	 * image in blocks of at most 48 units. Each block is sent with GS '*' and then followed by GS
	 * '/' with mode 3.
	 */
	public byte[] printImage(int width, int height, byte[] dataRaster) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Example: width 20 gives lenx 24 and a width byte of 3, and height 20 gives leny 3, so a
		// single block of 3 units is sent.
		int	lenx = ((width + 7) / 8) * 8;
		int	leny = (height + 7) / 8;
		for (int firsty = 0; firsty < leny; firsty += 48) {
			// The last block takes the remainder: leny 100 gives blocks of 48, 48 and 4.
			int lengthy = firsty + 48 < leny ? 48 : leny - firsty;
			// PRINTING
			baos.write(0X1D);
			baos.write('*');
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) lengthy);
			for (int c = 0; c < lenx; c++) {
				for (int l = 0; l < lengthy; l++) {
					// Bytes are read column by column with a stride of lenx per unit row, so
					// dataRaster must hold at least lenx * leny bytes; for lenx 24 and leny 3 the
					// last index is 23 + 2 * 24 = 71.
					int k = c + (l + firsty) * lenx;
					baos.write(dataRaster[k]);
				}
			}
			baos.write(0X1D);
			baos.write('/');
			baos.write(3);
		}
		return baos.toByteArray();
	}

	/**
	 * Each query expects one reply byte; parsePrinterStatus identifies queries by content, so this
	 * order is not relied on.
	 */
	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc[] esc = new PrinterEsc[] { new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1), new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
		return esc;
	}

	/**
	 * No connection query is provided for this model; callers receive null.
	 */
	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}

	/**
	 * Queries are matched by content with Arrays.equals, so copies of the constants match too.
	 * Entries that match no query are skipped and leave their fields at PrinterStatus defaults.
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// not online
					if ((e.getResponse()[0] & (1 << 3)) == 1 << 3) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					// cover open
					if ((e.getResponse()[0] & (1 << 2)) == 1 << 2) {
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}
					// end of paper
					if ((e.getResponse()[0] & (1 << 5)) == 1 << 5) {
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}
				} else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					// autocutter error
					if ((e.getResponse()[0] & (1 << 3)) == 1 << 3) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// near to end paper
					if ((e.getResponse()[0] & ((1 << 3) | (1 << 2))) == ((1 << 3) | (1 << 2))) {
						status.setPaperNearToEnd(true);
					} else {
						status.setPaperNearToEnd(false);
					}
				}
			}
		} catch (Exception e) {
			// A missing or empty response throws inside the loop; its message, possibly null, is
			// recorded, and the flags set before the failure are kept.
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	/**
	 * Centers, stores the data, sets the error correction level, sets module size 6, prints, then
	 * restores left alignment, so following text is left aligned whatever alignment came before.
	 */
	public byte[] getQrCode(String data, QR_CODE_TYPE type) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write('\u001B');
			baos.write('a');
			baos.write(0x1);
			// store the symbol data
			baos.write('\u001D');
			baos.write('(');
			baos.write('k');
			// The length is the data plus the three bytes '1', 'P' and '0', written as the two low
			// bytes in little-endian order: "ABC" gives 6, 0. It counts characters, so it equals
			// the byte count only while the charset encodes one byte per character, and lengths
			// above 65535 lose their high bits.
			int l = data.length() + 3;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			baos.write(bBuff.putInt(l).array(), 0, 2);
			baos.write('1');
			baos.write('P');
			baos.write('0');
			baos.write(data.getBytes(charset));
			// Error correction level setting
			baos.write('\u001D');
			baos.write('(');
			baos.write('k');
			baos.write(0x03);
			baos.write(0x00);
			baos.write('1');
			baos.write('E');
			// V3_CLM and V5_CLM both select '1'; V4_CLL selects '0'.
			switch (type) {
			case V3_CLM:
				baos.write('1');
				break;
			case V4_CLL:
				baos.write('0');
				break;
			case V5_CLM:
				baos.write('1');
				break;
			default:
				break;
			}
			// select the size of the module: 6
			baos.write(new byte[] { '\u001D', '(', 'k', 0x3, 0x00, '1', 'C', 6 });
			// print the stored symbol
			baos.write(new byte[] { '\u001D', '(', 'k', 0x3, 0x00, '1', 'Q', 0x30 });

			baos.write('\u001B');
			baos.write('a');
			baos.write(0x00);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Runs the rewriters in a fixed sequence, each receiving the previous one's output, so
	 * reordering can change what later rewriters see; each one is given this instance and its
	 * charset.
	 */
	public String rewriteEscSequence(String input, boolean superWriteMode, boolean announcement) {
		input = TMT88VRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_CR.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_CUTTER.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_DOUBLE_STRIKE.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_DOUBLE_WIDTH.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_EMPHASIZED.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_LF.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_REVERSE.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_ROTATE.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_LOGO.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_SHUFFLE.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_UNDERLINE.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_UPSIDE_DOWN.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_EURO.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_ALIGNMENT.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_QR_SIZE.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_QR_PRINT.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_QR_DATA.rewrite(input, getCharset(), superWriteMode, this);
		input = TMT88VRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(input, getCharset(), superWriteMode, this);
		return input;
	}

	/**
	 * Six column widths that sum to 46, one less than the 47-character receipt row.
	 */
	public int[] getVatTableCols() {
		return new int[] { 0, 7, 13, 13, 13, 0 };
	}

	public boolean printEmptyVatTableRow() {
		return false;
	}

	/**
	 * Line width of the internal receipt in characters.
	 */
	@Override
	public int getCharPerRowInternalReceipt() {
		// Fixed at 48, one more than getCharPerRowReceipt, and independent of the configured
		// getCharPerRow.
		return 48;
	}

	/**
	 * Line width of the receipt in characters.
	 */
	@Override
	public int getCharPerRowReceipt() {
		// Fixed at 47 whatever the base class holds, unlike getCharPerRow, which passes a nonzero
		// base value through.
		return 47;
	}
}
