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
 * Ovládač tlačiarne 'Universal218012BQO'.
 * 
 * / Tabulkový kód: PC852 Latin 2 /
 */
public class Universal218012BQO extends AbstractPrinterInterface{
	
	/**
	 * The constructor reads this name when each instance is built. A change to it affects only
	 * drivers created after the change. It must name a charset known to the JVM, or construction
	 * fails.
	 */
	public static String CHARSET_NAME = "CP852";
	
	/* ESC sekvencie */
	private final static byte[] PRINTER_INIT = (new byte[]{(byte) 0x1B, (byte) 0x21, (byte) 0x01, (byte) 0x1B, (byte) 0x74, (byte) 0x12}); // Font + kodova tabulka

	private final static byte[] PRINTER_STATUS = (new byte[]{(byte) 0x10, (byte) 0x04, (byte) 0x01});
	private final static byte[] OFFLINE_STATUS = (new byte[]{(byte) 0x10, (byte) 0x04, (byte) 0x02});
	private final static byte[] ERROR_STATUS = (new byte[]{(byte) 0x10, (byte) 0x04, (byte) 0x03});
	private final static byte[] PAPER_SENSOR_STATUS = (new byte[]{(byte) 0x10, (byte) 0x04, (byte) 0x04});
	
	private final static byte[] DEFAULT_ESC_CR            = (new byte[]{(byte) 0x0D});
	private final static byte[] DEFAULT_ESC_LF            = (new byte[]{(byte) 0x0A});
	private final static byte[] DEFAULT_ESC_CRLF          = (new byte[]{(byte) 0x0D , (byte) 0x0A});
	private final static byte[] DEFAULT_ESC_OREZ          = (new byte[]{(byte) 0x1D , (byte) 0x56 , (byte) 0x42 , (byte) 0x90});
	private final static byte[] DEFAULT_ESC_LINE_PREFIX   = new byte[]{};
	private final static byte[] DEFAULT_ESC_FONT_CONDENSE_ON  = (new byte[]{(byte) 0x1B , (byte) 0x21 , (byte) 0x01});
	private final static byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = (new byte[]{(byte) 0x1B , (byte) 0x21 , (byte) 0x00});
	private final static byte[] DEFAULT_ESC_LINE_CONDENSE_ON  = (new byte[]{(byte) 0x1B , (byte) 0x33 , (byte) 0x08});
	private final static byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = (new byte[]{(byte) 0x1B , (byte) 0x32});
	private final static byte[] DEFAULT_ESC_FONT_SLOVAK   = (new byte[]{(byte) 0x1B , (byte) 0x74 , (byte) 0x12});
	private final static byte[] DEFAULT_ESC_EURO         = (new byte[]{(byte) 0x1B , (byte) 0x74 , (byte) 0x13 , (byte) 0xD5 , (byte) 0x1B , (byte) 0x74 , (byte) 0x12});
	private final static byte[] DEFAULT_ESC_DOUBLE_CHAR_ON  = (new byte[] {(byte) 0x1D , (byte) 0x21 , (byte) 0x10});
	private final static byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = (new byte[] {(byte) 0x1D , (byte) 0x21 , (byte) 0x00});
	private final static byte[] DEFAULT_ESC_DEFAULT         = (new byte[] {(byte) 0x1B , (byte) 0x61 , (byte) 0x00,
																		   (byte) 0x1B , (byte) 0x20 , (byte) 0x00,
																		   (byte) 0x1B , (byte) 0x2D , (byte) 0x00,
																		   (byte) 0x1B , (byte) 0x32 ,
																		   (byte) 0x1B , (byte) 0x45 , (byte) 0x00,
																		   (byte) 0x1B , (byte) 0x47 , (byte) 0x00,
																		   (byte) 0x1D , (byte) 0x50 , (byte) 0x00 , (byte) 0x00, 
																		   (byte) 0x1B , (byte) 0x25 , (byte) 0x00,
																		   (byte) 0x1B , (byte) 0x21 , (byte) 0x01,
																		   (byte) 0x1B , (byte) 0x32 ,
																		   (byte) 0x1B , (byte) 0x74 , (byte) 0x12});
	private final static byte[] DEFAULT_ESC_ALIGNMENT_LEFT    = (new byte[] {(byte) 0x1B , (byte) 0x61 , (byte) 0x00});
	private final static byte[] DEFAULT_ESC_ALIGNMENT_CENTER  = (new byte[] {(byte) 0x1B , (byte) 0x61 , (byte) 0x01});
	private final static byte[] DEFAULT_ESC_ALIGNMENT_RIGHT   = (new byte[] {(byte) 0x1B , (byte) 0x61 , (byte) 0x02});
	private final static byte[] DEFAULT_ESC_SPACE             = (new byte[] {(byte) 0x20});
	
	/**
	 * Instances are built only through getInstance.
	 */
	private Universal218012BQO(){
		super();
		// Every text path below (barcodes, QR data) encodes through this charset. CP852 maps each
		// encodable character to exactly one byte.
		charset = Charset.forName(CHARSET_NAME);
	}
	
	public static Universal218012BQO getInstance(){
		// Each call returns a new driver, so settings kept by the superclass are not shared
		// between callers.
		return new Universal218012BQO();
	}
	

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
			return new byte[]{};
		}
	}
	
	public byte[] getAlignment(PRINT_ALIGNMENT alignment){
		switch (alignment) {
		case LEFT:
			return DEFAULT_ESC_ALIGNMENT_LEFT;
		case CENTER:
			return DEFAULT_ESC_ALIGNMENT_CENTER;
		case RIGHT:
			return DEFAULT_ESC_ALIGNMENT_RIGHT;
		default:
			return new byte[]{};
		}
	}

	/**
	 * Vrati pocet znakov na riadok, ak nie je nastaveny, tak 41.
	 * 
	 * @return int pocet znakov na riadok
	 */
	@Override
	public int getCharPerRow(){
		// Zero means no width has been set, so the width falls back to 41, the same value
		// getCharPerRowReceipt returns.
		if(super.getCharPerRow() == 0)return 41;
		else return super.getCharPerRow();
	}

	/**
	 * Metoda vracia, či tlačiareň podporuje QR kód
	 * 
	 * @return true ak QR kód je podporovaný, inak false
	 */
	public boolean isQRsupport(){
  		return true;
  	}
	
	/**
	 * Vrati sirku tlace v bodoch
	 * 
	 * @return int sirka v bodoch
	 */
	public int getDotsPerLine(){
		return 512;
	}
	
	
	/**
	 * Vytvori sekvenciu pre tlac ciaroveho kodu.
	 * 
	 * GS f n - pismo HRI znakov
	 * GS h n - vyska ciaroveho kodu
	 * GS w n - sirka ciaroveho kodu
	 * GS H n - pozicia HRI znakov
	 * GS k m - typ ciaroveho kodu a data ukoncene 0x00
	 */
	public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition,
			BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[]{(byte) 0x1D, (byte) 0x66}); 			//GS f n -Select font for HRI characters
			// Only LARGE and SMALL write the n byte of GS f.
			switch (fontSize) {
			case LARGE: 
				baos.write(0x00); 
				break;
			case SMALL: 
				baos.write(0x01); 
				break;
			}
			// Height and width are cast to byte, so only the low 8 bits are sent. For example, 300
			// becomes 44.
			baos.write(new byte[]{(byte) 0x1D, (byte) 0x68, (byte) bcHeight});//GS h n - Set bar code height
			baos.write(new byte[]{(byte) 0x1D, (byte) 0x77, (byte) bcWidth});//GS w n -Set bar code width
			baos.write(new byte[]{(byte) 0x1D, (byte) 0x48});				//GS H n - Select print position of HRI characters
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
			
			baos.write(new byte[]{(byte) 0x1D, (byte)0x6B}); //GS k - Select bar code type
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
			}
			// The barcode data is encoded in the driver charset.
			writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
			
			return baos.toByteArray();
		} catch (IOException e) {
			// Error code 13 wraps write failures. Writes to a ByteArrayOutputStream do not fail
			// with an IOException, but the write(byte[]) signature still requires it to be
			// handled.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Nacitaj bitmapu do pamete tlaciarni (FS q n).
	 * 
	 * @param count int hodnota parametra n
	 * @param data data bitmap
	 * 
	 * @return byte[] data pre tlaciaren
	 * @throws EKasaException 
	 */
	public byte[] loadNvImage(int count, byte[] data) throws EKasaException{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x1C);
			baos.write(0x71); //q
			// n is cast to byte, so only values 0 to 255 survive unchanged. data is appended as
			// given and must already be in the FS q layout.
			baos.write((byte) count);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	/**
	 * Vytlaci bitmapu ulozenu v pamati tlaciarne s danym indexom (FS p n 0).
	 * 
	 * @param index int
	 * 
	 * @return byte[] data pre tlaciaren
	 * @throws EKasaException 
	 */
	public byte[] printNvImage(int index) throws EKasaException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1C);
		baos.write(0x70); //p 
		// The index is cast to byte. The trailing 0x00 is the mode byte of FS p n m.
		baos.write((byte) index);
		baos.write(0x00);
		return baos.toByteArray();
	}

	/**
	 * Vytlaci obrazok po pasoch vysokych najviac 48 bajtov:
	 * GS * x y data - definuje bitovy obrazok, GS / 3 - vytlaci ho.
	 */
	public byte[] printImage(int width, int height, byte[] bmp)	throws EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// w is the width rounded up to whole bytes, e.g. width 100 gives w 104. It is also the
		// stride of one byte-row in bmp: row r starts at r*w.
		int w = ((width + 7) / 8) * 8; //zaokruhli na byte  
		// h is the number of 8-dot byte-rows, e.g. height 100 gives 13.
		int h = (height+7)/8; // #bytes  
        // The image is sent in bands of at most 48 byte-rows. For h = 60 that means a band of 48
        // followed by a band of 12.
        for (int y0=0; y0 < h; y0+=48) {
                // The last band takes whatever rows remain, so no band ever reads past row h-1.
                int lengthY = ((y0+48) < h) ? 48 : h - y0;
                baos.write(0x1D);
                baos.write(0x2A);
                // The x parameter of GS * is sent as the byte count (width+7)/8. The cast keeps
                // only the low 8 bits.
                baos.write((byte) ((width+7)/8));
                baos.write((byte) lengthY);
                // Data is emitted column by column, with lengthY bytes per x. bmp must therefore
                // hold at least h*w bytes, or the index on the next lines throws
                // ArrayIndexOutOfBoundsException.
                for(int x=0; x< w; x++){
                	for(int y=0;y<lengthY;y++){
                		int p = ((y0+y)*w)+x;
                		baos.write(bmp[p]);
                		p++;
                	}
                }
                // GS / 3 prints the band defined just above it before the next band redefines the
                // image.
                baos.write(0x1D);
                baos.write(0x2F);
                baos.write(0x03);
        }
		return baos.toByteArray();
	}
	
	public PrinterEsc[] getPrinterStatusEsc() {
		PrinterEsc[] esc =
			{
				new PrinterEsc(PRINTER_STATUS, 1),
				new PrinterEsc(OFFLINE_STATUS, 1),
				new PrinterEsc(ERROR_STATUS, 1),
				new PrinterEsc(PAPER_SENSOR_STATUS, 1),
			};
		return esc;
	}
	
	public PrinterEsc getPrinterConnectionStatus(){
		// No connection status command exists for this printer. Callers receive null.
		return null;
	}
	
	public PrinterStatus parsePrinterStatus(PrinterEsc[] esc){
		PrinterStatus status = new PrinterStatus();
		try{
			
			for (PrinterEsc e: esc){
               // Responses are matched to their request by comparing the command bytes. Each
               // request expects one response byte, as declared in getPrinterStatusEsc.
               if(Arrays.equals(e.getEsc(), PRINTER_STATUS)){
            	   if((e.getResponse()[0] & 0x08) == 0x08){
            		   //printer is offline
            		   status.setOnline(false);
            	   }else{
            		   status.setOnline(true);
            	   }
               } else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)){
            	   if((e.getResponse()[0] & 0x04) == 0x04){
            		   //cover open
            		   status.setCoverOpen(true);
            	   }else{
            		   status.setCoverOpen(false);
            	   }
            	   if((e.getResponse()[0] & 0x20) == 0x20){
             		   //out of paper
            		   status.setEndOfPaper(true);
            	   }else{
            		   status.setEndOfPaper(false);
            	   }
               } else if(Arrays.equals(e.getEsc(), ERROR_STATUS)){
            	   if((e.getResponse()[0] & 0x08) == 0x08){
            		   //error occured
            		   status.setAutoCutterError(true);
            	   }else{
            		   status.setAutoCutterError(false);
            	   }
               } else if(Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)){
            	   // Both bits 0x04 and 0x0C must be set. A single bit of the pair is not enough
            	   // to report paper near end.
            	   if((e.getResponse()[0] & 0x0C) == 0x0C){
            		   //Rolling paper near end detected.
            		   status.setPaperNearToEnd(true);
            	   }else{
            		   status.setPaperNearToEnd(false);
            	   }
               }
			}
		}catch(Exception e){
			status.setPrinterResponseError(e.getMessage());
		}
		return status;
	}

	public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The QR code is printed centred. Justification is set back to left at the end, so
			// later text is not centred.
			baos.write(0x1B); 	//ESC a n – Select justification
			baos.write(0x61); 
			baos.write(0x01); 
			
			baos.write(0x1D); 	//GS ( k pL pH cn fn m d... – Store QR data
			baos.write(0x28);
			baos.write(0x6B);
			
			// The length covers the three bytes cn, fn and m plus the data. It counts chars, which
			// equals the encoded byte count only because CP852 is one byte per char. Example: 120
			// chars gives 123.
			int dataLength = 3+qrCode.length();
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			// The int is written little-endian, so its first two bytes are pL and pH. For 123
			// these are 0x7B 0x00. Data above 65532 chars would lose its high bits.
			bBuff.putInt(dataLength);
			baos.write(bBuff.array(),0,2);				//pL pH = pocet znakov + 3
			
			baos.write(0x31); 	// cn  31 hex (QR code)
			baos.write(0x50);	// fn  50 hex 80 dec (Store data)
			baos.write(0x30);	// m   30 hex
			
			
			baos.write(qrCode.getBytes(charset));
			
			// The error correction level, module size and print command must follow the store
			// command, because printing uses the data already stored in the printer.
			baos.write(0x1D); 	//GS ( k pL pH cn fn n – Set error correction level
			baos.write(0x28);
			baos.write(0x6B);
			baos.write(0x03);	// pL
			baos.write(0x00); 	// pH
			baos.write(0x31); 	// cn 31 hex (QR code)
			
			baos.write(0x45);	//fn 45 hex 69 dec (Set error correction level)
			// V3_CLM and V5_CLM both select level M. V4_CLL selects level L.
			switch(qrCodeType){
			case V3_CLM:
				baos.write(0x31);	// M 15%
				break;
			case V4_CLL:
				baos.write(0x30);	// L 7%
				break;
			case V5_CLM:
				baos.write(0x31);	// M 15%
				break;
			}
			
			
			// Set size of QR Code module to 6
			byte[] qrModuleCommand = {
					(byte) 0x1D,(byte) 0x28,(byte) 0x6B,(byte) 0x03,(byte) 0x00,
					(byte) 0x31,(byte) 0x43,(byte) 0x06};
			baos.write(qrModuleCommand);
			// Print stored QR Code
			byte[] qrPrintCommand = {(byte) 0x1D, (byte) 0x28, (byte) 0x6B, (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x51, (byte) 0x30};
			baos.write(qrPrintCommand);
						
			baos.write(0x1B); 	//ESC a n – Select justification
			baos.write(0x61); 
			baos.write(0x00); 
			
			return baos.toByteArray();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	public String rewriteEscSequence(String text, boolean printable, boolean announcement) {	
		// Rewriters run in this fixed order, and each one receives the output of the one before.
		// Moving one may change what later rewriters match.
		text = UniversalRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_CR.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_CUTTER.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_EMPHASIZED.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_LF.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_REVERSE.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_ROTATE.rewrite(text, this.getCharset(), printable, this);
		
		text = UniversalRewriter.REWRITER_LOGO.rewrite(text, this.getCharset(), printable, this);
		
		text = UniversalRewriter.REWRITER_SHUFFLE.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_UNDERLINE.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_EURO.rewrite(text, this.getCharset(), printable, this);
		
		text = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, this.getCharset(), printable, this);
		
		text = UniversalRewriter.REWRITER_ALIGNMENT.rewrite(text, this.getCharset(), printable, this);
		
		//QR handling
		text = UniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_SIZE.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_PRINT.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITER_QR_DATA.rewrite(text, this.getCharset(), printable, this);
		
		text = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(text, this.getCharset(), printable, this);
		text = UniversalRewriter.REWRITE_DISP.rewrite(text, this.getCharset(), printable, this);
		return text;	
	}

	/**
	 * Metoda vracia či daná tlačiareň podporuje default font.
	 * Ak tlačiareň nemá default font, je použitý condense režim
	 * 
	 * @return boolean 
	 */
	@Override
	public boolean isBaseFont(){
		// Returning false makes callers use the condensed mode instead of a base font.
		return false;
	}
	

	/* Is used for calculation width of each column
	 * 
	 * Every entry is coresponding to row element
	 * Each value represents relative part of receipt width
	 */
	public int[] getVatTableCols(){
		// Indexes 0 and 5 stay 0 by Java array defaults. The other values are relative shares of
		// the receipt width.
		int[] cols = new int[6];
		cols[1] = 6;
		cols[2] = 11;
		cols[3] = 11;
		cols[4] = 12;
		return cols;
	}
	

	/**
	 * Whether an empty row is printed between the totals and the vat rows.
	 * 
	 * @return boolean true if row between total and vat rows is to be added.
	 */
	public boolean printEmptyVatTableRow(){
		return false;
	}
	
	@Override
	public int getCharPerRowInternalReceipt() {
		// Internal receipts use 42 characters per row, while fiscal receipts use 41.
		return 42;
	}
	
	@Override
	public int getCharPerRowReceipt() {
		return 41;
	}

}
