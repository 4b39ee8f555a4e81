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

public class Universal320312AO extends AbstractPrinterInterface{

	private Universal320312AO() {
		// Every byte encoding of text in this driver depends on this charset, and forName throws
		// if CP852 is not available.
		charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * The field is public and not final, and it is only read in the constructor, so changing it
	 * affects only instances created afterwards.
	 */
	public static String CHARSET_NAME = "CP852";
	/*
	 * Tlacove prikazy
	 */
	// Nastavenie printera, volat vzdy pri inicializacii
	private static final byte[] PRINTER_INIT = new byte[] { 0x1B, 0x21, 0x00,
			0x1B, 0x74, 0x12 };

	/**
	 * Getting an instance of driver
	 *
	 * @return an instance of the Universal320312AO driver
	 */
	public static Universal320312AO getInstance() {
		return new Universal320312AO();
	}

	/*
	 * Statusove prikazy
	 */

	// Ziskanie informacie o stave tlaciarne
	private static final byte[] PRINTER_STATUS = new byte[] { 0x10, 0x04, 0x01 };

	// Ziskanie informacie o stave offline
	private static final byte[] OFFLINE_STATUS = new byte[] { 0x10, 0x04, 0x02 };

	// Ziskanie informacie o stave chyby tlacarne
	private static final byte[] ERROR_STATUS = new byte[] { 0x10, 0x04, 0x03 };

	// Ziskanie informacie o stave senzoru papiera
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 0x10, 0x04,
			0x04 };

	/**
	 * Vracia ESC prikazy (escape sequence) pre danu tlaciaren alebo prazne pole
	 * ak sa dany prikaz nepodporuje
	 * 
	 * @param type
	 *            - typ prikazu ktory potrebujeme prekonvertovat do ESC prikazu
	 *            podporovanolo tlaciarnov
	 * @return ESC sequence
	 */
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE type) {
		switch (type) {
		case INIT_PRN:
			// The INIT and FONT_SLOVAK commands both select code table 0x12, which pairs with the
			// CP852 charset used for encoding text.
			return PRINTER_INIT; // Nastavenie tlaciarne, vykonat pri inicializacii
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
			break;
		}

		// An empty array means the command is not supported, so callers can write the result
		// without first checking for null.
		return new byte[0];
	}
	
	/**
	 * Returning alignment command for the printer
	 * 
	 * @param alignment - requested alignment
	 * @return the alignment command or an empty array if not supported
	 */
	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
		switch(alignment) {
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

	/**
	 * Reading number of chars per row for printing printed receipt
	 */
	@Override
	public int getCharPerRow() {
		// A configured width of 0 means no value was set, so the method falls back to 47
		// characters, the same as getCharPerRowReceipt.
		if (super.getCharPerRow() == 0)
			return 47;
		else
			return super.getCharPerRow();
	}
	
	/**
	 * Reading number of chars per row for printer internal receipt
	 * 
	 * @return number of chars per row
	 */
	@Override
	public int getCharPerRowInternalReceipt() {
		return 48;
	}
	
	/**
	 * Reading number of chars per row for printer receipt
	 * 
	 * @return number of chars per row
	 */
	@Override
	public int getCharPerRowReceipt() {
		return 47;
	}

	public boolean isQRsupport() {
		return false;
	}

	public int getDotsPerLine() {
		return 512;
	}

	/**
	 * Getting the barcode
	 * 
	 * @param codeString - the data to be encoded in the barcode
	 * @param barcodeType - type of the barcode to generate
	 * @param barcodeTextPosition - position of the barcode text
	 * @param fontSize - Font size of barcode text
	 * @param height - Height of the barcode
	 * @param width - Width of the barcode
	 * 
	 * @return the generic barcode bytes
	 * @throws EKasaException
	 */
	 public byte[] getBarcode(String codeString, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION barcodeTextPosition, 
			 BARCODE_FONT_SIZE fontSize, int height, int width) throws EKasaException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// Generate font size
			out.write(new byte[] { 0x1D, 0x66});
			// Any other font size enum value writes nothing after GS f, which leaves the command
			// incomplete and shifts the bytes that follow.
			switch (fontSize) {
			case LARGE:
				out.write(0);
				break;
			case SMALL:
				out.write(1);
				break;
			}

			// Generate height
			out.write(new byte[] { 0x1D, 0x68, (byte) height });

			// Generate width
			out.write(new byte[] { 0x1D, 0x77, (byte) width });

			// Generate text position
			out.write(new byte[] { 0x1D, 0x48 });
			// As with the font size, an unmatched position writes no parameter byte after GS H.
			switch (barcodeTextPosition) {
			case NONE:
				out.write(0);
				break;
			case ABOVE:
				out.write(1);
				break;
			case BELOW:
				out.write(2);
				break;
			case BOTH:
				out.write(3);
				break;
			}

			// Generate barcode type
			out.write(new byte[] { 0x1D, 0x6B });
			// Values 0..6 select NUL-terminated types, values 65..73 length-prefixed ones.
			switch (barcodeType) {
			case UPC_A:
				out.write(0);
				break;
			case UPC_E:
				out.write(1);
				break;
			case EAN13:
				out.write(2);
				break;
			case EAN8:
				out.write(3);
				break;
			case CODE39:
				out.write(4);
				break;
			case ITF:
				out.write(5);
				break;
			case CODABAR:
				out.write(6);
				break;
			case UPC_Ax:
				out.write(65);
				break;
			case UPC_Ex:
				out.write(66);
				break;
			case EAN13x:
				out.write(67);
				break;
			case EANS:
				out.write(68);
				break;
			case CODE39x:
				out.write(69);
				break;
			case ITFx:
				out.write(70);
				break;
			case CODABARx:
				out.write(71);
				break;
			case CODE93:
				out.write(72);
				break;
			case CODE128:
				out.write(73);
				break;
			}

			// Print the data to the buffer
			writeBarcodeData(out, barcodeType, codeString.getBytes(charset));

			// Get the data and the return them
			return out.toByteArray();

		} catch (IOException e) {
			// Error code 13 is used by every encoding failure in this driver.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Loading an image into the printer NV memory
	 */
	public byte[] loadNvImage(int logoIndex, byte[] bmpData) throws EKasaException{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// Generate bytes
			out.write(0x1C);
			// The image bytes follow right after the index byte, so bmpData must already be in the
			// form the printer expects for NV storage.
			out.write(0x71);

			// Generate bytes
			out.write((byte)logoIndex);

			// Print the data to the buffer
			out.write(bmpData);

			// Get the data and the return them
			return out.toByteArray();

		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Printing an image stored in the printer NV memory
	 */
	public byte[] printNvImage(int logoIndex) throws EKasaException{
		// No try block is needed here, since single-byte writes to a ByteArrayOutputStream do not
		// throw IOException.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Generate bytes
		out.write(0x1C);
		out.write(0x70);
		// Only the low byte of logoIndex is sent.
		out.write((byte)logoIndex);
		out.write(0x00);

		// Get the data and the return them
		return out.toByteArray();
	}

	/**
	 * Prints the bitmap in chunks of up to 48 bands each. Every chunk is defined with GS * and
	 * then printed with GS /. No IOException can occur, because only the single-byte
	 * ByteArrayOutputStream.write is used.
	 */
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		// Width is rounded up to a whole number of bytes, so each row of the bitmap is w bytes;
		// for example, a width of 160 gives w = 160 and a width of 161 gives w = 168.
		int w = ((width + 7) / 8) * 8;
		// The height is counted in 8-dot bands: 160 rows give h = 20, and 161 rows give h = 21.
		int h = (height + 7) / 8;

		int MAXY = 48;
		int MAXX = w;
		// The x-block count is sent as a single byte, so widths above 2040 dots wrap when cast.
		int MAXXBLOCK = (width + 7) / 8;


		int y = 0;
		while (y < h) {
			// Each GS * chunk holds at most MAXY bands, and the last chunk takes whatever remains.
			// With h = 20 there is a single chunk of yLength 20.
			int yLength = y + MAXY < h ? MAXY : h - y;
			buffer.write(0x1d);
			buffer.write('*');
			// The cast keeps only the low byte of the counts, so the caller must keep them within
			// 0..255.
			buffer.write((byte) MAXXBLOCK);
			buffer.write((byte) yLength);

			for (int x = 0; x < MAXX; x++) {
				for (int yy = 0; yy < yLength; yy++) {
					// The index assumes bmp holds at least w * h bytes. A shorter array throws
					// ArrayIndexOutOfBoundsException, and nothing here catches it.
					int p = x + (y + yy) * w;

					buffer.write(bmp[p]);
				}
			}

			// GS / 3 prints the chunk that was just defined. It must follow the data of each chunk
			// before the next GS * overwrites it.
			buffer.write(0x1d);
			buffer.write('/');
			buffer.write(0x03);

			y = y + yLength;
		}

		return buffer.toByteArray();
	}

	/**
	 * Returns array of statuses for the current printer
	 * The array is filled with pairs of the status code and number of bytes
	 * expected from printer. 
	 * The getPrinterStatusEsc() returns the array for checking statuses only. 
	 */
	public PrinterEsc[] getPrinterStatusEsc() {
		return new PrinterEsc[] { 
				new PrinterEsc(PRINTER_STATUS, 1),
				new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1),
				new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
	}

	/**
	 * This driver has no separate connection status command,
	 * the connection is checked by the status commands.
	 */
	public PrinterEsc getPrinterConnectionStatus() {
		// Callers must handle null, because no dedicated connection command is returned.
		return null;
	}

	/**
	 * Parses the PrinterStatuses from buffer of bytes read from printer 
	 * 
	 * @param printerEscs - status commands with the printer responses
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] printerEscs) {

		PrinterStatus status = new PrinterStatus();

		try {
			// Entries that match none of the status commands are ignored. The same command given
			// twice overwrites the earlier result.
			for (PrinterEsc printerEsc : printerEscs) {
				if (Arrays.equals(printerEsc.getEsc(), PRINTER_STATUS)) {
					// Bit 0x08 of the DLE EOT 1 reply is read as offline. A missing or empty
					// response lands in the catch block below instead of changing the flag.
					if ((printerEsc.getResponse()[0] & 0x08) == 0x08) {
						status.setOnline(false);
					} 
					else {
						status.setOnline(true);
					}
				}
				else if (Arrays.equals(printerEsc.getEsc(), OFFLINE_STATUS)) {
					if ((printerEsc.getResponse()[0] & 0x04) == 0x04) {
						status.setCoverOpen(true);
					} 
					else {
						status.setCoverOpen(false);
					}
					
					if ((printerEsc.getResponse()[0] & 0x20) == 0x20) {
						status.setEndOfPaper(true);
					} 
					else {
						status.setEndOfPaper(false);
					}
				}
				else if (Arrays.equals(printerEsc.getEsc(), ERROR_STATUS)) {
					if ((printerEsc.getResponse()[0] & 0x08) == 0x08) {
						status.setAutoCutterError(true);
					} 
					else {
						status.setAutoCutterError(false);
					}
				}
				else if (Arrays.equals(printerEsc.getEsc(), PAPER_SENSOR_STATUS)) {
					// Both bits of mask 0x0C must be set before the paper is reported as near its
					// end.
					if ((printerEsc.getResponse()[0] & 0x0C) == 0x0C) {
						status.setPaperNearToEnd(true);
					} 
					else {
						status.setPaperNearToEnd(false);
					}
				}
			}

		} catch (Exception e) {
			status.setPrinterResponseError(e.getMessage());
		}

		return status;
	}

	/*
	 * Nastavenia printera
	 */

	// Carriage return
	private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0D };

	// Line feed
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0A };

	// Carriage return + line feed
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0D, 0x0A };

	// Orezom na delicku pasky
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x1D, (byte) 0x56, 0x42, (byte) 0x90 };

	// Header pre jednotlive radky
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};
	
	// ESC prikaz pre zapnutie maleho fontu
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1B, 0x21, 0x01 };

	// ESC prikaz pre vypnutie maleho fontu
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1B, 0x21, 0x00 };

	// ESC prikaz pre zhustene riadkovanie
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1B, 0x33, 0x08 };

	// ESC prikaz pre standardne riadkovanie
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1B, 0x32 };

	// ESC prikaz pre nastavenie slovenskej sady
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1B, 0x74, 0x12 };

	// ESC prikaz pre zapnutie znaku euro
	private static final byte[] DEFAULT_ESC_EURO = new byte[] { 0x1B, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74, 0x12 };

	// Dvojita sirka znakov
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1D, 0x21, 0x10 };

	// Sirka 1 znaku pre normalny text
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1D, 0x21, 0x00 };

	// Pre resetovanie nastaveni 
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 0x1B, 0x61, 0x00,			//Alignment LEFT
			0x1B, 0x20, 0x00, 								//Character spacing 0
			0x1B, 0x2D, 0x00,								//Underline OFF
			0x1B, 0x32, 	 								//Linespacing by font 
			0x1B, 0x45, 0x00, 								//Bold/Emphasized OFF
			0x1B, 0x47, 0x00,								//Double strike OFF
			0x1D, 0x50, 0x00, 0x00,							//Horizontal/vertical motion unit default
			0x1B, 0x25, 0x00,								//Disabling User Defined Character Mode
			0x1B, 0x21, 0x00,								//Print mode reset
			0x1B, 0x32,										//Linespacing by font 
			0x1B, 0x74, 0x12								//Set language code  
		};

	// Zarovnanie
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] {0x1B, 0x61, 0x00 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] {0x1B, 0x61, 0x01 };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] {0x1B, 0x61, 0x02 };

	// Medzera 
	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };
	
	// QR code size
	private static final int QR_CODE_SIZE = 160;
	
	/**
	 * Printing the generic QR Code into a bytes
	 * 
	 * @param qrCode the qrCode to be printed
	 * @param qrCodeType the correction level of the QR Code 
	 * 
	 * @return the generic qrCode data
	 * 
	 * @throws EKasaException if there is an error parsing the qr code to be printed
	 */
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// QR code image size
			int size = QR_CODE_SIZE;
			// Print the QR code into the buffer
			byte[] bmp = QRCode.generateQRCodeImage(qrCode, size, size, qrCodeType);
			// Set the center alignment for the QR code
			buffer.write(getAlignment(PRINT_ALIGNMENT.CENTER));
			// Get QR code as an image data
			buffer.write(printImage(size, size, bmp));
			// Set the alignment back to default
			buffer.write(getAlignment(PRINT_ALIGNMENT.LEFT));
			// Return buffer with transfromed QR code data
			return buffer.toByteArray();
		} catch (EKasaException e) {
			// This is rethrown unchanged so that the existing error code is kept rather than being
			// wrapped as 13.
			throw e;
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		} catch (WriterException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Rewriting the generic commands into a specific printer commands
	 * 
	 * @param data - text with generic commands
	 * @param isPrintable - whether the text is going to be printed
	 * @param announcement - not used by this driver
	 * 
	 * @return rewrited generic commands into specific driver data
	 */
	public String rewriteEscSequence(String data, boolean isPrintable, boolean announcement) {

		// Upravujeme podla moznosti aj znaky
		data = UniversalRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_CR.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_CUTTER.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_DOUBLE_STRIKE.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_DOUBLE_WIDTH.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_EMPHASIZED.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_LF.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_REVERSE.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_ROTATE.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_LOGO.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_SHUFFLE.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_UNDERLINE.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_UPSIDE_DOWN.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_EURO.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_ALIGNMENT.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_QR_SIZE.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_QR_PRINT.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_QR_DATA.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(data, getCharset(), isPrintable, this);
		data = UniversalRewriter.REWRITE_DISP.rewrite(data, getCharset(), isPrintable, this);

		return data;
	}

	/**
	 * Setting the VAT table for the specific printer type
	 * 
	 * @return widths of the VAT table columns
	 */
	public int[] getVatTableCols() {
		int[] cols = new int[6];
		// Columns 0 and 5 have zero width. The middle widths add up to 7 + 13 * 3 = 46, which fits
		// within the 47-character receipt row.
		cols[0] = 0;
		cols[1] = 7;
		cols[2] = 13;
		cols[3] = 13;
		cols[4] = 13;
		cols[5] = 0;
		return cols;
	}

	/**
	 * When this returns false, the VAT table rows that are empty are not printed.
	 */
	public boolean printEmptyVatTableRow() {
		return false;
	}
}
