package root.const_;

import java.util.ArrayList;
import java.util.List;

/**
 * A node in a doubly linked chain of statuses; setNext and setPrev do not update the opposite
 * link, so the caller must keep both directions consistent.
 */
public final class StatusChain {

	private ReceiptData status;
	private StatusChain prev = null;
	private StatusChain next = null;

	public StatusChain(final ReceiptData tStatus) {
		this.status = tStatus;
	}

	/**
	 * Vráti dáta status objektu
	 *
	 */
	public final ReceiptData getStatus() {
		return this.status;
	}

	/**
	 * Nastaví referenciu na nasledujúci status objekt
	 *
	 * @param tStatusNext
	 */
	public final void setNext(StatusChain tStatusNext) {
		this.next = tStatusNext;
	}

	/**
	 * Vracia referenciu na nasledujúci prvok v status reťazci
	 *
	 */
	public final StatusChain getNext() {
		return this.next;
	}

	/**
	 * Nastaví referenciu na predchádzajúci status objekt
	 *
	 * @param tStatusPrev
	 */
	public final void setPrev(StatusChain tStatusPrev) {
		this.prev = tStatusPrev;
	}

	/**
	 * Vracia referenciu na predchádzajúci status objekt v reťazci
	 *
	 */
	public final StatusChain getPrev() {
		return this.prev;
	}


	/**
	 * Vracia prvý status objekt reťazca
	 *
	 */
	public final StatusChain getFirst() {
		// If the prev links form a cycle, this loop never ends.
		StatusChain temp_lastStatus = this;
		while (temp_lastStatus.prev != null) {
			temp_lastStatus = temp_lastStatus.prev;
		}
		return temp_lastStatus;
	}

	/**
	 * Vracia posledný status objekt reťazca
	 *
	 */
	public final StatusChain getLast() {
		StatusChain temp_lastStatus = this;
		// If the next links form a cycle, this loop never ends.
		while (temp_lastStatus.next != null) {
			temp_lastStatus = temp_lastStatus.next;
		}
		return temp_lastStatus;
	}

	/**
	 * Vracia pole so statusmi všetkých prvkov reťazca od prvého po posledný
	 *
	 */
	public final ReceiptData[] getStatuses() {
		StatusChain lastStatus = this;

		// The loop ends in the second pass at the latest, because getFirst returns a node with no
		// predecessor; the list then goes from the first node to the end of the chain.
		while (true) {
			final StatusChain firstStatus = lastStatus.getFirst();
			if (lastStatus == firstStatus) {
				List<ReceiptData> list = new ArrayList<ReceiptData>();
				for (StatusChain status = firstStatus;
					 status != null;
					 status = status.next) {
					list.add(status.status);
				}
				return list.toArray(new ReceiptData[0]);
			}
			lastStatus = firstStatus;
		}
	}

}
