package sk.renbelix.ekasask.printer.utility;

/**
 * Helpers for building printer data: hex text of bytes and fixed-size pieces of a string.
 */
public class Utils {

	/**
	 * Two upper-case hex digits per byte, in array order, e.g. {0x1D, 0x28} gives "1D28".
	 */
	public static String bytesToHex(byte[] bytes) {
		return root.this_.HexUtils.toHex(bytes);
	}

	/**
	 * Cuts the string into pieces of lenToSplitBy characters; the last piece holds the rest and may
	 * be shorter. An empty string gives an empty array.
	 */
	public static String[] Split(String str, int lenToSplitBy) {
		// e.g. "abcde" split by 2 gives (5 + 1) / 2 = 3 pieces: "ab", "cd" and "e". A lenToSplitBy
		// of zero divides by zero.
		int size = str.length();
		String[] pieces = new String[(size + lenToSplitBy - 1) / lenToSplitBy];
		for (int i = 0, n = 0; i < size; i += lenToSplitBy, n++) {
			pieces[n] = str.substring(i, Math.min(size, i + lenToSplitBy));
		}
		return pieces;
	}
}
