/*
 * Checked exception holding an integer code. With only a code, the message names the class and
 * that code. With a cause, the message comes from the cause.
 */
package root.void_;

public class ReadException extends Exception {
    private final static int CODE_1 = 1;
    private final static int CODE_2 = 2;
    private final static int CODE_3 = 3;
    private final static int CODE_4 = 4;
    private final static int CODE_5 = 5;
    private final static int CODE_6 = 6;
    private final static int CODE_7 = 7;
    private final static int CODE_8 = 8;

    private final int code;

    public ReadException(final int code) {
        super("Caused by: " + ReadException.class.getName() + ": " + code);
        this.code = code;
    }

    public ReadException(final int code, final Throwable t) {
        super(t);
        this.code = code;
    }
}
