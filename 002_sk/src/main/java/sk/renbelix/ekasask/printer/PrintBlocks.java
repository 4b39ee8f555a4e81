package sk.renbelix.ekasask.printer;

/**
* Printer print blocks 
*/
public final class PrintBlocks {

	private byte[] receiptBlock;
	private byte[] footerBlock;
	private int rows;
	
	/**
	 * Constructor create print blocks
	 * @param receiptBlock receipt block
	 * @param footerBlock footer block
	 * @param rows number of rows printed
	 */
	public PrintBlocks(byte[] receiptBlock, byte[] footerBlock, int rows) {
		// The arrays are kept as passed, so changes the caller makes to them later show up here.
		super();
		this.receiptBlock = receiptBlock;
		this.footerBlock = footerBlock;
		// The row count is stored exactly as given and is not checked against the block contents.
		this.rows = rows;
	}
	
	/**
	 * Receipt block.
	 * @return receipt part block
	 */
	public final byte[] receiptBlock() {
		return receiptBlock;
	}
	
	/**
	 * Footer block.
	 * @return receipt footer block
	 */
	public final byte[] footerBlock() {
		return footerBlock;
	}
	
	/**
	 * Rows printed
	 * @return number of rows printed
	 */
	public final int rows() {
		return rows;
	}
	
}
