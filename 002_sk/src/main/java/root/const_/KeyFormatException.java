/*
 * Checked exception with no fields or message, thrown by PemKeys when PEM input is not a usable
 * key.
 */
package root.const_;

public final class KeyFormatException extends Exception
{

}
