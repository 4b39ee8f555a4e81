/*
 * Packet request that stores authentication data and its password in the ePOS device. The XML
 * authentication data and the password live as strings in the inherited data map; they start empty
 * and are filled by the setters or by deserializeParam. process wraps both into one Setup command,
 * the data item first and the password item second, and runs it on the device, so both settings go
 * in a single call.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationData;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationPassword;

/**
 * Command extract:
 * 
 * Zariadenie nastavi ePOS autentifikacne udaje a heslo k nim
 */
public class SetAuthenticationRequest extends AbstractPacketRequest {

	public static final byte[] COMMAND = new byte[]{0x01,0x01};

	public static final String PARAMETER_XML     = "Xml";
	public static final String PARAMETER_PASSWORD = "Password";

	/**
	 * Both fields default to empty strings, which are passed on unchanged if never set.
	 */
	private SetAuthenticationRequest(long ppekkId) {
		super(ppekkId);
		data.put(PARAMETER_XML, "");
		data.put(PARAMETER_PASSWORD, "");
	}

	public static SetAuthenticationRequest getInstance(long ppekkId) {
		SetAuthenticationRequest r = new SetAuthenticationRequest(ppekkId);
		return r;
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
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1");
			// Returning early here skips building the Setup, giving error 2 with no ePOS code.
			if (ppekk == null) {
				response.setErrorCode(2); //Device not initialized
				return response;
			}

			Setup setup = Setup.getInstance();

			SetupItemAuthenticationData authData = SetupItemAuthenticationData.getInstance();
			authData.setAuthenticationData(getXml());
			setup.addItem(authData);

			SetupItemAuthenticationPassword authPassword = SetupItemAuthenticationPassword.getInstance();
			authPassword.setPassword(getPassword());
			setup.addItem(authPassword);

			ppekk.process(setup);
			response.setErrorCode(0);

		} catch (EKasaException e) {
			// Any EKasaException, whether from filling the items or from processing the Setup,
			// lands here and sets error 3 with the ePOS code.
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
