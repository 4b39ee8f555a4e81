/*
 * Holds fixed identification strings for this component (company, product name, version and build)
 * and returns each through its own static getter; none of them change at runtime.
 */
package sk.renbelix.ekasask;

public class PPEKKInfo {

    private static final String COMPANY = "Sample Company Ltd.";

    private static final String PRODUCT_NAME = "eKasaSK1";

    private static final String VERSION = "2.1d";

    private static final String BUILD = "11.0";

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
