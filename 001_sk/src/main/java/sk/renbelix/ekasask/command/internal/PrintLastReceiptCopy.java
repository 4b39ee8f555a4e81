package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Print copy of last sended receipt.
 * 
 *
 */
public final class PrintLastReceiptCopy extends AbstractCommand {

	/**
	 * Constructor
	 */
	private PrintLastReceiptCopy(){
		
	}
	
	/**
	 * Static factory to create new instance of object and initialize data.  
	 * @return new instance of object
	 */
	public static PrintLastReceiptCopy getInstance(){
		// Each call returns a new instance. The command carries no fields.
		return new PrintLastReceiptCopy();
	}	
	
	/**
	 * Empty override: running it prints nothing.
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		
	}

}
