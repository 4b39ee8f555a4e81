package sk.renbelix.ekasask.printer.utility;

import sk.renbelix.ekasask.printer.AbstractPrinter;

public abstract class AbstractPrinterInterface extends AbstractPrinter {

	/**
	 * Starts at 0, so every getCharPerRow variant returns 0 until setCharPerRow is called; callers
	 * laying out rows must set it first.
	 */
	private int actualCharPerRow = 0;

	public boolean isBaseFont() {
		return true;
	}

	/**
	 * Method for getting amount of characters that can be printed on 1 line.
	 *
	 * @return number of chars that can be printed to one receipt line
	 */
	public int getCharPerRow() {
		return actualCharPerRow;
	}

	/**
	 * No range check; a zero or negative width is stored and returned as given.
	 */
	public void setCharPerRow(int charPerRow) {
		this.actualCharPerRow = charPerRow;
	}

	/**
	 * Get number of characters in row for internal receipts.<br>
	 * Dont change font size.
	 *
	 * @return number of chars that can be printed to one row
	 */
	public int getCharPerRowInternalReceipt() {
		return this.getCharPerRow();
	}

	/**
	 * Get number of characters in row for receipts.<br>
	 * Dont change font size.
	 *
	 * @return number of chars that can be printed to one row
	 */
	public int getCharPerRowReceipt() {
		// Receipts and internal receipts share the single stored width, so changing setCharPerRow
		// changes both.
		return this.getCharPerRow();
	}
}
