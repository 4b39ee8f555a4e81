/*
 * Checked exception that carries an integer code such as the constants below. The one-argument
 * constructor puts the class name and the code into the message, while the two-argument
 * constructor wraps a cause instead.
 */
package sk.renbelix.cryptoprotocol.exception;

public class PhysicalDriverException extends Exception {
    public static final int OPENING_CHANNEL_ERROR = 1;
    public static final int SENDING_FRAME_ERROR = 2;
    public static final int RECEIVING_FRAME_ERROR = 3;
    public static final int TIMEOUT = 4;
    public static final int CHANNEL_DOES_NOT_EXISTS = 5;


    private final int code;

    public PhysicalDriverException(int code) {
        super("Caused by: " + PhysicalDriverException.class.getName() + ": " + code);

        this.code = code;
    }

    public PhysicalDriverException(int code, Throwable t) {
        super(t);

        this.code = code;
    }
}
