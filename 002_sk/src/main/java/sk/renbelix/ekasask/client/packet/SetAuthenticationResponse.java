/*
 * Response for the set-authentication request with the same two-byte code. Its constructor adds no
 * default entries, so the error fields hold whatever the request's process sets.
 */
package sk.renbelix.ekasask.client.packet;

public class SetAuthenticationResponse extends AbstractPacketResponse {

	public static final byte[] COMMAND = new byte[]{0x01,0x01};

	protected SetAuthenticationResponse(long ppekkId) {
		super(ppekkId);
	}

	public static SetAuthenticationResponse getInstance(long ppekkId) {
		return new SetAuthenticationResponse(ppekkId);
	}

	public static SetAuthenticationResponse getInstance(long ppekkId, byte[] data) {
		SetAuthenticationResponse r = new SetAuthenticationResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	public byte[] getCommand() {
		return COMMAND;
	}
}
