package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the packet as text exactly as supplied, with no decoding or validation.
 */
public class GetChduExpirationPacketResponse {
	
	//ExpirationPacket
	private String data;
	
	/**
	 * Constructor
	 * @param data
	 */
	private GetChduExpirationPacketResponse(String data){
		this.data = data;
	}
	
	/**
	 * Create a new instance with data.
	 * @param data
	 * @return
	 */
	public static GetChduExpirationPacketResponse getInstance(String data){
		return new GetChduExpirationPacketResponse(data);
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}
	
	
}
