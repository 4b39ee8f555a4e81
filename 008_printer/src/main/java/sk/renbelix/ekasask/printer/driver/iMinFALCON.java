package sk.renbelix.ekasask.printer.driver;

/**
 * iMin Falcon: 58 mm ESC/POS printer (384 dots), 32 characters on a receipt row; otherwise as iMinS1701.
 */
public class iMinFALCON extends iMinS1701 {

    /** The width set at run time; 0 until setCharPerRow is called. */
    private int configuredCharPerRow;

    private iMinFALCON() {
        super();
    }

    public static iMinFALCON getInstance() {
        return new iMinFALCON();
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
        // Zero means no row width is configured, so 31 is used as the fallback.
        return configuredCharPerRow == 0 ? 31 : configuredCharPerRow;
    }

    /**
     * 384 dots across the 32-character receipt row gives 12 dots per character.
     */
    @Override
    public int getDotsPerLine() {
        return 384;
    }

    @Override
    public int[] getVatTableCols() {
        // Column 0 and column 5 stay zero; the widths 3 + 9 + 9 + 9 sum to 30.
        return new int[] { 0, 3, 9, 9, 9, 0 };
    }

    @Override
    public int getCharPerRowInternalReceipt() {
        return 31;
    }

    /**
     * The receipt width is 32 while the internal receipt and the fallback row width are 31.
     */
    @Override
    public int getCharPerRowReceipt() {
        return 32;
    }
}
