/*
 * Raw byte link beneath TransportLayer, which calls init, connect, send and recv on it and
 * forwards getTimeout, close and deinit.
 */
package sk.renbelix.cryptoprotocol.layers;

import sk.renbelix.cryptoprotocol.exception.PhysicalDriverException;

public interface PhysicalDriver
{
    void init() throws PhysicalDriverException;
    void connect() throws PhysicalDriverException;
    void send(byte[] bytes) throws PhysicalDriverException;
    byte[] recv() throws PhysicalDriverException;
    void close();
    int getTimeout();
    void deinit();
}
