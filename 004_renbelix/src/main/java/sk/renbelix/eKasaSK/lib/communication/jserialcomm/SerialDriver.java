/*
 * Drives a serial link to a device through jSerialComm. A port is opened, either by openPort or by
 * the SerialPort constructor, and bytes are then written and read one at a time in polling loops
 * bounded by sendTimeout and recvTimeout. The init flag gates this: openPort and the SerialPort
 * constructor set it on success, closePort and failed opens clear it, and send, isAvailable and
 * read throw FM_COM_PORT_NOT_READY while it is false. Each byte written or read is also handed to
 * every registered SerialCommunicationMirror. Reading watches CTS so a listener can be told while
 * the device holds the line.
 */
package sk.renbelix.eKasaSK.lib.communication.jserialcomm;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;
import sk.renbelix.eKasaSK.lib.LowLevelFMConstant;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.communication.CommunicationDriver;
import sk.renbelix.eKasaSK.lib.communication.SerialCommunicationMirror;
import sk.renbelix.eKasaSK.lib.languages.NoneLanguageMap;
import sk.renbelix.eKasaSK.lib.logger.Logger;

public class SerialDriver implements CommunicationDriver {

	NoneLanguageMap noneTranslate = new NoneLanguageMap();

	
	/**
	 * Static but reassigned by every constructor, so all instances share the logger named after
	 * the class of the most recently built driver.
	 */
	protected static Logger logger;
	public static final int STOPBITS_1 = SerialPort.ONE_STOP_BIT;
	public static final int STOPBITS_2 = SerialPort.TWO_STOP_BITS;
	public static final int STOPBITS_1_5 = SerialPort.ONE_POINT_FIVE_STOP_BITS;
	/**
	 * Millisecond defaults copied into recvTimeout and sendTimeout below.
	 */
	protected static final int RECV_TIMEOUT = 4000;
	protected static final int SEND_TIMEOUT = 4000;
	protected static final int BUFFER_SIZE = 16384;
	protected SerialPort serialPort;
	protected InputStream inStream;
	protected OutputStream outStream;
	private String port;
	private int baud;
	protected int stopBits = SerialPort.ONE_STOP_BIT;
	/**
	 * The send loops keep waiting while this is false.
	 */
	protected boolean bufferEmpty = true;
	protected boolean init = false;
	/**
	 * Each mirror receives byteWritten or byteRead for every data byte, in registration order.
	 */
	protected List<SerialCommunicationMirror> mirrors = new ArrayList<SerialCommunicationMirror>();
	protected int recvTimeout = RECV_TIMEOUT;
	protected int sendTimeout = SEND_TIMEOUT;
	protected boolean xuseSignal = true;

	/**
	 * Passed as the argument of SerialPort.openPort in openPort; 0 by default.
	 */
	protected int waitBeforeOpen = 0;

	/**
	 * Delegating first sets the logger, port and baud, then replaces the ONE_STOP_BIT default.
	 */
	public SerialDriver(String port, int baud, int stopBits) {
		this(port, baud);
		this.stopBits = stopBits;
	}
	
	/**
	 * Only stores settings; openPort must succeed before send, read or isAvailable can be used.
	 */
	public SerialDriver(String port, int baud) {
		logger = Logger.createLogger(this.getClass().getName());
		this.init = false;
		this.port = port;
		this.baud = baud;
	}

	/**
	 * Opens the given port at once but applies no flow control, parameters or timeouts, so it
	 * keeps whatever settings pPort already had. If opening fails, init stays false and the
	 * streams stay null.
	 */
	public SerialDriver(SerialPort pPort) {
		logger = Logger.createLogger(this.getClass().getName());
		serialPort = pPort;
		this.port = pPort.getSystemPortName();
		this.baud = pPort.getBaudRate();
		if (pPort.openPort()) {
			inStream = serialPort.getInputStream();
			outStream = serialPort.getOutputStream();
			serialPort.setDTR();
			this.init = true;
		} else {
			this.init = false;
		}

	}

	public int getWaitBeforeOpen() {
		return this.waitBeforeOpen;
	}

	public void setWaitBeforeOpen(int pWaitBeforeOpen) {
		this.waitBeforeOpen = pWaitBeforeOpen;
	}

	public int getBaud() {
		return baud;
	}

	public void setBaud(int pBaud) {
		this.baud = pBaud;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String pPort) {
		this.port = pPort;
	}

	public void openPort() throws Pegas06FMException {
		logger.debug(this.getPort() + " - connecting ...");

		try {
			// The port is looked up by the current name each time, so setPort and setBaud take
			// effect only on the next openPort.
			serialPort = SerialPort.getCommPort(this.getPort());
			if (!serialPort.openPort(waitBeforeOpen)) {
				this.init = false;
				throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_EXIST_ERROR);
			} else {
				inStream = serialPort.getInputStream();
				outStream = serialPort.getOutputStream();
				serialPort.setFlowControl(17);
				serialPort.setComPortParameters(this.getBaud(), 8, stopBits, SerialPort.NO_PARITY);
				// The recvTimeout and sendTimeout used by the polling loops are also handed to the
				// port as its read and write timeouts.
				serialPort.setComPortTimeouts(4352, recvTimeout, sendTimeout);
				serialPort.setDTR();
				this.init = true;
			}
		} catch (Exception e) {
			this.init = false;
			logger.error(e.getMessage(), e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_UNSPECIFIED_ERROR, e);
		}
	}

	public void closePort() {
		// Cleared first, so send and read refuse to run even if closing fails partway.
		this.init = false;
		logger.debug(this.getPort() + " - disconnecting ...");
		// A failure at any step skips the later steps and is only logged at debug level. For
		// example, if the port never opened, inStream is null and nothing else gets closed.
		try {
			logger.debug("Closing InputStream ...");
			inStream.close();

			logger.debug("Closing OutputStream ...");
			outStream.close();
			logger.debug("Closing SerialPort ...");
			serialPort.closePort();
		} catch (Exception ex) {
			logger.debug(ex.getMessage());
		}
	}

	public void send(byte[] pData, LowLevelFMInterface pSignalInterface) throws Pegas06FMException {
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		// The array form needs CTS high before the first byte; the single-byte form does not check
		// CTS.
		if (!serialPort.getCTS()) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try {
			for (int i = 0; i < pData.length; i++) {
				logger.debug(" **** SerialSendData [bytes]:Waiting for empty buffer/ DSR");
				// The clock restarts for each byte, so sendTimeout limits the wait per byte: three
				// bytes could wait up to about 3 × 4000 ms in total.
				long time = System.currentTimeMillis();
				while (!bufferEmpty || !serialPort.getDSR()) {
					logger.debug(" **** SerialSendData [bytes]:EmptyBuffer - " + bufferEmpty + "/ DSR:" + serialPort.getDSR());
					if (System.currentTimeMillis() - time > sendTimeout)
						throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
					try {
						// Polls every 5 ms; an interrupt is ignored and the wait continues.
						Thread.sleep(5);
					} catch (Exception e) {
					}
				}
				outStream.write(pData[i]);
				logger.debug(" **** SerialSendData [bytes]: writing byte [" + pData[i]);
				// Mirrors see a byte only after outStream.write has returned for it.
				for (SerialCommunicationMirror m : mirrors)
					m.byteWritten(pData[i]);
			}
			logger.debug(" **** SerialSendData [bytes]: flush buffer *");
			logger.debug(" **** SerialSendData [bytes]: buffer flushed");
		}
		
		//rozbalit poriadne vynimky
		catch (IOException e) {
			logger.debug("Error", e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("Error", e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	/**
	 * Same wait as the array form but without the CTS check, and only an IOException is wrapped.
	 */
	public void send(byte pData, LowLevelFMInterface pSignalInterface) throws Pegas06FMException {
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);

		try {
			logger.debug(" **** SerialSendData [byte]:Waiting for empty buffer/ DSR");
			long time = System.currentTimeMillis();
			while (!bufferEmpty || !serialPort.getDSR()) {
				logger.debug(" **** SerialSendData [byte]:EmptyBuffer - " + bufferEmpty + "/ DSR:" + serialPort.getDSR());
				if (System.currentTimeMillis() - time > sendTimeout)
					throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
				try {
					Thread.sleep(5);
				} catch (Exception e) {
				}
			}
			outStream.write(pData);
			logger.debug(" **** SerialSendData [byte]: writing byte [" + pData);
			for (SerialCommunicationMirror m : mirrors)
				m.byteWritten(pData);
			logger.debug(" **** SerialSendData [byte]: flush buffer");
		} catch (IOException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	/**
	 * Does not wait; reports true as soon as at least one byte is buffered.
	 */
	public boolean isAvailable() throws Pegas06FMException {
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);

		try {
			if (inStream.available() <= 0)
				return false;
		} catch (IOException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
		return true;
	}

	public byte read(LowLevelFMInterface pSignalInterface) throws Pegas06FMException {
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try {
			long time = System.currentTimeMillis();

			logger.debug(" **** SerialRead: waiting for available data ");
			// The listener is told false once here, then once more on each change of CTS.
			boolean longJob = false;
			pSignalInterface.invokeFMSignalListener(longJob);	
			while (inStream.available() == 0) {
				Thread.sleep(5);
				logger.debug(" **** SerialRead: waiting for CTS ");
				if (!serialPort.getCTS()) {
					if (!longJob) {
						longJob = !longJob;
						pSignalInterface.invokeFMSignalListener(longJob);
					}
					// While CTS is low the clock keeps restarting, so recvTimeout counts from the
					// last moment CTS was seen low, and a device holding CTS low keeps read
					// waiting.
					time = System.currentTimeMillis();
				} else {
					if (longJob) {
						longJob = !longJob;
						pSignalInterface.invokeFMSignalListener(longJob);
					}
					logger.debug(" **** SerialRead: CTS ON ");
					if (time + recvTimeout < System.currentTimeMillis())
						throw new Pegas06FMException(64);
				}
			}
			logger.debug(" **** SerialRead: read byte ");
			// The int from read is cast to byte, so values 128–255 come back negative, e.g. 200
			// becomes -56.
			byte returnByte = (byte)inStream.read();
			for (SerialCommunicationMirror m : mirrors)
				m.byteRead(returnByte);
			logger.debug(" **** SerialRead: byte readed [" + returnByte);
			return returnByte;
		} catch (IOException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);			
		} catch (InterruptedException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_SYSTEM_INTERRUPTED_ERROR, e);
		}
	}

	/**
	 * Discards only what available() reports at this moment; bytes arriving afterwards stay
	 * buffered.
	 */
	public void clearInputBuffer() throws Exception {
		inStream.skip(inStream.available());
	}

	/**
	 * Lists system port names without opening any port; the array is empty when none are found.
	 */
	public static String[] getAvailableCommPorts() {
		SerialPort [] ports = SerialPort.getCommPorts();
		String [] portNames = new String[ports.length];
		for (int i = 0; i < ports.length; i++) {
			SerialPort port = ports[i];
			portNames[i] = port.getSystemPortName();
		}
		return portNames;
	}


	public void addMirror(SerialCommunicationMirror pMirror) {
		mirrors.add(pMirror);
	}


	public void removeMirror(SerialCommunicationMirror pMirror) {
		// List.remove drops only the first equal entry; since addMirror accepts duplicates, a
		// mirror added twice stays registered once after one removal.
		mirrors.remove(pMirror);
	}


	public void removeAllMirrors() {
		mirrors.clear();
	}


	public boolean isInitialized() {
		return this.init;
	}


	/**
	 * Has no effect in this class.
	 */
	public void setOldFMBehaviour(boolean pBehaviour) {
	}
}
