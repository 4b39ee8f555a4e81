/*
 * Builds raw byte commands for one printer model and sends nothing itself. It covers fixed
 * sequences looked up by type, barcodes, QR codes, stored and raster images, and status queries
 * whose one-byte replies it decodes into a PrinterStatus. The private constructor sets the
 * inherited charset from CHARSET_NAME, and getBarcode and getQrCode encode their text with it.
 * getPrinterStatusEsc supplies the queries, and parsePrinterStatus matches each answered query
 * back to its meaning by comparing command bytes.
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

public class MarkEETa extends AbstractPrinterInterface {

	/**
	 * Private, so instances come only from getInstance; it sets the inherited charset that the
	 * barcode and QR encoders read.
	 */
	private MarkEETa() {
		charset = Charset.forName(CHARSET_NAME);
	}
	
	/**
	 * Public and not final, so a value assigned before construction changes the charset of
	 * instances created afterwards, while existing instances keep theirs.
	 */
	public static String CHARSET_NAME = "CP852";
	
	/**
	 * Creates a new instance on every call rather than sharing one.
	 */
	public static MarkEETa getInstance() {
		return new MarkEETa();
	}
	
	private static final byte[] PRINTER_INIT = { 0x1B, 0x21, 0x01, 0x1B, 0x74, 0x12 };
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
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = { };	
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = { 0x1B, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = { 0x1B, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = { 0x1B, 0x33, 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = { 0x1B, 0x32};	
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = { 0x1B, 0x74, 0x12 };
	/**
	 * The middle byte sits between a selection that differs from FONT_SLOVAK's and one identical
	 * to it, so text after it returns to the same selection that FONT_SLOVAK and PRINTER_INIT set.
	 */
	private static final byte[] DEFAULT_ESC_EURO = { 0x1B, 0x74, 0x13, (byte) 0xd5, 0x1B, 0x74, 0x12 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = { 0x1D, 0x21, 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = { 0x1D, 0x21, 0x00 };
	/**
	 * Ends with the same three bytes as FONT_SLOVAK, so a reset keeps that selection in force.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = { 0x1B, 0x61, 0x00, 0x1B, 0x20, 0x00, 0x1B, 0x2D, 0x00, 0x1B, 0x32, 0x1B, 0x45, 0x00, 0x1B, 0x47, 0x00, 0x1D, 0x21, 0x00, 0x1D, 0x50, 0x00, 0x00, 0x1B, 0x25, 0x00, 0x1B, 0x32, 0x1B, 0x74, 0x12 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = { 0x1B, 0x61, 0x00 }; 
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = { 0x1B, 0x61, 0x01 }; 
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = { 0x1B, 0x61, 0x02 }; 
	private static final byte[] DEFAULT_ESC_SPACE = { 0x20 }; 

	
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		// Returns the shared static arrays themselves, not copies, so writing into a returned
		// array changes it for every later call; a type not listed here gets an empty array.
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
		default:
			return new byte[0];
		}
	}
	
	/**
	 * Maps to the same arrays as the ALIGNMENT_* cases of getEscSequence, with an empty array for
	 * any other value.
	 */
	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
		switch (alignment) {
		case LEFT: return DEFAULT_ESC_ALIGNMENT_LEFT;
		case CENTER: return DEFAULT_ESC_ALIGNMENT_CENTER;
		case RIGHT: return DEFAULT_ESC_ALIGNMENT_RIGHT;
		default:
			return new byte[0];
		}
	}
	
	@Override
	public int getCharPerRow() {
		// A zero from the superclass falls back to 40; any other value, for example 48, is passed
		// through unchanged.
		if (super.getCharPerRow() == 0) return 40;
		else return super.getCharPerRow();
	}
	
	public boolean isQRsupport() {
		return true;
	}
	
	public int getDotsPerLine() {
		return 384;
	}
	
	@Override
	public boolean isBaseFont() {
		return false;
	}
	
	public boolean printEmptyVatTableRow() {
		return false;
	}

	/**
	 * Writes the font, height, width and text-position settings before the type selector and data,
	 * all into one buffer. Height and width are cast to a byte, so values above 255 wrap, for
	 * example 300 becomes 44. An enum constant missing from a switch writes no parameter byte
	 * after its prefix.
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();

			// barcode font
			baos.write(new byte[] { 0x1D, 0x66 });
			switch (fontSize) {
			case LARGE: baos.write(0x00); break;
			case SMALL: baos.write(0x01); break;
			}
			
			// barcode row height
			baos.write(new byte[] { 0x1D, 0x68, (byte) bcHeight });
			
			// barcode width
			baos.write(new byte[] { 0x1D, 0x77, (byte) bcWidth });
			
			// barcode text position
			baos.write(new byte[] { 0x1D, 0x48 });
			switch (textPosition) {
			case NONE: baos.write(0x00); break;
			case ABOVE: baos.write(0x01); break;
			case BELOW: baos.write(0x02); break;
			case BOTH: baos.write(0x03); break;
			}

			// barcode type
			baos.write(new byte[] { 0x1D, 0x6B });
			switch (barcodeType) {
			case UPC_A: baos.write(0x00); break;
			case UPC_E: baos.write(0x01); break;
			case EAN13: baos.write(0x02); break;
			case EAN8: baos.write(0x03); break;
			case CODE39: baos.write(0x04); break;
			case ITF: baos.write(0x05); break;
			case CODABAR: baos.write(0x06); break;
			case UPC_Ax: baos.write(0x41); break;
			case UPC_Ex: baos.write(0x42); break;
			case EAN13x: baos.write(0x43); break;
			case EANS: baos.write(0x44); break;
			case CODE39x: baos.write(0x45); break;
			case ITFx: baos.write(0x46); break;
			case CODABARx: baos.write(0x47); break;
			case CODE93: baos.write(0x48); break;
			case CODE128: baos.write(0x49); break;				
			}
			
			// barcode
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));

			return baos.toByteArray();
		} catch (IOException e) {
			// Any IOException from the buffer writes is wrapped with the general print error code.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}		
	}

	/**
	 * The count is truncated to one byte, and the data is appended unchanged with no length check
	 * against count.
	 */
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		ByteArrayOutputStream baos = null;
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
	 * Uses only single-byte writes, which raise no IOException; the index is truncated to one byte
	 * and followed by a zero byte.
	 */
	public byte[] printNvImage(int index) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte) index);
		baos.write(0x00);
		
		return baos.toByteArray();
	}
	
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		      
		// w rounds the width up to a multiple of 8 and serves as the row stride into bmp, while h
		// counts 8-pixel bands; for example, width 100 and height 20 give w 104 and h 3.
		int w = ((width + 7) / 8) * 8;
		int h = (height + 7) / 8;
		
		// Bands are sent in chunks of at most 48, so h = 100 yields chunks of 48, 48 and 4.
		for (int firstY = 0; firstY < h; firstY += 48) {
			int lengthY = (firstY + 48 < h) ? 48 : (h - firstY);
			
			baos.write(0x1D);
			baos.write(0x2A);
			
			// The header holds the width in bytes and the band count, and the loop below emits w ×
			// lengthY bytes, which is eight times the product of these two header bytes.
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) lengthY);
			
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < lengthY; y++) {
					// Reads column by column, taking lengthY consecutive rows for each x at index
					// row × w + x, so bmp must hold at least h × w bytes.
					int p = (firstY + y) * w + x;
					baos.write(bmp[p]);
					p++;
				}
			}
			
			// Each chunk is closed by this fixed three-byte command before the next chunk begins.
			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(0x03);
		}
		
        return baos.toByteArray();
	}
	
	public PrinterEsc[] getPrinterStatusEsc() {
		// parsePrinterStatus identifies these queries by their bytes, not their position, so their
		// order here does not affect the result.
		PrinterEsc[] esc = new PrinterEsc[] { 
				new PrinterEsc(PRINTER_STATUS, 1), 
				new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1),
				new PrinterEsc(PAPER_SENSOR_STATUS, 1)
		};
		return esc;
	}
	
	public PrinterEsc getPrinterConnectionStatus() {
		// Returns null instead of a query for this model.
		return null;
	}
	
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		
		try {
			// A reply matching none of the four queries is skipped. A null or empty response
			// throws inside the loop, and the catch records the message on the status while
			// keeping any flags already set.
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// Bit value 8 set in the first reply byte means offline; clear means online.
					if ((e.getResponse()[0] & 8) == 8) status.setOnline(false);
					else status.setOnline(true);
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					if ((e.getResponse()[0] & 4) == 4) status.setCoverOpen(true);
					else  status.setCoverOpen(false);
					
					if ((e.getResponse()[0] & 32) == 32) status.setEndOfPaper(true);
					else  status.setEndOfPaper(false);
				} else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					if ((e.getResponse()[0] & 8) == 8) status.setAutoCutterError(true);
					else  status.setAutoCutterError(false);
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// Both bits of mask 12 must be set, so a reply of 0x04 alone leaves near-end
					// false.
					if ((e.getResponse()[0] & 12) == 12) status.setPaperNearToEnd(true);
					else status.setPaperNearToEnd(false);
				}
			}
		}
		catch (Exception e) {
			status.setPrinterResponseError(e.getMessage());
		}
		
		return status;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 40;
	}
	
	@Override
	public int getCharPerRowInternalReceipt() {
		return 41;
	}

	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			
			// These bytes match DEFAULT_ESC_ALIGNMENT_CENTER, and the closing bytes match
			// DEFAULT_ESC_ALIGNMENT_LEFT, so alignment is left afterwards whatever it was before.
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0x01);
			
			// Save data to symbol storage area
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			
			// The length counts the data plus the three bytes that follow it and is written as the
			// low two bytes in little-endian order. For example, a 300-char code gives 303 =
			// 0x012F, written as 0x2F 0x01. It counts chars, which equals the written byte count
			// only when each char encodes to one byte.
			int l = qrCode.length() + 3;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			baos.write(bBuff.putInt(l).array(), 0, 2);
			
			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);

			baos.write(qrCode.getBytes(charset));
			
			// print qr code from storage area
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x03);
			baos.write(0x00);
			baos.write(0x31);
			baos.write(0x45);
			// V3_CLM and V5_CLM write the same byte, and any other type writes none.
			switch (qrCodeType) {
				case V4_CLL: baos.write(0x30); break;
				case V3_CLM: baos.write(0x31); break;
				case V5_CLM: baos.write(0x31); break;
			}

			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06 });
			
			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 });
			
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0x00);
			
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	public int[] getVatTableCols() {
		// Has six entries, with indices 0 and 5 left at zero.
		int[] vatCols = new int[6];
		vatCols[1] = 6;
		vatCols[2] = 11;
		vatCols[3] = 11;
		vatCols[4] = 11;
		return vatCols;
	}
	
	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		// Fifteen rewriters run in this fixed order, each taking the previous one's output, so a
		// later one sees text already changed by earlier ones and reordering can change the
		// result.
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
}
