/*
 * Checked exception storing a final integer code, with constants 1 to 20 plus 99. Its two
 * constructors differ only in how the message is built.
 */
package root.break_;

public class CodeException3 extends Exception {

    private static int CODE_99 = 99;

    private static int CODE_1 = 1;
    private static int CODE_2 = 2;
    private static int CODE_3 = 3;
    private static int CODE_4 = 4;
    private static int CODE_5 = 5;
    private static int CODE_6 = 6;
    private static int CODE_7 = 7;
    private static int CODE_8 = 8;
    private static int CODE_9 = 9;
    private static int CODE_10 = 10;
    private static int CODE_11 = 11;
    private static int CODE_12 = 12;
    private static int CODE_13 = 13;
    private static int CODE_14 = 14;
    private static int CODE_15 = 15;
    private static int CODE_16 = 16;
    private static int CODE_17 = 17;
    private static int CODE_18 = 18;
    private static int CODE_19 = 19;
    private static int CODE_20 = 20;


    private final int code;

    public CodeException3(int code) {
        // For code 7 the message reads "Caused by: root.break_.CodeException3: 7". The cause
        // constructor instead lets Exception take its message from the cause.
        super("Caused by: " + CodeException3.class.getName() + ": " + code);

        this.code = code;
    }

    public CodeException3(int code, Throwable t) {
        super(t);

        this.code = code;
    }
}
