/*
 * Defines a mutable transaction identifier made of a directory sequence and a transaction
 * sequence, where each 25th transaction moves to the next directory. increment and decrement
 * change both counters together, format writes them as a zero-padded 6-digit plus 8-digit string,
 * parse reads that form back, and compareTo orders by directory first, then by transaction.
 */
package sk.renbelix.ekasask.client;

import sk.renbelix.ekasask.utils.Utility;

public class Transaction {
	
	public static class ID implements Comparable<ID> {
		
		private static final int TRANSACTION_PER_DIR = 25;
		public static final ID ID_0 = new ID(0, 0);
		
		private int dirSeq;
		private int transSeq;
		
		public ID(int dirSeq, int transSeq) {
			this.dirSeq = dirSeq;
			this.transSeq = transSeq;
		}
		
		public ID(String idString) {
			parse(idString);
		}
		
		public void setId(int dirSeq, int transSeq) {
			this.dirSeq = dirSeq;
			this.transSeq = transSeq;
		}
		
		public void setId(ID transactionId) {
			this.dirSeq = transactionId.dirSeq;
			this.transSeq = transactionId.transSeq;
		}
		
		/**
		 * The directory advances on the step that lands on a multiple of 25: transSeq 24 becomes
		 * 25, 25 % 25 == 0, so dirSeq goes from 0 to 1.
		 */
		public void increment() {
			transSeq++;
			if ((transSeq % TRANSACTION_PER_DIR) == 0 && transSeq > 0) {
				dirSeq++;
			}
		}
		
		/**
		 * Checks before subtracting, mirroring increment: at transSeq 25 dirSeq drops by one, then
		 * transSeq becomes 24.
		 */
		public void decrement() {
			if ((transSeq % TRANSACTION_PER_DIR) == 0 && transSeq > 0) {
				dirSeq--;
			}
			transSeq--;
		}
		
		public String format() {
			return String.format("%1$06d%2$08d", dirSeq, transSeq);
		}
		
		/**
		 * An empty string resets to 0/0; otherwise dots are dropped first, so "000001.00000025"
		 * gives dirSeq 1 and transSeq 25.
		 */
		public void parse(String id) {
			if (id.length() == 0) {
				dirSeq = 0;
				transSeq = 0;
			} else {
				id = id.replace(".", "");
				dirSeq = Integer.parseInt(id.substring(0, 6));
				transSeq = Integer.parseInt(id.substring(6));
			}
		}

		@Override
		public int compareTo(ID other) {
			if (dirSeq == other.dirSeq) {
				return Utility.compare(transSeq, other.transSeq);
			} else {
				return Utility.compare(dirSeq, other.dirSeq);
			}
		}
		
	}

}
