/*
 * Produces the raw command bytes a receipt printer needs for text printed in the CP852 charset. It
 * covers fixed control sequences looked up by enum, barcode and stored-image commands, raster
 * images and QR codes drawn as images, and status queries whose replies are decoded into a
 * PrinterStatus. getInstance sets the inherited charset, which barcode encoding and the rewriters
 * read through getCharset. getPrinterStatusEsc builds the request list; once replies are attached,
 * parsePrinterStatus matches each entry back by its request bytes. rewriteEscSequence passes text
 * through a fixed chain of rewriters in turn.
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
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.utils.QRCode;

public class SRP350 extends AbstractPrinter {

	/**
	 * Not final, and read only in the constructor, so changing it affects only instances created
	 * afterwards.
	 */
	public static String CHARSET_NAME = "CP852";
	
	private SRP350() {
		charset = Charset.forName(CHARSET_NAME);
	}
	
	/**
	 * Each call builds a new object with its own charset field; no instance is shared.
	 */
	public static SRP350 getInstance() {
		return new SRP350();
	}
	
	/**
	 * Empty, so asking for INIT_PRN yields zero bytes; LINE_PREFIX_SEQUENCE below behaves the same
	 * way.
	 */
	private final static byte[] INIT_PRN_SEQUENCE = {};
	/**
	 * The four status requests share the prefix 0x10 0x04 and differ only in the last byte.
	 * parsePrinterStatus tells replies apart by comparing whole arrays, so these must stay
	 * distinct.
	 */
	private final static byte[] STATUS_ONLINE_REQUEST = {0x10, 0x04, 0x01};
	private final static byte[] STATUS_COVER_REQUEST = {0x10, 0x04, 0x02};
	private final static byte[] STATUS_AUTO_CUTTER_REQUEST = {0x10, 0x04, 0x03};
	private final static byte[] STATUS_PAPER_NEAR_END_REQUEST = {0x10, 0x04, 0x04};
	private final static byte[] CR_SEQUENCE = {(byte) 0x0d};
	private final static byte[] LF_SEQUENCE = {(byte) 0x0a};
	private final static byte[] CRLF_SEQUENCE = {(byte) 0x0d, (byte) 0x0a};
	private final static byte[] OREZ_SEQUENCE = {(byte) 0x1d, (byte) 0x56, (byte) 0x42, (byte) 0x90};
	private final static byte[] LINE_PREFIX_SEQUENCE = {};
	private final static byte[] FONT_CONDENSE_ON_SEQUENCE = {0x1b, 0x21, 0x01};
	private final static byte[] FONT_CONDENSE_OFF_SEQUENCE = {0x1b, 0x21, 0x00};
	private final static byte[] LINE_CONDENSE_ON_SEQUENCE = {0x1b, 0x33, 0x08};
	private final static byte[] LINE_CONDENSE_OFF_SEQUENCE = {0x1b, 0x32};
	private final static byte[] FONT_SLOVAK_SEQUENCE = {0x1b, 0x74, (byte) 255};
	/**
	 * Ends with the same three bytes as FONT_SLOVAK_SEQUENCE, so text after the euro sign goes
	 * back to the table that sequence selects.
	 */
	private final static byte[] EURO_SEQUENCE = {0x1b, 0x74, 0x13, (byte) 213, 0x1b, 0x74, (byte) 255};
	private final static byte[] DOUBLE_CHAR_ON_SEQUENCE = {0x1d, 0x21, 0x10};
	private final static byte[] DOUBLE_CHAR_OFF_SEQUENCE = {0x1d, 0x21, 0x00};
	/**
	 * Also ends with the FONT_SLOVAK_SEQUENCE bytes, so a reset leaves that table active.
	 */
	private final static byte[] DEFAULT_SEQUENCE = {0x1b, 0x61, 0x00, 0x1b, 0x20, 0x00, 0x1b, 0x2d, 0x00, 0x1b, 0x32, 0x1b, 0x45, 0x00, 0x1b, 0x47, 0x00, 0x1d, 0x21, 0x00, 0x1d, 0x50, 0x00, 0x00, 0x1b, 0x25, 0x00, 0x1b, 0x21, 0x00, 0x1b, 0x32, 0x1b, 0x74, (byte) 255};
	private final static byte[] ALIGNMENT_LEFT_SEQUENCE = {0x1b, 0x61, 0x00};
	private final static byte[] ALIGNMENT_CENTER_SEQUENCE = {0x1b, 0x61, 0x01};
	private final static byte[] ALIGNMENT_RIGHT_SEQUENCE = {0x1b, 0x61, 0x02};	
	private final static byte[] SPACE_SEQUENCE = {0x20};	
	/**
	 * Used as both width and height. Because 160 is a multiple of 8, printImage gets 20 bytes per
	 * row and 20 row groups, with no padding.
	 */
	private final static int QR_CODE_SIZE = 160;
	
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		// Returns the shared static arrays themselves, so callers must not modify them. Any type
		// without a case gets a new empty array.
		switch (sequenceType) {
		case INIT_PRN:
			return INIT_PRN_SEQUENCE;
		case CR:
			return CR_SEQUENCE;
		case LF:
			return LF_SEQUENCE;
		case CRLF:
			return CRLF_SEQUENCE;
		case OREZ:
			return OREZ_SEQUENCE;
		case LINE_PREFIX:
			return LINE_PREFIX_SEQUENCE;
		case FONT_CONDENSE_ON:
			return FONT_CONDENSE_ON_SEQUENCE;
		case FONT_CONDENSE_OFF:
			return FONT_CONDENSE_OFF_SEQUENCE;
		case LINE_CONDENSE_ON:
			return LINE_CONDENSE_ON_SEQUENCE;
		case LINE_CONDENSE_OFF:
			return LINE_CONDENSE_OFF_SEQUENCE;
		case FONT_SLOVAK:
			return FONT_SLOVAK_SEQUENCE;
		case EURO:
			return EURO_SEQUENCE;
		case DOUBLE_CHAR_ON:
			return DOUBLE_CHAR_ON_SEQUENCE;
		case DOUBLE_CHAR_OFF:
			return DOUBLE_CHAR_OFF_SEQUENCE;
		case DEFAULT:
			return DEFAULT_SEQUENCE;
		case ALIGNMENT_LEFT:
			return ALIGNMENT_LEFT_SEQUENCE;
		case ALIGNMENT_CENTER:
			return ALIGNMENT_CENTER_SEQUENCE;
		case ALIGNMENT_RIGHT:
			return ALIGNMENT_RIGHT_SEQUENCE;
		case SPACE:
			return SPACE_SEQUENCE;
		default:
			return new byte[] {};
		}
	}
	
	@Override
	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
		// Returns the same arrays as the ALIGNMENT_* cases of getEscSequence.
		switch (alignment) {
		case LEFT:
			return ALIGNMENT_LEFT_SEQUENCE;
		case CENTER:
			return ALIGNMENT_CENTER_SEQUENCE;
		case RIGHT:
			return ALIGNMENT_RIGHT_SEQUENCE;
		default:
			return new byte[] {};
		}
	}
	
	@Override
	public int getCharPerRow() {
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
	public byte[] getBarcode(String data, BARCODE_TYPE type,  BARCODE_TEXT_POSITION textPos, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcScale) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			/* text font */
			baos.write(new byte[] {0x1d, (byte) 0x66});
			switch (fontSize) {
			case LARGE:
				baos.write(0x00);
				break;
			case SMALL:
				baos.write(0x01);
				break;
			}
			/* height */
			baos.write(new byte[] {0x1d, (byte) 0x68, (byte) bcHeight});
			/* width */
			baos.write(new byte[] {0x1d, 0x77, (byte) bcScale});
			baos.write(new byte[] {0x1d, 0x48});
			switch (textPos) {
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
			baos.write(new byte[] {0x1d, 0x6b});
			// Basic types map to codes 0x00–0x06; the remaining types use 0x41–0x49.
			switch (type) {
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
			// The data is encoded with the printer charset; a 0 byte ends the basic types early.
			writeBarcodeData(baos, type, data.getBytes(charset));
			return baos.toByteArray();
		} catch (IOException e) {
			// Only ByteArrayOutputStream.write(byte[]) can raise this, through its OutputStream
			// signature.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] loadNvImage(int nvNumber, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Writes 0x1c 0x71, the slot number cast to byte, and then the caller's bytes
			// unchanged. The data must already be in the form the printer expects after that
			// header.
			baos.write(0x1c);
			baos.write(0x71);
			baos.write((byte) nvNumber);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public byte[] printNvImage(int nvNumber) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1c);
		baos.write(0x70);
		baos.write((byte) nvNumber);
		baos.write(0);
		return baos.toByteArray();
	}

	@Override
	public byte[] printImage(int width, int height, byte[] data) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Width is rounded up to whole bytes, so width 100 gives 13 bytes and widthDotes of 104.
		// Height is counted in groups of 8 rows, so height 500 gives 63.
		int widthDotes = ((width + 7) / 8) << 3;
		int heightDotes = ((height + 7) / 8);
		// Sends the image in slices of at most 48 height units. With 63 units the slices are 48
		// and 15, and each slice has its own 4-byte header and 3-byte trailer.
		for (int firstY = 0; firstY < heightDotes; firstY += 48) {
			int lengthY = firstY + 48 < heightDotes ? 48 : heightDotes - firstY;
			baos.write(0x1d);
			baos.write(0x2a);
			baos.write((byte ) (((width + 7) / 8)));
			baos.write((byte) lengthY);
			// Output is column by column: for each x, lengthY bytes are written down the slice.
			// data must hold at least heightDotes × widthDotes bytes, which is 6552 in the
			// example. Shorter input throws ArrayIndexOutOfBoundsException, which is not caught.
			for (int x = 0; x < widthDotes; x++) {
				for (int y = 0; y < lengthY; y++) {
					int position = (firstY + y) * widthDotes + x;
					byte newByte = data[position];
					baos.write(newByte);
				}
			}
			// Each slice is closed with 0x1d 0x2f 0x03 before the next header is written.
			baos.write(0x1d);
			baos.write(0x2f);
			baos.write(0x3);
		}
		return baos.toByteArray();
	}

	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		// Every request expects exactly one reply byte, which parsePrinterStatus reads as
		// getResponse()[0].
		return new PrinterEsc[] {
				new PrinterEsc(STATUS_ONLINE_REQUEST, 1),
				new PrinterEsc(STATUS_COVER_REQUEST, 1),
				new PrinterEsc(STATUS_AUTO_CUTTER_REQUEST, 1),
				new PrinterEsc(STATUS_PAPER_NEAR_END_REQUEST, 1),
		};
	}

	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		// Reuses the online query as a single probe.
		return new PrinterEsc(STATUS_ONLINE_REQUEST, 1);
	}

	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
		// Entries are handled in array order, and entries with unknown request bytes are ignored.
		// Fields that no entry sets keep whatever value a new PrinterStatus has.
		PrinterStatus st = new PrinterStatus();
		try { 
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), STATUS_ONLINE_REQUEST)) { 
					// Bit 0x08 set in the reply means offline.
					if ((e.getResponse()[0] & 0x08) == 0x08) st.setOnline(false); else st.setOnline(true); 
				} else if (Arrays.equals(e.getEsc(), STATUS_COVER_REQUEST)) { 
					// This one reply fills two fields: bit 0x04 gives cover open and bit 0x20
					// gives end of paper.
					if ((e.getResponse()[0] & 0x04) == 0x04) st.setCoverOpen(true); else st.setCoverOpen(false); if ((e.getResponse()[0] & 0x20) == 0x20) st.setEndOfPaper(true); else st.setEndOfPaper(false); 
				}  else if (Arrays.equals(e.getEsc(), STATUS_AUTO_CUTTER_REQUEST)) { 
					if ((e.getResponse()[0] & 0x08) == 0x08) st.setAutoCutterError(true); else st.setAutoCutterError(false); 
				}  else if (Arrays.equals(e.getEsc(), STATUS_PAPER_NEAR_END_REQUEST)) { 
					// Both bits of 0x0c must be set. A reply of 0x04 alone gives false.
					if ((e.getResponse()[0] & 0x0c) == 0x0c) st.setPaperNearToEnd(true); else st.setPaperNearToEnd(false); 
				}
			}
		} catch (Exception e) {
			// A null or empty reply throws here. Fields set before the failure stay set, and the
			// message may be null.
			st.setPrinterResponseError(e.getMessage());
		}
		return st;
	}

	@Override
	public byte[] getQrCode(String data, QR_CODE_TYPE type) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The QR code is drawn as a 160×160 bitmap and printed as an image, which is why
			// isQRsupport can report false. It is centred, and alignment is then returned to left
			// so that following text is not centred.
			byte[] bmp = QRCode.generateQRCodeImage(data, QR_CODE_SIZE, QR_CODE_SIZE, type);
			baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
			baos.write(printImage(QR_CODE_SIZE, QR_CODE_SIZE, bmp));
			baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));
			return baos.toByteArray();
		} catch (EKasaException e) {
			// Rethrown as it is, so the EKasaException that printImage declares is not wrapped a
			// second time.
			throw e;
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		} catch (WriterException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	@Override
	public String rewriteEscSequence(String data, boolean isInner, boolean isBig) {
		// Each rewriter works on the output of the one before it, so reordering these calls can
		// change the result. The euro rewriting runs last.
		data = SRP350Rewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(data, getCharset(), isInner, this);
		data = SRP350Rewriter.REWRITER_CR.rewrite(data, getCharset(), isInner, this);
		data = SRP350Rewriter.REWRITER_CUTTER.rewrite(data, getCharset(), isInner, this);
		data = SRP350Rewriter.REWRITER_DOUBLE_STRIKE.rewrite(data, getCharset(), isInner, this);
		data = SRP350Rewriter.REWRITER_DOUBLE_WIDTH.rewrite(data, getCharset(), isInner, this);
		data = SRP350Rewriter.REWRITER_EMPHASIZED.rewrite(data, getCharset(), isInner, this);
		data = SRP350Rewriter.REWRITER_LF.rewrite(data, getCharset(), isInner, this);
		data = SRP350Rewriter.REWRITER_REVERSE.rewrite(data, getCharset(), isInner, this);
		data = SRP350Rewriter.REWRITER_ROTATE.rewrite(data, getCharset(), isInner, this);
		data = SRP350Rewriter.REWRITER_LOGO.rewrite(data, getCharset(), isInner, this);
		data = SRP350Rewriter.REWRITER_SHUFFLE.rewrite(data, getCharset(), isInner, this);
		data = SRP350Rewriter.REWRITER_UNDERLINE.rewrite(data, getCharset(), isInner, this);
		data = SRP350Rewriter.REWRITER_UPSIDE_DOWN.rewrite(data, getCharset(), isInner, this);
		data = SRP350Rewriter.REWRITER_EURO.rewrite(data, getCharset(), isInner, this);
		return data;
	}

	@Override
	public int[] getVatTableCols() {
		// Six column widths with zero at both ends. getVatTableFormat below holds the layout used
		// for the printed row.
		return new int[] {
			0,
			6,
			11,
			11,
			11,
			0
		};
	}
	
	@Override
	public String getVatTableFormat() {
		// The field widths 6 + 11 + 11 + 11 + 1 add up to 40, which matches getCharPerRow, so a
		// full VAT row fills exactly one printed line.
		return "%1$6s%2$11s%3$11s%4$11s%5$1s";
	}

}
