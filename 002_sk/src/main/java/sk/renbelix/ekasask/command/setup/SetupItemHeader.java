/*
 * Setup item for one header line, stored under a key made from a prefix and the row number.
 */
package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;

public class SetupItemHeader implements SetupItemInterface {
	/**
	 * This limit is read on each factory call, so changing it moves the bound.
	 */
	public static int ROW_LIMIT = 10;
	public static String NAME_PREFIX = "Header";
	private String name;
	private String header;
	
	private SetupItemHeader(String name) {
		this.name = name;
	}
	
	@Override
	public String getDbName() {
		return this.name;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
	
	public String getInternalValue() {
		return header;
	}

	public void setInternalValue(String value) {
		this.header = value;
	}

	@Override
	public final boolean isProtected() {
		return false;
	}

	public static SetupItemHeader getInstance(int rowNumber) throws EKasaException{
		SetupItemHeader setupItemHeader = null;

		// Valid rows are 0 to ROW_LIMIT minus 1, that is 0 to 9; row 10 throws a bad setup
		// parameter error, while row 7 gives the key Header7.
		if (rowNumber < 0 || rowNumber >= ROW_LIMIT) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_SETUP_PARAMETER);
		}
		setupItemHeader = new SetupItemHeader(NAME_PREFIX + rowNumber);
		
		return setupItemHeader;
	}
}
