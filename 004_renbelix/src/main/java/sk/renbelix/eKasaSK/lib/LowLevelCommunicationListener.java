/*
 * Notified as blocks are read and written at low level.
 */
package sk.renbelix.eKasaSK.lib;

public interface LowLevelCommunicationListener {

    public void nextBlockReaded();

    public void nextBlockWrited();
}
