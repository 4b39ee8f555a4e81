/*
 * Read-only summary of resend progress: a status, a count and two lists of transaction
 * identifiers, fixed through getInstance.
 */
package sk.renbelix.ekasask.command.internal.response;

import java.util.List;

import sk.renbelix.ekasask.enumeration.RESEND_STATUS;

public class UnsendedTransactionResponse {
	/**
	 * The -1 count and WAITING status defaults are always overwritten, because the only
	 * constructor assigns every field from its arguments.
	 */
	private int unsendedTransactionCount = -1;
	private RESEND_STATUS resendStatus = RESEND_STATUS.WAITING;
	private List<String> timeoutedTransaction;
	private List<String> erroredTransaction;
	
	private UnsendedTransactionResponse(RESEND_STATUS resendStatus, int unsendedTransactionCount, List<String> timeoutedTransaction, List<String> erroredTransaction) {
		this.resendStatus = resendStatus;
		this.unsendedTransactionCount = unsendedTransactionCount;
		this.timeoutedTransaction = timeoutedTransaction;
		this.erroredTransaction = erroredTransaction;
	}
	
	/**
	 * Nothing ties unsendedTransactionCount to the list sizes, so a count of 3 with two empty
	 * lists is stored as given; the lists are kept by reference and may be null.
	 */
	public static UnsendedTransactionResponse getInstance(RESEND_STATUS resendStatus, int unsendedTransactionCount, List<String> timeoutedTransaction, List<String> erroredTransaction) {
		return new UnsendedTransactionResponse( resendStatus,  unsendedTransactionCount, timeoutedTransaction, erroredTransaction);
	}
	
	public int getUnsendedTransactionCount() {
		return unsendedTransactionCount;
	}

	
	public RESEND_STATUS getResendStatus() {
		return resendStatus;
	}

	
	public List<String> getTimeoutedTransaction() {
		return timeoutedTransaction;
	}

	public List<String> getErroredTransaction() {
		return erroredTransaction;
	}
}
