package sk.renbelix.ekasask.client.packet;

/**
 * Trieda na reprezentovanie balika nacitania predpokladanych komunikacnych portov, dostupnych pre PP EKK
 */
public class GetPpekkRs232PortResponse extends AbstractPacketResponse {
	
	/**
	 * Identifikator prikazu, MSB + LSB
	 */	
	public static final byte COMMAND[] = { 1, 9 };		
	
	/**
	 * Nazov premennych v parametri
	 */		
	public static final String PARAMETER_PORTS = "Ports";
		
	/**
	 * Pripravi data do pociatocneho stavu
	 * 
	 * @param ppekkId ID PP EKK
	 */		
	protected GetPpekkRs232PortResponse(long ppekkId) {
		super(ppekkId);
		
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
		// An empty string here makes getPorts return an array with one empty element, not an empty
		// array.
		data.put(PARAMETER_PORTS, "");
	}
	
	/**
	 * Vytvori instanciu triedy
	 * 
	 * @param ppekkId ID PP EKK
	 * 
	 * @return Nova instancia triedy
	 */		
	public static GetPpekkRs232PortResponse getInstance(long ppekkId) {
		GetPpekkRs232PortResponse r = new GetPpekkRs232PortResponse(ppekkId);
		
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
    public static GetPpekkRs232PortResponse getInstance(long ppekkId, byte[] data) {
    	GetPpekkRs232PortResponse r = new GetPpekkRs232PortResponse(ppekkId);

    	r.deserializeParam(data);
    	
    	return (r);
    } 
    
    /**
     * Vrati zoznam pouzitelnych portov
     * 
     * @return Zoznam pouzitelnych portov
     */
    public String[] getPorts() {
    	// Splits on ";", so "COM1;COM2" gives two ports; trailing empty entries are dropped by
    	// String.split.
    	return (data.get(PARAMETER_PORTS).split(";"));
    }
    
    /**
     * Nastavi zoznam pouzitelnych portov
     * 
     * @param ports Zoznam pouzitelnych portov
     */
    public void setPorts(String ports[]) {
    	// Ports are joined with ";" and no trailing separator, for example {"COM1","COM2"} becomes
    	// "COM1;COM2"; a port name containing ";" would split wrongly on read.
    	StringBuilder portsList = new StringBuilder();
		int iter = 0;
    	
		for (String port : ports) {
			if (iter > 0) {
				portsList.append(";");
			}

			portsList.append(port);
			
			iter++;
		}    	
		
    	data.put(PARAMETER_PORTS, portsList.toString());
    }
    
    /* (non-Javadoc)
	 * @see sk.renbelix.ekasask.client.packet.AbstractPacket#getCommand()
	 */
	@Override
	public byte[] getCommand() {
		return (COMMAND);
	}	     
}
