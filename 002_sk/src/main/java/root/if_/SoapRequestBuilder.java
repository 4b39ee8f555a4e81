/*
 * Builds the SOAP body of a location registration request from a LocationRegistration, and offers
 * static parsers for RSA keys in PEM form. The package-private constructor takes the swId and uuid
 * values from the for_ engine and keeps the location; buildBody then joins the header from
 * buildHeader and the location element from buildLocationData in a RegisterLocationRequest and
 * passes the text with the engine to char_.do__4. Field values are read at build time and each
 * passes through if_.if__5 before being written. The key parsers use the BouncyCastle provider
 * looked up by the name "BC" and share no state with the builder.
 */
package root.if_;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

import root.const_.int_;
import root.do_.case_;
import root.do_.char_;
import root.do_.for_;
import root.for_.if_;

public class SoapRequestBuilder
{
    /**
     * Identifikátor softvéru odosielaný v hlavičke (SwId).
     */
    private String swId;

    private String uuid;

    /**
     * Šifrovací engine na vykonávanie operácií nad správou.
     */
    private for_ encryption;

    /**
     * Odkaz na objekt, kde inicializovaný sendingCount.
     */
    private LocationRegistration location;

    private case_ helper;

    /**
     * Inicializácia konštruktora.
     * Vstupný parameter s referenciou na objekt encryption je potrebný k vykonávaniu operácií nad správou.
     */
    SoapRequestBuilder(for_ encryption, LocationRegistration location)
    {
        super();

        // swId and uuid are copied once here, so later changes to the engine's fields do not reach
        // the header.
        this.swId = encryption.byte__2;
        this.uuid = encryption.case__2;

        this.encryption = encryption;
        this.location = location;
        this.helper = new case_();
    }

    private String buildHeader()
    {
        // <v2:Header RequestDate="..." SendingCount="..." SwId="..." Uuid="..."/>
        StringBuilder retVal = new StringBuilder();

        // The request date comes from case_.do__4() at the moment the header is built, so each
        // build gets its own timestamp.
        retVal.append("<v2:Header RequestDate=\"").append(if_.if__5(case_.do__4())).append("\" ");
        // SendingCount is read from the location object now, so it must be set before buildBody.
        retVal.append("SendingCount=\"").append(if_.if__5(location.sendingCount)).append("\" ");
        retVal.append("SwId=\"").append(if_.if__5(swId)).append("\" ");
        retVal.append("Uuid=\"").append(if_.if__5(uuid)).append("\"");
        retVal.append("/>");

        return retVal.toString();
    }

    private String buildLocationData()
    {
        //<v2:LocationData CashRegisterCode="..." CreateDate="..." Dic="...">
        // <v2:Location>
        //  <v2:PhysicalAddress BuildingNumber="..." Municipality="..." PostalCode="..." PropertyRegistrationNumber="..." StreetName="..."/>
        // </v2:Location>
        //</v2:LocationData>
        StringBuilder retVal = new StringBuilder();
        retVal.append("<v2:LocationData ");

        // CashRegisterCode, CreateDate and Dic are always written, whatever their value; the
        // location element that follows is optional.
        retVal.append("CashRegisterCode=\"").append(if_.if__5(location.cashRegisterCode)).append("\" ");

        retVal.append("CreateDate=\"").append(if_.if__5(location.createDate)).append("\" ");

        retVal.append("Dic=\"").append(if_.if__5(location.dic)).append("\"");

        retVal.append(">");
        retVal.append("<v2:Location>");

        // Only one location form is written, in this order of precedence: Other, then Gps when
        // both axes are set, then PhysicalAddress when municipality and street name are set; with
        // none of them the Location element stays empty.
        if (location.other != null)
        {
            retVal.append("<v2:Other>").append(if_.if__5(location.other)).append("</v2:Other>");
        }
        else if (location.axisX != null && location.axisY != null)
        {
            retVal.append("<v2:Gps AxisX=\"").append(if_.if__5(location.axisX)).append("\" ");
            retVal.append("AxisY=\"").append(if_.if__5(location.axisY)).append("\"");
            retVal.append("/>");
        }
        else if (location.municipality != null && location.streetName != null)
        {
            // Attributes are written in alphabetical order; BuildingNumber, PostalCode and
            // PropertyRegistrationNumber are left out when null, while Municipality and StreetName
            // are checked above.
            retVal.append("<v2:PhysicalAddress ");

            if (location.buildingNumber != null)
            {
                retVal.append("BuildingNumber=\"").append(if_.if__5(location.buildingNumber)).append("\" ");
            }

            retVal.append("Municipality=\"").append(if_.if__5(location.municipality)).append("\" ");

            if (location.postalCode != null)
            {
                retVal.append("PostalCode=\"").append(if_.if__5(location.postalCode)).append("\" ");
            }

            if (location.propertyRegistrationNumber != null)
            {
                retVal.append("PropertyRegistrationNumber=\"").append(if_.if__5(location
                                                                                        .propertyRegistrationNumber))
                      .append("\" ");
            }

            retVal.append("StreetName=\"").append(if_.if__5(location.streetName)).append("\"");
            retVal.append("/>");
        }

        retVal.append("</v2:Location>");
        retVal.append("</v2:LocationData>");

        return retVal.toString();
    }

    final String buildBody()
    throws IOException, WSSecurityException, CertificateException, NoSuchAlgorithmException, KeyStoreException,
           CredentialException
    {
        // The whole body, with the namespace declared on RegisterLocationRequest, is built as text
        // first and then passed with the engine to char_.do__4, whose result is returned.
        String request = char_.do__4("<soap:Body>"
                                              + "<v2:RegisterLocationRequest xmlns:v2=\"http://financnasprava.sk/ekasa/schema/v2\">"
                                              + buildHeader() + buildLocationData() + "</v2:RegisterLocationRequest>"
                                              + "</soap:Body>",
                                          encryption);

        return request;
    }


    /**
     * Leaves all fields null; buildBody reads location and encryption, so building needs the other
     * constructor.
     */
    public SoapRequestBuilder()
    {
    }

    /**
     * Parsuje RSA privátny kľúč v PEM formáte na java.security.interfaces.RSAPrivateKey
     *
     * @param pemKey kľúč v PEM formáte
     * @param p      heslo, ktorým je šifrovaný kľúč. Ak je privatný key nesifrovaný, tak sa tato hodnota ignoruje
     * @return RSAPrivateKey
     * @throws IOException        when I/O error occurs while parsing the key
     * @throws int_ when invalid private key detected
     */
    public static RSAPrivateKey parsePrivateKey(String pemKey, String p)
    throws IOException, int_
    {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
        // The decryptor is built before the PEM type is known, so p must be non-null even for an
        // unencrypted key.
        PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().setProvider("BC").build(p.toCharArray());

        Reader fRd = new BufferedReader(new StringReader(pemKey));
        PEMParser pemParser = new PEMParser(fRd);

        // Only the first PEM object in the text is read.
        Object type = pemParser.readObject();

        // Anything other than a plain or encrypted key pair, including null at end of input, ends
        // in int_.
        if (type instanceof PEMKeyPair || type instanceof PEMEncryptedKeyPair)
        {
            KeyPair kp;

            if (type instanceof PEMEncryptedKeyPair)
            {
                kp = converter.getKeyPair(((PEMEncryptedKeyPair) type).decryptKeyPair(decProv));
            }
            else
            {
                kp = converter.getKeyPair((PEMKeyPair) type);
            }

            // A key pair that is not RSA fails this cast with ClassCastException, not int_.
            return (RSAPrivateKey) kp.getPrivate();
        }
        else
        {
            throw new int_();
        }
    }

    /**
     * Parsuje RSA verejný kľúč v PEM formáte na java.security.interfaces.RSAPublicKey
     *
     * @param pemKey public key in PEM format
     * @return RSAPublicKey
     * @throws IOException        when I/O error occurs while parsing the key
     * @throws int_ when invalid PUBLIC KEY detected
     */
    public static RSAPublicKey parsePublicKey(String pemKey)
    throws IOException, int_
    {
        Reader fRd = new BufferedReader(new StringReader(pemKey));
        PEMParser pemParser = new PEMParser(fRd);

        // The first PEM object is taken as a SubjectPublicKeyInfo.
        SubjectPublicKeyInfo pubKeyInfo = SubjectPublicKeyInfo.getInstance(pemParser.readObject());
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

        try
        {
            RSAPublicKey publicKey = (RSAPublicKey) converter.getPublicKey(pubKeyInfo);

            return publicKey;
        }
        catch (PEMException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            pemParser.close();
        }

        throw new int_();
    }

}
