/*
 * Adapts a SessionLayer to the ISocket contract by forwarding each call to it and turning any
 * SessionException into a SocketException that carries a reason code. Callers must call init
 * before connect, ping, read or send, because those throw UNINITIALIZED otherwise. On every
 * session failure the session layer is closed before the exception is rethrown, so after an error
 * the socket must be set up again.
 */
package sk.renbelix.cryptoprotocol;

import java.io.OutputStream;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.cryptoprotocol.exception.SessionException;
import sk.renbelix.cryptoprotocol.exception.SocketException;
import sk.renbelix.cryptoprotocol.layers.SessionLayer;

public class Socket implements ISocket {
    private final Logger logger;

    // Class instances
    private SessionLayer sessionLayer;

    /**
     * Set by init, and checked before every connect, ping, read and send.
     */
    private boolean initialized;

    public Socket(SessionLayer sessionLayer) {
        this.logger = LoggerManager.getLogger(Socket.class.getName());
        this.sessionLayer = sessionLayer;
        this.initialized = false;
    }

    @Override
    public void init() throws SocketException {
        try {
            this.initialized = true;
            sessionLayer.init();
        } catch (SessionException ex) {
            // Releases the session layer when its initialisation fails.
            sessionLayer.close();
            throw new SocketException(SocketException.INITIALIZATION_ERROR);
        }
    }

    @Override
    public void connect() throws SocketException {
        if (!this.initialized) {
            throw new SocketException(SocketException.UNINITIALIZED);
        }

        try {
            // Opens the session connection first and then sets up the secured channel on it; the
            // symmetric cipher of that channel is logged below.
            this.sessionLayer.connect();
            this.sessionLayer.createSecuredChannel();

            logger.info("Selected cipher: " + this.sessionLayer.getSymmetricCipher().toString());
        } catch (SessionException ex) {
            this.sessionLayer.close();
            throw new SocketException(SocketException.ERROR_CONNECTING, ex);
        }
    }

    @Override
    public boolean isConnected() {
        return this.sessionLayer.isConnected();
    }

    @Override
    @Deprecated
    public void bind() {
        // Always throws an unchecked RuntimeException, not a SocketException.
        throw new RuntimeException("Unimplemented !!!");
    }


    @Override
    public long ping() throws SocketException {
        if (!this.initialized) {
            throw new SocketException(SocketException.UNINITIALIZED);
        }

        try {
            // Returns the long value produced by the session layer's keep-alive request.
            return this.sessionLayer.requestKeepAlive();
        } catch (SessionException ex) {
            this.sessionLayer.close();
            throw new SocketException(SocketException.ERROR_KEEP_ALIVE, ex);
        }
    }

    @Override
    public byte[] read() throws SocketException {
        if (!this.initialized) {
            throw new SocketException(SocketException.UNINITIALIZED);
        }

        try {
            // Returns the whole received payload as one array, while the stream variant below
            // writes the data to an OutputStream that the caller supplies.
            return this.sessionLayer.read();
        } catch (SessionException ex) {
            this.sessionLayer.close();
            logger.error("Error reading data from socket: " + ex.getMessage());
            throw new SocketException(SocketException.ERROR_RECEIVING_DATA, ex);
        }
    }

    @Override
    public void read(OutputStream os) throws SocketException {
        if (!this.initialized) {
            throw new SocketException(SocketException.UNINITIALIZED);
        }

        try {
            this.sessionLayer.read(os);
        } catch (SessionException ex) {
            this.sessionLayer.close();
            logger.error("Error reading data from socket: " + ex.getMessage());
            throw new SocketException(SocketException.ERROR_RECEIVING_DATA, ex);
        }
    }

    @Override
    public void send(byte[] data) throws SocketException {
        if (!this.initialized) {
            throw new SocketException(SocketException.UNINITIALIZED);
        }

        try {
            this.sessionLayer.send(data);
        } catch (SessionException ex) {
            this.sessionLayer.close();
            throw new SocketException(SocketException.ERROR_SENDING_DATA, ex);
        }
    }

    @Override
    public void close() {
        try {
            this.sessionLayer.close();
            // Waits 100 ms after closing. An InterruptedException from the sleep is only logged,
            // like any error from the close itself, so close never throws.
            Thread.sleep(100);
        } catch (Exception ex) {
            logger.error("Error closing socket: " + ex.getMessage());
        }
    }

    @Override
    public String getName() {
        // Passes through getPpekkName from the session layer and, unlike the interface, declares
        // no exception.
        return this.sessionLayer.getPpekkName();
    }
}
