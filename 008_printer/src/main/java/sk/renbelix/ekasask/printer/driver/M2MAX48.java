/*
 * Adapts the SunmiN driver to font B. It swaps in its own init and default byte sequences and
 * reports wider rows, and it leaves every other sequence to SunmiN. The width set at run time is
 * kept in a local field so that getCharPerRow can fall back to 47.
 */
package sk.renbelix.ekasask.printer.driver;

import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;

/**
 * Sunmi M2 MAX printer in font B (ESC ! 1): 47 characters on a receipt row; otherwise as SunmiN.
 */
public class M2MAX48 extends SunmiN {

	/**
	 * The same static arrays are returned on every call, so a change made by one caller would
	 * reach every instance.
	 */
	private static final byte[] PRINTER_INIT = new byte[] {(byte)0x0C, (byte)0x2E, (byte)0x1B, (byte)0x21, (byte)0x01, (byte)0x1B, (byte)0x74, (byte)0x12};
	private static final byte[] DEFAULT_ESC_DEFAULT				= new byte[] {(byte)0x1B, (byte)0x61, (byte)0x00, (byte)0x1B, (byte)0x20, (byte)0x00, (byte)0x1B, (byte)0x2D, (byte)0x00, (byte)0x1B, (byte)0x45, (byte)0x00, (byte)0x1B, (byte)0x47, (byte)0x00, (byte)0x1D, (byte)0x21, (byte)0x00, (byte)0x1B, (byte)0x21, (byte)0x01};

	/** The width set at run time; 0 until setCharPerRow is called. */
	private int configuredCharPerRow;

	private M2MAX48() {super();}

	public static M2MAX48 getInstance() {return new M2MAX48();}

	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
		switch(sequenceType) {
			case DEFAULT: return DEFAULT_ESC_DEFAULT;
			case INIT_PRN: return PRINTER_INIT;
			default: return super.getEscSequence(sequenceType);
		}
	}

	/**
	 * The width is stored here and is also passed on to SunmiN.
	 */
	@Override
	public void setCharPerRow(int charPerRow) {configuredCharPerRow = charPerRow; super.setCharPerRow(charPerRow);}

	/**
	 * Zero is the unset state, so a width of 0 passed to setCharPerRow also gives 47.
	 */
	@Override
	public int getCharPerRow() {return configuredCharPerRow == 0 ? 47 : configuredCharPerRow;}

	@Override
	public boolean isBaseFont() {return false;}

	/**
	 * Internal receipts are one character wider than customer receipts: 48 against 47.
	 */
	@Override
	public int getCharPerRowInternalReceipt() {return 48;}

	@Override
	public int getCharPerRowReceipt() {return 47;}
}
