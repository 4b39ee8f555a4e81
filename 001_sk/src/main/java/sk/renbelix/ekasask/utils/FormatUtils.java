/*
 * Converts money amounts, date-times, VAT rates and XML text to and from their string forms.
 * Amounts are longs scaled by ten to the power of the precision: formatDecimal scales a BigDecimal
 * and hands it to formatAmount, and vatPercent does the same with a configured rate. Date
 * formatting and the offset suffix both use the zone named by Configuration, while VAT lookups
 * read rates from the ChduContext configuration.
 */
package sk.renbelix.ekasask.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import sk.renbelix.ekasask.Configuration;
import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;

public final class FormatUtils {

	/**
	 * Splits the absolute value by 10^precision into a whole part and a zero-padded fraction, so
	 * -12345 at precision 2 gives "-123.45" and 5 gives "0.05".
	 */
	public static String formatAmount(long amount, int precision) {
		StringBuilder sb = new StringBuilder();
		int div = (int) Math.pow(10, precision);
		if (amount < 0) {
			amount = -amount;
			sb.append("-");
		}
		sb.append(amount / div);
		if (precision > 0) {
			sb.append(".");
			sb.append(String.format("%0" + precision + "d", amount % div));
		}
		return sb.toString();
	}

	// Formats with the given number of decimal places.
	public static String formatDecimal(BigDecimal amount, int precision) {
		// longValue drops digits past the precision, so 1.239 at precision 2 becomes 123 and then
		// "1.23".
		long value = amount.multiply(BigDecimal.TEN.pow(precision)).longValue();
		return formatAmount(value, precision);
	}

	public static String formatDateTime(Date date) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		TimeZone configTZ = TimeZone.getTimeZone(Configuration.getDefaultTimeZone());
		sdfDate.setTimeZone(configTZ);
		sdfTime.setTimeZone(configTZ);

		StringBuilder sb = new StringBuilder();
		sb.append(sdfDate.format(date));
		sb.append("T");
		sb.append(sdfTime.format(date));
		// The offset is computed for the same configured zone as the date and time above, so the
		// suffix matches the printed local time.
		sb.append(timeZoneOffset(date));
		return sb.toString();
	}

	public static String timeZoneOffset(Date date) {
		TimeZone currentTZ = TimeZone.getDefault();
		TimeZone configTZ = TimeZone.getTimeZone(Configuration.getDefaultTimeZone());
		Calendar calendar = GregorianCalendar.getInstance(configTZ);
		calendar.setTime(date);

		// The offset at this instant includes daylight saving. Math.abs on each part keeps the
		// digits positive: -16200000 ms gives hours 4 and minutes 30, so the result is "-04:30".
		int offsetInMillis = configTZ.getOffset(calendar.getTimeInMillis());
		String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
		return offset;
	}

	public static long parseScaled(String value, int multiply) {
		if (value == null) {
			return 0;
		}
		// The product is truncated to a long, so "12.345" with multiply 100 gives 1234.
		return new BigDecimal(value).multiply(new BigDecimal(multiply)).longValue();
	}

	public static Date parseDateTime(String date) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// Only the first 19 characters are parsed, so a trailing fraction or offset is ignored and
		// the text is read in the JVM default zone. A shorter string throws
		// StringIndexOutOfBoundsException.
		return format.parse(date.substring(0, 19));
	}

	public static String booleanToString(boolean value) {
		return String.valueOf(value);
	}

	/**
	 * @return VAT rate of the given level as a percentage with two decimal places
	 */

	public static String vatPercent(ChduContext configuration, VAT_LEVEL vatLevel) {
		Integer value = null;
		switch (vatLevel) {
		case A:
			value = configuration.getConfiguration().vatA;
			break;
		case B:
			value = configuration.getConfiguration().vatB;
			break;
		case C:
			value = configuration.getConfiguration().vatC;
			break;
		case D:
			value = configuration.getConfiguration().vatD;
			break;
		case E:
			value = configuration.getConfiguration().vatE;
			break;
		case F:
			value = configuration.getConfiguration().vatF;
			break;
		case G:
			value = configuration.getConfiguration().vatG;
			break;
		case H:
			value = configuration.getConfiguration().vatH;
			break;
		case X:
			value = 0;
			break;
		}

		// The rate is treated as a whole percent, so a rate of 20 is scaled to 2000 and printed as
		// "20.00". X always gives "0.00".
		return formatAmount(value * 100, 2);
	}

	public static VAT_LEVEL vatLevelOf(int vat, ChduContext configuration) {
		// Levels are checked from A to H and the first equal rate wins, so duplicate rates resolve
		// to the earlier level. X is never returned, and an unmatched rate gives null.
		if (vat == configuration.getConfiguration().vatA) {
			return VAT_LEVEL.A;
		} else if (vat == configuration.getConfiguration().vatB) {
			return VAT_LEVEL.B;
		} else if (vat == configuration.getConfiguration().vatC) {
			return VAT_LEVEL.C;
		} else if (vat == configuration.getConfiguration().vatD) {
			return VAT_LEVEL.D;
		} else if (vat == configuration.getConfiguration().vatE) {
			return VAT_LEVEL.E;
		} else if (vat == configuration.getConfiguration().vatF) {
			return VAT_LEVEL.F;
		} else if (vat == configuration.getConfiguration().vatG) {
			return VAT_LEVEL.G;
		} else if (vat == configuration.getConfiguration().vatH) {
			return VAT_LEVEL.H;
		}
		return null;
	}

	public static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		value = Utility.replaceIgnoredChars(value);
		// "&" is replaced first so that the ampersands added by the later entities are not escaped
		// a second time.
		return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
	}

	public static String unescapeXml(String value) {
		if (value == null) {
			return null;
		}
		// "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and is not decoded again into "<".
		return value.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&apos;", "'").replaceAll("&amp;", "&");
	}
}
