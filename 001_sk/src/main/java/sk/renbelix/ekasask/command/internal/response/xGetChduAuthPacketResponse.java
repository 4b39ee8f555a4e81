package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the packet as text exactly as supplied, with no decoding or validation.
 */
public class xGetChduAuthPacketResponse {

	//AuthPacket
	private String data;

	/**
	 * Constructor
	 * @param data
	 */
	private xGetChduAuthPacketResponse(String data){
		this.data = data;
	}
	
	/**
	 * Create a new instance with data.
	 * @param data
	 * @return
	 */
	public static xGetChduAuthPacketResponse getInstance(String data){
		return new xGetChduAuthPacketResponse(data);
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}
	
}
