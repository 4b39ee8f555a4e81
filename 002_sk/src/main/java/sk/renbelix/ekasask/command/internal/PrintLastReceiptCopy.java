/*
 * Command with no parameters, in a final class, that asks for a copy of the last receipt to be
 * printed.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.for_;

public final class PrintLastReceiptCopy extends AbstractCommand {

	private PrintLastReceiptCopy() {
		super();
	}

	public static PrintLastReceiptCopy getInstance() {
		return new PrintLastReceiptCopy();
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
