/*
 * Maps the numeric error codes reported by the CHDU to named Code values, with Unknown as the
 * fallback, and holds the NACK byte value.
 */
package sk.renbelix.chdu.error;

public class ErrorCode {
  /******** ERROR CODES *************************************************************************************************/
  public enum Code {
    NumberOfDownloadMoreThan99(0x20),
    RequestedTransactionNumberIsMoreThanLastFree(0x21),
    CannotWriteIntoMemory(0x22),
    RequestedTransactionDoesNotExists(0x23),
    CreatingDirectoryError(0x24),
    FwVerificationError(0x25),
    ParsingError(0x26),
    Busy(0x29),
    Unknown(-1);

    int id;

    Code(int id) {
      this.id = id;
    }

    /**
     * Does a linear search over all values; a code with no match, such as 0x27, returns Unknown,
     * whose own value is -1.
     */
    public static Code getValue(int code) {
      for (Code c : Code.values()) {
        if (c.getValue() == code) {
          return c;
        }
      }
      return Unknown;
    }

    public int getValue() {
      return id;
    }

    @Override
    public String toString() {
      // Busy renders as Code{id=Busy(0x29)}, and Unknown's -1 prints as 0xffffffff.
      final StringBuilder sb = new StringBuilder("Code{");
      sb.append("id=").append(name()).append("(0x").append(Integer.toHexString(id)).append(")");
      sb.append('}');
      return sb.toString();
    }
  }

  /******** ERROR CODES *************************************************************************************************/
  public static final int NACK = 0x15;
}
