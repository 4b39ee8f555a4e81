/*
 * Returns fixed product identification strings (company, product name, version and build) through
 * static getters. All values are compile-time constants, and the class holds no instance state.
 */
package sk.renbelix.ekasask;

public class PPEKKInfo {
    private static final String COMPANY = "Example Vendor Ltd.";

    private static final String PRODUCT_NAME = "eKasaPR1";

    private static final String VERSION = "2.9";

    private static final String BUILD = "25.0";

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
