package root.long_;

import java.io.ByteArrayOutputStream;

/**
 * Hexadecimal representation utilities
 */
public final class HexUtil {
	
	/**
	 * Hex characters
	 */
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Converts bytes to one-line hexadecimal string
	 * 
	 * @param bytes data bytes
	 * @return hex representation of data
	 */
	public static String toHex(final byte[] bytes) {
		// Two characters per byte, e.g. 3 bytes give 6 characters.
		final char[] hexChars = new char[bytes.length << 1];
		
		for (int j = 0; j < bytes.length; j++) {
			// Masking stops sign extension, so byte -1 becomes 255 and prints as "FF".
			final int v = bytes[j] & 0xFF;
			
			hexChars[j << 1] = HEX_DIGITS[v >>> 4];
			hexChars[(j << 1) + 1] = HEX_DIGITS[v & 0x0F];
		}
		
		return new String(hexChars);
	}
	
	/**
	 * Converts bytes to multi-line hexadecimal string 
	 * 
	 * @param bytes data bytes
	 * @param delimiter delimiter of bytes in line
	 * @param lineLen number of bytes per line 
	 * @return hex representation of data
	 */
	private static String toHexLines(final byte[] bytes, final char delimiter, final int lineLen) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		for (int j = 0; j < bytes.length; j++) {
			final int v = bytes[j] & 0xFF;
			
			baos.write(HEX_DIGITS[v >>> 4]);
			baos.write(HEX_DIGITS[v & 0x0F]);
			baos.write(delimiter);
			
			// A newline follows every lineLen bytes, after that byte's delimiter; lineLen of zero
			// throws ArithmeticException.
			if ((j + 1) % lineLen == 0) {
				baos.write('\n');
			}
		}
		
		// Every written value is ASCII, so the platform charset decodes it unchanged.
		return new String(baos.toByteArray());
	}
	
	/**
	 * Formats binary data to delimited hexadecimal string
	 * 
	 * @param bytes data
	 * @param delimiter delimiter
	 * @return hexadecimal string
	 */
	private static String toHexDelimited(final byte[] bytes, final char delimiter) {
		// Three characters per byte, so the result always ends with a trailing delimiter.
		final char[] hexChars = new char[bytes.length * 3];
		
		for (int j = 0, i = 0; i < bytes.length; i++, j++) {
			final int v = bytes[i] & 0xFF;
			
			hexChars[j * 3] = HEX_DIGITS[v >>> 4];
			hexChars[j * 3 + 1] = HEX_DIGITS[v & 0x0F];
			hexChars[j * 3 + 2] = delimiter;
		}
		
		return new String(hexChars);
	}
}
