/*
 * Wraps and signs SOAP 1.2 requests for the v2 schema, and reads values back out of stored request
 * text. getFinalXML puts a body built by the caller into an envelope and parses it into a
 * namespace-aware DOM with stringToDocument. It then adds a WS-Security header and signature
 * through WSS4J, using the Merlin crypto from getCrypto, and turns the result back into text with
 * documentToString. parseXmlValue and parseItems cut strings instead of parsing XML, so they see
 * only the first match of a name.
 */
package com.briritro.ekasa;

import com.briritro.ekasa.receipt.Receipt;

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
import sk.renbelix.ekasask.utils.EKasaXML;

public class XMLHelper {
	private static final Logger	logger	= LoggerManager.getLogger(XMLHelper.class.getName());

	/**
	 * Wraps a SOAP body in a SOAP 1.2 envelope, adds a WS-Security header with a timestamp and an
	 * RSA-SHA256 signature over the Body, and returns the result as a string. Any failure inside
	 * the try is thrown as an IOException carrying the cause.
	 */
	public static String getFinalXML(final String body, final Encryption encryption, final Configuration configuration)
			throws IOException, WSSecurityException, CertificateException, NoSuchAlgorithmException, KeyStoreException, CredentialException{

		// The body must be a whole soap:Body element that uses the soap and v2 prefixes declared
		// here; insertSecurityHeader later fills the empty Header.
		String xml = new StringBuilder("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:v2=\"http://financnasprava.sk/ekasa/schema/v2\">\n"
				+ "<soap:Header/>\n")
		.append(body)
		.append("</soap:Envelope>")
		.toString();

		// Adding a provider that is already installed does nothing, so calling this on every
		// request leaves the provider list unchanged.
		java.security.Security.addProvider(new XMLDSigRI());
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 

		try {
			Document doc = stringToDocument(xml);
			Document soapPart = doc;

			//Now we sign the SOAPMessage
			WSSecSignature builder = new WSSecSignature();
			WSSecTimestamp wsSecTimeStamp2 = new WSSecTimestamp();
			WSSecHeader wsSecHeader = new WSSecHeader();
			wsSecHeader.setMustUnderstand(true);
			wsSecHeader.insertSecurityHeader(doc);

			// Create Timestamp header
			WSSecTimestamp wsSecTimeStamp = new WSSecTimestamp();
			wsSecTimeStamp.prepare(soapPart);


			// No keystore file is named in these properties, so Merlin works with the keystore
			// object that getCrypto gives it; the alias and password pick the signing entry in
			// that keystore.
			Properties cxfProps = new Properties();
			cxfProps.setProperty("org.apache.ws.security.crypto.provider", "org.apache.ws.security.components.crypto.Merlin");
			cxfProps.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", "pkcs12");
			cxfProps.setProperty("org.apache.ws.security.crypto.merlin.keystore.alias", encryption.getAlias());
			cxfProps.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", encryption.getPassword());

			Crypto crypto = getCrypto(encryption.getKs(), cxfProps);

			builder.appendBSTElementToHeader(wsSecHeader);
			builder.setUserInfo(encryption.getAlias(), encryption.getPassword()); 
			builder.setX509Certificate(encryption.getCertificate());
			builder.setKeyIdentifierType(1);
			builder.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
			builder.setSigCanonicalization("http://www.w3.org/2001/10/xml-exc-c14n#");
			builder.setDigestAlgo("http://www.w3.org/2001/04/xmlenc#sha256");
			builder.setUseSingleCertificate(true);

			List<WSEncryptionPart> parts = new ArrayList<WSEncryptionPart>();

			// The Body is found by its local name and namespace, so this must stay the SOAP 1.2
			// namespace that the envelope declares; it is the only part signed.
			WSEncryptionPart bodyPart = new WSEncryptionPart("Body", "http://www.w3.org/2003/05/soap-envelope", "");
			parts.add(bodyPart);
			builder.setParts(parts);

			// Signs the Body with RSA-SHA256 over SHA-256 digests and exclusive canonicalisation,
			// and puts the Signature into the security header of the same document.
			Document dxml = builder.build(soapPart, crypto, wsSecHeader);

			String finalXml = documentToString(dxml);
			logger.debug("Final XML for SFS:");
			logger.debug(finalXml);
			return finalXml;
		} catch (Exception e) {
			throw new IOException("Signing of SOAP message failed", e);
		}
	}

	/**
	 * The keystore is set before the properties are loaded; the properties from getFinalXML give
	 * only its type, alias and password.
	 */
	static Crypto getCrypto(final KeyStore keystore, final Properties cxfProps)
			throws CredentialException, IOException {
		Merlin merlin = new Merlin();
		merlin.setKeyStore(keystore);
		merlin.loadProperties(cxfProps);
		return merlin;
	}

	/**
	 * Returns the value of the first attribute called value, or else the text of the first element
	 * whose tag ends in value, passed through EKasaXML.unescapeXML; it returns null if neither
	 * appears. Example: for <v2:Header SendingCount="3"/> and SendingCount, splitting at
	 * SendingCount=" leaves 3"/>, which is cut at the next quote to give 3. Matching is by
	 * substring, so a longer name that ends in value also matches.
	 */
	public static String parseXmlValue(String xml, String value){
		if(xml.contains(value + "=")){
			return EKasaXML.unescapeXML(xml.split(value + "=\"")[1].split("\"")[0]);
		}
		else if(xml.contains(value + ">")){
			return EKasaXML.unescapeXML(xml.split(value + ">")[1].split("<")[0]);
		}
		return null;
	}
	
	/**
	 * Splitting on "<v2:Item " puts the text before the first item in piece 0, which is skipped.
	 * Each later piece is cut at its first >, so only that Item's own opening-tag attributes are
	 * read, and any that are absent become null.
	 */
	public static List<Receipt.Item> parseItems(String xml,Receipt receipt){
		List<Receipt.Item> itemList = new ArrayList<Receipt.Item>();
		String[] items = xml.split("<v2:Item ");
		  for (int i = 1; i < items.length; i++) {
			    Receipt.Item item = receipt.new Item();
			    
				item.setName(XMLHelper.parseXmlValue(items[i].split(">")[0], "Name"));
				item.setItemType(XMLHelper.parseXmlValue(items[i].split(">")[0], "ItemType"));
				item.setVatRate(XMLHelper.parseXmlValue(items[i].split(">")[0], "VatRate"));
				item.setQuantity(XMLHelper.parseXmlValue(items[i].split(">")[0], "Quantity"));
				item.setReferenceReceiptId(XMLHelper.parseXmlValue(items[i].split(">")[0], "ReferenceReceiptId"));
				item.setSpecialRegulation(XMLHelper.parseXmlValue(items[i].split(">")[0], "SpecialRegulation"));
				item.setSellerId(XMLHelper.parseXmlValue(items[i].split(">")[0], "SellerId"));
				item.setSellerIdType(XMLHelper.parseXmlValue(items[i].split(">")[0], "SellerIdType"));
				item.setVoucherNumber(XMLHelper.parseXmlValue(items[i].split(">")[0], "VoucherNumber"));
				item.setPrice(XMLHelper.parseXmlValue(items[i].split(">")[0], "Price"));
				itemList.add(item);
		  }
		  // Returns null, not an empty list, when no Item tag is found.
		  if(itemList.size() > 0)
			  return itemList;
		  else
			  return null;
	}

	public static String getBase64Encoded(final byte[] text) {
		return xBase64.toString(text);
	}
	
	/**
	 * No XML declaration is written, so the text starts at the Envelope, and no indentation is
	 * asked for, so the signed Body keeps its exact whitespace.
	 */
	private static String documentToString(final Document doc) throws TransformerException {
		DOMSource domSource = new DOMSource(doc);
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(domSource, result);
		return writer.toString();
	}
	
	private static Document stringToDocument(final String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed so the signer can find the Body by its SOAP 1.2 namespace.
		factory.setNamespaceAware(true);
		// SOAP messages carry no DTD; refuse one so no external entities get resolved
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		return doc;
	}

}
