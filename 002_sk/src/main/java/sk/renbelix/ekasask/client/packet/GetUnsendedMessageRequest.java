package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.GetUnsendedTransaction;

/**
 * Trieda na nacitanie poctu neodoslanych sprav
 */
public class GetUnsendedMessageRequest extends AbstractPacketRequest {
	
	/**
	 * Identifikator prikazu, MSB + LSB
	 */	
	public static final byte COMMAND[] = { 1, 5 };		
	
	/**
	 * Pripravi data do pociatocneho stavu
	 * 
	 * @param ppekkId ID PP EKK
	 */	
	private GetUnsendedMessageRequest(long ppekkId) {
		super(ppekkId);
	}

	/**
	 * Vytvori instanciu triedy
	 * 
	 * @param ppekkId ID PP EKK
	 * 
	 * @return Nova instancia triedy
	 */	
	public static GetUnsendedMessageRequest getInstance(long ppekkId) {
		GetUnsendedMessageRequest r = new GetUnsendedMessageRequest(ppekkId);
		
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
    public static GetUnsendedMessageRequest getInstance(long ppekkId, byte[] data) {
    	GetUnsendedMessageRequest r = new GetUnsendedMessageRequest(ppekkId);

    	r.deserializeParam(data);
    	
    	return (r);
    }
    
    /* (non-Javadoc)
	 * @see sk.renbelix.ekasask.client.packet.AbstractPacketRequest#process()
	 */	
	@Override
	public AbstractPacketResponse process() {
		GetUnsendedMessageResponse	response = GetUnsendedMessageResponse.getInstance(ppekkId);
		
		try {
			// A null PP EKK yields error code 2 and leaves the count at its default "0".
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1");

			if (ppekk == null) {
				response.setErrorCode(2L);
			}
			else {
				GetUnsendedTransaction		command;
				
				command = GetUnsendedTransaction.getInstance();
				// The command must be processed before its response is read; the count is taken
				// from that response.
				ppekk.process(command);
				response.setUnsendedMessageCount(command.getResponse().getUnsendedTransactionCount());
				
				response.setErrorCode(0L);
			}										
		} 
		catch (EKasaException e) {
			// An eKasa failure gives code 3 with the eKasa code attached; the count stays "0".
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
