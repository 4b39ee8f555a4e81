package sk.renbelix.ekasask.utils;

import java.util.Map;

import sk.renbelix.ekasask.Configuration;

public class Utility {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Porovná dva objekty.
	 * 
	 * @param x
	 *            prvý objekt
	 * @param y
	 *            druhý objekt
	 * @return {@code true}, ak sú objekty rovnaké.
	 */
	public static boolean equals(Object x, Object y) {
		if (x == null) {
			if (y == null) {
				return true;
			} else {
				return false;
			}
		}
		// Here x is non-null, so symmetry depends on x.equals. A non-null x compared with a null y
		// returns whatever x.equals(null) returns.
		return x.equals(y);
	}

	/**
	 * Porovná dve čísla.
	 * 
	 * @param x
	 *            prvé číslo
	 * @param y
	 *            druhé číslo
	 * @return -1 ak {@code x < y}, 0 ak {@code x == y}, 1 ak {@code x > y}.
	 */
	public static int compare(int x, int y) {
		return (x < y ? -1 : (x == y ? 0 : 1));
	}

	/**
	 * Porovná dve čísla.
	 * 
	 * @param x
	 *            prvé číslo
	 * @param y
	 *            druhé číslo
	 * @return -1 ak {@code x < y}, 0 ak {@code x == y}, 1 ak {@code x > y}.
	 */
	public static int compare(long x, long y) {
		return (x < y ? -1 : (x == y ? 0 : 1));
	}

	/**
	 * Vráti reťazec obsahujúci znak riadkovania.
	 * 
	 * @return znak riadkovania pre systém
	 */
	public static String lineSeparator() {
		return LINE_SEPARATOR;
	}

	/**
	 * Testuje bit.
	 * 
	 * @param b
	 *            byte, v ktorom sa testuje bit
	 * @param bit
	 *            testovaný bit
	 * @return {@code true} ak je bit nastavený, {@code false} ak je vymazaný
	 */
	public static boolean bitTest(byte b, int bit) {
		// The bit index is expected to be between 0 and 7. Byte b is sign-extended, so for
		// negative bytes, bit indexes from 8 to 30 also test true.
		if ((b & (1 << bit)) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean arrayContains(int[] haystack, int needle) {
		// A null haystack throws NullPointerException.
		for (int i : haystack) {
			if (i == needle)
				return true;
		}
		return false;
	}

	public static String getValue(String value) {
		return getValue(value, "");
	}

	public static String getValue(String value, String ifValueIsNull) {
		if (value == null) {
			return ifValueIsNull;
		} else {
			return value;
		}
	}

	/**
	 * Each key is used as a regular expression and each value as a regex replacement, so '$' and
	 * '\' in either have special meaning. The HashMap iteration order decides which pattern is
	 * applied first.
	 */
	public static String replaceIgnoredChars(String value) {
		Map<String, String> ignoredChars = Configuration.getIgnoredChars();
		if (ignoredChars != null) {
			for (String i : ignoredChars.keySet()) {
				value = value.replaceAll(i, ignoredChars.get(i));
			}

		}
		return value;
	}

}
