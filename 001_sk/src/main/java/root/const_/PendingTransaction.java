package root.const_;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.ekasask.utils.Utility;

/**
 * State of one pending transaction: its ID, retry ID, document type, PCD, status and the latest
 * ReceiptData received for it.
 */
public final class PendingTransaction {
	public boolean quick;
	Transaction.ID transactionId;
	String retryTransactionId;
	char type;
	String pcd;
	int status;
	ReceiptData transactionStatus;

	/**
	 * The raw transactionId string is wrapped into a Transaction.ID here, so the getter never
	 * returns the string as it was given.
	 */
	public PendingTransaction(boolean quick, String transactionId, int status, String retryTransactionId, char type, String pcd, ReceiptData transactionStatus) {
		this.quick = quick;
		this.transactionId = new Transaction.ID(transactionId);
		this.status = status;
		this.retryTransactionId = retryTransactionId;
		this.transactionStatus = transactionStatus;
		this.type = type;
		this.pcd = pcd;
	}

	/**
	 * Získanie identifikátora aktuálnej transakcie
	 *
	 * @return identifikátor aktuálnej transakcie
	 */
	public final Transaction.ID getTransactionId() {
		return this.transactionId;
	}

	/**
	 * Private setters are never called from the shown code, so after construction only the public
	 * field quick can change.
	 */
	private void setTransactionId(Transaction.ID temp_transactionId) {
		this.transactionId = temp_transactionId;
	}

	/**
	 * Získanie identifikátora vykonávaného opakovania
	 *
	 * @return identifikátor vykonávaného opakovania
	 */
	public final String getRetryTransactionId() {
		return this.retryTransactionId;
	}

	private void setRetryTransactionId(String temp_retryTransactionId) {
		this.retryTransactionId = temp_retryTransactionId;
	}

	/**
	 * Získanie stavu transakcie
	 *
	 * @return stav transakcie
	 */
	public final int getStatus() {
		return this.status;
	}

	private void setStatus(int temp_status) {
		this.status = temp_status;
	}

	/**
	 * Získanie aktuálneho objektu, ktorý obsahuje dáta
	 *
	 * @return aktuálny objekt, ktorý obsahuje dáta
	 */
	public final ReceiptData getTransactionStatus() {
		return this.transactionStatus;
	}

	private void setTransactionStatus(ReceiptData temp_transactionStatus) {
		this.transactionStatus = temp_transactionStatus;
	}

	/**
	 * Získanie typu dokladu
	 *
	 * @return - typ aktuálne vytváraného dokladu
	 */
	public final char getType() {
		return this.type;
	}

	/**
	 * Získanie PCD
	 *
	 * @return - PCD
	 */
	public final String getPcd() {

		return this.pcd;
	}

	/**
	 * The quick field is public, so this getter and direct field access can both be used and both
	 * see the same value.
	 */
	public final boolean isQuick() {
		return quick;
	}


	/**
	 * Overenie identickosti datovej casti dvoch objektov
	 *
	 * @param obj doplnujuci objekt typu {@link PendingTransaction}
	 * @return true alebo false na zaklade obsahu datovych clenov
	 */
	@Override
	public final boolean equals(Object obj) {
		// Every field, including quick and the nested ReceiptData, takes part in the comparison;
		// two transactions with the same ID but different statuses are not equal.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The getClass check is exact, but the final class means no subclass can reach it anyway.
		if (getClass() != obj.getClass()) {
			return false;
		}
		PendingTransaction temp_pendingTransaction = (PendingTransaction) obj;
		// There is no matching hashCode override, so equal instances may hash differently in
		// hash-based collections.
		return Utility.equals(this.transactionId, temp_pendingTransaction.transactionId) && Utility.equals(this.quick, temp_pendingTransaction.quick) && Utility.equals(this.status, temp_pendingTransaction.status) && Utility.equals(this.pcd, temp_pendingTransaction.pcd) && Utility.equals(this.type, temp_pendingTransaction.type) && Utility.equals(this.retryTransactionId, temp_pendingTransaction.retryTransactionId) && Utility.equals(this.transactionStatus, temp_pendingTransaction.transactionStatus);
	}
}
