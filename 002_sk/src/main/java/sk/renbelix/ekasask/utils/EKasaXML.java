/*
 * Static helpers that convert values to and from the text forms used in the XML. They cover
 * fixed-point numbers, dates with the local zone offset, booleans, VAT rates mapped to and from
 * the configured VAT levels, and XML character escaping. No state is kept; each method works only
 * on its arguments, the default time zone and the configuration passed in.
 */
package sk.renbelix.ekasask.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import sk.renbelix.ekasask.PPEKKSetup;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;

public class EKasaXML {
	
	/**
	 * amount is a fixed-point integer with precision decimal places. For 12345 at precision 2, div
	 * is 100, giving 123 and the remainder 45 padded to two digits: 123.45. For -5 the result is
	 * -0.05. With precision 0 no decimal point is written.
	 */
	public static String formatNumber(long amount, int precision) {
		StringBuilder sb = new StringBuilder();
		int div = (int) Math.pow(10,precision);
		boolean negate = false;
		if (amount < 0) {
			negate = true;
			amount = -amount;
			sb.append("-");
		}
		sb.append(amount / div);
		if (precision > 0) {
			sb.append(".").append(String.format("%0"+precision+"d", (long) (amount % div)));
		}
		return sb.toString();
	}
	
	public static String formatNumber(BigDecimal amount, int precision) {
		// Multiplying by ten to the power of precision shifts the decimal point right, and
		// longValue then drops the remaining fraction toward zero. For example, 1.239 at precision
		// 2 becomes 123 and prints as 1.23.
		long q = amount.multiply(BigDecimal.TEN.pow(precision)).longValue();
		return formatNumber(q, precision);
	}

	/**
	 * The result has the form yyyy-MM-ddTHH:mm:ss followed by a ±HH:mm offset, all in the JVM
	 * default time zone.
	 */
	public static String formatDate(Date date) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");				//формат даты
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");				//формат времени
		StringBuilder sb = new StringBuilder();
		sb.append(sdfDate.format(date));
		sb.append("T");
		sb.append(sdfTime.format(date));
		sb.append(getCurrentTimezoneOffset(date));
		return sb.toString();
	}

	private static String getCurrentTimezoneOffset(Date date) {
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = GregorianCalendar.getInstance(tz);
		cal.setTime(date);
		// getOffset at the given instant includes daylight saving. An offset of -19800000 ms gives
		// hours -5 and minutes -30, whose absolute values with the minus sign give -05:30.
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
		String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		offset = (offsetInMillis >= 0 ? "+" : "-")+ offset;

		return offset;
	}
	
	/**
	 * multiply scales a decimal string to an integer unit, truncating the rest: "1.239" with
	 * multiply 100 gives 123. A null value gives 0, and a non-numeric string throws
	 * NumberFormatException.
	 */
	public static long getLongValue(String value, int multiply) {
			if (value == null) return 0;
			return new BigDecimal(value).multiply(new BigDecimal(multiply)).longValue();
	}

	/**
	 * Only the first 19 characters are parsed, so any fraction or zone suffix is ignored and the
	 * time is read in the default time zone. Shorter input throws StringIndexOutOfBoundsException.
	 */
	public static Date parseDate(String date) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return sdf.parse(date.substring(0,19));
	}
	
	public static String formatBoolean (boolean value) {
		return ""+value;
	}
	 
	/**
	 * The configured rate is a whole number, scaled by 100 and printed with two decimals, so a
	 * rate of 20 becomes 2000 and prints as 20.00.
	 */
	public static String formatVat (PPEKKSetup configuration, VAT_LEVEL vatLevel) {
		Integer vat = null;
		switch (vatLevel) {
			case A: vat = configuration.getConfiguration().getVatA(); break;
			case B: vat = configuration.getConfiguration().getVatB(); break;
			case C: vat = configuration.getConfiguration().getVatC(); break;
			case D: vat = configuration.getConfiguration().getVatD(); break;
			case E: vat = configuration.getConfiguration().getVatE(); break;
			case F: vat = configuration.getConfiguration().getVatF(); break;
			case G: vat = configuration.getConfiguration().getVatG(); break;
			case H: vat = configuration.getConfiguration().getVatH(); break;
		}
		return formatNumber(vat * 100, 2);
	}
	
	/**
	 * Levels are checked from A to H, and the first whose configured rate equals vat is returned.
	 * If two levels share a rate, the earlier one wins; no match returns null.
	 */
	public static VAT_LEVEL getVatLevel (int vat, PPEKKSetup configuration) {
		if (vat == configuration.getConfiguration().getVatA()) return VAT_LEVEL.A;
		if (vat == configuration.getConfiguration().getVatB()) return VAT_LEVEL.B;
		if (vat == configuration.getConfiguration().getVatC()) return VAT_LEVEL.C;
		if (vat == configuration.getConfiguration().getVatD()) return VAT_LEVEL.D;
		if (vat == configuration.getConfiguration().getVatE()) return VAT_LEVEL.E;
		if (vat == configuration.getConfiguration().getVatF()) return VAT_LEVEL.F;
		if (vat == configuration.getConfiguration().getVatG()) return VAT_LEVEL.G;
		if (vat == configuration.getConfiguration().getVatH()) return VAT_LEVEL.H;
		return null;
	}
	
	/**
	 * The value first passes through Utility.replaceIgnoredChars. Ampersands are replaced before
	 * the other entities so the ampersands those entities introduce are not escaped again.
	 */
	public static String escapeXML (String value) {
		if (value == null) return null;
		value = Utility.replaceIgnoredChars(value);
		return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
	}
	
	public static String unescapeXML (String value) {
		if (value == null) return null;
		// "&amp;" is decoded last, so text like "&amp;lt;" becomes "&lt;" and not "<".
		return value.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&apos;", "'").replaceAll("&amp;", "&");
	}
}
