/*
 * Single shared helper that checks decimal number strings against digit-count limits.
 */
package sk.renbelix.ekasask.fm;

public class Checkers {

    private static Checkers checkers = new Checkers();

    public static Checkers get() { return  checkers; }

    private Checkers() {
    }

    /**
     * Example: "123.45" with limits 3 and 2 passes, while "1234" with lenBefore 3 fails. A string
     * with no dot is judged on its whole part only, because the missing nArr[1] throws and is
     * caught.
     */
    public boolean checkValueFormat(String number, int lenBefore, int lenAfter) {
        String[] nArr = number.split("\\.");

        if (nArr[0].length() > lenBefore) return false;

        try {
            if (nArr[1].length() > lenAfter) return false;
        } catch (Exception e) {
            return true;
        }

        return true;
    }
}
