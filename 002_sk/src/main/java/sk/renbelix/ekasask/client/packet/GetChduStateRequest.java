package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.chdu.CHDUState;

/**
 * Trieda na nacitanie stavu spojenia s pA XeKasa servisom
 */
public class GetChduStateRequest extends AbstractPacketRequest {
	
	/**
	 * Identifikator prikazu, MSB + LSB
	 */	
	public static final byte COMMAND[] = { 1, 12 };		
	
	/**
	 * Pripravi data do pociatocneho stavu
	 * 
	 * @param ppekkId ID PP EKK
	 */	
	private GetChduStateRequest(long ppekkId) {
		super(ppekkId);
	}

	/**
	 * Vytvori instanciu triedy
	 * 
	 * @param ppekkId ID PP EKK
	 * 
	 * @return Nova instancia triedy
	 */	
	public static GetChduStateRequest getInstance(long ppekkId) {
		GetChduStateRequest r = new GetChduStateRequest(ppekkId);
		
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
    public static GetChduStateRequest getInstance(long ppekkId, byte[] data) {
    	GetChduStateRequest r = new GetChduStateRequest(ppekkId);

    	r.deserializeParam(data);
    	
    	return (r);
    }
    
    /* (non-Javadoc)
	 * @see sk.renbelix.ekasask.client.packet.AbstractPacketRequest#process()
	 */	
	@Override
	public AbstractPacketResponse process() {
		GetChduStateResponse	response = GetChduStateResponse.getInstance(ppekkId);

		try {
			// The PP EKK is looked up for this ID; a null result means none is available and
			// yields error code 2 with no state fields filled.
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1");

			if (ppekk == null) {
				response.setErrorCode(2L);
			}
			else {
				CHDUState specState = ppekk.getChduState();
				
				// Each state flag is copied onto the response, which keeps its "false" defaults
				// when the branch above fails.
				response.setConnected(specState.isConnected());
				response.setReceived(specState.isReceived());
				response.setTransmitted(specState.isTransmitted());
				response.setTransactionId(specState.getTransactionId());
				// The proxy flag is derived only from whether a proxy host is configured, not from
				// the state object.
				response.setProxy(Configuration.getProxyHost() != null);				
				response.setErrorCode(0L);
			}										
		} 
		catch (EKasaException e) {
			// An eKasa failure sets code 3 and also carries the eKasa-specific code so the client
			// can tell the causes apart.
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
