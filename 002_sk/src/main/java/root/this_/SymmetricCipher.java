package root.this_;

/**
 * Unified interface for all symmetric ciphers.
 */
public interface SymmetricCipher {
    /**
     * Implementations must be initialized before encrypt or decrypt are called.
     */
    void initialize() throws CipherException;
    byte[] encrypt(byte[] doc) throws CipherException;
    byte[] decrypt(byte[] doc) throws CipherException;
}
