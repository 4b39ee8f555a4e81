/*
 * Small static helpers: null-safe equality and string defaults, three-way numeric comparison, bit
 * and array tests, and integer parsing that gives null instead of throwing. replaceIgnoredChars
 * rewrites text with the substitution map from Configuration.
 */
package sk.renbelix.ekasask.utils;

import java.util.Map;

import sk.renbelix.ekasask.Configuration;

public class Utility {
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	public static boolean equals(Object source, Object target) {
		if (source == null) {
			if (target == null) {
				return true;
			}
			
			return false;
		}
		
		return source.equals(target);
	}
	
	/**
	 * Compares rather than subtracts, so Integer.MIN_VALUE against 1 still gives -1.
	 */
	public static int compare(int source, int target) {
		if (source < target) {
			return -1;
		} else
		if (source == target) {
			return 0;			
		} else {
			return 1;
		}
	}
	
	public static int compare(long source, long target) {
		if (source < target) {
			return -1;
		} else
		if (source == target) {
			return 0;			
		} else {
			return 1;
		}
	}
	
	public static String lineSeparator() {
		return LINE_SEPARATOR;
	}
	
	/**
	 * Bit positions count from 0: value 4 (binary 100) at position 2 gives true.
	 */
	public static boolean bitTest(byte value, int positon) {
		if ((value & (1 << positon)) != 0) {
			return true;
		}
		
		return false;
	}
	
	public static boolean arrayContains(int[] array, int item) {
		for (int element : array) {
			if (element == item) {				
				return true;
			}
		}
		
		return false;
	}		
	
	public static String getValue(String value) {
		return getValue(value, "");
	}	
	
	public static String getValue(String value, String def) {
		if (value == null) {
			return def;
		}
		
		return value;
	}
	
	public static String replaceIgnoredChars(String value) {		
		Map <String, String> ignoredChars = Configuration.getIgnoredChars();

		if (ignoredChars != null) {
			for (String key : ignoredChars.keySet()) {
				// Each key is a regular expression and each replacement follows replaceAll rules,
				// applied in the map's iteration order.
				value = value.replaceAll(key, ignoredChars.get(key));
			}
				
			return value;
		}
				
		return value;
	}

	/**
	 * Null or non-numeric input, such as '12a', gives null.
	 */
	public static Integer getIntegerOrNull(String val) {
		Integer blnkt;
		try {
			blnkt = Integer.parseInt(val);
		} catch (Exception e) {
			return null;
		}

		return blnkt;
	}
}
