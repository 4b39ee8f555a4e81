package sk.renbelix.ekasask.printer;

/**
 * Holds the receipt and footer bytes to be printed together with the row count.
 */
public class PrintDataHolder {

    /**
     * The arrays are stored as passed, so later changes by the caller show up here.
     */
    private byte[] receiptBlock;
    private byte[] footerBlock;
    private int rows;

    public PrintDataHolder(byte[] receiptBlock, byte[] footerBlock, int rows) {
        this.receiptBlock = receiptBlock;
        this.footerBlock = footerBlock;
        this.rows = rows;
    }

    public byte[] getReceiptBlock() {
        return receiptBlock;
    }

    public byte[] getFooterBlock() {
        return footerBlock;
    }

    public int getRows() {
        return rows;
    }
}
