/*
 * Contract for fiscal calculations. Two methods fill a Turnover, one works on a FmFiscalMemory
 * with a rounding amount, one adapts a value to a currency step and returns a FiscalRounding, and
 * one decides from two strings whether that adaptation is needed.
 */
package sk.renbelix.ekasask.fm.interfaces;

import java.math.BigDecimal;

import sk.renbelix.ekasask.fm.FmFiscalMemory;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.data.FiscalRounding;
import sk.renbelix.ekasask.fm.data.Turnover;

public interface FiscalLocalize
{
	/**
	 * The constants are built from strings with no decimal point, so each has scale zero; for
	 * example, _100 is unscaled 100 with scale 0.
	 */
	public static final BigDecimal _100 = new BigDecimal("100");
	public static final BigDecimal _1 = new BigDecimal("1");
	public static final BigDecimal _2 = new BigDecimal("2");
	
	public void getMaloobchod(Turnover turnover) throws FmStoreToDbException;
	public void getVelkoobchod(Turnover turnover) throws FmStoreToDbException;
	
	public void divideRevenues(FmFiscalMemory fFiscalMemory, BigDecimal rounding) throws FmStoreToDbException;
	
	public FiscalRounding adaptRevenueToMinCurrency(BigDecimal value, BigDecimal Currency);
	
	public boolean needToAdaptRevenue(String turnoverPrelimTotal, String CurrencyBill);
}
