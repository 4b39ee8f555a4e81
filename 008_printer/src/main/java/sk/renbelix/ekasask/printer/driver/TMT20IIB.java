package sk.renbelix.ekasask.printer.driver;

import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;

/**
 * TM-T20II printing in font B (ESC ! 1): 63 characters on a receipt row, 64 on an internal receipt;
 * otherwise as TMT20IIA.
 */
public class TMT20IIB extends TMT20IIA {

	private static final byte[] PRINTER_INIT = new byte[] { 0x1b, 0x21, 0x01, 0x1b, 0x74, 0x12 };
	/**
	 * As TMT20IIA's reset, but it leaves the printer in font B.
	 */
	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 0x1b, 0x61, 0x00, 0x1b, 0x20, 0x00, 0x1b, 0x2d,
			0x00, 0x1b, 0x32, 0x1b, 0x45, 0x00, 0x1b, 0x47, 0x00, 0x1d, 0x21, 0x00, 0x1d, 0x50, 0x00, 0x00, 0x1b, 0x25,
			0x00, 0x1b, 0x21, 0x01, 0x1b, 0x32, 0x1b, 0x74, 0x12 };

	/** The width set at run time; 0 until setCharPerRow is called. */
	private int configuredCharPerRow;

	private TMT20IIB() {
		super();
	}

	public static TMT20IIB getInstance() {
		return new TMT20IIB();
	}

	/**
	 * Only INIT_PRN and DEFAULT differ from TMT20IIA; both select font B, so a reset keeps the
	 * 63-column width.
	 */
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequence) {
		switch (sequence) {
		case INIT_PRN:
			return PRINTER_INIT;
		case DEFAULT:
			return DEFAULT_ESC_DEFAULT;
		default:
			return super.getEscSequence(sequence);
		}
	}

	/**
	 * Kept here because getCharPerRow is overridden and reads this copy.
	 */
	@Override
	public void setCharPerRow(int charPerRow) {
		configuredCharPerRow = charPerRow;
		super.setCharPerRow(charPerRow);
	}

	@Override
	public int getCharPerRow() {
		// Falls back to 63 characters, the receipt width, when no width has been set.
		return configuredCharPerRow == 0 ? 63 : configuredCharPerRow;
	}

	/**
	 * False because this model prints in font B rather than the base font.
	 */
	@Override
	public boolean isBaseFont() {
		return false;
	}

	/**
	 * The VAT columns take 8 + 18 + 18 + 18 = 62 characters, one less than the 63-character
	 * receipt row.
	 */
	@Override
	public int[] getVatTableCols() {
		return new int[] { 0, 8, 18, 18, 18, 0 };
	}

	/**
	 * Internal receipts are one column wider than receipts: 64 against 63.
	 */
	@Override
	public int getCharPerRowInternalReceipt() {
		return 64;
	}

	@Override
	public int getCharPerRowReceipt() {
		return 63;
	}
}
