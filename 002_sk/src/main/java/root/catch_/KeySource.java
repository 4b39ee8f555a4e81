/*
 * Supplies an RSA key pair, an alternate public key, and a key id and name, with each lookup
 * failing with KeyNotFoundException; reset may fail fatally.
 */
package root.catch_;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public interface KeySource {

    public RSAPublicKey getPublicKey() throws KeyNotFoundException;

    public String getKeyId() throws KeyNotFoundException;

    public RSAPublicKey getAltPublicKey() throws KeyNotFoundException;

    public String getKeyName() throws KeyNotFoundException;

    public RSAPrivateKey getPrivateKey() throws KeyNotFoundException;

    public void reset() throws FatalCryptoException;

}
