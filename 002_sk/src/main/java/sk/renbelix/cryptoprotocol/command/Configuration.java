/*
 * Holds two version constants as public static ints: Version 0x00 and SubVersion 0x01.
 */
package sk.renbelix.cryptoprotocol.command;

public class Configuration {
    public static final int Version = 0x00;
    public static final int SubVersion = 0x01;
}
