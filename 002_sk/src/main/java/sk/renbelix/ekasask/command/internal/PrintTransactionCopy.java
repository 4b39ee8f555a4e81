/*
 * Command asking for a copy of the transaction with the given id to be printed.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.for_;

public final class PrintTransactionCopy extends AbstractCommand {

	/**
	 * The constructor always overwrites this "" default, so passing null leaves null here.
	 */
	private String transactionId = "";

	private PrintTransactionCopy(String transactionId) {
		super();
		this.transactionId = transactionId;
	}

	public static PrintTransactionCopy getInstance(String transactionId) {
		return new PrintTransactionCopy(transactionId);
	}

	public final String getTransactionId() {
		return this.transactionId;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
