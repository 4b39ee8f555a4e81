/*
 * Models CHDU transaction identifiers and types. ID holds a directory sequence and a transaction
 * sequence, moves the directory every 25 transactions, formats both as a 14-digit string for
 * command frames, and reports each step to an optional IDListener. Type turns a type name into a
 * string whose first character is the type byte.
 */
package sk.renbelix.chdu.parameter;

import sk.renbelix.ekasask.utils.Utility;

public class Transaction {

  public static class ID implements Comparable<ID> {
    private static final int TRANSACTION_PER_DIR = 25;

    public static final ID ID_0 = new ID(0, 0);

    private int dirSeq;
    private int transSeq;
    private IDListener listener;

    public ID(int dirSequenceNumber, int transactionSequenceNumber, IDListener listener) {
      this.dirSeq = dirSequenceNumber;
      this.transSeq = transactionSequenceNumber;
      this.listener = listener;
    }

    public ID(int dirSequenceNumber, int transactionSequenceNumber) {
      this(dirSequenceNumber, transactionSequenceNumber, null);
    }

    public ID(String id) {
      parse(id);
    }

    public void setId(int dirSequenceNumber, int transactionSequenceNumber) {
      this.dirSeq = dirSequenceNumber;
      this.transSeq = transactionSequenceNumber;
    }

    public void setId(ID transactionId) {
      this.dirSeq = transactionId.dirSeq;
      this.transSeq = transactionId.transSeq;
    }

    /**
     * After the increment, a positive multiple of 25 also advances the directory: dirSeq 0,
     * transSeq 24 becomes 1, 25. The listener, if set, receives the old and new values.
     */
    public void increment() {
      int oldTransSeq, oldDirSeq;

      oldTransSeq = transSeq;
      oldDirSeq = dirSeq;
      transSeq++;
      if (transSeq % TRANSACTION_PER_DIR == 0 && transSeq > 0) {
        dirSeq++;
      }
      if (listener != null) {
        listener.onChduTransactionIdChanged(this, oldDirSeq, dirSeq, oldTransSeq, transSeq, format());
      }
    }

    /**
     * Checks for a multiple of 25 before stepping back, so dirSeq 1, transSeq 25 becomes 0, 24. At
     * transSeq 0 the directory stays the same and transSeq becomes -1.
     */
    public void decrement() {
      int oldTransSeq, oldDirSeq;

      oldTransSeq = transSeq;
      oldDirSeq = dirSeq;
      if (transSeq % TRANSACTION_PER_DIR == 0 && transSeq > 0) {
        dirSeq--;
      }
      transSeq--;

      if (listener != null) {
        listener.onChduTransactionIdChanged(this, oldDirSeq, dirSeq, oldTransSeq, transSeq, format());
      }
    }

    public String format() {
      return String.format("%1$06d%2$08d", dirSeq, transSeq);
    }

    /**
     * Removes dots, then reads the first six characters as the directory and the rest as the
     * transaction: "000001.00000025" gives 1 and 25. An empty string resets both to 0.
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
    public int compareTo(ID id) {
      if (dirSeq == id.dirSeq) {
        return Utility.compare(transSeq, id.transSeq);
      }
      return Utility.compare(dirSeq, id.dirSeq);
    }
  }

  public interface IDListener {
    void onChduTransactionIdChanged(Object source, int oldDirSeq, int newDirSeq, int oldTransSeq, int newTransSeq, String formatted);
  }

  public static class Type {
    private String type;

    public Type(String type) {
      if (type == null || type.length() == 0) {
        throw new RuntimeException("Transaction type cannot be null or zero length");
      }
      // Known names get a one-character prefix that becomes the type byte, so "LPT" is stored as
      // "0LPT". Other names keep their own first character.
      if (type.equals("LPT")) {
        this.type = "0";
      } else if (type.equals("SFS_RESPONSE")) {
        this.type = "R";
      } else if (type.equals("SFS_REQUEST")) {
        this.type = "D";
      } else if (type.equals("SFS_STATUS")) {
        this.type = "S";
      } else {
        this.type = "";
      }
      this.type = this.type.concat(type);
    }

    public byte getType() {
      return (byte) type.charAt(0);
    }

    public String getString() {
      return type;
    }
  }
}
