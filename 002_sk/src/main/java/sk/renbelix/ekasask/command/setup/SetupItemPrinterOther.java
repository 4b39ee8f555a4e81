/*
 * Stores one free-text printer setting, empty at first, under the key PrinterOther;
 * getInternalValue and setInternalValue pass the string through as it is, including null.
 */
package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;

public class SetupItemPrinterOther implements SetupItemInterface {

	public static String dbName = "PrinterOther";
	
	private String printerOther = "";
	
	private SetupItemPrinterOther() {
		
	}
	
	@Override
	public String getDbName() {
		return dbName;
	}

	public String getPrinterOther() {
		return printerOther;
	}

	public void setPrinterOther(String printerOther) {
		this.printerOther = printerOther;
	}
	
	@Override
	public String getInternalValue() {
		return printerOther;
	}
	
	@Override
	public void setInternalValue(String value) {
		this.printerOther = value;
	}
	
	@Override
	public final boolean isSensitive() {
		return false;
	}
	
	/**
	 * Each call returns a new instance; the declared EKasaException is not thrown here.
	 */
	public static SetupItemPrinterOther getInstance() throws EKasaException {
		
		SetupItemPrinterOther spo = new SetupItemPrinterOther();
		
		return spo;
	}
	
}
