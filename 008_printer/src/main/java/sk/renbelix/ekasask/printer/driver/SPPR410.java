/*
 * Builds the byte sequences a receipt printer driver sends: fixed control sequences looked up by
 * PRINT_SEQUENCE_TYPE or alignment, and generated sequences for barcodes, QR codes, raster images
 * and stored images. Text is encoded with the charset set in the constructor, which getBarcode and
 * getQrCode use and rewriteEscSequence passes to each rewriter through getCharset(). Status works
 * in two steps: getPrinterStatusEsc supplies four query commands, and once responses are attached,
 * parsePrinterStatus turns their first bytes into a PrinterStatus. Layout figures such as
 * characters per row, dots per line and VAT table widths are returned as fixed numbers.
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

public class SPPR410 extends AbstractPrinterInterface {

	/**
	 * Read only when an instance is constructed, so changing this public field affects only
	 * drivers created afterwards.
	 */
	public static String CHARSET_NAME = "CP852";

	private static final byte[] PRINTER_INIT = new byte[] { 0x1B, 0x74, 0x12 };
	/**
	 * The four status queries differ only in their last byte; parsePrinterStatus recognises each
	 * response by comparing its command against these arrays, so they must stay distinct.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 0x04 };

	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0D };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0A };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0D, 0x0A };
	/**
	 * Four CR LF pairs in a row.
	 */
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A };
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};

	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1B, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1B, 0x21, 0x00 };

	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1B, 0x33, 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1B, 0x32 };

	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1B, 0x74, (byte) 0xFF };
	/**
	 * Ends with the same three bytes as PRINTER_INIT, so the sequence closes by re-sending the
	 * INIT_PRN command after its single character byte.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1B, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74, 0x12 };

	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1D, 0x21, 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1D, 0x21, 0x00 };

	/**
	 * Also ends with the PRINTER_INIT bytes.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 0x1B, 0x61, 0x00, 0x1B, 0x20, 0x00, 0x1B, 0x2D, 0x00, 0x1B, 0x32, 0x1B,
			0x45, 0x00, 0x1B, 0x47, 0x00, 0x1D, 0x21, 0x00, 0x1D, 0x50, 0x00, 0x00, 0x1B, 0x25, 0x00, 0x1B, 0x21, 0x00, 0x1B, 0x32, 0x1B,
			0x74, 0x12 };

	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1B, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1B, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1B, 0x61, 0x02 };

	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };

	/**
	 * Creates new instance of driver.
	 */
	private SPPR410() {
		// Instances come only from getInstance; an unknown or unsupported CHARSET_NAME makes
		// Charset.forName throw here, at construction.
		charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Gets instance of driver.
	 *
	 * @return instance of driver
	 */
	public static SPPR410 getInstance() {
		// Returns a fresh driver on every call rather than a shared one, so each caller gets its
		// own charset field.
		return new SPPR410();
	}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		// Each case returns a shared static array, so callers must not modify the result or every
		// later lookup sees the change; an unlisted type gets an empty array, and a null type
		// throws NullPointerException.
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
	 * Returns the same shared arrays as the ALIGNMENT_* cases of getEscSequence, with an empty
	 * array for any other value.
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
		// A base value of 0 is taken as unset and replaced by 68, the same width as
		// getCharPerRowReceipt; any other value passes through.
		if (super.getCharPerRow() == 0) {
			return 68;
		} else {
			return super.getCharPerRow();
		}
	}

	@Override
	public boolean isQRsupport() {
		return true;
	}

	@Override
	public int getDotsPerLine() {
		return 512;
	}

	@Override
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize,
			int bcHeight, int bcWidth) throws EKasaException {
		try {
			// Parameters are written in a fixed order: font size, height, width, text position,
			// then type code and data; an enum value with no case below writes no byte, leaving
			// that parameter out of the command.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] { 0x1D, 0x66 });

			switch (fontSize) {
			case LARGE:
				baos.write(0x00);
				break;
			case SMALL:
				baos.write(0x01);
				break;
			}

			// Height and width are cast to one byte, so values wrap modulo 256: a height of 300 is
			// sent as 44 and -1 as 255.
			baos.write(new byte[] { 0x1D, 0x68, (byte) bcHeight });
			baos.write(new byte[] { 0x1D, 0x77, (byte) bcWidth });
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

			// For type codes below 0x41 the barcode text must not contain a 0x00 byte.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			return baos.toByteArray();
		} catch (IOException e) {
			// Any IOException is wrapped in EKasaException with the generic print error code, as
			// in loadNvImage and getQrCode.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write('q');
			// count is truncated to one byte (256 becomes 0) and data is appended unchanged, so it
			// must already be laid out for that many images.
			baos.write((byte) count);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] printNvImage(int index) throws EKasaException {
		// No try block is needed because ByteArrayOutputStream.write(int) does not throw
		// IOException.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write('p');
		// The index is truncated to one byte and followed by a fixed 0x00 byte.
		baos.write((byte) index);
		baos.write(0x00);
		return baos.toByteArray();
	}

	@Override
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// w is the width rounded up to a multiple of 8 and serves as the row stride into bmp; h is
		// the height divided by 8, rounded up. Example: width 100 and height 100 give w 104 and h
		// 13.
		int w = (width + 7) / 8 * 8;
		int h = (height + 7) / 8;
        // Rows of h are sent in blocks of at most 48, each with its own header and closing bytes:
        // h 100 gives blocks starting at 0, 48 and 96 with lengths 48, 48 and 4.
        for (int firstY = 0; firstY < h; firstY += 48) {
            int lengthY = firstY + 48 < h ? 48 : h - firstY;
            baos.write(0x1d);
            baos.write('*');
            // The width byte is (width + 7) / 8, which is 13 for width 100, truncated to one byte.
            baos.write((byte) ((width + 7) / 8));
            baos.write((byte) lengthY);

            // Bytes are emitted column by column, all lengthY values of y for each x, reading bmp
            // at (firstY + y) * w + x, so bmp needs at least h * w bytes or
            // ArrayIndexOutOfBoundsException is thrown.
            for (int x = 0; x < w; ++x) {
                for (int y = 0; y < lengthY; ++y) {
                    int p = (firstY + y) * w + x;
                    baos.write(bmp[p++]);
                }
            }

            baos.write(0x1d);
            baos.write('/');
            baos.write(3);
        }
		return baos.toByteArray();
	}

	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		// A new array on each call; parsePrinterStatus matches entries by command bytes, not by
		// position, so their order does not matter.
		PrinterEsc[] esc = new PrinterEsc[] { new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1), new PrinterEsc(PAPER_SENSOR_STATUS, 1), };
		return esc;
	}

	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		// Always null, so callers must handle a missing connection-status query.
		return null;
	}

	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		// Only the first response byte of each query is read; entries whose command matches none
		// of the four are skipped.
		PrinterStatus status = new PrinterStatus();
		try {
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					if ((e.getResponse()[0] & 0x08) == 0x08) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					if ((e.getResponse()[0] & 0x04) == 0x04) {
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
					if ((e.getResponse()[0] & 0x08) == 0x08) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// Both bits of 0x0C must be set: a response of 0x04 or 0x08 leaves
					// paperNearToEnd false.
					if ((e.getResponse()[0] & 0x0C) == 0x0C) {
						status.setPaperNearToEnd(true);
					} else {
						status.setPaperNearToEnd(false);
					}
				}
			}
		} catch (Exception e) {
			// A missing or empty response throws inside the loop; the message is stored and flags
			// set by earlier entries are kept, so the returned status can be partial.
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	@Override
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Centers the code here and switches back to left alignment at the end, using the same
			// bytes as the ALIGNMENT_CENTER and ALIGNMENT_LEFT sequences.
			baos.write(0x1B);
			baos.write('a');
			baos.write(1);

			baos.write(0x1D);
			baos.write('(');
			baos.write('k');

			// data length (payload + 3 function bytes), little-endian 2 bytes
			int l = qrCode.length() + 3;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			// Only the low two bytes of the int are sent: 100 chars give l = 103, written as 0x67
			// 0x00, and a length above 65535 loses its high bytes.
			baos.write(bBuff.putInt(l).array(), 0, 2);
			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);
			baos.write(qrCode.getBytes(charset));

			baos.write(0x1D);
			baos.write('(');
			baos.write('k');
			baos.write(0x03);
			baos.write(0x00);

			baos.write(0x31);
			baos.write(0x45);
			// V3_CLM and V5_CLM write the same byte; a type with no case writes nothing.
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

			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06 });
			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 });
			baos.write(0x1B);
			baos.write('a');
			baos.write(0x00);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		// Applies 15 rewriters in a fixed order, each to the previous one's output, so a rewriter
		// sees text already changed by those before it and reordering can change the result.
		text = SPPR410Rewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
		text = SPPR410Rewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);
		return text;
	}

	@Override
	public int[] getVatTableCols() {
		// Six column widths summing to 66, two fewer than the 68 characters of a receipt row.
		return new int[] { 0, 6, 20, 20, 20, 0 };
	}

	@Override
	public boolean printEmptyVatTableRow() {
		return false;
	}

	@Override
	public int getCharPerRowInternalReceipt() {
		// A fixed value that, unlike getCharPerRow, ignores any setting in the base class.
		return 69;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 68;
	}

}
