/*
 * Contract for printable items: each takes the current row and returns the updated row.
 * SECTION_TYPE names the document part being printed.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;

import root.case_.if_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.printer.AbstractPrinter;

public interface MessageItemInterface {
	public enum SECTION_TYPE {MAIN, PAYMENT, FINAL_TEXT, INTERNAL_DOCUMENT};

	public int print(AbstractPrinter printer, if_ conf, ByteArrayOutputStream dataStream, int row, String nonFiscalMark, boolean offlineSend, SECTION_TYPE sectionType) throws EKasaException;
}
