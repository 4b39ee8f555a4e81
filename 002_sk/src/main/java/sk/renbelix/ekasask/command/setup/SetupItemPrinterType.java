/*
 * Stores a printer type string under the key PrinterType, passing it unchanged through
 * getInternalValue and setInternalValue.
 */
package sk.renbelix.ekasask.command.setup;

public class SetupItemPrinterType implements SetupItemInterface {

	public static String dbName = "PrinterType";
	
	/**
	 * Stays null until a setter runs, so getInternalValue can return null.
	 */
	private String printerType = null;
	
	private SetupItemPrinterType() {
		
	}
	
	@Override
	public String getDbName() {
		return dbName;
	}

	public String getPrinterType() {
		return printerType;
	}

	public void setPrinterType(String printerType) {
		this.printerType = printerType;
	}

	@Override
	public String getInternalValue() {
		return printerType;
	}
	
	@Override
	public void setInternalValue(String value) {
		this.printerType = value;
	}
	
	@Override
	public final boolean isSensitive() {
		return false;
	}
	
	/**
	 * Each call builds a new instance whose type is still null.
	 */
	public static SetupItemPrinterType getInstance() {
		
		SetupItemPrinterType spt = new SetupItemPrinterType();
		
		return spt;
	}
	
}
