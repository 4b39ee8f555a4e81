/*
 * Keeps a receipt's running total and its rounding amount, plus counts and sums of negative and
 * positive roundings for reports. Instances come from the nested Builder. Almost every mutator
 * writes the rounding and report fields straight to the fmData table through the fiscal memory's
 * database source. The running total lives only in memory: it is not among the saved values, and
 * setTotal does not save.
 */
package sk.renbelix.ekasask.fm.data;

import java.math.BigDecimal;
import java.sql.SQLException;

import sk.renbelix.ekasask.fm.FmFiscalMemory;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.db.enums.Rows;
import sk.renbelix.ekasask.fm.db.enums.Tables;
import sk.renbelix.ekasask.fm.db.helpers.ContentValues;

public class ReceiptRound {
 
	/**
	 * When null, saveToDb does nothing, so the object then works purely in memory.
	 */
	private FmFiscalMemory fm;
	
	private BigDecimal total;
	private BigDecimal round;
	private BigDecimal roundNegativeTotal;
	private BigDecimal roundPositiveTotal;
	
	private int roundNegativeCount;
	private int roundPositiveCount;
	
	private ReceiptRound(Builder builder) {
		this.fm = builder.fm;
		total = builder.total;
		round = builder.round;
		
		roundNegativeCount = builder.roundNegativeCount;
		roundNegativeTotal = builder.roundNegativeTotal;
		roundPositiveCount = builder.roundPositiveCount;
		roundPositiveTotal = builder.roundPositiveTotal;
	}
	
	/**
	 * Clears the per-receipt values but keeps the report counters and sums; of the two cleared
	 * values, only the zeroed round reaches the database.
	 */
	public void reset() throws FmStoreToDbException {
		total = BigDecimal.ZERO;
		round = BigDecimal.ZERO;
		saveToDb();
	}
	
	/**
	 * Clears the report counters and sums, leaving total and round untouched, then persists the
	 * result.
	 */
	public void resetReportData() throws FmStoreToDbException {
		roundNegativeCount = 0;
		roundNegativeTotal = BigDecimal.ZERO;
		roundPositiveCount = 0;
		roundPositiveTotal = BigDecimal.ZERO;
		saveToDb();
	}
	
	/**
	 * Writes round and the four report values together as one set into fmData, so each call stores
	 * the whole current state rather than just the changed field. A SQLException is wrapped in
	 * FmStoreToDbException, and the field change the caller already made stays in memory even when
	 * the write throws.
	 */
	private void saveToDb() throws FmStoreToDbException {
		if (fm != null) {
			try {
				ContentValues values = new ContentValues();
				values.put(Rows.fmReceiptRound.row(), round.toString());
				values.put(Rows.fmReceiptRoundNegative.row(), roundNegativeTotal.toString());
				values.put(Rows.fmReceiptRoundNegativeCount.row(), roundNegativeCount);
				values.put(Rows.fmReceiptRoundPositive.row(), roundPositiveTotal.toString());
				values.put(Rows.fmReceiptRoundPositiveCount.row(), roundPositiveCount);
				fm.getDbSource().saveData(Tables.fmData.table(), values);
			} catch (SQLException e) {
				throw new FmStoreToDbException(e);
			}
		}
	}
	
	public BigDecimal getTotal() {
		return total;
	}

	public BigDecimal getRound() {
		return round;
	}

	public int getRoundNegativeCount() {
		return roundNegativeCount;
	}

	public BigDecimal getRoundNegativeTotal() {
		return roundNegativeTotal;
	}

	public int getRoundPositiveCount() {
		return roundPositiveCount;
	}

	public BigDecimal getRoundPositiveTotal() {
		return roundPositiveTotal;
	}

	/**
	 * Unlike the other setters, this one does not call saveToDb, because total is not among the
	 * saved values.
	 */
	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public void setRound(BigDecimal round) throws FmStoreToDbException {
		this.round = round;
		saveToDb();
	}

	public void incRoundNegativeCount() throws FmStoreToDbException {
		this.roundNegativeCount++;
		saveToDb();
	}

	/**
	 * Adds to the running sum rather than replacing it: a sum of 0.05 plus an argument of 0.02
	 * becomes 0.07, which is then saved.
	 */
	public void addRoundNegativeTotal(BigDecimal roundNegativeTotal) throws FmStoreToDbException {
		this.roundNegativeTotal = this.roundNegativeTotal.add(roundNegativeTotal);
		saveToDb();
	}

	public void incRoundPositiveCount() throws FmStoreToDbException {
		this.roundPositiveCount++;
		saveToDb();
	}

	public void addRoundPositiveTotal(BigDecimal roundPositiveTotal) throws FmStoreToDbException  {
		this.roundPositiveTotal = this.roundPositiveTotal.add(roundPositiveTotal); 
		saveToDb();
	}
	
	/**
	 * Starts every amount at zero and both counts at 0. It has no total setter, so every built
	 * instance starts with a zero total.
	 */
	public static class Builder {
		FmFiscalMemory fm;
		
		public Builder(FmFiscalMemory fm) {
			this.fm = fm;
		}
		
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal round = BigDecimal.ZERO;
		BigDecimal roundNegativeTotal = BigDecimal.ZERO;
		BigDecimal roundPositiveTotal = BigDecimal.ZERO;
		private int roundNegativeCount;
		private int roundPositiveCount;
		
		public Builder setRound(BigDecimal round) {
			this.round = round;
			return this;
		}
		
		public Builder setNegativeRound(BigDecimal nRound) {
			this.roundNegativeTotal = nRound;
			return this;
		}
		
		/**
		 * The Integer is unboxed into an int, so passing null throws NullPointerException.
		 */
		public Builder setNegativeRoundCount(Integer count) {
			this.roundNegativeCount = count;
			return this;
		}
		
		public Builder setPositiveRound(BigDecimal pRound) {
			this.roundPositiveTotal = pRound;
			return this;
		}
		
		public Builder setPositiveRoundCount(Integer count) {
			this.roundPositiveCount = count;
			return this;
		}
		
		public ReceiptRound build() {
			return new ReceiptRound(this);
		}
	}
}
