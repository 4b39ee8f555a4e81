/*
 * Checked exception tagged with an integer code. The code-only constructor writes the fully
 * qualified class name and the code into the message. The cause constructor takes its message from
 * the cause instead.
 */
package root.void_;

public class FrameException extends Exception {
    private final static int CODE_1 = 1;
    private final static int CODE_2 = 2;
    private final static int CODE_3 = 3;
    private final static int CODE_4 = 4;
    private final static int CODE_5 = 5;
    private final static int CODE_6 = 6;
    private final static int CODE_7 = 7;
    private final static int CODE_8 = 8;
    private int code;

    public FrameException(int code) {
        super("Caused by: " + FrameException.class.getName() + ": " + code);
        this.code = code;
    }

    public FrameException(int code, Throwable t) {
        super(t);
        this.code = code;
    }

    private int getCode() {return code;}

}
