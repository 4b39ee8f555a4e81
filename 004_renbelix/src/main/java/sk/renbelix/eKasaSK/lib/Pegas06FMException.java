/*
 * Checked exception that carries an integer error code and an optional wrapped exception. Each
 * shorter constructor chains to the four-argument one, with the message defaulting to "Pegas error
 * " plus the code and the inner exception to null.
 */
package sk.renbelix.eKasaSK.lib;

public class Pegas06FMException extends Exception{
	private static final long serialVersionUID = 1L;
	private int errorCode;
	private Exception innerException = null;
	
	public Pegas06FMException(int errorCode){
		this(errorCode, "Pegas error "+errorCode);
	}
	
	public Pegas06FMException(int errorCode, Exception innerException){
		this(errorCode, "Pegas error "+errorCode, innerException);
	}
	
	public Pegas06FMException(int errorCode, String message){
		this(errorCode, message, null);
	}
	
	public Pegas06FMException(int errorCode, String message, Exception innerException){
		super(message);
		this.errorCode = errorCode;
		this.innerException = innerException;
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	public Exception getInnerException(){
		return innerException;
	}
}
