/*
 * Checked exception with an integer code from the constants below, readable through getCode. Its
 * simple name matches java.net.SocketException, so a file that uses both needs a qualified name.
 */
package sk.renbelix.cryptoprotocol.exception;

public class SocketException extends Exception {

    private int code;

    public static final int UNINITIALIZED = 1;
    public static final int SOCKET_IS_CLOSED = 2;
    public static final int ERROR_CONNECTING = 3;
    public static final int UNSUPPORTED_SERVER = 4;
    public static final int ERROR_SENDING_DATA = 5;
    public static final int ERROR_RECEIVING_DATA = 6;
    public static final int ERROR_KEEP_ALIVE = 7;
    public static final int INITIALIZATION_ERROR = 8;

    /**
     * The message reads "Caused by: ", then the class name, then the code in decimal.
     */
    public SocketException(int code) {
        super("Caused by: " + SocketException.class.getName() + ": " + code);

        this.code = code;
    }

    public SocketException(int code, Throwable t) {
        super(t);

        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
