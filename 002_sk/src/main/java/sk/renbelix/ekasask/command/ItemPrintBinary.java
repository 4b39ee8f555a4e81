/*
 * Writes a caller-supplied byte array to the stream unchanged as one receipt item. It counts as
 * exactly one row whatever its content, and the new row and offlineSend then go to do_.if_.do__6.
 * An IOException becomes code 13, and validate performs no checks.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import root.case_.if_;
import root.for_.do_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.for_;
import sk.renbelix.ekasask.printer.AbstractPrinter;

public class ItemPrintBinary implements MessageItemInterfaceParagon {
	private byte[] data;

	private ItemPrintBinary(byte[] data) {
		this.data = data;
	}

	public static ItemPrintBinary getInstance(byte[] data) {
		return new ItemPrintBinary(data);
	}

	public final int print(AbstractPrinter printer, if_ configuration, ByteArrayOutputStream dataStream, int row, String NonFiscalMark, boolean offlineSend, SECTION_TYPE sectionType) throws EKasaException {
		try {
			dataStream.write(data);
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
}
