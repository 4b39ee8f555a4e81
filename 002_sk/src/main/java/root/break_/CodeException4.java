/*
 * Checked exception storing a final integer code, with constants 1 to 8. It is built either from a
 * code alone, giving a message with the class name and code, or from a code and a cause.
 */
package root.break_;

public class CodeException4 extends Exception {

    private static int CODE_1 = 1;
    private static int CODE_2 = 2;
    private static int CODE_3 = 3;
    private static int CODE_4 = 4;
    private static int CODE_5 = 5;
    private static int CODE_6 = 6;
    private static int CODE_7 = 7;
    private static int CODE_8 = 8;


    private final int code;

    public CodeException4(int code) {
        super("Caused by: " + CodeException4.class.getName() + ": " + code);

        this.code = code;
    }

    public CodeException4(int code, Throwable t) {
        super(t);

        this.code = code;
    }
}
