package sk.renbelix.ekasask.fm.communication;

import java.io.IOException;

import sk.renbelix.ekasask.fm.interfaces.BlockOutInterface;

/**
 * Base for drivers that talk to client applications. state tells the read loop whether a command
 * is being processed on another thread.
 */
public abstract class AppCommunicationDriver extends Driver {
	public enum STATE {READY_TO_READ, WAITING};
	protected STATE state = STATE.READY_TO_READ;
	

	public AppCommunicationDriver() {

	}

	public abstract void sendOk() throws IOException;

	public abstract void sendError(byte error) throws IOException;

	public abstract boolean sendData(byte[] data, boolean last) throws IOException;
	
	/** Nacita data pre blok
	 * @return true - posledny blok bol uspesne prijaty, false - inak
	 * @throws IOException
	 */
	public abstract boolean readBlockData(BlockOutInterface blockOut) throws IOException;

	/**
	 * Vypocita BCC pre zadane data
	 * 
	 * @param data
	 * @param length
	 *            dlzka dat, z ktorych chceme pocitat
	 * @return
	 */
	public static byte calcBcc(byte[] data, int length) {
		return calcBcc(data, length, (byte) 0);
	}

	/**
	 * Vypocita BCC pre zadane data
	 * 
	 * @param data
	 * @param length
	 *            dlzka dat, z ktorych chceme pocitat
	 * @param xorByte
	 *            bajt, s ktorym sa uz k datam XORovalo
	 * @return
	 */
	public static byte calcBcc(byte[] data, int length, byte xorByte) {
		// XOR of the first length bytes, starting from xorByte. A length of 0 returns xorByte
		// unchanged. Example: {0x01, 0x03} from 0 gives 0x02.
		for (int i = 0; i < length; i++)
			xorByte = (byte) (xorByte ^ data[i]);

		return xorByte;
	}
	
	public void setState(STATE state){
		this.state = state;
	}	
}
