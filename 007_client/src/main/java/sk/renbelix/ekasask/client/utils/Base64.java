package sk.renbelix.ekasask.client.utils;

/**
 * Kodovanie Base64 (RFC 4648); pri dekodovani sa ignoruju konce riadkov a medzery.
 */
public class Base64 {


	public byte[] decode(String data) {
		// Line breaks and other characters outside the Base64 alphabet are skipped rather than
		// rejected.
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
