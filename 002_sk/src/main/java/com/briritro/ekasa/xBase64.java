package com.briritro.ekasa;

import java.util.Base64;

/**
 * Base64 text of binary request parts (PKP signature, digests) as the eKasa XML carries them:
 * the standard alphabet with padding, on one line.
 */
public final class xBase64 {

	private xBase64() {
	}

	public static String toString(byte[] data) {
		// Base64.getEncoder() uses the standard alphabet with '=' padding and never inserts line
		// breaks.
		return Base64.getEncoder().encodeToString(data);
	}
}
