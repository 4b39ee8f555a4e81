package root.try_;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import root.long_.CryptoException;
import root.long_.Crypto;

/**
 * AES in CBC mode with PKCS5 padding; key and IV are held as specs and applied on every encrypt or
 * decrypt call.
 */
public class AesCipher implements Crypto {
    private static int defaultValue = 0x15;  //21
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;
    private Cipher cipher;

    public enum ErrorCode {
        // 0x20 - Number of download is bigger than 99
        NumberOfDownloadMoreThan99(32),
        // 0x21 - requesed transaction number is more than last transactio in unit
        RequestedTransactionNumberIsMoreThanLastFree(33),
        // 0x22 - Can't write into memory
        CannotWriteIntoMemory(34),
        // 0x23 - requesed transaction don't exists in unit flash memory
        RequestedTransactionDoesNotExists(35),
        // 0x24 - Creating a directory failed.
        CreatingDirectoryError(36),
        // 0x25 - Verification of the firmware failed.
        FwVerificationError(37),
        // 0x26 - Parsing failed.
        ParsingError(38),
         // 0x29 - Busy
        Busy(41),
        //Returned when the id matches none of the codes above
        Unknown(-1);
 
        public int id;
 
        ErrorCode(int id) {
            this.id = id;
        }
 
        /**
         * Linear scan over all constants; any id with no matching constant, including negatives,
         * maps to Unknown rather than throwing.
         */
        public static ErrorCode fromId(int id) {
            for (ErrorCode v : values()) {
                if (v.id == id) return v;
            }
            return Unknown;
        }

        @Override
        public String toString() {
            // Prints the name with the id in hex, for example CannotWriteIntoMemory as
            // "Code{id=CannotWriteIntoMemory(0x22)}".
            return "Code{id=" + name() + "(0x" + Integer.toHexString(id) + ")}";
        }
         
        public int getId() {
            return id;
        }
    }


    /**
     * Leaves key, IV and cipher null, so setKey, setIv or init must run before encrypt or decrypt.
     */
    public AesCipher() {
    }

    /**
     * Does not create the cipher; init must still be called before encrypt or decrypt.
     */
    public AesCipher(byte[] key, byte[] iv) {
        this.ivSpec = new IvParameterSpec(iv);
        this.keySpec = new SecretKeySpec(key, "AES");
    }

    @Override
    public void initialize() throws  CryptoException{
        initCipher();
    }

    /**
     * Both failures are printed and rethrown as the same CryptoException message, so callers cannot tell them
     * apart.
     */
    private void initCipher() throws CryptoException {
        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new CryptoException("AES/128/CBC initialization error");
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            throw new CryptoException("AES/128/CBC initialization error");
        }
    }

    /**
     * Replacing the key also rebuilds the cipher instance.
     */
    public void setKey(byte[] key) throws CryptoException {
        this.keySpec = new SecretKeySpec(key, "AES");
        initCipher();
    }

    public void setIv(byte[] iv) throws CryptoException {
        this.ivSpec = new IvParameterSpec(iv);
        initCipher();
    }

    @Override
    public byte[] encrypt(byte[] inputData) throws CryptoException {
        try {
            // Re-initialising on each call resets the cipher with the current key and IV, so every
            // message starts from the same IV.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(inputData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CryptoException("AES/128/CBC encryption error");
        }
    }

    @Override
    public byte[] decrypt(byte[] inputData) throws CryptoException {
        try {
            // Decryption uses the same key and IV as encryption; a mismatch usually surfaces as a
            // padding failure caught below.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(inputData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CryptoException("AES/128/CBC decryption error");
        }
    }

    @Override
    public String toString() {
        return "AES/128/CBC";
    }

}
