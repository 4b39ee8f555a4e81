/*
 * Response packet for the info command, keeping the error codes, company name, name and version as
 * strings in the inherited data map. The constructor seeds every key; getInstance with bytes then
 * runs deserializeParam on the new instance.
 */
package sk.renbelix.ekasask.client.packet;

public class GetPpekkInfoResponse extends AbstractPacketResponse {

	/**
	 * getCommand returns this same shared array, so writing into the returned array changes it for
	 * every instance.
	 */
	public static final byte[] COMMAND = {(byte)0x01, (byte)0x04};

	public static final String PARAMETER_COMPANY_NAME = "CompanyName";
	public static final String PARAMETER_NAME = "Name";
	public static final String PARAMETER_VERSION = "Version";
	
	protected GetPpekkInfoResponse(long ppekkId) {
		super(ppekkId);
		
		// With these defaults, a fresh instance's getters return empty strings rather than null.
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
		data.put(PARAMETER_COMPANY_NAME, "");
		data.put(PARAMETER_NAME, "");
		data.put(PARAMETER_VERSION, "");
	}
	
	public static GetPpekkInfoResponse getInstance(long ppekkId) {
		GetPpekkInfoResponse r = new GetPpekkInfoResponse(ppekkId);
		return r;
	}

	public static GetPpekkInfoResponse getInstance(long ppekkId, byte[] data) {
		GetPpekkInfoResponse r = new GetPpekkInfoResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}

	public String getCompanyName() {
		return data.get(PARAMETER_COMPANY_NAME);
	}

	public void setCompanyName(String companyName) {
		data.put(PARAMETER_COMPANY_NAME, companyName);
	}

	public String getName() {
		return data.get(PARAMETER_NAME);
	}

	public void setName(String name) {
		data.put(PARAMETER_NAME, name);
	}

	public String getVersion() {
		return data.get(PARAMETER_VERSION);
	}

	public void setVersion(String version) {
		data.put(PARAMETER_VERSION, version);
	}

	public byte[] getCommand() {
		return COMMAND;
	}

	
}
