package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the count as a String, not parsed or checked for being numeric.
 */
public class GetChduDataPacketCountResponse {

	//DataPacket count
	private String count;

	/**
	 * Constructor
	 * @param count
	 */
	private GetChduDataPacketCountResponse(String count){
		this.count = count;
	}
	
	/**
	 * Create a new instance with data.
	 * @param count
	 * @return
	 */
	public static GetChduDataPacketCountResponse getInstance(String count){
		return new GetChduDataPacketCountResponse(count);
	}

	/**
	 * @return the count
	 */
	public String getCount() {
		return count;
	}
	
}
