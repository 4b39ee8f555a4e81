package sk.renbelix.ekasask.fm.util;

/**
 * Base64 text (RFC 4648, with padding) of binary data.
 */
public final class Base64 {

	private Base64() {
	}

	public static String toString(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
