/*
 * Talks to the device over a TCP socket. openPort connects and must succeed before the checked
 * send, read and isAvailable calls, which otherwise throw FM_COM_PORT_NOT_READY; closePort clears
 * init again. The CommunicationDriver send methods write byte by byte, pass each byte to every
 * registered mirror and flush. read waits for input, and after recvTimeout with nothing it sends
 * XON and acts on the reply. Errors in openPort, read and the checked sends are wrapped in
 * Pegas06FMException with LowLevelFMConstant codes.
 */
package sk.renbelix.eKasaSK.lib.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;
import sk.renbelix.eKasaSK.lib.LowLevelFMConstant;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.languages.NoneLanguageMap;
import sk.renbelix.eKasaSK.lib.logger.Logger;

@SuppressWarnings("unused")
public class TcpDriverSwHandshake implements CommunicationDriver {
	/**
	 * Static, so each new instance replaces the logger shared by all instances; methods use it
	 * without a null check, so a constructor must run first.
	 */
	protected static Logger logger;
	
	/**
	 * inStream set timeout
	 */
	protected static final int RECV_TIMEOUT = 15000;
	/**
	 * outStream set timeout
	 */
	protected static final int SEND_TIMEOUT = 15000;
	/**
	 * Buffer size nastavenie limitu pre stream
	 */
	protected static final int BUFFER_SIZE = 16384;

	protected InputStream inStream;
	protected OutputStream outStream;
	private String ipAddress;
	private int port;

	/**
	 * send(String, ...) polls this every 5 ms before each byte and fails with
	 * FM_NOT_READY_TO_RECEIVE_DATA once sendTimeout passes; it starts true.
	 */
	protected boolean bufferEmpty = true;
	protected boolean init = false;

	protected List<SerialCommunicationMirror> mirrors = new ArrayList<SerialCommunicationMirror>();
	
	protected int recvTimeout = RECV_TIMEOUT;
	protected int sendTimeout = SEND_TIMEOUT;

	protected Socket clientSocket;

	public TcpDriverSwHandshake(String ipAddress, int port) {
		this.ipAddress = ipAddress;
		this.port = port;
		logger = Logger.createLogger(this.getClass().getName());
	}

	/**
	 * Any failure, such as an unreachable address, leaves init false and is rethrown as
	 * FM_UNSPECIFIED_ERROR with the cause. Only recvTimeout is set on the socket, so a blocking
	 * read throws after 15000 ms by default.
	 */
	public void openPort() throws Pegas06FMException {
		logger.debug(getIpAddress()+":"+getIpPort() + " - connecting ...");
		try {
		clientSocket = new Socket(ipAddress, port);
			inStream = clientSocket.getInputStream();
			outStream = clientSocket.getOutputStream();
			
			clientSocket.setSendBufferSize(BUFFER_SIZE);
			clientSocket.setReceiveBufferSize(BUFFER_SIZE);

			clientSocket.setSoTimeout(recvTimeout);
			
			init = true;
		} catch (Exception e) {
			init = false;
			logger.error(e.getMessage(), e);
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FM_UNSPECIFIED_ERROR, e);
		}
	}
	
	/**
	 * The whole string is encoded first; the charset "none" maps the text through NoneLanguageMap
	 * and encodes it as US-ASCII. An unknown charset name raises UnsupportedEncodingException,
	 * reported as FM_IO_ERROR.
	 */
	public void send(String s, String charset, LowLevelFMInterface fmInterface) throws Pegas06FMException{
		if(!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		
		if (charset.equals("none")) {
			s = noneTranslate.convert(s);
			charset = "US-ASCII";
			}
		
		try {
			byte[] b = s.getBytes(charset);

			for (int i = 0; i < b.length; i++) {

				// wait until the buffer is empty or the send timeout expires
				long time = System.currentTimeMillis();
				while (!bufferEmpty) {
					if (System.currentTimeMillis() - time > sendTimeout) {
						throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
					}
					try {
						Thread.sleep(5);
					} catch (Exception e) {
					}
				}

				outStream.write(b[i]);
				
				// Mirrors see each byte right after it is written, before the single flush at the
				// end.
				for (SerialCommunicationMirror mirror : mirrors) {
					mirror.byteWritten(b[i]);
				}
			}
			outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}
	
	/* (non-Javadoc)
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#send(byte[], sk.renbelix.eKasaSK.lib.LowLevelFMInterface)
	 */
	public void send(byte[] data, LowLevelFMInterface fmInterface) throws Pegas06FMException {
		// Unlike the String overload this does not poll bufferEmpty, and any exception in the
		// loop, not only IOException, becomes FM_IO_ERROR.
		if(!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);

		try {
			for (int i = 0; i < data.length; i++) {
				logger.debug(" **** TcpSendData [bytes]:Waiting for empty buffer/ DSR");
				long time = System.currentTimeMillis();

				outStream.write(data[i]);
				logger.debug(" **** TcpSendData [bytes]: writing byte ["+data[i]);

				for (SerialCommunicationMirror mirror : mirrors) {
					mirror.byteWritten(data[i]);
				}
			}
			logger.debug(" **** TcpSendData [bytes]: flush buffer *");
			outStream.flush();
			logger.debug(" **** TcpSendData [bytes]: buffer flushed");
		} catch (IOException e) {
			e.printStackTrace();
			logger.debug("Error", e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("Error", e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	/**
	 * Writes and flushes one byte, passing it to the mirrors before the flush.
	 */
	public void send(final byte data, LowLevelFMInterface fmInterface) throws Pegas06FMException {
		if(!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);

		try {
			logger.debug(" **** TcpSendData [byte]:Waiting for empty buffer/ DSR");
			long time = System.currentTimeMillis();

			outStream.write(data);
			logger.debug(" **** TcpSendData [byte]: writing byte ["+data);
			for (SerialCommunicationMirror mirror : mirrors) {
				mirror.byteWritten(data);
			}
			logger.debug(" **** TcpSendData [byte]: flush buffer");
			outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	/**
	 * Waits for one byte, spinning without sleep and notifying the interface's signal listener
	 * with false on each pass. Once recvTimeout passes with nothing available, the XON handshake
	 * decides the outcome. A reply of 0x11, or end of stream, fails with code 64. A reply of 0x13
	 * (XOFF) restarts the timer. Any other reply ends the wait and is returned as the read byte.
	 */
	public byte read(LowLevelFMInterface fmInterface) throws Pegas06FMException {
		if(!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);

		final byte returnByte;

		try {
			long time = System.currentTimeMillis();
			
			logger.debug(" **** TcpRead: waiting for available data ");
			boolean longJob;
			int handshake = -1;
			while (handshake == -1 && inStream.available() == 0) {
				longJob = false;
				fmInterface.invokeFMSignalListener(longJob);
				if (longJob) {
					longJob = !longJob;
					fmInterface.invokeFMSignalListener(longJob);
				}
				logger.debug(" **** TcpRead: CTS ON ");
				if (time + recvTimeout < System.currentTimeMillis()) {
					// no data within the timeout, ask the device with XON and check its answer
					handshake = swHandshake(fmInterface);
					switch (handshake) {
						case 0x11 :
						case -1 :
							throw new Pegas06FMException(64);
						case 0x13 :
							handshake = -1;
							time = System.currentTimeMillis();
							break;
					}
				}
			}

			if (handshake == -1) {
				logger.debug(" **** TcpRead: read byte ");
				// Reached only when available() reported data, so this read returns without
				// waiting on the socket timeout.
				returnByte = (byte) inStream.read();
				for (SerialCommunicationMirror mirror : mirrors) {
					mirror.byteRead(returnByte);
				}
				logger.debug(" **** TcpRead: byte readed ["+ returnByte);
				return returnByte;
			}

			returnByte = (byte) handshake;
			return returnByte;
		} catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	/**
	 * Writes XON (0x11), flushes, then blocks for one reply byte up to the socket receive timeout.
	 * A timeout throws SocketTimeoutException, reported as FM_IO_ERROR; end of stream returns -1,
	 * which is not passed to the mirrors.
	 */
	private int swHandshake(LowLevelFMInterface fmInterface) throws Pegas06FMException {
		final int returnValue;
		try {
			logger.debug(" **** TcpHandshake");
			outStream.write(0x11);
			outStream.flush();
			logger.debug(" **** TcpHandshake: writing byte [17");
			
			for (SerialCommunicationMirror mirror : mirrors) {
				mirror.byteWritten((byte) 0x11);
			}
			returnValue = inStream.read();
			if (returnValue != -1) {
				for (SerialCommunicationMirror mirror : mirrors) {
					mirror.byteRead((byte) returnValue);
				}
			}
			return returnValue;
		} catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}

	}

	NoneLanguageMap noneTranslate = new NoneLanguageMap();

	@Override
    public void setOldFMBehaviour(boolean old) {
    }

	public int getIpPort() {
		return port;
	}

	public void setIpPort(int port) {
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void closePort() {
		// Cleared first so later checked calls fail with FM_COM_PORT_NOT_READY even if closing
		// throws. Errors, including null streams when openPort never succeeded, are only logged.
		init = false;
		logger.debug(getIpAddress()+":"+getIpPort() + " - disconnecting ...");
		try {
			logger.debug("Closing InputStream ...");
			inStream.close();
			logger.debug("Closing OutputStream ...");
			outStream.close();
			logger.debug("Closing SerialPort ...");
			clientSocket.close();
		} catch (Exception e) {
			logger.debug(e.getMessage());
		}
	}

	/**
	 * Writes the whole array in one call with no init check and no mirror notification;
	 * IOException is rethrown unwrapped.
	 */
	public void send(byte[] data) throws IOException{
		try {
			outStream.write(data);
		    outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Does not block: true only when bytes are already buffered on the socket.
	 */
	public boolean isAvailable() throws Pegas06FMException {
		if(!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try {
			if (inStream.available() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

    /**
     * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#
     *          clearInputBuffer()
     */
	@Override
	public void clearInputBuffer() throws Exception {
	}

	@Override
	public void addMirror(SerialCommunicationMirror mirror) {
		// Mirrors are called in the order added. A mirror added twice is called twice, and
		// removeMirror drops only one occurrence.
		mirrors.add(mirror);
	}

	@Override
	public void removeMirror(SerialCommunicationMirror mirror) {
		mirrors.remove(mirror);
	}

	@Override
	public void removeAllMirrors() {
		mirrors.clear();
	}

	@Override
	public boolean isInitialized() {
		return init;
	}

	@Override
	@Deprecated
	public String getPort() {
		return null;
	}

	@Override
	@Deprecated
	public int getBaud() {
		return 0;
	}
}
