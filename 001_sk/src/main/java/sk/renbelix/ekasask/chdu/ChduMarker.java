/*
 * An empty final class with no fields or methods, so it can serve only as a type.
 */
package sk.renbelix.ekasask.chdu;

public final class ChduMarker {

}
