/*
 * Wraps a SOAP body in a SOAP 1.2 envelope, signs it with WS-Security and returns the signed
 * envelope as text; it also pulls values and receipt items out of raw XML text. sign takes the
 * alias, password, keystore and certificate from the given SwidGenerator and passes a Merlin
 * crypto built on that keystore to WSS4J. extractValue and parseItems work on plain strings with
 * no XML parser, and parseItems calls extractValue once for each item field.
 */
package root.do_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.apache.ws.security.message.WSSecTimestamp;
import org.w3c.dom.Document;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

public class SoapSigner {

    private static final sk.renbelix.common.logs.Logger logger = LoggerManager.getLogger(SoapSigner.class.getName());

    /**
     * Precondition: soapBody must be a complete soap:Body element, which may use the v2 prefix
     * declared on the envelope; it is pasted as text between the empty Header and the closing
     * Envelope tag, and a malformed body makes the parse fail.
     */
    public static String sign(String soapBody, SwidGenerator signatureConfig) throws IOException, WSSecurityException, CertificateException, NoSuchAlgorithmException, KeyStoreException, CredentialException {


        String soap = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:v2=\"http://financnasprava.sk/ekasa/schema/v2\">\n" +
                "<soap:Header/>\n" +
                soapBody +
                "</soap:Envelope>";

        // Runs on every call; Security.addProvider returns -1 and changes nothing when a provider
        // with that name is already installed.
        Security.addProvider(new XMLDSigRI());

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {

            String xmlString = soap;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // WSS4J finds the Body by namespace URI and local name, so the parse must keep
            // namespaces.
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));

            WSSecSignature wsSign = new WSSecSignature();
            WSSecTimestamp wsTs = new WSSecTimestamp();
            Document signedDoc;

            WSSecHeader secHeader = new WSSecHeader();
            // The wsse:Security header is marked mustUnderstand, and insertSecurityHeader places
            // it into the envelope's Header.
            secHeader.setMustUnderstand(true);
            secHeader.insertSecurityHeader(doc);

            WSSecTimestamp timeStamp = new WSSecTimestamp();
            timeStamp.prepare(doc);

            // No keystore file is named here; Merlin gets the keystore object directly in
            // createCrypto, and these properties add only the PKCS12 type, alias and password.
            Properties properties = new Properties();
            properties.setProperty(
                    "org.apache.ws.security.crypto.provider", "org.apache.ws.security.components.crypto.Merlin");
            properties.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", "pkcs12");
            properties.setProperty("org.apache.ws.security.crypto.merlin.keystore.alias", signatureConfig.alias);
            properties.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", signatureConfig.password);
            Crypto crypto = createCrypto(signatureConfig.keyStore, properties);

            // The certificate travels in the header as a BinarySecurityToken, and KeyInfo points
            // to it by direct reference; with single-certificate mode only that certificate is
            // embedded, not its chain.
            wsSign.appendBSTElementToHeader(secHeader);
            wsSign.setUserInfo(signatureConfig.alias, signatureConfig.password);
            wsSign.setX509Certificate(signatureConfig.certificate);
            wsSign.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);
            // RSA-SHA256 signature, exclusive canonicalization of SignedInfo and SHA-256 reference
            // digests.
            wsSign.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

            wsSign.setSigCanonicalization("http://www.w3.org/2001/10/xml-exc-c14n#");
            wsSign.setDigestAlgo("http://www.w3.org/2001/04/xmlenc#sha256");
            wsSign.setUseSingleCertificate(true);

            List<WSEncryptionPart> parts = new ArrayList<WSEncryptionPart>();
            // The only signed part is the Body element in the SOAP 1.2 envelope namespace.
            WSEncryptionPart bodyPart = new WSEncryptionPart("Body", "http://www.w3.org/2003/05/soap-envelope", "");
            parts.add(bodyPart);
            wsSign.setParts(parts);

            // Digests the Body, signs with the key for the alias and writes ds:Signature into the
            // Security header of doc.
            signedDoc = wsSign.build(doc, crypto, secHeader);

            DOMSource domSource = new DOMSource(signedDoc);
            StringWriter stringWriter = new StringWriter();
            StreamResult resultXml = new StreamResult(stringWriter);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(domSource, resultXml);

            String finalXml = stringWriter.toString();
            logger.debug("Final XML for SFS:");
            logger.debug(finalXml);
            return finalXml;

        } catch (Exception e) {
            // Any exception inside the try, checked or unchecked, reaches the caller as this
            // IOException, with the original kept as its cause.
            throw new IOException("Signing of SOAP message failed", e);
        }


    }

    private static Crypto createCrypto(KeyStore keystore, Properties properties) throws CredentialException, IOException {
        Merlin crypto = new Merlin();
        crypto.setKeyStore(keystore);
        crypto.loadProperties(properties);
        return crypto;
    }

    /**
     * Tries the attribute form key=" first, then the element form key>, and returns null if
     * neither occurs. Example: piece Name="Chlieb" Price="1.20" with key Name splits after the
     * first Name=", and cutting at the next quote leaves Chlieb, which goes through
     * ReceiptXml.unescapeXml. Matching is by substring, so for key Price the text UnitPrice="
     * would also match.
     */
    public static String extractValue(String piece, String key) {

        if (piece.contains(key + "=")) {
            String[] split2 = piece.split(key + "=\"");
            return root.for_.ReceiptXml.unescapeXml(split2[1].split("\"")[0]);
        } else if (piece.contains(key + ">")) {
            // Example: <v2:Name>Chlieb</v2:Name> with key Name splits into <v2: and Chlieb</v2:,
            // and cutting at '<' leaves Chlieb.
            String[] split2 = piece.split(key + ">");
            return root.for_.ReceiptXml.unescapeXml(split2[1].split("<")[0]);
        }

        return null;
    }

    public static List<root.for_.EkasaReceipt.Item> parseItems(String items, root.for_.EkasaReceipt receipt){


        List<root.for_.EkasaReceipt.Item> itemsAsObject =  new ArrayList<>();
        // The split is on the literal text "<v2:Item ", so only items written with the v2 prefix
        // followed by a space are found; element 0 is the text before the first item.
        String[] responseArray = items.split("<v2:Item ");

        for (int kk = 1; kk < responseArray.length; kk++) {
            // Item is an inner class, so each new instance is bound to the given receipt.
            root.for_.EkasaReceipt.Item item = receipt.new Item();

            // Only the text up to the first '>' is passed, which holds just the start tag's
            // attributes; extractValue therefore sees no '>' and only its attribute form can
            // match, and an attribute that is missing leaves its field null.
            item.name = extractValue(responseArray[kk].split(">")[0], "Name");
            item.itemType = extractValue(responseArray[kk].split(">")[0], "ItemType");
            item.vatRate = extractValue(responseArray[kk].split(">")[0], "VatRate");
            item.quantity = extractValue(responseArray[kk].split(">")[0], "Quantity");
            item.referenceReceiptId = extractValue(responseArray[kk].split(">")[0], "ReferenceReceiptId");
            item.specialRegulation = extractValue(responseArray[kk].split(">")[0], "SpecialRegulation");
            item.sellerId = extractValue(responseArray[kk].split(">")[0], "SellerId");
            item.sellerIdType = extractValue(responseArray[kk].split(">")[0], "SellerIdType");
            item.voucherNumber = extractValue(responseArray[kk].split(">")[0], "VoucherNumber");
            item.price  = extractValue(responseArray[kk].split(">")[0], "Price");
            itemsAsObject.add(item);
        }

        // When no item is found the result is null, not an empty list.
        if (itemsAsObject.size() > 0) {
            return itemsAsObject;
        }
        else {
            return null;
        }
    }

    public static String bytesToString(byte[] bytes){
        return ByteCodec.encode(bytes);
    }

    /**
     * Serializes the document with the same steps as the end of sign, leaving out the XML
     * declaration.
     */
    private static String documentToString(Document doc) throws TransformerException {
        DOMSource domSource = new DOMSource(doc);
        StringWriter stringWriter = new StringWriter();
        StreamResult resultXml = new StreamResult(stringWriter);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(domSource, resultXml);

        return stringWriter.toString();
    }


    /**
     * With disallow-doctype-decl set, parsing fails on any input that carries a DOCTYPE
     * declaration.
     */
    private static Document parseXml(String xmlString) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
    }

}
