package root.final_;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for back connections between transaction statuses.
 */
public final class StatusChain
{
	/**
	 * Constructor.
	 *
	 * @param tStatus transaction status
	 */
	public StatusChain(TransactionStatus tStatus)
	{
		next = null;
		prev = null;
		status = tStatus;
	}

	/**
	 * Returns transaction status of object.
	 *
	 * @return transaction status of object
	 */
	public TransactionStatus getStatus()
	{
		return status;
	}

	/**
	 * Sets next transaction status to object.
	 *
	 * @param tStatusNext next transaction status
	 */
	public void setNext(StatusChain tStatusNext)
	{
		next = tStatusNext;
	}

	/**
	 * Returns next transaction status.
	 *
	 * @return next transaction status
	 */
	public StatusChain getNext()
	{
		return next;
	}

	/**
	 * Sets previous transaction status to object.
	 *
	 * @param tStatusPrev previous transaction status
	 */
	public void setPrev(StatusChain tStatusPrev)
	{
		prev = tStatusPrev;
	}

	/**
	 * Returns previous transaction status.
	 *
	 * @return previous transaction status
	 */
	public StatusChain getPrev()
	{
		return prev;
	}

	/**
	 * Returns initial transaction status of chain.
	 *
	 * @return initial transaction status of chain
	 */
	public StatusChain getHead()
	{
		StatusChain head = this;
		while(head.prev != null)
			head = head.prev;

		return head;
	}

	/**
	 * Returns last transaction status of chain.
	 *
	 * @return last transaction status of chain
	 */
	public StatusChain getTail()
	{
		StatusChain tail = this;
		while(tail.next != null)
			tail = tail.next;

		return tail;
	}

	/**
	 * Returns all statuses of chain.
	 *
	 * @return all statuses of chain
	 */
	public TransactionStatus[] getStatuses()
	{
		StatusChain head = this;
		// getHead already walks to the head, so this loop runs at most once.
		while(head != head.getHead())
			head = head.getHead();

		List<TransactionStatus> statuses = new ArrayList();
		StatusChain status;
		// Collects from the head forward, so the result covers the whole chain whichever node is
		// called.
		for(status = head; status != null; status = status.next)
			statuses.add(status.status);

		return statuses.toArray(new TransactionStatus[0]);
	}

	private TransactionStatus status;
	private StatusChain next;
	private StatusChain prev;
}
