package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Print copy of sended transaction identified by transaction ID.
 * 
 *
 */
public final class PrintTransactionCopy extends AbstractCommand {

	/**
	 * The empty default is overwritten by the constructor, so a null passed to getInstance is
	 * stored as null.
	 */
	private String transactionId = "";
	/**
	 * Constructor
	 */
	private PrintTransactionCopy(String transactionId){
		this.transactionId = transactionId;
	}
	
	/**
	 * Static factory to create new instance of object and initialize data.  
	 * @return new instance of object
	 */
	public static PrintTransactionCopy getInstance(String transactionId){
		return new PrintTransactionCopy(transactionId);
	}	
	
	/**
	 * The transaction ID.
	 * @return the transactionId
	 */
	public final String getTransactionId() {
		return transactionId;
	}

	/**
	 * Empty override: running it prints nothing and the transaction ID is never checked.
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		
	}

}
