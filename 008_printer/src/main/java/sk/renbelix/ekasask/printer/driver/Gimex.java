/*
 * Printer driver that turns printing requests into raw byte command sequences: fixed control
 * sequences and alignment, barcodes, QR codes, stored and raster images, and status queries whose
 * one-byte replies it decodes. The constructor sets the charset that the barcode and QR builders
 * use to encode text. For status, the commands from getPrinterStatusEsc are sent, and
 * parsePrinterStatus then reads the responses attached to those same PrinterEsc objects. Receipt
 * layout values such as column widths and format strings are derived from the 23 characters per
 * row that getCharPerRow returns.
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
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;

public class Gimex extends AbstractPrinter {

	/**
	 * Public and not final, and the constructor reads it each time, so reassigning it changes the
	 * charset only of instances created afterwards. A name the JVM does not know makes
	 * Charset.forName throw.
	 */
	public static String CHARSET_NAME = "CP1250";

	private static final byte[] PRINTER_INIT = new byte[] {};
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 0x04 };

	private static final byte[] DEFAULT_ESC_CR = new byte[] { 13 };
	private static final byte[] DEFAULT_ESC_LF = new byte[] {};
	/**
	 * CRLF carries the same single byte 13 as CR, and LF is empty, so every kind of line end sends
	 * just one 13.
	 */
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 13 };
	/**
	 * Eight 13 bytes alternating with seven spaces (32), sent as one sequence.
	 */
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 13, 32, 13, 32, 13, 32, 13, 32, 13, 32, 13, 32, 13, 32, 13 };
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { (byte) 0x1B, (byte) 0x21, (byte) 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { (byte) 0x1B, (byte) 0x21, (byte) 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { (byte) 0x1B, (byte) 0x33, (byte) 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { (byte) 0x1B, (byte) 0x32 };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { (byte) 0x1B, (byte) 0x74, (byte) 0x12 };
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { (byte) 0x80 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { (byte) 0x1B, (byte) 0x77, (byte) 0x31, (byte) 0x3B };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { (byte) 0x1B, (byte) 0x77, (byte) 0x30, (byte) 0x3B };
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] {};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { (byte) 0x1B, (byte) 0x61, (byte) 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { (byte) 0x1B, (byte) 0x61, (byte) 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { (byte) 0x1B, (byte) 0x61, (byte) 0x02 };

	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 32 };

	protected Gimex() {
		this.charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Builds a new instance on every call rather than sharing one.
	 */
	public static Gimex getInstance() {
		return new Gimex();
	}

	/**
	 * Returns the shared static arrays, so the same array comes back on every call and callers
	 * must not modify it. INIT_PRN, LINE_PREFIX and DEFAULT map to empty arrays, and any type not
	 * listed falls to a fresh empty array, so those types send zero bytes.
	 */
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
	 * Returns the same arrays as the ALIGNMENT_LEFT, ALIGNMENT_CENTER and ALIGNMENT_RIGHT
	 * sequences, so both routes emit identical bytes.
	 */
	@Override
	public byte[] getAlignment(PRINT_ALIGNMENT align) {
		switch (align) {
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
		return 23;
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
	public byte[] getBarcode(String code, BARCODE_TYPE type, BARCODE_TEXT_POSITION position, BARCODE_FONT_SIZE size, int height, int width)
			throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] { 0x1D, 0x66 });
			// No default branch: a size not listed writes nothing after 0x1D 0x66, and the next
			// command follows directly.
			switch (size) {
				case LARGE:
					baos.write(0x00);
					break;
				case SMALL:
					baos.write(0x01);
					break;
			}
			// Height and width keep only their low byte, so a height of 300 is sent as 44 (300 -
			// 256).
			baos.write(new byte[] { 0x1D, 0x68, (byte) height });
			baos.write(new byte[] { 0x1D, 0x77, (byte) width });
			baos.write(new byte[] { 0x1D, 0x48 });
			switch (position) {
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
			// A barcode type missing from this switch writes no type byte, and the data follows
			// 0x1D 0x6B directly.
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
			// A zero inside the encoded code would end the terminated types early.
			writeBarcodeData(baos, type, code.getBytes(this.charset));
			return baos.toByteArray();
		} catch (IOException e) {
			// Only stream write failures reach this point, and they are rethrown as the general
			// print error.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] loadNvImage(int index, byte[] image) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write(0x71);
			baos.write((byte) index);
			baos.write(image);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] printNvImage(int index) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte) index);
		baos.write(0x00);
		return baos.toByteArray();
	}

	@Override
	public byte[] printImage(int totalX, int totalY, byte[] image) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Rounds the width in dots up to a multiple of 8, for example 100 becomes 100 + (8 - 4) %
		// 8 = 104.
		int lengthX = totalX + ((8 - (totalX % 8)) % 8);
		// Number of byte rows needed to cover totalY dots, rounding up, for example 500 gives 63.
		int lengthY = (totalY + 7) / 8;
		// image is sent in bands of at most 48 rows of bytes
		for (int startY = 0; startY < lengthY; startY += 48) {
			// A band holds 48 byte rows unless fewer remain: with 63 rows the bands are 48 and
			// then 15.
			int h = ((startY + 48) < lengthY) ? 48 : (lengthY - startY);
			baos.write(0x1D);
			baos.write(0x2A);
			// The width byte is the number of whole bytes across, 13 for 100 dots. At the 512 dots
			// per line this driver reports, it is 64.
			baos.write((byte) ((totalX + 7) / 8));
			baos.write((byte) h);
			for (int x = 0; x < lengthX; x++) {
				for (int y = 0; y < h; y++) {
					// image must hold at least lengthY * lengthX bytes, stored row after row with
					// lengthX bytes per row. Within a band, the h bytes of each column are written
					// top to bottom before moving to the next column.
					int currentPosition = ((startY + y) * lengthX) + x;
					baos.write(image[currentPosition++]);
				}
			}
			// Each band ends with 0x1D 0x2F 0x03 before the next band starts.
			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(0x03);
		}
		return baos.toByteArray();
	}

	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		// Four one-command queries. parsePrinterStatus recognises each one by its bytes, not by
		// its position in this array.
		PrinterEsc[] esc = new PrinterEsc[] {
											 new PrinterEsc(PRINTER_STATUS, 1),
											 new PrinterEsc(OFFLINE_STATUS, 1),
											 new PrinterEsc(ERROR_STATUS, 1),
											 new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
		return esc;
	}

	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		// Returns null instead of a connection query command.
		return null;
	}

	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// Bit 0x8 set in the reply marks the printer offline; clear marks it online.
					if ((e.getResponse()[0] & 0x8) == 0x8)
						status.setOnline(false);
					else
						status.setOnline(true);
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					if ((e.getResponse()[0] & 0x4) == 0x4)
						status.setCoverOpen(true);
					else
						status.setCoverOpen(false);
					if ((e.getResponse()[0] & 0x20) == 0x20)
						status.setEndOfPaper(true);
					else
						status.setEndOfPaper(false);
				} else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					if ((e.getResponse()[0] & 0x8) == 0x8)
						status.setAutoCutterError(true);
					else
						status.setAutoCutterError(false);
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// Both bits of 0xC must be set: a reply of 0x04 gives false, and 0x0C gives
					// true.
					if ((e.getResponse()[0] & 0xC) == 0xC)
						status.setPaperNearToEnd(true);
					else
						status.setPaperNearToEnd(false);
				}
			}
		} catch (Exception e) {
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	@Override
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1D);
			baos.write(0x3B);
			baos.write(0x07);
			baos.write(0x1D);
			baos.write(0x71);
			baos.write(0x01);
			baos.write(0x01);
			// V3_CLM and V5_CLM write the same byte. A type not listed writes nothing here.
			switch (qrCodeType) {
				case V3_CLM:
					baos.write(0x4D);
					break;
				case V4_CLL:
					baos.write(0x4C);
					break;
				case V5_CLM:
					baos.write(0x4D);
					break;
			}
			baos.write(0x00);
			baos.write(0x41);
			// The length field is the character count plus 3, sent as two little-endian bytes: 40
			// characters give 43, sent as 0x2B 0x00. Only two bytes go out, so a length above
			// 65535 wraps. With the single-byte CP1250 charset, each character encodes to one
			// byte.
			int l = qrCode.length() + 3;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			baos.write(bBuff.putInt(l)
							.array(), 0, 2);
			baos.write(qrCode.getBytes(this.charset));
			baos.write(new byte[] { 0x0D, 0x20, 0x0D, 0x20, 0x0D });
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Each rewriter receives the text already changed by the ones before it, so reordering these
	 * calls can change the output. The announcement flag is not used.
	 */
	@Override
	public String rewriteEscSequence(String txt, boolean printable, boolean announcement) {
		txt = GimexRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_CR.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_CUTTER.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_DOUBLE_STRIKE.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_DOUBLE_WIDTH.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_EMPHASIZED.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_LF.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_REVERSE.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_ROTATE.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_LOGO.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_SHUFFLE.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_UNDERLINE.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_UPSIDE_DOWN.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_EURO.rewrite(txt, this.getCharset(), printable, this);
		txt = GimexRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(txt, this.getCharset(), printable, this);
		return txt;
	}

	@Override
	public int[] getVatTableCols() {
		return new int[] { 3, 3, 16, 10, 13, 0 };
	}

	@Override
	public String getVatTableTotalText() {
		return "CLK";
	}

	@Override
	public String getVatTableTitle() throws EKasaException {
		return "";
	}

	@Override
	public int[] getParagonItemCols() {
		// With 23 characters per row this is 23 - 31 = -8, so the minimum of 7 applies, giving
		// {23, 7, 8, 3, 24}.
		int spaceForSale = getCharPerRow() - 31;
		return new int[] { getCharPerRow(), (spaceForSale > 7) ? spaceForSale : 7, 8, 3, 24 };
	}

	@Override
	public String getParagonItemSaleFormat(boolean vatPayer) {
		// The field widths add up to 22 + 1 + 5 + 1 + 8 + 9 = 46, two full rows of 23, for a VAT
		// payer. Without argument 7 the total is 45.
		if (vatPayer)
			return "%1$-" + (getCharPerRow() - 1) + "s%7$1s%3$5s%4$-1s%2$8s%5$9s";
		else
			return "%1$-" + (getCharPerRow() - 1) + "s%3$5s%4$-1s%2$8s%5$9s";
	}

	@Override
	public String getVatTableFormat() {
		getVatTableCols();
		// Each of the three segments is a 9-character label, then argument 5 (1 wide), a space,
		// argument 1 (3 wide) and a 9-wide amount. That is 23 characters, exactly one row.
		return "Z\u00E1kl DPH %5$1s %1$3s%2$9sDPH      %5$1s %1$3s%3$9sSpol DPH %5$1s %1$3s%4$9s";
	}

	@Override
	public boolean printEmptyVatTableRow() {
		return false;
	}

	@Override
	public BmpPrinter getEmailPrinter() {
		return new GimexBmp();
	}
}
