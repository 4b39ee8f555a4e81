/*
 * Declares two static format fields; its static initializer constructs ddMMyyyy and HHmmss
 * SimpleDateFormat instances on class load.
 */
package sk.renbelix.chdu.parameter;

import java.text.SimpleDateFormat;

public final class DateFormats {

    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat timeFormat;

    static {
        new SimpleDateFormat("ddMMyyyy");
        new SimpleDateFormat("HHmmss");
    }

}
