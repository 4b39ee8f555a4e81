/*
 * Packet request that sets how the ePOS device communicates with the CHDU, given as a connection
 * string. The string is kept in the inherited data map under ConnectionString and is empty by
 * default. process wraps it in a single-item Setup command run on the device and reports 0, 2 or 3
 * in a SetChduPortResponse.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemChduConnectionString;

/**
 * Command extract:
 * 
 * Zariadenie nastavi sposob komunikacie s CHDU (connection string)
 *
 */
public class SetChduPortRequest extends AbstractPacketRequest {

	public static final byte[] COMMAND = new byte[]{0x01,0x0A};

	public static final String PARAMETER_CONNECTION_STRING = "ConnectionString";

	private SetChduPortRequest(long ppekkId) {
		super(ppekkId);
		// An unset connection string stays empty and is passed to the setup item as it is.
		data.put(PARAMETER_CONNECTION_STRING, "");
	}

	public static SetChduPortRequest getInstance(long ppekkId) {
		SetChduPortRequest r = new SetChduPortRequest(ppekkId);
		return r;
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
		data.put(PARAMETER_CONNECTION_STRING,connectionString);
	}

	@Override
	public AbstractPacketResponse process() {
		SetChduPortResponse response = new SetChduPortResponse(ppekkId);
		
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1");
			if (ppekk == null) {
				response.setErrorCode(2); //Device not initialized
			}
			else {
				Setup setup = Setup.getInstance();
				
				SetupItemChduConnectionString connectionString = SetupItemChduConnectionString.getInstance();
				connectionString.setConnectionString(getConnectionString());
				setup.addItem(connectionString);
				
				ppekk.process(setup);
				response.setErrorCode(0);
			}
			
		} catch (EKasaException e) {
			response.setErrorCode(3); //EKasaException
			// Error 3 carries the ePOS code from the exception, so the caller can tell which
			// device error occurred.
			response.setErrorCodeEkasa(e.getErrorCode());
		}

		return response;
	}

	@Override
	public byte[] getCommand() {
		return COMMAND;
	}
}
