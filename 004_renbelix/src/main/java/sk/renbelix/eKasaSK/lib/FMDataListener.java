/*
 * Receives a read as byte blocks between start and end calls, plus a binary/text flag.
 */
package sk.renbelix.eKasaSK.lib;

public interface FMDataListener {
    public void dataReaded(byte[] block) throws Exception;

    public void setBinary(boolean flag);

    public void readStart() throws Exception;

    public void readEnd() throws Exception;
}
