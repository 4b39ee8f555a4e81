/*
 * Reply to the set-proxy command, carrying the same two-byte command code as SetProxyRequest;
 * SetProxyRequest.process fills in its error codes, and the byte[] factory rebuilds one from
 * received packet parameters.
 */
package sk.renbelix.ekasask.client.packet;

public class SetProxyResponse extends AbstractPacketResponse  {
	/** Príkaz pre nastavenie proxy servera */
	public static final byte[] COMMAND = { (byte) 0x01, (byte) 0x0F };

	/**
	 * Protected, yet SetProxyRequest can still call this constructor directly because it is in the
	 * same package.
	 */
	protected SetProxyResponse(long ppekkId) {
		super(ppekkId);
	}

	/** Vráti SetProxyResponse */
	public static SetProxyResponse getInstance(long ppekkId) {
		return new SetProxyResponse(ppekkId);
	}

	/** Vráti SetProxyResponse z paketu */
	public static SetProxyResponse getInstance(long ppekkId, byte[] data) {
		SetProxyResponse r = new SetProxyResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}

	@Override
	public byte[] getCommand() {
		return COMMAND;
	}

}
