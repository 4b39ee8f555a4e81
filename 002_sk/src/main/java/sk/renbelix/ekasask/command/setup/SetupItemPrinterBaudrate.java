/*
 * Stores a printer baud rate, 9600 until changed, under the key PrinterBaudrate; instances come
 * only from getInstance, and the rate is saved and loaded as decimal text.
 */
package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;

public class SetupItemPrinterBaudrate implements SetupItemInterface {

	public static String dbName = "PrinterBaudrate";
	
	private int baudrate = 9600;
	
	private SetupItemPrinterBaudrate() {
		
	}
	
	@Override
	public String getDbName() {
		return dbName;
	}

	public int getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	@Override
	public String getInternalValue() {
		return baudrate+"";
	}
	
	@Override
	public void setInternalValue(String value) {
		// Text that is not a number throws NumberFormatException and keeps the old rate.
		this.baudrate = Integer.parseInt(value);
	}

	@Override
	public final boolean isSensitive() {
		return false;
	}
	
	public static SetupItemPrinterBaudrate getInstance() throws EKasaException {
		
		SetupItemPrinterBaudrate spb = new SetupItemPrinterBaudrate();
		
		return spb;
	}
	
}
