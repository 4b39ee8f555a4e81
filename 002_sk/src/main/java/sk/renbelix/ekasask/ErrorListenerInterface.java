/*
 * Callback for reported errors, given either as an exception or as an HTTP error message.
 */
package sk.renbelix.ekasask;

public interface ErrorListenerInterface {
	void errorException(Exception exception);
	void httpErrorListener(String message);
}
