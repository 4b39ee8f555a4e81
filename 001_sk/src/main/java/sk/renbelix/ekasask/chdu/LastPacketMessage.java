package sk.renbelix.ekasask.chdu;

/**
 * LPT message with a flag marking the last packet.
 */
public final class LastPacketMessage extends ChduMessage {

	/**
	 * The flag is left out of the inherited equals.
	 */
	private boolean lastPacket;

	private LastPacketMessage(String transactionId, boolean lastPacket) {
		super(ChduMessage.MessageType.LPT, transactionId);
		this.lastPacket = lastPacket;
	}

	public LastPacketMessage(String transactionId, boolean lastPacket, byte[] data) {
		super(ChduMessage.MessageType.LPT, transactionId, data);
		this.lastPacket = lastPacket;
	}

	public final boolean isLastPacket() {
		return lastPacket;
	}

	private void setLastPacket(boolean lastPacket) {
		this.lastPacket = lastPacket;
	}
}
