/*
 * Builds the byte commands for one receipt printer model: fixed command tables looked up by
 * sequence type, generated commands for barcodes, QR codes, raster images and images stored in the
 * printer, status queries with a parser for their one-byte replies, and column formats for receipt
 * lines. Instances come only from getInstance, whose constructor sets the inherited charset to
 * CP852, and every string turned into bytes here uses that charset. Status checks are a round
 * trip: getPrinterStatusEsc supplies four queries, the caller sends them and fills in the replies,
 * and parsePrinterStatus matches each reply to its query by comparing command bytes.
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
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;

/**
 * @see AbstractPrinterInterface
 * 
 */
public class SRPN350II extends AbstractPrinterInterface
{

	/**
	 * Public and not final, and read only in the constructor, so a change here affects only
	 * instances created afterwards.
	 */
	public static String				CHARSET_NAME									= "CP852";

	/**
	 * Its first three bytes equal DEFAULT_ESC_FONT_CONDENSE_ON and its last three equal
	 * DEFAULT_ESC_FONT_SLOVAK, so initialisation selects condensed font and the same code table
	 * that the CP852 charset encodes for.
	 */
	private static final byte[]			PRINTER_INIT									= {
			(byte) 0x1b, (byte) 0x21, (byte) 0x01,									//condensed font
			(byte) 0x1b, (byte) 0x74, (byte) 0xff									//Set CP852
																					};

	/**
	 * parsePrinterStatus finds which reply belongs to which query by comparing content with these
	 * four arrays, so each must stay distinct from the others.
	 */
	private static final byte[]			PRINTER_STATUS									= {
			(byte) 0x10, (byte) 0x04, (byte) 0x01									//offline, lid, pager
																					};
	private static final byte[]			OFFLINE_STATUS									= {
			(byte) 0x10, (byte) 0x04, (byte) 0x02									//offline case
																					};
	private static final byte[]			ERROR_STATUS									= {
			(byte) 0x10, (byte) 0x04, (byte) 0x03									//error
																					};
	private static final byte[]			PAPER_SENSOR_STATUS								= {
			(byte) 0x10, (byte) 0x04, (byte) 0x04									//paper
																					};

	private static final byte[]			DEFAULT_ESC_CR									= new byte[] { (byte) 0x0D };
	private static final byte[]			DEFAULT_ESC_LF									= new byte[] { (byte) 0x0A };	//ESC_LF
	private static final byte[]			DEFAULT_ESC_CRLF								= new byte[] { (byte) 0x0D, (byte) 0x0A };
	private static final byte[]			DEFAULT_ESC_OREZ								= new byte[] { (byte) 0x1D, (byte) 0x56, (byte) 0x42, (byte) 0x90 };
	private static final byte[]			DEFAULT_ESC_LINE_PREFIX							= new byte[] {};
	private static final byte[]			DEFAULT_ESC_FONT_CONDENSE_ON					= new byte[] { (byte) 0x1B, (byte) 0x21, (byte) 0x01 };									//condensed font
	private static final byte[]			DEFAULT_ESC_FONT_CONDENSE_OFF					= new byte[] { (byte) 0x1B, (byte) 0x21, (byte) 0x00 };									//Font A
	private static final byte[]			DEFAULT_ESC_LINE_CONDENSE_ON					= new byte[] { (byte) 0x1B, (byte) 0x33, (byte) 0x08 };									//Line Spacing 8 units for condensed font (ESC 3 n)
	private static final byte[]			DEFAULT_ESC_LINE_CONDENSE_OFF					= new byte[] { (byte) 0x1B, (byte) 0x32 };												//Default line spacing (ESC 2)
	private static final byte[]			DEFAULT_ESC_FONT_SLOVAK							= new byte[] { (byte) 0x1B, (byte) 0x74, (byte) 0xFF };									//Epson CP852
	/**
	 * Switches the code table, sends one character byte, then restores the table from
	 * DEFAULT_ESC_FONT_SLOVAK, so text after it is still encoded for CP852.
	 */
	private static final byte[]			DEFAULT_ESC_EURO								= new byte[] { (byte) 0x1B, (byte) 0x74, (byte) 0x13, (byte) 0xD5, (byte) 0x1B, (byte) 0x74,
			(byte) 0xFF																												};

	private static final byte[]			DEFAULT_ESC_DOUBLE_CHAR_ON						= new byte[] { (byte) 0x1D, (byte) 0x21, (byte) 0x10 };									//Double Width
	private static final byte[]			DEFAULT_ESC_DOUBLE_CHAR_OFF						= new byte[] { (byte) 0x1D, (byte) 0x21, (byte) 0x00 };
	/**
	 * Resets several settings, then selects condensed font, default line spacing and the CP852
	 * table again at the end, so after a reset the printer is in the same font and table state
	 * that PRINTER_INIT sets.
	 */
	private static final byte[]			DEFAULT_ESC_DEFAULT								= new byte[] { (byte) 0x1B, (byte) 0x61, (byte) 0x00,									//Align Left
			(byte) 0x1B, (byte) 0x20, (byte) 0x00,																													//Right Space
			(byte) 0x1B, (byte) 0x2D, (byte) 0x00,																													//No Underline
			(byte) 0x1B, (byte) 0x32,																																//Default line spacing
			(byte) 0x1B, (byte) 0x45, (byte) 0x00,																													//No Empasise
			(byte) 0x1B, (byte) 0x47, (byte) 0x00,																													//No Double-strike
			(byte) 0x1D, (byte) 0x21, (byte) 0x00,																													//Normal size
			(byte) 0x1D, (byte) 0x50, (byte) 0x00, (byte) 0x00,																										//Horizontal and vertical motion Unit
			(byte) 0x1B, (byte) 0x25, (byte) 0x00,																													//Turning the user-defined Characters Mode
			(byte) 0x1b, (byte) 0x21, (byte) 0x01,																													//condensed font
			(byte) 0x1B, (byte) 0x32,																																//Default line spacing
			(byte) 0x1B, (byte) 0x74, (byte) 0xFF																													//EPSON CP852
																					};

	private static final byte[]			DEFAULT_ESC_ALIGNMENT_LEFT						= new byte[] { (byte) 0x1B, (byte) 0x61, (byte) 0x00 };
	private static final byte[]			DEFAULT_ESC_ALIGNMENT_CENTER					= new byte[] { (byte) 0x1B, (byte) 0x61, (byte) 0x01 };
	private static final byte[]			DEFAULT_ESC_ALIGNMENT_RIGHT						= new byte[] { (byte) 0x1B, (byte) 0x61, (byte) 0x02 };


	/**
	 * Lower bound for the unit price column width in getParagonItemSaleFormat.
	 */
	public static final int				PARAGON_ITEM_UNIT_PRICE_LENGTH					= 9;
	private static final byte[]			DEFAULT_ESC_SPACE								= new byte[] { 0x20 };

	private SRPN350II()
	{
		// The inherited charset is used by getBarcode, getQrCode and getVatTableTitle to turn
		// strings into bytes.
		charset = Charset.forName(CHARSET_NAME);
	}

	public static SRPN350II getInstance()
	{
		// Returns a new instance on every call; there is no shared instance.
		return new SRPN350II();
	}

	/**
	 * @return parametric  <code>byte[]</code> ESC sequence
	 * 
	 * @param sequenceType
	 * 
	 * @see AbstractPrinterInterface#getEscSequence(PRINT_SEQUENCE_TYPE)
	 * 
	 */
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType)
	{
		// Returns the shared static arrays themselves rather than copies, so callers must treat
		// them as read-only; a null sequenceType throws NullPointerException from the switch.
		switch (sequenceType)
		{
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
		// Any sequence type without a case here gets an empty array, so nothing is sent for it.
		return new byte[] {};
	}


	/**
	 * 
	 * @param alignment
	 * @return alignment ESC
	 */
	public byte[] getAlignment(PRINT_ALIGNMENT alignment)
	{
		switch (alignment)
		{
			case LEFT:
				return DEFAULT_ESC_ALIGNMENT_LEFT;
			case CENTER:
				return DEFAULT_ESC_ALIGNMENT_CENTER;
			case RIGHT:
				return DEFAULT_ESC_ALIGNMENT_RIGHT;

		}
		// Reached only for alignment values other than the three handled above.
		return new byte[] {};
	}

	/**
	 * @return min default char per line
	 * 
	 * @see AbstractPrinterInterface#getCharPerRow()
	 * 
	 */
	@Override
	public int getCharPerRow()
	{
		// A value of 0 from the base class is treated as unset, and 39 is used instead, the same
		// width that getCharPerRowReceipt reports.
		if (super.getCharPerRow() == 0)
		{
			return 39;
		}
		else
		{
			return super.getCharPerRow();
		}

	}

	public boolean isQRsupport()
	{
		return true;
	}

	public int getDotsPerLine()
	{
		return 512;
	}

	/**
	 * parse bars codes
	 * 
	 * @throws EKasaException
	 * 
	 * @see AbstractPrinterInterface#getBarcode(String, BARCODE_TYPE, BARCODE_TEXT_POSITION, BARCODE_FONT_SIZE, int, int)
	 * 
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException
	{

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			//select text font
			baos.write(new byte[] { 29, 102 });

			// The height and width written after this switch are cast to byte, so only their low 8
			// bits are sent: a height of 300 goes out as 44.
			switch (fontSize)
			{
				case LARGE:
					baos.write(0);
					break;
				case SMALL:
					baos.write(1);
					break;
			}

			//set height bar codes
			baos.write(new byte[] { 29, 104, (byte) bcHeight });

			//set bar width
			baos.write(new byte[] { 29, 119, (byte) bcWidth });

			//set positioning text
			baos.write(new byte[] { 29, 72 });

			switch (textPosition)
			{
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

			// Type codes 0 to 6 and 65 to 73 are two families of the same barcode print command;
			// the type is also passed to writeBarcodeData, which writes the data that follows the
			// code.
			baos.write(new byte[] { 29, 107 });

			switch (barcodeType)
			{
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

			// The barcode text is encoded with the instance charset before it is written.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));


			return baos.toByteArray();
		} catch (IOException e)
		{
			// The stream writes are in memory, and IOException is caught only because
			// OutputStream.write(byte[]) declares it; it is wrapped as a general print error.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Prefixes the caller's bytes with a store-image command and the image count, which is cast to
	 * byte; the data is copied unchanged, so it must already be in the layout the printer expects.
	 */
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write(0x71);
			baos.write((byte) count);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Prints one stored image chosen by index, with the mode byte 0; no try block is needed
	 * because write(int) on ByteArrayOutputStream declares no exception.
	 */
	public byte[] printNvImage(int index) throws EKasaException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte) index);
		baos.write(0); //end format
		return baos.toByteArray();
	}


	public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Width is rounded up to a whole number of bytes in dots and height becomes a count of
		// 8-dot rows: 100 by 100 dots becomes width 104 and height 13.
		width = (width + 7) / 8 * 8;
		height = (height + 7) / 8;

		// The image is sent in bands of at most 48 byte-rows; with height 96 the bands are rows 0
		// to 47 and 48 to 95, and with height 13 there is a single band of 13.
		for (int firstY = 0; firstY < height; firstY += 48)
		{
			// ************************   header ************************
			int lengthY;
			// number of block to print
			if (firstY + 48 < height)
				lengthY = 48;
			else
				lengthY = (height - firstY);

			// starting print command
			baos.write(0x1D);
			// Defines a downloaded image with a horizontal byte count and a vertical byte count;
			// since width is already a multiple of 8, the horizontal value is width / 8, e.g. 13
			// for 104.
			baos.write(0x2A);

			// number of horizontal dots 8,16,24...
			baos.write((byte) ((width + 7) / 8));

			// vertical number of dots  8,16,24...
			baos.write((byte) (lengthY));

			// ************************   body  ************************
			for (int x = 0; x < width; x++)
			{
				// Bytes are sent column by column, taking lengthY vertical bytes for each x, while
				// bmp is indexed row by row with width entries per row, so bmp needs at least
				// width * height entries after rounding, or the read throws
				// ArrayIndexOutOfBoundsException.
				for (int y = 0; y < lengthY; y++)
				{
					int p = (firstY + y) * width + x;

					baos.write(bmp[p]);
					p++;
				}
			}
			// print command
			baos.write(0x1D);
			// Prints the image just defined, with mode byte 3, before the next band is defined.
			baos.write(0x2F);
			baos.write(0x03);
		}
		return baos.toByteArray();
	}



	/**
	 * 
	 * @return esc for printer status
	 * 
	 * @see AbstractPrinterInterface#getPrinterStatusEsc()
	 * 
	 */
	public PrinterEsc[] getPrinterStatusEsc()
	{
		// Each query is paired with the count 1, and parsePrinterStatus reads only the first byte
		// of each reply.
		PrinterEsc[] esc = {
				new PrinterEsc(PRINTER_STATUS, 1),
				new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1),
				new PrinterEsc(PAPER_SENSOR_STATUS, 1)
							};
		return esc;
	}

	public PrinterEsc getPrinterConnectionStatus()
	{
		// No connection-status query is defined for this printer, so callers receive null and must
		// check for it.
		return null;
	}

	/**
	 * parse printer status
	 * 
	 * @see AbstractPrinterInterface#parsePrinterStatus(PrinterEsc[])
	 * 
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc)
	{
		// Replies whose command matches none of the four queries are skipped, and if the same
		// query appears twice the later reply decides the flags.
		PrinterStatus status = new PrinterStatus();

		try
		{
			for (PrinterEsc e : esc)
			{
				if (Arrays.equals(e.getEsc(), PRINTER_STATUS))
				{
					if ((e.getResponse()[0] & 0x8) == 0x8) //offline
					{
						status.setOnline(false);
					}
					else
					{
						status.setOnline(true);
					}

				}
				else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS))
				{
					// One reply byte sets two flags: 0x28 means cover closed (bit 0x04 clear) and
					// end of paper (bit 0x20 set).
					if ((e.getResponse()[0] & 0x4) == 0x04) //Cover
					{
						status.setCoverOpen(true);
					}
					else
					{
						status.setCoverOpen(false);
					}

					if ((e.getResponse()[0] & 0x20) == 0x20) //end of paper
					{
						status.setEndOfPaper(true);
					}
					else
					{
						status.setEndOfPaper(false);
					}
				}
				else if (Arrays.equals(e.getEsc(), ERROR_STATUS))
				{
					if ((e.getResponse()[0] & 0x8) == 0x08) //cutter
					{
						status.setAutoCutterError(true);
					}
					else
					{
						status.setAutoCutterError(false);
					}
				}
				else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS))
				{
					// Both bits 0x04 and 0x08 must be set: 0x0C gives paper near end, while 0x04
					// alone does not.
					if ((e.getResponse()[0] & 0xC) == 0xC) //paper near 
					{
						status.setPaperNearToEnd(true);
					}
					else
					{
						status.setPaperNearToEnd(false);
					}
				}
			}
		} catch (Exception e)
		{
			// A null or empty reply throws here and stops the loop; flags set before that are
			// kept, flags not yet reached keep their PrinterStatus defaults, and the exception
			// message is recorded.
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}


	/**
	 * Writes four QR functions in order: store the data, set error correction, set module size 6,
	 * then print the stored symbol; printing must come last because it prints whatever is in
	 * storage.
	 */
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			/*  GS ( k  pL  pH  49 80 48 d1 ... dk
			Store the data in the symbol storage area */
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);

			// The length covers the three function bytes 49 80 48 plus the data and is written as
			// two little-endian bytes: a 100-character code gives 103, sent as 0x67 0x00. Counting
			// chars matches the encoded byte count only while each char encodes to one byte, as
			// with CP852.
			int l = qrCode.length() + 3;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			baos.write(bBuff.putInt(l).array(), 0, 2);


			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);

			baos.write(qrCode.getBytes(charset));

			/*	 GS ( k 3 0 49 69 n
			Selects level of error correction. */

			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x03);
			baos.write(0x00);
			baos.write(0x31);
			baos.write(0x45);

			// V3_CLM and V5_CLM select the same correction level byte, 0x31; V4_CLL selects 0x30.
			switch (qrCodeType)
			{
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

			// GS ( k 3 0 49 67 n
			//	Set the size to the module.
			baos.write(new byte[] { 0x1D, (byte) 0x28, (byte) 0x6B, (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x43, (byte) 0x06 });

			// GS ( k 3 0 49 81 48
			//		Print symbol data in the symbol storage area.
			baos.write(new byte[] { 0x1D, (byte) 0x28, (byte) 0x6B, (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x51, (byte) 0x30 });

			return baos.toByteArray();
		} catch (IOException e)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}


	/**
	 * Each rewriter receives the text produced by the one before it, so their order decides which
	 * markers a later rewriter still sees.
	 */
	public String rewriteEscSequence(String text, boolean printable, boolean announcement)
	{
		text = SRP350IINRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
		text = SRP350IINRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);

		return text;
	}

	/**
	 * Format for item paragon line 
	 * <pre>
	 * platca true
	 * |  1  |  2  |  3  |  4  |  5  |  6  |  7  |
	 * 
	 * platca false
	 * |  1  |  2  |  3  |  4  |  5  |  6  | no vat text
	 * </pre>
	 * 
	 * 
	 * @see AbstractPrinterInterface#getParagonItemSaleFormat(boolean)
	 */
	public String getParagonItemSaleFormat(boolean platca)
	{
		// Widths of the quantity, total and VAT rate plus mark columns; the VAT width 4 is the
		// 3-character rate column plus the 1-character mark in the format below.
		final int printer_count = 3;
		final int printer_state = 12;
		final int printer_vat_rate = 4;

		int grossUnitPrice = 11;

		// With the default 39 characters per row this gives 39 - 11 - 3 - 12 - 4 = 9, equal to
		// PARAGON_ITEM_UNIT_PRICE_LENGTH; at 48 characters it would be 18.
		int unitPrice = getCharPerRow() - grossUnitPrice - printer_count - printer_state - printer_vat_rate;

		if (platca)
		{
			StringBuilder sb = new StringBuilder();
			// The item text is padded to the full row width, so the numeric columns start after
			// one whole row; at 39 characters they take 9 + 11 + 3 + 12 + 3 + 1 = 39, exactly one
			// more row.
			sb.append("%1$-").append(getCharPerRow()).append("s");
			sb.append("%2$").append(unitPrice > PARAGON_ITEM_UNIT_PRICE_LENGTH ? unitPrice : PARAGON_ITEM_UNIT_PRICE_LENGTH).append("s");
			sb.append("%3$").append(grossUnitPrice).append("s");
			sb.append("%4$-").append(printer_count).append("s");
			sb.append("%5$").append(printer_state).append("s");
			sb.append("%6$3s");
			sb.append("%7$1s");//vat Mark

			return sb.toString();
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			sb.append("%1$-").append(getCharPerRow()).append("s");
			sb.append("%2$").append(unitPrice > PARAGON_ITEM_UNIT_PRICE_LENGTH ? unitPrice : PARAGON_ITEM_UNIT_PRICE_LENGTH).append("s");
			sb.append("%3$").append(grossUnitPrice).append("s");
			sb.append("%4$-").append(printer_count).append("s");
			sb.append("%5$").append(printer_state).append("s");
			// For a non-payer the VAT rate and mark columns are replaced by one 1-character column
			// followed by the localized no-VAT text.
			sb.append("%6$1s").append(Localization.getString("paragon.no_vat"));

			return sb.toString();
		}
	}

	/**
	 * Format for vat table 
	 * <pre>
	 * |VAT rate |Base Value|Value Vat|Total|
	 * </pre>
	 * 
	 * 
	 * 
	 * @see AbstractPrinterInterface#getVatTableTitle()
	 */
	public String getVatTableTitle() throws EKasaException
	{
		// Indexes 0 and 5 are leading and trailing padding and are 0 in getVatTableCols, so
		// padding appears only where that method is overridden; the titles then fill 6 + 11 + 11 +
		// 10 = 38 characters plus one space, 39 in all.
		int[] cols = getVatTableCols();
		StringBuilder sb = new StringBuilder();
		if (cols[0] > 0)
		{
			sb.append(String.format("%" + cols[0] + "s", ""));
		}
		// alignText returns bytes, which are decoded back with the same charset so the title stays
		// a String.
		sb.append(new String(Printer.alignText(this, Localization.getString("paragon.vat.rate"), PRINT_ALIGNMENT.RIGHT, cols[1], true, false), getCharset()));
		sb.append(new String(Printer.alignText(this, Localization.getString("paragon.vat.base"), PRINT_ALIGNMENT.RIGHT, cols[2]), getCharset()));
		sb.append(new String(Printer.alignText(this, Localization.getString("paragon.vat.vat"), PRINT_ALIGNMENT.RIGHT, cols[3]), getCharset()));
		sb.append(new String(Printer.alignText(this, Localization.getString("paragon.vat.total"), PRINT_ALIGNMENT.RIGHT, cols[4]), getCharset()));
		sb.append(" ");
		if (cols[5] > 0)
		{
			sb.append(String.format("%" + cols[5] + "s", ""));
		}
		return sb.toString();
	}

	/**
	 * 
	 * default format
	 *  
	 * <pre>
	 * |          idx[1]|idx[2]|idx[3] |idx[4]|idx[5]|
	 * </pre>
	 * 
	 * @return column widths of the vat table
	 */
	public int[] getVatTableCols()
	{
		// Indexes 0 and 5 stay at 0, meaning no leading or trailing padding in getVatTableTitle.
		int[] cols = new int[6];

		cols[1] = 6; //VatRate
		cols[2] = 11;//Base value
		cols[3] = 11;//Value vat
		cols[4] = 10;//Total
		return cols;
	}

	@Override
	public boolean isBaseFont()
	{
		return false;
	}

	public boolean printEmptyVatTableRow()
	{
		return false;
	}
	
	
	@Override
	public int getCharPerRowInternalReceipt()
	{
		// Internal receipts get one more character per row than customer receipts, which use 39.
		return 40;
	}

	@Override
	public int getCharPerRowReceipt()
	{
		return 39;
	}

}
