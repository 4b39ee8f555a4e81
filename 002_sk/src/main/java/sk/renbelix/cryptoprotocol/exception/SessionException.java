/*
 * Checked exception for session failures that carries an integer code, such as one of the
 * constants below. The one-argument constructor builds the message from the class name and the
 * decimal code, so new SessionException(0x05) has the message "Caused by:
 * sk.renbelix.cryptoprotocol.exception.SessionException: 5". The two-argument constructor passes
 * the cause to Exception, which takes its message from the cause.
 */
package sk.renbelix.cryptoprotocol.exception;

public class SessionException extends Exception {
    /**
     * Unlike the others, this code is written in decimal: 99, which is 0x63.
     */
    public static final int UNKNOWN_ERROR = 99;
    public static final int CONNECTING_ERROR = 0x01;
    public static final int CREATING_SHARED_SECRET_ERROR = 0x02;
    public static final int TRANSMITTING_SHARED_SECRET_ERROR = 0x03;
    public static final int ERROR_PARSING_SHARED_SECRET = 0x04;
    public static final int ERROR_CREATING_SECURED_SESSION = 0x05;
    public static final int UNSUPPORTED_SERVER_ERROR = 0x06;
    public static final int ERROR_PARSING_RESPONSE = 0x07;
    public static final int TRANSPORT_LAYER_ERROR = 0x08;
    public static final int ERROR_CRYPTOGRAPHY_INITIALIZATION = 0x09;
    public static final int ERROR_CRYPTOGRAPHY_KEY_INITIALIZATION = 0x0a;
    public static final int CREATING_COMMAND_ERROR = 0x0b;
    public static final int ERROR_PARSING_KEY = 0x0c;
    public static final int UNEXPECTED_COMMAND = 0x0d;
    public static final int ERROR_CRYPTOGRAPHY_ERROR = 0x0e;
    public static final int IO_ERROR = 0x0f;
    public static final int SESSION_FORCED_CLOSED = 0x10;
    public static final int DECRYPTING_ERROR = 0x11;
    public static final int SIGNATURE_DOES_NOT_MATCH = 0x12;
    public static final int KEEPALIVE_ERROR = 0x13;
    public static final int NOT_CONNECTED = 0x14;

    private final int code;

    public SessionException(int code) {
        super("Caused by: " + SessionException.class.getName() + ": " + code);

        this.code = code;
    }

    public SessionException(int code, Throwable t) {
        super(t);

        this.code = code;
    }
}
