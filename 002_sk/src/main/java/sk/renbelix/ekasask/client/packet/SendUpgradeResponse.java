/*
 * Response for the upgrade request, sharing its two-byte code. Unlike the print and send
 * responses, its constructor seeds no ErrorCode or ErrorCodeEKasa entries, leaving them to the
 * request's setters.
 */
package sk.renbelix.ekasask.client.packet;

public class SendUpgradeResponse extends AbstractPacketResponse {

	public static final byte[] COMMAND = new byte[]{0x01,0x0D};

	protected SendUpgradeResponse(long ppekkId) {
		super(ppekkId);
	}

	public static SendUpgradeResponse getInstance(long ppekkId) {
		return new SendUpgradeResponse(ppekkId);
	}

	public static SendUpgradeResponse getInstance(long ppekkId, byte[] data) {
		SendUpgradeResponse r = new SendUpgradeResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	public byte[] getCommand() {
		return COMMAND;
	}
}
