/*
 * Request packet carrying a binary upgrade as Base64 text. Processing decodes the bytes and feeds
 * them through an input stream to an Upgrade command run by the device object for the id. The
 * result is reported only through error codes in a SendUpgradeResponse.
 */
package sk.renbelix.ekasask.client.packet;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.Upgrade;

public class SendUpgradeRequest extends AbstractPacketRequest {
	public static final byte[] COMMAND = {0x01, 0x0D};
	public static final String PARAMETER_UPGRADE = "Upgrade";
	
	private SendUpgradeRequest(long ppekkId) {
		super(ppekkId);
		data.put(PARAMETER_UPGRADE, "");
	}

	public static SendUpgradeRequest getInstance(long ppekkId) {
		return new SendUpgradeRequest(ppekkId);
	}
	
	public static SendUpgradeRequest getInstance(long ppekkId, byte[] data) {
		SendUpgradeRequest r = new SendUpgradeRequest(ppekkId);
		r.deserializeParam(data);
		return r;		
	}
	
	/**
	 * Reverses setUpgrade by decoding the stored Base64 text on each call.
	 */
	public byte[] getUpgrade() {
		return Base64.decode(data.get(PARAMETER_UPGRADE));
	}
	
	public void setUpgrade(byte[] upgrade) {
		data.put(PARAMETER_UPGRADE, Base64.encode(upgrade));
	}
	
	@Override
	public AbstractPacketResponse process() {
		SendUpgradeResponse response = new SendUpgradeResponse(ppekkId);
		File fileUpgrade = null;
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);
			if(ppekk == null) {
				response.setErrorCode(2L);
			}
			else {
				// The payload is decoded only after install returns a device, so a null install
				// result never reads the stored text.
				ByteArrayInputStream in = new ByteArrayInputStream(getUpgrade());
				Upgrade upgrade = Upgrade.getInstance(in);
				ppekk.process(upgrade);
				response.setErrorCode(0L);
			}
		} catch(EKasaException e) {
			response.setErrorCode(3L);
			response.setErrorCodeEkasa(e.getErrorCode());
		} finally {
			if(fileUpgrade != null) {
				fileUpgrade.delete();
			}
		}
		return response;
	}
	
	@Override
	public byte[] getCommand() {
		return COMMAND;
	}
}
