/*
 * Drives an ESC/POS-style receipt printer by building raw byte commands that callers send to the
 * device. Fixed command arrays are handed out through getEscSequence and getAlignment. Barcodes,
 * stored images and bitmaps are assembled in a ByteArrayOutputStream, and QR codes are drawn as a
 * bitmap through printImage instead of a native QR command. Status works in two steps:
 * getPrinterStatusEsc supplies four one-byte queries, and parsePrinterStatus reads their responses
 * into a PrinterStatus. Text is turned into printer bytes by passing it through a fixed chain of
 * UniversalRewriter stages.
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

public class Universal318012AO extends AbstractPrinterInterface {

	/**
	 * Public and not final, and read only in the constructor, so changing it affects only
	 * instances created afterwards.
	 */
	public static String CHARSET_NAME = "CP852";

	private static final byte[] PRINTER_INIT = new byte[] { 0x1B, 0x21, 0x00, 0x1B, 0x74, 0x12 };
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 0x04 };

	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0D };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0A };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0D, 0x0A };
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x1D, 0x56, 0x42, (byte) 0x90 };

	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {}; // NO PREFIX

	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1B, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1B, 0x21, 0x00 };

	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1B, 0x33, 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1B, 0x32 };

	/**
	 * Same three bytes that end PRINTER_INIT, so selecting it returns to the setting the printer
	 * has after initialisation.
	 */
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1B, 0x74, 0x12 };
	/**
	 * Ends with the FONT_SLOVAK bytes, so text printed after the euro sign uses the same setting
	 * as before it.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1B, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74, 0x12 };

	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1D, 0x21, 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1D, 0x21, 0x00 };

	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 0x1B, 0x61, 0x00, 0x1B, 0x20, 0x00, 0x1B, 0x2D, 0x00, 0x1B, 0x32, 0x1B, 0x45, 0x00, 0x1B, 0x47, 0x00, 0x1D, 0x50, 0x00, 0x00, 0x1B, 0x25, 0x00, 0x1B, 0x21, 0x00, 0x1B, 0x32, 0x1B, 0x74, 0x12 };

	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1B, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1B, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1B, 0x61, 0x02 };

	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };

	private static final int QR_CODE_SIZE = 160;

	private Universal318012AO() {
		// charset is inherited, and getBarcode and rewriteEscSequence use it to encode text.
		this.charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Returns a new instance on every call rather than a shared one.
	 */
	public static Universal318012AO getInstance() {
		return new Universal318012AO();
	}

	/**
	 * Returns the shared static arrays themselves, so callers must not modify them or every later
	 * caller would send altered bytes. A type with no case here yields an empty array, meaning
	 * nothing is sent.
	 */
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE esc) {
		switch (esc) {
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
	 * Used by getQrCode to centre the bitmap and then restore left alignment. An alignment with no
	 * case returns an empty array.
	 */
	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
		switch (alignment) {
		case LEFT:
			return DEFAULT_ESC_ALIGNMENT_LEFT;
		case CENTER:
			return DEFAULT_ESC_ALIGNMENT_CENTER;
		case RIGHT:
			return DEFAULT_ESC_ALIGNMENT_RIGHT;
		}
		return new byte[] {};
	}

	@Override
	public int getCharPerRow() {
		// A stored width of 0 means none was configured, so the model default of 41 characters per
		// row is used, the same value getCharPerRowReceipt returns.
		if (super.getCharPerRow() == 0)
			return 41;
		else
			return super.getCharPerRow();
	}

	@Override
	public boolean isQRsupport() {
		// Reports no native QR support; getQrCode here draws QR codes as a bitmap instead.
		return false;
	}

	@Override
	public int getDotsPerLine() {
		return 512;
	}

	@Override
	public byte[] getBarcode(String value, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int height, int width) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			baos.write(new byte[] {
					0x1D, 0x66
			});
			switch (fontSize) {
			case LARGE:
				baos.write(0x00);
				break;
			case SMALL:
				baos.write(0x01);
				break;
			}

			// height and width are cast to byte, so values above 255 wrap; 300 is sent as 44.
			baos.write(new byte[] {
					0x1D, 0x68, (byte) height
			});
			baos.write(new byte[] {
					0x1D, 0x77, (byte) width
			});
			baos.write(new byte[] {
					0x1D, 0x48
			});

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

			baos.write(new byte[] {
					0x1D, 0x6B
			});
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
			// The value is encoded with the driver charset; a 0x00 ends terminated types early.
			writeBarcodeData(baos, barcodeType, value.getBytes(charset));

			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] loadNvImage(int id, byte[] escData) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write(0x71);
			baos.write((byte) id);
			baos.write(escData);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Four bytes: two fixed bytes, the id's low 8 bits and a trailing zero.
	 * ByteArrayOutputStream.write(int) throws no IOException, so nothing needs catching.
	 */
	public byte[] printNvImage(int id) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte) id);
		baos.write((byte) 0x00);
		return baos.toByteArray();
	}

	@Override
	public byte[] printImage(int x, int y, byte[] image) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// For x = 100, xi = 104 bytes per row, while the header sends (100+7)/8 = 13.
		int xi = (((x + 7) / 8) * 8);
		int yi = ((y + 7) / 8);
		int ny = 0;
		// image is sent in bands of at most 48 byte rows
		for (int i = 0; i < yi; i += ny) {
			ny = 48;
			// For y = 500, yi = 63, so the bands are 48 and then 15 rows. For y = 160, yi = 20 and
			// a single band of 20 rows is sent.
			if (i + ny >= yi) {
				ny = yi - i;
			}
			baos.write(0x1D);
			baos.write(0x2A);
			baos.write((byte) ((x + 7) / 8));
			baos.write((byte) ny);
			for (int xc = 0; xc < xi; xc++) {
				for (int yc = 0; yc < ny; yc++) {
					// Reads byte xc of row i+yc, so successive output bytes walk down a column
					// inside the band before moving to the next column.
					int p = ((i + yc) * xi) + xc;
					baos.write(image[p]);
					p++;
				}
			}
			// Each band is closed by this three-byte trailer, so a tall image becomes several
			// back-to-back define-and-print blocks.
			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(0x03);
		}
		return baos.toByteArray();
	}

	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc[] statusList = new PrinterEsc[] {
				new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1), new PrinterEsc(ERROR_STATUS, 1), new PrinterEsc(PAPER_SENSOR_STATUS, 1)
		};
		return statusList;
	}

	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		// No connection query exists for this model, so null is returned.
		return null;
	}

	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] printerEsc) {

		PrinterStatus status = new PrinterStatus();

		try {
			for (PrinterEsc e : printerEsc) {

				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					if ((e.getResponse()[0] & 0x08) == 0x08) {
						// OFFLINE
						status.setOnline(false);
					} else {
						// ONLINE
						status.setOnline(true);
					}

				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					if ((e.getResponse()[0] & 0x04) == 0x04) {
						// cover open
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}
					if ((e.getResponse()[0] & 0x20) == 0x20) {
						// end of paper
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}
				} else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					if ((e.getResponse()[0] & 0x08) == 0x08) {
						// auto-cutter error
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// Both bits must be set: a reply of 0x0C means near end, but 0x04 alone gives
					// false.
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

	@Override
	public byte[] getQrCode(String value, QR_CODE_TYPE qr_correction_level) throws EKasaException {

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			/* QR SAMOTNA KODUJE BITMAP */
			int size = QR_CODE_SIZE;
			// Fixed 160 by 160 image, which printImage sends as a single band of 20 rows.
			byte[] qrArray = QRCode.generateQRCodeImage(value, size, size, qr_correction_level);
			baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
			baos.write(printImage(size, size, qrArray));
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

	@Override
	public String rewriteEscSequence(String printableData, boolean allowEscSequence, boolean allowPostPrinterAddCRLF) {
		printableData = UniversalRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_CR.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_CUTTER.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_DOUBLE_STRIKE.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_DOUBLE_WIDTH.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_EMPHASIZED.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_LF.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_REVERSE.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_ROTATE.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_LOGO.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_SHUFFLE.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_UNDERLINE.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_UPSIDE_DOWN.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_EURO.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_ALIGNMENT.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_QR_SIZE.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_QR_PRINT.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_QR_DATA.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		printableData = UniversalRewriter.REWRITE_DISP.rewrite(printableData, this.getCharset(), allowEscSequence, this);
		return printableData;
	}

	@Override
	public int[] getVatTableCols() {
		return new int[] {
				0, 6, 11, 11, 12, 0
		};
	}

	@Override
	public boolean printEmptyVatTableRow() {
		return false;
	}

	@Override
	public int getCharPerRowInternalReceipt() {
		// The internal receipt row is one character wider than the 41 used for normal receipts.
		return 42;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 41;
	}
}
