/*
 * Builds the byte commands this printer driver sends, on top of AbstractPrinterInterface, and
 * reads back the printer's status replies. Fixed command arrays are looked up by sequence type or
 * by alignment. Barcodes, stored images, raster images and QR codes are assembled in a
 * ByteArrayOutputStream and returned as one array. Text passes through a fixed chain of
 * Sam4SRewriter passes, and each pass gets the previous pass's output. Status works in two steps:
 * getPrinterStatusEsc supplies four queries, and once their responses are filled in,
 * parsePrinterStatus turns them into a PrinterStatus.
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

public class Sam4S extends AbstractPrinterInterface {

	/**
	 * Only the constructor reads this, so a change affects only instances created afterwards.
	 * Charset.forName throws if the name is not supported.
	 */
	public static String CHARSET_NAME = "CP852";

	private static final byte[] PRINTER_INIT = new byte[] { 0x1B, 0x74, 0x12 };
	/**
	 * parsePrinterStatus tells the four status queries apart by their content, so each must stay
	 * different from the other three.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04, 0x04 };


	// Default ESC definities
	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0D };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0A };
	/**
	 * Built from the CR and LF arrays so the pair follows them. It is null if either array is not
	 * exactly one byte; with the current values it is the two bytes 0x0D, 0x0A.
	 */
	private static final byte[] DEFAULT_ESC_CRLF =	DEFAULT_ESC_CR.length != 1 || DEFAULT_ESC_LF.length != 1 ? null : new byte[] { DEFAULT_ESC_CR[0], DEFAULT_ESC_LF[0] };

	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x1D, 0x56, 0x42, (byte) 0x90 };
	/**
	 * Empty, so LINE_PREFIX adds nothing in front of a line.
	 */
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1B, 0x21, 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1B, 0x21, 0x00 };

	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1B, 0x33, 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1B, 0x32 };

	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1B, 0x74, 0x12 };
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1B, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74, 0x12 };

	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1D, 0x21, 0x10 }; // len sirka
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1D, 0x21, 0x00 };

	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 
			0x1B, 0x61, 0x00, 
			0x1B, 0x20, 0x00, 
			0x1B, 0x2D, 0x00, 
			0x1B, 0x32, 
			0x1B, 0x45, 0x00, 
			0x1B, 0x47, 0x00, 
			0x1D, 0x21, 0x00, 
			0x1D, 0x50, 0x00, 0x00, 
			0x1B, 0x25, 0x00, 
			0x1B, 0x21, 0x00, 
			0x1B, 0x32, 
			0x1B, 0x74, 0x12 };

	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1B, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1B, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1B, 0x61, 0x02 };

	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };
	
	private static final int QR_CODE_SIZE = 160;

	/**
	 * Private, so instances come only from getInstance. Sets the inherited charset field, which
	 * getBarcode uses to encode barcode text.
	 */
	private Sam4S() {
		charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Each call creates a new instance; nothing is cached.
	 */
	public static Sam4S getInstance() {
		return new Sam4S();
	}

	/**
	 * Returns the class's shared static arrays, not copies, so a caller that changes one changes
	 * it for every instance. Any type without a case gets a new empty array.
	 */
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		switch (sequenceType) {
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
		case INIT_PRN:
			return PRINTER_INIT;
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

	/**
	 * A zero from the superclass counts as unset and is replaced by 41, so a configured width of 0
	 * never takes effect; any other value passes through.
	 */
	@Override
	public int getCharPerRow() {
		return super.getCharPerRow() == 0 ? 41 : super.getCharPerRow();
	}

	public boolean isQRsupport() {
		return false;
	}

	public int getDotsPerLine() {
		return 512;
	}

	/**
	 * Writes five commands in a fixed order: font, height, width, text position, then the barcode
	 * command with its type byte and data. Height and width are cast to a byte, so only the low
	 * eight bits are sent; for example, a height of 300 goes out as 44.
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition,
			BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			baos.write(new byte[] { 0x1D, 0x66 });
			// A font size other than LARGE or SMALL writes no value byte after the two command
			// bytes.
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

			baos.write(new byte[] { 0x1D, 0x68, (byte) bcHeight });

			baos.write(new byte[] { 0x1D, 0x77, (byte) bcWidth });

			baos.write(new byte[] { 0x1D, 0x48 });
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

			baos.write(new byte[] { 0x1D, 0x6B });
			// An unmatched type writes no type byte, which leaves the stream out of step.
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

			// The text is encoded with the instance charset before writeBarcodeData receives it
			// along with the type, so String.getBytes replaces characters the charset cannot map.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			
			return baos.toByteArray();

		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Returns a three-byte header followed by logo unchanged. count is cast to a byte, so only
	 * values from 0 to 255 are sent as given.
	 */
	public byte[] loadNvImage(int count, byte[] logo) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write(0x71);
			baos.write((byte)count);
			baos.write(logo);
	
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * No try block is needed because ByteArrayOutputStream.write(int) does not throw IOException.
	 * The result is always four bytes.
	 */
	public byte[] printNvImage(int num) throws EKasaException {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte)num);
		baos.write(0);

		return baos.toByteArray();
	}

	
	/**
	 * Sends the bitmap in bands of at most k = 48 rows of eight-dot bytes. Each band has a
	 * four-byte header before it and a three-byte trailer after it. For the 160 by 160 QR code,
	 * width is 160 and height is (160+7)/8 = 20, so there is one band with read = 20: 4 header
	 * bytes, 160 * 20 = 3200 data bytes and 3 trailer bytes.
	 */
	public byte[] printImage(int picwidth, int picheight, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int width = (picwidth+7) / 8 * 8;
        int height = (picheight+7) / 8;
        
        int k = 48;
        int read = 0;
        // The last band takes whatever rows remain; for example, a height of 100 gives bands of
        // 48, 48 and 4 rows.
        for(int z1= 0; z1<height; z1+=k){
                if( (z1+k)<height ){
                        read = k;
                }else{
                        read = height-z1;
                }
                
        	baos.write((byte)0x1D);
        	baos.write((byte)0x2A);
        	// The byte count per row is rounded up from picwidth and cast to a byte, so only its
        	// low eight bits are sent.
        	baos.write((byte)((picwidth+7) / 8));
                baos.write((byte)(read));

	        // Data is written column by column, and each column gives read consecutive row bytes
	        // starting at row z1. bmp must hold at least height * width bytes or the index goes
	        // out of range.
	        for(int x1 = 0; x1<width; x1++){
	                for(int y1 = 0; y1<read; y1++){
	                		int p = (z1+y1)*width + x1;
	                        baos.write(bmp[p++]);
	                }
	        }

        	baos.write((byte)0x1D);
        	baos.write((byte)0x2F);
        	baos.write((byte)0x03);
        }

		return baos.toByteArray();
	}
	
	/**
	 * Builds a new array of the four queries on each call. The caller sends them, and the same
	 * objects, holding their responses, are then passed to parsePrinterStatus.
	 */
	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc[] esc = new PrinterEsc[] {
				new PrinterEsc(PRINTER_STATUS, 1),
				new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1),
				new PrinterEsc(PAPER_SENSOR_STATUS, 1)
		};
		
		return esc;
	}
	
	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}
	
	/**
	 * Matches each entry to a query by array content and tests bits of the first response byte;
	 * entries for any other query are ignored. For example, a reply of 0x24 to the offline query
	 * sets cover open (0x04) and end of paper (0x20). Near end needs both 0x04 and 0x08 in the
	 * paper sensor reply, so 0x04 alone gives false. Any exception, such as an empty or null
	 * response, stops the loop and is stored as the response error. The returned status keeps
	 * whatever was set before that point.
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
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

	/**
	 * Renders the text as a 160-dot square bitmap and prints it as a raster image between center
	 * and left alignment, so text printed after it is left aligned again. An EKasaException is
	 * rethrown unchanged, while IO and encoder failures become the generic print error.
	 */
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] bmp = QRCode.generateQRCodeImage(qrCode, QR_CODE_SIZE, QR_CODE_SIZE, qrCodeType);
			baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
			baos.write(printImage(QR_CODE_SIZE, QR_CODE_SIZE, bmp));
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
	 * Applies the rewriters one after another, and each gets the text returned by the one before
	 * it. Moving a pass therefore changes what later passes see. The panel button pass runs first
	 * and the double width-height pass runs last.
	 */
	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		text = Sam4SRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
		
		text = Sam4SRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
		text = Sam4SRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
		text = Sam4SRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
		text = Sam4SRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
		text = Sam4SRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
		text = Sam4SRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
		text = Sam4SRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
		text = Sam4SRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
		text = Sam4SRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
		text = Sam4SRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
		text = Sam4SRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
		text = Sam4SRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);		
		text = Sam4SRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);	
		text = Sam4SRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);
		return text;
	}
	
	/**
	 * Returns a new six-element array on each call, so callers may change it freely.
	 */
	public int[] getVatTableCols() {
		return new int[] {0, 6, 11, 11, 11, 0};
	}
	
	public boolean printEmptyVatTableRow() {
		return false;
	}
	
	/**
	 * Fixed at 42 whatever width is configured, unlike getCharPerRow.
	 */
	@Override
	public int getCharPerRowInternalReceipt() {
		return 42;
	}
	
	/**
	 * Fixed at 41 and ignores the configured width that getCharPerRow honours.
	 */
	@Override
	public int getCharPerRowReceipt() {
		return 41;
	}
}
