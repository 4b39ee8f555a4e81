/*
 * Declares static SimpleDateFormat fields and builds ddMMyyyy and HHmmss formats when the class
 * loads.
 */
package root.case_;

import java.text.SimpleDateFormat;

public final class DateTimeFormats {
    private static SimpleDateFormat DATE_FORMAT;
    private static SimpleDateFormat TIME_FORMAT;

    static {
        new SimpleDateFormat("ddMMyyyy");
        new SimpleDateFormat("HHmmss");
    }
}
