/*
 * Packet request that stores identification data, given as XML, in the ePOS device. The XML string
 * sits in the inherited data map under Xml and stays empty until it is set or deserialized.
 * process wraps it in a single SetupItemIdentityData inside a Setup command, runs it on the device
 * and reports 0, 2 or 3.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemIdentityData;

/**
 * Command extract:
 * 
 * Zariadenie nastavi ePOS identifikacne udaje
 */
public class SetIdentityRequest extends AbstractPacketRequest {

	public static final byte[] COMMAND = new byte[]{0x01,0x02};

	public static final String PARAMETER_XML = "Xml";

	private SetIdentityRequest(long ppekkId) {
		super(ppekkId);
		// An unset Xml stays empty and is sent to the device as an empty string.
		data.put(PARAMETER_XML, "");
	}

	public static SetIdentityRequest getInstance(long ppekkId) {
		SetIdentityRequest r = new SetIdentityRequest(ppekkId);
		return r;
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
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1");
			if (ppekk == null) {
				// Returning here skips the Setup entirely, and the response carries only error 2.
				response.setErrorCode(2); //Device not initialized
				return response;
			}

			Setup setup = Setup.getInstance();

			SetupItemIdentityData identityData = SetupItemIdentityData.getInstance();
			identityData.setIdentityData(getXml());
			setup.addItem(identityData);

			ppekk.process(setup);

			response.setErrorCode(0);

		} catch (EKasaException e) {
			response.setErrorCode(3); //EKasaException
			response.setErrorCodeEkasa(e.getErrorCode());
		}

		return response;
	}

	@Override
	public byte[] getCommand() {
		return COMMAND;
	}
}
