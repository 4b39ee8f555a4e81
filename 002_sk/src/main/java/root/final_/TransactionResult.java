package root.final_;

import sk.renbelix.ekasask.utils.Utility;

/**
 * Class for transaction result data.
 */
public final class TransactionResult
{
	/**
	 * Constructor.
	 *
	 * @param quick whether send in quick mode
	 * @param transactionId transaction ID
	 * @param status transaction status
	 * @param retryTransactionId transaction ID of related retry transaction
	 * @param type request type
	 * @param pcd PCD number
	 * @param transactionStatus status of transaction
	 */
	public TransactionResult(boolean quick, String transactionId, int status, String retryTransactionId,
							 char type, String pcd, TransactionStatus transactionStatus)
	{
		this.quick = quick;
		// The raw ID string is wrapped once here; the getter returns the wrapper, not the string.
		this.transactionId = new root.case_.SignedZipReader.TransactionId(transactionId);
		this.status = status;
		this.retryTransactionId = retryTransactionId;
		this.transactionStatus = transactionStatus;
		this.type = type;
		this.pcd = pcd;
	}

	/**
	 * Returns transaction identification.
	 *
	 * @return transaction identification
	 */
	public root.case_.SignedZipReader.TransactionId getTransactionId()
	{
		return transactionId;
	}

	/**
	 * Sets transaction identification to object.
	 *
	 * @param transactionId transaction identification
	 */
	private void setTransactionId(root.case_.SignedZipReader.TransactionId transactionId)
	{
		this.transactionId = transactionId;
	}

	/**
	 * Returns transaction ID of related retry transaction.
	 *
	 * @return transaction ID of related retry transaction
	 */
	public String getRetryTransactionId()
	{
		return retryTransactionId;
	}

	/**
	 * Sets transaction ID of related retry transaction to object.
	 *
	 * @param retryTransactionId transaction ID of related retry transaction
	 */
	private void setRetryTransactionId(String retryTransactionId)
	{
		this.retryTransactionId = retryTransactionId;
	}

	/**
	 * Returns transaction status.
	 *
	 * @return transaction status
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * Sets transaction status to object.
	 *
	 * @param status transaction status
	 */
	private void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Returns status of transaction.
	 *
	 * @return status of transaction
	 */
	public TransactionStatus getTransactionStatus()
	{
		return transactionStatus;
	}

	/**
	 * Sets status of transaction to object.
	 *
	 * @param transactionStatus status of transaction
	 */
	private void setTransactionStatus(TransactionStatus transactionStatus)
	{
		this.transactionStatus = transactionStatus;
	}

	/**
	 * Returns type of request
	 *
	 * @return type of request
	 */
	public char getType()
	{
		return type;
	}

	/**
	 * Returns PCD number
	 *
	 * @return PCD number
	 */
	public String getPcd()
	{
		return pcd;
	}

	/**
	 * Returns whether send in quick mode.
	 *
	 * @return whether send in quick mode
	 */
	public boolean isQuick()
	{
		return quick;
	}

	/**
	 * Compares objects and if theirs data have same values, returns true, else false.
	 *
	 * @param obj object for compare data
	 * @return whether objects have same values
	 */
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		TransactionResult other = (TransactionResult) obj;
		if(Utility.equals(transactionId, other.transactionId) &&
				Utility.equals(quick, other.quick) && Utility.equals(status, other.status) &&
				Utility.equals(pcd, other.pcd) && Utility.equals(type, other.type) &&
				Utility.equals(retryTransactionId, other.retryTransactionId) &&
				Utility.equals(transactionStatus, other.transactionStatus))
			return true;
		else
			return false;
	}

	public boolean quick;
	root.case_.SignedZipReader.TransactionId transactionId;
	String retryTransactionId;
	char type;
	String pcd;
	int status;
	TransactionStatus transactionStatus;
}
