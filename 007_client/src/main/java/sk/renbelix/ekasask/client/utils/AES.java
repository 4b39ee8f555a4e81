package sk.renbelix.ekasask.client.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Desifrovanie textu AES: vstup je Base64 text, kluc su bajty retazca key (16, 24 alebo 32 B),
 * vysledok je text UTF-8.
 */
public class AES {

	public static String decrypt(String text, String key) throws Exception {
		// The key is the UTF-8 bytes of key. Cipher.init rejects any length other than 16, 24 or
		// 32 bytes.
		SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
		byte[] data = java.util.Base64.getMimeDecoder().decode(text);
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}
}
