package sk.renbelix.eKasaSK.lib.communication;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;

/**
 * Byte-level transport used by LowLevelFMInterface; read returns one byte at a time and may block
 * until data or a timeout.
 */
public interface CommunicationDriver {

	/**
	 * Send bytes to output stream
	 * @param data
	 * @param fmInterface
	 * @throws Pegas06FMException
	 */
    public void send(byte[] data, LowLevelFMInterface fmInterface) throws Pegas06FMException;

	/**
	 * Send byte to output stream
	 * @param data
	 * @param fmInterface
	 * @throws Pegas06FMException
	 */
    public void send(byte data, LowLevelFMInterface fmInterface) throws Pegas06FMException;

	/**
	 * Read data from inputStream
	 * @param fmInterface
	 * @return byte read
	 * @throws Pegas06FMException
	 */
    public byte read(LowLevelFMInterface fmInterface) throws Pegas06FMException;
    
    /**
     * Return if is connection init
     * @return true if the connection is initialized
     */
    public boolean isInitialized();
    
    /**
     * Open connection
     * @throws Pegas06FMException
     */
    public void openPort() throws Pegas06FMException;
    
    /**
     * Close connection
     */
    public void closePort();

    /**
     * Set old FM behaviour
     * @param old
     */
    public void setOldFMBehaviour(boolean old);
    
    @Deprecated
    public String getPort();
    
    @Deprecated
    public int getBaud();
    
    /**
     * Mirrors receive a copy of every byte sent or read, in send and read order.
     */
    public void addMirror(SerialCommunicationMirror mirror);
    
    public void removeMirror(SerialCommunicationMirror mirror);
    
    public void removeAllMirrors();
    
    /**
     * Implementations may leave this empty.
     */
    public void clearInputBuffer() throws Exception;
}
