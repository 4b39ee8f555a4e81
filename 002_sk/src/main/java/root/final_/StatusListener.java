/*
 * Callback handed a TransactionStatus, which may throw EKasaException.
 */
package root.final_;

import sk.renbelix.ekasask.EKasaException;

public interface StatusListener
{

	public abstract void onStatus(TransactionStatus transactionstatus)
		throws EKasaException;
}
