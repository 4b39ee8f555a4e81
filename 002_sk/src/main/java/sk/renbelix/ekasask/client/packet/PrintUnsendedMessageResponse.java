/*
 * Response for the print-unsent-transactions request, sharing its two-byte code. The constructor
 * seeds ErrorCode with "0" and ErrorCodeEKasa with null, and process then sets the code from its
 * outcome.
 */
package sk.renbelix.ekasask.client.packet;

public class PrintUnsendedMessageResponse extends AbstractPacketResponse {

	public static final byte[] COMMAND = new byte[]{0x01,0x07};

	protected PrintUnsendedMessageResponse(long ppekkId) {
		super(ppekkId);
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
	}

	public static PrintUnsendedMessageResponse getInstance(long ppekkId) {
		return new PrintUnsendedMessageResponse(ppekkId);
	}

	public static PrintUnsendedMessageResponse getInstance(long ppekkId, byte[] data) {
		PrintUnsendedMessageResponse r = new PrintUnsendedMessageResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	public byte[] getCommand() {
		return COMMAND;
	}
}
