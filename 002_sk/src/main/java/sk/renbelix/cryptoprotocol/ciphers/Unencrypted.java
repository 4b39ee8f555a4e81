package sk.renbelix.cryptoprotocol.ciphers;

/**
 * The cipher of a session before the symmetric cipher exchange: data pass through unchanged
 * (returned as copies, so the caller's array is never shared).
 */
public class Unencrypted implements SymmetricCipher {

    @Override
    public void init() throws SymmetricCipherException {
    }

    @Override
    public byte[] encrypt(byte[] input) throws SymmetricCipherException {
        // Returns a copy, so a caller that changes or wipes the result leaves its own input
        // unchanged.
        return input.clone();
    }

    @Override
    public byte[] decrypt(byte[] input) throws SymmetricCipherException {
        return input.clone();
    }

}
