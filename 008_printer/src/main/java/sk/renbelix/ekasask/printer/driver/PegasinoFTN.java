/*
 * Builds the command bytes for one receipt printer model and reads its status replies. Static byte
 * arrays hold the fixed command sequences, and getEscSequence and getAlignment hand them out by
 * enum value. getBarcode, printImage, the NV image methods and getQrCode assemble variable
 * commands in a ByteArrayOutputStream. getQrCode renders the code to a bitmap and passes it
 * through printImage, wrapped in center and left alignment commands. Status is read in two steps:
 * getPrinterStatusEsc supplies four queries, and parsePrinterStatus later matches each answered
 * query by its bytes and sets PrinterStatus flags.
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

public class PegasinoFTN extends AbstractPrinterInterface {

	/**
	 * Read only in the constructor, and the field is not final. Changing it affects instances
	 * created afterwards; existing instances keep the charset they resolved.
	 */
	public static String CHARSET_NAME = "CP852";

	/** Inicializácia regulárnej tlače */
	private static final byte[] PRINTER_INIT = {
	    0x1b, 0x21, 0x01, 0x1b, 0x74, 0x12
	};

	/** Status tlače */
	private static final byte[] PRINTER_STATUS = {
	    0x10, 0x04, 0x01
	};

	/** Status offline parametre tlačiarne */
	private static final byte[] OFFLINE_STATUS = {
	    0x10, 0x04, 0x02
	};

	/** Hardware error status tlačiarne  */
	private static final byte[] ERROR_STATUS = {
	    0x10, 0x04, 0x03
	};

	/** Status senzora papiera */
	private static final byte[] PAPER_SENSOR_STATUS = {
	    0x10, 0x04, 0x04
	};

	// ============================================================================
	// - formátovacie znaky
	// ============================================================================

	/** CR */
	private static final byte[] DEFAULT_ESC_CR = {
	    0x0D
	};

	/** LF */
	private static final byte[] DEFAULT_ESC_LF = {
	    0x0A
	};

	/** CR/LF */
	private static final byte[] DEFAULT_ESC_CRLF = {
	    0x0D, 0x0A
	};

	/** Orez */
	private static final byte[] DEFAULT_ESC_OREZ = {
	    0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A
	};

	/** ESC parametre - prefix riadku */
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = {};
	/** ESC parametre - nastavenie kondenzového písma */
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = {
	    0x1B, 0x21, 0x01
	};
	/**
	 * Counterpart of FONT_CONDENSE_ON. It differs only in the last byte, 0x00 instead of 0x01.
	 */
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = {
	    0x1B, 0x21, 0x00
	};
	/** ESC parametre - nastavenie kondenzového riadku */
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = {
	    0x1B, 0x33, 0x08
	};
	/**
	 * Counterpart of LINE_CONDENSE_ON. It is two bytes long and has no parameter byte.
	 */
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = {
	    0x1B, 0x32
	};
	/** ESC parametre - nastavenie pevnej slovenskej znakovej sady */
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = {
	    0x1B, 't', 0x12
	};
	/**
	 * Switches the code table to 0x13, emits one byte from that table, then switches back to 0x12.
	 * Table 0x12 is the one that PRINTER_INIT and FONT_SLOVAK also select, so later text is
	 * unaffected.
	 */
	private static final byte[] DEFAULT_ESC_EURO = {
	    0x1B, 't', 0x13, (byte) 0xD5, 0x1B, 't', 0x12
	};
	/** ESC parametre - nastavenie 2x väčší font */
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = {
	    0x1D, 0x21, 0x10
	};
	/**
	 * Counterpart of DOUBLE_CHAR_ON. It differs only in the last byte, which is zero.
	 */
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = {
	    0x1D, 0x21, 0x00
	};
	/** ESC parametre - default */
	private static final byte[] DEFAULT_ESC_DEFAULT = {
	    0x1B, 'a', 0x00, 0x1B, ' ', 0x00, 0x1B, '-', 0x00, 0x1B, '2', 0x1B, 'E', 0x00, 0x1B, 'G', 0x00, 0x1D, '!', 0x00, 0x1D, 'P', 0x00, 0x00, 0x1B, '%', 0x00, 0x1B, '2'
	};
	/** ESC parametre - zarovnanie */
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = {
	    0x1b, 'a', 0
	};
	/**
	 * Shares its prefix with ALIGNMENT_LEFT; the third byte selects center (1).
	 */
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = {
	    0x1b, 'a', 1
	};
	/**
	 * Shares its prefix with ALIGNMENT_LEFT; the third byte selects right (2).
	 */
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = {
	    0x1b, 'a', 2
	};
	/** ESC parametre - medzera */
	private static final byte[] DEFAULT_ESC_SPACE = {
	    32
	};

	/**
	 * Used as both the width and the height of the QR bitmap in getQrCode. With printImage, 160
	 * gives 20 bytes per column header and 20 bands in one chunk.
	 */
	private static final int QR_CODE_SIZE = 160;

	/**
	 * Private, so instances come only from getInstance. The charset is resolved here because
	 * getBarcode and rewriteEscSequence depend on it.
	 */
	private PegasinoFTN() {
		super();
		charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Creates a new instance on every call; no instance is cached or shared.
	 */
	public static PegasinoFTN getInstance() {
		return new PegasinoFTN();
	}

	/**
	 * Prekladané prikazy.
	 *
	 * @param sequenceType Typ prikazu.
	 * @return Prebraný prikaz.
	 */
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		// The cases return the static arrays themselves, not copies. A caller that modifies a
		// returned array changes that sequence for every later call. Unmatched types get a fresh
		// empty array, so callers can write the result without a null check.
		byte[] p;

		switch (sequenceType) {
			case INIT_PRN:
				p = PegasinoFTN.PRINTER_INIT;
				break;
			case CR:
				p = PegasinoFTN.DEFAULT_ESC_CR;
				break;
			case LF:
				p = PegasinoFTN.DEFAULT_ESC_LF;
				break;
			case CRLF:
				p = PegasinoFTN.DEFAULT_ESC_CRLF;
				break;
			case OREZ:
				p = PegasinoFTN.DEFAULT_ESC_OREZ;
				break;
			case LINE_PREFIX:
				p = PegasinoFTN.DEFAULT_ESC_LINE_PREFIX;
				break;
			case FONT_CONDENSE_ON:
				p = PegasinoFTN.DEFAULT_ESC_FONT_CONDENSE_ON;
				break;
			case FONT_CONDENSE_OFF:
				p = PegasinoFTN.DEFAULT_ESC_FONT_CONDENSE_OFF;
				break;
			case LINE_CONDENSE_ON:
				p = PegasinoFTN.DEFAULT_ESC_LINE_CONDENSE_ON;
				break;
			case LINE_CONDENSE_OFF:
				p = PegasinoFTN.DEFAULT_ESC_LINE_CONDENSE_OFF;
				break;
			case FONT_SLOVAK:
				p = PegasinoFTN.DEFAULT_ESC_FONT_SLOVAK;
				break;
			case EURO:
				p = PegasinoFTN.DEFAULT_ESC_EURO;
				break;
			case DOUBLE_CHAR_ON:
				p = PegasinoFTN.DEFAULT_ESC_DOUBLE_CHAR_ON;
				break;
			case DOUBLE_CHAR_OFF:
				p = PegasinoFTN.DEFAULT_ESC_DOUBLE_CHAR_OFF;
				break;
			case DEFAULT:
				p = PegasinoFTN.DEFAULT_ESC_DEFAULT;
				break;
			case ALIGNMENT_LEFT:
				p = PegasinoFTN.DEFAULT_ESC_ALIGNMENT_LEFT;
				break;
			case ALIGNMENT_CENTER:
				p = PegasinoFTN.DEFAULT_ESC_ALIGNMENT_CENTER;
				break;
			case ALIGNMENT_RIGHT:
				p = PegasinoFTN.DEFAULT_ESC_ALIGNMENT_RIGHT;
				break;
			case SPACE:
				p = PegasinoFTN.DEFAULT_ESC_SPACE;
				break;
			default:
				p = new byte[0];
				break;
		}

		return p;
	}

	/**
	 * Returns the same shared arrays as the ALIGNMENT_* cases of getEscSequence. getQrCode uses it
	 * to center the image and then restore left alignment.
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

	@Override
	public int getCharPerRow() {
		// A value of 0 from the superclass counts as "not configured" and falls back to 40. For
		// example, a configured 32 is returned unchanged.
		if (super.getCharPerRow() == 0) {
			return 40;
		}
		return super.getCharPerRow();
	}

	/**
	 * Reports false even though getQrCode still produces a QR code, by sending it as a raster
	 * image through printImage.
	 */
	public boolean isQRsupport() {
		return false;
	}

	public int getDotsPerLine() {
		return 360;
	}

	/**
	 * Parameters are written in a fixed order: font, height, width, text position, then type and
	 * data. bcHeight and bcWidth are cast to single bytes, so only the low 8 bits are sent (300
	 * becomes 44). A null enum argument makes its switch throw NullPointerException, which is not
	 * caught here.
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			/** Set HRI character font. */
			baos.write(new byte[]{
			    0x1D, 0x66
			});
			// An enum value not listed here writes no byte, which leaves the preceding two command
			// bytes without their parameter. The same holds for the other two switches below.
			switch (fontSize) {
				case LARGE:
					baos.write(0x00);
					break;
				case SMALL:
					baos.write(0x01);
					break;
			}
			/** Set barcode height. */
			baos.write(new byte[]{
			    0x1D, 0x68, (byte) bcHeight
			});

			/** Set barcode width. */
			baos.write(new byte[]{
			    0x1D, 0x77, (byte) bcWidth
			});

			/** Set barcode print position. */
			baos.write(new byte[]{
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

			/** Print barcode. */
			baos.write(new byte[]{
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
			// The barcode text is encoded with the driver charset.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));

			// The result concatenates every setting command and the barcode command into one
			// array. The caller must send it as a whole.
			return baos.toByteArray();
		} catch (IOException e) {
			// ByteArrayOutputStream.write(byte[]) declares IOException. It is wrapped in the
			// general print error code, just as in the other builder methods.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Emits two command bytes, count as a single byte (257 becomes 1), and then data byte for byte
	 * without checking it.
	 */
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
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
	 * Builds four bytes: two command bytes, index as one byte, and a trailing zero.
	 */
	public byte[] printNvImage(int index) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1c);
		baos.write(0x70);
		baos.write((byte) index);
		baos.write(0x00);
		return baos.toByteArray();
	}

	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// w rounds width up to a multiple of 8 and serves as the row stride into bmp; for width
		// 100 it is 104. h counts 8-row bands of height, rounded up; for height 160 it is 20.
		int w = (((width + 7) / 8) * 8);
		int h = (height + 7) / 8;

		/** Rozbitie do pásov po 48 riadkoch. */
		for (int firstY = 0; firstY < h; firstY += 48) {
			// Each chunk covers at most 48 bands. For h = 63 the chunks have 48 and 15 bands, and
			// each chunk gets its own header and trailing command.
			int lengthY = (firstY + 48 < h) ? 48 : h - firstY;

			//HEAD
			baos.write(0x1d);
			baos.write(0x2a);
			// Sends the byte count per column as one byte. Widths above 2040 would therefore wrap.
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) lengthY);
			//DATA
			int p = 0;
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < lengthY; y++) {
					// Reads column by column, band by band within the chunk. bmp must hold at
					// least h * w bytes laid out with stride w, otherwise
					// ArrayIndexOutOfBoundsException escapes; it is not wrapped in EKasaException.
					p = (firstY + y) * w + x;
					baos.write(bmp[p++]);
				}
			}
			//SPOOL
			baos.write(0x1d);
			baos.write(0x2f);
			baos.write(0x03);
		}

		return baos.toByteArray();
	}

	/**
	 * Ziskavanie poli stavu tlačiarne ako kolekcie prikazov.
	 *
	 * @return ESC sekvencie pre ziskanie stavu tlačiarne.
	 */
	public PrinterEsc[] getPrinterStatusEsc() {

		// The same static arrays are passed in that parsePrinterStatus later compares against with
		// Arrays.equals, so the matching works by content.
		PrinterEsc printerStatus = new PrinterEsc(PegasinoFTN.PRINTER_STATUS, 1);
		PrinterEsc statusOffline = new PrinterEsc(PegasinoFTN.OFFLINE_STATUS, 1);
		PrinterEsc errorStatus = new PrinterEsc(PegasinoFTN.ERROR_STATUS, 1);
		PrinterEsc paperStatus = new PrinterEsc(PegasinoFTN.PAPER_SENSOR_STATUS, 1);

		PrinterEsc[] esc = new PrinterEsc[4];
		esc[0] = printerStatus;
		esc[1] = statusOffline;
		esc[2] = errorStatus;
		esc[3] = paperStatus;

		return esc;
	}

	/**
	 * Always returns null, so callers must handle a missing connection query.
	 */
	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}

	/**
	 * Parsovacia metóda statusu tlačiarne.
	 *
	 * @param esc Odpovede tlačiarne.
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		// Each reply is matched to its query by command bytes, so array order does not matter, and
		// unknown commands are skipped. Only the first response byte is examined. For example, a
		// reply of 0x08 to PRINTER_STATUS marks the printer offline.
		PrinterStatus status = new PrinterStatus();
		try {

			for (PrinterEsc e : esc) {
				// Stav tlačiarne.
				if (Arrays.equals(e.getEsc(), PegasinoFTN.PRINTER_STATUS)) {
					if ((e.getResponse()[0] & 0x08) == 0x08)
						status.setOnline(false);
					else
						status.setOnline(true);
					// Offline parametre.
				} else if (Arrays.equals(e.getEsc(), PegasinoFTN.OFFLINE_STATUS)) {
					// Otvorený kryt.
					if ((e.getResponse()[0] & 0x04) == 0x04) {
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}
					// Koniec papiera.
					if ((e.getResponse()[0] & 0x20) == 0x20) {
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}
					// Stav hw chyby.
				} else if (Arrays.equals(e.getEsc(), PegasinoFTN.ERROR_STATUS)) {
					// Chyba automatickej rezačky
					if ((e.getResponse()[0] & 0x08) == 0x08) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
					// Stav senzora papiera.
				} else if (Arrays.equals(e.getEsc(), PegasinoFTN.PAPER_SENSOR_STATUS)) {
					// Papier sa blíži ku koncu
					if ((e.getResponse()[0] & 0x0C) == 0x0C) {
						status.setPaperNearToEnd(true);
					} else {
						status.setPaperNearToEnd(false);
					}
				}
			}
		} catch (Exception e) {
			// A missing or empty response, among other exceptions, ends the parse. Flags set from
			// earlier replies are kept, and the error message is stored on the returned status.
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// QR kód sa tlačí ako rastrový obrázok.
			int size = QR_CODE_SIZE;
			// The bitmap from QRCode must match the layout printImage reads, namely stride and
			// band count derived from the same 160x160 size.
			byte[] bmp = QRCode.generateQRCodeImage(qrCode, size, size, qrCodeType);

			baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
			baos.write(printImage(size, size, bmp));
			baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));

			return baos.toByteArray();
		} catch (EKasaException e1) {
			// Rethrown unchanged so its specific error code survives. The IOException and
			// WriterException cases below are wrapped in the general print error code.
			throw e1;
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		} catch (WriterException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		// Each rewriter receives the output of the previous one. Reordering these calls changes
		// which text the later rewriters see.
		text = PegasinoFTNRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTNRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);
		return text;
	}

	@Override
	public boolean isBaseFont() {
		return false;
	}

	public int[] getVatTableCols() {
		// A new array is built on every call, so callers may modify it. The values are fixed: 0,
		// 6, 11, 11, 11, 0.
		int[] cols = new int[6];

		cols[0] = 0;
		cols[1] = 6;
		cols[2] = 11;
		cols[3] = 11;
		cols[4] = 11;
		cols[5] = 0;

		return cols;
	}

	public boolean printEmptyVatTableRow() {
		return false;
	}

	@Override
	public int getCharPerRowInternalReceipt() {
		// Fixed at 41 characters, one more than getCharPerRowReceipt, and independent of the
		// configured value used by getCharPerRow.
		return 41;
	}

	@Override
	public int getCharPerRowReceipt() {
		// Fixed at 40 characters regardless of configuration, unlike getCharPerRow, which only
		// defaults to 40.
		return 40;
	}
}
