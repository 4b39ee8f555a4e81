/*
 * Packet request that loads a new software version into the ePOS device. The upgrade bytes are
 * stored Base64-encoded under the Upgrade key so they can travel in the string-valued data map,
 * and getUpgrade decodes them again. process wraps the decoded bytes in a stream, hands them to an
 * Upgrade command on the device, and records 0, 2 or 3 in a SendUpgradeResponse.
 */
package sk.renbelix.ekasask.client.packet;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.Upgrade;

/**
 * Command extract:
 * 
 * Zariadenie nahra do ePOS novu verziu softveru
 * <br/>
 * <br/>Poznamka:
 * <br/>Kodovanie: BASE64
 * 
 */
public class SendUpgradeRequest extends AbstractPacketRequest {

	public static final byte[] COMMAND = new byte[]{0x01,0x0D};

	public static final String PARAMETER_UPGRADE = "Upgrade";

	private SendUpgradeRequest(long ppekkId) {
		super(ppekkId);
		data.put(PARAMETER_UPGRADE, "");
	}

	public static SendUpgradeRequest getInstance(long ppekkId) {
		SendUpgradeRequest r = new SendUpgradeRequest(ppekkId);
		return r;
	}

	public static SendUpgradeRequest getInstance(long ppekkId, byte[] data) {
		SendUpgradeRequest r = new SendUpgradeRequest(ppekkId);
		r.deserializeParam(data);
		return r;
	}

	public byte[] getUpgrade() {
		return Base64.decode(data.get(PARAMETER_UPGRADE));
	}

	/**
	 * Encoding on set is what lets a raw byte payload sit beside the other string entries;
	 * getUpgrade must be used to read it back as bytes.
	 */
	public void setUpgrade(byte[] upgrade) {
		data.put(PARAMETER_UPGRADE, Base64.encode(upgrade));
	}

	@Override
	public AbstractPacketResponse process() {
		SendUpgradeResponse response = new SendUpgradeResponse(ppekkId);
		
		File fileUpgrade = null;
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1");
			if (ppekk == null) {
				response.setErrorCode(2); //Device not initialized
			}
			else {
				// The stream is built only after the device is found, so the payload is decoded
				// only when it will actually be used.
				ByteArrayInputStream in = new ByteArrayInputStream(getUpgrade());
				
				Upgrade upgrade = Upgrade.getInstance(in);
				ppekk.process(upgrade);

				response.setErrorCode(0);
			}
		} catch (EKasaException e) {
			response.setErrorCode(3); //EKasaException
			response.setErrorCodeEkasa(e.getErrorCode());
		} finally {
			if (fileUpgrade!=null)
				fileUpgrade.delete();
		}

		return response;
	}

	@Override
	public byte[] getCommand() {
		return COMMAND;
	}
}
