package sk.renbelix.ekasask.fm.util;

import root.this_.HexUtils;

/**
 * Hexadecimal text of binary data (upper case, two digits a byte, no separators).
 */
public final class Hex {

	private Hex() {
	}

	public static String toHexString(byte[] data) {
		return data == null ? "" : HexUtils.toHex(data);
	}
}
