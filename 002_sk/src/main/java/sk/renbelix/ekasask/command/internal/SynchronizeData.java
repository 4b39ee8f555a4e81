/*
 * Command asking for data synchronisation in the direction given by a SYNCHRO_TYPE.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.enumeration.SYNCHRO_TYPE;
import sk.renbelix.ekasask.for_;

public final class SynchronizeData extends AbstractCommand {

	/**
	 * The constructor always replaces this default, so getSynchroType returns exactly what was
	 * passed to getInstance, including null.
	 */
	private SYNCHRO_TYPE synchroType = SYNCHRO_TYPE.PPEKK2CHDU;

	private SynchronizeData(SYNCHRO_TYPE synchroType) {
		super();
		this.synchroType = synchroType;
	}

	public static SynchronizeData getInstance(SYNCHRO_TYPE synchroType) {
		return new SynchronizeData(synchroType);
	}

	public final SYNCHRO_TYPE getSynchroType() {
		return this.synchroType;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
