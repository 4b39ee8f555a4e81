package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.SynchronizeData;
import sk.renbelix.ekasask.enumeration.SYNCHRO_TYPE;

public class SynchronizeRequest extends AbstractPacketRequest {
	/** Príkaz pre synchronizáciu */
	public static final byte[] COMMAND = { (byte) 0x01, (byte) 0x0B};
	
	/** Parameter pre zistenie smeru synchronizácie (PPEKK -> ČDÚ alebo ČDÚ -> PPEKK) */
	public static final String PARAMETER_PPEKK_2_CHDU = "SynchroPpekk2Chdu";

	private SynchronizeRequest(long ppekkId) {
		super(ppekkId);

		// Direction defaults to PPEKK -> ČDÚ when the packet does not carry the parameter.
		data.put(PARAMETER_PPEKK_2_CHDU, "true");
	}

	/** Vráti SynchronizeRequest */
	public static SynchronizeRequest getInstance(long ppekkId) {
		SynchronizeRequest r = new SynchronizeRequest(ppekkId);
		return r;
	}

	/** Vráti SynchronizeRequest z parametrov dát paketu */
	public static SynchronizeRequest getInstance(long ppekkId, byte[] data) {
		SynchronizeRequest r = new SynchronizeRequest(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	/** Vráti smer synchronizácie (true = PPEKK -> ČDÚ, false = ČDÚ -> PPEKK) */
	public Boolean getSynchroPpekk2Chdu() {
		// parseBoolean gives false for null or any text other than "true" (case ignored), so an
		// unrecognised value selects ČDÚ -> PPEKK.
		return Boolean.parseBoolean(data.get(PARAMETER_PPEKK_2_CHDU));
	}

	/** Nastaví smer synchronizácie (true = PPEKK -> ČDÚ, false = ČDÚ -> PPEKK) */
	public void setSynchroPpekk2Chdu(boolean ppekk2Chdu) {
		data.put(PARAMETER_PPEKK_2_CHDU, ppekk2Chdu + "");
	}

	@Override
	public AbstractPacketResponse process() {
		SynchronizeResponse response = new SynchronizeResponse(ppekkId);
		// Only EKasaException becomes error code 3 with its eKasa code. Any other exception
		// propagates out of process to the caller.
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1"); // TODO ID autentifikácie
			if(ppekk == null) {
				response.setErrorCode(2);
				
			} else {
				SynchronizeData synchro;
				if(getSynchroPpekk2Chdu()) {
					synchro = SynchronizeData.getInstance(SYNCHRO_TYPE.PPEKK2CHDU);
				} else {
					synchro = SynchronizeData.getInstance(SYNCHRO_TYPE.CHDU2PPEKK);
				}
				ppekk.process(synchro);
				
				response.setErrorCode(0);
			}
		} catch (EKasaException e) {
			response.setErrorCode(3);
			response.setErrorCodeEkasa(e.getErrorCode());
		}
		return response;
	}

	@Override
	public byte[] getCommand() {
		return COMMAND;
	}

}
