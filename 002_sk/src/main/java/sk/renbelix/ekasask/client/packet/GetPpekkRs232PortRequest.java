package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;

/**
 * Trieda na nacitanie predpokladanych komunikacnych portov, dostupnych pre PP EKK
 */
public class GetPpekkRs232PortRequest extends AbstractPacketRequest {
	
	/**
	 * Identifikator prikazu, MSB + LSB
	 */	
	public static final byte COMMAND[] = { 1, 9 };
	
	/**
	 * Nazov premennych v parametri
	 */		
	public static final String PARAMETER_TYPE = "type";
	
	/**
	 * Pripravi data do pociatocneho stavu
	 * 
	 * @param ppekkId ID PP EKK
	 */	
	private GetPpekkRs232PortRequest(long ppekkId) {
		super(ppekkId);
		
		// The type defaults to "RS232", so a request built without deserializing asks for serial
		// ports.
		data.put(PARAMETER_TYPE, "RS232");
	}

	/**
	 * Vytvori instanciu triedy
	 * 
	 * @param ppekkId ID PP EKK
	 * 
	 * @return Nova instancia triedy
	 */	
	public static GetPpekkRs232PortRequest getInstance(long ppekkId) {
		GetPpekkRs232PortRequest r = new GetPpekkRs232PortRequest(ppekkId);
		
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
    public static GetPpekkRs232PortRequest getInstance(long ppekkId, byte[] data) {
    	GetPpekkRs232PortRequest r = new GetPpekkRs232PortRequest(ppekkId);

    	r.deserializeParam(data);
    	
    	return (r);
    }
    
    /**
     * Vrati typ komunikacie
     * 
     * @return Typ komunikacie
     */	    	
    public String getType() {
    	return (data.get(PARAMETER_TYPE));
    }
    
    /**
     * Nastavi typ komunikacie
     * 
     * @param type Typ komunikacie
     */
    public void setType(String type) {
    	data.put(PARAMETER_TYPE, type);
    }
    
    /* (non-Javadoc)
	 * @see sk.renbelix.ekasask.client.packet.AbstractPacketRequest#process()
	 */	
	@Override
	public AbstractPacketResponse process() {
		GetPpekkRs232PortResponse	response = GetPpekkRs232PortResponse.getInstance(ppekkId);
		
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1");

			if (ppekk == null) {
				response.setErrorCode(2L);
			}
			else {
				// Ports are resolved for the type held in this request, which a received packet
				// may override.
				String ports[] = Configuration.getAvailableConnectionPorts(getType());
				
				// The array is joined with ";" by setPorts; it must not be null, since setPorts
				// iterates it directly.
				response.setPorts(ports);		
				response.setErrorCode(0L);
			}										
		} 
		catch (EKasaException e) {
			response.setErrorCode(3L);
			response.setErrorCodeEkasa(e.getErrorCode());
		}
		
		return (response);
	}    
	
	/* (non-Javadoc)
	 * @see sk.renbelix.ekasask.client.packet.AbstractPacket#getCommand()
	 */
	@Override
	public byte[] getCommand() {
		return (COMMAND);
	}	
}
