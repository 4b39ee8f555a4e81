/*
 * Holds one VAT rate setting and converts it to and from a stored string of the form type:rate.
 * The rate part is a whole number, or "-" when there is no rate. The factory method picks the
 * stored key from the VAT level.
 */
package sk.renbelix.ekasask.command.setup;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;

public class SetupItemVat implements SetupItemInterface {

	public static String namePrefix = "VAT";

	private String dbName;
	private Integer vat = null;
	private VAT_TYPE vatType = VAT_TYPE.FREE;

	private SetupItemVat(String dbName) {
		this.dbName = dbName;
	}

	@Override
	public String getDbName() {
		return dbName;
	}

	@Override
	public String getInternalValue() {
		// A null rate is written as "-", so it reads back as null rather than failing the integer
		// parse.
		return VAT_TYPE.getValue(vatType) + ":" + (vat == null ? "-" : vat);
	}

	@Override
	public void setInternalValue(String internalValue) {
		String[] inputValue = null;
		// If the input does not split into exactly two parts, both fields stay unchanged. A rate
		// that is not a number throws NumberFormatException before vatType is touched.
		if ((inputValue = internalValue.split(":")).length == 2) {
			if (inputValue[1].equals("-")) {
				this.vat = null;
			} else {
				this.vat = Integer.parseInt(inputValue[1]);
			}
			this.vatType = VAT_TYPE.getVatType(inputValue[0]);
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
	public final boolean isSecret() {
		return false;
	}

	public static SetupItemVat getInstance(VAT_LEVEL vatLevel) throws EKasaException {
		String name = namePrefix;
		switch (vatLevel) {
		case A:
			name += "A";
			break;
		case B:
			name += "B";
			break;
		case C:
			name += "C";
			break;
		case D:
			name += "D";
			break;
		case E:
			name += "E";
			break;
		case F:
			name += "F";
			break;
		case G:
			name += "G";
			break;
		case H:
			name += "H";
			break;
		// X and any other level add no letter, so the key stays the bare prefix VAT.
		default:
			break;
		}
		return new SetupItemVat(name);
	}
}
