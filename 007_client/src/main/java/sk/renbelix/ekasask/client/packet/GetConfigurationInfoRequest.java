/*
 * Request 0x01 0x15 asks a PPEKK for its configuration and returns it as text in a
 * GetConfigurationInfoResponse. An IsPpekk flag, which defaults to "true", is kept in the data map
 * and passed to GetConfigurationInfo.getInstance when processing.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.GetConfigurationInfo;

public class GetConfigurationInfoRequest extends AbstractPacketRequest {
	public static final byte[] COMMAND = new byte[] { 0x01, 0x15 };
	public static final String PARAMETER_IS_PPEKK			= "IsPpekk";
	
	private GetConfigurationInfoRequest(long ppekkId) {
		super(ppekkId);
		data.put(PARAMETER_IS_PPEKK, "true");
	}
	
	public static GetConfigurationInfoRequest getInstance(long ppekkId) {
		return new GetConfigurationInfoRequest(ppekkId);
	}
	
	public static GetConfigurationInfoRequest getInstance(long ppekkId, byte[] data) {
		GetConfigurationInfoRequest r = new GetConfigurationInfoRequest(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	/**
	 * Returns false for any stored text other than "true" in any letter case, including null.
	 */
	public Boolean isPpekk() {
		return Boolean.parseBoolean(data.get(PARAMETER_IS_PPEKK));
	}
	
	public void setPpekk(Boolean ppekk) {
		data.put(PARAMETER_IS_PPEKK, ""+ppekk);
	}
	
	@Override
	public AbstractPacketResponse process() {
		GetConfigurationInfoResponse response = new GetConfigurationInfoResponse(ppekkId);
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);
			if (ppekk==null) {
				response.setErrorCode(2L);
			}else {
				// Runs the command through ppekk.process and only then copies its response's
				// configuration string. The error codes follow the same 0/2/3 scheme as the other
				// requests, with 3 carrying the EKasaException code.
				GetConfigurationInfo command = GetConfigurationInfo.getInstance(isPpekk());
				ppekk.process(command);
				response.setConfiguration(command.getResponse().getConfiguration());
				response.setErrorCode(0L);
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
