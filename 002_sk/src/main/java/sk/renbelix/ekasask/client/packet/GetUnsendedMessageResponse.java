package sk.renbelix.ekasask.client.packet;

/**
 * Trieda na reprezentovanie balika nacitania poctu neodoslanych sprav
 */
public class GetUnsendedMessageResponse extends AbstractPacketResponse {
	
	/**
	 * Identifikator prikazu, MSB + LSB
	 */	
	public static final byte COMMAND[] = { 1, 5 };		
	
	/**
	 * Nazov premennych v parametri
	 */		
	public static final String PARAMETER_UNSENDED_MESSAGE_COUNT = "UnsendedMessageCount";
		
	/**
	 * Pripravi data do pociatocneho stavu
	 * 
	 * @param ppekkId ID PP EKK
	 */		
	protected GetUnsendedMessageResponse(long ppekkId) {
		super(ppekkId);
		
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
		// Defaults to "0" so getUnsendedMessageCount can parse it without throwing.
		data.put(PARAMETER_UNSENDED_MESSAGE_COUNT, "0");
	}
	
	/**
	 * Vytvori instanciu triedy
	 * 
	 * @param ppekkId ID PP EKK
	 * 
	 * @return Nova instancia triedy
	 */		
	public static GetUnsendedMessageResponse getInstance(long ppekkId) {
		GetUnsendedMessageResponse r = new GetUnsendedMessageResponse(ppekkId);
		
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
    public static GetUnsendedMessageResponse getInstance(long ppekkId, byte[] data) {
    	GetUnsendedMessageResponse r = new GetUnsendedMessageResponse(ppekkId);

    	r.deserializeParam(data);
    	
    	return (r);
    }
    
    /**
     * Vrati pocet neodoslanych sprav
     * 
     * @return Pocet neodoslanych sprav
     */
    public long getUnsendedMessageCount() {
    	// Throws NumberFormatException if a received packet held a non-numeric count.
    	return (Long.parseLong(data.get(PARAMETER_UNSENDED_MESSAGE_COUNT)));
    }
    
    /**
     * Nastavi pocet neodoslanych sprav
     * 
     * @param unsendedMessageCount Pocet neodoslanych sprav
     */
    public void setUnsendedMessageCount(long unsendedMessageCount) {
    	// Stored as a decimal string, for example 5 becomes "5".
    	data.put(PARAMETER_UNSENDED_MESSAGE_COUNT, "" + unsendedMessageCount);
    }
    
    /* (non-Javadoc)
	 * @see sk.renbelix.ekasask.client.packet.AbstractPacket#getCommand()
	 */
	@Override
	public byte[] getCommand() {
		return (COMMAND);
	}	     
}
