package root.long_;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES crypto implementation wrapper, CBC/PKCS5Padding
 */
public final class AesCipher implements Crypto {
	
	/**
	 * IV parameter
	 */
	private IvParameterSpec ivSpec;
	
	/**
	 * Secret key spec
	 */
	private SecretKeySpec keySpec;
	
	/**
	 * JCE AES cipher
	 */
	private Cipher cipher;
	
	/**
	 * Creates a new AesCipher
	 * 
	 * @param key secret key 
	 * @param iv initialisation vector
	 */
	public AesCipher(final byte[] key, final byte[] iv) {
		// The arrays are wrapped as given; key length is checked only when the cipher is
		// initialised, so a bad key surfaces as an encryption or decryption error.
		this.ivSpec = new IvParameterSpec(iv);
		this.keySpec = new SecretKeySpec(key, "AES");
	}
	
	/**
	 * Initializes the AES cipher
	 */
	@Override
	public final void initialize() throws CryptoException {
		// Must run before encrypt or decrypt, otherwise the cipher field is still null.
		this.createCipher();
	}
	
	/**
	 * Creates the cipher instance
	 * 
	 * @throws CryptoException
	 */
	private void createCipher() throws CryptoException {
		try {
			// A fresh cipher instance is created on every key or IV change; the key size is
			// whatever key length was supplied.
			this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			throw new CryptoException("AES/128/CBC initialization error");
		} catch (NoSuchPaddingException ex) {
			ex.printStackTrace();
			throw new CryptoException("AES/128/CBC initialization error");
		}
	}
	
	/**
	 * Method for setting new secret key
	 * 
	 * @param key secret key
	 * @throws CryptoException
	 */
	public final void setKey(byte[] key) throws CryptoException {
		this.keySpec = new SecretKeySpec(key, "AES");
		
		this.createCipher();
	}
	
	/**
	 * Method for setting new initialization vector
	 * 
	 * @param iv initialization vector
	 * @throws CryptoException
	 */
	public final void setIv(byte[] iv) throws CryptoException {
		this.ivSpec = new IvParameterSpec(iv);
		
		this.createCipher();
	}
	
	/**
	 * Encrypts given plain data
	 * 
	 * @param bytes plain data
	 * @return encrypted data
	 * @throws CryptoException
	 */
	@Override
	public final byte[] encrypt(final byte[] bytes) throws CryptoException {
		try {
			// The cipher is re-initialised on every call with the stored IV, so the same key, IV
			// and plaintext always give the same ciphertext.
			this.cipher.init(Cipher.ENCRYPT_MODE, this.keySpec, this.ivSpec);
			
			return this.cipher.doFinal(bytes);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CryptoException("AES/128/CBC encryption error");
		}
	}
	
	/**
	 * Decrypts given encrypted data
	 * 
	 * @param bytes encrypted data
	 * @return decrypted data
	 * @throws CryptoException
	 */
	@Override
	public final byte[] decrypt(final byte[] bytes) throws CryptoException {
		try {
			// Decryption needs the same key and IV that encrypted the data; a wrong key or
			// truncated input usually fails on padding and becomes a CryptoException.
			this.cipher.init(Cipher.DECRYPT_MODE, this.keySpec, this.ivSpec);
			
			return this.cipher.doFinal(bytes);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CryptoException("AES/128/CBC decryption error");
		}
	}
	
	@Override
	public final String toString() {
		return "AES/128/CBC";
	}
}
