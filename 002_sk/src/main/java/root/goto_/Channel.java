package root.goto_;

import java.io.OutputStream;

import root.break_.CodeException4;

/**
 * Channel with a start, connect, read, write and close lifecycle; failures surface as CodeException4
 * exceptions.
 */
public interface Channel {
    void start() throws CodeException4;
    
	void connect() throws CodeException4;
	
	boolean isConnected();
	
	void flush() throws CodeException4;
	
	long getSessionId() throws CodeException4;
	
	byte[] readData() throws CodeException4;
	
	void readData(OutputStream outputStream) throws CodeException4;
	
	void writeData(byte[] message) throws CodeException4;
	
	void close();
	
	String getLastError() throws CodeException4;
}
