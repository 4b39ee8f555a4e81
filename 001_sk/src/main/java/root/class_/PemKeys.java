/*
 * Parses RSA keys from PEM text by delegating to Platform. An IOException is turned into a
 * PemException after its stack trace is printed.
 */
package root.class_;

import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import sk.renbelix.platform.Platform;

public final class PemKeys {
    public static RSAPublicKey parsePublicKey(String publicKey) throws IOException, PemException {
        try {
            return Platform.parsePublicKey(publicKey);
        } catch (IOException e) {
            e.printStackTrace();
            // Unlike the private-key path, no message or cause is attached here.
            throw new PemException();
        }
    }

    public static RSAPrivateKey parsePrivateKey(String privateKey, String password) throws IOException, PemException {
        try {
            return Platform.parsePrivateKey(privateKey, password);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PemException("Error parsing PEM file", e);
        }
    }
}
