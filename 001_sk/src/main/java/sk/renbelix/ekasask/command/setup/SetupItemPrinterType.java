/*
 * Stores the printer-type setting under the key PrinterType. The getInternalValue and
 * setInternalValue pair reads and writes the same field as getPrinterType and setPrinterType, so a
 * change through either pair shows through the other.
 */
package sk.renbelix.ekasask.command.setup;

public class SetupItemPrinterType implements SetupItemInterface {

	public static String dbName = "PrinterType";
	public static String printPacketControl = "printpacketcontrol";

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

	public void setPrinterType(String value) {
		this.printerType = value;
	}

	@Override
	public String getInternalValue() {
		return printerType;
	}

	@Override
	public void setInternalValue(String internalValue) {
		this.printerType = internalValue;
	}

	@Override
	public final boolean isSecret() {
		return false;
	}

	/**
	 * Each call returns a new item whose type is null. The constructor is private, so instances
	 * are made only here.
	 */
	public static SetupItemPrinterType getInstance() {
		return new SetupItemPrinterType();
	}
}
