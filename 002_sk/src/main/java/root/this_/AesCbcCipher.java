/*
 * Wraps the JCE AES/CBC/PKCS5Padding transform behind SymmetricCipher, holding a key and an IV
 * that are set at construction or replaced later. initialize must run before encrypt or decrypt
 * because it creates the Cipher instance they reuse, and setKey and setIv also recreate that
 * instance. Each encrypt or decrypt call re-initialises the Cipher with the stored key and IV, so
 * every call starts CBC chaining from the same IV and the calls need no particular order.
 */
package root.this_;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CBC cipher implementation.
 */
public final class AesCbcCipher implements SymmetricCipher {

    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;

    private Cipher cipher;

    public AesCbcCipher(byte[] keyValue, byte[] iv) {
        ivSpec = new IvParameterSpec(iv);
        keySpec = new SecretKeySpec(keyValue, "AES");
    }

    @Override
    public final void initialize() throws CipherException {
        initCipher();
    }

    /**
     * Any failure to obtain the transform is reported as a CipherException after its stack trace
     * is printed.
     */
    private void initCipher() throws CipherException {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new CipherException("AES/128/CBC initialization error");
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            throw new CipherException("AES/128/CBC initialization error");
        }
    }

    public final void setKey(byte[] keyValue) throws CipherException {
        keySpec = new SecretKeySpec(keyValue, "AES");
        initCipher();
    }

    public final void setIv(byte[] iv) throws CipherException {
        ivSpec = new IvParameterSpec(iv);
        initCipher();
    }

    @Override
    public final byte[] encrypt(byte[] doc) throws CipherException{
        try{
            // PKCS5 padding rounds the output up to the next 16-byte multiple and adds a whole
            // block when the input is already aligned: 20 bytes give 32, and 16 bytes also give
            // 32.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(doc);
        }catch (Exception e){
            e.printStackTrace();
            throw new CipherException("AES/128/CBC encryption error");
        }
    }

    @Override
    public final byte[] decrypt(byte[] doc) throws CipherException {
        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(doc);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CipherException("AES/128/CBC decryption error");
        }
    }

    @Override
    public final String toString(){
        return "AES/128/CBC";
    }
}
