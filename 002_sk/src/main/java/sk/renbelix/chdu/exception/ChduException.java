/*
 * A checked exception carrying an integer error code. The small positive constants are the general
 * codes, and subclasses may override getCode.
 */
package sk.renbelix.chdu.exception;

public class ChduException extends Exception {

  public static final int NOT_IMPLEMENTED = 0x01;
  public static final int ERROR_CONNECTING_TO_CHDU = 0x02;
  public static final int IO_ERROR = 0x03;
  public static final int CHDU_COMMUNICATION_ERROR = 0x04;
  public static final int ERROR_CREATING_CHDU = 0x05;
  public static final int ERROR_UNSUPPORTED_CHDU = 0x06;
  public static final int WRONG_CONFIGURATION = 0x07;

  private final int code;

  /**
   * The message embeds the code; IO_ERROR gives "sk.renbelix.chdu.exception.ChduException error
   * code: 3".
   */
  public ChduException(int code) {
    super(ChduException.class.getName() + " error code: " + code);
    this.code = code;
  }

  /**
   * Here the message is taken from the cause.
   */
  public ChduException(int code, Throwable throwable) {
    super(throwable);
    this.code = code;
  }

  /**
   * Returns the error code.
   *
   * @return the error code associated with this exception
   */
  public int getCode() {
    return code;
  }
}
