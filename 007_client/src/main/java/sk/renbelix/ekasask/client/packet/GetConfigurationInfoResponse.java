/*
 * Reply to command 0x01 0x15, carrying the configuration string that
 * GetConfigurationInfoRequest.process copies from the GetConfigurationInfo command, alongside the
 * ErrorCode and ErrorCodeEKasa entries.
 */
package sk.renbelix.ekasask.client.packet;

public class GetConfigurationInfoResponse extends AbstractPacketResponse {
	public static final byte[] COMMAND = new byte[] { 0x01, 0x15 };
	public static final String PARAMETER_CONFIGURATION = "Configuration";
	protected GetConfigurationInfoResponse(long ppekkId) {
		super(ppekkId);
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
		// Configuration starts empty and stays empty when the request ends with error code 2 or 3.
		data.put(PARAMETER_CONFIGURATION, "");
	}
	
	public static GetConfigurationInfoResponse getInstance(long ppekkId) {
		return new GetConfigurationInfoResponse(ppekkId);
	}
	
	public static GetConfigurationInfoResponse getInstance(long ppekkId, byte[] data) {
		GetConfigurationInfoResponse r = new GetConfigurationInfoResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	public String getConfiguration() {
		return data.get(PARAMETER_CONFIGURATION);
	}
	
	public void setConfiguration(String configuration) {
		data.put(PARAMETER_CONFIGURATION, configuration);
	}
	
	@Override
	public byte[] getCommand() {
		return COMMAND;
	}
}
