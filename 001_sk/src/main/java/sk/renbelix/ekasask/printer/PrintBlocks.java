/*
 * Bundles a receipt byte block, a footer byte block and a row count. The constructor stores the
 * given array references, and the fields are public and mutable, so field access and getters see
 * the same arrays.
 */
package sk.renbelix.ekasask.printer;

public final class PrintBlocks
{
	public byte[] receiptBlock;
	public byte[] footerBlock;
	public int rows;

	public PrintBlocks(byte[] receiptBlock, byte[] footerBlock, int rows)
    {
		this.receiptBlock = receiptBlock;
		this.footerBlock = footerBlock;
		this.rows = rows;
	}

	public final byte[] getReceiptBlock()
    {
		return this.receiptBlock;
	}

	public final byte[] getFooterBlock()
    {
		return footerBlock;
	}

	public final int getRows()
    {
		return rows;
	}
}
