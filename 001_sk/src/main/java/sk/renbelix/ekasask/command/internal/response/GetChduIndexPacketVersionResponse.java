package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the version as text as supplied, with no parsing or validation.
 */
public class GetChduIndexPacketVersionResponse {
	//IndexPacket version
	private String data;

	/**
	 * Constructor
	 * @param data
	 */
	private GetChduIndexPacketVersionResponse(String data){
		this.data = data;
	}
	
	/**
	 * Create a new instance with data.
	 * @param data
	 * @return
	 */
	public static GetChduIndexPacketVersionResponse getInstance(String data){
		return new GetChduIndexPacketVersionResponse(data);
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}
}
