package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the count as a String, not parsed or checked for being numeric.
 */
public class GetChduExpirationPacketCountResponse {

	//ExpirationPacket count
	private String count;

	/**
	 * Constructor
	 * @param count
	 */
	private GetChduExpirationPacketCountResponse(String count){
		this.count = count;
	}
	
	/**
	 * Create a new instance with data.
	 * @param count
	 * @return
	 */
	public static GetChduExpirationPacketCountResponse getInstance(String count){
		return new GetChduExpirationPacketCountResponse(count);
	}

	/**
	 * @return the count
	 */
	public String getCount() {
		return count;
	}
	
}
