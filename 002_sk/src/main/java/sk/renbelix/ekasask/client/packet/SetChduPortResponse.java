/*
 * Response for the CHDU connection request, sharing its two-byte code. The constructor seeds
 * ErrorCode "0" and a null ErrorCodeEKasa, and process then sets the code from its outcome.
 */
package sk.renbelix.ekasask.client.packet;

public class SetChduPortResponse extends AbstractPacketResponse {

	public static final byte[] COMMAND = new byte[]{0x01,0x0A};

	protected SetChduPortResponse(long ppekkId) {
		super(ppekkId);
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
	}

	public static SetChduPortResponse getInstance(long ppekkId) {
		return new SetChduPortResponse(ppekkId);
	}

	public static SetChduPortResponse getInstance(long ppekkId, byte[] data) {
		SetChduPortResponse r = new SetChduPortResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	public byte[] getCommand() {
		return COMMAND;
	}
}
