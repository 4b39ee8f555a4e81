/*
 * Holds two private static integer fields set to zero and one.
 */
package root.void_;

public final class Constants {
    private static int first = 0;
    private static int second = 1;
}
