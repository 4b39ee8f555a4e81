/*
 * Checked exception carrying a fixed integer code. The code-only constructor builds its message
 * from the class name and the code, while the other constructor wraps a cause.
 */
package root.break_;

public class CodeException1 extends Exception {

    private static int CODE_1 = 1;
    private static int CODE_2 = 2;
    private static int CODE_3 = 3;
    private static int CODE_4 = 4;
    private static int CODE_5 = 5;


    private final int code;

    public CodeException1(int code) {
        super("Caused by: " + CodeException1.class.getName() + ": " + code);

        this.code = code;
    }

    public CodeException1(int code, Throwable t) {
        super(t);

        this.code = code;
    }
}
