/*
 * Checked exception with a message only, thrown by AesCipher when setup, encryption or decryption
 * fails.
 */
package root.long_;

public final class CryptoException extends Exception {
	
	public CryptoException(final String message) {
		super(message);
	}
	
	
}
