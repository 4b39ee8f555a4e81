package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the count as text exactly as supplied; it is never parsed here, so non-numeric text is
 * accepted.
 */
public class GetChduAuthPacketCountResponse {

	//AuthPacket count
	private String count;

	/**
	 * Constructor
	 * @param count
	 */
	private GetChduAuthPacketCountResponse(String count){
		this.count = count;
	}
	
	/**
	 * Create a new instance with data.
	 * @param count
	 * @return
	 */
	public static GetChduAuthPacketCountResponse getInstance(String count){
		return new GetChduAuthPacketCountResponse(count);
	}

	/**
	 * @return the count
	 */
	public String getCount() {
		return count;
	}
	
}
