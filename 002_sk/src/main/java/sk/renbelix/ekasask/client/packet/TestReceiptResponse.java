/*
 * Reply to the test-receipt command, using TestReceiptRequest's command bytes;
 * TestReceiptRequest.process sets its error codes, and the byte[] factory rebuilds one from packet
 * parameters.
 */
package sk.renbelix.ekasask.client.packet;

public class TestReceiptResponse extends AbstractPacketResponse  {
	/** Príkaz pre tlač testovacieho dokladu */
	public static final byte[] COMMAND = { (byte) 0x01, (byte) 0x12 };

	/**
	 * Protected, but TestReceiptRequest builds it directly in process() because it is in the same
	 * package.
	 */
	protected TestReceiptResponse(long ppekkId) {
		super(ppekkId);
	}

	/** Vráti TestReceiptResponse */
	public static TestReceiptResponse getInstance(long ppekkId) {
		return new TestReceiptResponse(ppekkId);
	}

	/** Vráti TestReceiptResponse z paketu */
	public static TestReceiptResponse getInstance(long ppekkId, byte[] data) {
		TestReceiptResponse r = new TestReceiptResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}

	@Override
	public byte[] getCommand() {
		return COMMAND;
	}

}
