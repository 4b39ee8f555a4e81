package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the count as a String, not parsed or checked for being numeric.
 */
public class GetChduIdentPacketCountResponse{

	//IdentPacket count
	private String count;

	/**
	 * Constructor
	 * @param count
	 */
	private GetChduIdentPacketCountResponse(String count){
		this.count = count;
	}
	
	/**
	 * Create a new instance with data.
	 * @param count
	 * @return
	 */
	public static GetChduIdentPacketCountResponse getInstance(String count){
		return new GetChduIdentPacketCountResponse(count);
	}

	/**
	 * @return the count
	 */
	public String getCount() {
		return count;
	}
	
	
}
