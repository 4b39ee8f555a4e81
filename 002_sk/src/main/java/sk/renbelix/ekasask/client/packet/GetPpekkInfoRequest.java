package sk.renbelix.ekasask.client.packet;

import java.util.TimeZone;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.PPEKKInfo;

/**
 * Trieda na nacitanie informacii o PP EKK
 */
public class GetPpekkInfoRequest extends AbstractPacketRequest {
	
	/**
	 * Identifikator prikazu, MSB + LSB
	 */	
	public static final byte COMMAND[] = { 1, 4 };		
	
	/**
	 * Pripravi data do pociatocneho stavu
	 * 
	 * @param ppekkId ID PP EKK
	 */	
	private GetPpekkInfoRequest(long ppekkId) {
		super(ppekkId);
	}

	/**
	 * Vytvori instanciu triedy
	 * 
	 * @param ppekkId ID PP EKK
	 * 
	 * @return Nova instancia triedy
	 */	
	public static GetPpekkInfoRequest getInstance(long ppekkId) {
		GetPpekkInfoRequest r = new GetPpekkInfoRequest(ppekkId);
		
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
    public static GetPpekkInfoRequest getInstance(long ppekkId, byte[] data) {
    	GetPpekkInfoRequest r = new GetPpekkInfoRequest(ppekkId);

    	r.deserializeParam(data);
    	
    	return (r);
    }
    
    /* (non-Javadoc)
	 * @see sk.renbelix.ekasask.client.packet.AbstractPacketRequest#process()
	 */	
	@Override
	public AbstractPacketResponse process() {
		GetPpekkInfoResponse	response = GetPpekkInfoResponse.getInstance(ppekkId);

		try {
			// Null from the lookup means no PP EKK for this ID, reported as error code 2.
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1");

			if (ppekk == null) {
				response.setErrorCode(2L);
			}
			else {
				// Company, name and version come from the library's own static info, not from the
				// looked-up PP EKK instance.
				response.setCompanyName(PPEKKInfo.getCompany());
				response.setName(PPEKKInfo.getProductName());
				response.setVersion(PPEKKInfo.getVersion());
				// The timezone is the JVM default zone ID at the moment of the call, for example
				// "Europe/Bratislava".
				response.setTimezone(TimeZone.getDefault().getID());				
				response.setErrorCode(0L);
			}										
		} 
		catch (EKasaException e) {
			// Code 3 marks an eKasa failure; its own code is passed on alongside.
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
