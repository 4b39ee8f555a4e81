/*
 * Holds a typed message: a MessageType, a transaction ID string and a byte payload. The enum maps
 * each type to a lower-case text tag, and fromValue turns such a tag back into a type. Equality
 * needs all three parts to match through Utility.equals.
 */
package sk.renbelix.ekasask.chdu;

import sk.renbelix.ekasask.utils.Utility;

public class ChduMessage {

	public enum MessageType {
		SFS_REQUEST("request"), SFS_RESPONSE("response"), SFS_STATUS("status"), LPT("lpt");

		private String value;

		private MessageType(String value) {
			this.value = value;
		}

		private String getValue() {
			return value;
		}

		/**
		 * The match is exact and case-sensitive: "lpt" gives LPT, while "LPT" or an unknown tag
		 * gives null, so callers must handle null.
		 */
		public static MessageType fromValue(String value) {
			MessageType[] values = values();
			for (MessageType messageType : values) {
				if (messageType.value.equals(value)) {
					return messageType;
				}
			}
			return null;
		}
	};

	MessageType type;
	private String transactionId;
	public byte[] data;

	public ChduMessage(MessageType type, String transactionId) {
		// Defaults the payload to a new empty array, so this constructor never leaves data null.
		this(type, transactionId, new byte[0]);
	}

	public ChduMessage(MessageType type, String transactionId, byte[] data) {
		super();
		this.type = type;
		this.transactionId = transactionId;
		this.data = data;
	}

	public final MessageType getType() {
		return type;
	}

	private String getTransactionId() {
		return transactionId;
	}

	public final byte[] getData() {
		return data;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		ChduMessage other = (ChduMessage) obj;
		if (Utility.equals(data, other.data) && 
			Utility.equals(type, other.type) 
				&& Utility.equals(transactionId, other.transactionId))
			return true;

		return false;
	}
}
