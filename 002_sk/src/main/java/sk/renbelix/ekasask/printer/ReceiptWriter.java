package sk.renbelix.ekasask.printer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;

/**
 * Writer for creating receipt byte array for printer
 */
public final class ReceiptWriter implements root.final_.for_ {

	private ByteArrayOutputStream output = new ByteArrayOutputStream();
	private AbstractPrinter printer;
	private sk.renbelix.ekasask.new_ tools;

	/**
	 * Constructor for new receipt
	 * 
	 * @param printer
	 *            registered printer
	 * @param tools
	 *            tools
	 * @param header
	 *            header byte array
	 * @throws EKasaException 
	 */
	public ReceiptWriter(AbstractPrinter printer, sk.renbelix.ekasask.new_ tools, byte[] header) throws EKasaException {
		// Any failure while storing the header is rethrown as EKasaException with code 13, the
		// same code used when writing text.
		try {
			this.printer = printer;
			this.tools = tools;
	
			// The header bytes always come first in the output, before any text written later.
			this.output.write(header);
		} catch (Exception e) {
			throw new EKasaException(13L, e);
		}
	}

	@Override
	public final void do__4(root.final_.new_ status) throws EKasaException {
		try {
			int rowWidth = printer.getCharPerRow();
	
			// A null text is treated as empty, which still yields one empty line, so a blank row
			// is written.
			String[] lines = (status.goto__2 == null ? "" : status.goto__2).split("\n");
			for (String string : lines) {
				// every line is wrapped to the printer row width
				List<String> splitText = new ArrayList<String>();
				// Each source line is wrapped to the printer's characters per row, so one input
				// line can become several printed rows.
				Printer.splitText(splitText, string, rowWidth);
				
				for (String s : splitText) {
					// Escape placeholders are replaced before encoding in the printer's charset;
					// each wrapped row ends with its own CRLF.
					output.write(Printer.replaceEsc(printer, s).getBytes(printer.getCharset()));
					output.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				}
			}
			// One extra CRLF follows the whole text block, leaving a blank row after it.
			output.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
	
			// The second part is written only when it is neither null nor empty.
			if (status.char__2 != null && !status.char__2.equals("")) {
				int_.do__8(printer, tools, output, 0, false, null, null, null, status.char__2, true);
			}
		} catch (Exception e) {
			throw new EKasaException(13L, e);
		}
		
	}
	
	/**
	 * Get bytes of receipt 
	 * @return receipt bytes
	 */
	public final byte[] getBytes() {
		// Returns everything written so far; each call builds a new array from the buffer.
		return output.toByteArray();
	}
}
