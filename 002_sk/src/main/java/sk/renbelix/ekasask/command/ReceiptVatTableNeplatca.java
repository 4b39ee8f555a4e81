/*
 * Totals receipt amounts for a seller who is not a VAT payer. Every amount goes into the tax-free
 * total, whatever VAT rate or level is given, so getAmount and getVatAmount both return the sum of
 * all amounts. Printing this VAT table writes no rows.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;

import root.case_.if_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.printer.AbstractPrinter;

public class ReceiptVatTableNeplatca extends ReceiptVatTable {

	public ReceiptVatTableNeplatca(if_ configuration, boolean retail)
			throws EKasaException {
		super(configuration, retail);

		this.configuration = configuration;
	}

	/**
	 * The VAT rate is ignored. For example, adding 500 here and then 300 through the other
	 * overload raises taxFreeAmount by 800.
	 */
	public void addAmount(Integer vat, long amount) throws EKasaException {
		this.taxFreeAmount += amount;
	}

	public void addAmount(VAT_LEVEL vatLevel, long amount)
			throws EKasaException {
		this.taxFreeAmount += amount;
	}

	/**
	 * This class never changes this field or the two tax base fields. They keep whatever value the
	 * superclass gives them.
	 */
	public long getBasicVatAmount() {
		return this.basicVatAmount;
	}

	public long getReducedVatAmount() {
		return this.reducedVatAmount;
	}

	public long getTaxFreeAmount() {
		return this.taxFreeAmount;
	}

	public long getTaxBaseBasic() {
		return this.taxBaseBasic;
	}

	public long getTaxBaseReduced() {
		return this.taxBaseReduced;
	}

	public long getAmount() {
		return this.basicVatAmount + this.reducedVatAmount + this.taxFreeAmount
				+ this.taxBaseBasic + this.taxBaseReduced;
	}

	/**
	 * Returns row unchanged, because this table writes nothing to baos.
	 */
	public final int printVatTable(AbstractPrinter printer, if_ configuration,
			ByteArrayOutputStream baos, int row, boolean invalid)
			throws EKasaException {

		return row;
	}

	public String getVatTableText() {
		return null;
	}

	/**
	 * The VAT level is ignored and the whole receipt total is returned for every level.
	 */
	public final long getVatAmount(VAT_LEVEL vatLevel) throws EKasaException {
		return getAmount();
	}
}
