/*
 * ErrorCodeException for reader transfers; the negative codes that DataTransfer throws are named
 * here.
 */
package root.byte_;

public final class ReaderException extends ErrorCodeException
{
	private static int UNKNOWN_ERROR = -9999;
	private static int LENGTH_MISMATCH = -1000;

	private static int SEND_FAILED = -1001;
	private static int NO_RESPONSE = -1002;
	private static int RESPONSE_INVALID = -1003;
	private static int SHORT_READ = -1004;
	private static int BAD_START = -1005;
	private static int BAD_HEADER = -1006;
	private static int BAD_LENGTH = -1007;
	private static int ABORTED = -1008;

	/**
	 * Keeps its own copy of the code because the cause constructor hands the superclass 4. getCode
	 * is final and returns this field, so callers see the code they passed in.
	 */
	private final int code;

	public ReaderException(int code)
	{
		super(code);
		this.code = code;
	}

	public ReaderException(int code, Throwable t)
	{
		super(4, t);
		this.code = code;
	}

	@Override
	public final int getCode()
	{
		return code;
	}
}
