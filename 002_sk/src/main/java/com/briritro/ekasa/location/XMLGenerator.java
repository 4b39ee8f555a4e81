/*
 * Builds the unsigned SOAP Body of a location registration request from a Location, then hands it
 * to XMLHelper.getFinalXML for the envelope and signature. The body holds a Header element with
 * the send time, sending count, SWID and UUID, followed by a LocationData element with one
 * location form, chosen by which Location fields are set. Every value goes through
 * EKasaXML.escapeXML before it is written.
 */
package com.briritro.ekasa.location;

import com.briritro.ekasa.Encryption;
import com.briritro.ekasa.TDTool;
import com.briritro.ekasa.XMLHelper;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;

import sk.renbelix.ekasask.utils.EKasaXML;

class XMLGenerator {
	private String SWID;
	private String UUID;
	private Encryption encryption;
	private Location location;
	private TDTool tdTool;

	XMLGenerator(final Encryption encryption, final Location location) {
		// SWID and UUID are copied only once here, so Encryption must already hold them when the
		// generator is built.
		SWID = encryption.getSWID();
		UUID = encryption.getUUID();
		this.encryption = encryption;
		this.location = location;
		tdTool = new TDTool();
	}

	private String GenerateHeader() {
		// RequestDate is the time this header is generated, not the Location's CreateDate, so each
		// call stamps a new time.
		return new StringBuilder("<v2:Header RequestDate=\"")
		.append(EKasaXML.escapeXML(tdTool.getCurrentTimeStamp()))
		.append("\" SendingCount=\"")
		.append(EKasaXML.escapeXML(location.getCounter()))
		.append("\" SwId=\"")
		.append(EKasaXML.escapeXML(SWID))
		.append("\" Uuid=\"")
		.append(EKasaXML.escapeXML(UUID))
		.append("\"/>")
		.toString();
	}

	private String GeneratelocationData() {

		StringBuilder retVal = new StringBuilder();

		retVal.append("<v2:LocationData CashRegisterCode=\"");
		retVal.append(EKasaXML.escapeXML(location.getCashRegisterCode()));		
		retVal.append("\" CreateDate=\"");
		retVal.append(EKasaXML.escapeXML(location.getCreateDate()));
		retVal.append("\" Dic=\""); 
		retVal.append(EKasaXML.escapeXML(location.getDic()));
		retVal.append("\">");
		retVal.append("<v2:Location>");

		// At most one form is written, in this order of priority: Other; then Gps, if both axes
		// are set; then PhysicalAddress, if the municipality and street are set. If none of these
		// apply, Location stays empty. Example: with Other null, AxisX set, AxisY null, and
		// Municipality and StreetName set, the result is PhysicalAddress.
		if (location.getOther() != null) {
			retVal.append("<v2:Other>");
			retVal.append(EKasaXML.escapeXML(location.getOther()));
			retVal.append("</v2:Other>");
		} else if (location.getAxisX() != null && location.getAxisY() != null) {
			retVal.append("<v2:Gps AxisX=\"")
			.append(EKasaXML.escapeXML(location.getAxisX()))
			.append("\" AxisY=\"")
			.append(EKasaXML.escapeXML(location.getAxisY()))
			.append("\"/>");
		} else if (location.getMunicipality() != null && location.getStreetName() != null) {
			retVal.append("<v2:PhysicalAddress ");

			// Building number, postal code and property registration number are optional
			// attributes and are left out when null.
			if (location.getBuildingNumber() != null) {
				retVal.append("BuildingNumber=\"")
				.append(EKasaXML.escapeXML(location.getBuildingNumber()))
				.append("\" ");
			}

			retVal.append("Municipality=\"")
			.append(EKasaXML.escapeXML(location.getMunicipality()))
			.append("\" ");

			if (location.getPostalCode() != null) {
				retVal.append("PostalCode=\"")
				.append(EKasaXML.escapeXML(location.getPostalCode()))
				.append("\" ");
			}

			if (location.getPropertyRegistrationNumber() != null) {
				retVal.append("PropertyRegistrationNumber=\"")
				.append(EKasaXML.escapeXML(location.getPropertyRegistrationNumber()))
				.append("\" ");
			}

			retVal.append("StreetName=\"")
			.append(EKasaXML.escapeXML(location.getStreetName()))
			.append("\"");

			retVal.append("/>");
		}
		retVal.append("</v2:Location>");
		retVal.append("</v2:LocationData>");

		return retVal.toString();

	}

	String GenerateFinalXML() throws IOException, WSSecurityException, CertificateException,
	NoSuchAlgorithmException, KeyStoreException, CredentialException {
		String body = new StringBuilder("<soap:Body><v2:RegisterLocationRequest xmlns:v2=\"http://financnasprava.sk/ekasa/schema/v2\">"
				+ GenerateHeader()
				+ GeneratelocationData()
				+ "</v2:RegisterLocationRequest></soap:Body>")
				.toString();
		return XMLHelper.getFinalXML(body, encryption, location.getConfiguration());
	}
}
