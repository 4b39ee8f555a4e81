package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.UnsendedTransactionResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Get info about last unsended transaction.
 * 
 *
 */
public final class GetUnsendedTransaction extends AbstractCommand {
	/**
	 * Null until setResponse is called. The class is final and the constructor private, so
	 * getInstance is the only way to build one.
	 */
	private UnsendedTransactionResponse response = null;

	/**
	 * Constructor
	 */
	private GetUnsendedTransaction(){
		
	}
	
	/**
	 * Static factory to create new instance of object and initialize data.  
	 * @return new instance of object
	 */
	public static GetUnsendedTransaction getInstance(){
		return new GetUnsendedTransaction();
	}	
	
	/**
	 * The response.
	 * @return the response
	 */
	public final UnsendedTransactionResponse getResponse() {
		return response;
	}

	/**
	 * The response.
	 * @param response the response to set
	 */
	public final void setResponse(UnsendedTransactionResponse response) {
		this.response = response;
	}

	/**
	 * Empty override: running it changes nothing and the response stays null.
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		
	}

}
