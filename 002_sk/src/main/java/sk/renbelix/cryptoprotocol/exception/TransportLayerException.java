/*
 * Checked exception that carries an integer code, such as the constants below. The one-argument
 * constructor puts the class name and the code into the message, while the two-argument
 * constructor keeps a cause and takes its message from it.
 */
package sk.renbelix.cryptoprotocol.exception;

public class TransportLayerException extends Exception {

    public static final int CONNECTING_ERROR = 1;
    public static final int SENDING_FRAME_ERROR = 2;
    public static final int RECEIVING_FRAME_ERROR = 3;
    public static final int TIMEOUT = 4;
    public static final int EOT_RECEIVED = 5;
    public static final int UNEXPECTED_FRAME = 6;
    public static final int EMPTY_FRAME = 7;
    public static final int SENDING_STATUS_BYTE_ERROR = 8;

    private final int code;

    public TransportLayerException(int code) {
        super("Caused by: " + TransportLayerException.class.getName() + ": " + code);

        this.code = code;
    }

    public TransportLayerException(int code, Throwable t) {
        super(t);

        this.code = code;
    }
}
