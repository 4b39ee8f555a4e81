package sk.renbelix.ekasask.client.packet;

/**
 * Response to CfgQuorionBridgeRequest; it carries only the error codes.
 */
public class CfgQuorionBridgeResponse extends AbstractPacketResponse
{
	/**
	 * Must equal CfgQuorionBridgeRequest.COMMAND so the response matches its request.
	 */
	public static final byte[] COMMAND = { 0x01, 0x11 };

	protected CfgQuorionBridgeResponse(long ppekkId)
	{
		super(ppekkId);

		// Defaults are success and no eKasa code. The null is sent as an empty value and read back
		// as 0.
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
	}

	public static CfgQuorionBridgeResponse getInstance(long ppekkId)
	{
		return new CfgQuorionBridgeResponse(ppekkId);
	}

	public static CfgQuorionBridgeResponse getInstance(long ppekkId, byte[] data)
	{
		CfgQuorionBridgeResponse r = new CfgQuorionBridgeResponse(ppekkId);
		// Values read from data replace these defaults. Keys absent from data keep them.
		r.deserializeParam(data);
		return r;
	}

	@Override
	public byte[] getCommand()
	{
		return COMMAND;
	}
}
