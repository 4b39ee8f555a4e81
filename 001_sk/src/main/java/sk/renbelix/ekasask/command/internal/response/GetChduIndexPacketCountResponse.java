package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the count as a String, not parsed or checked for being numeric.
 */
public class GetChduIndexPacketCountResponse {
	
	//IndexPacket count
	private String count;
	
	/**
	 * Constructor
	 * @param count
	 */
	private GetChduIndexPacketCountResponse(String count){
		this.count = count;
	}
	
	/**
	 * Create a new instance with data.
	 * @param count
	 * @return
	 */
	public static GetChduIndexPacketCountResponse getInstance(String count){
		return new GetChduIndexPacketCountResponse(count);
	}

	/**
	 * @return the count
	 */
	public String getCount() {
		return count;
	}
}
