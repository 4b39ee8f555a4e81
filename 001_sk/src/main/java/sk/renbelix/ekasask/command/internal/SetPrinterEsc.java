package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.SetPrinterEscResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * eKasa SetPrinterEsc command
 * 
 */
public class SetPrinterEsc extends AbstractCommand {

	/**
	 * Null until setResponse supplies a result.
	 */
	private SetPrinterEscResponse response;
	private byte[] esc;
	private int responseCount;
	
	/**
	 * Constructor
	 */
	private SetPrinterEsc(byte[] esc, int responseCount){
		// The caller's array is kept without a copy, so later changes show through getEsc.
		this.esc = esc;
		// Stored unchecked; zero or a negative value is kept as given.
		this.responseCount = responseCount;
	}
	
	/**
	 * Static factory to create new instance of object and initialize data.
	 * 
	 * @param esc Couple of escape sequences
	 * @param responseCount Count of bytes cash register will return as response
	 * @return new instance of object
	 */
	public static SetPrinterEsc getInstance(byte[] esc, int responseCount){
		return new SetPrinterEsc(esc, responseCount);
	}	
	
	/**
	 * @return the response
	 */
	public SetPrinterEscResponse getResponse() {
		return response;
	}
	
	/**
	 * @param response the response to set
	 */
	public void setResponse(SetPrinterEscResponse response) {
		this.response = response;
	}
	
	public byte[] getEsc() {
		return esc;
	}

	/**
	 * @return the responseCount
	 */
	public int getResponseCount() {
		return responseCount;
	}

	/**
	 * Empty override: running it sends no sequences and the response stays null.
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		
	}

}
