/*
 * Turns PEM text into RSA keys using the Bouncy Castle PEMParser and JcaPEMKeyConverter. Both
 * methods ask for the provider named BC, so it must be registered with java.security.Security
 * before they are called. Each reads only the first PEM object in its text.
 */
package root.const_;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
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

public final class PemKeys
{
    /**
     * Accepts a block that PEMParser returns as SubjectPublicKeyInfo, such as a PUBLIC KEY block;
     * a key of another algorithm converts but fails the RSAPublicKey cast with ClassCastException,
     * while a PEMException from conversion is printed and rethrown as KeyFormatException.
     */
    public static RSAPublicKey parsePublicKey(String publicKey) throws IOException, KeyFormatException
    {
        // Parse public key from PEM
        BufferedReader rdr = new BufferedReader(new StringReader(publicKey));
        PEMParser pemParser = new PEMParser(rdr);
        Object object = pemParser.readObject();
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(object);
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

        try
        {
            return (RSAPublicKey)converter.getPublicKey(info);
        }
        catch (PEMException e)
        {
            e.printStackTrace();
            throw new KeyFormatException();
        }
        finally
        {
            // Closes the parser, and with it the underlying readers, whether conversion succeeded
            // or not.
            pemParser.close();
        }
    }

    /**
     * The passphrase is turned into a decryptor before parsing, so it must be non-null even for an
     * unencrypted key, where it is otherwise unused.
     */
    public static RSAPrivateKey parsePrivateKey(String privateKey, String passphrase) throws IOException, KeyFormatException
    {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

        PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder()
                .setProvider("BC")
                .build(passphrase.toCharArray());

        BufferedReader bufferedReader = new BufferedReader(new StringReader(privateKey));
        PEMParser pem = new PEMParser(bufferedReader);
        Object pemObject = pem.readObject();

        KeyPair keyPair;
        // Only traditional key-pair blocks are accepted, such as RSA PRIVATE KEY, plain or
        // encrypted; a PKCS#8 PRIVATE KEY block parses to a different type and ends in
        // KeyFormatException.
        if (pemObject instanceof PEMKeyPair || pemObject instanceof PEMEncryptedKeyPair)
        {
            if (pemObject instanceof PEMEncryptedKeyPair)
                keyPair = converter.getKeyPair(((PEMEncryptedKeyPair) pemObject).decryptKeyPair(decProv));
            else
                keyPair = converter.getKeyPair((PEMKeyPair) pemObject);

            // Returns only the private half; a non-RSA pair would fail this cast with
            // ClassCastException.
            return (RSAPrivateKey) keyPair.getPrivate();
        }
        else
        {
            throw new KeyFormatException();
        }
    }
}
