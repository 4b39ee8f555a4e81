/*
 * Builds the raw printer command bytes for one receipt printer model. Fixed command arrays are
 * returned by sequence type or alignment. Builder methods assemble barcode, QR code, raster image
 * and stored-image commands in a ByteArrayOutputStream. Text payloads are encoded with the CP852
 * charset set in the constructor. Status checking takes two steps: getPrinterStatusEsc supplies
 * four query commands, and parsePrinterStatus later matches each answered query by its command
 * bytes and turns the response bits into PrinterStatus flags.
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

public class Universal320312AQ extends AbstractPrinterInterface{

	/**
	 * Read only when the constructor runs, and not final, so a new value affects instances created
	 * afterwards but not existing ones.
	 */
	public static String CHARSET_NAME = "CP852";

	/**
	 * Holds the same two commands as DEFAULT_ESC_FONT_CONDENSE_OFF followed by
	 * DEFAULT_ESC_FONT_SLOVAK, so initialisation also selects the code table used for CP852 text.
	 */
	private static final byte[] PRINTER_INIT = {0x1B, 0x21, 0x00, 0x1B, 0x74, 0x12};	//Init
	/**
	 * The four status queries differ only in their last byte; parsePrinterStatus tells responses
	 * apart by comparing whole arrays against these constants, so the four must stay distinct.
	 */
	private static final byte[] PRINTER_STATUS = {0x10, 0x04, 0x01};
	private static final byte[] OFFLINE_STATUS = {0x10, 0x04, 0x02};
	private static final byte[] ERROR_STATUS = {0x10, 0x04, 0x03};
	private static final byte[] PAPER_SENSOR_STATUS = {0x10, 0x04, 0x04};

	private static final byte[] DEFAULT_ESC_CR = {0x0D}; //CR
	private static final byte[] DEFAULT_ESC_LF = {0x0A}; //LF
	private static final byte[] DEFAULT_ESC_CRLF = {0x0D, 0x0A}; //CR+LF
	private static final byte[] DEFAULT_ESC_OREZ = {0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A}; //4x CR+LF
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = {};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = {(byte) 0x1B, (byte) 0x21, (byte) 0x01};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = {(byte) 0x1B, (byte) 0x21, (byte) 0x00};
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = {(byte) 0x1B, (byte) 0x33, (byte) 0x08};
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = {(byte) 0x1B, (byte) 0x32};
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = {(byte) 0x1B, 0x74, (byte) 0x12};
	/**
	 * Switches to another code table, emits a single byte, then switches back to the code table
	 * PRINTER_INIT selects, so text after the euro sign prints as before.
	 */
	private static final byte[] DEFAULT_ESC_EURO = {(byte) 0x1B, 0x74, (byte) 0x13, (byte)0xd5, (byte) 0x1B, 0x74, (byte) 0x12};
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = {(byte) 0x1D, (byte) 0x21, (byte) 0x10};
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = {(byte) 0x1D, (byte) 0x21, (byte) 0x00};
	/**
	 * Ends with the same code-table command as PRINTER_INIT, so text printed after a reset is
	 * encoded against the same table.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = {
		0x1B, 0x61, 0x00,	//Alignment left
		0x1B, 0x20, 0x00,	//Character space: Set right-side character spacing
		0x1B, 0x2D, 0x00,	//Disable Underline
		0x1B, 0x32,			//Default line spacing
		0x1B, 0x45, 0x00,	//Disable Emphasized mode
		0x1B, 0x47, 0x00,	//Double strike mode OFF
		0x1D, 0x50, 0x00, 0x00,	//Set horizontal and vertical motion unit
		0x1B, 0x25, 0x00, //Disable User-defined characters
		0x1B, 0x21, 0x00,	//Char font A, Disable double width, double height, Emphasized mode
		0x1B, 0x32,			//Select default line spacing
		0x1B, 0x74, 0x12	//Code table select
	};

	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = {0x1B, 0x61, 0x00};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = {0x1B, 0x61, 0x01};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = {0x1B, 0x61, 0x02};
	private static final byte[] DEFAULT_ESC_SPACE = {0x20};

	/**
	 * Each call creates a new instance; nothing is cached.
	 */
	public static Universal320312AQ getInstance(){
		return new Universal320312AQ();
	}

	private Universal320312AQ(){
		// Charset.forName throws if CHARSET_NAME names an unsupported charset, so construction
		// fails instead of encoding text with the wrong table.
		charset = Charset.forName(CHARSET_NAME);
	}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		// The returned arrays are the shared static constants, not copies, so callers must not
		// modify them; sequence types without a case get an empty array.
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
			return new byte[0];
		}
	}

	@Override
	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
		// Maps to the same constants that getEscSequence returns for ALIGNMENT_LEFT, CENTER and
		// RIGHT.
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
		//zdedit standard priradenie riadkov a ak je 0, tak defaultna hodnota
		if(super.getCharPerRow() == 0){
			return 47;
		}else{
			return super.getCharPerRow();
		}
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
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[]{0x1D, 0x66});

			// LARGE selects value 0 and SMALL value 1 after the two-byte prefix.
			switch (fontSize) {
			case LARGE:
				baos.write(0x00);
				break;
			case SMALL:
				baos.write(0x01);
				break;
			}

			// Height and width are cast to a byte, so only the low 8 bits are sent: a height of
			// 300 becomes 44.
			baos.write(new byte[]{0x1D, 0x68, (byte) bcHeight});	//barcode height

			baos.write(new byte[]{0x1D, 0x77, (byte) bcWidth});	//barcode width

			baos.write(new byte[]{0x1D, 0x48}); //HRI char position

			// NONE, ABOVE, BELOW and BOTH become 0 to 3 in declaration order.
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

			baos.write(new byte[]{0x1D, 0x6B}); //barcode type

			// Codes below 65 are the null-terminated form, 65 and above the length-prefixed one.
			switch (barcodeType) {
			case CODE128:
				baos.write(73);
				break;
			case CODE39:
				baos.write(4);
				break;
			case CODE39x:
				baos.write(69);
				break;
			case CODE93:
				baos.write(72);
				break;
			case CODABAR:
				baos.write(6);
				break;
			case CODABARx:
				baos.write(71);
				break;
			case EAN13:
				baos.write(2);
				break;
			case EAN13x:
				baos.write(67);
				break;
			case EAN8:
				baos.write(3);
				break;
			case EANS:
				baos.write(68);
				break;
			case ITF:
				baos.write(5);
				break;
			case ITFx:
				baos.write(70);
				break;
			case UPC_A:
				baos.write(0);
				break;
			case UPC_Ax:
				baos.write(65);
				break;
			case UPC_E:
				baos.write(1);
				break;
			case UPC_Ex:
				baos.write(66);
				break;
			}

			// The content is written as bytes in the printer charset.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));

			return baos.toByteArray();
		} catch (IOException e) {
			// Every IOException from the stream is reported as the general print error, with the
			// cause kept.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write(0x71);
			// Only the low 8 bits of count are sent; data is appended directly after it.
			baos.write((byte) count);
			baos.write(data);

			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] printNvImage(int index) throws EKasaException {
		// No try block here, because ByteArrayOutputStream.write(int) declares no IOException.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte) index);
		baos.write(0x00);

		return baos.toByteArray();
	}

	@Override
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// w is the width rounded up to a multiple of 8 and h the height in 8-dot bands: width 100,
		// height 400 give w 104 and h 50.
		int w = (width + 7) / 8 * 8;
		int h = (height + 7) / 8;

		for (int firstY = 0; firstY < h; firstY += 48) {
			// Bands are sent in chunks of at most 48: h 50 gives one chunk of 48 and one of 2.
			int lengthY = (firstY + 48 < h) ? 48 : h - firstY;

			baos.write(0x1D);
			baos.write(0x2A);
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) lengthY);

			// Bytes go out column by column, each column taking lengthY bytes from consecutive
			// band rows at index (firstY + y) * w + x, so bmp must hold at least h * w bytes.
			for(int x = 0; x < w; x++) {
				for(int y = 0; y < lengthY; y++) {
			        int p = (firstY + y) * w + x;
			        baos.write(bmp[p++]);
			    }
			}
			// This trailer is written once after each chunk, not once per image.
			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(0x03);
		}
		return baos.toByteArray();
	}

	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		// Each query is paired with the value 1, matching the single response byte that
		// parsePrinterStatus reads.
		PrinterEsc[] esc = {
				new PrinterEsc(PRINTER_STATUS, 1),
				new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1),
				new PrinterEsc(PAPER_SENSOR_STATUS, 1)
		};
		return esc;
	}

	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		// No connection-check command exists for this model, so callers receive null.
		return null;
	}

	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try{
			for(PrinterEsc e : esc){
				// Each answered query is identified by comparing its command bytes with the
				// constants, and only response byte 0 is examined.
				if(Arrays.equals(e.getEsc(),PRINTER_STATUS)){
					if((e.getResponse()[0]& 8) == 8){
						status.setOnline(false);
					}else{
						status.setOnline(true);
					}
				}else if(Arrays.equals(e.getEsc(),OFFLINE_STATUS)){
					if((e.getResponse()[0]& 4) == 4){
						status.setCoverOpen(true);
					}else{
						status.setCoverOpen(false);
					}
					if((e.getResponse()[0]& 32) == 32){
						status.setEndOfPaper(true);
					}else{
						status.setEndOfPaper(false);
					}
				}else if(Arrays.equals(e.getEsc(),ERROR_STATUS)){
					if((e.getResponse()[0]& 8) == 8){
						status.setAutoCutterError(true);
					}else{
						status.setAutoCutterError(false);
					}
				}else if(Arrays.equals(e.getEsc(),PAPER_SENSOR_STATUS)){
					// Near-end is reported only when bits 4 and 8 are both set; a response of 4
					// alone leaves it false.
					if((e.getResponse()[0]& 12) == 12){
						status.setPaperNearToEnd(true);
					}else{
						status.setPaperNearToEnd(false);
					}
				}
			}
		}catch(Exception e){
			// A missing or empty response throws, and the exception is caught here. Flags set
			// earlier in the loop keep their values, the remaining queries are skipped and the
			// message is stored.
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	@Override
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Centering is switched on for the code and reset to left at the end, so following
			// text is left-aligned.
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(1); //Center alignment

			baos.write(0x1D);	//qr store data
			baos.write(0x28);
			baos.write(0x6B);
			// The length field counts the content plus the three bytes 0x31 0x50 0x30 and is sent
			// as two little-endian bytes: 20 characters give 23, sent as 0x17 0x00. For text CP852
			// can encode, each character becomes one byte, so the count matches the bytes written.
			int l = qrCode.length()+3;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			byte[] b = bBuff.putInt(l).array();
			baos.write(b, 0, 2);
			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);
			baos.write(qrCode.getBytes(charset));	//qr content

			baos.write(0x1D);	//qr error correction
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x3);
			baos.write(0x0);
			baos.write(0x31);
			baos.write(0x45);
			// V3_CLM and V5_CLM both write 0x31, and V4_CLL writes 0x30.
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

			baos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03,	//qr module size
					0x00, 0x31, 0x43, 0x06});

			baos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03,	//qr print
					0x00,0x31, 0x51, 0x30});

			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0);		//Left alignment

			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		// Each rewriter receives the output of the previous one, so changing the order changes the
		// text that later stages see.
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

	public int[] getVatTableCols(){
		// A new array is returned on each call, so callers may modify it.
		return new int[]{0, 7, 13, 13, 13, 0};
	}

	public boolean printEmptyVatTableRow(){
		return false;
	}

	@Override
	public int getCharPerRowInternalReceipt() {
		// Internal receipts use 48 characters per row, one more than the 47 used for receipts.
		return 48;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 47;
	}
}
