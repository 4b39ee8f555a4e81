package sk.renbelix.ekasask.fm.common;

/**
 * Thrown when the fiscal memory state cannot be stored to or loaded from the database.
 */
public class FmStoreToDbException extends Exception {

	private static final long serialVersionUID = 1L;

	public FmStoreToDbException(String message) {
		super(message);
	}

	public FmStoreToDbException(Throwable cause) {
		super(cause);
	}
}
