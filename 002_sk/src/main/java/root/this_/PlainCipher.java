/*
 * Implements SymmetricCipher as an identity: encrypt and decrypt return the same array they
 * receive, and initialize does nothing.
 */
package root.this_;

/**
 * Implements "no cipher", just returning passed document.
 */
public final class PlainCipher implements SymmetricCipher {
    @Override
    public final void initialize() {

    }

    @Override
    public final byte[] encrypt(byte[] doc) {
        return doc;
    }

    @Override
    public final byte[] decrypt(byte[] doc) {
        return doc;
    }

    @Override
    public final String toString(){
        return "Unencrypted";
    }
}
