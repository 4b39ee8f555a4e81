/*
 * Holds one VAT setting, a type plus an optional integer rate, under a key chosen by level:
 * getInstance adds the level letter to VAT, so level C gives VATC. The setting is saved and loaded
 * as TYPE:rate text.
 */
package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;

public class SetupItemVat implements SetupItemInterface {

	public static String baseName = "VAT";
	
	private String dbName;
	
	private Integer vat = null;
	
	private VAT_TYPE vatType = VAT_TYPE.FREE;
	
	private SetupItemVat(String name) {
		this.dbName = name;
	}
	
	@Override
	public String getDbName() {
		return dbName;
	}

	@Override
	public String getInternalValue() {
		// A null rate is written as a dash: REDUCED with 10 gives REDUCED:10, FREE with null gives
		// FREE:-.
		return VAT_TYPE.getValue(vatType) + ":" + (vat == null ? "-" : vat);
	}
	
	@Override
	public void setInternalValue(String value) {
		String[] data = value.split(":");
		
		// Text without exactly two colon-separated parts is ignored and both fields keep their
		// values; an unknown type name sets vatType to null.
		if(data.length == 2) {
			if(data[1].equals("-")) {
				this.vat = null;
			} else {
				this.vat = Integer.parseInt(data[1]);
			}
			
			this.vatType = VAT_TYPE.getVatType(data[0]);
		}
		
	}

	public Integer getVat() {
		return vat;
	}

	public void setVat(Integer vat) {
		this.vat = vat;
	}

	public VAT_TYPE getVatType() {
		return vatType;
	}

	public void setVatType(VAT_TYPE vatType) {
		this.vatType = vatType;
	}
	
	@Override
	public final boolean isSensitive() {
		return false;
	}
	
	public static SetupItemVat getInstance(VAT_LEVEL vatLevel) throws EKasaException {
		
		String dbName = baseName;
		switch(vatLevel) {
			case A:
				dbName += "A";
				break;
			case B:
				dbName += "B";
				break;
			case C:
				dbName += "C";
				break;
			case D:
				dbName += "D";
				break;
			case E:
				dbName += "E";
				break;
			case F:
				dbName += "F";
				break;
			case G:
				dbName += "G";
				break;
			case H:
				dbName += "H";
				break;
			default:
		}
		
		SetupItemVat svat = new SetupItemVat(dbName);
		
		return svat;
	}
}
