/*
 * Printing contract for commands: each print method appends printer bytes to the given stream,
 * starting at a row count and returning the count after its own lines, so body, fiscal footer and
 * final footer can be chained on one stream; isAutoCutter tells whether the paper is cut.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.printer.AbstractPrinter;

public interface PrintInterface extends MessageInterface
{
	public int printBody(String tpg, AbstractPrinter printer, ChduContext parameterset,
			long slotId, ByteArrayOutputStream baos, int row) throws EKasaException;

	public int printFinalFooter(String tpg, AbstractPrinter printer, ChduContext parameterset,
			ByteArrayOutputStream baos, int row) throws EKasaException;

	public int printFiscalFooter(AbstractPrinter printer, ChduContext parameterset,
			ByteArrayOutputStream baos, int row, String uniqueId, String receiptId, String taxOrganization, String qrKod) throws EKasaException;

	public boolean isAutoCutter();

}
