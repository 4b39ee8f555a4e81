/*
 * Public shared formats matching the CHDU date (ddMMyyyy) and time (HHmmss) fields.
 */
package sk.renbelix.chdu.parameter;

import java.text.SimpleDateFormat;

public class DateFormatter {
  public static SimpleDateFormat DateFormat = new SimpleDateFormat("ddMMyyyy");
  public static SimpleDateFormat TimeFormat = new SimpleDateFormat("HHmmss");
}
