/*
 * An empty final class that declares no fields or methods.
 */
package sk.renbelix.ekasask.chdu;

public final class ChduUtils
{
}
