/*
 * Builds the raw byte commands that a receipt printer receives, and reads the printer's status
 * replies. Each instance encodes text with the charset named by CHARSET_NAME. getEscSequence and
 * getAlignment return fixed byte arrays. The barcode, image, stored-image and QR methods build
 * their output in a ByteArrayOutputStream, and getQrCode renders a bitmap and passes it through
 * printImage. For status, getPrinterStatusEsc supplies four query commands; once each query holds
 * a response, parsePrinterStatus matches it by its command bytes and sets the PrinterStatus flags.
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

/**
 * Printer driver for PCPOS1_80
 *
 */
public class PCPOS1_80 extends AbstractPrinterInterface {
	/**
	 * This field is public and not final, so a changed value applies to every instance created
	 * afterwards; the constructor passes it to Charset.forName, which throws for a name it does
	 * not support.
	 */
	public static String CHARSET_NAME = "CP852";
	
	private static final byte[] PRINTER_INIT = new byte[] { 0x1B, 0x74, 0x01 };
	
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 0x04 };

	private static final byte[] DEFAULT_ESC_CR = { 13 }; //ESC_13 \r
	private static final byte[] DEFAULT_ESC_LF = { 10 }; //ESC_10 \n
	private static final byte[] DEFAULT_ESC_CRLF = { 13, 10 }; //ESC_13 ESC_10 \r\n
	private static final byte[] DEFAULT_ESC_OREZ = { 0x1d, 0x56, 0x42, -112  }; //ESC_CUTTER
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[0];
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = { 0x1B, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = { 0x1B, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = { 0x1B, 0x33, 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = { 0x1B, 0x32 };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1B, 0x74, 0x01 };
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1B, 0x74, 0x13, -43, 0x1B, 0x74, 0x01 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = { 0x1d, 0x21, 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = { 0x1d, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_DEFAULT = { 0x1B, 0x4C, 0x00, 0x00, 0x1B, 0x20, 0x00, 0x1B, 0x2D, 0x00, 0x1B, 0x32, 0x1B, 0x45, 0x00, 0x1B, 0x47, 0x00, 0x1d, 0x21, 0x00, 0x1d, 0x50, 0x00, 0x00, 0x1B, 0x32, 0x0D, 0x0A };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = { 0x1B, 0x4C, 0x00, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = { 0x1d, 0x4C, 0x0F, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = { };
	private static final byte[] DEFAULT_ESC_SPACE = {' '};
	
	
	private static final int QR_CODE_SIZE = 160;
	
	/**
	 * Instances come only from getInstance, and every call creates a new object with its own
	 * charset.
	 */
	private PCPOS1_80() {
		charset = Charset.forName(CHARSET_NAME);
	}
	
	/**
	 * Return a new instance of the PrinterInterface: PCPOS1-80
	 *
	 * @return New instance of the PrinterInterface implementation
	 */
	public static PCPOS1_80 getInstance() {
		return new PCPOS1_80();
	}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		switch(sequenceType){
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
				return new byte[0];
		}
	}
	
	/**
	 * Get alignment sequence
	 *
	 * @param alignment PRINT_ALIGNMENT type of alignment
	 * @return byte[] the ESC byte sequence for alignment
	 */
	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
		switch(alignment){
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
	public int getCharPerRow(){
		if(super.getCharPerRow() == 0){
			return 44;
		} else return super.getCharPerRow();
	}

	@Override
	public boolean isQRsupport() {
		return false;
	}
	
	@Override
	public int getDotsPerLine(){
		return 376;
	}
	
	@Override
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			baos.write(new byte[]{0x1d, 0x66});
			// A null fontSize, textPosition or barcodeType makes its switch throw
			// NullPointerException, which the IOException catch does not handle.
			switch (fontSize){
				case LARGE:
					baos.write(0x00);
					break;
				case SMALL:
					baos.write(0x01);
					break;
			}
			baos.write(new byte[]{0x1d, 0x68, (byte)bcHeight});
			baos.write(new byte[]{0x1d, 0x77, (byte)bcWidth});
			baos.write(new byte[]{0x1d, 0x48});
			switch (textPosition){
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
			baos.write(new byte[]{0x1d, 0x6b});
			switch (barcodeType){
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
			// The barcode text is encoded in the driver charset.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			
			return baos.toByteArray();
		} catch (IOException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		}
	}

	@Override
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1c);
			baos.write(0x71);
			baos.write((byte)count);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		}
	}

	@Override
	public byte[] printNvImage(int index) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(0x1c);
		baos.write(0x70);
		baos.write((byte)index);
		baos.write(0x00);

		return baos.toByteArray();
	}

	@Override
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int w = ((width + 7) / 8) * 8;
		int h = (height + 7) / 8;
		
		for(int firstY = 0; firstY < h; firstY += 18){
			int lengthY;
			// Each block takes at most 18 row groups; the last block takes whatever remains.
			if(firstY + 18 < h){
				lengthY = 18;
			} else {
				lengthY = h - firstY;
			}
			baos.write(0x1d);
			baos.write(0x2a);
			// The header holds the byte count per row and this block's group count; a width above
			// 2040 gives a byte count over 255, which wraps when cast to byte.
			baos.write((byte)((width + 7) / 8));
			baos.write((byte)lengthY);
			// Bytes are written column by column: for each x, all lengthY groups of this block
			// come before the next x.
			for(int x = 0; x < w; x++){
				for(int y = 0; y < lengthY; y++){
					int p = (firstY + y) * w + x;
					baos.write(bmp[p++]);
				}
			}
			baos.write(0x1d);
			baos.write(0x2f);
			baos.write(0x03);
		}
		return baos.toByteArray();
	}
	
	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		// Each query is built with the same second argument, 1; parsePrinterStatus recognises them
		// by these exact arrays, not by their position.
		PrinterEsc[] esc = {new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1), new PrinterEsc(ERROR_STATUS, 1), new PrinterEsc(PAPER_SENSOR_STATUS, 1)};
		return esc;
	}
	
	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		// No connection query is defined, so callers must allow for a null result.
		return null;
	}
	
	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			for(PrinterEsc e: esc){
				if(Arrays.equals(e.getEsc(), PRINTER_STATUS)){
					if((e.getResponse()[0] & 8) == 8){
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else if(Arrays.equals(e.getEsc(), OFFLINE_STATUS)){
					if((e.getResponse()[0] & 4) == 4){
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}
					if((e.getResponse()[0] & 32) == 32){
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}
				} else if(Arrays.equals(e.getEsc(), ERROR_STATUS)){
					if((e.getResponse()[0] & 8) == 8){
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else if(Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)){
					// Both masked bits must be set: a reply of 12 sets paper near end, while 4 or
					// 8 alone clears it.
					if((e.getResponse()[0] & 12) == 12){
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
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int size = QR_CODE_SIZE;
			
			byte[] bmp = QRCode.generateQRCodeImage(qrCode, size, size, qrCodeType);
			
			baos.write(printImage(size, size, bmp));
			baos.write(DEFAULT_ESC_CR);
			baos.write(DEFAULT_ESC_LF);
			
			return baos.toByteArray();
		} catch (EKasaException e) {
			throw e;
		} catch (IOException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		} catch (WriterException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	@Override
	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		text = PCPOS1_57Rewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
		text = PCPOS1_57Rewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);
		
		return text;
	}
	
	@Override
	public int[] getVatTableCols() {
		// The six widths add up to 43, which fits within the 44 characters per row returned by
		// getCharPerRowReceipt.
		return new int[]{0, 6, 13, 12, 12, 0};
	}
	
	@Override
	public boolean printEmptyVatTableRow() {
		return false;
	}

	@Override
	public boolean isBaseFont() {
		return true;
	}
	
	@Override
	public int getCharPerRowInternalReceipt() {
		// This width is one character wider than the 44 used for receipts.
		return 45;
	}
	
	@Override
	public int getCharPerRowReceipt() {
		return 44;
	}
}
