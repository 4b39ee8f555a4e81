/*
 * Keeps running amounts and counts of item and subtotal discounts and surcharges for one
 * global/local and percent/value combination. All eight figures are written to the fmGlobals table
 * after every change. Instances come from Builder.build, whose constructor saves the starting
 * values at once. tilt adds another instance's figures, each append method adds one amount and
 * increments its counter, and reset sets everything back to zero. With a null FmFiscalMemory the
 * figures change only in memory.
 */
package sk.renbelix.ekasask.fm.data;

import java.math.BigDecimal;
import java.sql.SQLException;

import sk.renbelix.ekasask.fm.FmFiscalMemory;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.db.enums.RowPrefix;
import sk.renbelix.ekasask.fm.db.enums.Rows;
import sk.renbelix.ekasask.fm.db.enums.Tables;
import sk.renbelix.ekasask.fm.db.helpers.ContentValues;

public class DiscountTurnover {
	private FmFiscalMemory fm;

	/**
	 * Together with percent, this picks the row prefixes used in saveToDb, so each flag pair maps
	 * to its own set of database rows.
	 */
	private boolean global;
	private boolean percent;

	private BigDecimal discountItem;
	private BigDecimal discountSubtotal;
	private BigDecimal surchargeItem;
	private BigDecimal surchargeSubtotal;

	private int discountItemCounter;
	private int surchargeItemCounter;
	private int discountSubtotalCounter;
	private int surchargeSubtotalCounter;

	/**
	 * Collects starting values, with amounts and counters defaulting to zero, so a builder with no
	 * setter calls yields an all-zero turnover. When fm is set, a null amount passed to a setter
	 * makes saveToDb throw NullPointerException.
	 */
	public static class Builder {
		FmFiscalMemory fm;
		boolean global;
		boolean percent;
		BigDecimal discountItem = BigDecimal.ZERO;
		BigDecimal discountSubtotal = BigDecimal.ZERO;
		BigDecimal surchargeItem = BigDecimal.ZERO;
		BigDecimal surchargeSubtotal = BigDecimal.ZERO;

		int discountItemCounter = 0;
		int surchargeItemCounter = 0;
		int discountSubtotalCounter = 0;
		int surchargeSubtotalCounter = 0;

		public Builder(FmFiscalMemory fm, boolean global, boolean percent) {
			this.fm = fm;
			this.global = global;
			this.percent = percent;
		}

		public Builder setDiscountItem(BigDecimal val) {
			this.discountItem = val;
			return this;
		}

		public Builder setDiscountSubtotal(BigDecimal val) {
			this.discountSubtotal = val;
			return this;
		}

		public Builder setSurchargeItem(BigDecimal val) {
			this.surchargeItem = val;
			return this;
		}

		public Builder setSurchargeSubtotal(BigDecimal val) {
			this.surchargeSubtotal = val;
			return this;
		}

		public Builder setDiscountItemCounter(int counter) {
			this.discountItemCounter = counter;
			return this;
		}

		public Builder setSurchargeItemCounter(int counter) {
			this.surchargeItemCounter = counter;
			return this;
		}

		public Builder setDiscountSubtotalCounter(int counter) {
			this.discountSubtotalCounter = counter;
			return this;
		}

		public Builder setSurchargeSubtotalCounter(int counter) {
			this.surchargeSubtotalCounter = counter;
			return this;
		}

		/**
		 * Method save data into database.
		 */
		public DiscountTurnover build() throws FmStoreToDbException {
			// Building writes to the database: the constructor calls saveToDb, so each build with
			// a non-null fm stores the row set and may throw FmStoreToDbException.
			return new DiscountTurnover(this);
		}
	}

	public DiscountTurnover(Builder builder) throws FmStoreToDbException {
		this.fm = builder.fm;
		this.global = builder.global;
		this.percent = builder.percent;

		this.discountItem = builder.discountItem;
		this.discountSubtotal = builder.discountSubtotal;
		this.surchargeItem = builder.surchargeItem;
		this.surchargeSubtotal = builder.surchargeSubtotal;

		this.discountItemCounter = builder.discountItemCounter;
		this.discountSubtotalCounter = builder.discountSubtotalCounter;
		this.surchargeItemCounter = builder.surchargeItemCounter;
		this.surchargeSubtotalCounter = builder.surchargeSubtotalCounter;

		saveToDb();
	}

	/**
	 * Overwrites the amounts and counters with those of another instance, keeps this instance's
	 * fm, global and percent, then saves. reset passes a fresh all-zero instance here.
	 */
	private void resetDiscountTurnover(DiscountTurnover builder) throws FmStoreToDbException {
		this.discountItem = builder.discountItem;
		this.discountSubtotal = builder.discountSubtotal;
		this.surchargeItem = builder.surchargeItem;
		this.surchargeSubtotal = builder.surchargeSubtotal;

		this.discountItemCounter = builder.discountItemCounter;
		this.discountSubtotalCounter = builder.discountSubtotalCounter;
		this.surchargeItemCounter = builder.surchargeItemCounter;
		this.surchargeSubtotalCounter = builder.surchargeSubtotalCounter;
	
		saveToDb();
	}
	
	/**
	 * Adds each amount and counter of another turnover to this one, then saves once. For example,
	 * discountItem 5.00 with counter 2, tilted by 1.50 with counter 1, becomes 6.50 with counter
	 * 3.
	 */
	public void tilt(DiscountTurnover builder) throws FmStoreToDbException {		
		this.discountItem = this.discountItem.add(builder.discountItem);
		this.surchargeItem = this.surchargeItem.add(builder.surchargeItem);
		this.discountSubtotal = this.discountSubtotal.add(builder.discountSubtotal);
		this.surchargeSubtotal = this.surchargeSubtotal.add(builder.surchargeSubtotal);

		this.discountItemCounter += builder.discountItemCounter;
		this.surchargeItemCounter += builder.surchargeItemCounter;
		this.discountSubtotalCounter += builder.discountSubtotalCounter;
		this.surchargeSubtotalCounter += builder.surchargeSubtotalCounter;

		saveToDb();
	}

	/**
	 * The zero instance has the same fm, global and percent, so its constructor already writes
	 * zeros to these rows. resetDiscountTurnover then writes the same rows a second time.
	 */
	public void reset() throws FmStoreToDbException {
		resetDiscountTurnover(
				new DiscountTurnover.Builder(fm, global, percent)
				.build()
		);
	}

	private void saveToDb() throws FmStoreToDbException {
		// With no fiscal memory nothing is written and no exception is thrown.
		if (fm != null) {
			try {
				ContentValues values = new ContentValues();

				// The flags choose the prefixes used in each row name. For example, global=true
				// and percent=false builds the discount rows from discount, value and global.
				RowPrefix prefixGlobal = global ? RowPrefix.global : RowPrefix.local;
				RowPrefix prefixPercent = percent ? RowPrefix.percent : RowPrefix.value;

				// Totals are stored as BigDecimal strings and counters as ints, eight values in
				// one saveData call.
				values.put(Rows.Total.fullPrefixRow(RowPrefix.discount, prefixPercent, prefixGlobal), discountItem.toString());
				values.put(Rows.Counter.fullPrefixRow(RowPrefix.discount, prefixPercent, prefixGlobal), discountItemCounter);

				values.put(Rows.Total.fullPrefixRow(RowPrefix.surcharge, prefixPercent, prefixGlobal), surchargeItem.toString());
				values.put(Rows.Counter.fullPrefixRow(RowPrefix.surcharge, prefixPercent, prefixGlobal), surchargeItemCounter);

				values.put(Rows.Total.fullPrefixRow(RowPrefix.subtotalDiscount, prefixPercent, prefixGlobal), discountSubtotal.toString());
				values.put(Rows.Counter.fullPrefixRow(RowPrefix.subtotalDiscount, prefixPercent, prefixGlobal), discountSubtotalCounter);

				values.put(Rows.Total.fullPrefixRow(RowPrefix.subtotalSurcharge, prefixPercent, prefixGlobal), surchargeSubtotal.toString());
				values.put(Rows.Counter.fullPrefixRow(RowPrefix.subtotalSurcharge, prefixPercent, prefixGlobal), surchargeSubtotalCounter);


				fm.getDbSource().saveData(Tables.fmGlobals.table(), values);
			} catch (SQLException e) {
				// SQL failures reach callers only as FmStoreToDbException. In append, tilt and
				// reset the in-memory fields have already changed by the time this is thrown.
				throw new FmStoreToDbException(e);
			}
		}
	}

	/**
	 * @return the discountItem
	 */
	public BigDecimal getDiscountItem() {
		return discountItem;
	}

	/**
	 * @return the discountSubtotal
	 */
	public BigDecimal getDiscountSubtotal() {
		return discountSubtotal;
	}

	/**
	 * @return the surchargeItem
	 */
	public BigDecimal getSurchargeItem() {
		return surchargeItem;
	}

	/**
	 * @return the surchargeSubtotal
	 */
	public BigDecimal getSurchargeSubtotal() {
		return surchargeSubtotal;
	}

	/**
	 * @return the discountItemCounter
	 */
	public int getDiscountItemCounter() {
		return discountItemCounter;
	}

	/**
	 * @return the surchargeItemCounter
	 */
	public int getSurchargeItemCounter() {
		return surchargeItemCounter;
	}

	/**
	 * @return the discountSubtotalCounter
	 */
	public int getDiscountSubtotalCounter() {
		return discountSubtotalCounter;
	}

	/**
	 * @return the surchargeSubtotalCounter
	 */
	public int getSurchargeSubtotalCounter() {
		return surchargeSubtotalCounter;
	}

	/**
	 * @return discountItem + discountSubtotal
	 */
	public BigDecimal getDiscountTotal() {
		return this.discountItem.add(this.discountSubtotal);
	}

	/**
	 * @return discountItemCounter + discountSubtotalCounter
	 */
	public int getDiscountTotalCount() {
		return discountItemCounter + discountSubtotalCounter;
	}

	/**
	 * Append value to item discount type and increments counter
	 *
	 * @param appendValue value to append
	 */
	public void appendDiscountItem(BigDecimal appendValue) throws FmStoreToDbException {
		// Each call counts as one discount whatever the amount. Appending 2.00 and then 3.00
		// raises discountItem by 5.00 and its counter by 2. A null amount throws
		// NullPointerException before the counter changes.
		this.discountItem = this.discountItem.add(appendValue);
		this.discountItemCounter++;
		saveToDb();
	}

	/**
	 * Append value to item surcharge type and increments counter
	 *
	 * @param appendValue value to append
	 */
	public void appendSurchargeItem(BigDecimal appendValue) throws FmStoreToDbException {
		this.surchargeItem = this.surchargeItem.add(appendValue);
		this.surchargeItemCounter++;
		saveToDb();
	}

	 /**
     * Append value to subtotal discount type and increments counter
     *
     * @param appendValue value to append
     */
    public void appendDiscountSubtotal(BigDecimal appendValue) throws FmStoreToDbException {
    	// Works like the item variants: add, increment, then save all eight rows together.
    	this.discountSubtotal = this.discountSubtotal.add(appendValue);
    	this.discountSubtotalCounter++;
		saveToDb();
    }

    /**
     * Append value to subtotal surcharge type and increments counter
     *
     * @param appendValue value to append
     */
    public void appendSurchargeSubtotal(BigDecimal appendValue) throws FmStoreToDbException {
    	this.surchargeSubtotal = this.surchargeSubtotal.add(appendValue);
    	this.surchargeSubtotalCounter++;
		saveToDb();
    }
}
