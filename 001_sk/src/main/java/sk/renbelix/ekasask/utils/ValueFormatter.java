/*
 * Static helpers that turn amounts, VAT rates and timestamps into the text used in fiscal
 * documents and back again. Amounts are passed as longs scaled by a power of ten, and formatAmount
 * prints them with a fixed number of decimals. formatDateTime combines the date, the time and
 * formatOffset, all in the zone from Configuration.getDefaultTimeZone. The VAT helpers map between
 * VAT_LEVEL letters A to H and the rates stored in the context configuration, and escapeXml and
 * unescapeXml handle the five predefined XML entities.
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
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;

public final class ValueFormatter {

	public static String formatAmount(long value, int decimalPlaces) {
		StringBuilder stringBuilder = new StringBuilder();
		// The sign is split off first so the remainder is non-negative and can be zero-padded. For
		// example, 12345 with 2 places gives '123.45', -5 gives '-0.05', and 0 places prints the
		// plain integer with no point.
		int divisor = (int) Math.pow(10, decimalPlaces);
		if (value < 0) {
			value = -value;
			stringBuilder.append("-");
		}
		stringBuilder.append((value / divisor));
		if (decimalPlaces > 0) {
			stringBuilder.append(".");
			stringBuilder.append(String.format("%0" + decimalPlaces + "d", (value % divisor)));
		}
		return stringBuilder.toString();
	}

	public static String formatAmount(BigDecimal value, int decimalPlaces) {
		// Scales to decimalPlaces decimal places; further digits are truncated, e.g. with 4,
		// 1.23456 gives "1.2345".
		return formatAmount(value.multiply(BigDecimal.TEN.pow(decimalPlaces)).longValue(), decimalPlaces);
	}

	/**
	 * Output looks like "2024-03-15T10:20:30+01:00"; date, time and offset all use the configured
	 * zone.
	 */
	public static String formatDateTime(Date date) {
		SimpleDateFormat stf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat ttf = new SimpleDateFormat("HH:mm:ss");
		TimeZone tz = TimeZone.getTimeZone(Configuration.getDefaultTimeZone());
		stf.setTimeZone(tz);
		ttf.setTimeZone(tz);

		StringBuilder result = new StringBuilder();
		result.append(stf.format(date));
		result.append("T");
		result.append(ttf.format(date));
		result.append(formatOffset(date));
		return result.toString();
	}

	public static String formatOffset(Date date) {
		Calendar cal;
		TimeZone tz = TimeZone.getDefault();
		tz = TimeZone.getTimeZone(Configuration.getDefaultTimeZone());

		cal = GregorianCalendar.getInstance(tz);
		cal.setTime(date);

		// The offset is taken for this instant, so daylight-saving time is included. For example,
		// 3600000 ms gives '+01:00', and -9000000 ms gives hours -2 and minutes -30, printed as
		// '-02:30' after Math.abs.
		int offsetMillis = tz.getOffset(cal.getTimeInMillis());

		int offsetHours = offsetMillis / (1000 * 60 * 60);
		int offsetMinutes = (offsetMillis / (1000 * 60)) % 60;

		String sign = (offsetMillis >= 0) ? "+" : "-";
		String off = String.format("%02d:%02d", Math.abs(offsetHours), Math.abs(offsetMinutes));
		off = sign + off;

		return off;
	}

	public static long parseScaledAmount(String s, int scale) {
		if (null == s) {
			return 0;
		}
		// scale is a multiplier, not a count of decimals, and longValue drops any fraction left
		// over. For example, '12.345' with scale 100 gives 1234, and a null string gives 0.
		BigDecimal bd = new BigDecimal(s);
		bd = bd.multiply(new BigDecimal(scale));
		return bd.longValue();
	}

	public static Date parseDateTime(String v) throws ParseException {
		SimpleDateFormat idf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// Only the first 19 characters (yyyy-MM-ddTHH:mm:ss) are read, so any fraction or offset
		// is ignored and the time is taken in the JVM default zone. A shorter string throws
		// StringIndexOutOfBoundsException.
		return idf.parse(v.substring(0, 19));
	}

	public static String booleanToString(boolean value) {
		return String.valueOf(value);
	}

	public static String formatVatRate(sk.renbelix.chdu.parameter.ChduContext configuration, VAT_LEVEL vatLevel) {
		Integer vat = null;
		switch (vatLevel) {
		case A:
			vat = configuration.getConfiguration().vatA;
			break;
		case B:
			vat = configuration.getConfiguration().vatB;
			break;
		case C:
			vat = configuration.getConfiguration().vatC;
			break;
		case D:
			vat = configuration.getConfiguration().vatD;
			break;
		case E:
			vat = configuration.getConfiguration().vatE;
			break;
		case F:
			vat = configuration.getConfiguration().vatF;
			break;
		case G:
			vat = configuration.getConfiguration().vatG;
			break;
		case H:
			vat = configuration.getConfiguration().vatH;
			break;		
		default:
			break;
		}

		// Rates are whole percents, so multiplying by 100 and formatting with two decimals turns
		// 20 into '20.00'.
		vat *= 100;

		return formatAmount(vat, 2);
	}

	/**
	 * Levels are tried in order from A to H and the first equal rate wins; a rate that matches
	 * none gives null.
	 */
	public static VAT_LEVEL vatLevelOf(int vat, sk.renbelix.chdu.parameter.ChduContext configuration) {
		if (vat == configuration.getConfiguration().vatA) {
			return VAT_LEVEL.A;
		}
		if (vat == configuration.getConfiguration().vatB) {
			return VAT_LEVEL.B;
		}
		if (vat == configuration.getConfiguration().vatC) {
			return VAT_LEVEL.C;
		}
		if (vat == configuration.getConfiguration().vatD) {
			return VAT_LEVEL.D;
		}
		if (vat == configuration.getConfiguration().vatE) {
			return VAT_LEVEL.E;
		}
		if (vat == configuration.getConfiguration().vatF) {
			return VAT_LEVEL.F;
		}
		if (vat == configuration.getConfiguration().vatG) {
			return VAT_LEVEL.G;
		}
		if (vat == configuration.getConfiguration().vatH) {
			return VAT_LEVEL.H;
		}
		return null;
	}

	public static String escapeXml(String input) {
		if (null == input) {
			return null;
		}
		String text = Utility.replaceIgnoredChars(input);
		// '&' is replaced first so the '&' of the entities added by the later replacements is not
		// escaped a second time.
		text = text.replaceAll("&", "&amp;");
		text = text.replaceAll("<", "&lt;");
		text = text.replaceAll(">", "&gt;");
		text = text.replaceAll("\"", "&quot;");
		text = text.replaceAll("'", "&apos;");
		return text;

	}

	public static String unescapeXml(String input) {
		if (null == input) {
			return null;
		}
		String text = input;
		text = text.replaceAll("&lt;", "<");
		text = text.replaceAll("&gt;", ">");
		text = text.replaceAll("&quot;", "\"");
		text = text.replaceAll("&apos;", "'");
		// "&amp;" is decoded last so text like "&amp;lt;" becomes "&lt;" rather than "<".
		text = text.replaceAll("&amp;", "&");
		return text;
	}

}
