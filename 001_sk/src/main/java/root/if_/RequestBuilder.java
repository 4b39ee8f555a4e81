/*
 * Assembles the signed SOAP body for a location registration. build() wraps a header and a
 * location-data element in a RegisterLocationRequest of the v2 namespace and passes the text to
 * SoapSigner.sign with the SwidGenerator. The package constructor copies the software id and uuid
 * from that generator once, so the generator must already be initialised, as
 * LocationRegistration.createRequest does by calling initSwid first. Sending count and location
 * fields are read from the LocationRegistration only when build() runs, and every attribute and
 * text value passes through ReceiptXml.escapeXml. Two static helpers read RSA keys from PEM files
 * through Platform.
 */
package root.if_;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;

import root.class_.PemException;
import root.do_.TimestampFormatter;
import root.do_.SoapSigner;
import root.do_.SwidGenerator;

import sk.renbelix.platform.Platform;

public class RequestBuilder {
	private LocationRegistration location;
	private SwidGenerator encryption;
	private TimestampFormatter helper;
	private String swId;
	private String uuid;

	/**
	 * swid and uuid are captured here rather than in build(), so a later initSwid on the same
	 * generator does not reach this builder's header.
	 */
	RequestBuilder(SwidGenerator encryption, LocationRegistration location) {
		this.swId = encryption.swid;
		this.uuid = encryption.uuid;
		this.encryption = encryption;
		this.location = location;
		this.helper = new TimestampFormatter();
	}
	
	/**
	 * RequestDate is a fresh timestamp on every call, so two builds of one registration produce
	 * different headers.
	 */
	private String buildHeader () {
		String requestDate = TimestampFormatter.timestamp();
		String sendingCount = location.getSendingCount();
		StringBuilder header = new StringBuilder();
		header.append("<v2:Header");
		header.append(" RequestDate=").append("\"").append(root.for_.ReceiptXml.escapeXml(requestDate)).append("\"");
		header.append(" SendingCount=").append("\"").append(root.for_.ReceiptXml.escapeXml(sendingCount)).append("\"");
		header.append(" SwId=").append("\"").append(root.for_.ReceiptXml.escapeXml(swId)).append("\"");
		header.append(" Uuid=").append("\"").append(root.for_.ReceiptXml.escapeXml(uuid)).append("\"");
		header.append("/>");
		return header.toString();
	}
	
	private String buildLocationData() {
		StringBuilder locationData = new StringBuilder();
		locationData.append("<v2:LocationData");
		locationData.append(" CashRegisterCode=").append("\"");
		locationData.append(root.for_.ReceiptXml.escapeXml(location.cashRegisterCode));		
		locationData.append("\"");
		locationData.append(" CreateDate=").append("\"");
		locationData.append(root.for_.ReceiptXml.escapeXml(location.createDate));		
		locationData.append("\"");
		locationData.append(" Dic=").append("\"");
		locationData.append(root.for_.ReceiptXml.escapeXml(location.dic));
		locationData.append("\"");
		locationData.append(">");

		// Exactly one location form is written, by priority: Other wins even when GPS or address
		// fields are set; Gps needs both axes; PhysicalAddress needs municipality and streetName.
		// With none of these present, Location is written empty.
		locationData.append("<v2:Location>");
		{
			if (location.other != null) {
				locationData.append("<v2:Other>");
				locationData.append(root.for_.ReceiptXml.escapeXml(location.other));
				locationData.append("</v2:Other>");
			} else if (location.axisX != null && location.axisY != null) {
				locationData.append("<v2:Gps");
				locationData.append(" AxisX=\"").append(root.for_.ReceiptXml.escapeXml(location.axisX)).append("\"");
				locationData.append(" AxisY=\"").append(root.for_.ReceiptXml.escapeXml(location.axisY)).append("\"");
				locationData.append("/>");				
			} else if (location.municipality != null && location.streetName != null) {
				// Attributes go in alphabetical order, and optional ones are left out when null.
				// Each ends with a space, so StreetName, which is always last, closes the tag
				// without one.
				locationData.append("<v2:PhysicalAddress ");

				if (location.buildingNumber != null)
					locationData.append("BuildingNumber=\"").append(root.for_.ReceiptXml.escapeXml(location.buildingNumber)).append("\" ");
				locationData.append("Municipality=\"").append(root.for_.ReceiptXml.escapeXml(location.municipality)).append("\" ");
				if (location.postalCode != null)
					locationData.append("PostalCode=\"").append(root.for_.ReceiptXml.escapeXml(location.postalCode)).append("\" ");
				if (location.propertyRegistrationNumber != null){
					locationData.append("PropertyRegistrationNumber=\"")
								.append(root.for_.ReceiptXml.escapeXml(location.propertyRegistrationNumber)).append("\" ");
				}
				locationData.append("StreetName=\"").append(root.for_.ReceiptXml.escapeXml(location.streetName)).append("\"");
				locationData.append("/>");
			}
		}
		locationData.append("</v2:Location>");
		locationData.append("</v2:LocationData>");
		return locationData.toString();
	}

	/**
	 * The header must precede LocationData inside the request element. SoapSigner.sign receives
	 * only the soap:Body string, not a full envelope.
	 */
	final String build() throws IOException, WSSecurityException, CertificateException, NoSuchAlgorithmException,
			KeyStoreException, CredentialException {
		
		StringBuilder request = new StringBuilder();
		request.append("<soap:Body>");
		request.append(
				"<v2:RegisterLocationRequest xmlns:v2=\"http://financnasprava.sk/ekasa/schema/v2\">");
		request.append(buildHeader());
		request.append(buildLocationData());
		request.append("</v2:RegisterLocationRequest>");
		request.append("</soap:Body>");

		return SoapSigner.sign(request.toString(), encryption);
	}

	/**
	 * Leaves every field null, so build() on such an instance has no generator or location to
	 * read.
	 */
	public RequestBuilder() {
	}

	public static RSAPublicKey readPublicKey(String file) throws IOException, PemException {
		try {
			// A failure to parse the public key is printed and then reported as PemException; the cause is
			// not attached here.
			return Platform.parsePublicKey(file);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new PemException();
		}
	}

	public static RSAPrivateKey readPrivateKey(String file, String keyPassword) throws IOException, PemException {
		try {
			// A parse failure is rethrown as PemException carrying the original IOException as its cause.
			return Platform.parsePrivateKey(file, keyPassword);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new PemException("Error parsing PEM file", ex);
		}
	  }
}
