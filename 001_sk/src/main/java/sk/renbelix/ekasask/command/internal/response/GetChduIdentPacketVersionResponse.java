package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the version as text as supplied, with no parsing or validation.
 */
public class GetChduIdentPacketVersionResponse{

	//IdentPacket version
	private String data;

	/**
	 * Constructor
	 * @param data
	 */
	private GetChduIdentPacketVersionResponse(String data){
		this.data = data;
	}
	
	/**
	 * Create a new instance with data.
	 * @param data
	 * @return
	 */
	public static GetChduIdentPacketVersionResponse getInstance(String data){
		return new GetChduIdentPacketVersionResponse(data);
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}
	
	
}
