package sk.renbelix.ekasask.command.internal.response;

/**
 * The array is kept without a copy in both directions, so changes by either side are shared.
 */
public class GetChduDataPacketVersionResponse {

	//DataPacket version
	private byte[] data;

	/**
	 * Constructor
	 * @param data
	 */
	private GetChduDataPacketVersionResponse(byte[] data){
		this.data = data;
	}
	
	/**
	 * Create a new instance with data.
	 * @param data
	 * @return
	 */
	public static GetChduDataPacketVersionResponse getInstance(byte[] data){
		return new GetChduDataPacketVersionResponse(data);
	}

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}
	
}
