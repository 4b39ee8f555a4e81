/*
 * Contract for getting RSA keys: the server's public key and this side's own key pair, as parsed
 * keys or PEM text, plus storing a server key given as PEM.
 */
package sk.renbelix.cryptoprotocol.keys;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public interface KeyLoader
{
    RSAPublicKey loadServerPublicKey() throws KeyParseException;
    String loadServerPublicKeyPem() throws KeyParseException;
    RSAPublicKey loadSelfPublicKey() throws KeyParseException;
    String loadSelfPublicKeyPem() throws KeyParseException;
    RSAPrivateKey loadSelfPrivateKey() throws KeyParseException;
    void storeServerPublicKey(final String serverKeyPem) throws KeyStoreException;
}
