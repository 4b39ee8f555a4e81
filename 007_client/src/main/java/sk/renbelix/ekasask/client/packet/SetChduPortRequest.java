/*
 * Request packet carrying one connection string. Processing places it in a Setup command for the
 * device object of the id and reports the outcome through error codes in a SetChduPortResponse.
 * Unlike the sibling requests, it also catches every other exception.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemChduConnectionString;

public class SetChduPortRequest extends AbstractPacketRequest {
	public static final byte[] COMMAND = {0x01, 0x0A};
	public static final String PARAMETER_CONNECTION_STRING = "ConnectionString";
	
	private SetChduPortRequest(long ppekkId) {
		super(ppekkId);
		data.put(PARAMETER_CONNECTION_STRING, "");
	}

	public static SetChduPortRequest getInstance(long ppekkId) {
		return new SetChduPortRequest(ppekkId);
	}

	public static SetChduPortRequest getInstance(long ppekkId, byte[] data) {
		SetChduPortRequest r = new SetChduPortRequest(ppekkId);
		r.deserializeParam(data);
		return r;		
	}
	
	public String getConnectionString() {
		return data.get(PARAMETER_CONNECTION_STRING);
	}
	
	public void setConnectionString(String connectionString) {
		data.put(PARAMETER_CONNECTION_STRING, connectionString);
	}
	
	@Override
	public AbstractPacketResponse process() {
		SetChduPortResponse response = new SetChduPortResponse(ppekkId);
		try {
			// Code 2 is set for a null install result and 0 once process returns. No device state
			// is checked before the setup is sent.
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);
			if(ppekk == null) {
				response.setErrorCode(2L);
			}
			else {
				Setup setup = Setup.getInstance();
				
				SetupItemChduConnectionString connectionString = SetupItemChduConnectionString.getInstance();
				// The stored string is passed unchanged, so an unset parameter arrives as the
				// empty default.
				connectionString.setConnectionString(getConnectionString());
				setup.addItem(connectionString);
				
				ppekk.process(setup);
				
				response.setErrorCode(0L);
			}
		} catch(EKasaException e) {
			response.setErrorCode(3L);
			response.setErrorCodeEkasa(e.getErrorCode());
		} catch(Exception e) {
			response.setErrorCode(1L);
		}
		return response;
	}	

	@Override
	public byte[] getCommand() {
		return COMMAND;
	}	
}
