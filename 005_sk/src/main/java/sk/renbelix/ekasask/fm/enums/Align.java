/*
 * Declares three alignment options as bare constants, with no fields or lookup methods.
 */
package sk.renbelix.ekasask.fm.enums;

public enum Align {
    center,
    left,
    right;
}
