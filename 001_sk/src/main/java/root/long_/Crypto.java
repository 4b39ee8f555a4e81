package root.long_;

/**
 * Common crypto interface
 */
public interface Crypto {
	/**
	 * Initializes the cipher
	 * @throws CryptoException
	 */
	void initialize() throws CryptoException;
	
	/**
	 * Encrypts given data
	 * 
	 * @param bytes data to be encrypted
	 * @return encrypted data
	 * @throws CryptoException error occured while encryption
	 */
	byte[] encrypt(final byte[] bytes) throws CryptoException;
	
	/**
	 * Decrypts given data
	 * 
	 * @param bytes data to be decrypted
	 * @return decrypted data
	 * @throws CryptoException some error occured during decryption
	 */
	byte[] decrypt(final byte[] bytes) throws CryptoException;
}
