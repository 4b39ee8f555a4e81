/*
 * Holds the address, GPS point or free-text location of one cash register, and turns it into a
 * signed location registration request that it can also send. prepareRequest must run first: it
 * stores the configuration, a fresh LocationResponse, an Encryption and an XMLGenerator, and the
 * generator reads this object's fields and configuration while it builds the XML. sendData calls
 * prepareRequest itself and then posts the XML through DataSender. getInstance and
 * getRequestFromXml work the other way, filling a new Location from a saved request by string
 * matching in XMLHelper.parseXmlValue.
 */
package com.briritro.ekasa.location;

import com.briritro.ekasa.Configuration;
import com.briritro.ekasa.DataSender;
import com.briritro.ekasa.Encryption;
import com.briritro.ekasa.PreparedRequest;
import com.briritro.ekasa.RequestObject;
import com.briritro.ekasa.ResponseObject;
import com.briritro.ekasa.XMLHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;

public class Location implements RequestObject {
	/**
	 * Location values are kept as plain strings, and null means not given; XMLGenerator checks
	 * which of them are null to choose the kind of location it writes.
	 */
	private String Dic;
	private String CashRegisterCode;
	private String Municipality;
	private String StreetName;
	private String BuildingNumber;
	private String PropertyRegistrationNumber;
	private String PostalCode;
	private String AxisX;
	private String AxisY;
	private String Other;
	private String CreateDate;
	/**
	 * Read from, and written to, the SendingCount attribute of the request header.
	 */
	private String counter;
	private Configuration configuration;
	private Encryption encryption;
	private XMLGenerator xmlGenerator;
	private DataSender dataSender;
	private LocationResponse locationResponse;
	@Override
	public ResponseObject sendData(final Configuration configuration)
			throws IOException, NoSuchAlgorithmException, WSSecurityException, CertificateException,
			KeyStoreException, CredentialException {
		String final_xml = prepareRequest(configuration).getRequest();
		// DataSender gets the LocationResponse that the prepareRequest call just above created.
		dataSender = new DataSender(configuration.getUrl(), configuration.getPort(), configuration.getTimeout(), null, this.locationResponse);
		LocationResponse locationResponse = dataSender.sendLocationData(final_xml);
		// The signed request text is attached to the returned response, so callers can see exactly
		// what was sent.
		locationResponse.setRequest(final_xml);
		return locationResponse;
	}
	
	/**
	 * Fills every field from a whole request string, and names absent from it stay null. Each
	 * value is the first match in the string; the counter comes from SendingCount, the header
	 * attribute that GenerateHeader writes.
	 */
	public static Location getInstance(final String xml){
		Location location = new Location();
		location.setDic(XMLHelper.parseXmlValue(xml, "Dic"));
		location.setCashRegisterCode(XMLHelper.parseXmlValue(xml, "CashRegisterCode"));
		location.setMunicipality(XMLHelper.parseXmlValue(xml, "Municipality"));
		location.setStreetName(XMLHelper.parseXmlValue(xml, "StreetName"));
		location.setBuildingNumber(XMLHelper.parseXmlValue(xml, "BuildingNumber"));
		location.setPropertyRegistrationNumber(XMLHelper.parseXmlValue(xml, "PropertyRegistrationNumber"));
		location.setPostalCode(XMLHelper.parseXmlValue(xml, "PostalCode"));
		location.setAxisX(XMLHelper.parseXmlValue(xml, "AxisX"));
		location.setAxisY(XMLHelper.parseXmlValue(xml, "AxisY"));
		location.setOther(XMLHelper.parseXmlValue(xml, "Other"));
		location.setCreateDate(XMLHelper.parseXmlValue(xml, "CreateDate"));
		location.setCounter(XMLHelper.parseXmlValue(xml, "SendingCount"));

		return location;
	}

	@Override
	public PreparedRequest prepareRequest(final Configuration configuration)
			throws NoSuchAlgorithmException, IOException, WSSecurityException, CertificateException, KeyStoreException,
			CredentialException {
		// Fails before any field is replaced, so a null configuration leaves the earlier request
		// state as it was.
		if (configuration == null) {
			throw new NullPointerException();
		}
		// Each preparation starts with a new response object, so sendData never hands DataSender
		// one left over from an earlier send.
		locationResponse = new LocationResponse();
		// Stored before the generator is built, because GenerateFinalXML reads it back through
		// getConfiguration.
		this.configuration = configuration;
		encryption = new Encryption(configuration.getKs(), configuration.getSignature(), configuration.getMd(),
				configuration.getCertificate(), configuration.getAlias(), configuration.getPassword(), configuration.getPath());
		// Must run before the XMLGenerator is created, because that constructor copies SWID and
		// UUID from encryption only once.
		encryption.GenerateSecretsLocation(configuration.getSwid());
		xmlGenerator = new XMLGenerator(encryption, this);
		// A signing failure in XMLHelper.getFinalXML is thrown as an IOException.
		PreparedRequest prepared = new PreparedRequest(xmlGenerator.GenerateFinalXML(), null, null);
		return prepared;
	}
	
	/**
	 * Reads the file as UTF-8 one character at a time and passes the text to getInstance. The
	 * result is a new Location, and this object's fields are not touched. A missing file comes out
	 * as an IOException from the stream constructor, while a read error is rethrown unchecked.
	 */
	public RequestObject getRequestFromXml(String path) throws IOException{
		FileInputStream fileInputStream = new FileInputStream(path);
		 StringBuilder sb = new StringBuilder();
	        try {
	            Reader r = new InputStreamReader(fileInputStream, "UTF-8");
	            int c = 0;
	            while ((c = r.read()) != -1) {
	                sb.append((char) c);
	            }
	        } catch (IOException e) {
	            throw new RuntimeException(e);
	        }
	        Location location = Location.getInstance(sb.toString());
		return location;
	}
	
	/**
	 * Inner class holding one reply to a location request. Its Pkp, Okp and UID getters always
	 * return null, and every other field is filled only through its setter.
	 */
	public class LocationResponse implements ResponseObject{
		private String response;
		private String status;
		private String request;
		private String errorCode;
		private String errorResponse;
		
		public void setRequest(String request){
			this.request = request;
		}
		public void setStatus(String status){
			this.status = status;
		}
		public void setErrorCode(String errorCode){
			this.errorCode = errorCode;
		}
		public void setErrorResponse(String errorResponse){
			this.errorResponse = errorResponse;
		}
		@Override
		public String getRequest() {
			return request;
		}

		@Override
		public String getResponse() {
			return response;
		}

		@Override
		public String getStatus() {
			return status;
		}

		@Override
		public String getPkp() {
			return null;
		}

		@Override
		public String getOkp() {
			return null;
		}

		@Override
		public String getUID() {
			return null;
		}
		@Override
		public String getErrorCode() {
			return errorCode;
		}
		@Override
		public String getErrorReason() {
			return errorResponse;
		}
		public void setResponse(String response) {
			this.response = response;
			
		}
		
	}

	/**
	 * Package-private so XMLGenerator can pass the configuration on to XMLHelper; it is null until
	 * prepareRequest has run.
	 */
	Configuration getConfiguration() {
		return configuration;
	}

	public String getCounter() {
		return counter;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}

	public String getDic() {
		return Dic;
	}

	public void setDic(String dic) {
		Dic = dic;
	}

	public String getCashRegisterCode() {
		return CashRegisterCode;
	}

	public void setCashRegisterCode(String cashRegisterCode) {
		CashRegisterCode = cashRegisterCode;
	}

	public String getMunicipality() {
		return Municipality;
	}

	public void setMunicipality(String municipality) {
		Municipality = municipality;
	}

	public String getStreetName() {
		return StreetName;
	}

	public void setStreetName(String streetName) {
		StreetName = streetName;
	}

	public String getBuildingNumber() {
		return BuildingNumber;
	}

	public void setBuildingNumber(String buildingNumber) {
		BuildingNumber = buildingNumber;
	}

	public String getPropertyRegistrationNumber() {
		return PropertyRegistrationNumber;
	}

	public void setPropertyRegistrationNumber(String propertyRegistrationNumber) {
		PropertyRegistrationNumber = propertyRegistrationNumber;
	}

	public String getPostalCode() {
		return PostalCode;
	}

	public void setPostalCode(String postalCode) {
		PostalCode = postalCode;
	}

	public String getAxisX() {
		return AxisX;
	}

	public void setAxisX(String axisX) {
		AxisX = axisX;
	}

	public String getAxisY() {
		return AxisY;
	}

	public void setAxisY(String axisY) {
		AxisY = axisY;
	}

	public String getOther() {
		return Other;
	}

	public void setOther(String other) {
		Other = other;
	}

	public String getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}

}
