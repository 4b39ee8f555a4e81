/*
 * Tracks turnover for one VAT level, keyed by a single character, as two sets of base, VAT and
 * total amounts: local amounts, which can be set and cleared on their own, and global amounts,
 * which local ones are added into. Every mutator updates its field and then rewrites the level's
 * whole row in the fmVats table through the fiscal memory's database source. tiltLocalToGlobal
 * folds the locals into the globals but does not clear them; resetLocals is a separate call.
 */
package sk.renbelix.ekasask.fm.data;

import java.math.BigDecimal;
import java.sql.SQLException;

import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.fm.FmFiscalMemory;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.db.enums.RowPrefix;
import sk.renbelix.ekasask.fm.db.enums.Rows;
import sk.renbelix.ekasask.fm.db.enums.Tables;
import sk.renbelix.ekasask.fm.db.helpers.ContentValues;

public class Turnover {
	private FmFiscalMemory fm;
	/**
	 * Selects the fmVats row this object writes, and is placed between single quotes in the update
	 * condition.
	 */
	private char level;

	/**
	 * Null until set; it is then saved as null and shown as X by getVatF91.
	 */
	private Integer  vat;
	private BigDecimal localBase;
	private BigDecimal localVat;
	private BigDecimal localTotal;

	private BigDecimal globalBase;
	private BigDecimal globalVat;
	private BigDecimal globalTotal;
	
	private VAT_TYPE vatType;

	public Turnover(Builder builder) {
		fm = builder.fm;
		this.level = builder.level;
		
		this.vat = builder.vat;
		
		this.localBase = builder.localBase;
		this.localVat = builder.localVat;
		this.localTotal = builder.localTotal;
		
		this.globalBase = builder.globalBase;
		this.globalVat = builder.globalVat;
		this.globalTotal = builder.globalTotal;
		
		this.vatType = builder.vatType;
	}
	
	/**
	 * Adds each local amount into its global counterpart without clearing the locals, so calling
	 * it twice counts them twice. For example, a local total of 10.00 and a global total of 100.00
	 * leave a global total of 110.00.
	 */
	public void tiltLocalToGlobal() throws FmStoreToDbException {
		this.globalBase = this.globalBase.add(this.localBase);
		this.globalVat = this.globalVat.add(this.localVat);
		this.globalTotal = this.globalTotal.add(this.localTotal);
		saveToDb();
	}
	
	/**
	 * Adds to the local total instead of replacing it, unlike setLocalTotal.
	 */
	public void appendLocalTotal(BigDecimal appendTotal) throws FmStoreToDbException {
		this.localTotal = this.localTotal.add(appendTotal);
		saveToDb();
	}
	
	public void setLocalTotal(BigDecimal localTotal) throws FmStoreToDbException {
		this.localTotal = localTotal;
		saveToDb();
	}
	
	public BigDecimal getLocalTotal() {
		return this.localTotal;
	}
	
	public void appendGlobalTotal(BigDecimal appendTotal) throws FmStoreToDbException {
		this.globalTotal = this.globalTotal.add(appendTotal);
		saveToDb();
	}
	
	public BigDecimal getGlobalTotal() {
		return this.globalTotal;
	}
	
	public void setLocalBase(BigDecimal localBase) throws FmStoreToDbException {
		this.localBase = localBase;
		saveToDb();
	}
	
	public BigDecimal getLocalBase() {
		return this.localBase;
	}
	
	public void appendGlobalBase(BigDecimal appendBase) throws FmStoreToDbException {
		this.globalBase = this.globalBase.add(appendBase);
		saveToDb();
	}
	
	public BigDecimal getGlobalBase() {
		return this.globalBase;
	}

	public void setVat(Integer vat) throws FmStoreToDbException {
		this.vat = vat;
		saveToDb();
	}

	public void setVatType(VAT_TYPE vatType) throws FmStoreToDbException {
		this.vatType = vatType;
		saveToDb();
	}
	
	public void setLocalVat(BigDecimal localVat) throws FmStoreToDbException {
		this.localVat = localVat;
		saveToDb();
	}
	
	public BigDecimal getLocalVat() {
		return this.localVat;
	}
	
	public void appendGlobalVat(BigDecimal appendVat) throws FmStoreToDbException {
		this.globalVat = this.globalVat.add(appendVat);
		saveToDb();
	}
	
	public BigDecimal getGlobalVat() {
		return this.globalVat;
	}

	public Integer getVat() {
		return this.vat;
	}

	/**
	 * Returns the rate as decimal text, or X when it is null.
	 */
	public String getVatF91() {
		if (this.vat != null) return "" + this.vat;
		return "X";
	}

	public VAT_TYPE getVatType() {
		return this.vatType;
	}
	
	/**
	 * Uses the enum's string form, which can differ from the name() stored by saveToDb if VAT_TYPE
	 * overrides toString; null gives X.
	 */
	public String getVatTypeF91() {
		if (this.vatType != null) return this.vatType + "";
		return "X";
	}

	/**
	 * Clears only the accumulated global amounts and leaves the locals as they are.
	 */
	public void resetGlobals() throws FmStoreToDbException {
		this.globalBase = BigDecimal.ZERO;
		this.globalVat = BigDecimal.ZERO;
		this.globalTotal = BigDecimal.ZERO;
		saveToDb();
	}

	public void resetLocals() throws FmStoreToDbException {
		this.localBase = BigDecimal.ZERO;
		this.localVat = BigDecimal.ZERO;
		this.localTotal = BigDecimal.ZERO;
		saveToDb();
	}
	
	/**
	 * Skipped when fm is null. Amounts are stored as BigDecimal strings and the VAT type by its
	 * constant name, and the update is limited to the row whose IdChar equals level. A
	 * SQLException becomes FmStoreToDbException after the field has already changed in memory.
	 */
	private void saveToDb() throws FmStoreToDbException {
		if (fm != null) {
			try {
				ContentValues values = new ContentValues();
				values.put(Rows.VATValue.row(), vat);
				values.put(Rows.VATType.row(), vatType == null ? null : vatType.name());
				values.put(Rows.Base.fullPrefixRow(RowPrefix.local), localBase.toString());
				values.put(Rows.VAT.fullPrefixRow(RowPrefix.local), localVat.toString());
				values.put(Rows.Total.fullPrefixRow(RowPrefix.local), localTotal.toString());
				values.put(Rows.Base.fullPrefixRow(RowPrefix.global), globalBase.toString());
				values.put(Rows.VAT.fullPrefixRow(RowPrefix.global), globalVat.toString());
				values.put(Rows.Total.fullPrefixRow(RowPrefix.global), globalTotal.toString());
				
				fm.getDbSource().saveData(Tables.fmVats.table(), values, Rows.IdChar.row() + "=" + "'" + level + "'");
			} catch (SQLException e) {
				throw new FmStoreToDbException(e);
			}
		}
	}

	/**
	 * vat and vatType default to null and all six amounts to zero, so a level built without
	 * setters has no null amounts.
	 */
	public static class Builder {
		FmFiscalMemory fm;
		char level;
		
		public Builder(FmFiscalMemory fm, char level) {
			this.fm = fm;
			this.level = level;
		}
		
		Integer vat = null;
		BigDecimal localBase = BigDecimal.ZERO;
		BigDecimal localVat = BigDecimal.ZERO;
		BigDecimal localTotal = BigDecimal.ZERO;
		BigDecimal globalBase = BigDecimal.ZERO;
		BigDecimal globalVat = BigDecimal.ZERO;
		BigDecimal globalTotal = BigDecimal.ZERO;
		VAT_TYPE vatType = null;
		
		public Builder setVatType(VAT_TYPE vatType) {
			this.vatType = vatType;
			return this;
		}
		
		public Builder setVat(Integer vat) {
			this.vat = vat;
			return this;
		}
		
		/**
		 * Arguments come in the order total, VAT, base, the reverse of the field listing; passing
		 * them in field order stores amounts under the wrong columns.
		 */
		public Builder setLocals(BigDecimal localTotal, BigDecimal localVat, BigDecimal localBase) {
			this.localTotal = localTotal;
			this.localVat = localVat;
			this.localBase = localBase;
			return this;
		}
		
		public Builder setGlobals(BigDecimal globalTotal, BigDecimal globalVat, BigDecimal globalBase) {
			this.globalTotal = globalTotal;
			this.globalVat = globalVat;
			this.globalBase = globalBase;
			return this;
		}
		
		public Turnover build() {
			return new Turnover(this);
		}
	}
	
	/**
	 * Per-instance format used by toString, with locals on the first line and globals on the
	 * second, each in VAT, base, total order.
	 */
	private String pattern = "LocalVat: %s, LocalBase: %s, LocalTotal: %s\nGlobalVat: %s, GlobalBase: %s, GlobalTotal: %s";
	@Override
	public String toString() {
		return String.format(pattern, localVat, localBase, localTotal, globalVat, globalBase, globalTotal);
	}
}
