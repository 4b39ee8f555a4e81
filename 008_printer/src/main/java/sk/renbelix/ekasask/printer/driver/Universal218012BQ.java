/*
 * Builds the raw bytes that drive one receipt printer model, leaving the sending to the caller.
 * Fixed command arrays are handed out per sequence type, while barcodes, QR codes, stored images
 * and raster images are assembled byte by byte from the arguments. Text goes through a charset
 * fixed in the constructor from CHARSET_NAME, and the same charset is passed to every rewriter in
 * rewriteEscSequence. Status checks take two steps: getPrinterStatusEsc lists the queries to send,
 * then parsePrinterStatus reads the replies that the caller stored on those same objects.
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

public class Universal218012BQ extends AbstractPrinterInterface {

	/**
	 * Public and not final, and read only in the constructor, so a change affects only instances
	 * created after it.
	 */
	public static String CHARSET_NAME = "CP852";

	/**
	 * Ends with the same bytes as DEFAULT_ESC_FONT_CONDENSE_ON followed by
	 * DEFAULT_ESC_FONT_SLOVAK.
	 */
	private static final byte[] PRINTER_INIT = { 0x1b, 0x21, 0x01, 0x1b, (byte) 0x74, 0x12 };
	/**
	 * The four status queries differ only in their last byte, and parsePrinterStatus tells their
	 * replies apart by comparing these arrays with Arrays.equals.
	 */
	private static final byte[] PRINTER_STATUS = { 0x10, 0x04, 0x01 };
	private static final byte[] OFFLINE_STATUS = { 0x10, 0x04, 0x02 };
	private static final byte[] ERROR_STATUS = { 0x10, 0x04, 0x03 };
	private static final byte[] PAPER_SENSOR_STATUS = { 0x10, 0x04, 0x04 };

	private static final byte[] DEFAULT_ESC_CR = { 0x0D };
	private static final byte[] DEFAULT_ESC_LF = { 0x0A };
	private static final byte[] DEFAULT_ESC_CRLF = { 0x0D, 0x0A };
	/**
	 * Four CR LF pairs in a row.
	 */
	private static final byte[] DEFAULT_ESC_OREZ = { 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A };
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1b, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1b, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1b, 0x33, (byte) 8 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1b, 0x32 };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1b, 0x74, 0x12 };
	/**
	 * Puts one byte between two 0x1b 0x74 commands; the second is the same as
	 * DEFAULT_ESC_FONT_SLOVAK, so that setting is back in force after the byte.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1b, 0x74, 0x13, (byte) 0xd5, 0x1b, 0x74, 0x12 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1D, 0x21, 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1D, 0x21, 0x00 };
	/**
	 * Ends with the condensed font, line condense off and the Slovak setting, the same tail as the
	 * init sequence.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT =
	{ 0x1B, 0x61, 0x00, 0x1B, 0x20, 0x00, 0x1B, 0x2D, 0x00, 0x1B, 0x32, 0x1B, 0x45, 0x00, 0x1B, 0x47, 0x00, 0x1D, 0x50, 0x00,
			0x00, 0x1B, 0x25, 0x00, 0x1B, 0x21, 0x01, 0x1B, 0x32, 0x1B, 0x74, 0x12 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1B, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1B, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1B, 0x61, 0x02 };
	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };

	/**
	 * Private, so getInstance is the only way to create an instance; the charset is resolved here
	 * once.
	 */
	private Universal218012BQ() {
		this.charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Returns a new object on every call rather than a shared one.
	 */
	public static Universal218012BQ getInstance() {
		return new Universal218012BQ();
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

	/**
	 * Returns the same arrays as the ALIGNMENT_* cases of getEscSequence.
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
		// A zero from the superclass counts as unset and falls back to 41, which matches
		// getCharPerRowReceipt.
		if (super.getCharPerRow() == 0) {
			return 41;
		} else {
			return super.getCharPerRow();
		}
	}

	@Override
	public boolean isBaseFont() {
		return false;
	}

	public int[] getVatTableCols() {
		// Slots 0 and 5 are never assigned and keep Java's default of 0.
		int[] cols = new int[6];
		cols[1] = 6;
		cols[2] = 11;
		cols[3] = 11;
		cols[4] = 12;
		return cols;
	}

	public boolean isQRsupport() {
		return true;
	}

	public int getDotsPerLine() {
		return 512;
	}

	public boolean printEmptyVatTableRow() {
		return false;
	}

	@Override
	public int getCharPerRowInternalReceipt() {
		return 42;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 41;
	}

	/**
	 * The command is written in a fixed order: font (GS f), height, width, text position, type,
	 * then the data. bcHeight and bcWidth are cast to byte, so 300 becomes 44. An enum value with
	 * no case writes no byte and shifts every byte after it.
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition,
			BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] { (byte) 0x1D, (byte) 0x66 }); // GS f
			switch (fontSize) {
			case LARGE:
				baos.write(0); // m
				break;
			case SMALL:
				baos.write(1);
				break;
			}
			// Height and width each take one parameter byte after the two command bytes.
			baos.write(new byte[] { (byte) 0x1D, (byte) 0x68, (byte) bcHeight });
			baos.write(new byte[] { (byte) 0x1D, (byte) 0x77, (byte) bcWidth });
			baos.write(new byte[] { (byte) 0x1D, (byte) 0x48 });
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
			// The type byte written next follows this command directly, and the data follows the
			// type byte.
			baos.write(new byte[] { (byte) 0x1D, (byte) 0x6B });
			switch (barcodeType) {
			case CODABAR:
				baos.write(0x06); // m
				break;
			case CODABARx:
				baos.write(0x47);
				break;
			case CODE128:
				baos.write(0x49);
				break;
			case CODE39:
				baos.write(0x04);
				break;
			case CODE39x:
				baos.write(0x45);
				break;
			case CODE93:
				baos.write(0x48);
				break;
			case EAN13:
				baos.write(0x02);
				break;
			case EAN13x:
				baos.write(0x43);
				break;
			case EAN8:
				baos.write(0x03);
				break;
			case EANS:
				baos.write(0x44);
				break;
			case ITF:
				baos.write(0x05);
				break;
			case ITFx:
				baos.write(0x46);
				break;
			case UPC_A:
				baos.write(0x00);
				break;
			case UPC_Ax:
				baos.write(0x41);
				break;
			case UPC_E:
				baos.write(0x01);
				break;
			case UPC_Ex:
				baos.write(0x42);
				break;

			}
			// A barcode that contains 0x00 itself ends the terminated types early.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			return baos.toByteArray();
		} catch (IOException e) {
			// An IOException is wrapped in the generic print error code.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Writes 0x1C 0x71 and the count as one byte, then data unchanged, so data must already be in
	 * the layout the printer expects.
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
	 * Selects stored image index, cast to byte, and ends with a fixed 0x00 parameter.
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
	 * Sends the bitmap in bands of up to 48 rows of bmp, where each row of bmp is w bytes. Each
	 * band is framed by a GS * header and a trailing 29 47 3.
	 */
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// w is the width rounded up to a multiple of 8 and serves as the row stride of bmp. h is
		// (height+7)/8. With width 100 and height 500, w is 104, the header byte is 13 and h is
		// 63.
		int w = ((width + 7) / 8) * 8;
		int h = (height + 7) / 8;
		for (int firstY = 0; firstY < h; firstY += 48) {
			// The last band takes the remainder. In the example, firstY 0 gives 48 rows and firstY
			// 48 gives 15, because 96 is not below 63.
			int lengthY = firstY + 48 < h ? 48 : h - firstY;
			baos.write(29);
			baos.write(42);
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) lengthY);
			// Bytes are written column by column, with every row of the band for x before moving
			// to x+1. bmp must hold at least h*w bytes.
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < lengthY; y++) {
					int p = ((firstY + y) * w) + x;
					baos.write(bmp[p]);
					p++;

				}
			}
			baos.write(29);
			baos.write(47);
			baos.write(3);
		}
		return baos.toByteArray();

	}
	
	public PrinterEsc[] getPrinterStatusEsc() {
		// The second argument is 1 for each of the four queries.
		PrinterEsc[] esc =
		{ new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1), new PrinterEsc(ERROR_STATUS, 1)
				, new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
		return esc;
	}

	public PrinterEsc getPrinterConnectionStatus() {
		// This driver has no connection query and returns null, so callers must handle a null
		// result.
		return null;
	}

	/**
	 * Each entry is matched by its command bytes, and only the first response byte is examined;
	 * entries with unknown commands are skipped.
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try
		{
			for (PrinterEsc e : esc)
			{
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS))
				{
					// Bit 0x8 set means offline.
					if ((e.getResponse()[0] & 0x8) == 0x8) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				}
				else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS))
				{
					// In this reply, bit 0x4 is cover open and bit 0x20 is end of paper.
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
				}
				else if (Arrays.equals(e.getEsc(), ERROR_STATUS))
				{
					if ((e.getResponse()[0] & 0x8) == 0x8) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				}
				else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS))
				{
					// Both bits of 0xC must be set; a reply with only one of them clears
					// paper-near-end.
					if ((e.getResponse()[0] & 0xC) == 0xC) {
						status.setPaperNearToEnd(true);
					} else {
						status.setPaperNearToEnd(false);
					}
				}
			}
		}
		catch (Exception e)
		{
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}
	
	/**
	 * Centers with the same bytes as DEFAULT_ESC_ALIGNMENT_CENTER, stores the data, then sends the
	 * type, module size and correction commands. It restores left alignment at the end.
	 */
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0x01);
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			// The length counts the string's characters plus the three function bytes 0x31 0x50
			// 0x30. For 20 characters it is 23, written as the two little-endian bytes 0x17 0x00.
			int l = qrCode.length() + 3;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			// Only the low two bytes of the four-byte little-endian buffer are written.
			baos.write(bBuff.putInt(l).array(), 0, 2);
			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);
			baos.write(qrCode.getBytes(charset));

			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x3);
			baos.write(0);
			baos.write(0x31);
			baos.write(0x45);
			// V3_CLM and V5_CLM write the same byte; a type with no case writes nothing here.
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
			
			// The last byte, 6, is the module size parameter.
			byte[] qrModuleSizeCommand = new byte[8];
			qrModuleSizeCommand[0] = 0x1D;
			qrModuleSizeCommand[1] = 0x28;
			qrModuleSizeCommand[2] = 0x6B;
			qrModuleSizeCommand[3] = 0x3;
			qrModuleSizeCommand[4] = 0;
			qrModuleSizeCommand[5] = 0x31;
			qrModuleSizeCommand[6] = 0x43;
			qrModuleSizeCommand[7] = 6;
			
			baos.write(qrModuleSizeCommand);
			
			byte[] qrCorrectionCommand = new byte[8];
			qrCorrectionCommand[0] = 0x1D;
			qrCorrectionCommand[1] = 0x28;
			qrCorrectionCommand[2] = 0x6B;
			qrCorrectionCommand[3] = 0x3;
			qrCorrectionCommand[4] = 0;
			qrCorrectionCommand[5] = 0x31;
			qrCorrectionCommand[6] = 0x51;
			qrCorrectionCommand[7] = 0x30;
			
			baos.write(qrCorrectionCommand);
			
			// Same bytes as DEFAULT_ESC_ALIGNMENT_LEFT, so whatever is printed after the QR code
			// goes back to left alignment.
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0x0);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}

	}

	/**
	 * Runs the rewriters in a fixed order, and each one receives the text returned by the one
	 * before it. Moving one in the list changes the input it sees.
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
}
