/*
 * Prints one line of text as a receipt item. Text wider than the printer's row is rejected. In the
 * main section the line is padded and marked. The line is then ended and counted as one row.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import root.case_.if_;
import root.for_.do_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.for_;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class ItemPrint implements MessageItemInterfaceParagon {

	private String printText;

	private ItemPrint(String printText) {
		super();
		this.printText = printText;
	}

	public static ItemPrint getInstance(String printText) {
		return new ItemPrint(printText);
	}

	@Override
	public final int print(AbstractPrinter printer, if_ configuration, ByteArrayOutputStream dataStream, int row, String NonFiscalMark, boolean offlineSend, SECTION_TYPE sectionType) throws EKasaException {
		try {
			int charPerRow = printer.getCharPerRow();
			int measuredLength = Printer.getPrintableLength(printer, printText, true);
			// Text wider than the row, as measured by Printer.getPrintableLength, throws code 14.
			// An exact fit is allowed.
			if (measuredLength > charPerRow)
				throw new EKasaException(14);
			dataStream.write(Printer.replaceEsc(printer, printText, true).getBytes(printer.getCharset()));
			if (sectionType == SECTION_TYPE.MAIN) {
				// With 42 characters per row and 30 measured, "%-12s" yields 12 spaces, so the
				// non-fiscal mark lands at the row end. At an exact fit padding is skipped, since
				// a zero width would not form a valid format specifier.
				if (measuredLength < charPerRow)
					dataStream.write(String.format("%-" + (charPerRow - measuredLength) + "s", "").getBytes());
				dataStream.write(Printer.NON_FISCAL_MARK);
			}
			dataStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
			row++;
			do_.if_.do__6(printer, dataStream, row, offlineSend);
			return row;
		} catch (IOException ex) {
			throw new EKasaException(13);
		}
	}

	@Override
	public final void validate(for_ configuration) throws EKasaException {
	}
};
