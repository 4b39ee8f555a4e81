/*
 * Response for the print-last-receipt-copy request, with the same two-byte code as the request,
 * holding the outcome that process sets: 0 on success, 2 when no device was found, and 3 on an
 * ePOS exception with the device's own code alongside.
 */
package sk.renbelix.ekasask.client.packet;

public class PrintLastReceiptCopyMessageResponse extends AbstractPacketResponse {

	public static final byte[] COMMAND = new byte[]{0x01,0x0E};

	protected PrintLastReceiptCopyMessageResponse(long ppekkId) {
		super(ppekkId);
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
	}

	public static PrintLastReceiptCopyMessageResponse getInstance(long ppekkId) {
		return new PrintLastReceiptCopyMessageResponse(ppekkId);
	}

	public static PrintLastReceiptCopyMessageResponse getInstance(long ppekkId, byte[] data) {
		PrintLastReceiptCopyMessageResponse r = new PrintLastReceiptCopyMessageResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	public byte[] getCommand() {
		return COMMAND;
	}
}
