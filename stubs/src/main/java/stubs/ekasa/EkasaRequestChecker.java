/*
 * STAND-IN: part of the stand-in for the tax authority's eKasa server (signed SOAP 1.2 over HTTPS),
 * which cannot be reached from here. Not part of the product.
 *
 * Checks one request body the way the core builds it (root.for_.ReceiptXml, root.if_.RequestBuilder,
 * root.do_.SoapSigner, root.do_.SwidGenerator): well-formed SOAP 1.2, a WS-Security signature over
 * the Body that verifies (WSS4J 1.6 WSSecurityEngine), a signing certificate of the form
 * CN=VATSK-<DIC> POKLADNICA <DKP> that is within its validity, the required fields, and for
 * receipts the PKP (SHA256withRSA over Dic|CashRegisterCode|ReceiptType|ReceiptNumber|CreateDate|Amount)
 * and OKP (SHA-1 of PKP, upper-case hex in five groups of eight).
 */
package stubs.ekasa;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.io.StringWriter;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSDataRef;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.apache.ws.security.validate.NoOpValidator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EkasaRequestChecker {

	public static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";
	public static final String EKASA_NS = "http://financnasprava.sk/ekasa/schema/v2";
	static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	/** What a request that passed every check carried. */
	public static class Checked {
		/** "RegisterReceiptRequest" or "RegisterLocationRequest". */
		public String request;
		public String uuid;
		public String sendingCount;
		public String dic;
		public String cashRegisterCode;
		/** receipts only */
		public String okp;
	}

	private final WSSecurityEngine engine;

	public EkasaRequestChecker() {
		WSSConfig config = WSSConfig.getNewInstance();
		// Trust in the signer is not decided by a CA here (the authority's CA is not available):
		// the certificate is checked below by its subject and validity. The XML signature itself is
		// still verified by the engine.
		config.setValidator(WSSecurityEngine.SIGNATURE, new NoOpValidator());
		engine = new WSSecurityEngine();
		engine.setWssConfig(config);
	}

	/**
	 * Runs one signed request through check() so that the first real request is answered within
	 * the core's 2 s timeout; signs with the given key (not a cash-register certificate, so the
	 * check ends with a certificate fault, which is expected).
	 */
	void warmUp(KeyStore keyStore, String alias, String password) {
		try {
			String soap = "<soap:Envelope xmlns:soap=\"" + SOAP12_NS + "\" xmlns:v2=\"" + EKASA_NS + "\"><soap:Header/>"
					+ "<soap:Body><v2:RegisterLocationRequest/></soap:Body></soap:Envelope>";
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(soap.getBytes(StandardCharsets.UTF_8)));
			WSSecHeader secHeader = new WSSecHeader();
			secHeader.insertSecurityHeader(doc);
			Merlin crypto = new Merlin();
			crypto.setKeyStore(keyStore);
			WSSecSignature sign = new WSSecSignature();
			sign.setUserInfo(alias, password);
			sign.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);
			sign.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
			sign.setDigestAlgo(WSConstants.SHA256);
			List<WSEncryptionPart> parts = new ArrayList<WSEncryptionPart>();
			parts.add(new WSEncryptionPart("Body", SOAP12_NS, ""));
			sign.setParts(parts);
			Document signed = sign.build(doc, crypto, secHeader);
			StringWriter text = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(signed), new StreamResult(text));
			check(text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (EkasaFault expected) {
			// the stand-in's own certificate is not a cash-register certificate
		} catch (Exception e) {
			System.err.println("eKasa stand-in: warm-up failed: " + e);
		}
	}

	public Checked check(byte[] body) throws EkasaFault {
		Document doc = parse(body);
		Element envelope = doc.getDocumentElement();
		if (!isElement(envelope, SOAP12_NS, "Envelope"))
			throw new EkasaFault(EkasaFault.INPUT_VALUES, "Sprava nie je SOAP 1.2 obalka");
		Element header = child(envelope, SOAP12_NS, "Header");
		Element soapBody = child(envelope, SOAP12_NS, "Body");
		if (soapBody == null)
			throw new EkasaFault(EkasaFault.INPUT_VALUES, "Sprava nema telo soap:Body");
		Element request = firstElement(soapBody);
		if (request == null || !EKASA_NS.equals(request.getNamespaceURI()))
			throw new EkasaFault(EkasaFault.INPUT_VALUES, "Telo spravy neobsahuje poziadavku eKasa");
		String kind = request.getLocalName();
		if (!"RegisterReceiptRequest".equals(kind) && !"RegisterLocationRequest".equals(kind))
			throw new EkasaFault(EkasaFault.INPUT_VALUES, "Neznama poziadavka " + kind);

		X509Certificate cert = verifySignature(doc, header, soapBody);
		String[] dicDkp = subjectDicDkp(cert);

		Checked checked = new Checked();
		checked.request = kind;
		Element requestHeader = requiredChild(request, "Header");
		checked.uuid = required(requestHeader, "Uuid");
		checked.sendingCount = required(requestHeader, "SendingCount");
		required(requestHeader, "RequestDate");
		required(requestHeader, "SwId");
		try {
			UUID.fromString(checked.uuid);
			if (Integer.parseInt(checked.sendingCount) < 1)
				throw new NumberFormatException();
		} catch (IllegalArgumentException e) {
			throw new EkasaFault(EkasaFault.INPUT_VALUES, "Chybna hlavicka poziadavky (Uuid/SendingCount)");
		}

		if ("RegisterReceiptRequest".equals(kind))
			checkReceipt(request, requestHeader, cert, checked);
		else
			checkLocation(request, checked);

		// Only the DIC and cash-register code from the message are compared with the certificate
		// subject. No register of cash registers is consulted, so any certificate with a
		// well-formed subject passes, whereas the real eKasa service issues those certificates and
		// knows which cash registers are registered.
		if (!dicDkp[0].equals(checked.dic))
			throw new EkasaFault(EkasaFault.DIC_MISMATCH, "DIC v sprave sa nezhoduje s DIC v certifikate");
		if (!dicDkp[1].equals(checked.cashRegisterCode))
			throw new EkasaFault(EkasaFault.ORP_MISMATCH, "Kod pokladnice v sprave sa nezhoduje s certifikatom");
		return checked;
	}

	private void checkReceipt(Element request, Element requestHeader, X509Certificate cert, Checked checked) throws EkasaFault {
		String exception = required(requestHeader, "Exception");
		if (!"true".equals(exception) && !"false".equals(exception))
			throw new EkasaFault(EkasaFault.INPUT_VALUES, "Chybna hodnota Exception");
		Element data = requiredChild(request, "ReceiptData");
		String amount = required(data, "Amount");
		checked.cashRegisterCode = required(data, "CashRegisterCode");
		String createDate = required(data, "CreateDate");
		required(data, "IssueDate");
		String paragon = required(data, "Paragon");
		checked.dic = required(data, "Dic");
		if (!"true".equals(paragon) && !"false".equals(paragon))
			throw new EkasaFault(EkasaFault.INPUT_VALUES, "Chybna hodnota Paragon");
		number(amount, "Amount");
		Element items = child(data, EKASA_NS, "Items");
		if (items != null) {
			for (Node n = items.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				Element item = (Element) n;
				required(item, "ItemType");
				required(item, "Name");
				number(required(item, "Price"), "Price");
				number(required(item, "Quantity"), "Quantity");
				number(required(item, "VatRate"), "VatRate");
			}
		}

		Element validation = requiredChild(request, "ValidationCode");
		String pkpText = requiredChild(validation, "PKP").getTextContent().trim();
		String okp = requiredChild(validation, "OKP").getTextContent().trim();
		byte[] pkp;
		try {
			pkp = Base64.getMimeDecoder().decode(pkpText);
		} catch (IllegalArgumentException e) {
			throw new EkasaFault(EkasaFault.PKP, "PKP nie je v kodovani base64");
		}
		// the same text the core signs; an absent attribute is joined as "null" there too
		String signed = attr(data, "Dic") + "|" + attr(data, "CashRegisterCode") + "|" + attr(data, "ReceiptType") + "|"
				+ attr(data, "ReceiptNumber") + "|" + createDate + "|" + amount;
		try {
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(cert.getPublicKey());
			verifier.update(signed.getBytes(StandardCharsets.UTF_8));
			if (!verifier.verify(pkp))
				throw new EkasaFault(EkasaFault.PKP, "PKP nezodpoveda udajom dokladu");
		} catch (EkasaFault e) {
			throw e;
		} catch (Exception e) {
			throw new EkasaFault(EkasaFault.PKP, "PKP sa neda overit: " + e.getMessage());
		}
		if (!okpOf(pkp).equals(okp))
			throw new EkasaFault(EkasaFault.OKP, "OKP nezodpoveda PKP");
		checked.okp = okp;
	}

	private void checkLocation(Element request, Checked checked) throws EkasaFault {
		Element data = requiredChild(request, "LocationData");
		checked.cashRegisterCode = required(data, "CashRegisterCode");
		checked.dic = required(data, "Dic");
		required(data, "CreateDate");
		Element location = firstElement(requiredChild(data, "Location"));
		if (location == null || !EKASA_NS.equals(location.getNamespaceURI()))
			throw new EkasaFault(EkasaFault.INPUT_VALUES, "Chyba udaj o umiestneni pokladnice");
		switch (location.getLocalName()) {
		case "Other":
			if (location.getTextContent().trim().isEmpty())
				throw new EkasaFault(EkasaFault.INPUT_VALUES, "Prazdny popis umiestnenia");
			break;
		case "Gps":
			number(required(location, "AxisX"), "AxisX");
			number(required(location, "AxisY"), "AxisY");
			break;
		case "PhysicalAddress":
			required(location, "Municipality");
			required(location, "StreetName");
			break;
		default:
			throw new EkasaFault(EkasaFault.INPUT_VALUES, "Neznamy druh umiestnenia " + location.getLocalName());
		}
	}

	private X509Certificate verifySignature(Document doc, Element header, Element soapBody) throws EkasaFault {
		if (header == null || child(header, WSSE_NS, "Security") == null)
			throw new EkasaFault(EkasaFault.SIGNATURE, "Sprava nie je podpisana (chyba wsse:Security)");
		List<WSSecurityEngineResult> results;
		try {
			synchronized (engine) {
				results = engine.processSecurityHeader(doc, null, null, new Merlin());
			}
		} catch (WSSecurityException e) {
			throw new EkasaFault(EkasaFault.SIGNATURE, "Podpis spravy je neplatny: " + e.getMessage());
		}
		if (results != null) {
			for (WSSecurityEngineResult result : results) {
				if (((Integer) result.get(WSSecurityEngineResult.TAG_ACTION)).intValue() != WSConstants.SIGN)
					continue;
				@SuppressWarnings("unchecked")
				List<WSDataRef> refs = (List<WSDataRef>) result.get(WSSecurityEngineResult.TAG_DATA_REF_URIS);
				X509Certificate cert = (X509Certificate) result.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
				if (refs == null || cert == null)
					continue;
				for (WSDataRef ref : refs)
					if (ref.getProtectedElement() == soapBody)
						return cert;
			}
		}
		throw new EkasaFault(EkasaFault.SIGNATURE, "Telo spravy nie je podpisane certifikatom X.509");
	}

	/** DIC and DKP from a subject CN=VATSK-&lt;DIC&gt; POKLADNICA &lt;DKP&gt;; checks validity. */
	private static String[] subjectDicDkp(X509Certificate cert) throws EkasaFault {
		try {
			cert.checkValidity();
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			throw new EkasaFault(EkasaFault.CERTIFICATE_NOT_VALID, "Certifikat nie je platny");
		}
		for (String part : cert.getSubjectX500Principal().getName().split(",")) {
			if (!part.startsWith("CN=VATSK-"))
				continue;
			String[] words = part.substring(3).split(" ");
			if (words.length >= 3 && "POKLADNICA".equals(words[1]) && words[0].length() > 6)
				return new String[] { words[0].substring(6), words[2] };
		}
		throw new EkasaFault(EkasaFault.CERTIFICATE_FORMAT, "Certifikat nie je certifikatom pokladnice eKasa");
	}

	static String okpOf(byte[] pkp) {
		try {
			byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(pkp);
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < sha1.length; i++) {
				if (i > 0 && i % 4 == 0)
					hex.append('-');
				hex.append(String.format("%02X", sha1[i] & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Document parse(byte[] body) throws EkasaFault {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(null);
			return db.parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			throw new EkasaFault(EkasaFault.INPUT_VALUES, "Sprava nie je spravne vytvoreny XML dokument");
		}
	}

	private static void number(String value, String name) throws EkasaFault {
		try {
			new BigDecimal(value);
		} catch (NumberFormatException e) {
			throw new EkasaFault(EkasaFault.INPUT_VALUES, "Chybna hodnota " + name);
		}
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static String required(Element e, String name) throws EkasaFault {
		String value = attr(e, name);
		if (value == null || value.trim().isEmpty())
			throw new EkasaFault(EkasaFault.INPUT_VALUES, "Chyba povinny udaj " + e.getLocalName() + "/@" + name);
		return value;
	}

	private static Element requiredChild(Element parent, String localName) throws EkasaFault {
		Element e = child(parent, EKASA_NS, localName);
		if (e == null)
			throw new EkasaFault(EkasaFault.INPUT_VALUES, "Chyba povinny element " + localName);
		return e;
	}

	private static boolean isElement(Element e, String ns, String localName) {
		return e != null && ns.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName());
	}

	private static Element child(Element parent, String ns, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && isElement((Element) n, ns, localName))
				return (Element) n;
		return null;
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}
}
