/*
 * Checked exception that carries an integer error code, which callers read back through getCode.
 */
package root.byte_;

public class ErrorCodeException extends Exception
{
	private static int CODE_1 = 1;
	private static int CODE_2 = 2;
	private static int CODE_3 = 3;
	private static int CODE_4 = 4;
	private static int CODE_5 = 5;
	private static int CODE_6 = 6;
	private static int CODE_7 = 7;

	private final int code;

	public ErrorCodeException(int code)
	{
		super(ErrorCodeException.class.getName() + " error code: " + code);
		this.code = code;
	}

	/**
	 * With a cause, the message comes from the cause rather than from the code.
	 */
	public ErrorCodeException(int code, Throwable t)
	{
		super(t);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
