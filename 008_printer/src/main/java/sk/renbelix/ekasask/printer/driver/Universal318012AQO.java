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
 * Třída reprezentuje tiskárnu UNIVERSAL 318012AQO.
 */
public class Universal318012AQO extends AbstractPrinterInterface {

	public static String CHARSET_NAME = "CP852";

	private static final byte[] PRINTER_INIT = new byte[] { '\u001B', '!', '\0', '\u001B', 't', '\u0012' };

	/*
	 * ESC SEQ 16 04 01 Transmit printer status. Return value is 1 byte. b3: Online/offline status (0: Online, 1: Offline)
	 */
	private static final byte[] PRINTER_STATUS = new byte[] { '\u0010', '\u0004', '\u0001' };

	/*
	 * ESC SEQ 16 04 02 Transmit offline status. Return value is 1 byte. b2: Cover (0: Close, 1: Open), b5: End of paper (0: No, 1: Yes)
	 */
	private static final byte[] OFFLINE_STATUS = new byte[] { '\u0010', '\u0004', '\u0002' };

	/*
	 * ESC SEQ 16 04 03 Transmit error status. Return value is 1 byte. b3: Cutter error (0: No error, 1: Error)
	 */
	private static final byte[] ERROR_STATUS = new byte[] { '\u0010', '\u0004', '\u0003' };

	/*
	 * ESC SEQ 16 04 04 Transmit paper sensor status. Return value is 1 byte. b2-b3 both set are treated as paper near end.
	 */
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] { '\u0010', '\u0004', '\u0004' };

	private static final byte[] DEFAULT_ESC_CR = new byte[] { 13 };
	private static final byte[] DEFAULT_ESC_LF = new byte[] { 10 };
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 13, 10 };
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 29, 86, 66, -112 };
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[0];
	private static final byte DEFAULT_ESC_FONT_CONDENSE_ON[] = new byte[] { 27, 33, 1 };
	private static final byte DEFAULT_ESC_FONT_CONDENSE_OFF[] = new byte[] { 27, 33, 0 };
	private static final byte DEFAULT_ESC_LINE_CONDENSE_ON[] = new byte[] { 27, 51, 8 };
	private static final byte DEFAULT_ESC_LINE_CONDENSE_OFF[] = new byte[] { 27, 50 };
	private static final byte DEFAULT_ESC_FONT_SLOVAK[] = new byte[] { 27, 116, 18 };
	private static final byte DEFAULT_ESC_EURO[] = new byte[] { 27, 116, 19, -43, 27, 116, 18 };

	private static final byte DEFAULT_ESC_DOUBLE_CHAR_ON[] = new byte[] { 29, 33, 16 };
	private static final byte DEFAULT_ESC_DOUBLE_CHAR_OFF[] = new byte[] { 29, 33, 0 };
	private static final byte DEFAULT_ESC_DEFAULT[] = new byte[] { 27, 97, 0, 27, 32, 0, 27, 45, 0, 27, 50,
			27, 69, 0, 27, 71, 0, 29, 80, 0, 0, 27, 37, 0, 27, 33, 0, 27, 50, 27, 116, 18 };

	private static final byte DEFAULT_ESC_ALIGNMENT_LEFT[] = new byte[] { 27, 97, 0 };
	private static final byte DEFAULT_ESC_ALIGNMENT_CENTER[] = new byte[] { 27, 97, 1 };
	private static final byte DEFAULT_ESC_ALIGNMENT_RIGHT[] = new byte[] { 27, 97, 2 };

	private static final byte DEFAULT_ESC_SPACE[] = new byte[] { 32 };
	
	private Universal318012AQO() {
		this.charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Vrátí novou instanci tiskárny UNIVERSAL 318012AQO.
	 * 
	 * @return
	 */
	public static Universal318012AQO getInstance() {
		return new Universal318012AQO();
	}

	/**
	 * Vrátí ESC posloupnost pro specifikovaný příkaz. Vrací odpovídající ESC posloupnosti požadované tiskárny UNIVERSAL 318012AQO.
	 * 
	 * @param sequenceType
	 * @return
	 */
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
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
	
	/**
	 * Vrátí ESC posloupnost pro zarovnání.
	 * 
	 * @param alignment
	 * @return
	 */
	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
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

	/**
	 * Vrátí počet tisknutelných znaků na jeden řádek podmínky zvoleného fontu zvolené tiskárny.
	 * 
	 * @return
	 */
	@Override
	public int getCharPerRow() {
		if (super.getCharPerRow() == 0) {
			return 41;
		} else {
			return super.getCharPerRow();
		}
	}
	
	/**
	 * Metoda vrací <code>true</code>, pokud jsou pro konkrétní tiskárnu povoleny operace s QR kódy, v opačném případě <code>false</code>.
	 */
	public boolean isQRsupport() {
		return true;
	}

	public int getDotsPerLine() {
		return 512;
	}

	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth)
			throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			baos.write(new byte[] { (byte) 29, (byte) 102 });

			switch (fontSize) {
			case LARGE:
				baos.write((byte) 0);
				break;
			case SMALL:
				baos.write((byte) 1);
				break;
			default:
				break;
			}

			baos.write(new byte[] { (byte) 29, (byte) 104, (byte) bcHeight });

			baos.write(new byte[] { (byte) 29, (byte) 119, (byte) bcWidth });

			baos.write(new byte[] { (byte) 29, (byte) 72 });

			switch (textPosition) {
			case NONE:
				baos.write((byte) 0);
				break;
			case ABOVE:
				baos.write((byte) 1);
				break;
			case BELOW:
				baos.write((byte) 2);
				break;
			case BOTH:
				baos.write((byte) 3);
				break;
			default:
				break;
			}

			baos.write(new byte[] { (byte) 29, (byte) 107 });

			switch (barcodeType) {
			case UPC_A:
				baos.write((byte) 0);
				break;
			case UPC_E:
				baos.write((byte) 1);
				break;
			case EAN13:
				baos.write((byte) 2);
				break;
			case EAN8:
				baos.write((byte) 3);
				break;
			case CODE39:
				baos.write((byte) 4);
				break;
			case ITF:
				baos.write((byte) 5);
				break;
			case CODABAR:
				baos.write((byte) 6);
				break;
			case UPC_Ax:
				baos.write((byte) 65);
				break;
			case UPC_Ex:
				baos.write((byte) 66);
				break;
			case EAN13x:
				baos.write((byte) 67);
				break;
			case EANS:
				baos.write((byte) 68);
				break;
			case CODE39x:
				baos.write((byte) 69);
				break;
			case ITFx:
				baos.write((byte) 70);
				break;
			case CODABARx:
				baos.write((byte) 71);
				break;
			case CODE93:
				baos.write((byte) 72);
				break;
			case CODE128:
				baos.write((byte) 73);
				break;
			default:
				break;
			}
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));

			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write((byte) 28);
			baos.write((byte) 113);
			baos.write((byte) count);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}

	}

	public byte[] printNvImage(int index) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write((byte) 28);
		baos.write((byte) 112);
		baos.write((byte) index);
		baos.write((byte) 0);
		return baos.toByteArray();
	}

	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int w = ((width + 7) / 8) * 8;
		int h = ((height + 7) / 8);
		int MX = 48;

		for (int firstY = 0; firstY < h; firstY += MX) {
			int lengthY = firstY + MX < h ? MX : h - firstY;

			baos.write(0x1D);
			baos.write(0x2A);
			baos.write((byte) ((width + 7) / 8));
			baos.write((byte) lengthY);

			for (int x = 0; x < w; x++) {
				for (int y = 0; y < lengthY; y++) {
					int p = (firstY + y) * w + x;
					baos.write(bmp[p++]);
				}
			}

			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(3);
		}
		return baos.toByteArray();
	}

	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc[] esc = { new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1), new PrinterEsc(ERROR_STATUS, 1),
				new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
		return esc;
	}

	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}

	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		PrinterStatus status = new PrinterStatus();
		try {
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
					if ((e.getResponse()[0] & 8) == 8) {
						status.setOnline(false);
					} else {
						status.setOnline(true);
					}
				} else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
					if ((e.getResponse()[0] & 4) == 4) {
						status.setCoverOpen(true);
					} else {
						status.setCoverOpen(false);
					}
					if ((e.getResponse()[0] & 32) == 32) {
						status.setEndOfPaper(true);
					} else {
						status.setEndOfPaper(false);
					}
				} else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
					if ((e.getResponse()[0] & 8) == 8) {
						status.setAutoCutterError(true);
					} else {
						status.setAutoCutterError(false);
					}
				} else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
					if ((e.getResponse()[0] & 12) == 12) {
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

	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1b);
			baos.write(0x61);
			baos.write(0x01);
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			int l = qrCode.length() + 3;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			baos.write(bBuff.putInt(l).array(), 0, 2);
			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);
			baos.write(qrCode.getBytes(charset));
			// Correction level
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x03);
			baos.write(0x00);
			baos.write(0x31);
			baos.write(0x45);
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
			default:
				break;
			}
			// Module size
			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06 });
			// Qr print
			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 });
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0x00);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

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

	public int[] getVatTableCols() {
		return new int[] { 0, 6, 11, 11, 12, 0 };
	}

	public boolean printEmptyVatTableRow() {
		return false;
	}

	@Override
	public int getCharPerRowInternalReceipt() {
		return 42;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 41;
	}
}
