/*
 * Request packet carrying identity XML. Processing sends it as the only item of a Setup command,
 * after a state check that refuses three device states with fixed codes.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemIdentityData;

public class SetIdentityRequest extends AbstractPacketRequest {
	public static final byte[] COMMAND = {0x01, 0x02};
	
	public static final String PARAMETER_XML = "Xml";
	
	private SetIdentityRequest(long ppekkId) {
		super(ppekkId);
		// Defaults to an empty string, which is passed on as it is if setXml is never called.
		data.put(PARAMETER_XML, "");
	}
	
	public static SetIdentityRequest getInstance(long ppekkId) {
		return new SetIdentityRequest(ppekkId);
	}
	
	public static SetIdentityRequest getInstance(long ppekkId, byte[] data) {
		SetIdentityRequest r = new SetIdentityRequest(ppekkId);
		r.deserializeParam(data);
		return r;		
	}
	
	public String getXml() {
		return data.get(PARAMETER_XML);
	}
	
	public void setXml(String xml) {
		data.put(PARAMETER_XML, xml);
	}
	
	@Override
	public AbstractPacketResponse process() {
		SetIdentityResponse response = new SetIdentityResponse(ppekkId);
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);
			if(ppekk == null) {
				response.setErrorCode(2L);
			}
			else {
				// Besides the two states the authentication request refuses,
				// NOT_INITIALIZED_AUTHENTICATION is also refused here, with device code 22. Each
				// refusal sets code 3 and skips processing.
				switch(ppekk.getPPEKKState()) {
					case NOT_INITIALIZED_AUTHENTICATION: 
						response.setErrorCode(3L);
						response.setErrorCodeEkasa(22L);
						break;
					case CHDU_NOT_READY: 
						response.setErrorCode(3L);
						response.setErrorCodeEkasa(7L);
						break;
					case CHDU_PPEKK_MISMATCH:
						response.setErrorCode(3L);
						response.setErrorCodeEkasa(31L);
						break;
					default:
						Setup setup = Setup.getInstance();
						
						SetupItemIdentityData identityData = SetupItemIdentityData.getInstance();
						identityData.setIdentityData(getXml());
						setup.addItem(identityData);
						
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
