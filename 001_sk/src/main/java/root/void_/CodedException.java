/*
 * Carries an integer code alongside a checked exception. The code-only constructor builds the
 * message from the fully qualified class name and the code, so code 7 yields "Caused by:
 * root.void_.CodedException: 7". The cause constructor instead takes its message from
 * Exception(Throwable), which uses the cause's toString.
 */
package root.void_;

public class CodedException extends Exception {

    private final static int CODE_99 = 99;
    private final static int CODE_1 = 1;
    private final static int CODE_2 = 2;
    private final static int CODE_3 = 3;
    private final static int CODE_4 = 4;
    private final static int CODE_5 = 5;
    private final static int CODE_6 = 6;
    private final static int CODE_7 = 7;
    private final static int CODE_8 = 8;
    private final static int CODE_9 = 9;
    private final static int CODE_10 = 10;
    private final static int CODE_11 = 11;
    private final static int CODE_12 = 12;
    private final static int CODE_13 = 13;
    private final static int CODE_14 = 14;
    private final static int CODE_15 = 15;
    private final static int CODE_16 = 16;
    private final static int CODE_17 = 17;
    private final static int CODE_18 = 18;
    private final static int CODE_19 = 19;
    private final static int CODE_20 = 20;
    private final int code;

    public CodedException(final int code) {
        super("Caused by: " + CodedException.class.getName() + ": " + code);
        this.code = code;
    }

    public CodedException(final int code, final Throwable t) {
        super(t);
        this.code = code;
    }
}
