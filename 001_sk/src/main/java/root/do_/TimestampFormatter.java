/*
 * Builds the current local time as date, 'T', time and an offset suffix, all in the time zone set
 * in Configuration.
 */
package root.do_;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import sk.renbelix.ekasask.Configuration;

public final class TimestampFormatter {
    /**
     * The offset is computed for its own new Date, separate from the instant that timestamp()
     * formats.
     */
    private static String formatOffset() {
        return root.for_.ReceiptXml.formatTimeZoneOffset(new Date());
    }

    /**
     * Example output: 2024-01-05T13:07:09 followed by the suffix that formatOffset returns; it uses the
     * configured time zone.
     */
    public static String timestamp() {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
        sdfDate.setTimeZone(TimeZone.getTimeZone(Configuration.getDefaultTimeZone()));
        sdfTime.setTimeZone(TimeZone.getTimeZone(Configuration.getDefaultTimeZone()));
        // One Date feeds both formatters, so the date and time parts describe the same instant.
        Date now = new Date();
        String strDate = sdfDate.format(now);
        String strTime = sdfTime.format(now);
        return strDate + "T" + strTime + formatOffset();
    }
}
