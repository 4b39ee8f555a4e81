/*
 * Holds the reply to command 0x01 0x0C, which GetChduStateRequest.process fills from the device
 * state: connected, transmitted and received flags, the last transaction id, whether a proxy is
 * configured, and three alert names. The flags are kept as "true" or "false" text in the inherited
 * data map and parsed back by the is- getters. The alert fields hold enum constant names as plain
 * strings.
 */
package sk.renbelix.ekasask.client.packet;

public class GetChduStateResponse extends AbstractPacketResponse {
	/**
	 * Same two bytes as GetChduStateRequest.COMMAND, which pairs this reply with that request.
	 */
	public static final byte[] COMMAND = new byte[] { 0x01, 0x0C };
	public static final String PARAMETER_CONNECTED = "Connected";
	public static final String PARAMETER_TRANSMITTED = "Transmitted";
	public static final String PARAMETER_RECEIVED = "Received";
	public static final String PARAMETER_TRANSACTION_ID = "TransactionId";
	public static final String PARAMETER_PROXY = "Proxy";
	
	public static final String PARAMETER_ALERT_AUTH = "AlertAuth";
	public static final String PARAMETER_ALERT_CHDU_SPACE = "AlertChduSpace";
	public static final String PARAMETER_ALERT_CHDU_EXPIRATION = "AlertChduExpiration";
	
	protected GetChduStateResponse(long ppekkId) {
		super(ppekkId);
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
		// Flags default to "false" and the text fields to empty. A response whose request stopped
		// at error code 2 therefore still reads as disconnected, with no transaction and no
		// alerts.
		data.put(PARAMETER_CONNECTED, "false");
		data.put(PARAMETER_TRANSMITTED, "false");
		data.put(PARAMETER_RECEIVED, "false");
		data.put(PARAMETER_TRANSACTION_ID,"");
		data.put(PARAMETER_PROXY, "false");
		
		data.put(PARAMETER_ALERT_AUTH, "");
		data.put(PARAMETER_ALERT_CHDU_SPACE, "");
		data.put(PARAMETER_ALERT_CHDU_EXPIRATION, "");
	}
	
	public static GetChduStateResponse getInstance(long ppekkId) {
		return new GetChduStateResponse(ppekkId);
	}
	
	public static GetChduStateResponse getInstance(long ppekkId, byte[] data) {
		GetChduStateResponse r = new GetChduStateResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, and false for null or
	 * any other text, so a missing or malformed value reads as false. The other is- getters behave
	 * the same way.
	 */
	public boolean isConnected() {
		return Boolean.parseBoolean(data.get(PARAMETER_CONNECTED));
	}

	public void setConnected(boolean connected) {
		data.put(PARAMETER_CONNECTED, ""+connected);
	}

	public boolean isTransmitted() {
		return Boolean.parseBoolean(data.get(PARAMETER_TRANSMITTED));
	}

	public void setTransmitted(boolean transmitted) {
		data.put(PARAMETER_TRANSMITTED, ""+transmitted);
	}

	public boolean isReceived() {
		return Boolean.parseBoolean(data.get(PARAMETER_RECEIVED));
	}

	public void setReceived(boolean received) {
		data.put(PARAMETER_RECEIVED, ""+received);
	}

	public String getTransactionId() {
		return data.get(PARAMETER_TRANSACTION_ID);
	}

	public void setTransactionId(String transactionId) {
		data.put(PARAMETER_TRANSACTION_ID, transactionId);
	}
	
	public boolean isProxy() {
		return Boolean.parseBoolean(data.get(PARAMETER_PROXY));
	}

	public void setProxy(boolean proxy) {
		data.put(PARAMETER_PROXY, ""+proxy);
	}
	
	public String getAlertAuth() {
		return data.get(PARAMETER_ALERT_AUTH);
	}

	public void setAlertAuth(String alertAuth) {
		data.put(PARAMETER_ALERT_AUTH, alertAuth);
	}
	
	public String getAlertChduSpace() {
		return data.get(PARAMETER_ALERT_CHDU_SPACE);
	}

	public void setAlertChduSpace(String alertChduSpace) {
		data.put(PARAMETER_ALERT_CHDU_SPACE, alertChduSpace);
	}
	
	public String getAlertChduExpiration() {
		return data.get(PARAMETER_ALERT_CHDU_EXPIRATION);
	}

	public void setAlertChduExpiration(String alertChduExpiration) {
		data.put(PARAMETER_ALERT_CHDU_EXPIRATION, alertChduExpiration);
	}

	@Override
	public byte[] getCommand() {
		return COMMAND;
	}
}
