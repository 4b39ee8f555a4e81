/*
 * Enumerates three drive constants and All, with no extra data.
 */
package sk.renbelix.ekasask.enumeration;

public enum BIN_READ_TYPE {
	DriveC,
	DriveD,
	DriveE,
	All
}
