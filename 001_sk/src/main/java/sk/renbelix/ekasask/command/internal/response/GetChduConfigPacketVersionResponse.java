package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the version as text as supplied, with no parsing or validation.
 */
public class GetChduConfigPacketVersionResponse {

	//ConfigPacket version
	private String data;

	/**
	 * Constructor
	 * @param data
	 */
	private GetChduConfigPacketVersionResponse(String data){
		this.data = data;
	}
	
	/**
	 * Create a new instance with data.
	 * @param data
	 * @return
	 */
	public static GetChduConfigPacketVersionResponse getInstance(String data){
		return new GetChduConfigPacketVersionResponse(data);
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}
	
}
