/*
 * Supplies printer-specific byte sequences to the AbstractPrinter framework. These are fixed
 * control sequences looked up by PRINT_SEQUENCE_TYPE or PRINT_ALIGNMENT, command streams built for
 * barcodes, stored images and raster images, and status queries whose replies become a
 * PrinterStatus. Text is encoded with the charset chosen in the constructor, and
 * rewriteEscSequence passes text through a fixed chain of PegasinoFTRewriter stages. QR codes are
 * rendered to a bitmap by QRCode and sent through printImage, so both use the same raster layout.
 * Status handling takes two steps: getPrinterStatusEsc produces the queries and parsePrinterStatus
 * reads their responses.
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

public class PegasinoFT extends AbstractPrinter {
	///////////////////////////////////////////////////////////////////////////////
	//
	// ATTRIBUTES
	//
	///////////////////////////////////////////////////////////////////////////////
	
	public static String CHARSET_NAME = "CP852";
	
	/**
	 * Starts with the same three bytes as FONT_CONDENSE_ON_BYTES, then has the same first two
	 * bytes as FONT_SLOVAK_BYTES but a different last byte.
	 */
	private static final byte[] INIT_PRINTER_BYTES			= {27, 33, 1, 27, 116, 18};
	private static final byte[] STATUS_ONLINE_BYTES			= { 16, 4, 1 };
	private static final byte[] STATUS_COVER_BYTES			= { 16, 4, 2 };
	private static final byte[] STATUS_CUTTER_BYTES			= { 16, 4, 3 };
	private static final byte[] STATUS_PAPER_BYTES			= { 16, 4, 4 };
	private static final byte[] CR_BYTES					= { 13 }; 	// \r
	private static final byte[] LF_BYTES					= { 10 }; 	// \n
	private static final byte[] CRLF_BYTES					= { 13, 10 };			// \r\n
	private static final byte[] OREZ_BYTES					= { 13, 10, 13, 10, 13, 10, 13, 10 };			// \r\n\r\n\r\n\r\n
	/**
	 * Empty, so a LINE_PREFIX request adds nothing to the output; EURO_BYTES below behaves the
	 * same way.
	 */
	private static final byte[] LINE_PREFIX_BYTES			= { };
	private static final byte[] FONT_CONDENSE_ON_BYTES		= {27, 33, 1};
	private static final byte[] FONT_CONDENSE_OFF_BYTES		= {27, 33, 0};
	private static final byte[] LINE_CONDENSE_ON_BYTES		= {27, 51, 8};
	private static final byte[] LINE_CONDENSE_OFF_BYTES		= {27, 50};
	private static final byte[] FONT_SLOVAK_BYTES			= {27, 116, (byte)0xff};				// iny znakovy set
	private static final byte[] EURO_BYTES					= {};
	private static final byte[] DOUBLE_CHAR_ON_BYTES		= {29, 33, 16};
	private static final byte[] DOUBLE_CHAR_OFF_BYTES		= {29, 33, 0};
	/**
	 * Begins with the same three bytes as ALIGN_LEFT_BYTES and contains the two
	 * LINE_CONDENSE_OFF_BYTES bytes twice, once mid-array and once at the end.
	 */
	private static final byte[] DEFAULT_BYTES				= {27, 97, 0, 27, 32, 0, 27, 45, 0, 27, 50, 27, 69, 0, 27, 71, 0, 29, 33, 0, 29, 80, 0, 0, 27, 37, 0, 27, 50};
	private static final byte[] ALIGN_LEFT_BYTES			= {27, 97, 0};
	private static final byte[] ALIGN_CENTER_BYTES			= {27, 97, 1};
	private static final byte[] ALIGN_RIGHT_BYTES			= {27, 97, 2};
	private static final byte[] SPACE_BYTES					= {32};
	
	/**
	 * Width and height in dots of the generated QR bitmap. 160 is below getDotsPerLine's 360 and
	 * is divisible by 8, so printImage pads neither dimension: 20 bytes per row and 20 rows of 8
	 * dots.
	 */
	private static final int QR_SIZE						= 160;
	
	
	
	///////////////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTORS
	//
	///////////////////////////////////////////////////////////////////////////////
	
	private PegasinoFT() {
		// Charset.forName throws if CHARSET_NAME names an unsupported charset, so construction
		// fails rather than producing a printer with no encoding.
		charset = Charset.forName(CHARSET_NAME);
	}
	
	public static PegasinoFT getInstance() {
		// Each call builds a new instance; nothing is cached or shared between calls.
		return new PegasinoFT();
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////
	//
	// PUBLIC METHODS
	//
	///////////////////////////////////////////////////////////////////////////////
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#getEscSequence(sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE)
	 */
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		// The returned arrays are the shared static constants, not copies, so a caller that
		// modifies one changes it for every instance. Types without a mapping get a new empty
		// array.
		switch (sequenceType) {
			case INIT_PRN : return INIT_PRINTER_BYTES;
			case CR : return CR_BYTES;
			case LF: return LF_BYTES;
			case CRLF : return CRLF_BYTES;
			case OREZ : return OREZ_BYTES;
			case LINE_PREFIX : return LINE_PREFIX_BYTES;
			case FONT_CONDENSE_ON : return FONT_CONDENSE_ON_BYTES;
			case FONT_CONDENSE_OFF : return FONT_CONDENSE_OFF_BYTES;
			case LINE_CONDENSE_ON : return LINE_CONDENSE_ON_BYTES;
			case LINE_CONDENSE_OFF : return LINE_CONDENSE_OFF_BYTES;
			case FONT_SLOVAK : return FONT_SLOVAK_BYTES;
			case EURO : return EURO_BYTES;
			case DOUBLE_CHAR_ON : return DOUBLE_CHAR_ON_BYTES;
			case DOUBLE_CHAR_OFF : return DOUBLE_CHAR_OFF_BYTES;
			case DEFAULT : return DEFAULT_BYTES;
			case ALIGNMENT_LEFT : return ALIGN_LEFT_BYTES;
			case ALIGNMENT_CENTER : return ALIGN_CENTER_BYTES;
			case ALIGNMENT_RIGHT : return ALIGN_RIGHT_BYTES;
			case SPACE : return SPACE_BYTES;
			default : return new byte[] {};
		}
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#getAlignment(sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT)
	 */
	@Override
	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
		// Returns the same arrays as the ALIGNMENT_* cases of getEscSequence, so both lookups emit
		// identical bytes.
		switch (alignment) {
			case LEFT : return ALIGN_LEFT_BYTES;
			case CENTER : return ALIGN_CENTER_BYTES;
			case RIGHT : return ALIGN_RIGHT_BYTES;
			default : return new byte[] {};
		}
	}

	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#getCharPerRow()
	 */
	@Override
	public int getCharPerRow() {
		// Forty characters is also the total of the VAT table format widths, 6+11+11+11+1.
		return 40;
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#isQRsupport()
	 */
	@Override
	public boolean isQRsupport() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#getDotsPerLine()
	 */
	@Override
	public int getDotsPerLine() {
		return 360;
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#getBarcode(java.lang.String, sk.renbelix.ekasask.enumeration.BARCODE_TYPE, sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION, sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE, int, int)
	 */
	@Override
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		// Settings are written before the data: font choice, height, width and text position, then
		// the type byte and the encoded barcode text.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			baos.write(new byte[] { 0x1D, (byte)0x66 });
			
			switch (fontSize) {
				case LARGE : {
					baos.write(0x00);
					break;
				}
				case SMALL : {
					baos.write(0x01);
					break;
				}
			}
					
			// The casts keep only the low 8 bits, so for example a height of 300 is sent as 44.
			baos.write(new byte[] { 0x1D, 0x68, (byte)bcHeight });
			baos.write(new byte[] { 0x1D, 0x77, (byte)bcWidth });
			baos.write(new byte[] { 0x1D, 0x48 });
			
			switch (textPosition) {
				case NONE : {
					baos.write(0x00);
					break;
				}
				case ABOVE : {
					baos.write(0x01);
					break;
				}
				case BELOW : {
					baos.write(0x02);
					break;
				}
				case BOTH : {
					baos.write(0x03);
					break;
				}
			}

			baos.write(new byte[] { 0x1D, (byte)0x6B });
			
			// Type bytes fall into two ranges: 0x00 to 0x06 for the first seven types and 0x41 to
			// 0x49 for the rest.
			switch (barcodeType) {
				case UPC_A : {
					baos.write(0x00);
					break;
				}
				case UPC_E : {
					baos.write(0x01);
					break;
				}
				case EAN13 : {
					baos.write(0x02);
					break;
				}
				case EAN8 : {
					baos.write(0x03);
					break;
				}
				case CODE39 : {
					baos.write(0x04);
					break;
				}
				case ITF : {
					baos.write(0x05);
					break;
				}
				case CODABAR : {
					baos.write(0x06);
					break;
				}
				case UPC_Ax : {
					baos.write(0x41);
					break;
				}
				case UPC_Ex : {
					baos.write(0x42);
					break;
				}
				case EAN13x : {
					baos.write(0x43);
					break;
				}
				case EANS : {
					baos.write(0x44);
					break;
				}
				case CODE39x : {
					baos.write(0x45);
					break;
				}
				case ITFx : {
					baos.write(0x46);
					break;
				}
				case CODABARx : {
					baos.write(0x47);
					break;
				}
				case CODE93 : {
					baos.write(0x48);
					break;
				}
				case CODE128 : {
					baos.write(0x49);
					break;
				}
			}
			
			// The text is encoded in CP852.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			
			return baos.toByteArray();
		} catch (IOException e) {
			// ByteArrayOutputStream.write(byte[]) is declared to throw IOException; any such
			// exception is wrapped in the generic print error code.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#loadNvImage(int, byte[])
	 */
	@Override
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// A three-byte header, with count cast to a byte, is followed by data unchanged, so
			// data must already be in the printer's image format.
			baos.write(0x1C);
			baos.write(0x71);
			baos.write((byte)count);
			
			baos.write(data);
			
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#printNvImage(int)
	 */
	@Override
	public byte[] printNvImage(int index) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(0x1C);
		baos.write(0x70);
		// The index is cast to one byte and followed by a fixed trailing 0.
		baos.write((byte)index);
		baos.write(0);
		
		return baos.toByteArray();
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#printImage(int, int, byte[])
	 */
	@Override
	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
		
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// w is the width rounded up to whole bytes and then counted in dots, and h is the height
		// in 8-dot rows. For width 150 and height 100, w = 152 and h = 13.
		int w = ((width+7)/8)*8;
		int h = (height+7)/8;
		
		// The image is sent in bands of at most 48 byte rows. A height of 500 gives h = 63, so two
		// bands are sent with lengthY 48 and 15.
		for (int firstY =0; firstY < h; firstY += 48) {
			int lengthY = (firstY + 48 < h) ? 48 : h - firstY;

			baos.write(0x1D);
			baos.write(0x2A);
			// This is the byte width of each band row, cast to a byte, so widths above 2040 dots
			// wrap.
			baos.write((byte)((width+7)/8)); 
			baos.write((byte) lengthY);
			
			// Within a band the bytes go column by column, each column being lengthY consecutive
			// rows. bmp is read as h rows of w bytes, so it must hold at least h*w bytes (3200 for
			// the 160-dot QR code) or indexing throws.
			for (int x = 0; x < w; x++) {
				for (int y=0; y < lengthY; y++) {
					int p = (firstY + y) * w + x;
					baos.write(bmp[p]);
				}
			}

			// Each band is closed by its own trailer before the next band header.
			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(3);

		}
		return baos.toByteArray();
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#getPrinterStatusEsc()
	 */
	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc[] escs;
		// Four queries whose command arrays parsePrinterStatus matches by content to decide which
		// reply bits to read.
		return escs = new PrinterEsc[] { new PrinterEsc(STATUS_ONLINE_BYTES, 1),
										 new PrinterEsc(STATUS_COVER_BYTES, 1),
										 new PrinterEsc(STATUS_CUTTER_BYTES, 1),
										 new PrinterEsc(STATUS_PAPER_BYTES, 1) };
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#getPrinterConnectionStatus()
	 */
	@Override
	public PrinterEsc getPrinterConnectionStatus() {
		// Reuses the online query, so parsePrinterStatus can decode its reply like the first entry
		// of getPrinterStatusEsc.
		return new PrinterEsc(STATUS_ONLINE_BYTES, 1);
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#parsePrinterStatus(sk.renbelix.ekasask.printer.PrinterEsc[])
	 */
	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {

		PrinterStatus status = new PrinterStatus();
		try {
			// Entries are matched by array content, so their order does not matter and unknown
			// commands are ignored. Only the first response byte is examined.
			for (PrinterEsc e : esc) {
				if (Arrays.equals(e.getEsc(), PegasinoFT.STATUS_ONLINE_BYTES)) {
					// A set 0x08 bit means offline; a clear bit means online.
					if ((e.getResponse()[0] & 0x08) == 0x08)
						status.setOnline(false);
					else 
						status.setOnline(true);
				}
				else if (Arrays.equals(e.getEsc(), PegasinoFT.STATUS_COVER_BYTES)) {
					if ((e.getResponse()[0] & 0x04) == 0x04)
						status.setCoverOpen(true);
					else 
						status.setCoverOpen(false);
					
					// The cover reply also carries the end-of-paper flag in bit 0x20.
					if ((e.getResponse()[0] & 0x20) == 0x20)
						status.setEndOfPaper(true);
					else 
						status.setEndOfPaper(false);
				}
				else if (Arrays.equals(e.getEsc(), PegasinoFT.STATUS_CUTTER_BYTES)) {
					if ((e.getResponse()[0] & 0x08) == 0x08)
						status.setAutoCutterError(true);
					else 
						status.setAutoCutterError(false);
				}
				else if (Arrays.equals(e.getEsc(), PegasinoFT.STATUS_PAPER_BYTES)) {
					// Both bits 0x04 and 0x08 must be set: a reply of 0x04 alone gives false, 0x0C
					// gives true.
					if ((e.getResponse()[0] & 0x0C) == 0x0C)
						status.setPaperNearToEnd(true);
					else 
						status.setPaperNearToEnd(false);
				}
			}
		} catch (Exception e) {
			// Any exception, such as an empty or missing response, stops the loop. Flags already
			// set stay in the status, and the message is recorded as the response error.
			status.setPrinterResponseError(e.getMessage());
		}
		
		return status;
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#getQrCode(java.lang.String, sk.renbelix.ekasask.enumeration.QR_CODE_TYPE)
	 */
	@Override
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// The QR bitmap is generated at QR_SIZE in both directions, and the same size is
			// passed to printImage so its bmp indexing matches.
			byte[] bmp = QRCode.generateQRCodeImage(qrCode, QR_SIZE, QR_SIZE, qrCodeType);
			
			// The image is wrapped in centre alignment, and alignment is always left afterwards,
			// whatever it was before.
			baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
			baos.write(printImage(QR_SIZE, QR_SIZE, bmp));
			baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));
			
			return baos.toByteArray();
			
		} catch (EKasaException e) {
			// An EKasaException from printImage is rethrown unchanged instead of being wrapped a
			// second time, while zxing's WriterException and IOException get the generic print
			// error code.
			throw e;
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		} catch (WriterException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
		
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#rewriteEscSequence(java.lang.String, boolean, boolean)
	 */
	@Override
	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
		
		// Each stage receives the previous stage's output, so changing this order can change the
		// result. The euro stage always runs last.
		text = PegasinoFTRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
		text = PegasinoFTRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
		return text = PegasinoFTRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#getVatTableCols()
	 */
	@Override
	public int[] getVatTableCols() {
		// Indices 0 and 5 stay 0; indices 1 to 4 equal the widths of the first four fields in
		// getVatTableFormat.
		int[] cols = new int[6];
		cols[1] = 6;
		cols[2] = 11;
		cols[3] = 11;
		cols[4] = 11;
		
		return cols;
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.printer.AbstractPrinter#getVatTableFormat()
	 */
	@Override
	public String getVatTableFormat() {
		// Five right-aligned fields of widths 6, 11, 11, 11 and 1 total 40 characters, matching
		// getCharPerRow.
		return "%1$6s%2$11s%3$11s%4$11s%5$1s";
	}

}
