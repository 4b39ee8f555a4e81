/*
 * Contract for a connection that is set up by init and connect and then exchanges byte payloads
 * through send and read.
 */
package sk.renbelix.cryptoprotocol;

import java.io.OutputStream;

import sk.renbelix.cryptoprotocol.exception.SocketException;

public interface ISocket {

    public abstract void init() throws SocketException;

    void connect() throws SocketException;

    boolean isConnected();

    void bind() throws SocketException;

    long ping() throws SocketException;

    byte[] read() throws SocketException;

    /**
     * Delivers incoming data into the given stream instead of returning it.
     */
    void read(OutputStream os) throws SocketException;

    void send(byte[] data) throws SocketException;

    void close();

    String getName() throws SocketException;

}
