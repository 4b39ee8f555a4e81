/*
 * Response for the set-identity request with the same two-byte code. No entries are added in its
 * constructor, so its fields come only from the request's setters or from deserializeParam.
 */
package sk.renbelix.ekasask.client.packet;

public class SetIdentityResponse extends AbstractPacketResponse {

	public static final byte[] COMMAND = new byte[]{0x01,0x02};

	protected SetIdentityResponse(long ppekkId) {
		super(ppekkId);
	}

	public static SetIdentityResponse getInstance(long ppekkId) {
		return new SetIdentityResponse(ppekkId);
	}

	public static SetIdentityResponse getInstance(long ppekkId, byte[] data) {
		SetIdentityResponse r = new SetIdentityResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	public byte[] getCommand() {
		return COMMAND;
	}
}
