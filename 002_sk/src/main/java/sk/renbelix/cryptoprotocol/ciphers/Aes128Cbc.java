/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding through the JCE Cipher
 * API. It holds one key and one IV, which setKey and setIv can replace. init must run before
 * encrypt or decrypt, and each of those calls re-initialises the cipher with the current key and
 * IV, so the calls do not depend on each other.
 */
package sk.renbelix.cryptoprotocol.ciphers;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Aes128Cbc implements SymmetricCipher {
    private IvParameterSpec ivParameterSpec;
    private SecretKeySpec secretKeySpec;
    private Cipher cipher;

    /**
     * Only stores the key and IV. The cipher checks their lengths when it is initialised, so a bad
     * length shows up as an encryption or decryption error.
     */
    public Aes128Cbc(byte[] key, byte[] iv) {
        ivParameterSpec = new IvParameterSpec(iv);
        secretKeySpec = new SecretKeySpec(key, "AES");
    }

    @Override
    public void init() throws SymmetricCipherException {
        this.createCipherInstance();
    }

    private void createCipherInstance() throws SymmetricCipherException {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new SymmetricCipherException("AES/128/CBC initialization error");
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            throw new SymmetricCipherException("AES/128/CBC initialization error");
        }
    }

    public void setKey(byte[] key) throws SymmetricCipherException {
        this.secretKeySpec = new SecretKeySpec(key, "AES");

        // Recreates the cipher, so encrypt works after setKey even if init was never called.
        this.createCipherInstance();
    }

    public void setIv(byte[] iv) throws SymmetricCipherException{
        this.ivParameterSpec = new IvParameterSpec(iv);

        this.createCipherInstance();
    }

    public byte[] encrypt(byte[] input) throws SymmetricCipherException {
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            // PKCS5 padding always adds 1 to 16 bytes, so 20 input bytes give 32 and 16 input
            // bytes also give 32.
            return cipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SymmetricCipherException("AES/128/CBC encryption error");
        }
    }

    public byte[] decrypt(byte[] input) throws SymmetricCipherException {
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            // A wrong key, a wrong IV or corrupt padding fails here and is reported as a
            // decryption error.
            return cipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SymmetricCipherException("AES/128/CBC decryption error");
        }
    }

    @Override
    public String toString() {
        return "AES/128/CBC";
    }
}
