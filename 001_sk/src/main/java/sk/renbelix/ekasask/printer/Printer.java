package sk.renbelix.ekasask.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;

/**
 * <p>Helper methods for printers</p>
 * <p>
 * Pay attention to charset in which the printer can provide information
 * <br>Always use replaceEsc, validateString and alignText
 * <br>Example:
 * <br>Printer.replaceEsc(pr,pr.getDoubleSeparator())
 * <br>For dynamic values use Printer.alignText(pr,LOC.getString("paragon.rec.xxx"),PRINT_ALIGNMENT.xxx)
 * </p>
 */
public class Printer
{	
	/**
	 * Matches when the value holds any character 0 to 31 or 127, newline, tab and carriage return
	 * included.
	 */
	private static final Pattern CONTROL_CHARS_PATTERN;
	static
	{
		// build regexp for control characters
		StringBuilder sb = new StringBuilder(".*[");
		// The characters are put into the bracket class as they are; none of 0 to 31 or 127 is
		// special inside a Java regex class.
		for (int i = 0; i < 32; i++)
		{
			sb.append((char)(i));
		}
		sb.append((char)127);
		sb.append("]+.*");
		CONTROL_CHARS_PATTERN = Pattern.compile(sb.toString(), Pattern.DOTALL);
	}
	
	
	/**
	 * Validate if string contains character invalid for connection
	 * @param value
	 * @throws EKasaException
	 */
	public static void validateString(AbstractPrinter printer, String value) throws EKasaException
	{
		Matcher matcher = CONTROL_CHARS_PATTERN.matcher(value);
		if (matcher.matches())
		{
			throw new EKasaException(16L);
		}
		
		// every escape sequence must be parsed
		if (value.indexOf('~') != -1)
		{
			throw new EKasaException(16L);
		}
	}
	
	/**
	 * Replace bad characters in string
	 * @param value
	 */
	public static String replaceEsc(AbstractPrinter printer, String value) throws EKasaException
	{
		return Printer.replaceEsc(printer, value, false);
	}
	
	/**
	 * Replace bad characters in string
	 * @param value
	 */
	public static String replaceEsc(AbstractPrinter printer, String value,boolean announcement) throws EKasaException
	{
		return Printer.replaceEsc(printer, value,true,announcement);
	}
	
	/**
	 * Replace bad characters in string
	 * @param value
	 */
	public static String replaceEsc(AbstractPrinter printer, String value, boolean checkValidity ,boolean announcement) throws EKasaException
	{
		if (checkValidity)
		{
			Matcher matcher = CONTROL_CHARS_PATTERN.matcher(value);
			if (matcher.matches())
			{
				throw new EKasaException(16L);
			}
		}
		value=printer.rewriteEscSequence(value,false,announcement);
		
		if (checkValidity)
		{
			// every escape sequence must be parsed
			if (value.indexOf('~') != -1)
			{
				throw new EKasaException(16L);
			}
		}
		
		return value;
	}	
	
	
	/**
	 * Get size of string as it will be printed
	 * @param printer
	 * @param value
	 * @param announcement
	 * @return
	 */
	public static int getPrintableLength(AbstractPrinter printer, String value,boolean announcement)
	{
		// countingOnly true makes rewriting return text whose length equals the printed width.
		value=printer.rewriteEscSequence(value,true,announcement);
		return value.length();
	}
	
	/**
	 * Replace ESC sequence in string with character or sequence, fill chars (depending on alignment) and convert result string to bytearray with charset of printer.<br>
	 * @param value
	 * @return
	 */
	public static byte[] alignText(AbstractPrinter printer, String value, PRINT_ALIGNMENT align) throws EKasaException
	{
		return Printer.alignText(printer, value,align,printer.getCharPerRow());
	}
	
	/**
	 * Replace ESC sequence in string with character or sequence, fill chars (depending on alignment) and convert result string to bytearray with charset of printer.<br>
	 * @param value
	 * @return
	 */
	public static byte[] alignText(AbstractPrinter printer, String value, PRINT_ALIGNMENT align,int printerCharPerRow) throws EKasaException
	{
		return Printer.alignText(printer, value,align,printerCharPerRow,false,false);
	}
	
	/**
	 * Replace ESC sequence in string with character or sequence, fill chars (depending on alignment) and convert result string to bytearray with charset of printer.<br>
	 * @param printer
	 * @param value
	 * @param align
	 * @param fillCharAfter fill spaces also after the text
	 * @return
	 */
	public static byte[] alignText(AbstractPrinter printer, String value, PRINT_ALIGNMENT align, int printerCharPerRow, boolean fillCharAfter, boolean announcement) throws EKasaException
	{
		try
		{
			ByteArrayOutputStream bo=new ByteArrayOutputStream();
			int fillCharBeforeText=0;
			int fillCharAfterText=0;
	
			int textSize=getPrintableLength(printer,value,announcement);
			
			// Text wider than the row gives a negative fill, so no padding is written and the text
			// is not cut.
			switch(align)
			{
				case CENTER:
				{
					// Centering 10 characters in 42 gives 16 spaces before and 16 after; an odd
					// remainder puts the extra space after.
					fillCharBeforeText = (printerCharPerRow - textSize) / 2;
					fillCharAfterText=printerCharPerRow-fillCharBeforeText-textSize;
					break;
				}
				case RIGHT:
				{
					fillCharBeforeText=printerCharPerRow - textSize;
					break;
				}
				case LEFT:
				default:
				{
					fillCharAfterText=(printerCharPerRow - textSize);
					break;
				}
			}
			
			// dava najprv znaky vlavo a potom vpravo
			while (fillCharBeforeText>0)
			{
				bo.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.SPACE));
				fillCharBeforeText--;
			}
			
			// The text is checked for validity here, so bad input throws EKasaException 16 even
			// after padding has been written.
			bo.write(Printer.replaceEsc(printer, value, announcement).getBytes(printer.getCharset()));
			
			if (fillCharAfter)
			{
				while (fillCharAfterText>0)
				{
					bo.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.SPACE));
					fillCharAfterText--;
				}
			}
			
			return bo.toByteArray();
		}
		catch(IOException eio)
		{
			throw new EKasaException(13L);
		}
	}
	
	/**
	 * Format long to be lined like Decimal
	 * @param amount
	 * @param numberOfDecinalDigits
	 * @param charPerRow
	 * @return
	 */
	public static String formatNumber(long amount,int numberOfDecinalDigits,int charPerRow) 
	{		
		StringBuilder sb=new StringBuilder();
		// check sign
		boolean negative= amount<0;
		// Math.abs(Long.MIN_VALUE) stays negative, and the int cast loses digits for amounts over
		// the int range.
		amount=Math.abs(amount);
		
		if (numberOfDecinalDigits>0)
		{
			int num=(int)Math.pow(10, numberOfDecinalDigits);
			String sx=(negative?"-":"") + ((int)(amount / num));
			
			int fill=charPerRow - numberOfDecinalDigits - 1;
			if (fill<=0) fill=1;
			String paddedHead = String.format("%" + fill + "s", sx);
			sb.append(paddedHead);
			sb.append(".");
			sb.append(String.format("%0" + numberOfDecinalDigits + "d", amount % num));
		}
		else
		{
			String sx=(negative?"-":"") + ((int)amount);
			String paddedHead = String.format("%" + charPerRow + "s", sx);
			sb.append(paddedHead);
		}
		return sb.toString();
	}
	
	/**
	 * Format BigDecimal to be lined like Decimal
	 * @param amount
	 * @param charPerRow
	 * @return
	 */
	public static String formatNumber(BigDecimal amount, int charPerRow) 
	{		
		// Uses BigDecimal.toString, which may give exponent notation for some scales.
		return String.format("%" + charPerRow + "s", amount.toString());
	}
	
	/**
	 * String format
	 * @param amount
	 * @param charPerRow
	 * @param leftAlig
	 * @return
	 */
	public static String formatString(String amount,int charPerRow,boolean leftAlig) 
	{		
		return String.format("%" + (leftAlig?"-":"") + charPerRow + "s", amount);
	}


	/**
	 * Return validated format for printing item on receipt
	 * @param printer
	 * @param platca
	 * @return
	 * @throws EKasaException
	 */
	public static String getParagonItemSaleFormat(AbstractPrinter printer,boolean platca) throws EKasaException
	{
		String format=printer.getParagonItemSaleFormat(platca);
		if ((format.contains("%1$") && format.contains("%2$") && format.contains("%3$") && format.contains("%5$")) && (!platca || (platca && format.contains("%7$"))))
			return format;
    	throw new EKasaException(13L);
	}	
	
	/**
	 * Return format for printing item on voucher
	 * @param printer
	 * @param platca
	 * @return
	 * @throws EKasaException
	 */
	public static String getParagonItemVoucherFormat(AbstractPrinter printer,boolean platca) throws EKasaException
	{
		String format=printer.getParagonItemVoucherFormat(platca);
		// no discount, no unit price...
		if ((format.contains("%3$") && format.contains("%5$")) && (!platca || (platca && format.contains("%7$"))))
			return format;
    	throw new EKasaException(13L);
	}	
	
	/**
	 * Return validated format for printing VAT table on receipt
	 * @param printer
	 * @return
	 * @throws EKasaException
	 */
	public static String getVatTableFormat(AbstractPrinter printer) throws EKasaException
	{
		String format=printer.getVatTableFormat();
		if ((format.contains("%1$") && format.contains("%2$") && format.contains("%3$") && format.contains("%5$")))
			return format;
    	throw new EKasaException(13L);
	}
	/**
	 * ByteArray of '#'
	 */
	public static final byte[] NON_FISCAL_MARK="#".getBytes();
}
