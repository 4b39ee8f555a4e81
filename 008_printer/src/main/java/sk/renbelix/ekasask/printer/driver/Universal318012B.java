/*
 * Builds the raw byte commands this printer driver sends and turns the printer's status replies
 * into a PrinterStatus. Fixed commands sit in static byte arrays and are handed out by
 * getEscSequence and getAlignment. getBarcode, loadNvImage, printNvImage, printImage and getQrCode
 * build variable commands in a ByteArrayOutputStream; getQrCode renders a bitmap through QRCode
 * and passes it to printImage. Status checks take two steps: getPrinterStatusEsc lists four
 * queries, and parsePrinterStatus reads the replies by matching each query's bytes. Text is
 * encoded with the charset set in the constructor from CHARSET_NAME, and rewriteEscSequence passes
 * text through a fixed chain of UniversalRewriter steps.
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

public class Universal318012B extends AbstractPrinterInterface {

	/**
	 * Read by the constructor on every getInstance call, so a change here affects only instances
	 * created afterwards.
	 */
	public static String CHARSET_NAME = "CP852";

	/**
	 * Same bytes as DEFAULT_ESC_FONT_CONDENSE_ON followed by DEFAULT_ESC_FONT_SLOVAK.
	 */
	private static final byte[] PRINTER_INIT = new byte[] { 0x1B, 0x21, 0x01, 0x1B, 0x74, 0x12 };
	/**
	 * The four status queries. parsePrinterStatus tells replies apart by comparing each
	 * PrinterEsc's bytes to these arrays with Arrays.equals, so the arrays must stay distinct.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 0x04 };

	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0D };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0A };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0D, 0x0A };
	/**
	 * Four CRLF pairs back to back.
	 */
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A };
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};

	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1B, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1B, 0x21, 0x00 };

	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1B, 0x33, 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1B, 0x32 };

	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1B, 0x74, 0x12 };
	/**
	 * Ends with the same three bytes as DEFAULT_ESC_FONT_SLOVAK, so the table selection it changes
	 * earlier is restored afterwards.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1b, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74, 0x12 };

	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1d, 0x21, 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1d, 0x21, 0x00 };
	/**
	 * Its tail repeats DEFAULT_ESC_FONT_CONDENSE_ON, DEFAULT_ESC_LINE_CONDENSE_OFF and
	 * DEFAULT_ESC_FONT_SLOVAK, in that order.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 0x1b, 0x61, (byte) 0x00, 0x1b, 0x20, (byte) 0x00, 0x1b, 0x2d, 0x00, 0x1b, 0x32, 0x1b, 0x45, 0x00, 0x1b,
			0x47, 0x00, 0x1d, 0x50, 0x00, 0x00, 0x1b, 0x25, 0x00, 0x1b, 0x21, 0x01, 0x1B, 0x32, 0x1B, 0x74, 0x12 };

	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1b, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1b, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1b, 0x61, 0x02 };

	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };

	/**
	 * Width and height in dots of the QR bitmap. In printImage, 160 gives 20 byte rows, and it
	 * fits within the 512 dots that getDotsPerLine reports.
	 */
	private static final int QR_CODE_SIZE = 160;

	/**
	 * Private, so instances come only from getInstance, which builds a new one on each call.
	 */
	private Universal318012B() {
		charset = Charset.forName(CHARSET_NAME);
	}

	public static Universal318012B getInstance() {
		return new Universal318012B();
	}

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
		if (super.getCharPerRow() == 0) {
			return 55;
		}
		return super.getCharPerRow();
	}

	public boolean isQRsupport() {
		return true;
	}

	public int getDotsPerLine() {
		return 512;
	}

	/**
	 * Writes, in order, the font selector, height, width, text position and barcode type, then
	 * passes the data to writeBarcodeData. Height and width are cast to byte, so values above 255
	 * wrap (256 becomes 0). The barcode text is encoded with the instance charset before it is
	 * handed on.
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] { 0x1d, 0x66 });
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
			baos.write(new byte[] { 0x1d, 0x68, (byte) bcHeight });
			baos.write(new byte[] { 0x1d, 0x77, (byte) bcWidth });
			baos.write(new byte[] { 0x1d, 0x48 });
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
			baos.write(new byte[] { 0x1d, 0x6b });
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
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * count is cast to byte, so only its low 8 bits are sent. data is appended unchanged and must
	 * already be in the form the printer expects.
	 */
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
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
	 * Declares EKasaException but cannot throw it, because ByteArrayOutputStream.write(int) throws
	 * no checked exception. index is cut to its low 8 bits and followed by a fixed zero byte.
	 */
	public byte[] printNvImage(int index) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte) index);
		baos.write(0x00);
		return baos.toByteArray();
	}

	/**
	 * bmp holds one byte per 8 vertical dots, laid out as (height+7)/8 byte rows, each w bytes
	 * long, where w is width rounded up to a multiple of 8. Rows go out in blocks of up to 48,
	 * each with its own header and a trailing print command. For the 160x160 QR image, w=160 and
	 * h=20, giving one block with header bytes 20 and 20 followed by 160*20=3200 data bytes.
	 */
	public byte[] printImage(final int width, final int height, final byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int w = ((width + 7) / 8) * 8;
		int h = (height + 7) / 8;
		// Example with height 500: h=63, which splits into blocks of 48 rows and 15 rows.
		for (int firstY = 0; firstY < h; firstY += 48) {
			int lengthY = firstY + 48 < h ? 48 : h - firstY;
			baos.write(0x1D);
			baos.write(0x2A);
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) lengthY);
			// Data goes out column by column: for each x, all lengthY rows of the block, read from
			// bmp[(firstY+y)*w + x].
			for (int x = 0; x < w; ++x) {
				for (int y = 0; y < lengthY; ++y) {
					int p = (firstY + y) * w + x;
					baos.write(bmp[p++]);
				}
			}
			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(0x03);
		}
		return baos.toByteArray();
	}

	/**
	 * parsePrinterStatus matches entries by their bytes, so the order of this array does not
	 * affect the result.
	 */
	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc[] esc = new PrinterEsc[] { new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1), new PrinterEsc(ERROR_STATUS, 1),
				new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
		return esc;
	}

	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}

	/**
	 * Reads only the first response byte of each entry, and skips entries whose bytes match none
	 * of the four queries. Any exception, such as one from an entry with a null or empty response,
	 * stops the loop and its message is stored. The status is then returned with only the fields
	 * set before that point.
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// Bit 0x08 set means offline; for example, 0x12 gives online and 0x1A gives
					// offline.
					if ((e.getResponse()[0] & 0x08) == 8) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					// The two bits are tested independently: 0x24 sets both cover open and end of
					// paper, while 0x04 sets only cover open.
					if ((e.getResponse()[0] & 4) == 4) {
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}
					if ((e.getResponse()[0] & 0x20) == 32) {
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}
				} else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					if ((e.getResponse()[0] & 0x08) == 8) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// Both bits of 0x0C must be set: 0x0C gives true, while 0x04 or 0x08 alone
					// gives false.
					if ((e.getResponse()[0] & 0xC) == 12) {
						status.setPaperNearToEnd(true);
					} else {
						status.setPaperNearToEnd(false);
					}
				}
			}
			return status;
		} catch (Exception e) {
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	/**
	 * The image is wrapped in center alignment and then left alignment, so text that follows is
	 * left-aligned again. EKasaException is rethrown as is, while I/O and ZXing WriterException
	 * errors are wrapped with the generic print error code.
	 */
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int size = QR_CODE_SIZE;
			byte[] bmp = QRCode.generateQRCodeImage(qrCode, size, size, qrCodeType);
			baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
			baos.write(printImage(size, size, bmp));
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

	/**
	 * Each rewriter receives the previous one's output, so the order of these calls decides what
	 * text each step sees.
	 */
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

	/**
	 * Indexes 0 and 5 keep the default value 0, and indexes 1 to 4 get widths 6, 16, 16 and 16.
	 */
	public int[] getVatTableCols() {
		int[] cols = new int[6];
		cols[1] = 6;
		cols[2] = 16;
		cols[3] = 16;
		cols[4] = 16;
		return cols;
	}

	public boolean printEmptyVatTableRow() {
		return false;
	}

	/**
	 * One character wider than getCharPerRowReceipt.
	 */
	@Override
	public int getCharPerRowInternalReceipt() {
		return 56;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 55;
	}

}
