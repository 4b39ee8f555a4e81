/*
 * Exposes fixed product identity strings (company, product name, version and build) through static
 * getters over private constants, so these values change only by editing this class.
 */
package sk.renbelix.ekasask;

public class PPEKKInfo {
	private static final String COMPANY      = "Sample Vendor Ltd.";
	private static final String PRODUCT_NAME = "eKasaSK1";
	private static final String VERSION      = "2.2";
	private static final String BUILD      = "13.0";

	public static String getCompany() {
		return COMPANY;
	}
	
	public static String getProductName() {
		return PRODUCT_NAME;
	}
	
	public static String getVersion() {
		return VERSION;
	}

	public static String getBuild() {
		return BUILD;
	}
	
	
}
