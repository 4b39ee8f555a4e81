package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.printer.AbstractPrinter;

/**
 * The section type tells an item where it is being printed. ItemPrint, for example, pads the line
 * and adds the non-fiscal mark only for MAIN.
 */
public interface MessageItemInterface
{
	public static enum SECTION_TYPE
	{
		/**
		 * Adding a constant here changes nothing in ItemPrint, which checks for MAIN alone.
		 */
		MAIN, PAYMENT, FINAL_TEXT, INTERNAL_DOCUMENT;
	}
	
	/**
	 * Print item
	 * 
	 * @param printer Printer
	 * @param configuration Configuration
	 * @param des Output stream
	 * @param row Current row
	 * @param mark Mark
	 * @param invalid Invalid document flag
	 * @param sectionType Section type
	 * @return row after printing
	 * @throws EKasaException
	 */
	public int print(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream des, int row, String mark, boolean invalid, SECTION_TYPE sectionType) throws EKasaException;
}
