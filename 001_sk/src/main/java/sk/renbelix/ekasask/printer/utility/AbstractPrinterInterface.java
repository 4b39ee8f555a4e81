/*
 * Holds a settable characters-per-row count, zero until setCharPerRow is called, and returns it
 * for the ordinary, receipt and internal-receipt widths alike.
 */
package sk.renbelix.ekasask.printer.utility;

import sk.renbelix.ekasask.printer.AbstractPrinter;

public abstract class AbstractPrinterInterface extends AbstractPrinter {
	private int actualCharPerRow= 0;

	public boolean isBaseFont() {
		return true;
	}

	@Override
	public int getCharPerRow() {
		return actualCharPerRow;
	}

	public void setCharPerRow(int charPerRow) {
		this.actualCharPerRow = charPerRow;
	}

	public int getCharPerRowInternalReceipt() {
		return getCharPerRow();
	}

	public int getCharPerRowReceipt() {
		return this.getCharPerRow();
	}

}
