/*
 * Packs display bytes into one array: a one-byte length prefix, the data itself, then two one-byte
 * settings.
 */
package sk.renbelix.ekasask.chdu;

import java.io.ByteArrayOutputStream;

public class DisplayData{
	
	private byte[] data = new byte[0];
	private int returnCharCount = 0;
	private int returnTimeout = 0;
	
	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public int getReturnCharCount() {
		return returnCharCount;
	}
	
	public void setReturnCharCount(int returnCharCount) {
		this.returnCharCount = returnCharCount;
	}
	
	public int getReturnTimeout() {
		return returnTimeout;
	}
	
	public void setReturnTimeout(int returnTimeout) {
		this.returnTimeout = returnTimeout;
	}
	
	/**
	 * Layout is the length byte, the data, then returnCharCount and returnTimeout, each cut to its
	 * low 8 bits. For example, data {1,2,3} with count 5 and timeout 10 gives 03 01 02 03 05 0A.
	 * data must be non-null, and the default empty array gives three bytes.
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int __BYTE = 0xff;
		baos.write(data.length & __BYTE);
		baos.write(data, 0, data.length);
		baos.write(returnCharCount & __BYTE);
		baos.write(returnTimeout & __BYTE);
		return baos.toByteArray();
	}
}
