package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the version as a String as supplied; it is not parsed or validated.
 */
public class GetChduExpirationPacketVersionResponse {

	//ExpirationPacket version
	private String data;

	/**
	 * Constructor
	 * @param data
	 */
	private GetChduExpirationPacketVersionResponse(String data){
		this.data = data;
	}
	
	/**
	 * Create a new instance with data.
	 * @param data
	 * @return
	 */
	public static GetChduExpirationPacketVersionResponse getInstance(String data){
		return new GetChduExpirationPacketVersionResponse(data);
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}
	
}
