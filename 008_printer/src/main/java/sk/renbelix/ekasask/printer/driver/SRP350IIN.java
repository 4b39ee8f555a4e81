/*
 * Builds the byte sequences sent to one receipt printer model and reads its status replies. Fixed
 * command constants are handed out by getEscSequence and getAlignment, while getBarcode, getQrCode
 * and the image methods assemble commands in a ByteArrayOutputStream from caller values and the
 * instance charset. Status works in two steps: getPrinterStatusEsc supplies four query sequences,
 * and parsePrinterStatus reads the response attached to each and maps its bits onto a
 * PrinterStatus. rewriteEscSequence passes text through a fixed chain of rewriters, and the
 * remaining methods report layout figures such as row widths and dots per line.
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

public class SRP350IIN extends AbstractPrinterInterface {

	/**
	 * Read only in the constructor, so reassigning it changes the charset of instances created
	 * afterwards, not of existing ones.
	 */
	public static String CHARSET_NAME = "CP852";

	/**
	 * Empty, so requesting INIT_PRN yields no bytes at all.
	 */
	private static final byte[] PRINTER_INIT = new byte[] {};

	// PRINTER Status
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };

	// OFFLINE Status
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };

	// ERROR Status
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };

	// PAPER SENSOR Status
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 0x04 };

	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0D };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0A };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0D, 0x0A };
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x1D, 0x56, 0x42, (byte) 0x90 };
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1B, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1B, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1B, 0x33, 0x8 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1B, 0x32 };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1B, 0x74, (byte) 0xFF };
	/**
	 * Ends with the same three bytes as DEFAULT_ESC_FONT_SLOVAK, so the table used for ordinary
	 * text is selected again after the single byte in between.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1B, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74, (byte) 0xFF };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1D, 0x21, 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1D, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 0x1B, 0x61, 0x00, 0x1B, 0x20, 0x00, 0x1B, 0x2D, 0x00,
		0x1B, 0x32, 0x1B, 0x45, 0x00, 0x1B, 0x47, 0x00, 0x1D, 0x21, 0x00, 0x1D, 0x50, 0x00, 0x00, 0x1B, 0x25, 0x00,
		0x1B, 0x21, 0x00, 0x1B, 0x32, 0x1B, 0x74, (byte) 0xFF };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1B, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1B, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1B, 0x61, 0x02 };
	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };

	private SRP350IIN() {
		// Barcode and QR data are encoded with this charset before being written.
		this.charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Returns a fresh instance on each call, so settings held by one instance are not shared with
	 * another.
	 */
	public static SRP350IIN getInstance() {
		return new SRP350IIN();
	}

	/**
	 * The returned arrays are the shared static constants, so callers must not modify them; a type
	 * without a case gets an empty array, and a null type throws NullPointerException from the
	 * switch.
	 */
	@Override
	public byte[] getEscSequence(final PRINT_SEQUENCE_TYPE type) {
		switch (type) {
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
		}
		return new byte[] {};
	}

	/**
	 * Returns the same arrays as the ALIGNMENT_* cases of getEscSequence.
	 */
	public byte[] getAlignment(final PRINT_ALIGNMENT align) {
		switch (align) {
		case LEFT:
			return DEFAULT_ESC_ALIGNMENT_LEFT;
		case CENTER:
			return DEFAULT_ESC_ALIGNMENT_CENTER;
		case RIGHT:
			return DEFAULT_ESC_ALIGNMENT_RIGHT;
		}
		return new byte[] {};
	}

	/**
	 * A zero from the superclass is treated as unset and replaced by 40, the same width
	 * getCharPerRowReceipt reports.
	 */
	@Override
	public int getCharPerRow() {
		if (super.getCharPerRow() == 0) {
			return 40;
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
	 * Emits, in order, the font, height, width and text position settings, then the print command
	 * with a type code: 0 to 6 for the first group and 65 to 73 for the second. Height and width
	 * are cast to byte, so values above 255 wrap, e.g. 260 becomes 4.
	 */
	public byte[] getBarcode(final String barcode, final BARCODE_TYPE barcodeType, final BARCODE_TEXT_POSITION textPosition,
			final BARCODE_FONT_SIZE fontSize, final int height, final int whidth) throws EKasaException {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] { 0x1D, 0x66 });
			switch (fontSize) {
			case LARGE:
				baos.write(0x00);
				break;
			case SMALL:
				baos.write(0x01);
				break;
			}
			baos.write(new byte[] { 0x1D, 0x68, (byte) height });
			baos.write(new byte[] { 0x1D, 0x77, (byte) whidth });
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
			}
			baos.write(new byte[] { 0x1D, 0x6B });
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
			// For the first group the barcode text must not contain a NUL character itself.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(this.charset));
			return baos.toByteArray();
		} catch (final IOException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		}
	}

	/**
	 * Prefixes image with 0x1C, 'q' and the id truncated to one byte; the image bytes are appended
	 * unchanged, so they must already be in the layout the printer expects.
	 */
	public byte[] loadNvImage(final int id, final byte[] image) throws EKasaException {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write('q');
			baos.write((byte) id);
			baos.write(image);
			return baos.toByteArray();
		} catch (final IOException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		}
	}

	/**
	 * Pairs with loadNvImage through the same id byte; write(int) on ByteArrayOutputStream throws
	 * no IOException, so no try block is needed.
	 */
	public byte[] printNvImage(final int id) throws EKasaException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write('p');
		baos.write((byte) id);
		baos.write(0x00); // normal scale
		return baos.toByteArray();
	}

	/**
	 * Sends the bitmap in blocks of at most n bands of 8 dots, each defined with 0x1D '*' and
	 * printed with 0x1D '/' before the next block is defined.
	 */
	public byte[] printImage(final int wpx, final int hpx, final byte[] image) throws EKasaException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Pixel width rounded up to a multiple of 8, used as the row stride into image; wpx 100
		// gives 104, while the width byte written below is 13.
		final int wlen = ((wpx + 7) / 8 * 8);
		// hpx 200 gives 25 bands, sent as one block; 100 bands would be sent as blocks of 48, 48
		// and 4.
		final int hmax = (hpx + 7) / 8;
		final int n = 48;// 3*16 (maximum number of lines for one logo)

		for (int i = 0; i < hmax; i += n) {

			int len = i + n < hmax ? n : hmax - i;

			baos.write(0x1D);
			baos.write('*');
			baos.write((byte) ((wpx + 7) / 8));
			baos.write((byte) len);

			for (int x = 0; x < wlen; x++) {
				for (int h = 0; h < len; h++) {
					// Reads image column by column within the block at offset (h+i)*wlen+x, so
					// image must hold at least hmax*wlen bytes or an
					// ArrayIndexOutOfBoundsException ends the call.
					int Idx = (h + i) * wlen;
					Idx += x;
					baos.write(image[Idx]);
				}
			}

			baos.write(0x1D);
			baos.write('/');
			baos.write(0x03);
		}
		return baos.toByteArray();
	}

	/**
	 * Each query is paired with 1; parsePrinterStatus reads only the first response byte of each,
	 * and matches by content, so array order does not matter to it.
	 */
	public PrinterEsc[] getPrinterStatusEsc() {
		final PrinterEsc[] esc = new PrinterEsc[] { new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1), new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
		return esc;
	}

	/**
	 * No connection query is defined for this model, so callers receive null.
	 */
	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}

	/**
	 * Any exception, such as an empty response or a null array, is caught and its message stored,
	 * keeping flags already set by earlier entries; entries with unknown sequences are skipped.
	 */
	public PrinterStatus parsePrinterStatus(final PrinterEsc[] esc) {
		final PrinterStatus status = new PrinterStatus();
		try {
			for (final PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// Printer status response logic
					if ((e.getResponse()[0] & 0x08) == 0x08) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					// Offline status response logic
					if ((e.getResponse()[0] & 0x04) == 0x04) {
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}
					// Read from the same byte as the cover bit, so one response sets both flags.
					if ((e.getResponse()[0] & 0x20) == 0x20) {
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}
				} else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					// Error status response logic
					if ((e.getResponse()[0] & 0x08) == 0x08) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// Paper sensor response logic
					if ((e.getResponse()[0] & 0x0C) == 0x0C) {
						// Reached only when both bits of 0x0C are set, e.g. 0x0C or 0x0F; 0x04
						// alone falls to the else branch.
						status.setPaperNearToEnd(true);
					} else {
						status.setPaperNearToEnd(false);
					}
				}
			}
		} catch (final Exception e) {
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	/**
	 * The symbol is wrapped between center and left alignment commands, so text after it prints
	 * left aligned whatever alignment was active before.
	 */
	public byte[] getQrCode(final String str, final QR_CODE_TYPE type) throws EKasaException {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// center alignment
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0x01);

			// store symbol data
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			// Length counts the characters of str plus 3 for the bytes 0x31 0x50 0x30 written
			// next; 50 characters give 53, written as 0x35 0x00.
			final int l = str.length() + 3;

			final ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			// Only the low two bytes of the little-endian int are written; 303 becomes 0x2F 0x01,
			// and lengths above 65535 lose their upper bytes.
			baos.write(bBuff.putInt(l).array(), 0, 2);
			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);

			baos.write(str.getBytes(this.charset));

			// error correction level
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x03);
			baos.write(0x00);
			baos.write(0x31);
			baos.write(0x45);

			// V3_CLM and V5_CLM both select '1', V4_CLL selects '0'.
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
			}

			// module size
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x03);
			baos.write(0x00);
			baos.write(0x31);
			baos.write(0x43);
			// Module size is fixed at 6 for every QR type.
			baos.write(0x06);

			// print stored symbol
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x03);
			baos.write(0x00);
			baos.write(0x31);
			baos.write(0x51);
			baos.write(0x30);

			// left alignment
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0x00);
			return baos.toByteArray();
		} catch (final IOException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		}
	}

	/**
	 * Each rewriter receives the previous one's output, so the order of these fifteen calls
	 * decides which rewriter sees the text first.
	 */
	public String rewriteEscSequence(String text, boolean dirtyData, boolean announcement) {
		text = SRP350IINRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_CR.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_LF.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_LOGO.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_EURO.rewrite(text, getCharset(), dirtyData, this);
		text = SRP350IINRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), dirtyData, this);
		return text;
	}

	/**
	 * Six entries with positions 0 and 5 left at 0 and the others 6, 11, 11 and 11, summing to 39.
	 */
	public int[] getVatTableCols() {
		final int[] ret = new int[6];
		ret[1] = 6;
		ret[2] = 11;
		ret[3] = 11;
		ret[4] = 11;
		return ret;
	}

	public boolean printEmptyVatTableRow() {
		return false;
	}
	
	/**
	 * Internal receipts get one column more than the 40 of getCharPerRowReceipt.
	 */
	@Override
	public int getCharPerRowInternalReceipt() {
		return 41;
	}
	
	@Override
	public int getCharPerRowReceipt() {
		return 40;
	}

}
