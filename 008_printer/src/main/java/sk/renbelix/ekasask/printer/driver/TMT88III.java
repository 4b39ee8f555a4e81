/*
 * Builds the raw byte sequences this receipt printer driver sends, and reads the printer's status
 * replies. Callers get fixed control sequences from getEscSequence and getAlignment, and build
 * barcode, stored-image, raster-image and QR payloads as byte arrays. Text passes through a fixed
 * chain of rewriters. Status takes two steps: getPrinterStatusEsc supplies four queries, and once
 * their responses are attached, parsePrinterStatus maps bits of each first response byte onto a
 * PrinterStatus. The charset fixed at construction encodes barcode text and is handed to every
 * rewriter.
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

public class TMT88III extends AbstractPrinterInterface {

	/**
	 * Only the constructor reads this, so reassigning it affects only drivers created afterwards;
	 * an unknown name makes Charset.forName throw during construction.
	 */
	public static String CHARSET_NAME = "CP852";

	private static final byte[] PRINTER_INIT = new byte[]{0x1b, 0x74, 0x12};
	/**
	 * The four status queries are told apart by content in parsePrinterStatus, so each must stay
	 * different from the other three.
	 */
	private static final byte[] PRINTER_STATUS = new byte[]{16, 4, 1};
	private static final byte[] OFFLINE_STATUS = new byte[]{16, 4, 2};
	private static final byte[] ERROR_STATUS = new byte[]{16, 4, 3};
	private static final byte[] PAPER_SENSOR_STATUS = new byte[]{16, 4, 4};
	private static final byte[] DEFAULT_ESC_CR = new byte[]{0x0d};
	private static final byte[] DEFAULT_ESC_LF = new byte[]{0x0a};
	private static final byte[] DEFAULT_ESC_CRLF = new byte[]{0x0d, 0x0a};
	private static final byte[] DEFAULT_ESC_OREZ = new byte[]{29, 86, 66, -112};
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[]{};
	
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[]{0x1b, 0x21, 0x01};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[]{0x1b, 0x21, 0x00};
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[]{0x1b, 0x33, 0x08};
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[]{0x1b, 0x32};
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[]{0x1b, 0x74, 0x12};
	private static final byte[] DEFAULT_ESC_EURO = new byte[]{0x1b, 0x74, 0x13, -43, 0x1b, 0x74, 0x12};
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[]{0x1d, 0x21, 0x10};
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[]{0x1d, 0x21, 0x00};
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[]{0x1b, 0x61, 0, 0x1b, 0x20, 0, 0x1b, 0x2d, 0, 0x1b, 0x32, 0x1b, 0x45, 0, 0x1b, 0x47, 0, 0x1d, 0x21, 0, 0x1d, 0x50, 0, 0, 0x1b, 0x25, 0, 0x1b, 0x21, 0, 0x1b, 0x32, 0x1b, 0x74, 0x12};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[]{0x1b, 0x61, 0x00};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[]{0x1b, 0x61, 0x01};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[]{0x1b, 0x61, 0x02};
	private static final byte[] DEFAULT_ESC_SPACE = new byte[]{0x20};
	
	/**
	 * Side length in dots of the square bitmap that getQrCode requests and rasterizes; 160 gives
	 * 20 bytes per row in printImage.
	 */
	private static final int QR_CODE_SIZE = 160;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private TMT88III(){
		this.charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Each call builds a new driver with its own charset; instances share only the static tables.
	 */
	public static TMT88III getInstance(){
		return new TMT88III();
	}

	/**
	 * Get known escape sequence for printer
	 */
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE type){
		
		// The shared static arrays are returned, not copies, so a caller that changed one would
		// change it for every later call. Types without a case get a new empty array, so nothing
		// is sent for them.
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
		default:
			return new byte[]{};
		}

	}
	
	/**
	 * Return alignment escape sequence
	 */
	public byte[] getAlignment(PRINT_ALIGNMENT alignment){
		// Same sharing rule as getEscSequence; a null alignment throws NullPointerException at the
		// switch.
		switch (alignment) {
		case LEFT:
			return DEFAULT_ESC_ALIGNMENT_LEFT;
		case CENTER:
			return DEFAULT_ESC_ALIGNMENT_CENTER;
		case RIGHT:
			return DEFAULT_ESC_ALIGNMENT_RIGHT;
		default:
			return new byte[]{};
		}
	}
	
	@Override
	public int getCharPerRow() {
		// A configured width of zero counts as unset and gives 40 columns; any other value passes
		// through unchanged.
		if (super.getCharPerRow() == 0) return 40;
		return super.getCharPerRow();
	}
	
	
	@Override
	public boolean isQRsupport() {
		// Reports false although getQrCode below still produces a QR code, by drawing it as a
		// raster image built in Java.
		return false;
	}
	
	@Override
	public int getDotsPerLine() {
		return 512;
	}
	
	
	@Override
	public byte[] getBarcode(
			String barcode, 
			BARCODE_TYPE barcodeType, 
			BARCODE_TEXT_POSITION textPosition,
			BARCODE_FONT_SIZE fontSize,
			int bcHeight, 
			int bcWidth) throws EKasaException {
		
		// Only write(byte[]) declares IOException here, and it is mapped to the generic print
		// error. A null enum argument throws NullPointerException from its switch and is not
		// wrapped.
		try {

			// Height and width are cast to byte, so only their low eight bits reach the printer: a
			// height of 300 is sent as 44.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// = 102
			baos.write(new byte[]{29, 0x66});

			switch (fontSize) {
			case LARGE:
				baos.write(0);
				break;
			case SMALL:
				baos.write(1);
				break;
			}

			// = 104
			baos.write(new byte[]{29, 0x68, (byte) bcHeight});

			// = 119
			baos.write(new byte[]{29, 0x77, (byte) bcWidth});

			// = 72
			baos.write(new byte[]{0x1d, 0x48});

			// = 0-3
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


			// = 107
			baos.write(new byte[]{0x1d, 0x6b});	

			// The type code must directly precede the data that writeBarcodeData appends, so the
			// prefix writes have to stay in this order.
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
				baos.write(65); // 64+n
				break;
			case UPC_Ex:
				baos.write(66); // 64+n
				break;
			case EAN13x:
				baos.write(67); // 64+n
				break;
			case EANS:
				baos.write(68); // 64+n
				break;
			case CODE39x:
				baos.write(69); // 64+n
				break;
			case ITFx:
				baos.write(70); // 64+n
				break;
			case CODABARx:
				baos.write(71); // 64+n
				break;
			case CODE93:
				baos.write(72); // 64+n
				break;
			case CODE128:
				baos.write(73); // 64+n
				break;
			}

			// The text is encoded in the printer charset; a NUL in it ends terminated types early.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));

			return baos.toByteArray();


		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}  

	}
	
	
	@Override
	public byte[] loadNvImage(int graphCount, byte[] graphData) throws EKasaException {
		// The try exists because write(byte[]) declares IOException; printNvImage below uses only
		// write(int) and needs none.
		try {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			baos.write(0x1c); // FS
			baos.write(0x71); // q 

			// Cast to byte, so a count of 256 is sent as 0. graphData follows unchanged, so it
			// must already be in the printer's stored-image layout.
			baos.write((byte)graphCount);
			
			baos.write(graphData);
			
			return baos.toByteArray();
			
			
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	@Override
	public byte[] printNvImage(int graphCount) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(0x1c); // FS
		baos.write(0x70); // p
		
		baos.write((byte)graphCount);
		
		// The last byte is always 0, so every call yields exactly four bytes.
		baos.write(0);
		
		return baos.toByteArray();
	}
	
	
	

	@Override
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// The image is sent in bands of at most 48 byte-rows, each defined and then printed before
		// the next starts.
		int maxY = 48;
		
		// w rounds the width up to a multiple of 8, and h counts groups of 8 rows: 160 by 160
		// gives w=160 and h=20.
		int w = (((width + 7) / 8) * 8);
		int h = (height + 7) / 8;
		
		for (int p0 = 0; p0 < h; p0 += maxY) {
			
			// The last band takes the remainder, so h=100 gives bands of 48, 48 and 4.
			int lengthY = ((p0 + maxY < h) ? maxY : h - p0);

			baos.write(29);
			baos.write(42);
			
			// The header carries the width in whole bytes (20 for a width of 160) and the band's
			// row count, both cast to byte.
			baos.write((byte)((width + 7) / 8));
			baos.write((byte)lengthY);
			
			// x runs over all w columns and y over the band's rows, reading bmp at (p0 + y) * w +
			// x, so bmp must hold at least h * w bytes. At 160 by 160 a single band writes 3200
			// data bytes.
			for (int x = 0; x < w; ++x) {

				for (int y = 0; y < lengthY; ++y) {
					
					int p = (p0 + y) * w + x;
					baos.write(bmp[p++]);
				}

			}

			// PRINT IMAGE.
			baos.write(29);
			baos.write(47);
			baos.write(3);
			
		}
		
		return baos.toByteArray();
	}
	

	public PrinterEsc[] getPrinterStatusEsc(){

		// Queries come in a fixed order, but parsePrinterStatus matches them by content, so it
		// does not depend on that order.
		PrinterEsc[] esc = new PrinterEsc[]{
				new PrinterEsc(
						PRINTER_STATUS,
						1),
				 new PrinterEsc(
						OFFLINE_STATUS,
						1),
				 new PrinterEsc(
						ERROR_STATUS,
						1),
				 new PrinterEsc(
						PAPER_SENSOR_STATUS,
						1),		
		};
		return esc;
	}

	/**
	 * No connection status for this printer
	 */
	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		// Callers receive null and must check for it before use.
		return null;
	}

	@Override
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE type) throws EKasaException {
		try {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			int w = QR_CODE_SIZE;
			int h = QR_CODE_SIZE;
			
			// Generates the bitmap in the layout printImage reads, at QR_CODE_SIZE on both sides.
			byte[] bmp = QRCode.generateQRCodeImage(qrCode, w, h, type);
			
			// Alignment is forced back to left afterwards, whatever was active before the call.
			baos.write(this.getAlignment(PRINT_ALIGNMENT.CENTER));
			baos.write(this.printImage(w, h, bmp));
			baos.write(this.getAlignment(PRINT_ALIGNMENT.LEFT));
			
			return baos.toByteArray();
			
		} catch (EKasaException e) {
			// An EKasaException raised inside passes through unchanged and keeps its own code;
			// only IOException and WriterException get the generic print code.
			throw e;
		} catch(IOException e){
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		} catch (WriterException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {

		// A new status is built on every call; fields that no matching query sets keep
		// PrinterStatus defaults.
		PrinterStatus status = new PrinterStatus();  
		
		// Any exception, such as a missing or empty response, stops the loop. Flags set before it
		// are kept, and the message is stored.
		try {

			// Entries whose sequence matches none of the four queries are ignored.
			for (PrinterEsc e : esc) {

				// Only the first response byte is read. Bit 0x08 set means offline: a reply of
				// 0x12 gives online and 0x1A gives offline.
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)){
					if ((e.getResponse()[0] & 0x08) == 0x08){
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else
					
				if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)){

					// Cover open comes from bit 0x04 and end of paper from bit 0x20 of the same
					// byte, so 0x24 sets both.
					if ((e.getResponse()[0] & 0x04) == 0x04){
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}

					if((e.getResponse()[0] & 0x20) == 0x20){
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}

				} else
					
				if (Arrays.equals(e.getEsc(), ERROR_STATUS)){
					// The auto cutter error is bit 0x08 of the error reply.
					if ((e.getResponse()[0] & 0x08) == 0x08){
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else
				
				if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)){
					// Both bits of 0x0C must be set: 0x0C or 0x0F gives near end, while 0x04 or
					// 0x08 alone gives false.
					if ((e.getResponse()[0] & 0x0C) == 0x0C){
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
	public String rewriteEscSequence(String printedText, boolean printable, boolean announcement) {
		
		// Each rewriter gets the previous one's output, so the order is part of the behaviour;
		// moving one changes which sequences the later ones see.
		printedText = TMT88IIIRewriter.REWRITER_ALLOW_PANEL_BUTTON	.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_CR					.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_CUTTER				.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_DOUBLE_STRIKE		.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_DOUBLE_WIDTH		.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_EMPHASIZED			.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_LF					.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_REVERSE				.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_ROTATE				.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_LOGO				.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_SHUFFLE				.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_UNDERLINE			.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_UPSIDE_DOWN			.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_EURO				.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT	.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_ALIGNMENT			.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_QR_CORRECTION_LEVEL	.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_QR_SIZE				.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_QR_PRINT			.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_QR_DATA				.rewrite (printedText, this.getCharset(), printable, this);
		printedText = TMT88IIIRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite (printedText, this.getCharset(), printable, this);
		
		return printedText;
	}
	
	@Override
	public int[] getVatTableCols() {
		// A new array is built on each call, so callers may modify it.
		return new int[]{0, 6, 11, 11, 11, 0};
	}
	
	@Override
	public boolean printEmptyVatTableRow() {
		return false;
	}
	
	@Override
	public int getCharPerRowInternalReceipt() {
		return 41;
	}
	
	@Override
	public int getCharPerRowReceipt() {
		// Fixed at 40 and, unlike getCharPerRow, not affected by a configured width.
		return 40;
	}
}
