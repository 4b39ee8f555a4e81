package sk.renbelix.ekasask.client.packet;

/**
 * Trieda na reprezentovanie balika stavu spojenia s pA XeKasa servisom
 */
public class GetChduStateResponse extends AbstractPacketResponse {
	
	/**
	 * Identifikator prikazu, MSB + LSB
	 */	
	public static final byte COMMAND[] = { 1, 12 };		
	
	/**
	 * Nazov premennych v parametri
	 */		
	public static final String PARAMETER_CONNECTED = "Connected";
	public static final String PARAMETER_TRANSMITTED = "Transmitted";
	public static final String PARAMETER_RECEIVED = "Received";
	public static final String PARAMETER_TRANSACTION_ID = "TransactionId";
	public static final String PARAMETER_PROXY = "Proxy";
		
	/**
	 * Pripravi data do pociatocneho stavu
	 * 
	 * @param ppekkId ID PP EKK
	 */		
	protected GetChduStateResponse(long ppekkId) {
		super(ppekkId);
		
		// Booleans start as the string "false" so Boolean.parseBoolean in the getters yields false
		// until a setter runs.
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
		data.put(PARAMETER_CONNECTED, "false");
		data.put(PARAMETER_TRANSMITTED, "false");
		data.put(PARAMETER_RECEIVED, "false");
		// The transaction ID defaults to an empty string, never null, so readers of a fresh
		// response get "" rather than null.
		data.put(PARAMETER_TRANSACTION_ID, "");
		data.put(PARAMETER_PROXY, "false");
	}
	
	/**
	 * Vytvori instanciu triedy
	 * 
	 * @param ppekkId ID PP EKK
	 * 
	 * @return Nova instancia triedy
	 */		
	public static GetChduStateResponse getInstance(long ppekkId) {
		GetChduStateResponse r = new GetChduStateResponse(ppekkId);
		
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
    public static GetChduStateResponse getInstance(long ppekkId, byte[] data) {
    	GetChduStateResponse r = new GetChduStateResponse(ppekkId);

    	r.deserializeParam(data);
    	
    	return (r);
    }

    /**
     * Vrati, ci je spojenie s pA XeKasa servisom aktivne
     * 
     * @return TRUE ak je spojenie s pA XeKasa servisom aktivne, inak FALSE
     */
    public boolean isConnected() {
    	// Boolean.parseBoolean returns true only for "true" ignoring case; any other or missing
    	// value reads as false.
    	return (Boolean.parseBoolean(data.get(PARAMETER_CONNECTED)));
    }
    
    /**
     * Nastavi, ci je spojenie s pA XeKasa servisom aktivne
     * 
     * @param connected TRUE ak je spojenie s pA XeKasa servisom aktivne, inak FALSE
     */
    public void setConnected(boolean connected) {
    	// Stored as "true" or "false", matching what isConnected parses back.
    	data.put(PARAMETER_CONNECTED, ""+connected);
    }
    
    /**
     * Vrati, ci sa odoslal paket na pA XeKasa servis
     * 
     * @return TRUE ak sa odoslal paket na pA XeKasa servis, inak FALSE
     */
    public boolean isTransmitted() {
    	return (Boolean.parseBoolean(data.get(PARAMETER_TRANSMITTED)));
    }
    
    /**
     * Nastavi, ci sa odoslal paket na pA XeKasa servis
     * 
     * @param transmitted TRUE ak sa odoslal paket na pA XeKasa servis, inak FALSE
     */
    public void setTransmitted(boolean transmitted) {
    	data.put(PARAMETER_TRANSMITTED, ""+transmitted);
    }

    /**
     * Vrati, ci sa prijal paket s pA XeKasa servisu
     * 
     * @return TRUE ak sa prijal paket s pA XeKasa servisu, inak FALSE
     */
    public boolean isReceived() {
    	return (Boolean.parseBoolean(data.get(PARAMETER_RECEIVED)));
    }
    
    /**
     * Nastavi, ci sa prijal paket s pA XeKasa servisu
     * 
     * @param received TRUE ak sa prijal paket s pA XeKasa servisu, inak FALSE
     */
    public void setReceived(boolean received) {
    	data.put(PARAMETER_RECEIVED, ""+received);
    }

    /**
     * Vrati ID aktualne spracuvanej transakcie
     * 
     * @return ID aktualne spracuvanej transakcie
     */
    public String getTransactionId() {
    	return (data.get(PARAMETER_TRANSACTION_ID));
    }
    
    /**
     * Nastavi ID aktualne spracuvanej transakcie
     * 
     * @param transactionId ID aktualne spracuvanej transakcie
     */
    public void setTransactionId(String transactionId) {
    	data.put(PARAMETER_TRANSACTION_ID, transactionId);
    }
    
    /**
     * Vrati, ci sa zadal proxy server pre spojenie s pA XeKasa servisom
     * 
     * @return TRUE ak sa zadal proxy server pre spojenie s pA XeKasa servisom, inak FALSE
     */
    public boolean isProxy() {
    	// Reads the flag set from whether a proxy host is configured; false also for any value
    	// other than "true".
    	return (Boolean.parseBoolean(data.get(PARAMETER_PROXY)));
    }    
    
    /**
     * Nastavi, ci sa zadal proxy server pre spojenie s pA XeKasa servisom
     * 
     * @param proxy TRUE ak sa zadal proxy server pre spojenie s pA XeKasa servisom, inak FALSE
     */
    public void setProxy(boolean proxy) {
    	data.put(PARAMETER_PROXY, ""+proxy);
    }
    
    /* (non-Javadoc)
	 * @see sk.renbelix.ekasask.client.packet.AbstractPacket#getCommand()
	 */
	@Override
	public byte[] getCommand() {
		return (COMMAND);
	}	     
}
