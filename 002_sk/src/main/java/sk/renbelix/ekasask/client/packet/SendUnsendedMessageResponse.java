/*
 * Response for the send-unsent-transactions request with the same two-byte code. It starts with
 * ErrorCode "0" and ErrorCodeEKasa null until the request's process sets the outcome.
 */
package sk.renbelix.ekasask.client.packet;

public class SendUnsendedMessageResponse extends AbstractPacketResponse {

	public static final byte[] COMMAND = new byte[]{0x01,0x08};

	protected SendUnsendedMessageResponse(long ppekkId) {
		super(ppekkId);
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
	}

	public static SendUnsendedMessageResponse getInstance(long ppekkId) {
		return new SendUnsendedMessageResponse(ppekkId);
	}

	public static SendUnsendedMessageResponse getInstance(long ppekkId, byte[] data) {
		SendUnsendedMessageResponse r = new SendUnsendedMessageResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	public byte[] getCommand() {
		return COMMAND;
	}
}
