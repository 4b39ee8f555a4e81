/*
 * Builds the raw byte commands for one receipt printer model and decodes its status replies. It
 * covers fixed control sequences, alignment, barcodes, QR codes, raster and stored images, and
 * receipt column layouts. Methods return byte arrays or format strings and send nothing, so the
 * caller writes the bytes out. Text is encoded with the CP852 charset fixed when the instance is
 * built. Status is a two-step exchange: getPrinterStatusEsc supplies four query commands, and
 * parsePrinterStatus matches each returned object by its command bytes and reads its response.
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
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;

public class SunmiN extends AbstractPrinterInterface  {
	
	/**
	 * Public and not final, and read only by the constructor, so a change affects only instances
	 * created afterwards.
	 */
	public static String CHARSET_NAME = "CP852";
	/**
	 * Ends with the same three bytes as DEFAULT_ESC_FONT_SLOVAK, so initialising also selects that
	 * code table.
	 */
	private static final byte[] PRINTER_INIT = new byte[] {(byte)0x0C, (byte)0x2E, (byte)0x1B, (byte)0x74, (byte)0x12};
	/**
	 * These four arrays are both sent by getPrinterStatusEsc and compared by parsePrinterStatus,
	 * so the two must keep using the same constants.
	 */
	private static final byte[] PRINTER_STATUS = new byte[] {(byte)0x10, (byte)0x04, (byte)0x01};
	private static final byte[] OFFLINE_STATUS = new byte[] {(byte)0x10, (byte)0x04, (byte)0x02};
	private static final byte[] ERROR_STATUS = new byte[] {(byte)0x10, (byte)0x04, (byte)0x03};
	private static final byte[] PAPER_SENSOR_STATUS = new byte[] {(byte)0x10, (byte)0x04, (byte)0x04};
	
	private static final byte[] DEFAULT_ESC_CR 				= new byte[] {(byte)0x0D};
	private static final byte[] DEFAULT_ESC_LF 				= new byte[] {(byte)0x0A};
	private static final byte[] DEFAULT_ESC_CRLF 			= new byte[] {(byte)0x0D, (byte)0x0A};
	private static final byte[] DEFAULT_ESC_OREZ 			= new byte[] {(byte)0x0D, (byte)0x0A, (byte)0x0D, (byte)0x0A, (byte)0x0D, (byte)0x0A, (byte)0x0D, (byte)0x0A};
	private static final byte[] DEFAULT_ESC_LINE_PREFIX 	= new byte[] { };
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON 	= new byte[] {(byte)0x1B, (byte)0x21, (byte)0x01};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF 	= new byte[] {(byte)0x1B, (byte)0x21, (byte)0x00};
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON 	= new byte[] {(byte)0x1B, (byte)0x33, (byte)0x08};
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF 	= new byte[] {(byte)0x1B, (byte)0x32};
	private static final byte[] DEFAULT_ESC_FONT_SLOVAK 	 	= new byte[] {(byte)0x1B, (byte)0x74, (byte)0x12};
	/**
	 * Emits one byte between two table-select commands; the trailing three bytes equal
	 * DEFAULT_ESC_FONT_SLOVAK, so text after it is back on the default table.
	 */
	private static final byte[] DEFAULT_ESC_EURO 	 			= new byte[] {(byte)0x1B, (byte)0x74, (byte)0x13, (byte)0xD5, (byte)0x1B, (byte)0x74, (byte)0x12};
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON 	 	= new byte[] {(byte)0x1D, (byte)0x21, (byte)0x10};
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF 	= new byte[] {(byte)0x1D, (byte)0x21, (byte)0x00};
	private static final byte[] DEFAULT_ESC_DEFAULT				= new byte[] {(byte)0x1B, (byte)0x61, (byte)0x00, (byte)0x1B, (byte)0x20, (byte)0x00, (byte)0x1B, (byte)0x2D, (byte)0x00, (byte)0x1B, (byte)0x45, (byte)0x00, (byte)0x1B, (byte)0x47, (byte)0x00, (byte)0x1D, (byte)0x21, (byte)0x00};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT		= new byte[] {(byte)0x1B, (byte)0x61, (byte)0x00};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER	= new byte[] {(byte)0x1B, (byte)0x61, (byte)0x01};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT		= new byte[] {(byte)0x1B, (byte)0x61, (byte)0x02};
	private static final byte[] DEFAULT_ESC_SPACE 	 			= new byte[] {(byte)0x20};
	
	/**
	 * These widths are used only by getParagonItemSaleFormat to size the quantity, unit, price and
	 * unit price fields.
	 */
	private static final int PARAGON_ITEM_QUANTITY_LENGTH = 8;
	private static final int PARAGON_ITEM_UNIT_LENGTH = 3;
	private static final int PARAGON_ITEM_PRICE_LENGTH = 8;
	private static final int PARAGON_ITEM_UNIT_PRICE_LENGTH = 8;
	
	/**
	 * getInstance returns a new object on each call, so no state is shared between callers.
	 */
	protected SunmiN() {charset=Charset.forName(CHARSET_NAME);}
	public static SunmiN getInstance() {return new SunmiN();}
	
	/**
	 * Returns the shared static arrays themselves, so a caller that modifies one changes it for
	 * every later use. Types without a case get a new empty array.
	 */
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {		
		switch(sequenceType) {
			case ALIGNMENT_LEFT: return DEFAULT_ESC_ALIGNMENT_LEFT;
			case ALIGNMENT_CENTER: return DEFAULT_ESC_ALIGNMENT_CENTER;
			case ALIGNMENT_RIGHT: return DEFAULT_ESC_ALIGNMENT_RIGHT;
			case SPACE: return DEFAULT_ESC_SPACE;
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
			case INIT_PRN: return PRINTER_INIT;
		}
		return new byte[] {};
	}
	
	@Override
	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
		switch(alignment) {
			case LEFT: return DEFAULT_ESC_ALIGNMENT_LEFT;
			case CENTER: return DEFAULT_ESC_ALIGNMENT_CENTER;
			case RIGHT: return DEFAULT_ESC_ALIGNMENT_RIGHT;
		}
		return new byte[] {};
	}
	
	@Override
	public int getCharPerRow() {if(super.getCharPerRow() == 0) return 31;return super.getCharPerRow();}
	
	@Override
	public boolean isQRsupport() {return true;}
	
	@Override
	public int getCharPerRowInternalReceipt() {return 32;}
	
	public int getDotsPerLine() {return 512;}
	
	@Override
	public int getCharPerRowReceipt() {return 31;}	
	
	/**
	 * Builds the commands in a fixed order: font, height, width and text position, then the print
	 * command with type and data. fontSize and position values without a case write no parameter
	 * byte, and a null value throws from the switch. height and width are cast to a byte, so
	 * values above 255 keep only their low eight bits.
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION position, BARCODE_FONT_SIZE fontSize, int height, int width) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] {0x1d, 0x66}); // set font
			switch(fontSize) {
				case LARGE: baos.write(0); break;
				case SMALL: baos.write(1); break;
			}

			baos.write(new byte[] {0x1d, 0x68, (byte)height}); // set height
			baos.write(new byte[] {0x1d, 0x77, (byte)width}); // set width
			baos.write(new byte[] {0x1d, 0x48}); // set position - human-readable
			switch(position) {
				case NONE: baos.write(0); break;
				case ABOVE: baos.write(1); break;
				case BELOW: baos.write(2); break;
				case BOTH: baos.write(3); break;
			}
			baos.write(new byte[] {0x1d, 0x6b}); // print barcode
			// The first group of types ends the data with a 0, the second sends its length first.
			switch(barcodeType) {
				case UPC_A: baos.write(0x00); break;
				case UPC_E: baos.write(0x01); break;
				case EAN13: baos.write(0x02); break;
				case EAN8: baos.write(0x03); break;
				case CODE39: baos.write(0x04); break;
				case ITF: baos.write(0x05); break;
				case CODABAR: baos.write(0x06); break;
				case UPC_Ax: baos.write(0x41); break;
				case UPC_Ex: baos.write(0x42); break;
				case EAN13x: baos.write(0x43); break;
				case EANS: baos.write(0x44); break;
				case CODE39x: baos.write(0x45); break;
				case ITFx: baos.write(0x46); break;
				case CODABARx: baos.write(0x47); break;
				case CODE93: baos.write(0x48); break;
				case CODE128: baos.write(0x49); break;
			}
				
			// The string is encoded with the instance charset. The inherited writeBarcodeData gets
			// the type so it can choose how the data is framed.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	/**
	 * Writes a three-byte header with kc truncated to a byte, then appends bmpRasterBytes
	 * unchanged, so the caller must supply the image already in the printer's format.
	 */
	public byte[] loadNvImage(int kc, byte[] bmpRasterBytes) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write(0x71);
			baos.write((byte)kc);
			baos.write(bmpRasterBytes);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	/**
	 * Needs no try block because ByteArrayOutputStream.write(int) declares no IOException.
	 */
	public byte[] printNvImage(int kc) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write(0x70);
		baos.write((byte)kc);
		baos.write(0);
		return baos.toByteArray();
	}
	
	/**
	 * width is rounded up to a multiple of 8, and height becomes the number of 8-row groups.
	 * Output goes out in bands of at most 48 groups, each with a header, column-ordered data and a
	 * trailing three-byte command. For example, width 100 and height 100 give 104 and 13, so one
	 * band of 13 groups holds 104 × 13 = 1352 bytes. data must hold at least height groups times
	 * the rounded width bytes, or the index p runs past its end.
	 */
	public byte[] printImage(int width, int height, byte[] data) throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		width = ((width + 7) / 8) * 8;
		height = (height + 7) / 8;
		int timeToWait;
		int numberOfRasterRows = 48;
		for (int i = 0; i < height; i += numberOfRasterRows) {
			if((i+numberOfRasterRows)<height) {
				timeToWait = numberOfRasterRows;
			}else{
				timeToWait = height-i;
			}
					
			baos.write(0x1d);
			baos.write(0x2a);
			// Since width is already a multiple of 8, this is width/8, for example 13 for 104. The
			// byte cast keeps only the low bits once width passes 2040.
			baos.write((byte)((width+7)/8));
			baos.write((byte)timeToWait);
			// Walks columns first, then groups within the band, so the data is read out of its
			// row-major layout in column order.
			for(int k=0;k<width;k++) {
				for(int l=0;l<timeToWait;l++) {
					  int p = (i+l)*width+k;
					  baos.write(data[p]);
				}
				
			}
			baos.write(0x1D);
			baos.write(0x2F);
			baos.write(0x03);
		}				
		
		return baos.toByteArray();
	}
	
	/**
	 * Each command is paired with 1, and all four are the constants that parsePrinterStatus
	 * compares against.
	 */
	@Override
	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc[] esc = new PrinterEsc[] {
				new PrinterEsc(PRINTER_STATUS,1),
				new PrinterEsc(OFFLINE_STATUS,1),
				new PrinterEsc(ERROR_STATUS,1),
				new PrinterEsc(PAPER_SENSOR_STATUS,1)
		};
		return esc;
	}

	@Override
	public PrinterEsc getPrinterConnectionStatus() {return null;
	}

	@Override
	public PrinterStatus parsePrinterStatus(PrinterEsc[] arrayEsc) {
		PrinterStatus status = new PrinterStatus();
		
		try {
			
			for(PrinterEsc e : arrayEsc) {
				if(Arrays.equals(e.getEsc(),PRINTER_STATUS)) {
					if((e.getResponse()[0] & (1 << 3)) == (1 << 3)) {
						status.setOnline(false);
					}else {
						status.setOnline(true);
					}
				}else if(Arrays.equals(e.getEsc(),OFFLINE_STATUS)) {
					if((e.getResponse()[0] & (1 << 2)) == (1 << 2)) {
						status.setCoverOpen(true);
					}else {
						status.setCoverOpen(false);
					}
					if((e.getResponse()[0] & (1 << 5)) == (1 << 5)) {
						status.setEndOfPaper(true);
					}else {
						status.setEndOfPaper(false);
					}
				}else if(Arrays.equals(e.getEsc(),ERROR_STATUS)) {
					if((e.getResponse()[0] & (1 << 3)) == (1 << 3)) {
						status.setAutoCutterError(true);
					}else {
						status.setAutoCutterError(false);
					}
				} else if(Arrays.equals(e.getEsc(),PAPER_SENSOR_STATUS)) {
					if((e.getResponse()[0] & ((1 << 2) | (1 << 3))) == ((1 << 2) | (1 << 3))) {
						status.setPaperNearToEnd(true);
					}else {
						status.setPaperNearToEnd(false);
					}
				}	
			}
		}catch(Exception e) {
			status.setPrinterResponseError(e.getMessage());
		}
		
		return status;
	}
	
	@Override
	public byte[] getQrCode(String data,QR_CODE_TYPE type) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0x01);
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			// The stored-data length counts the three bytes 31 50 30 plus the data, sent as a
			// two-byte little-endian value. For example, "ABC" gives 6, written as 06 00. It
			// counts chars, not encoded bytes, and the two match only while each char encodes to
			// one byte.
			int l = data.length() + 3;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			baos.write(bBuff.putInt(l).array(), 0, 2);
			baos.write(0x31);
			baos.write(0x50);
			baos.write(0x30);
			baos.write(data.getBytes(charset));
			baos.write(0x1D);
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x03);
			baos.write(0x00);
			baos.write(0x31);
			baos.write(0x45);
			// V3_CLM and V5_CLM write the same byte; any other type writes none.
			switch (type) {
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
			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06 }); // size of qrcode
			baos.write(0x0D);
			baos.write(0x0A);
			baos.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 });
			baos.write(0x0D);
			baos.write(0x0A);
			baos.write(0x1B);
			baos.write(0x61);
			baos.write(0x00);
			baos.write(0x0D);
			baos.write(0x0A);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}
	
	@Override
	public String rewriteEscSequence(String content, boolean hasBlackBand, boolean hasRedBand) {
		content = SunmiNRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(content, getCharset(), hasBlackBand, this);
		content = SunmiNRewriter.REWRITER_CR.rewrite(content, getCharset(), hasBlackBand, this);
		content = SunmiNRewriter.REWRITER_CUTTER.rewrite(content, getCharset(), hasBlackBand, this);
		content = SunmiNRewriter.REWRITER_DOUBLE_STRIKE.rewrite(content, getCharset(), hasBlackBand, this);
		
		content = SunmiNRewriter.REWRITER_DOUBLE_WIDTH.rewrite(content, getCharset(), hasBlackBand, this); 
		content = SunmiNRewriter.REWRITER_EMPHASIZED.rewrite(content, getCharset(), hasBlackBand, this); 
		
		content = SunmiNRewriter.REWRITER_LF.rewrite(content, getCharset(), hasBlackBand, this);
		content = SunmiNRewriter.REWRITER_REVERSE.rewrite(content, getCharset(), hasBlackBand, this); 
		content = SunmiNRewriter.REWRITER_ROTATE.rewrite(content, getCharset(), hasBlackBand, this); 
		content = SunmiNRewriter.REWRITER_LOGO.rewrite(content, getCharset(), hasBlackBand, this); 
		content = SunmiNRewriter.REWRITER_SHUFFLE.rewrite(content, getCharset(), hasBlackBand, this); 
		content = SunmiNRewriter.REWRITER_UNDERLINE.rewrite(content, getCharset(), hasBlackBand, this); 
		content = SunmiNRewriter.REWRITER_UPSIDE_DOWN.rewrite(content, getCharset(), hasBlackBand, this); 
		content = SunmiNRewriter.REWRITER_EURO.rewrite(content, getCharset(), hasBlackBand, this); 
		content = SunmiNRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(content, getCharset(), hasBlackBand, this); 
		return content;
	}
	
	@Override
	public String getVatTableFormat() {
		// Field widths 3+9+9+9+1 add up to 31, the value getCharPerRowReceipt returns.
		return "%1$3s%2$9s%3$9s%4$9s%5$1s";
	}

	@Override
	public String getVatTableTotalText() {
		return "CLK";
	}
	
	@Override
	public String getVatTableTitle() throws EKasaException {
		return "Sadzba Bez DPH    DPH   Celkom"; 
	}
	
	@Override
	public int getParagonItemDiscountPriceSize() {return 8;}
	
	@Override
	public String getParagonItemSaleFormat(boolean vatPayer) {
		if(vatPayer) {
			return "%1$-"+getCharPerRow()+"s"+"%2$"+PARAGON_ITEM_QUANTITY_LENGTH+"s"+"%3$"+PARAGON_ITEM_UNIT_PRICE_LENGTH+"s"+"%4$-"+PARAGON_ITEM_UNIT_LENGTH+"s"+"%5$"+PARAGON_ITEM_PRICE_LENGTH+"s"+"%6$3s"+"%7$1s";
		}else {
			return "%1$-"+getCharPerRow()+"s"+"%2$"+PARAGON_ITEM_QUANTITY_LENGTH+"s"+"%3$"+PARAGON_ITEM_UNIT_PRICE_LENGTH+"s"+"%4$-"+PARAGON_ITEM_UNIT_LENGTH+"s"+"%5$"+PARAGON_ITEM_PRICE_LENGTH+"s"+"%6$1s"+Localization.getString("bez");
		}
	}
	
	@Override
	public String getParagonItemVoucherFormat(boolean vatPayer) {
		if(vatPayer) {
			return "%3$16s"+"%4$-3s"+"%5$8s"+"%6$3s"+"%7$1s";
		}else {
			return "%3$16s"+"%4$-3s"+"%5$8s"+"%6$1s"+Localization.getString("bez");
		}
	}
	
	@Override
	public int[] getVatTableCols() {
		// The four middle entries repeat the first four field widths of getVatTableFormat.
		return new int[] {0,3,9,9,9,0};
	}

	@Override
	public boolean printEmptyVatTableRow() {
		return false;
	}

}
