package sk.renbelix.ekasask.fm.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import root.this_.HexUtils;
import sk.renbelix.ekasask.fm.enums.Align;
import sk.renbelix.ekasask.fm.enums.VariableCodes;
import sk.renbelix.ekasask.fm.util.Base64;

/**
 * Formatting class for text
 * 
 *
 */
public class Formatter {

	private static final Formatter formater = new Formatter();

	/**
	 * 
	 * @return Return singleton instance formater
	 */
	public static Formatter get() {
		return formater;
	}

	private Formatter() {
	}

	/**
	 * Generate variable format
	 * 
	 * @param vCode
	 *            Variable code enum
	 * @param data
	 *            data
	 * @return {@link String} format
	 */
	public String generateVariableFormat(VariableCodes vCode, Object[] data) {
		String builder = "";
		builder = builder + vCode.getValue();
		int paramsCount = vCode.getParamCount();
		for (int i = 0; i < paramsCount; i++)
			builder = builder + ";%s";
		// Each parameter becomes ";%s", so the result is the code followed by one ";value" per
		// parameter; extra entries in data are ignored and too few throw
		// MissingFormatArgumentException.
		return String.format(builder.toString(), data);
	}

	/**
	 * Generate date format with format pattern
	 * 
	 * @param pattern
	 *            Pattern {@link String}
	 * @param data
	 *            Date
	 * @return Date in pattern format {@link String}
	 * @see java.text.SimpleDateFormat
	 */
	public String generateStringDate(String pattern, Date data) {
		// A new SimpleDateFormat per call because that class is not thread-safe to share.
		return new SimpleDateFormat(pattern).format(data);
	}

	/**
	 * Generate string with specific repeated character
	 * 
	 * @param ch
	 *            Character
	 * @param count
	 *            Number of repeat
	 * @return {@link String} Result string
	 */
	public String repeat(char ch, int count) {
		char[] pad = new char[count];
		Arrays.fill(pad, ch);
		return new String(pad);
	}

	/**
	 * Align source string to maxChars of char in string
	 * 
	 * @param source
	 *            {@link String} Source string
	 * @param maxChars
	 *            Max numbers of charaters
	 * @param align
	 *            Direction of align
	 * @see sk.renbelix.ekasask.fm.enums.Align
	 * @return Aligned string {@link String}
	 */
	public String align(String source, int maxChars, Align align) {
		switch (align) {
		case right: {
			// A source longer than maxChars is returned whole, not truncated; maxChars must be
			// positive or the format string is invalid.
			return String.format("%" + maxChars + "s", source);
		}
		case center: {
			// Pads on the left only, to half the width plus half the text length; e.g. maxChars 20
			// and a 6-character source give width 13, i.e. 7 leading spaces and no trailing ones.
			return String.format("%" + (maxChars / 2 + source.length() / 2) + "s", source);
		}
		case left:
		default:
			return source;
		}
	}

	/**
	 * Return string of string in MD5 form
	 * 
	 * @param source
	 * @return {@link String} in MD5 form
	 */
	public String getMD5Format(String source) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Uses the platform default charset, so the same text can hash differently on machines
			// with different defaults.
			byte[] array = md.digest(source.getBytes());
			return Base64.toString(array);
		} catch (NoSuchAlgorithmException e) {
			// Without MD5 the plain source is returned instead of a hash.
			return source;
		}
	}

	/**
	 * Transform string array to string with semicolon
	 * 
	 * @param source
	 * @return {@link String} result separate by ;
	 */
	public String StringArrayToString(String[] source) {
		StringBuilder bl = new StringBuilder();
		for (String row : source) {
			bl.append(row).append(";");
		}
		return bl.toString();
	}

	/**
	 * Split string by some counts of characters
	 * 
	 * @param str
	 * @param lenToSplitBy
	 * @return {@code String[]} Splitted array
	 */
	public String[] Split(String str, int lenToSplitBy) {
		char buffer[] = str.toCharArray();
		int bufferSize = buffer.length;
		// Ceiling division: 10 chars split by 4 gives 3 pieces (4, 4, 2); lenToSplitBy of zero or
		// less fails here.
		String actualStrings[] = new String[(bufferSize + lenToSplitBy - 1) / lenToSplitBy];
		int linha = 0;
		for (int i = 0; i < bufferSize; i += lenToSplitBy) {
			actualStrings[linha] = new String(buffer, i, Math.min(lenToSplitBy, bufferSize - i));
			linha++;
		}
		return actualStrings;
	}

	/**
	 * Check if OS time zone has a raw offset of one hour
	 * 
	 * @return boolean value
	 */
	public boolean isOSTimeZoneCorrect() {
		// Compares only the whole-hour raw offset, ignoring daylight saving; offsets like +1:30
		// truncate to 1 and also pass.
		if (TimeUnit.MILLISECONDS.toHours(TimeZone.getDefault().getRawOffset()) != 1) {
			return false;
		}
		return true;
	}

	/**
	 * Strip accents from string
	 * 
	 * @param str
	 *            {@link String}
	 * @return {@link String} without diacritical marks
	 */
	public String stripAccents(String str) {
		str = Normalizer.normalize(str, Normalizer.Form.NFD);
		// NFD first splits accented letters into base letter plus combining mark so the marks can
		// be removed here.
		str = str.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
		return str;
	}

	/**
	 * Return digit of character in hexadecimal. Character is valid if is 0-9 or A-F
	 * else throw exception
	 * 
	 * @param hex
	 *            character
	 * @return {@code Int} Digit
	 */
	private int toDigit(char hex) {
		int digit = Character.digit(hex, 16);
		if (digit == -1) {
			throw new IllegalArgumentException("Invalid Hexadecimal Character: " + hex);
		}
		return digit;
	}

	/**
	 * Decode string represented hexadecimal number to bytes pair
	 * 
	 * @param hexString
	 *            {@link String} String hexa decomial number
	 * @return {@code byte[]} HexString bytes
	 */
	public byte[] decodeHexString(String hexString) {
		// Odd length can't form whole bytes; an empty string yields an empty array.
		if (hexString.length() % 2 == 1) {
			throw new IllegalArgumentException("Invalid hexadecimal String supplied.");
		}

		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < hexString.length(); i += 2) {
			String parcial = hexString.substring(i, i + 2);
			int firstDigit = toDigit(parcial.charAt(0));
			int secondDigit = toDigit(parcial.charAt(1));
			// High nibble first: "A3" gives 10 << 4 plus 3 = 163, stored as byte -93.
			bytes[i / 2] = (byte) ((firstDigit << 4) + secondDigit);
		}
		return bytes;
	}

	/**
	 * Parse date text in the pattern
	 * 
	 * @param pattern
	 *            Pattern {@link String}
	 * @param text
	 *            Date text
	 * @return {@link Date}, or null when the text does not match the pattern
	 * @see java.text.SimpleDateFormat
	 */
	public Date parseDate(String pattern, String text) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Encode bytes to upper-case hexadecimal string, two digits a byte
	 * 
	 * @param bytes
	 * @return {@link String} hexadecimal text
	 */
	public static String encodeToHexString(byte[] bytes) {
		return HexUtils.toHex(bytes);
	}

	/**
	 * Encode one byte to upper-case hexadecimal string of two digits
	 * 
	 * @param b
	 * @return {@link String} hexadecimal text
	 */
	public static String encodeToHexString(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/**
	 * Check if the key (hexadecimal text) is in the printer's list of stored images (hexadecimal
	 * text). Only whole bytes are compared, so the key is looked for at even positions.
	 * 
	 * @param hexList
	 * @param hexIndex
	 * @return true if the key is in the list
	 */
	public boolean isIndexInPrinter(String hexList, String hexIndex) {
		int pos = hexList.indexOf(hexIndex);
		while (pos >= 0) {
			if (pos % 2 == 0) {
				return true;
			}
			pos = hexList.indexOf(hexIndex, pos + 1);
		}
		return false;
	}

}
