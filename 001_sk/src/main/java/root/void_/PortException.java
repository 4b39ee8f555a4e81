package root.void_;

public class PortException extends Exception {

    private final static int CODE_1 = 1;// Unable to open port
    private final static int CODE_2 = 2;// Sending frame fail
    private final static int CODE_3 = 3;// Receiving frame fail
    private final static int CODE_4 = 4;// Receiving timeout
    private final static int CODE_5 = 5;// No serial port choosen

    private final int code;

    /**
     * The message carries only the numeric code, for example "Caused by: root.void_.PortException:
     * 4".
     */
    public PortException(final int code) {
        super("Caused by: " + PortException.class.getName() + ": " + code);
        this.code = code;
    }

    /**
     * The message comes from the cause; the code is kept only in the field.
     */
    public PortException(final int code, final Throwable t) {
        super(t);
        this.code = code;
    }
}
