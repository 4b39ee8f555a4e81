/*
 * Buffers bytes from the client socket in a fixed-size array, holding an unread window between pos
 * and pos+length. `read` pulls whatever the stream delivers before its socket timeout. `getByte`,
 * `isNextByte` and `getPacket` then consume or peek, calling `read` when the window lacks data.
 * All methods are synchronized on the buffer, because the client's reader loop and its command
 * thread use it at the same time.
 */
package sk.renbelix.ekasask.fm.communication;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.fm.util.Hex;

public class AppDriverTcpIpClientBuffer {
	private int pos = 0;
	private int length = 0;
	private byte[] buffer;
	private int bufferSize;
	private InputStream inputStream;
	private static final Logger logger = LoggerManager.getLogger(AppDriverTcpIpClient.class.getName());
	
	public AppDriverTcpIpClientBuffer(int bufferSize, InputStream inputStream) {
		this.bufferSize = bufferSize;
		this.inputStream = inputStream;
		buffer = new byte[bufferSize];
	}
	
	/**
	 * Fills the free tail of the array until it is full or the socket read times out; a timeout
	 * just ends the call with whatever was gathered.
	 */
	public synchronized void read() throws IOException{
		while(length < bufferSize){
			int p = pos+length;
			int space = bufferSize-p; // zostavajuca volna pamat 
			byte[] data = new byte[space];
			
			try {
			int available = inputStream.read(data);
			
			logger.debug("[	DATA] INPUT BUFFER: "+available + " | "+Hex.toHexString(data));
			
			// End-of-stream is reported with this message, which the client's run loop recognises
			// as a closed connection.
			if (available == -1)
				throw new IOException("reset by peer");
			
			// When the tail has no room left, the unread bytes are moved to the start of a new
			// array so reading can continue.
			if(space < available || (space == 0 && available == 0)){
				logger.debug("[	DATA] STAV AVAILABLE | SPACE: "+available + " | "+space);
				
				byte[] newBuffer = new byte[bufferSize];
				System.arraycopy(buffer, pos, newBuffer, 0, length);
				buffer = newBuffer;
				
				pos = 0;
				p = pos+length;
				space = bufferSize-p;
			}
			
			System.arraycopy(data, 0, buffer, p, available);
			length += available;
			} catch (SocketTimeoutException e) {
				return;
			}
		}
	}
	
	public synchronized int length(){
		return length;
	}
	
	public synchronized int getByte() throws IOException{
		return getByte(0);
	}
	
	/**
	 * Returns the next byte as 0..255 and consumes it, or -1 if nothing arrives within timeout ms.
	 * With timeout 0, only one read attempt is made.
	 */
	public synchronized int getByte(long timeout) throws IOException{
		if(length == 0){
			long time = System.currentTimeMillis();
			
			do{
				read();
				
				if(length != 0)
					break;
				
				if(System.currentTimeMillis()-time >= timeout)
					return -1;
				
			}while(true);
		}
		
			pos++;
			length--;
			
			logger.debug("[	DATA] IDENT. BYTE: "+Hex.toHexString(new byte[]{(byte)(buffer[pos-1]&0xff)}));
			
			return buffer[pos-1]&0xff;		
	}
	
	/**
	 * Vykona metodu isNextByte s timeoutom 0
	 * 
	 * @param nextByte
	 * @return
	 * @throws IOException
	 */
	public synchronized boolean isNextByte(byte nextByte) throws IOException{
		return isNextByte(nextByte, 0);
	}
	
	/**
	 * Nacita nebufferovane (pouzivatelom) dalsie znaky do bufferu a testuje, ci dalsi znak je nextByte
	 * 
	 * @param nextByte
	 * @param timeout doba, po kt. ak sa neprisli nove znaky, test vypadne
	 * @return
	 */
	public synchronized boolean isNextByte(byte nextByte, long timeout) throws IOException{
		// Peeks without consuming; returns false if no byte arrives in time.
		if(length == 0){
			long time = System.currentTimeMillis();
			
			do{
				read();
				
				if(length != 0)
					break;
				
				if(System.currentTimeMillis()-time > timeout) 					
					return false;
				
			}while(true);
		}
		
			if(buffer[pos] == nextByte){			
				return true;
			}else	
				return false;
	}
	
	/**
	 * Looks for EOT followed by at least one byte (the BCC) and returns and consumes everything
	 * from pos through that byte. It keeps reading for up to 3 s and then returns an empty array.
	 */
	public synchronized byte[] getPacket() throws IOException{		
		long time = System.currentTimeMillis();
		
		while(System.currentTimeMillis()-time < 3000){
			for(int i=0; i<length; i++){
				// Requiring i+1 < length means an EOT whose BCC has not arrived yet is skipped
				// until a later read brings it.
				if(buffer[pos+i] == AppDriverTcpIpClient.EOT && i+1 < length){					
					byte[] b = new byte[i+2];
					System.arraycopy(buffer, pos, b, 0, b.length);	
					
					pos += i+2; 
					    length -= i+2;
					    
					    logger.debug("[	DATA] BUFFER "+Hex.toHexString(b));
					
					return b;
				}
			}
			        
			read();
		}
		 
		return new byte[]{};
	}	
}
