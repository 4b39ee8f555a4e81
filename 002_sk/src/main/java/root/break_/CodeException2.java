/*
 * Checked exception with an integer code and hexadecimal constants equal to 1 through 8. The
 * code-only constructor names the class and the code in its message, while the cause constructor
 * passes the cause to Exception.
 */
package root.break_;

public class CodeException2 extends Exception {

    private static int CODE_1 = 0X01;
    private static int CODE_2 = 0X02;
    private static int CODE_3 = 0X03;
    private static int CODE_4 = 0X04;
    private static int CODE_5 = 0X05;
    private static int CODE_6 = 0X06;
    private static int CODE_7 = 0X07;
    private static int CODE_8 = 0X08;

    private int code;

    public CodeException2(int code) {
        super("Caused by: " + CodeException2.class.getName() + ": " + code);

        this.code = code;
    }

    public CodeException2(int code, Throwable t) {
        super(t);

        this.code = code;
    }

    private int getCode() {
        return code;
    }
}
