package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the version as text as supplied, with no parsing or validation.
 */
public class GetChduAuthPacketVersionResponse {

	//AuthPacket version
	private String data;

	/**
	 * Constructor
	 * @param data
	 */
	private GetChduAuthPacketVersionResponse(String data){
		this.data = data;
	}
	
	/**
	 * Create a new instance with data.
	 * @param data
	 * @return
	 */
	public static GetChduAuthPacketVersionResponse getInstance(String data){
		return new GetChduAuthPacketVersionResponse(data);
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}
	
}
