/*
 * Command with no parameters, in a final class, whose answer slot holds an
 * UnsendedTransactionResponse. It starts as null and is filled only through setResponse.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.UnsendedTransactionResponse;
import sk.renbelix.ekasask.for_;

public final class GetUnsendedTransaction extends AbstractCommand {

	private UnsendedTransactionResponse response = null;

	private GetUnsendedTransaction() {
		super();
	}

	public static GetUnsendedTransaction getInstance() {
		return new GetUnsendedTransaction();
	}

	public final UnsendedTransactionResponse getResponse() {
		return this.response;
	}

	public final void setResponse(UnsendedTransactionResponse response) {
		this.response = response;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
