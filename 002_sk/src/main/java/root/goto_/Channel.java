package root.goto_;

import java.io.OutputStream;

import root.break_.for_;

/**
 * Channel with a start, connect, read, write and close lifecycle; failures surface as for_
 * exceptions.
 */
public interface Channel {
    void start() throws for_;
    
	void connect() throws for_;
	
	boolean isConnected();
	
	void flush() throws for_;
	
	long getSessionId() throws for_;
	
	byte[] readData() throws for_;
	
	void readData(OutputStream outputStream) throws for_;
	
	void writeData(byte[] message) throws for_;
	
	void close();
	
	String getLastError() throws for_;
}
