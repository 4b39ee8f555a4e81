/*
 * Names the two code pages, CP1250 and CP852, as enum constants.
 */
package sk.renbelix.eKasaSK.lib;

public enum Charset {
	
	CP1250,
	CP852;

    private Charset() {
    }

}
