package sk.renbelix.ekasask.chdu;

/**
 * Holds the connection and transfer flags for one exchange with the CHDU, plus the transaction id
 * once it is known; starts disconnected, with all flags false and an empty id.
 */
public class CHDUState {
	/**
	 * Ci je pripojene CHDU
	 */
	private boolean connected = false;
	/**
	 * TransactionId ak je naplnene
	 */
	private String transactionId = "";
	/**
	 * Ci sa odoslalo -Ci CHDU vzalo data
	 */
	private boolean transmitted = false;
	/**
	 * Ci sa prijalo - Ci CHDU vratilo data
	 */
	private boolean received = false;
	
	public boolean isConnected() {
		return connected;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	public String getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	public boolean isTransmitted() {
		return transmitted;
	}
	/**
	 * The parameter name is spelled differently from the field, so this assignment needs the
	 * explicit this.
	 */
	public void setTransmitted(boolean transmited) {
		this.transmitted = transmited;
	}
	public boolean isReceived() {
		return received;
	}
	public void setReceived(boolean received) {
		this.received = received;
	}
	@Override
	public String toString() {
		// Prints one "Name:value" line per field, each ending in a newline. An empty transaction
		// id shows as nothing after the colon.
		StringBuilder sb = new StringBuilder();
		sb.append("Connected:");
		sb.append(this.connected);
		sb.append("\n");
		sb.append("TransactionId:");
		sb.append(this.transactionId);
		sb.append("\n");
		sb.append("Tranmitted:");
		sb.append(this.transmitted);
		sb.append("\n");
		sb.append("Received:");
		sb.append(this.received);
		sb.append("\n");;
		return sb.toString();
	}	
}
