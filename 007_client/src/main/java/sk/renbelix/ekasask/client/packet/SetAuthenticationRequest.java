/*
 * Request packet carrying authentication XML and a password as plain strings. Processing first
 * checks the device state. Unless the state rules the call out, both values are wrapped in one
 * Setup command that the device object processes. Outcomes are reported only through error codes
 * in a SetAuthenticationResponse.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationData;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationPassword;

public class SetAuthenticationRequest extends AbstractPacketRequest {
	public static final byte[] COMMAND = {0x01, 0x01};
	
	/**
	 * If never set, both stay empty strings rather than null and are passed on to the setup items
	 * in that form.
	 */
	public static final String PARAMETER_XML = "Xml";
	public static final String PARAMETER_PASSWORD = "Password";
	
	private SetAuthenticationRequest(long ppekkId) {
		super(ppekkId);
		data.put(PARAMETER_XML, "");
		data.put(PARAMETER_PASSWORD, "");
	}
	
	public static SetAuthenticationRequest getInstance(long ppekkId) {
		return new SetAuthenticationRequest(ppekkId);
	}
	
	public static SetAuthenticationRequest getInstance(long ppekkId, byte[] data) {
		SetAuthenticationRequest r = new SetAuthenticationRequest(ppekkId);
		r.deserializeParam(data);
		return r;		
	}
	
	public String getXml() {
		return data.get(PARAMETER_XML);
	}
	
	public void setXml(String xml) {
		data.put(PARAMETER_XML, xml);
	}
	
	public String getPassword() {
		return data.get(PARAMETER_PASSWORD);
	}
	
	public void setPassword(String password) {
		data.put(PARAMETER_PASSWORD, password);
	}
	
	@Override
	public AbstractPacketResponse process() {
		SetAuthenticationResponse response = new SetAuthenticationResponse(ppekkId);
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);
			if(ppekk == null) {
				response.setErrorCode(2L);
			}
			else {
				// Two device states are refused before anything is processed. Each sets code 3
				// with a fixed device code, 7 or 31, the same shape a thrown EKasaException would
				// produce. Every other state falls through to the setup.
				switch(ppekk.getPPEKKState()) {
					case CHDU_NOT_READY: 
						response.setErrorCode(3L);
						response.setErrorCodeEkasa(7L);
						break;
					case CHDU_PPEKK_MISMATCH:
						response.setErrorCode(3L);
						response.setErrorCodeEkasa(31L);
						break;
					default:
						// Both items go into a single Setup, data before password, so they are
						// handed to the device in one process call.
						Setup setup = Setup.getInstance();
						
						SetupItemAuthenticationData authData = SetupItemAuthenticationData.getInstance();
						authData.setAuthenticationData(getXml());
						setup.addItem(authData);
						
						SetupItemAuthenticationPassword authPassword = SetupItemAuthenticationPassword.getInstance();
						authPassword.setPassword(getPassword());
						setup.addItem(authPassword);
						
						ppekk.process(setup);
						response.setErrorCode(0L);
				}
			}
		} catch(EKasaException e) {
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
