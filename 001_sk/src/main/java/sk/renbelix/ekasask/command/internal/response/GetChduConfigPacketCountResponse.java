package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the count as a String, not parsed or checked for being numeric.
 */
public class GetChduConfigPacketCountResponse {

	//ConfigPacket count
	private String count;

	/**
	 * Constructor
	 * @param count
	 */
	private GetChduConfigPacketCountResponse(String count){
		this.count = count;
	}
	
	/**
	 * Create a new instance with data.
	 * @param count
	 * @return
	 */
	public static GetChduConfigPacketCountResponse getInstance(String count){
		return new GetChduConfigPacketCountResponse(count);
	}

	/**
	 * @return the count
	 */
	public String getCount() {
		return count;
	}
	
}
