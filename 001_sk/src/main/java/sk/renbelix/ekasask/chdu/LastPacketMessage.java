/*
 * A CHDUTransaction of type LPT that also carries a flag telling whether this is the final packet
 * of a transfer, set when it is constructed.
 */
package sk.renbelix.ekasask.chdu;

public final class LastPacketMessage extends CHDUTransaction {

	/**
	 * When true, this packet ends the sequence; it is fixed once the public constructor has run.
	 */
	private boolean lastPacket;

	private LastPacketMessage(String transactionId, boolean lastPacket) {
		super(CHDUTransaction.TransactionType.LPT, transactionId);
		this.lastPacket = lastPacket;
	}

	public LastPacketMessage(String transactionId, boolean lastPacket, byte[] data) {
		super(CHDUTransaction.TransactionType.LPT, transactionId, data);
		this.lastPacket = lastPacket;
	}

	public final boolean isLastPacket() {
		return lastPacket;
	}

	private void setLastPacket(boolean lastPacket) {
		this.lastPacket = lastPacket;
	}
}
