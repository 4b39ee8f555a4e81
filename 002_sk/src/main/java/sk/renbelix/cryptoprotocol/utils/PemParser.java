/*
 * Turns PEM text into RSA keys with Bouncy Castle's PEMParser and JcaPEMKeyConverter, both set to
 * the "BC" provider, which must therefore be registered with the JCA. Only the first PEM object in
 * the text is read.
 */
package sk.renbelix.cryptoprotocol.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

public class PemParser {
    /**
     * Reads the object as SubjectPublicKeyInfo and casts the converted key to RSAPublicKey, so a
     * key of another algorithm fails with ClassCastException. A PEMException from the converter
     * becomes PemParserException, and the parser is closed either way.
     */
    public static RSAPublicKey parsePublicKey(String pem)
            throws IOException, PemParserException
    {
        Reader fRd =
                new BufferedReader(new StringReader(pem));
        PEMParser pemParser = new PEMParser(fRd);

        SubjectPublicKeyInfo pub = SubjectPublicKeyInfo.getInstance(pemParser.readObject());

        JcaPEMKeyConverter converter =
                new JcaPEMKeyConverter().setProvider("BC");

        try
        {
            PublicKey k = converter.getPublicKey(pub);
            return (RSAPublicKey) k;
        }
        catch (PEMException e)
        {
            e.printStackTrace();
            throw new PemParserException("Error parsing PEM file");
        }
        finally
        {
            pemParser.close();
        }
    }

    /**
     * Accepts a plain or password-encrypted OpenSSL key pair and decrypts the latter with the BC
     * decryptor; any other object yields PemParserException. password must be non-null even for
     * unencrypted keys, since toCharArray runs first, and conversion errors surface as
     * IOException.
     */
    public static RSAPrivateKey parsePrivateKey(String pem, final String password)
            throws IOException, PemParserException
    {
        KeyPair kp;

        JcaPEMKeyConverter converter =
                new JcaPEMKeyConverter().setProvider("BC");

        PEMDecryptorProvider decProv =
                new JcePEMDecryptorProviderBuilder().setProvider("BC").build(password.toCharArray());

        Reader fRd =
                new BufferedReader(new StringReader(pem));

        PEMParser pemParser = new PEMParser(fRd);
        Object o = pemParser.readObject();

        if (o instanceof PEMKeyPair ||
            o instanceof PEMEncryptedKeyPair)
        {
            kp = o instanceof PEMEncryptedKeyPair ?
            converter.getKeyPair(((PEMEncryptedKeyPair) o).decryptKeyPair(decProv)) :
            converter.getKeyPair((PEMKeyPair) o);
        }
        else
        {
            throw new PemParserException("Didn't find OpenSSL key");
        }

        return (RSAPrivateKey) kp.getPrivate();
    }
}
