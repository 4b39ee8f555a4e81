package root.else_;

import java.io.OutputStream;

import root.void_.for_;

/**
 * Contract for the secured session client. Methods that throw for_ report failures as for_ codes.
 */
public abstract interface do_ {
	void initialize() throws for_;

	void restart() throws for_;

	void stop() throws for_;

	void connect() throws for_;

	boolean isConnected();

	void unsupported() throws for_;

	long receiveLong() throws for_;

	byte[] receiveData() throws for_;

	void receiveInto(OutputStream outputStream) throws for_;

	void sendData(byte[] data) throws for_;

	void closeSocket();

	String getServerName() throws for_;

	root.catch_.do_ getDriver();

	void setDriver(root.catch_.do_ driver);
}
