/*
 * Reply to command 0x01 0x18 holding one Counter string, the packet count that
 * GetOtherPacketCountFromChduRequest.process sets. Its constructor seeds only Counter, not the
 * error keys that the other replies seed.
 */
package sk.renbelix.ekasask.client.packet;

import java.io.IOException;

public class GetOtherPacketCountFromChduResponse extends AbstractPacketResponse {
	public static final byte[] COMMAND = new byte[] { 0x01, 0x18 };
	public static final String PARAMETER_COUNTER = "Counter";
	
	protected GetOtherPacketCountFromChduResponse(long ppekkId) {
		super(ppekkId);
		data.put(PARAMETER_COUNTER, "");
	}
	
	public static GetOtherPacketCountFromChduResponse getInstance(long ppekkId) {
		return new GetOtherPacketCountFromChduResponse(ppekkId);
	}
	
	public static GetOtherPacketCountFromChduResponse getInstance(long ppekkId, byte[] data) {
		GetOtherPacketCountFromChduResponse r = new GetOtherPacketCountFromChduResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}

	public void setCounter(String counter) throws IOException {
		if (data==null) {
			data.put(PARAMETER_COUNTER,"");
		}else {
			data.put(PARAMETER_COUNTER,counter);
		}
	}

	/**
	 * Maps both a missing and an empty Counter to null, so callers get null rather than empty text
	 * when no count was set.
	 */
	public String getCounter() throws ClassNotFoundException, IOException {
		if (data.get(PARAMETER_COUNTER)==null || data.get(PARAMETER_COUNTER).equals("")) {
			return null;
		}else {
			return data.get(PARAMETER_COUNTER);
		}
	}
	
	@Override
	public byte[] getCommand() {
		return COMMAND;
	}
}
