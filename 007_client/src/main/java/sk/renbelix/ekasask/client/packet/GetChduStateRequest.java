/*
 * Handles request 0x01 0x0C by getting a PPEKK for the request's id, reading its CHDU state and
 * copying each field into a GetChduStateResponse, which it returns.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.chdu.CHDUState;

public class GetChduStateRequest extends AbstractPacketRequest {
	public static final byte[] COMMAND = new byte[] { 0x01, 0x0C };
	
	private GetChduStateRequest(long ppekkId) {
		super(ppekkId);
	}
	
	public static GetChduStateRequest getInstance(long ppekkId) {
		return new GetChduStateRequest(ppekkId);
	}
	
	public static GetChduStateRequest getInstance(long ppekkId, byte[] data) {
		GetChduStateRequest r = new GetChduStateRequest(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	@Override
	public AbstractPacketResponse process() {
		GetChduStateResponse response = new GetChduStateResponse(ppekkId);
		// Error codes: 2 when PPEKK.install returns null, 0 once all fields are copied, and 3 with
		// the EKasaException's own code when the library throws one.
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);
			if (ppekk==null) {
				response.setErrorCode(2L);
			}else {
				CHDUState state = ppekk.getChduState();
				response.setConnected(state.isConnected());
				response.setReceived(state.isReceived());
				response.setTransmitted(state.isTransmitted());
				response.setTransactionId(state.getTransactionId());
				// Proxy is reported true whenever Configuration has a proxy host set, whatever the
				// PPEKK state is.
				response.setProxy(Configuration.getProxyHost()!=null);
				response.setErrorCode(0L);
				
				// The alert types are sent as their enum constant names, so the reply holds text
				// rather than enum values.
				response.setAlertAuth(state.getLastAuthenticationAlertType().name());
				response.setAlertChduSpace(state.getLastChduSpaceAlertType().name());
				response.setAlertChduExpiration(state.getLastChduExpirationAlertType().name());
			}
		}catch(EKasaException e) {
			response.setErrorCode(3L);
			response.setErrorCodeEkasa(e.getErrorCode());
			
		}
		return response;
	}
	
	@Override
	public byte[] getCommand() {
		return COMMAND;
	}

}
