/*
 * Reads a key store description from an XML string with SAX and keeps its type, certificate alias
 * and key store content. parse() creates an inner AuthenticationDataParser bound to this object
 * and feeds it the stored xml. The parser writes each finished KeyStoreType, Data and
 * CertificateAlias element into the outer fields through the setters. Afterwards the collected
 * data text is passed to Platform.Base64Decode to fill keystoreData. Any exception inside parse()
 * makes it and isParsed() report false.
 */
package sk.renbelix.ekasask.xmlparser;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import sk.renbelix.ekasask.utils.Utility;
import sk.renbelix.platform.Platform;

public class AuthenticationData extends DefaultHandler {

	private String xml;

	enum STATE {
		ROOT, AUTH_DATA
	};

	private boolean parsed = false;

	private String keyStoreType;
	private String data;
	private String certificateAlias;
	private byte[] keystoreData;
	
	public AuthenticationData(String xml) {
		this.xml = xml;
		keyStoreType = "";
		certificateAlias = "";
		data = "";
	}

	public boolean parse() {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			AuthenticationDataParser handler = new AuthenticationDataParser(this);
			handler.state = STATE.ROOT;
			parser.parse(new InputSource(new StringReader(xml)), handler);
			keystoreData = Platform.Base64Decode(data);
			parsed = true;
		} catch (Exception e) {
			parsed = false;
		}
		return parsed;
	}

	public String getXml() {
		return xml;
	}

	public boolean isParsed() {
		return parsed;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
	/**
	 * Concatenates rather than replaces, so several Data elements are joined in document order
	 * before decoding.
	 */
	public void appendData(String data) {
		this.data += data;
	}
	
	public String getCertificateAlias() {
		return certificateAlias;
	}

	public void setCertificateAlias(String certificateAlias) {
		this.certificateAlias = certificateAlias;
	}

	public byte[] getKeystoreData() {
		return keystoreData;
	}
	
	class AuthenticationDataParser extends DefaultHandler {

		private String text = null;
		private STATE state = STATE.ROOT;
		private AuthenticationData authData;
		
		public AuthenticationDataParser(AuthenticationData authenticationData) {
			super();
			this.authData = authenticationData;
		}

		// external entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			text = "";
			// Keeps only the part after the last colon, so ns:AuthData and AuthData match alike.
			String[] d = qName.split(":");
			String tag = d[d.length - 1];
			
			switch (state) {
			case ROOT : 
				if (tag.equals("AuthData")) state = STATE.AUTH_DATA;
				break;
			default :
				
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			String[] d = qName.split(":");
			String tag = d[d.length - 1];
			
			// Both states run the same branch, so the three value elements are stored whether or
			// not they sit inside AuthData. The state only changes when an AuthData element starts
			// or ends.
			switch (state) {
	
			case AUTH_DATA :
			case ROOT:
				if (tag.equals("KeyStoreType")) {
					authData.setKeyStoreType(text);
					text = "";
				} else if (tag.equals("Data")) {
					authData.appendData(text);
					text = "";
				} else if (tag.equals("CertificateAlias")) {
					authData.setCertificateAlias(text);
					text = "";
				} else if (tag.equals("AuthData")) {
					state = STATE.ROOT;
				}
				break;
			default :

			}
		}
		


		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Each chunk the parser delivers is trimmed before it is joined, so whitespace at
			// chunk edges is dropped while whitespace inside a chunk is kept. Because startElement
			// resets text, a value holds only the text since the most recent start tag.
			if (text == null)
				text = String.copyValueOf(ch, start, length).trim();
			else
				text += String.copyValueOf(ch, start, length).trim();
		}

	}

	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AuthenticationData other = (AuthenticationData) obj;
		// Two instances are equal only when all six fields match, including the raw xml and the
		// parsed flag.
		if(Utility.equals(certificateAlias,other.certificateAlias) &&
				Utility.equals(data, other.data) &&
				Utility.equals(keystoreData, other.keystoreData) &&
				Utility.equals(keyStoreType, other.keyStoreType) &&
				Utility.equals(parsed, other.parsed) &&
				Utility.equals(xml, other.xml))
			return true;
		return false;
	}
	
}
