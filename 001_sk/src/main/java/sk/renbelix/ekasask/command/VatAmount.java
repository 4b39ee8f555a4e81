/*
 * Holds one VAT level with its base and VAT amounts, set once through the factory and then only
 * read.
 */
package sk.renbelix.ekasask.command;

import sk.renbelix.ekasask.enumeration.VAT_LEVEL;

public class VatAmount {
	private VAT_LEVEL level;
	private long base;
	private long vat;
	
	private VatAmount(VAT_LEVEL level, long base, long vat) {
		this.level = level;
		this.base = base;
		this.vat = vat;
	}
	
	/**
	 * Passes the arguments unchecked to the private constructor, so a null level or negative
	 * amounts are stored as given.
	 */
	public static VatAmount getInstance(VAT_LEVEL level, long base, long vat) {
		return new VatAmount(level, base, vat);
	}	
	
	public VAT_LEVEL getLevel() {
		return level;
	}
	public long getBase() {
		return base;
	}
	
	public long getVat() {
		return vat;
	}
	
}
