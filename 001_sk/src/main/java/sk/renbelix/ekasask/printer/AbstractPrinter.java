package sk.renbelix.ekasask.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.List;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.BARCODE_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.driver.BmpPrinter;

/**
 * This is slave class of Printer con returns only part information for Printer
 */
public abstract class AbstractPrinter
{
	private static Logger LOG = LoggerManager.getLogger(AbstractPrinter.class.getName());
	
	/**
	 * Use Printer.alignText to use this char set in proper way
	 */
	protected Charset charset;
	
	/**
	 * Constant lenght line of '-'
	 */
	private String singleSeparator;
	/**
	 * Constant lenght line of '='
	 */
	private String doubleSeparator;
	
	
	/**
	 * The constructor calls the abstract getCharPerRow, so a subclass must answer it before its
	 * own fields are set; a value of 0 or less makes String.format throw.
	 */
	public AbstractPrinter()
	{
		// For 42 chars per row the format is "%42s", giving 42 spaces that are then turned into 42
		// '-' or '=' characters.
		String sc = "%" + this.getCharPerRow() + "s";
        singleSeparator = String.format(sc, "");
        singleSeparator = singleSeparator.replace(" ", "-");
        doubleSeparator = String.format(sc, "");
        doubleSeparator = doubleSeparator.replace(" ", "=");
	}
		
	public String getSingleSeparator() {
		return singleSeparator;
	}

	public String getDoubleSeparator() {
		return doubleSeparator;
	}

	public Charset getDefaultCharset()
	{
		return this.charset;
	}
	

	
	/**
	 * Return ESC sequence for alignment
	 * @param align
	 * @return
	 */
	public abstract byte[] getAlignment(PRINT_ALIGNMENT align);
	
	/**
	 * Returns char per row of printed paragon
	 * @return
	 */
	public abstract int getCharPerRow();
	
	/**
	 * Return true if QR code is support on this printer
	 * @return
	 */
	public abstract boolean isQRsupport();
	
	/**
	 * Return printer dot per line
	 * @return
	 */
	public abstract int getDotsPerLine();
	
	
	public Charset getCharset()
	{
		return this.charset;
	}
	
	/**
	 * Returns instance of AbstractPrinter class specific for printer type
	 * @param className
	 * @return
	 */
	public static AbstractPrinter getInstance(String className)
	{
		try
		{
			final Class<?> c=Class.forName(className);
			final Method m=c.getMethod("getInstance");
			return (AbstractPrinter)m.invoke(null);
		}
		catch(Exception e)
		{
			LOG.fatal("Printer driver initialization",e);
			return null;
		}
	}
	
	/**
	 * <p>Returns ESC sequence for printing an image. The image shoul be bitmap 1bpp.</p>
	 * <p>Number of pixel in one line should be multiple of 8.</p>
	 * @param pixelWidth
	 * @param pixelHeight
	 * @param imageData 
	 * @return
	 * @throws EKasaException
	 */
	public abstract byte[] printImage(int pixelWidth, int pixelHeight, byte[] imageData) throws EKasaException;
	
	/**
	 * Load image on non volatile memory into slot and returns ESC sequence
	 * @param slot
	 * @param imageData
	 * @return
	 * @throws EKasaException
	 */
	public abstract byte[] loadNvImage(int slot, byte[] imageData) throws EKasaException;
	
	/**
	 * Print image from non-volatile memory into slot and returns ESC sequence
	 * @param slot
	 * @return
	 * @throws EKasaException
	 */
	public abstract byte[] printNvImage(int slot) throws EKasaException;
	
	/**
	 * Get specified ESC sequence for specified type
	 * @param type
	 * @return
	 */
	public abstract byte[] getEscSequence(PRINT_SEQUENCE_TYPE type);
	
	/**
	 * Get barcode ESC sequence for specified number that is passed as string and for specified type
	 * @param value
	 * @param type
	 * @param textPosition
	 * @param fontSize
	 * @param barHeight
	 * @param barWidth
	 * @return
	 * @throws EKasaException 
	 */
	public abstract byte[] getBarcode(String value, BARCODE_TYPE type, BARCODE_TEXT_POSITION textPosition,BARCODE_FONT_SIZE fontSize, int barHeight,int barWidth) throws EKasaException;
	
	/**
	 * Writes the barcode data after the ESC/POS GS k type byte: the types from UPC_Ax on (codes
	 * 0x41-0x49) take a length byte before the data, the others end the data with a 0x00 byte.
	 * @param baos the command being built, up to the type byte
	 * @param type the barcode type the type byte was chosen for
	 * @param data the barcode text, already encoded with the printer charset
	 * @throws IOException
	 */
	protected static void writeBarcodeData(ByteArrayOutputStream baos, BARCODE_TYPE type, byte[] data) throws IOException
	{
		if (type.compareTo(BARCODE_TYPE.UPC_Ax) >= 0) {
			baos.write(data.length);
			baos.write(data);
		} else {
			baos.write(data);
			baos.write(0x00);
		}
	}
	
	/**
	 * <p>Method returns ESC sequence as array of byte arrays for each message. </p>
	 * <p>Use getPrinterConnectionStatus to get connection status</p>
	 * <p>Use parsePrinterStatus to interpret ESC bytes response</p>
     * @see sk.renbelix.ekasask.printer.AbstractPrinter#getPrinterConnectionStatus()
     * @see sk.renbelix.ekasask.printer.AbstractPrinter#parsePrinterStatus(PrinterEsc[])
	 * @return
	 */
	public abstract PrinterEsc[] getPrinterStatusEsc();
	
	/**
	 * Returns ESC sequence for connection check
	 * @return
	 */
	public abstract PrinterEsc getPrinterConnectionStatus();
	
	/**
	 * Interpret response from printer and reutrns parset status
	 * @param responses
	 * @return
	 */
	public abstract PrinterStatus parsePrinterStatus(PrinterEsc[] responses);
	
	/**
	 * Returns QRcode printable ESC sequence.
	 * @see sk.renbelix.ekasask.enumeration.QR_CODE_TYPE
	 * @param data
	 * @param type
	 * @return
	 * @throws EKasaException
	 */
	public abstract byte[] getQrCode(String data, QR_CODE_TYPE type) throws EKasaException;
		
	/**
	 * Rewrite ESC sequence in text
	 * @param data
	 * @param countingOnly // you can cut string using this flag, the result string will be smaller than origin (something like STREAM)
	 * @param announcement // announcement uses diferent set of escape commands
	 * @return
	 */
	public abstract String rewriteEscSequence(String data,boolean countingOnly,boolean announcement);
	
    /**
     * Return array of vat table col size. Known cols are from left:
     * <br>1. left margin - leave empty col before table on paragon
     * <br>2. vat rate - % with procent sign
     * <br>3. sum without vat for each rate
     * <br>4. sum of vat for each rate
     * <br>5. sum of table - row without vat + vat
     * <br>6. right margin - no printable text
     * @return
     */
    @Deprecated
    public abstract int[] getVatTableCols();
    
    /**
     * Return title of vat table as found on paragon
     * @return
     */
    public String getVatTableTitle() throws EKasaException
    {
    	// Needs at least six column widths; index 0 and index 5 are margins and are written only
    	// when greater than zero.
    	int[] cols=getVatTableCols();
    	
    	StringBuilder sb=new StringBuilder();
    	// leave empty col - STORNO row
    	if (cols[0]>0) sb.append(String.format("%" + cols[0] + "s",""));
    	
    	// Only the rate title is padded after the text as well as before it; the other titles are
    	// right aligned with leading spaces only.
    	sb.append(new String(Printer.alignText(this,Localization.getString("paragon.vat.rate"),PRINT_ALIGNMENT.RIGHT,cols[1],true,false),getCharset()));
    	sb.append(new String(Printer.alignText(this,Localization.getString("paragon.vat.base"),PRINT_ALIGNMENT.RIGHT,cols[2]),getCharset()));
    	sb.append(new String(Printer.alignText(this,Localization.getString("paragon.vat.vat"),PRINT_ALIGNMENT.RIGHT,cols[3]),getCharset()));
    	sb.append(new String(Printer.alignText(this,Localization.getString("paragon.vat.total"),PRINT_ALIGNMENT.RIGHT,cols[4]),getCharset()));
    	// space before last must be added
    	sb.append(" ");
    	// leave empty col - STORNO row 
    	if (cols[5]>0) sb.append(String.format("%" + cols[5] + "s",""));
    	
    	return sb.toString();
    }
    
    /**
     * Return text of vat table total line
     * @return
     */
    public String getVatTableTotalText()
    {
    	return Localization.getString("paragon.vat.total_amount");
    }

    /**
     * Return size of discount price on paragon
     * @return
     */
    public int getParagonItemDiscountPriceSize()
	{
		return 12;
	}
    
    /**
     * Returns format string for sale item rows.
     * @param platca
     * @return
     */
    public String getParagonItemSaleFormat(boolean platca)
    {
   		// Reserves 11 for the quantity, 3 for the unit, 12 for the price and 4 for the rest; with
   		// 42 chars per row this gives 42-30=12, and anything under 10 is raised to 10.
   		int unitPriceSize=this.getCharPerRow()-11-3-12-4;
    	// Argument 1 fills a whole row by itself, so the name is printed on its own line before
    	// the number columns.
    	if (platca)
    		return "%1$-" + this.getCharPerRow() + "s%2$" + (unitPriceSize>10?unitPriceSize:10) + "s%3$" + 11 + "s%4$-3s%5$12s" + "%6$3s" + "%7$1s";
    	else
    		return "%1$-" + this.getCharPerRow() + "s%2$" + (unitPriceSize>10?unitPriceSize:10) + "s%3$" + 11 + "s%4$-3s%5$12s" + "%6$1s" + Localization.getString("paragon.no_vat");
    }
    
    /**
     * Return format for voucher item
     * @param platca
     * @return
     */
    public String getParagonItemVoucherFormat(boolean platca)
    {
    	// Leaves out the name and unit price and widens column 3 by the unit price width; with 42
    	// chars per row column 3 is 12+11=23 wide.
    	int unitPriceSize=this.getCharPerRow()-11-3-12-4;
    	if (platca)
    		return "%3$" + (unitPriceSize+11)  + "s%4$-3s%5$" + 12 + "s" + "%6$3s" + "%7$1s";
    	else
    		return "%3$" + (unitPriceSize+11)  + "s%4$-3s%5$" + 12 + "s" + "%6$1s" + Localization.getString("paragon.no_vat");
    }
    
    /**
     * Return format for vat table, 5 columns are necessary to print
     * @return
     */
    public String getVatTableFormat()
    {
    	// The margin and rate widths are merged into argument 1, so the rate value is right
    	// aligned across both.
    	int[] cols=this.getVatTableCols();
    	
    	StringBuilder sb=new StringBuilder();
    	// leave empty col - STORNO row
    	sb.append("%1$").append(cols[0]+cols[1]);
    	sb.append("s%2$").append(cols[2]);
    	sb.append("s%3$").append(cols[3]);
    	sb.append("s%4$").append(cols[4]);
    	
    	// space before last must be added
    	sb.append("s%5$").append(1).append("s");
    	
    	return sb.toString();
    }
    
    
	/**
	 * Subclasses may return false to leave out the empty row under the VAT table.
	 */
	public boolean printEmptyVatTableRow()
	{
		// by default it is necessary to print empty row on paragon
		return true;
	}
    
    /**
     * Return printer driver for photo - can be overwritten by another printer driver instance
     * @return
     */
    public BmpPrinter getEmailPrinter()
    {
    	return BmpPrinter.getInstance();
    }
    
    /**
    * Split text into list of lines without word break
    * @param lst
    * @param text
    */
    public void splitText(List<String> lst,String text)
    {
    	this.splitText(lst, text, false);
    }
    
    /**
     * Split text into list of lines - if crop is enabled then word is not split
     * @param lst
     * @param text
     * @param crop
     */
    public void splitText(List<String> lst,String text, boolean crop)
    {
    	try
    	{
	        if (text == null)
	        {
	            return;
	        }
	        
	        // The row width is taken once per call, and every chunk is measured by its printable
	        // length after escape sequences are rewritten.
	        int end = getCharPerRow();
	        int dif = 0;
	 
	        // Tokens ~0A and ~0D in any pair or alone act as line breaks, and an empty line adds
	        // nothing to the list.
	        String[] ret = text.split("~0A~0D|~0D~0A|~0A|~0D");
	        for (String line : ret)
	        {
	            int length = line.length();
	            int start = 0;
	            
	            while (start < length)
	            {
	                if (length - start <= end)
	                {
	                    // koniec riadka vypise cely text
	                    lst.add(line.substring(start));
	                    start = length;
	                } 
	                else
	                {
	                    String pom = line.substring(start, start + end);
	                    
	                    // extend the chunk while escape sequences keep its printable length within the row
	                    for (dif=0;start + end + dif < length;dif++)
	                    {
	                    	pom=line.substring(start, start + end + dif);
	                    	String chk=rewriteEscSequence(pom,true,false);
	                    	if (chk.length()>end)
	                    	{
		                    	try
		                    	{
		                    		Printer.validateString(this,chk);
		                    		break;
		                    	}
		                    	catch(EKasaException ee)
		                    	{
		                    	}
	                    	}
	                    }
	                    
	                    // shrink the chunk until its printable text fits the row and is valid
	                    while ((start + end + dif > start))
	                    {
	                    	pom=line.substring(start, start + end + dif);
	                    	String chk=rewriteEscSequence(pom,true,false);
	                    	if (chk.length()<=end)
	                    	{
		                    	try
		                    	{
		                    		Printer.validateString(this,chk);
		                    		break;
		                    	}
		                    	catch(EKasaException ee)
		                    	{
		                    	}
	                    	}
	                    	dif=dif-1;
	                    }
	                    
	                    int diff=0;
	                    // When crop is set and a word would be cut, the chunk ends after the last
	                    // space in the first row width; with no space the word is still cut.
	                    if (crop)
	                    {
	                    	// The position here is end plus dif, so the space check and the chunk
	                    	// cover the same text.
	                    	if (start + end + dif < length && line.charAt(start+ end + dif)!=' ')
	                    	{
	                    		// rozbija slovo, cize mas hlada su v texte medzery
		                    	for (int j=0;j<end+dif;j++)
		                    	{
		                    		char ch=line.charAt(start+ end+dif-j-1);
		                    		if (ch==' ')
		                    		{
		                    			pom=line.substring(start, start + end+dif-j);
		                    			diff=j;
		                    			break;
		                    		}
		                    	}
	                    	}
	                    }
	                    
	                    lst.add(pom);
	                    // The next chunk starts where this one ended, less the characters moved to
	                    // the next line by the word break.
	                    start = start + end + dif-diff;
	                }
	            }
	        }
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
	

    /**
     * Wraps one line of print data into the packet the printer expects; printers without a line
     * protocol take the bytes as they are.
     */
    public byte[] getTransportContainer(byte[] data) throws EKasaException
    {
        return data;
    }

    /**
     * Loads an image into the printer RAM; printers without this support refuse it.
     */
    public byte[] loadRamImage(byte[] data) throws EKasaException
    {
        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_ESC);
    }

    /**
     * Prints the image loaded into the printer RAM; printers without this support refuse it.
     */
    public byte[] printRamImage() throws EKasaException
    {
        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_ESC);
    }

    /**
     * Column widths of a paragon item line; by default the item takes the whole row.
     */
    public int[] getParagonItemCols()
    {
        return new int[] { getCharPerRow() };
    }
}
