/*
 * Builds the byte commands for one receipt printer model. Fixed control sequences are looked up by
 * enum, while barcode, QR code, stored-image and raster-image commands are built in a
 * ByteArrayOutputStream, with text encoded in the CP852 charset that the constructor sets. Status
 * is read in two steps: getPrinterStatusEsc supplies four queries, and parsePrinterStatus later
 * matches each answered query by its command bytes and maps response bits to PrinterStatus flags.
 * rewriteEscSequence passes text through a fixed chain of UniversalRewriter stages, each given
 * this driver, and layout values such as characters per row come back as constants.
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

/**
 * Tlac pokladnicej kasy universal
 */
public class Universal320312AQO extends AbstractPrinterInterface {
	
	/**
	 * Only the constructor reads this, so changing it affects only instances created afterwards;
	 * it must name a charset the JVM supports or Charset.forName fails.
	 */
	public static String CHARSET_NAME = "CP852";
	
	/**
	 * Sent to initialise the printer; its last three bytes equal DEFAULT_ESC_FONT_SLOVAK, so
	 * initialising also selects that character table.
	 */
	private static final byte[] PRINTER_INIT = new byte[]{0x1B,0x21,(byte)0x00,0x1B,0x74,(byte)0x12}; // 27,33,0 + 27,116,18

	/**
	 * parsePrinterStatus recognises each response by comparing a PrinterEsc's command with these
	 * exact arrays, so the four queries must stay distinct.
	 */
	private static final byte[] PRINTER_STATUS = new byte[]{0x10,0x04,0x01};
	private static final byte[] OFFLINE_STATUS = new byte[]{0x10,0x04,0x02};
	private static final byte[] ERROR_STATUS = new byte[]{0x10,0x04,0x03};
	private static final byte[] PAPER_SENSOR_STATUS = new byte[]{0x10,0x04,0x04};

	private static final byte[] DEFAULT_ESC_CR = new byte[]{0x0D}; // 13
	private static final byte[] DEFAULT_ESC_LF = new byte[]{0x0A}; // 10
	private static final byte[] DEFAULT_ESC_CRLF = new byte[]{0x0D, 0x0A}; // 13, 10
	private static final byte[] DEFAULT_ESC_OREZ = new byte[]{0x1D, 0x56, 0x42, (byte) 0x90}; // 29, 86, 66, 144
	/**
	 * Empty, so asking for a line prefix adds no bytes.
	 */
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[]{};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[]{(byte) 0x1B, 0x21,1}; // 27,33,1
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[]{(byte) 0x1B, 0x21,0}; // 27,33,0
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[]{(byte) 0x1B, 0x33,8}; // 27,51,8
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[]{(byte) 0x1B, 0x32}; // 27,50
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[]{(byte) 0x1B, 0x74, 18}; // 27,116,18
	/**
	 * Switches to table 19 for the single byte 0xd5 and then back to table 18, so the text that
	 * follows keeps the table set by FONT_SLOVAK.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[]{(byte) 0x1B, 0x74, 19, (byte) 0xd5, (byte) 0x1B, 0x74, 18}; // 27,116,19 + 0xd5 + 27,116,18
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[]{(byte) 0x1D, 0x21, 0x10}; // 29,33,16
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[]{(byte) 0x1D, 0x21, 0}; // 29,33,0
	/**
	 * Resets many settings in one burst and ends with the same table selection as FONT_SLOVAK.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[]{(byte) 0x1B, 0x61,0,(byte) 0x1B, 0x20,0,(byte) 0x1B, 0x2D,0,(byte) 0x1B, 0x32,(byte) 0x1B, 0x45,0,(byte) 0x1B, 0x47,0,(byte) 0x1D, 0x50,0,0,(byte) 0x1B, 0x25,0,(byte) 0x1B, 0x21,0,(byte) 0x1B,(byte) 0x32,(byte) 0x1B,(byte) 0x74,18}; // 27,97,0 + 27,32,0 + 27,45,0 + 27,50 + 27,69,0 + 27,71,0 + 29,80,0,0 + 27,37,0 + 27,33,0 + 27,50 + 27,116,18
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[]{(byte) 0x1B, 0x61,0};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[]{(byte) 0x1B, 0x61,1};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[]{(byte) 0x1B, 0x61,2};
	private static final byte[] DEFAULT_ESC_SPACE = new byte[]{0x20};


    /**
     * Private, so instances come only from getInstance; sets the inherited charset that encodes
     * barcode and QR data.
     */
    private Universal320312AQO() {
    	charset = Charset.forName(CHARSET_NAME);
	}

    /**
     * Returns a fresh instance on each call rather than a shared one.
     */
    public static Universal320312AQO getInstance() {
    	return new Universal320312AQO();
	}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		switch(sequenceType) {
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
		return new byte[]{};
	}
	
	/**
	 * Returns the same arrays as the ALIGNMENT_ cases of getEscSequence; an alignment not listed
	 * gives an empty array.
	 */
	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
		switch(alignment) {
		case LEFT:
			return DEFAULT_ESC_ALIGNMENT_LEFT;
		case CENTER:
			return DEFAULT_ESC_ALIGNMENT_CENTER;
		case RIGHT:
			return DEFAULT_ESC_ALIGNMENT_RIGHT;
		}
		return new byte[]{};
	}
	
	@Override
	public int getCharPerRow() {
		if(super.getCharPerRow() == 0)
			return 47;
		return super.getCharPerRow();
	}
	
	public boolean isQRsupport() {
		return true;
	}
	
	public int getDotsPerLine() {
		return 512;
	}

	/**
	 * Writes, in order, the barcode font, height, width and text-position settings, then the type
	 * selector and the data bytes, so the settings are already in place when the barcode command
	 * arrives.
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition,
			BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// pismo, vyska a sirka
			baos.write(new byte[] {0x1d, 0x66});
			switch(fontSize) {
				case LARGE:
					baos.write(0);
				break;
				case SMALL:
					baos.write(1);
				break;
			}
			// Height and width are cast to one byte, so values above 255 wrap; for example, 300
			// becomes 44.
			baos.write(new byte[] {0x1d, 0x68, (byte) bcHeight});
			baos.write(new byte[] {0x1d, 0x77, (byte) bcWidth});
			baos.write(new byte[] {0x1d, 0x48});
			
			// pozicia textu
			switch(textPosition) {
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
			// barcode 
			baos.write(new byte[] {0x1d, 0x6b});
			// Types without the x suffix map to 0–6 and the others to 65–73; writeBarcodeData
			// receives the same type together with the encoded data.
			switch(barcodeType) {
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
			// The data is encoded with the printer charset.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			
			return baos.toByteArray();
		} catch (IOException e) {
			// ByteArrayOutputStream.write(byte[]) is declared to throw IOException, so it is
			// wrapped here as a general print error.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	/**
	 * Writes the two command bytes, then count truncated to one byte, then data unchanged; nothing
	 * checks that data agrees with count.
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
	 * Selects the stored image by index, sent as one byte, and ends with a fixed 0. No try block
	 * is needed because single-byte writes to ByteArrayOutputStream declare no IOException.
	 */
	public byte[] printNvImage(int index) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte) index);
		baos.write(0);
		return baos.toByteArray();
	}
	
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// w rounds the width up to a multiple of 8 (100 becomes 104), and h counts 8-row bands
		// rounded up (a height of 100 gives 13). The header byte sends the width in bytes, also
		// rounded up (100 gives 13).
		int w = ((width+7)/8*8); 
		int h = ((height+7)/8); 
		
		final int mode = 48;
		// Bands go out in chunks of at most 48. For example, h = 100 gives chunks of 48, 48 and 4,
		// each with its own header, data and trailing 0x1D 0x2F 3 command.
		for (int firstY = 0; firstY < h; firstY+=mode) {
			int lengthY = firstY + mode < h ? mode : h - firstY;
			baos.write(0x1D);
			baos.write(0x2A);
			baos.write((byte) ((width+7)/8));
			baos.write((byte) lengthY);
			// Data is written column by column, taking all lengthY bands for each x from bmp index
			// (firstY+y)*w + x. bmp must therefore hold at least h*w bytes, or
			// ArrayIndexOutOfBoundsException is thrown.
			for (int x = 0; x < w; ++x) 
				for (int y = 0; y < lengthY; ++y) {
					int p = ((firstY+y) * w) + x;
					baos.write(bmp[p++]);
				}
			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(3);
		}
		return baos.toByteArray();
	}

	/**
	 * Each call builds a new array holding the four queries in fixed order, each paired with 1.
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
	
	/**
	 * Always returns null, so callers must cope with having no connection query.
	 */
	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}

	/**
	 * Entries whose command matches none of the four queries are ignored. A missing or empty
	 * response raises an exception that is caught and its message stored; any flags already set
	 * stay in the returned status.
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			for(PrinterEsc e : esc) {
				if(Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					// Bit 0x8 set means offline; for example, 0x12 gives online and 0x1A gives
					// offline.
					if((e.getResponse()[0] & 0x8) == 0x8)
						status.setOnline(false);
					else
						status.setOnline(true);
				}
				else if(Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					if((e.getResponse()[0] & 0x4) == 0x4)
						status.setCoverOpen(true);
					else
						status.setCoverOpen(false);
					if((e.getResponse()[0] & 0x20) == 0x20)
						status.setEndOfPaper(true);
					else
						status.setEndOfPaper(false);
				}
				else if(Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					if((e.getResponse()[0] & 0x8) == 0x8)
						status.setAutoCutterError(true);
					else
						status.setAutoCutterError(false);
				}
				else if(Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					// Both bits of 0xC must be set: 0x04 alone gives false, while 0x0C gives true.
					if((e.getResponse()[0] & 0xC) == 0xC)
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
	
	/**
	 * Centres the output, stores the data, sets the level chosen by qrCodeType and sends two more
	 * fixed settings. It then restores left alignment so that later text is not centred.
	 */
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(1);

			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			// ulozenie dat: pL pH (dlzka dat + 3), cn 49, fn 80, m 48
			int l = 3+qrCode.length();
			ByteBuffer bBuff = ByteBuffer.allocate(Integer.SIZE/8);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			baos.write(bBuff.putInt(l).array(), 0, 2);
			baos.write('1');
			baos.write('P');
			baos.write(0x30);
			baos.write(qrCode.getBytes(charset));
			
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x3);
			baos.write(0);
			baos.write('1');
			baos.write('E');
			// V4_CLL selects 0x30, and both V3_CLM and V5_CLM select 0x31.
			switch(qrCodeType) {
				case V4_CLL:
					baos.write(0x30);
				break;
				case V3_CLM:
				case V5_CLM:
					baos.write(0x31);
				break;
			}
			

			// Uses the same framing as above, first with fn 'C' and value 6, then with fn 'Q' and
			// 0x30.
			baos.write(new byte[] {0x1D, 0x28, 0x6B, 0x3, 0x0, 0x31, 0x43, 0x6});
			baos.write(new byte[] {0x1D, 0x28, 0x6B, 0x3, 0x0, 0x31, 0x51, 0x30});
			
			baos.write(27);
			baos.write(97);
			baos.write(0);
			
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	/**
	 * Each stage receives the output of the previous one, so reordering the chain changes which
	 * text each stage sees.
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
	
	/**
	 * Builds a new six-element array on each call, so callers may change it without affecting
	 * later results.
	 */
	public int[] getVatTableCols() {
		int[] cols = new int[6];
		cols[0] = 0;
		cols[1] = 7;
		cols[2] = 13;
		cols[3] = 13;
		cols[4] = 13;
		cols[5] = 0;
		return cols;
	}

	public boolean printEmptyVatTableRow() {
		return false;
	}
	
	@Override
	public int getCharPerRowInternalReceipt() {
		return 48;
	}
	
	@Override
	public int getCharPerRowReceipt() {
		return 47;
	}
	
}
