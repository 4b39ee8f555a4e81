package sk.renbelix.ekasask.chdu;

import sk.renbelix.chdu.parameter.Transaction;

/**
 * Listener hooks for the stages of one transaction; only onTransactionId carries data.
 */
public interface ChduCallback {

	void onTransactionId(Transaction.ID id);

	void onRequest();

	void onResponse();

	void onStatus();

	void onError();

	void onRetry();

	void onComplete();

	void onCancel();

}
