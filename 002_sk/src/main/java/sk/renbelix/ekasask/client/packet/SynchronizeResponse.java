/*
 * Reply to the synchronize command, sharing SynchronizeRequest's command bytes;
 * SynchronizeRequest.process creates one and sets its error codes, while the byte[] factory
 * restores one from packet parameters.
 */
package sk.renbelix.ekasask.client.packet;

public class SynchronizeResponse extends AbstractPacketResponse {
	/** Príkaz pre synchronizáciu */
	public static final byte[] COMMAND = { (byte) 0x01, (byte) 0x0B};

	protected SynchronizeResponse(long ppekkId) {
		super(ppekkId);
		// Seeds the defaults: ErrorCode "0" and an ErrorCodeEKasa entry that holds null until an
		// error sets it.
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
	}
	
	/** Vráti SynchronizeResponse */
	public static SynchronizeResponse getInstance(long ppekkId) {
		return new SynchronizeResponse(ppekkId);
	}

	/** Vráti SynchronizeResponse z paketu */
	public static SynchronizeResponse getInstance(long ppekkId, byte[] data) {
		SynchronizeResponse r = new SynchronizeResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	@Override
	public byte[] getCommand() {
		return COMMAND;
	}

}
