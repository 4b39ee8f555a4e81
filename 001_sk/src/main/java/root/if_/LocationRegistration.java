package root.if_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;

import root.do_.ItemData;
import root.do_.SoapSigner;
import root.do_.SignatureConfig;
import root.do_.SwidGenerator;
import root.do_.EkasaSender;
import root.do_.EkasaRequest;
import root.do_.Signer;

public final class LocationRegistration implements Signer {

	public String propertyRegistrationNumber;
	public String sendingCount;
	public String other;
	public String municipality;
	public String streetName;
	public String dic;
	public String postalCode;
	public String buildingNumber;
	public String cashRegisterCode;
	public String axisX;
	public String axisY;
	public String createDate;
	
	private RequestBuilder builder;
	private SignatureConfig configuration;
	private SwidGenerator encryption;
	private Reply reply;

	@Override
	public ItemData sign(SignatureConfig configuration) throws IOException, NoSuchAlgorithmException, WSSecurityException,
			CertificateException, KeyStoreException, CredentialException {
	
		// Make the request
		EkasaRequest request = createRequest(configuration);
		// The request text is stored in the returned reply so callers can see exactly what was
		// sent.
		String reqStr = request.request;
		
		// Send the request
		client = new EkasaSender(configuration.url, configuration.port, configuration.timeout, null, reply);
		Reply val = client.sendLocation(reqStr);
		val.setRequest(reqStr);
		return val;
	}
	
	/**
	 * Fills every field by looking up the element or attribute of the same name in the reply text;
	 * the builder later picks the location form from which of these fields are non-null.
	 */
	public static LocationRegistration parse (String reply) {
		LocationRegistration lr = new LocationRegistration ();
		lr.dic					= SoapSigner.extractValue(reply, "Dic");
		lr.cashRegisterCode		= SoapSigner.extractValue(reply, "CashRegisterCode");
		lr.municipality			= SoapSigner.extractValue(reply, "Municipality");
		lr.streetName			= SoapSigner.extractValue(reply, "StreetName");
		lr.buildingNumber		= SoapSigner.extractValue(reply, "BuildingNumber");
		lr.propertyRegistrationNumber = SoapSigner.extractValue(reply, "PropertyRegistrationNumber");
		lr.postalCode			= SoapSigner.extractValue(reply, "PostalCode");
		lr.axisX				= SoapSigner.extractValue(reply, "AxisX");
		lr.axisY				= SoapSigner.extractValue(reply, "AxisY");
		lr.other				= SoapSigner.extractValue(reply, "Other");
		lr.createDate			= SoapSigner.extractValue(reply, "CreateDate");
		lr.sendingCount			= SoapSigner.extractValue(reply, "SendingCount");
		return lr;
	}

	@Override
	public EkasaRequest createRequest(SignatureConfig configuration) throws NoSuchAlgorithmException,
			IOException, WSSecurityException, CertificateException, KeyStoreException, CredentialException {
		if (configuration == null) 
			throw new NullPointerException();
		
		// Each build starts with a new reply and keeps the configuration so later calls use the
		// same settings.
		this.reply = new Reply();
		this.configuration = configuration;		
		
		encryption = new SwidGenerator(
				configuration.keyStore, configuration.signature, 
				configuration.messageDigest, configuration.certificate, 
				configuration.alias, configuration.password, 
				configuration.keystore_path);
		
		// The encryption object is configured before the builder is created, because the builder
		// reads its identifiers in its constructor and uses it to produce the request text.
		encryption.initSwid(configuration.swid);		
		builder = new RequestBuilder(encryption, this);
		
		return new EkasaRequest(builder.build(), null, null);
	}
	
	private static Signer load (String path) throws IOException {
		// Reads the whole file as UTF-8 one character at a time and parses it like a reply. The
		// input stream is not closed here.
		FileInputStream fin = new FileInputStream(path);
		String test = "";
		StringBuilder sb = new StringBuilder();
	    try {
	        Reader reader = new InputStreamReader(fin, "UTF-8");
	        int i;
	        while ((i = reader.read()) != -1) {
	            sb.append((char)i);
	        }
	    } catch (IOException e) {
	        throw new RuntimeException(e);
	    }
	    test = sb.toString();
		
		LocationRegistration lr;
		lr = parse (test);
		return lr;
	}

	public class Reply implements ItemData {
		
		private LocationRegistration owner;
		public String status;
		public String errorCode;
		public String errorResponse;
		public String response;
		String request;
		
		public Integer httpCode;

		public Reply (LocationRegistration owner) {
			this.owner = owner;
		}

		public Reply () {
			
		}

		public final void setRequest(String request) {
			this.request = request;
		}

		public final void setResponse(String swPurposeAttrbValue) {
			this.response = swPurposeAttrbValue;
		}

		public final void setStatus(String status) {
			this.status = status;
		}

		public final void setErrorCode(String errorCode) {
			this.errorCode = errorCode;
		}

		public final void setErrorResponse(String errorResponse) {
			this.errorResponse = errorResponse;
		}

		private void setHttpCode(Integer httpCode) {
			this.httpCode = httpCode;
		}

		@Override
		public final String getRequest() {
			return request;
		}

		@Override
		public final String getResponse() {
			return response;
		}

		@Override
		public final String getStatus() {
			return status;
		}

		@Override
		public final String getPkp() {
			return null;
		}

		@Override
		public final String getOkp() {
			return null;
		}

		@Override
		public final String getId() {
			return null;
		}

		@Override
		public final String getErrorCode() {
			return errorCode;
		}

		@Override
		public final Integer getHttpCode() {
			return httpCode;
		}

		@Override
		public final String getErrorResponse() {
			return errorResponse;
		}
		
		public static byte[] encode(byte data[]) {
	        if (data == null || data.length == 0) {
	            return new byte[0];
	        }
	        // Encodes the input into a frame: a leading zero byte, then blocks that each start
	        // with a length byte equal to one plus the number of data bytes that follow, then a
	        // trailing zero byte. Zero bytes in the input end a block and are not copied. Example:
	        // {0x11, 0x00, 0x22} becomes 00 02 11 02 22 00.
	        ByteArrayInputStream incoming = new ByteArrayInputStream(data);
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        ByteArrayOutputStream block = new ByteArrayOutputStream();
	        
	        // Start frame with SOF
	        out.write(0x00);
	        
	        int currentByte;
	        int distance = 1;
	        while (incoming.available() > 0) {
	            
	            // Read next byte
	            if ((distance == 0xFF) || ((currentByte = incoming.read()) == 0x00)) {
	                
	                // Write block to output buffer
	                out.write(distance);
	                out.write(block.toByteArray(), 0, block.size());
	                
	                // Clean block buffer and reset counter
	                block.reset();
	                distance = 1;
	            }
	            else {
	                // Continue to write data in block
	                block.write(currentByte);
	                distance++;
	            }
	        }
	        
	        // Write last block
	        out.write(distance);
	        out.write(block.toByteArray(), 0, block.size());
	        
	        // End transaction with EOF
	        out.write(0x00);
	        return out.toByteArray();
	    }
	    
	    private static byte[] decode(byte in[]) {
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        
	        if (in == null || in.length == 0) {
	            return new byte[0];
	        }
	        // Reverses encode: leading zero bytes are skipped as start-of-frame, each length byte
	        // gives how many data bytes follow plus one, and a zero length byte ends decoding.
	        // Empty or null input yields an empty array.
	        int distance = 0;
	        // Code byte of the previous block; 0xFF blocks are not followed by a zero
	        int code = 0xFF;
	        boolean sof = true;
	        
	        int i = 0;
	        
	        while (i < in.length) {
	            if (distance != 0) {
	                out.write(in[i++]);
	            }
	            else {
	                // Wait for SOF eg. 0x00
	                if (sof && (in[i] == 0x00)) {
	                    i++;
	                    continue;
	                }
	                else {
	                    sof = false;
	                }
	                
	                // A zero is restored between blocks except after a full 0xFF block, which was
	                // split by length and not by a zero byte. The initial 0xFF value stops a zero
	                // being written before the first block.
	                int next = in[i++] & 0xFF;
	                if (next == 0x00) {
	                    // Stop on end frame eg. 0x00
	                    break;
	                }
	                
	                if (code != 0xFF)
	                	out.write(0x00);
	                
	                code = next;
	                distance = code;
	            }
	            // Masking keeps the counter within 0 to 255 so a length byte read as unsigned
	            // counts down correctly to the next length byte.
	            distance = (distance - 1) & 0xFF;
	        }
	        return out.toByteArray();
	    }
	}
	
	// Services
	private EkasaSender client;

	final SignatureConfig getConfiguration() {
		return this.configuration;
	}

	/**
	 * Returns the sendingCount.
	 * 
	 * @return the sendingCount.
	 */
	public final String getSendingCount() {
		return sendingCount;
	}

	/**
	 * Sets the sendingCount.
	 * 
	 * @param sendingCount
	 *            the sendingCount to set
	 */
	public final void setSendingCount(String sendingCount) {
		this.sendingCount = sendingCount;
	}

	/**
	 * Returns the dic.
	 * 
	 * @return the dic.
	 */
	public final String getDic() {
		return dic;
	}

	/**
	 * Sets the dic.
	 * 
	 * @param dic
	 *            the dic to set
	 */
	public final void setDic(String dic) {
		this.dic = dic;
	}

	/**
	 * Returns the cashRegisterCode.
	 * 
	 * @return the cashRegisterCode.
	 */
	public final String getCashRegisterCode() {
		return cashRegisterCode;
	}

	/**
	 * Sets the cashRegisterCode.
	 * 
	 * @param cashRegisterCode
	 *            the cashRegisterCode to set
	 */
	public final void setCashRegisterCode(String cashRegisterCode) {
		this.cashRegisterCode = cashRegisterCode;
	}

	/**
	 * Returns the municipality.
	 * 
	 * @return the municipality.
	 */
	public final String getMunicipality() {
		return municipality;
	}

	/**
	 * Sets the municipality.
	 * 
	 * @param municipality
	 *            the municipality to set
	 */
	public final void setMunicipality(String municipality) {
		this.municipality = municipality;
	}

	/**
	 * Returns the streetName.
	 * 
	 * @return the streetName.
	 */
	public final String getStreetName() {
		return streetName;
	}

	/**
	 * Sets the streetName.
	 * 
	 * @param streetName
	 *            the streetName to set
	 */
	public final void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	/**
	 * Returns the buildingNumber.
	 * 
	 * @return the buildingNumber.
	 */
	public final String getBuildingNumber() {
		return buildingNumber;
	}

	/**
	 * Sets the buildingNumber.
	 * 
	 * @param buildingNumber
	 *            the buildingNumber to set
	 */
	public final void setBuildingNumber(String buildingNumber) {
		this.buildingNumber = buildingNumber;
	}

	/**
	 * Returns the propertyRegistrationNumber.
	 * 
	 * @return the propertyRegistrationNumber.
	 */
	public final String getPropertyRegistrationNumber() {
		return propertyRegistrationNumber;
	}

	/**
	 * Sets the propertyRegistrationNumber.
	 * 
	 * @param propertyRegistrationNumber
	 *            the propertyRegistrationNumber to set
	 */
	public final void setPropertyRegistrationNumber(String propertyRegistrationNumber) {
		this.propertyRegistrationNumber = propertyRegistrationNumber;
	}

	/**
	 * Returns the postalCode.
	 * 
	 * @return the postalCode.
	 */
	public final String getPostalCode() {
		return postalCode;
	}

	/**
	 * Sets the postalCode.
	 * 
	 * @param postalCode
	 *            the postalCode to set
	 */
	public final void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	/**
	 * Returns the axisX.
	 * 
	 * @return the axisX.
	 */
	public final String getAxisX() {
		return axisX;
	}

	/**
	 * Sets the axisX.
	 * 
	 * @param axisX
	 *            the axisX to set
	 */
	public final void setAxisX(String axisX) {
		this.axisX = axisX;
	}

	/**
	 * Returns the axisY.
	 * 
	 * @return the axisY.
	 */
	public final String getAxisY() {
		return axisY;
	}

	/**
	 * Sets the axisY.
	 * 
	 * @param axisY
	 *            the axisY to set
	 */
	public final void setAxisY(String axisY) {
		this.axisY = axisY;
	}

	/**
	 * Returns the other.
	 * 
	 * @return the other.
	 */
	public final String getOther() {
		return other;
	}

	/**
	 * Sets the other.
	 * 
	 * @param other
	 *            the other to set
	 */
	public final void setOther(String other) {
		this.other = other;
	}

	/**
	 * Returns the createDate.
	 * 
	 * @return the createDate.
	 */
	public final String getCreateDate() {
		return createDate;
	}

	/**
	 * Sets the createDate.
	 * 
	 * @param createDate
	 *            the createDate to set
	 */
	public final void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
}
