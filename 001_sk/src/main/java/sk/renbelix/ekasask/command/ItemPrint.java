/*
 * Holds one line of text for a printed document. print measures the line's printable width,
 * rejects it if it is wider than a printer row, and writes it in the printer's charset. In the
 * MAIN section it pads the line to full width and appends the non-fiscal mark. It then ends the
 * line and adds the invalid mark.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import root.for_.EkasaReceipt;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

/**
 * Container object for printer print item data
 */
public class ItemPrint implements MessageItemInterfaceParagon 
{
	/**
	 * validate leaves this unchecked, so an over-long text fails only when print runs.
	 */
	private String text;
	
	private ItemPrint(String printText)
	{
		this.text = printText;
	}
	
	/**
	 * Instantiate InternalDocument Print object
	 * @param printText Text to print
	 * @return InternalDocument Print object
	 */
	public static ItemPrint getInstance(String printText)
	{
		return new ItemPrint(printText);
	}
	
	/**
	 * Print text
	 */
	@Override
	public final int print(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, String mark, boolean invalid, MessageItemInterface.SECTION_TYPE sectionType) throws EKasaException
	{
		try
		{
			int chars = printer.getCharPerRow();
			int printedChars = 0;
			printedChars = Printer.getPrintableLength(printer, text, true);
			// For example, with 42 characters per row, a text measuring 43 printable characters is
			// rejected with a length error.
			if(printedChars > chars)
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PARAM_LENGTH);
			}
			baos.write(Printer.replaceEsc(printer, text, true).getBytes(printer.getCharset()));
			if(sectionType == MessageItemInterface.SECTION_TYPE.MAIN)
			{
				// Padding puts the mark at the row's end. For example, 42 minus 30 builds "%-12s",
				// which gives 12 spaces. A text that fills the row exactly gets no padding.
				if(printedChars < chars)
				{
					baos.write(String.format("%-" + (chars - printedChars) + "s", "").getBytes());
				}
				baos.write(Printer.NON_FISCAL_MARK);
			}
			baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
			// Each item takes one row, and the invalid mark is written against that new row
			// number.
			row++;
			EkasaReceipt.Info.writeInvalidMark(printer, baos, row, invalid);
			return row;
		}
		catch(IOException e)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
	}
	
	/**
	 * Validate data
	 */
	@Override
	public final void validate(PPEKKConfiguration configuration) throws EKasaException
	{
		/*
		 * do nothing
		 */
	}
}
