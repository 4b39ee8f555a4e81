package sk.renbelix.ekasask.fm.util;

/**
 * Hexadecimal text of binary data (upper case, two digits a byte, no separators).
 */
public final class Hex {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private Hex() {
	}

	public static String toHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
		}
		return new String(out);
	}
}
