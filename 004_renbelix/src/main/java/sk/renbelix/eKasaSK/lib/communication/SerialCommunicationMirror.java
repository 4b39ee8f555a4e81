/*
 * Receiver told of each byte sent or read, and of free-text notes.
 */
package sk.renbelix.eKasaSK.lib.communication;

public interface SerialCommunicationMirror {
	void byteWritten(byte b);
	
	void byteRead(byte b);
	
	void writeText(String text);
}
