package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.xGetChduAuthPacketResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * eKasa GetChduAuthPacket command
 * 
 */
public class xGetChduAuthPacket extends AbstractCommand {

	/**
	 * Null until setResponse is called.
	 */
	private xGetChduAuthPacketResponse response;
	
	/**
	 * Constructor
	 */
	private xGetChduAuthPacket(){
		
	}
	
	/**
	 * Static factory to create new instance of object and initialize data.  
	 * @return new instance of object
	 */
	public static xGetChduAuthPacket getInstance(){
		return new xGetChduAuthPacket();
	}	
	
	/**
	 * @param response the response to set
	 */
	public void setResponse(xGetChduAuthPacketResponse response) {
		this.response = response;
	}
	
	/**
	 * @return the response
	 */
	public xGetChduAuthPacketResponse getResponse() {
		return response;
	}

	/**
	 * Empty override: running it does nothing and the response stays null.
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		
	}

}
