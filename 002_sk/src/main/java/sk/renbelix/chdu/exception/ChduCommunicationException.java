/*
 * A ChduException subtype whose getCode returns one of the negative communication codes below
 * instead of the base class code.
 */
package sk.renbelix.chdu.exception;

public class ChduCommunicationException extends ChduException {
  /**
   * Communication error codes returned by {@link #getCode()}.
   */
  public static final int UNKNOWN_EXCEPTION = -9999;
  public static final int ERROR_READING_FROM_INPUT_STREAM = -1000;
  public static final int ERROR_SENDING_COMMAND = -1001;
  public static final int ERROR_RECEIVING_RESPONSE = -1002;
  public static final int COMMUNICATION_ERROR = -1003;
  public static final int DATA_TOO_LARGE = -1004;
  public static final int CORRUPTED_RESPONSE = -1005;
  public static final int WRONG_RESPONSE_COMMAND = -1006;
  public static final int WRONG_RESPONSE = -1007;
  public static final int INTERRUPTED = -1008;

  private final int code;

  /**
   * The message comes from ChduException, so code -1001 yields
   * "sk.renbelix.chdu.exception.ChduException error code: -1001".
   */
  public ChduCommunicationException(int code) {
    super(code);
    this.code = code;
  }

  /**
   * The superclass receives CHDU_COMMUNICATION_ERROR while this class keeps the specific code;
   * because getCode is overridden, callers get the specific one.
   */
  public ChduCommunicationException(int code, Throwable throwable) {
    super(CHDU_COMMUNICATION_ERROR, throwable);
    this.code = code;
  }

  @Override
  public int getCode() {
    return code;
  }
}
