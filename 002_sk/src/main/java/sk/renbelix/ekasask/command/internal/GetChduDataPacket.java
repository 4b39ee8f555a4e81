/*
 * Command asking for one CHDU data packet, identified by a transaction id and a packet type. It
 * holds the answer in a response slot filled through setResponse.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduDataPacketResponse;
import sk.renbelix.ekasask.for_;

public class GetChduDataPacket extends AbstractCommand {

	private GetChduDataPacketResponse response;

	private String transactionId;

	private String packetType;

	/**
	 * Both strings are stored exactly as given, with no checks, so null or empty values pass
	 * through to whatever reads the getters.
	 */
	private GetChduDataPacket(String transactionId, String packetType) {
		super();
		this.transactionId = transactionId;
		this.packetType = packetType;
	}

	public static GetChduDataPacket getInstance(String transactionId, String packetType) {
		return new GetChduDataPacket(transactionId, packetType);
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getPacketType() {
		return packetType;
	}

	public void setResponse(GetChduDataPacketResponse response) {
		this.response = response;
	}

	public GetChduDataPacketResponse getResponse() {
		return this.response;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
