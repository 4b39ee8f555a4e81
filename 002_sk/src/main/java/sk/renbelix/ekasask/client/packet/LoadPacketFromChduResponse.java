package sk.renbelix.ekasask.client.packet;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

/**
 * Trieda na reprezentovanie balika
 */
public class LoadPacketFromChduResponse extends AbstractPacketResponse {
	
	/**
	 * Identifikator prikazu, MSB + LSB
	 */	
	public static final byte COMMAND[] = { 1, 16 };		
	
	/**
	 * Nazov premennych v parametri
	 */		
	public static final String PARAMETER_REQUEST = "Request";
	public static final String PARAMETER_RESPONSE = "Response";
	public static final String PARAMETER_STATUS = "Status";
	public static final String PARAMETER_LPT = "Lpt";
	
	/**
	 * Pripravi data do pociatocneho stavu
	 * 
	 * @param ppekkId ID PP EKK
	 */		
	protected LoadPacketFromChduResponse(long ppekkId) {
		// This response does not preset ErrorCode or ErrorCodeEKasa, so until a setter runs those
		// keys may be absent.
		super(ppekkId);
		
		// Empty strings mean "no data"; each getter turns them back into null.
		data.put(PARAMETER_REQUEST, "");
		data.put(PARAMETER_RESPONSE, "");
		data.put(PARAMETER_STATUS, "");
		data.put(PARAMETER_LPT, "");
	}
	
	/**
	 * Vytvori instanciu triedy
	 * 
	 * @param ppekkId ID PP EKK
	 * 
	 * @return Nova instancia triedy
	 */		
	public static LoadPacketFromChduResponse getInstance(long ppekkId) {
		LoadPacketFromChduResponse r = new LoadPacketFromChduResponse(ppekkId);
		
		return (r);
	}
    
	/**
	 * Vytvori instanciu triedy a deserializuje jej data z balika
	 * 
	 * @param ppekkId ID PP EKK
	 * @param data Data v binarnom tvare
	 * 
	 * @return Nova instancia triedy
	 */			
    public static LoadPacketFromChduResponse getInstance(long ppekkId, byte[] data) {
    	LoadPacketFromChduResponse r = new LoadPacketFromChduResponse(ppekkId);

    	r.deserializeParam(data);
    	
    	return (r);
    }    

	/**
	 * Nastavi data v BASE64
	 * 
	 * @param value Data v bytovom formate
	 */		
	public void setRequest(byte[] value) {
		// A null array is stored as an empty string, which getRequest reads back as null, so null
		// round-trips.
		if (value == null) {
			data.put(PARAMETER_REQUEST, "");
		}
		else {
			// Bytes are stored Base64-encoded because the map holds only strings.
			data.put(PARAMETER_REQUEST, Base64.encode(value));
		}
	}

	/**
	 * Nastavi data v BASE64
	 * 
	 * @param value Data v bytovom formate
	 */			
	public void setResponse(byte[] value) {
		if (value == null) {
			data.put(PARAMETER_RESPONSE, "");
		}
		else {
			data.put(PARAMETER_RESPONSE, Base64.encode(value));
		}
	}	

	/**
	 * Nastavi data v BASE64
	 * 
	 * @param value Data v bytovom formate
	 */			
	public void setStatus(byte[] value) {
		if (value == null) {
			data.put(PARAMETER_STATUS, "");
		}
		else {
			data.put(PARAMETER_STATUS, Base64.encode(value));
		}
	}		

	/**
	 * Nastavi data v BASE64
	 * 
	 * @param value Data v bytovom formate
	 */				
	public void setLpt(byte[] value) {
		if (value == null) {
			data.put(PARAMETER_LPT, "");
		}
		else {
			data.put(PARAMETER_LPT, Base64.encode(value));
		}
	}	
	
	/**
	 * Vrati Request data v bytovom formate
	 * 
	 * @return Request data v bytovom formate
	 */		
	public byte[] getRequest() {
		// Both a missing key and an empty string read as null, so an empty byte array set earlier
		// also comes back as null.
		if ((data.get(PARAMETER_REQUEST) == null) || data.get(PARAMETER_REQUEST).equals("")) {
			return (null);
		}
		
		// Decoding uses the same Base64 class as the setter so stored values round-trip.
		return (Base64.decode(data.get(PARAMETER_REQUEST)));
	}

	/**
	 * Vrati Response data v bytovom formate
	 * 
	 * @return Response data v bytovom formate
	 */			
	public byte[] getResponse() {
		if ((data.get(PARAMETER_RESPONSE) == null) || data.get(PARAMETER_RESPONSE).equals("")) {
			return (null);
		}		
		
		return (Base64.decode(data.get(PARAMETER_RESPONSE)));
	}	

	/**
	 * Vrati Status data v bytovom formate
	 * 
	 * @return Status data v bytovom formate
	 */			
	public byte[] getStatus() {
		if ((data.get(PARAMETER_STATUS) == null) || data.get(PARAMETER_STATUS).equals("")) {
			return (null);
		}		
		
		return (Base64.decode(data.get(PARAMETER_STATUS)));
	}		

	/**
	 * Vrati Lpt data v bytovom formate
	 * 
	 * @return Lpt data v bytovom formate
	 */				
	public byte[] getLpt() {
		if ((data.get(PARAMETER_LPT) == null) || data.get(PARAMETER_LPT).equals("")) {
			return (null);
		}		
		
		return (Base64.decode(data.get(PARAMETER_LPT)));
	}	
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.client.packet.AbstractPacket#getCommand()
	 */
	@Override
	public byte[] getCommand() {
		return (COMMAND);
	}	     
}
