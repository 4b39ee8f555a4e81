/*
 * Checked exception that carries only a byte code, set once in the constructor and read back
 * through its getter; it has no message.
 */
package sk.renbelix.ekasask.fm.exception;

public class FmException extends Exception{

	private static final long serialVersionUID = 6954704990165580310L;
	private byte exceptionCode;
	
	public FmException(byte exceptionCode)
	{
		super();
		this.exceptionCode=exceptionCode;
	}
	
	public byte getExceptionCode()
	{
		return exceptionCode;
	}
}
