/*
 * Cipher abstraction: call init once, then encrypt and decrypt whole byte arrays.
 */
package sk.renbelix.cryptoprotocol.ciphers;

public interface SymmetricCipher {

    void init() throws SymmetricCipherException;

    byte[] encrypt(byte[] input) throws SymmetricCipherException;

    byte[] decrypt(byte[] input) throws SymmetricCipherException;

}
