package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.enumeration.SYNCHRO_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Synchronize data between PPEKK and CHDU device.
 * 
 *
 */
public final class SynchronizeData extends AbstractCommand {

	/**Synchro type. Default: PPEKK2CHDU*/
	private SYNCHRO_TYPE synchroType = SYNCHRO_TYPE.PPEKK2CHDU;
	
	/**
	 * Constructor
	 */
	private SynchronizeData(SYNCHRO_TYPE synchroType){
		// Overwrites the PPEKK2CHDU default, so passing null leaves synchroType null rather than
		// the default.
		this.synchroType = synchroType;
	}
	
	/**
	 * Static factory to create new instance of object and initialize data.  
	 * @param synchroType Synchro type
	 * @return new instance of object
	 */
	public static SynchronizeData getInstance(SYNCHRO_TYPE synchroType){
		return new SynchronizeData(synchroType);
	}	

	/**
	 * Synchro type.
	 * @return the synchroType
	 */
	public final SYNCHRO_TYPE getSynchroType() {
		return synchroType;
	}

	/**
	 * Empty override: running it does nothing.
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		
	}

}
