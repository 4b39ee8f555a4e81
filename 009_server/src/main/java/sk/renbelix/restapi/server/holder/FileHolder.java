/*
 * Declares an empty class that holds no fields, methods or state.
 */
package sk.renbelix.restapi.server.holder;

public class FileHolder {
}
