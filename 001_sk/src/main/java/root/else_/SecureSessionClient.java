/*
 * Declares the client side of a secured session: setup, connect, send and receive of data, a
 * ping-style long value, the server name, and access to the physical driver underneath.
 */
package root.else_;

import java.io.OutputStream;

import root.void_.ReadException;

/**
 * Contract for the secured session client. Methods that throw ReadException report failures as ReadException codes.
 */
public abstract interface SecureSessionClient {
	void initialize() throws ReadException;

	void restart() throws ReadException;

	void stop() throws ReadException;

	void connect() throws ReadException;

	boolean isConnected();

	void unsupported() throws ReadException;

	long receiveLong() throws ReadException;

	byte[] receiveData() throws ReadException;

	void receiveInto(OutputStream outputStream) throws ReadException;

	void sendData(byte[] data) throws ReadException;

	void closeSocket();

	String getServerName() throws ReadException;

	root.catch_.PhysicalDriver getDriver();

	void setDriver(root.catch_.PhysicalDriver driver);
}
