/*
 * Converts values to and from the text used in XML: fixed-point amounts, local date-times with a
 * numeric offset, VAT percentages and levels taken from a new_ configuration, and XML entities.
 * The methods are static and hold no fields. formatAmount(BigDecimal) and vatPercent both end in
 * formatAmount(long, int).
 */
package sk.renbelix.ekasask.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import sk.renbelix.ekasask.new_;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;

public final class Formats {
	
	/**
	 * Moves the sign out first, then splits by 10^precision. So -12345 with precision 2 gives
	 * "-123.45", and 5 gives "0.05" because the fraction is zero-padded to precision digits.
	 * Precision 0 prints no decimal point.
	 */
	public static String formatAmount(long total, int precision) {
		StringBuilder sb = new StringBuilder();
		int multiply = (int)Math.pow(10, precision);
		if (total < 0) {
			total = -total;
			sb.append("-");
		}
		sb.append(total / multiply);
		if (precision > 0) {
			sb.append(".");
			sb.append(String.format("%0"+precision+"d",(total % multiply)));
		}
		return sb.toString();
	}

	// formats with the given number of decimal places
	public static String formatAmount(BigDecimal total, int precision) {
		// The amount is scaled by 10^precision and truncated toward zero, so with precision 4,
		// 1.23456 becomes 12345 and prints as "1.2345".
		long value = total.multiply(BigDecimal.TEN.pow(precision)).longValue();
		return formatAmount(value,precision);
	}

	
	 /**
	  * Formats in the default time zone and appends that zone's offset at this instant, so
	  * daylight saving is counted. An offset of -19800000 ms gives hours -5 and minutes -330 % 60
	  * = -30, both made positive and then prefixed to give "-05:30".
	  */
	 public static String formatDateTime(Date date)  {
		 SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		 SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		 StringBuilder sb = new StringBuilder();
		 sb.append(sdfDate.format(date));
		 sb.append("T");
		 sb.append(sdfTime.format(date));
		 //+01:00
		 final TimeZone timezone = TimeZone.getDefault();
		 final Calendar cal = GregorianCalendar.getInstance(timezone);
		 cal.setTime(date);
		 
		 // timezone offset in ms
		 int offsetInMillis = timezone.getOffset(cal.getTimeInMillis());
		 final String offset = String.format("%02d:%02d",
		 // offset hours
		 Math.abs(offsetInMillis / 3600000),
		 // offset minutes
		 Math.abs((offsetInMillis / 60000) % 60));
		 final String timezoneId = (offsetInMillis >= 0 ? "+" : "-") + offset;

		 sb.append(timezoneId);
		 return sb.toString();
	 }
	 
	 private static String timeZoneOffset(Date date) {
		 final TimeZone timezone = TimeZone.getDefault();
		 final Calendar cal = GregorianCalendar.getInstance(timezone);
		 cal.setTime(date);
		 // timezone offset in ms
		 int offsetInMillis = timezone.getOffset(cal.getTimeInMillis());
		 final String offset = String.format("%02d:%02d",
		 // offset hours
		 Math.abs(offsetInMillis / 3600000),
		 // offset minutes
		 Math.abs((offsetInMillis / 60000) % 60));
		 final String timezoneId = (offsetInMillis >= 0 ? "+" : "-") + offset;
		 return timezoneId;
	 }



	 /**
	  * Multiplies and truncates toward zero, so "12.345" with 100 gives 1234. A null value gives
	  * 0, and text that BigDecimal cannot read throws NumberFormatException.
	  */
	 public static long parseScaledLong(String value, int multiply) {
		 if (value == null)
			 return 0;
		 BigDecimal t = new BigDecimal(value);
		 t = t.multiply(new BigDecimal(multiply));
		 return t.longValue();
	 }

	 /**
	  * Only the first 19 characters are read, so fractional seconds or an offset after them are
	  * ignored and the default time zone applies. Shorter input throws
	  * StringIndexOutOfBoundsException.
	  */
	 public static Date parseDateTime(String date) throws ParseException  {
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		 return sdf.parse(date.substring(0,19));
	 }
	 
	 public static String booleanToString(boolean value) {
		 return String.valueOf(value);
	 }

	 /**
	  * Scales by 100 before formatting with two decimals, so a configured 20 becomes 2000 and
	  * prints as "20.00".
	  */
	 public static String vatPercent(new_ configuration,VAT_LEVEL vatLevel) {
		 Integer vat = null;
		 switch (vatLevel) {
		 case A : vat = configuration.do__4.try__2;break;
		 case B : vat = configuration.do__4.case__2;break;
		 case C : vat = configuration.do__4.else__2;break;
		 case D : vat = configuration.do__4.long__2;break;
		 case E : vat = configuration.do__4.void_;break;
		 case F : vat = configuration.do__4.catch_;;break;
		 case G : vat = configuration.do__4.const_;break;
		 case H : vat = configuration.do__4.float_;break;
		 }
		 return formatAmount(vat * 100,2);
	}

	 /**
	  * Checks A to H in order and returns the first match, so a value shared by two levels yields
	  * the earlier one. If nothing matches, it returns null.
	  */
	 public static VAT_LEVEL toVatLevel(int vat, new_ configuration) {
		 if (vat == configuration.do__4.try__2)
			 return VAT_LEVEL.A;
		 if (vat == configuration.do__4.case__2)
			 return VAT_LEVEL.B;
		 if (vat == configuration.do__4.else__2)
			 return VAT_LEVEL.C;
		 if (vat == configuration.do__4.long__2)
			 return VAT_LEVEL.D;
		 if (vat == configuration.do__4.void_)
			 return VAT_LEVEL.E;
		 if (vat == configuration.do__4.catch_)
			 return VAT_LEVEL.F;
		 if (vat == configuration.do__4.const_)
			 return VAT_LEVEL.G;
		 if (vat == configuration.do__4.float_)
			 return VAT_LEVEL.H;
		 return null;
	}
	 
	 /**
	  * Escape XML special characters of a string value
	  * @param value : string to escape
	  * @return escaped string
	  */
	 public static String escapeXml(String value) {
		 if (value == null)
			 return null;
		 value = Utility.replaceIgnoredChars(value);
		 // Ampersands are replaced first. Otherwise the & of the entities added below would be
		 // escaped again, turning < into &amp;lt;.
		 value = value.replaceAll("&", "&amp;");
		 value = value.replaceAll("<", "&lt;");
		 value = value.replaceAll(">", "&gt;");
		 value = value.replaceAll("\"", "&quot;");
		 value = value.replaceAll("'", "&apos;");
		 return value;
	 }
	 
	 public static String unescapeXml(String value) {
		 if (value == null)
			 return null;
		 value = value.replaceAll("&lt;", "<");
		 value = value.replaceAll("&gt;", ">");
		 value = value.replaceAll("&quot;", "\"");
		 value = value.replaceAll("&apos;", "'");
		 // The ampersand is restored last, so "&amp;lt;" becomes "&lt;" and not "<".
		 value = value.replaceAll("&amp;", "&");
		 return value;
	 }

}
