/*
 * Turns receipt content into printer byte streams for a 40-column, 512-dot target, using fixed
 * escape tables and CP852 text encoding. getEscSequence and getAlignment map enum values to static
 * byte arrays, and printImage packs a bitmap into banded image commands. getQrCode generates a QR
 * bitmap and wraps printImage output between center and left alignment. rewriteEscSequence passes
 * text through a fixed chain of BMPRewriter stages, and render hands a finished byte stream to
 * RendererWorker to obtain an Image. The barcode, NV image and status methods return empty or
 * default results.
 */
package sk.renbelix.ekasask.printer.driver;

import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import sk.renbelix.common.image.Image;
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
import sk.renbelix.ekasask.printer.RendererWorker;
import sk.renbelix.ekasask.utils.QRCode;

public class BmpPrinter extends AbstractPrinter {

	/**
	 * Public and not final, so reassigning it changes the charset only for instances constructed
	 * afterwards.
	 */
	public static String CHARSET_NAME = "CP852";
	
	/**
	 * These arrays are returned by reference from getEscSequence and getAlignment, so a caller
	 * that modifies one alters the output of every later call.
	 */
	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0D };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0A };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0D, 0x0A };
	/**
	 * An empty array makes the matching sequence type emit nothing, rather than failing.
	 */
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] {};
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1B, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1B, 0x21, 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { (byte) 0x1B, (byte) 0x33, 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { (byte) 0x1B, (byte) 0x32 };
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { (byte) 0x1B, (byte) 0x74, (byte) 0xFF };
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { (byte) 0x1B, (byte) 0x74, (byte) 0x13, (byte) 0xD5,
			(byte) 0x1B, (byte) 0x74, (byte) 0xFF };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { (byte) 0x1D, (byte) 0x21, (byte) 0x10 };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { (byte) 0x1D, (byte) 0x21, (byte) 0x00 };
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { (byte) 0x1B, (byte) 0x20, (byte) 0x00, (byte) 0x1B,
			(byte) 0x2D, (byte) 0x00, (byte) 0x1B, (byte) 0x32, (byte) 0x1B, (byte) 0x45, (byte) 0x00, (byte) 0x1B,
			(byte) 0x47, (byte) 0x00, (byte) 0x1D, (byte) 0x21, (byte) 0x00, (byte) 0x1D, (byte) 0x50, (byte) 0x00,
			(byte) 0x00, (byte) 0x1B, (byte) 0x25, (byte) 0x00, (byte) 0x1B, (byte) 0x21, (byte) 0x00, (byte) 0x1B,
			(byte) 0x32, (byte) 0x1B, (byte) 0x74, (byte) 0xFF };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { (byte) 0x1B, (byte) 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { (byte) 0x1B, (byte) 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { (byte) 0x1B, (byte) 0x61, 0x02 };
	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { (byte) 0x20 };
		
	private static final int QR_CODE_SIZE = 180; 

    /**
     * Sets the inherited charset from CHARSET_NAME; Charset.forName throws if that name is
     * unsupported on the running JVM.
     */
    protected BmpPrinter() {
    	charset = Charset.forName(CHARSET_NAME);
	}
    
    /**
     * Creates a new instance on every call; no instance is shared between callers.
     */
    public static BmpPrinter getInstance() {
		return new BmpPrinter();
	}

    @Override
    public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
    	switch (sequenceType) {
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
		// Any sequence type without a case here yields an empty array, so it is silently dropped
		// from the output.
		default: return new byte[]{};
		}
    }
    
    @Override
    public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
    	switch (alignment) {
		case LEFT: return DEFAULT_ESC_ALIGNMENT_LEFT;
		case CENTER: return DEFAULT_ESC_ALIGNMENT_CENTER;
		case RIGHT: return DEFAULT_ESC_ALIGNMENT_RIGHT;
		default: return new byte[]{};
    	}
    }

    @Override
    public int getCharPerRow() {
        // Matches the VAT format below: the field widths 6+11+11+11+1 add up to 40.
        return 40;
    }
    
    @Override
    public boolean isQRsupport() {
        return false;
    }
    
    @Override
    public int getDotsPerLine() {
        return 512;
    }
    
    @Override
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
    	return new byte[]{};
    }
    
    /**
     * The caller must supply bmp with at least ((height+7)/8) * w bytes, where w is the width
     * rounded up to a multiple of 8, or indexing throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	
    	// Rounds the width up to whole bytes, for example 180 becomes 184; h counts row units as
    	// (height+7)/8, so a height of 180 gives 23.
    	int w = ((width + 7) / 8) * 8;
		int h = (height + 7) / 8;
		int firstY = 0;
		int lengthY = 0;
		int p = 0;
		// image is sent in bands of at most 48 rows
		while (firstY < h) {
			lengthY = firstY + 48 < h ? 48 : h - firstY;
			baos.write(0x1D);
			baos.write(0x2A);
			// Header bytes are written as single bytes, so values above 255 wrap; both stay small
			// here because lengthY is at most 48.
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) lengthY);
			// Bytes are emitted column by column within a band: for each x, every y in the band is
			// read from bmp at (firstY+y)*w+x.
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < lengthY; y++) {
					p = (firstY + y) * w + x;
					baos.write(bmp[p]);
					p++;
				}
			}
			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(0x03);
			// For the 180x180 QR bitmap, h is 23, so this loop runs once with lengthY 23 and reads
			// indices 0 through 4231.
			firstY += 48;
		}
		
        return baos.toByteArray();
    }

    @Override
    public PrinterEsc[] getPrinterStatusEsc() {
    	return new PrinterEsc[]{};
    }
    
    @Override
    public  PrinterEsc getPrinterConnectionStatus() {
		return null;
    }

    @Override
    public  PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
    	PrinterStatus status = new PrinterStatus();
    	
    	return status;
    }
    
    @Override
    public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
    	return new byte[]{};
    }
    
    @Override
    public byte[] printNvImage(int index) throws EKasaException {
    	return new byte[]{};
    }
    
	/**
	 * Builds the QR code as a square bitmap of QR_CODE_SIZE dots per side and routes it through
	 * printImage.
	 */
	@Override
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			int size = QR_CODE_SIZE;
			byte[] bmp = QRCode.generateQRCodeImage(qrCode, size, size, qrCodeType);
			
			// Centers the image, then restores left alignment so that text printed afterwards is
			// not left centered.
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
     * {@inheritDoc}
     */
	@Override
	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		// Each stage receives the previous stage's output, so reordering these calls can change
		// the result; the euro substitution runs last, after every other stage.
		text = BMPRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
		text = BMPRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
		text = BMPRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
		text = BMPRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
		text = BMPRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
		text = BMPRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
		text = BMPRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
		text = BMPRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
		text = BMPRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
		text = BMPRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
		text = BMPRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
		text = BMPRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
		text = BMPRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
		text = BMPRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
		return text;
	}

	@Override
	public int[] getVatTableCols() {
		// The four middle entries match the widths of the first four fields in getVatTableFormat.
		return new int[]{0, 6, 11, 11, 11, 0};
	}

	@Override
	public String getVatTableFormat() {
		// Right-aligns the first four arguments in widths 6, 11, 11 and 11, then pads the fifth to
		// 1 character, giving a 40-character row.
		return "%1$6s%2$11s%3$11s%4$11s%5$1s";
	}
	
	/**
	 * Passes the raw byte stream together with this driver to RendererWorker, which produces the
	 * Image.
	 */
	public Image render(byte[] data) {
		return RendererWorker.render(this, data);
	}
    
}
