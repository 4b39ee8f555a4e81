package sk.renbelix.ekasask.client.packet;

/**
 * Trieda na reprezentovanie balika nacitania informacii o PP EKK
 */
public class GetPpekkInfoResponse extends AbstractPacketResponse {
	
	/**
	 * Identifikator prikazu, MSB + LSB
	 */	
	public static final byte COMMAND[] = { 1, 4 };		
	
	/**
	 * Nazov premennych v parametri
	 */		
	public static final String PARAMETER_COMPANY_NAME = "CompanyName";
	public static final String PARAMETER_NAME = "Name";
	public static final String PARAMETER_VERSION = "Version";
	public static final String PARAMETER_TIMEZONE = "Timezone";
	
	/**
	 * Pripravi data do pociatocneho stavu
	 * 
	 * @param ppekkId ID PP EKK
	 */		
	protected GetPpekkInfoResponse(long ppekkId) {
		super(ppekkId);
		
		// All text fields default to an empty string so the getters never return null for a
		// freshly built response.
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
		data.put(PARAMETER_COMPANY_NAME, "");
		data.put(PARAMETER_NAME, "");
		data.put(PARAMETER_VERSION, "");
		data.put(PARAMETER_TIMEZONE, "");
	}
	
	/**
	 * Vytvori instanciu triedy
	 * 
	 * @param ppekkId ID PP EKK
	 * 
	 * @return Nova instancia triedy
	 */		
	public static GetPpekkInfoResponse getInstance(long ppekkId) {
		GetPpekkInfoResponse r = new GetPpekkInfoResponse(ppekkId);
		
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
    public static GetPpekkInfoResponse getInstance(long ppekkId, byte[] data) {
    	GetPpekkInfoResponse r = new GetPpekkInfoResponse(ppekkId);

    	r.deserializeParam(data);
    	
    	return (r);
    }    
    
    /**
     * Vrati nazov firmy, ktora vyrobila PP EKK
     * 
     * @return Nazov firmy, ktora vyrobila PP EKK
     */
    public String getCompanyName() {
    	return (data.get(PARAMETER_COMPANY_NAME));
    }
    
    /**
     * Nastavi nazov firmy, ktora vyrobila PP EKK
     * 
     * @param companyName Nazov firmy, ktora vyrobila PP EKK
     */
    public void setCompanyName(String companyName) {
    	data.put(PARAMETER_COMPANY_NAME, companyName);
    }
    
    /**
     * Vrati nazov PP EKK
     * 
     * @return Nazov PP EKK
     */
    public String getName() {
    	// Returns null only if a received packet put null under this key; the constructor default
    	// is "".
    	return (data.get(PARAMETER_NAME));
    }
    
    /**
     * Nastavi nazov PP EKK
     * 
     * @param name Nazov PP EKK
     */
    public void setName(String name) {
    	data.put(PARAMETER_NAME, name);
    }
   
    /**
     * Vrati verziu PP EKK
     * 
     * @return Verzia PP EKK
     */
    public String getVersion() {
    	return (data.get(PARAMETER_VERSION));
    }
    
    /**
     * Nastavi verziu PP EKK
     * 
     * @param version Verzia PP EKK
     */
    public void setVersion(String version) {
    	data.put(PARAMETER_VERSION, version);
    }       

    /**
     * Vrati nazov nastavenej casovej zony (timezone)
     * 
     * @return Nazov nastavenej casovej zony (timezone)
     */
    public String getTimezone() {
    	return (data.get(PARAMETER_TIMEZONE));
    }

    /**
     * Nastavi nazov nastavenej casovej zony (timezone)
     * 
     * @param timezone Nazov nastavenej casovej zony (timezone)
     */
    public void setTimezone(String timezone) {
    	// Holds a zone ID string as produced by TimeZone.getID on the sending side.
    	data.put(PARAMETER_TIMEZONE, timezone);
    }
    
    /* (non-Javadoc)
	 * @see sk.renbelix.ekasask.client.packet.AbstractPacket#getCommand()
	 */
	@Override
	public byte[] getCommand() {
		return (COMMAND);
	}	     
}
