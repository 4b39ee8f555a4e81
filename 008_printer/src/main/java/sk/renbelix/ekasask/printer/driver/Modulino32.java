/*
 * Produces the raw byte commands for one receipt printer model: control sequences, barcodes, QR
 * codes, stored and raster images, and status queries whose one-byte replies are decoded into a
 * PrinterStatus. Text is encoded with the charset set up at construction. Each builder appends
 * command bytes to a ByteArrayOutputStream and returns the finished array for the caller to send.
 * Layout methods return fixed widths and format strings sized for 31-column receipt rows. Status
 * handling takes two steps: getPrinterStatusEsc supplies the queries, and parsePrinterStatus later
 * reads the first byte of each query's response.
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
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;

public class Modulino32 extends AbstractPrinterInterface {

	/**
	 * The constructor reads this on every new instance, and the field is not final, so changing it
	 * affects only instances created afterwards.
	 */
	public static String CHARSET_NAME = "CP852";
	
	/**
	 * Starts with the same three bytes as DEFAULT_ESC_FONT_CONDENSE_OFF and ends with the same
	 * three bytes as DEFAULT_ESC_FONT_SLOVAK, so initialising also resets the font and selects
	 * that code table.
	 */
	private static final byte[] PRINTER_INIT = new byte[] { 0x1B, 0x21, 0x00, 0x1B, 0x74, 0x12 };
	/**
	 * Each of the four status queries differs only in its last byte, and parsePrinterStatus tells
	 * the replies apart by comparing these exact arrays.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 0x04 };
	
	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0D };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0A };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0D,0x0A };
	/**
	 * Four CR LF pairs, which feed blank lines before the paper is cut.
	 */
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x0D,0x0A,0x0D,0x0A,0x0D,0x0A,0x0D,0x0A };
	/**
	 * An empty array means the caller adds nothing before each line.
	 */
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {  };
	
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1B, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1B, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1B, 0x33, 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1B, 0x32 };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1B, 0x74, 0x12 };
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { (byte)0xFF };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1D, 0x21, 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1D, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT =  new byte[] { 0x1B, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1B, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1B, 0x61, 0x02 };
	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };
	
	private static final int PARAGON_ITEM_QUANTITY_LENGTH = 8;
	private static final int PARAGON_ITEM_UNIT_LENGTH = 3;
	private static final int PARAGON_ITEM_PRICE_LENGTH = 8;
	private static final int PARAGON_ITEM_UNIT_PRICE_LENGTH = 8;
	
	/**
	 * Private, so instances come only from getInstance, which returns a new object on each call.
	 */
	private Modulino32() {
		charset = Charset.forName(CHARSET_NAME);
	}
	
	public static Modulino32 getInstance() {
		return new Modulino32();
	}
	
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		switch (sequenceType) {
			case INIT_PRN: return PRINTER_INIT;
			case CR: return DEFAULT_ESC_CR;
			case LF: return DEFAULT_ESC_LF;
			case CRLF: return DEFAULT_ESC_CRLF;
			case OREZ: return DEFAULT_ESC_OREZ;
			case LINE_PREFIX: return DEFAULT_ESC_LINE_PREFIX;
			case FONT_CONDENSE_ON: return DEFAULT_ESC_FONT_CONDENSE_ON;
			case FONT_CONDENSE_OFF: return DEFAULT_ESC_FONT_CONDENSE_OFF;
			case LINE_CONDENSE_ON: return DEFAULT_ESC_LINE_CONDENSE_ON;
			case LINE_CONDENSE_OFF: return DEFAULT_ESC_LINE_CONDENSE_OFF;
			case FONT_SLOVAK: return DEFAULT_ESC_FONT_SLOVAK;
			case EURO: return DEFAULT_ESC_EURO;
			case DOUBLE_CHAR_ON: return DEFAULT_ESC_DOUBLE_CHAR_ON;
			case DOUBLE_CHAR_OFF: return DEFAULT_ESC_DOUBLE_CHAR_OFF;
			case DEFAULT: return DEFAULT_ESC_DEFAULT;
			case ALIGNMENT_LEFT: return DEFAULT_ESC_ALIGNMENT_LEFT;
			case ALIGNMENT_CENTER: return DEFAULT_ESC_ALIGNMENT_CENTER;
			case ALIGNMENT_RIGHT: return DEFAULT_ESC_ALIGNMENT_RIGHT;
			case SPACE: return DEFAULT_ESC_SPACE;
			default: return new byte[] {};
		}
	}

	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
		switch (alignment) {
			case LEFT: return DEFAULT_ESC_ALIGNMENT_LEFT;
			case CENTER: return DEFAULT_ESC_ALIGNMENT_CENTER;
			case RIGHT: return DEFAULT_ESC_ALIGNMENT_RIGHT;
			default: return new byte[] {};
		}
	}

	@Override
	public int getCharPerRow() {
		if (super.getCharPerRow() == 0)
			return 31;
		else
			return super.getCharPerRow();
	}
	
	public boolean isQRsupport() {
		return true;
	}
	
	public int getDotsPerLine() {
		return 384;
	}

	/**
	 * Sets the text font, height, width and text position, then selects the symbology, in that
	 * order. Height and width are cast to byte, so 300 is sent as 44. Enum values not handled by a
	 * switch write no byte for that parameter.
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] { 0x1D, 0x66 });
			switch (fontSize) {
				case LARGE:
					baos.write(0);
					break;
				case SMALL:
					baos.write(1);
					break;
			}
			baos.write(new byte[] { 0x1D, 0x68, (byte)bcHeight});
			baos.write(new byte[] { 0x1D, 0x77, (byte)bcWidth});
			baos.write(new byte[] { 0x1D, 0x48 });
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
			// Any 0x00 inside the barcode text would end the modes 0 to 6 early.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER,e);
		}
	}
	
	/**
	 * The count byte and the data go out exactly as given, with nothing checked or converted.
	 */
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write(0x71);
			baos.write((byte)count);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER,e);
		}
	}
	
	/**
	 * The trailing 0x00 is the mode byte sent after the image index.
	 */
	public byte[] printNvImage(int index) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte)index);
		baos.write(0x00);
		return baos.toByteArray();
	}
	
	/**
	 * Sends the bitmap in blocks of at most 48 bands, where each band is 8 pixel rows. bmp must
	 * hold one byte per column for each band, arranged band by band, so it needs at least w*h
	 * bytes.
	 */
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// For example, width 380 gives w = 384 columns, a header byte of 48, and height 500 gives
		// h = 63 bands.
		int w = (width + 7) / 8 * 8;
		int h = (height + 7) / 8;
		for (int firstY = 0; firstY < h; firstY += 48) {
			// With h = 63 the first block takes 48 bands and the second takes the remaining 15.
			int lengthY = (firstY+48<h)?48:h-firstY;
			baos.write(0x1D);
			baos.write(0x2A);
			baos.write((byte)((width + 7)/8));
			baos.write((byte)lengthY);
			// Data is written column by column, with all bands of the block for one column before
			// moving to the next column.
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < lengthY; y++) {
					int p = (firstY + y) * w + x;
					baos.write(bmp[p]);
					p++;
				}
			}
			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(0x03);
		}
		return baos.toByteArray();
	}

	/**
	 * Each query expects a one-byte reply. The same objects are meant to come back to
	 * parsePrinterStatus once their responses are filled.
	 */
	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc esc[] = {
			new PrinterEsc(PRINTER_STATUS, 1),
			new PrinterEsc(OFFLINE_STATUS, 1),
			new PrinterEsc(ERROR_STATUS, 1),
			new PrinterEsc(PAPER_SENSOR_STATUS, 1),
		};
		return esc;
	}

	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}

	/**
	 * Decodes only the first byte of each response, matched to its query by the bytes it sent.
	 * Unknown queries are ignored. A missing or empty response throws inside the loop, so fields
	 * already set are kept and the exception message is stored.
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc esc[]) {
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
					// Both bits 0x04 and 0x08 must be set. A reply with only one of them counts as
					// not near the end.
					if ((e.getResponse()[0] & 0x0C) == 0x0C) {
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
	 * The builder wraps the code between a margin setting and its reset. It stores the data first,
	 * then sets error correction and module size, and finally issues the print command.
	 */
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] { 0x1D, 0x4C, (byte)0x82, 0x00 });
			baos.write(0x0A);
			baos.write(0x0D);
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			// write length
			int length = 3 + qrCode.length();
			ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
			lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
			// Only the two low bytes of the little-endian int are written, so a length above 65535
			// loses its upper bytes.
			baos.write(lengthBuffer.putInt(length).array(), 0, 2);
			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);
			baos.write(qrCode.getBytes(charset));
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x03);
			baos.write(0x00);
			baos.write(0x31);
			baos.write(0x45);
			// V3_CLM and V5_CLM select the same level byte, and only V4_CLL differs.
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
			// Resets the margin set at the start so that following text is not shifted.
			baos.write(new byte[] { 0x1D, 0x4C, 0x00, 0x00 });
			baos.write(0x0A);
			baos.write(0x0D);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER,e);
		}
	}

	/**
	 * Each rewriter works on the output of the one before it, so changing the order can change the
	 * result. All of them get the same charset and printable flag.
	 */
	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		text = ModulinoRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
		text = ModulinoRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);
		return text;
	}
	
	public String getVatTableFormat() {
		// The column widths 3 + 9 + 9 + 9 + 1 add up to 31, matching getCharPerRowReceipt.
		return "%1$3s%2$9s%3$9s%4$9s%5$1s";
	}
	
	public String getVatTableTotalText() {
		return "CLK";
	}
	
	public String getVatTableTitle() throws EKasaException {
		return "Sadzba Bez DPH    DPH   Celkom";
	}
	
	public int getParagonItemDiscountPriceSize() {
		return 8;
	}
	
	/**
	 * The name is padded to the full row width, so the numeric fields follow it. With 31 columns
	 * the payer format is "%1$-31s%2$8s%3$8s%4$-3s%5$8s%6$3s%7$1s". In the other branch the item
	 * type moves to argument 6 and the localized text is added as literal format text, so any
	 * percent sign in that text would be read as a format specifier.
	 */
	public String getParagonItemSaleFormat(boolean platca) {
		if (platca) {
			return "%1$-"+getCharPerRow()+"s" + // name
					"%2$"+PARAGON_ITEM_QUANTITY_LENGTH+"s" + // quantity
					"%3$"+PARAGON_ITEM_PRICE_LENGTH+"s" + // price
					"%4$-"+PARAGON_ITEM_UNIT_LENGTH+"s" + // unit
					"%5$"+PARAGON_ITEM_UNIT_PRICE_LENGTH+"s" + // unit price
					"%6$3s" + // vat
					"%7$1s"; // item type
		} else {
			return "%1$-"+getCharPerRow()+"s" + // name
					"%2$"+PARAGON_ITEM_QUANTITY_LENGTH+"s" + // quantity
					"%3$"+PARAGON_ITEM_PRICE_LENGTH+"s" + // price
					"%4$-"+PARAGON_ITEM_UNIT_LENGTH+"s" + // unit
					"%5$"+PARAGON_ITEM_UNIT_PRICE_LENGTH+"s" + // unit price
					"%6$1s" + // item type
					Localization.getString("bez"); // no vat
		}
	}
	
	/**
	 * Skips arguments 1 and 2, so the price starts at width 16 while the argument positions stay
	 * the same as in the sale format.
	 */
	public String getParagonItemVoucherFormat(boolean platca) {
		if (platca) {
			return "%3$"+16+"s" + // price
					"%4$-"+3+"s" + // unit
					"%5$"+8+"s" + // unit price
					"%6$3s" + // vat
					"%7$1s"; // item type
		} else {
			return "%3$"+16+"s" + // price
					"%4$-"+3+"s" + // unit
					"%5$"+8+"s" + // unit price
					"%6$1s" + // item type
					Localization.getString("bez"); // no vat
		}
	}
	
	/**
	 * Index 0 and index 5 stay 0, and indices 1 to 4 repeat the widths used in getVatTableFormat.
	 */
	public int[] getVatTableCols() {
		int vat[] = new int[5+1];
		vat[1] = 3;
		vat[2] = 9;
		vat[3] = 9;
		vat[4] = 9;
		return vat;
	}
	
	public boolean printEmptyVatTableRow() {
		return false;
	}
	
	@Override
	public int getCharPerRowInternalReceipt() {
		// One column wider than getCharPerRowReceipt, so internal receipts use all 32 columns.
		return 32;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 31;
	}
	
}
