/*
 * Builds the raw byte commands this receipt printer driver sends: fixed control sequences looked
 * up by type, bitmap and stored-image commands, barcode and QR code commands, and status queries
 * with their decoding. Text data in barcodes and QR codes is encoded with the charset picked at
 * construction from CHARSET_NAME. Status is a two-step exchange: getPrinterStatusEsc supplies four
 * queries that each expect a one-byte reply, and parsePrinterStatus reads the filled-in replies
 * back into a PrinterStatus. rewriteEscSequence sends a text sequence through a fixed chain of
 * shared rewriters, each getting the previous one's output.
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
import sk.renbelix.ekasask.printer.utility.AbstractBmpInterface;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;

public class Universal320312BQO extends AbstractPrinterInterface{

	//~ Static fields/initializers ===========================================================================================================================================================

	public static String CHARSET_NAME = "CP852";

	/**
	 * Returned for INIT_PRN; its first three bytes equal DEFAULT_ESC_FONT_CONDENSE_ON and its last
	 * three equal DEFAULT_ESC_FONT_SLOVAK, so initializing also sets both of those states.
	 */
	private static final byte[] PRINTER_INIT = new byte[] { (byte) 0x1B , (byte) 0x21 , (byte) 0x01 , (byte) 0x1B, (byte) 0x74 , (byte) 0x12};

	/**
	 * parsePrinterStatus identifies each reply by comparing the command bytes it carries against
	 * these four arrays, so they must stay distinct from one another.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] { (byte) 0x10 , (byte) 0x04 , (byte) 0x01 };
	private static final byte[] OFFLINE_STATUS = new byte[] { (byte) 0x10 , (byte) 0x04 , (byte) 0x02 };
	private static final byte[] ERROR_STATUS = new byte[] { (byte) 0x10 , (byte) 0x04 , (byte) 0x03 };
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { (byte) 0x10 , (byte) 0x04 , (byte) 0x04 };

	/**
	 * The DEFAULT_ESC arrays are handed out as is by getEscSequence and getAlignment, so every
	 * caller shares them and none may modify them.
	 */
	private static final byte[] DEFAULT_ESC_CR = new byte[] { (byte) 0x0D};
	private static final byte[] DEFAULT_ESC_LF = new byte[] { (byte) 0x0A};
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { (byte) 0x0D , (byte) 0x0A};
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { (byte) 0x1D , (byte) 0x56 , (byte) 0x42 , (byte) 0x90 };
	/**
	 * Lets LINE_PREFIX yield zero bytes instead of falling to the default branch.
	 */
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[]{};

	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { (byte) 0x1B , (byte) 0x21 , (byte) 0x01 };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { (byte) 0x1B , (byte) 0x21 , (byte) 0x00 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { (byte) 0x1B , (byte) 0x33 , (byte) 0x08 };
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { (byte) 0x1B , (byte) 0x32};
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] {(byte) 0x1B , (byte) 0x74 , (byte) 0x12};
	/**
	 * Ends with the same three bytes as DEFAULT_ESC_FONT_SLOVAK, so text printed after the symbol
	 * is back in that state.
	 */
	private static final byte[] DEFAULT_ESC_EURO = new byte[] {(byte) 0x1B , (byte) 0x74 , (byte) 0x13 , (byte) 0xD5 , (byte) 0x1B , (byte) 0x74 , (byte) 0x12};
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] {(byte) 0x1D , (byte) 0x21 , (byte) 0x11};
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] {(byte) 0x1D , (byte) 0x21 , (byte) 0x01};
	/**
	 * Starts with the same bytes as DEFAULT_ESC_ALIGNMENT_LEFT and ends with those of
	 * DEFAULT_ESC_FONT_SLOVAK, so a reset leaves left alignment and that table selected.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] {(byte) 0x1B , (byte) 0x61 , (byte) 0x00 , (byte) 0x1B,  (byte) 0x20 , (byte) 0x00 ,(byte) 0x1B  ,(byte) 0x2D  ,(byte) 0x00  ,(byte) 0x1B  ,(byte) 0x32 ,(byte) 0x1B  ,(byte) 0x45 ,(byte) 0x00 ,(byte) 0x1B  ,(byte) 0x47  ,(byte) 0x00  ,(byte) 0x1D  ,(byte) 0x21  ,(byte) 0x01  ,(byte) 0x1D  ,(byte) 0x50  ,(byte) 0x00  ,(byte) 0x00  ,(byte) 0x1B  ,(byte) 0x25  ,(byte) 0x00  ,(byte) 0x1B  ,(byte) 0x21  ,(byte) 0x01  ,(byte) 0x1B  ,(byte) 0x32  ,(byte) 0x1B  ,(byte) 0x74  ,(byte) 0x12};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] {(byte) 0x1B , (byte) 0x61 , (byte) 0x00};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] {(byte) 0x1B , (byte) 0x61 , (byte) 0x01};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] {(byte) 0x1B , (byte) 0x61 , (byte) 0x02};
	private static final byte[] DEFAULT_ESC_SPACE = new byte[] {(byte) 0x20};

	//~ Constructors =========================================================================================================================================================================

	private Universal320312BQO() {
		super();
		// Fixed for the life of the instance; getBarcode and getQrCode encode their text with it.
		this.charset = Charset.forName(CHARSET_NAME);
	}
	/**
	 * Creates a new instance of this printer driver.
	 *
	 * @return the printer driver
	 */
	public static Universal320312BQO getInstance() {
		// Each call builds a separate driver; no instance is cached or shared.
		return new Universal320312BQO();
	}

	//~ Methods ==============================================================================================================================================================================

	@Override
	public byte[] loadRamImage(byte[] imageBytes) throws EKasaException {
		// Callers get null here, not an empty array.
		return null;
	}

	@Override
	public byte[] loadNvImage(int imageId, byte[] imageBytes) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			//FS q n d1...dk
			baos.write((byte) 0x1C);
			baos.write((byte) 0x71);
			// The cast keeps only the low 8 bits, so imageId 256 is sent as 0; imageBytes follow
			// unchanged and an IOException from writing them is wrapped in EKasaException.
			baos.write((byte) imageId);
			baos.write(imageBytes);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] printRamImage() throws EKasaException {
		return null;
	}

	@Override
	public byte[] printNvImage(int imageId) throws EKasaException {
		//FS p n m

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// No try block is needed because ByteArrayOutputStream.write(int) throws no checked
		// exception; the last byte is always 0.
		baos.write((byte) 0x1C);
		baos.write((byte) 0x70);
		baos.write((byte) imageId);
		baos.write((byte) 0x00);

		return baos.toByteArray();
	}

	@Override
	public byte[] printImage(int p, int y, byte[] imageBytes) throws EKasaException {
		// The image is sent in bands of at most 48 rows, each defined with GS * and printed with GS /

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Example: p = 100 and y = 400 give x = 104 and _y = 50.
		int x = ((p + 7) / 8) * 8;
		int _y = (y + 7) / 8;

		// With _y = 50 the bands are h = 0 with height 48 (since 48 < 50) and h = 48 with height
		// 2.
		for (int h = 0 ; h < _y ; h = h + 48) {

			int height;

			if (h + 48 < _y) {
				height = 48;
			} else {
				height = _y - h;
			}

			baos.write((byte) 0x1D); // GS
			baos.write((byte) 0x2A); // 2A

			// The header carries the byte count (p + 7) / 8 and the band height, both cast to one
			// byte, so values above 255 lose their high bits.
			baos.write((byte) ((p + 7) / 8)); // x
			baos.write((byte) height); // y

			// Bytes go out column by column: for each x1 every row of the band, read from index (h
			// + y1) * x + x1, so imageBytes must hold at least x * _y bytes or an
			// ArrayIndexOutOfBoundsException is thrown.
			for (int x1 = 0 ; x1 < x ; x1++) {
				for (int y1 = 0 ; y1 < height ; y1++) {
					int q = (h + y1) * x + x1;
					baos.write(imageBytes[q++]);
				}
			}
			// Ends each band, so the next band's GS * starts fresh.
			baos.write((byte) 0x1D); // GS
			baos.write((byte) 0x2F); // 2F
			baos.write((byte) 0x03); // 3

		}

		return baos.toByteArray();
	}

	@Override
	public int getDotsPerLine() {
		return 512;
	}

	@Override
	public boolean isQRsupport() {
		return true;
	}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE type) {
		// Unlisted types get a new empty array; a null type throws NullPointerException from the
		// switch.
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
				return new byte[0];
		}
	}

	@Override
	public byte[] getAlignment(PRINT_ALIGNMENT align) {
		// Only LEFT, CENTER and RIGHT map to a command; anything else yields an empty array.
		switch (align) {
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

		// A superclass value of 0 counts as unset and is replaced by 63, the same width as
		// getCharPerRowReceipt.
		if (super.getCharPerRow() == 0) {
			return 63;
		} else {
			return super.getCharPerRow();
		}
	}

	@Override
	public byte[] getBarcode(String code , BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition , BARCODE_FONT_SIZE fontSize, int height ,
			int width) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			//			GS f n - HRI font
			baos.write(new byte[]{(byte) 0x1D ,(byte) 0x66});

			// LARGE writes 0 and SMALL writes 1 as the HRI font byte; a null fontSize throws
			// NullPointerException.
			switch (fontSize) {
				case LARGE:
					baos.write((byte) 0x00);
					break;
				case SMALL:
					baos.write((byte) 0x01);
					break;
			}
			//			GS h n - height
			baos.write(new byte[]{(byte) 0x1D ,(byte) 0x68 , (byte) height});
			//			GS w n - width
			baos.write(new byte[]{(byte) 0x1D ,(byte) 0x77 , (byte) width});
			//			GS H n - HRI position
			baos.write(new byte[]{(byte) 0x1D, (byte) 0x48});

			// NONE, ABOVE, BELOW and BOTH become 0 to 3 in that order.
			switch (textPosition) {
				case NONE:
					baos.write((byte) 0x00);
					break;
				case ABOVE:
					baos.write((byte) 0x01);
					break;
				case BELOW:
					baos.write((byte) 0x02);
					break;
				case BOTH:
					baos.write((byte) 0x03);
					break;
			}
			//			GS k m - print barcode
			baos.write(new byte[]{(byte) 0x1D ,(byte) 0x6B});
			// The first seven types use codes 0 to 6 and the rest use 0x41 to 0x49, so the
			// symbology byte depends only on barcodeType.
			switch (barcodeType) {
				case UPC_A:
					baos.write((byte) 0x00);
					break;
				case UPC_E:
					baos.write((byte) 0x01);
					break;
				case EAN13:
					baos.write((byte) 0x02);
					break;
				case EAN8:
					baos.write((byte) 0x03);
					break;
				case CODE39:
					baos.write((byte) 0x04);
					break;
				case ITF:
					baos.write((byte) 0x05);
					break;
				case CODABAR:
					baos.write((byte) 0x06);
					break;
				case UPC_Ax:
					baos.write((byte) 0x41);
					break;
				case UPC_Ex:
					baos.write((byte) 0x42);
					break;
				case EAN13x:
					baos.write((byte) 0x43);
					break;
				case EANS:
					baos.write((byte) 0x44);
					break;
				case CODE39x:
					baos.write((byte) 0x45);
					break;
				case ITFx:
					baos.write((byte) 0x46);
					break;
				case CODABARx:
					baos.write((byte) 0x47);
					break;
				case CODE93:
					baos.write((byte) 0x48);
					break;
				case CODE128:
					baos.write((byte) 0x49);
					break;
			}
			// The text is encoded with the driver charset, then writeBarcodeData receives the type
			// and bytes after the GS k prefix.
			writeBarcodeData(baos, barcodeType, code.getBytes(charset));
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] getQrCode(String code , QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			//			ESC a n - center alignment
			baos.write((byte) 0x1B);
			baos.write((byte) 0x61);
			baos.write((byte) 0x01);

			//			[GS ( k pL pH cn fn m d1...dk]     Store data in the symbol storage area
			baos.write((byte) 0x1D);
			baos.write((byte) 0x28);
			baos.write((byte) 0x6B);

			// The 3 counts the three bytes 0x31 0x50 0x30 that precede the data; e.g. a
			// 100-character code gives 103.
			int l = code.length() + 3;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			// Only the two low bytes of the little-endian int are written as pL pH: 103 becomes
			// 0x67 0x00 and 303 becomes 0x2F 0x01.
			baos.write(bBuff.putInt(l).array(), 0 , 2);

			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);
			// The length was taken from code.length(), so it matches the byte count only when each
			// character encodes to one byte.
			baos.write(code.getBytes(charset));
			//			[GS ( k pL pH cn fn m]     Select error correction level
			baos.write((byte) 0x1D);
			baos.write((byte) 0x28);
			baos.write((byte) 0x6B);
			baos.write(0x03);
			baos.write(0x00);
			baos.write(0x31);
			baos.write(0x45);
			// V3_CLM and V5_CLM both write 0x31 and V4_CLL writes 0x30.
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

			// [GS ( k pL pH cn fn n]     Select the module size
			baos.write(new byte[]{(byte) 0x1D ,(byte) 0x28 ,(byte) 0x6B ,(byte) 0x03 , (byte) 0x00 , (byte) 0x31 , (byte) 0x43 ,(byte) 0x06});

			//			[GS ( k pL pH cn fn m]     Print the symbol data in the symbol storage area
			baos.write(new byte[]{(byte) 0x1D , (byte) 0x28 , (byte) 0x6B , (byte) 0x03 , (byte) 0x00 , (byte) 0x31 , (byte) 0x51 , (byte) 0x30});

			// Reset alignment
			baos.write((byte) 0x1B);
			// Alignment ends as left whatever it was before the call.
			baos.write((byte) 0x61);
			baos.write((byte) 0x00);

			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc[] esc = new PrinterEsc[4];
		// Each query expects a one-byte reply, which parsePrinterStatus reads at index 0.
		esc[0] = new PrinterEsc(PRINTER_STATUS, 1);
		esc[1] = new PrinterEsc(OFFLINE_STATUS, 1);
		esc[2] = new PrinterEsc(ERROR_STATUS, 1);
		esc[3] = new PrinterEsc(PAPER_SENSOR_STATUS, 1);

		return esc;
	}

	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}

	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] escList) {
		PrinterStatus status = new PrinterStatus();
		try {
			// Replies are matched by content, so the order of escList does not matter and unknown
			// commands are ignored.
			for (PrinterEsc esc:escList) {
				if (Arrays.equals(esc.getEsc() , PRINTER_STATUS)) {
					// Bit 0x08 set means offline; e.g. reply 0x16 has it clear, so online is true.
					if ((esc.getResponse()[0] & 0x08) == 0x08) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else if (Arrays.equals(esc.getEsc() , OFFLINE_STATUS)) {
					// One reply sets two flags: 0x04 for cover open and 0x20 for end of paper.
					if ((esc.getResponse()[0] & 0x04) == 0x04) {
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}
					if ((esc.getResponse()[0] & 0x20) == 0x20) {
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}
				} else if (Arrays.equals(esc.getEsc() , ERROR_STATUS)) {
					if ((esc.getResponse()[0] & 0x08) == 0x08) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else if (Arrays.equals(esc.getEsc() , PAPER_SENSOR_STATUS)) {
					// Both bits of 0x0C must be set; a reply of 0x04 alone gives paperNearToEnd
					// false.
					if ((esc.getResponse()[0] & 0x0C) == 0x0C) {
						status.setPaperNearToEnd(true);
					} else {
						status.setPaperNearToEnd(false);
					}
				}
			}
		} catch (Exception e) {
			// A null escList, null or empty reply or other exception stops parsing; flags set
			// before it stay set and the message is stored.
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	@Override
	public String rewriteEscSequence(String sequence, boolean rewriteCommands , boolean isTextAnnouncement) {
		// Each rewriter takes the output of the previous one, so reordering these lines can change
		// the result when their patterns overlap.
		sequence = UniversalRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_CR.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_CUTTER.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_DOUBLE_STRIKE.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_DOUBLE_WIDTH.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_EMPHASIZED.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_LF.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_REVERSE.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_ROTATE.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_LOGO.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_SHUFFLE.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_UNDERLINE.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_UPSIDE_DOWN.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_EURO.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence =  UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence =  UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence =  UniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence =  UniversalRewriter.REWRITER_QR_SIZE.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence =  UniversalRewriter.REWRITER_QR_PRINT.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_QR_DATA.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_ALIGNMENT.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence = UniversalRewriter.REWRITER_PRESENT.rewrite(sequence, getCharset() , rewriteCommands , this);
		sequence =  UniversalRewriter.REWRITER_EJECTOR.rewrite(sequence, getCharset() , rewriteCommands , this);
		// Uses the charset field directly, while the others call getCharset().
		sequence =  UniversalRewriter.REWRITER_LEFT_MARGIN.rewrite(sequence, this.charset , rewriteCommands , this);

		return sequence;
	}

	@Override
	public boolean isBaseFont() {
		return false;
	}

	@Override
	public BmpPrinter getEmailPrinter() {
		return AbstractBmpInterface.getInstance(this);
	}

	@Override
	public int[] getVatTableCols() {
		// Six column widths that add up to 62.
		return new int[]{0, 8 , 18 , 18 ,18, 0};
	}

	@Override
	public boolean printEmptyVatTableRow() {
		return false;
	}

	@Override
	public int getCharPerRowInternalReceipt() {
		// Internal receipts use 64 characters per row, one more than getCharPerRowReceipt.
		return 64;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 63;
	}
}
