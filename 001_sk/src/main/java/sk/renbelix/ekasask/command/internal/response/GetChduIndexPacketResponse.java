package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the packet as text as supplied, with no decoding.
 */
public class GetChduIndexPacketResponse {
	
	//IndexPacket
	private String data;
	
	/**
	 * Constructor
	 * @param data
	 */
	private GetChduIndexPacketResponse(String data){
		this.data = data;
	}
	
	/**
	 * Create a new instance with data.
	 * @param data
	 * @return
	 */
	public static GetChduIndexPacketResponse getInstance(String data){
		return new GetChduIndexPacketResponse(data);
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}
}
