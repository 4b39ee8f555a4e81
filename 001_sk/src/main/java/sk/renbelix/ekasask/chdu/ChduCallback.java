/*
 * Callbacks that report a transaction ID, connecting and disconnecting, the start and end of
 * transmitting and receiving, and cancellation.
 */
package sk.renbelix.ekasask.chdu;

import sk.renbelix.chdu.parameter.Transaction;

public interface ChduCallback {

	void onTransactionId(Transaction.ID id);

	void onConnect();

	void onDisconnect();

	void onTransmitStart();

	void onTransmitEnd();

	void onReceiveStart();

	void onReceiveEnd();

	void onCancel();

}
