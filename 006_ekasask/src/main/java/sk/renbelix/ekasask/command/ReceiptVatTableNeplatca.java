/*
 * Collects receipt amounts as one tax-free sum and ignores the VAT rate or level passed in. Basic
 * and reduced VAT amounts and tax bases always report zero, so the total equals the tax-free sum.
 * The table writes no printer output and yields no text.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;

import root.case_.if_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.printer.AbstractPrinter;

public class ReceiptVatTableNeplatca extends ReceiptVatTable {
	
	private long basicVatAmount = 0;
	private long reducedVatAmount = 0;
	private long taxFreeAmount = 0;
	private long taxBaseBasic = 0;
	private long taxBaseReduced = 0;

	public ReceiptVatTableNeplatca(if_ configuration, boolean retail) throws EKasaException {
		super(configuration, retail);
		do__4 = configuration;
	}

	@Override
	public void addAmount(Integer vat, long amount) throws EKasaException {
		// The rate is ignored: adding 500 and then 300 at any rates leaves the tax-free sum at
		// 800.
		taxFreeAmount += amount;
	}

	@Override
	public void addAmount(VAT_LEVEL vatLevel, long amount) throws EKasaException {
		taxFreeAmount += amount;
	}

	@Override
	public long getBasicVatAmount() {
		return 0l;
	}

	@Override
	public long getReducedVatAmount() {
		return 0l;
	}

	@Override
	public long getTaxFreeAmount() {
		return taxFreeAmount;
	}

	@Override
	public long getTaxBaseBasic() {
		return 0;
	}

	@Override
	public long getTaxBaseReduced() {
		return 0;
	}

	@Override
	public long getAmount() {
		return 0 + taxFreeAmount;
	}

	/**
	 * Returns the incoming row unchanged, so the next printed section starts at that same row.
	 */
	@Override
	public final int do__7(AbstractPrinter printer, if_ configuration, ByteArrayOutputStream baos, int row,
			boolean invalid) throws EKasaException {
		// no vat table
		return row;
	}

	@Override
	public String getVatTableText() {
		return null;
	}

}
