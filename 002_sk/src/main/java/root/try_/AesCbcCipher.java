/*
 * Offers the same AES/CBC/PKCS5Padding wrapper as the cipher in root.this_, but it is non-final,
 * has a no-argument constructor, and carries a nested ErrorCode enum that maps integer codes to
 * named errors. A Cipher instance is created by initialize, setKey or setIv and then reused by
 * encrypt and decrypt. Each of those calls re-initialises the Cipher with the stored key and IV.
 */
package root.try_;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import root.this_.CipherException;
import root.this_.SymmetricCipher;

/**
 * AES-128-CBC cipher implementation.
 */
public class AesCbcCipher implements SymmetricCipher {

    private static int counter = 21;

    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;


    public enum ErrorCode {
        NumberOfDownloadMoreThan99(0x20),
        RequestedTransactionNumberIsMoreThanLastFree(0x21),
        CannotWriteIntoMemory(0x22),
        RequestedTransactionDoesNotExists(0x23),
        CreatingDirectoryError(0x24),
        FwVerificationError(0x25),
        ParsingError(0x26),
        Busy(0x29),

        Unknown(-1);

        public int code;

        private ErrorCode(int id){
            code = id;
        }



        /**
         * Scans the values in declaration order and returns the first match; any unlisted code,
         * such as 0x27, yields Unknown.
         */
        public static ErrorCode fromCode(int id){
            for(ErrorCode c: ErrorCode.values()){
                if(c.code == id){
                    return c;
                }
            }
            return ErrorCode.Unknown;
        }
        @Override
        public final String toString(){
            return "Code{" +
                    "id=" + name() + "(0x"+ Integer.toHexString(code) + ")" +
                    '}';
        }

        public final int getCode() {
            return code;
        }
    }



    private Cipher cipher;

    /**
     * Leaves the key and IV null, so setKey and setIv must be called before encrypt or decrypt.
     */
    public AesCbcCipher() {

    }

    public AesCbcCipher(byte[] keyValue, byte[] iv) {
        ivSpec = new IvParameterSpec(iv);
        keySpec = new SecretKeySpec(keyValue, "AES");
    }

    @Override
    public void initialize() throws CipherException {
        initCipher();
    }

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

    /**
     * Also creates a fresh Cipher, so initialize need not be called after setKey or setIv.
     */
    public void setKey(byte[] keyValue) throws CipherException {
        keySpec = new SecretKeySpec(keyValue, "AES");
        initCipher();
    }

    public void setIv(byte[] iv) throws CipherException {
        ivSpec = new IvParameterSpec(iv);
        initCipher();
    }

    @Override
    public byte[] encrypt(byte[] doc) throws CipherException{
        try{
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(doc);
        }catch (Exception e){
            e.printStackTrace();
            throw new CipherException("AES/128/CBC encryption error");
        }
    }

    @Override
    public byte[] decrypt(byte[] doc) throws CipherException {
        try {
            // The input must be a whole number of 16-byte blocks with valid padding; otherwise the
            // JCE exception is wrapped as a CipherException.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(doc);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CipherException("AES/128/CBC decryption error");
        }
    }

    @Override
    public String toString(){
        return "AES/128/CBC";
    }
}
