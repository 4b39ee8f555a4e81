package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.GetChduDataPacket;

/**
 * Trieda na nacitanie balika transakcie z CHDU karty
 */
public class LoadPacketFromChduRequest extends AbstractPacketRequest {
	
	/**
	 * Identifikator prikazu, MSB + LSB
	 */	
	public static final byte COMMAND[] = { 1, 16 };		
	
	/**
	 * Nazov premennych v parametri
	 */		
	public static final String PARAMETER_TRANSACTION_ID = "TransactionId";
	
	/**
	 * Pripravi data do pociatocneho stavu
	 * 
	 * @param ppekkId ID PP EKK
	 */		
	private LoadPacketFromChduRequest(long ppekkId) {
		super(ppekkId);
		
		// Defaults to an empty string so the ID is never null before the factory sets it.
		data.put(PARAMETER_TRANSACTION_ID, "");
	}

	/**
	 * Vytvori instanciu triedy
	 * 
	 * @param ppekkId ID PP EKK
	 * @param transactionId ID transakcie
	 * 
	 * @return Nova instancia triedy
	 */		
	public static LoadPacketFromChduRequest getInstance(long ppekkId, String transactionId) {
		LoadPacketFromChduRequest r = new LoadPacketFromChduRequest(ppekkId);
		
		// The ID is required here because process uses it for all four reads from the card.
		r.setTransactionId(transactionId);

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
    public static LoadPacketFromChduRequest getInstance(long ppekkId, byte[] data) {
    	LoadPacketFromChduRequest r = new LoadPacketFromChduRequest(ppekkId);

    	r.deserializeParam(data);
    	
    	return (r);
    }

    /**
     * Vrati ID transakcie
     * 
     * @return ID transakcie
     */
    public String getTransactionId() {
    	return (data.get(PARAMETER_TRANSACTION_ID));
    }
    
    /**
     * Nastavi ID transakcie
     * 
     * @param transactionId ID transakcie
     */
    public void setTransactionId(String transactionId) {
    	data.put(PARAMETER_TRANSACTION_ID, transactionId);
    }
    
    /* (non-Javadoc)
	 * @see sk.renbelix.ekasask.client.packet.AbstractPacketRequest#process()
	 */	
	@Override
	public AbstractPacketResponse process() {
		LoadPacketFromChduResponse	response = LoadPacketFromChduResponse.getInstance(ppekkId);
		
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1");

			if (ppekk == null) {
				response.setErrorCode(2L);
			}
			else {
				GetChduDataPacket		command;						

				// Four separate reads fetch the request, response, status and lpt parts of the
				// same transaction, each with its own command object.
				command = GetChduDataPacket.getInstance(getTransactionId(), "request");
				ppekk.process(command);
				response.setRequest(command.getResponse().getData());
				
				command = GetChduDataPacket.getInstance(getTransactionId(), "response");
				ppekk.process(command);
				response.setResponse(command.getResponse().getData());
				
				command = GetChduDataPacket.getInstance(getTransactionId(), "status");
				ppekk.process(command);
				response.setStatus(command.getResponse().getData());

				command = GetChduDataPacket.getInstance(getTransactionId(), "lpt");
				ppekk.process(command);
				response.setLpt(command.getResponse().getData());

				response.setErrorCode(0L);
			}										
		} 
		catch (Exception e) {
			response.setErrorCode(3L);
			// No eKasa code is available from a generic exception, so a fixed marker value is sent
			// instead.
			response.setErrorCodeEkasa(-1111111L);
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
