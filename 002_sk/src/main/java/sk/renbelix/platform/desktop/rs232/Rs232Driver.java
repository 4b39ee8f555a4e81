/*
 * Carries byte frames over a serial port as COBS frames. Callers list ports with the static
 * helpers, build the driver with a system port name, call init to look the port up, then call
 * connect to open it at 8N1 with blocking timeouts. send encodes and writes a frame, and recv
 * reads bytes until it has decoded a frame ended by a zero byte. Any failure in connect, send or
 * recv calls deinit, which closes the port and drops it, so init must run again before the next
 * connect.
 */
package sk.renbelix.platform.desktop.rs232;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.cryptoprotocol.exception.PhysicalDriverException;
import sk.renbelix.cryptoprotocol.layers.PhysicalDriver;
import sk.renbelix.cryptoprotocol.utils.Cobs;

/**
 * Driver to access serial port on {@code Desktop platform}
 */
public class Rs232Driver implements PhysicalDriver {

	/**
	 * System independet baud rate enum
	 *
	 */
	public enum BaudRate {
		/** 1200 baud */
		Rate_1200bd(1200),
		/** 2400 baud */
		Rate_2400bd(2400),
		/** 4800 baud */
		Rate_4800bd(4800),
		/** 9600 baud */
		Rate_9600bd(9600),
		/** 19200 baud */
		Rate_19200bd(19200),
		/** 38400 baud */
		Rate_38400bd(38400),
		/** 57600 baud */
		Rate_57600bd(57600),
		/** 115200 baud */
		Rate_115200bd(115200),
		/** 230400 baud */
		Rate_230400bd(230400),
		/** 460800 baud */
		Rate_460800bd(460800),
		/** 921600 baud */
		Rate_921600bd(921600),
		/** UNKNOWN */
		Rate_Unknown(-1);

		/**
		 * Rate in baud that is handed to the serial port; only Rate_Unknown holds -1.
		 */
		private int baudRate;

		private BaudRate(int rate) {
			this.baudRate = rate;
		}

		/**
		 * Get baud rate for string
		 *
		 * @param  baudRate Baud rate as a decimal integer string
		 * @return          {@code BaudRate} enum
		 */
		public static BaudRate fromString(String baudRate) {
			// Non-numeric input makes parseInt throw NumberFormatException; "9600" gives
			// Rate_9600bd, while a number that matches no constant, such as "1000", gives
			// Rate_Unknown.
			int baudRateInt = Integer.parseInt(baudRate);
			for (BaudRate item : BaudRate.values()) {
				if (item.baudRate == baudRateInt) {
					return item;
				}
			}
			return Rate_Unknown;
		}

		/**
		 * Get baud rate
		 *
		 * @return Return int baud rate
		 */
		public int getBaudRate() {
			return baudRate;
		}
	}

	private final Logger logger = LoggerManager.getLogger(Rs232Driver.class.getName());
	private String portName;
	private BaudRate baudRate;
	private int timeout;
	private SerialPort serialPort;
	private InputStream inputStream;
	private OutputStream outputStream;
	private ByteArrayOutputStream bos;
	/**
	 * Running count of bytes read by recv over the driver's life, logged at debug after each call;
	 * nothing resets it.
	 */
	private long receivedBytesTotal;
	/**
	 * When true, recv first polls until input is available or timeout ms pass; only the
	 * four-argument constructor sets it.
	 */
	private boolean waitForDataFirst;

	/**
	 * Serial port name
	 *
	 */
	public static class SerialPortName {
		private String portName;
		/**
		 * Name that the constructor stores and init matches against enumerated ports; portName is
		 * the descriptive name shown to users.
		 */
		private String systemPortName;

		SerialPortName(String portName, String systemPortName) {
			this.portName = portName;
			this.systemPortName = systemPortName;
		}

		/**
		 * Get port name for UI
		 *
		 * @return Returns port name
		 */
		public String getPortName() {
			return portName;
		}

		/**
		 * Get port name for opening
		 *
		 * @return Returns port name
		 */
		String getSystemPortName() {
			return systemPortName;
		}

		/**
		 * Get port name for UI
		 *
		 * @return Returns port name
		 */
		@Override
		public String toString() {
			return portName;
		}
	}

	/**
	 * Lists every port the library enumerates, pairing its descriptive name with the system name
	 * used for opening.
	 */
	public static List<SerialPortName> getOpenedPorts() {
		SerialPort[] ports = SerialPort.getCommPorts();
		ArrayList<SerialPortName> portsNames = new ArrayList<>();
		for (SerialPort s : ports) {
			portsNames.add(new SerialPortName(s.getDescriptivePortName(), s.getSystemPortName()));
		}

		return portsNames;
	}

	public Rs232Driver(String portName, BaudRate baudRate, int timeout, boolean waitForData) {
		this.portName = portName;
		this.baudRate = baudRate;
		this.timeout = timeout;
		this.receivedBytesTotal = 0;
		this.bos = new ByteArrayOutputStream();
		this.waitForDataFirst = waitForData;
	}

	/**
	 * Leaves waitForDataFirst false, so recv relies on the blocking read timeout alone.
	 */
	public Rs232Driver(SerialPortName portName, BaudRate baudRate, int timeout) {
		this.portName = portName.getSystemPortName();
		this.baudRate = baudRate;
		this.timeout = timeout;
		this.bos = new ByteArrayOutputStream();
	}

	@Override
	public void init() {
		// Matches on the system port name; if nothing matches, serialPort keeps its current value,
		// which is null after construction or deinit, and connect then fails with
		// CHANNEL_DOES_NOT_EXISTS.
		SerialPort[] ports = SerialPort.getCommPorts();
		for (SerialPort s : ports) {
			if (s.getSystemPortName().equals(portName)) {
				serialPort = s;
				break;
			}
		}
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void connect() throws PhysicalDriverException {
		if (this.serialPort == null) {
			throw new PhysicalDriverException(PhysicalDriverException.CHANNEL_DOES_NOT_EXISTS);
		}
		try {
			logger.info(
					"Openning port: " + serialPort.getSystemPortName() + ":" + baudRate.baudRate + 
						"With timeout: " + timeout
					);
			// A port that is already open is reused; one that fails to open is closed and then
			// opened once more before connect gives up.
			if (!serialPort.isOpen() && !serialPort.openPort()) {
				serialPort.closePort();
				if (!serialPort.openPort()) {
					throw new PhysicalDriverException(PhysicalDriverException.OPENING_CHANNEL_ERROR);
				}
			}
			logger.info("Port opened");
			serialPort.clearDTR();
			serialPort.clearRTS();
			serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
			// 8 data bits, 1 stop bit and no parity, with DTR and RTS cleared and flow control
			// off.
			serialPort.setComPortParameters(baudRate.getBaudRate(), 8, 1, SerialPort.NO_PARITY);
			// Blocking read and write timeouts
			serialPort.setComPortTimeouts(
				SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, timeout, timeout
			);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			// Discards bytes already buffered so that recv does not decode input that arrived
			// before the connection.
			while (inputStream.available() > 0) {
				inputStream.read();
			}
		} catch (PhysicalDriverException e) {
			// Both error paths drop the port through deinit, so a later connect needs init first.
			deinit();
			throw e;
		} catch (Exception e) {
			deinit();
			throw new PhysicalDriverException(PhysicalDriverException.OPENING_CHANNEL_ERROR, e);
		}
	}

	@Override
	public void send(byte[] frame) throws PhysicalDriverException {
		try {
			// The COBS-encoded frame is written in one call; a failed write closes the port and
			// drops it, as other errors do.
			byte[] cobsFrame = Cobs.encode(frame);
			outputStream.write(cobsFrame);
		} catch (IOException e) {
			logger.error("Error sending frame", e);
			deinit();
			throw new PhysicalDriverException(PhysicalDriverException.SENDING_FRAME_ERROR, e);
		} catch (Exception e) {
			deinit();
			throw new PhysicalDriverException(PhysicalDriverException.SENDING_FRAME_ERROR, e);
		}
	}

	@Override
	public byte[] recv() throws PhysicalDriverException {
		try {
			bos.reset();
			// COBS decoding: a frame starts after a zero byte and ends with the next zero byte
			boolean waitForSof = true;
			int prevVal = -1;
			int copy = 0;
			// Starting at 0xFF keeps an implied zero out of the output before the first group;
			// after that, a zero is inserted before each new group whose previous code was not
			// 0xFF.
			int code = 0xFF;
			int read = 0;
			byte[] codeArray = new byte[1];
			long ts = System.currentTimeMillis();
			// Polls every 20 ms; once timeout ms pass with nothing available, recv fails with
			// TIMEOUT.
			while (waitForDataFirst && inputStream.available() <= 0 ){
				if(ts + timeout < System.currentTimeMillis()) {
					throw new PhysicalDriverException(PhysicalDriverException.TIMEOUT);
				}
				Thread.sleep(20);
			}
			while (true) {
				if (copy > 0) {
					byte[] b1 = new byte[copy];
					read = inputStream.read(b1, 0, copy);
					receivedBytesTotal += read;
					// A short read means the blocking read timed out before the whole group
					// arrived.
					if (read != copy) {
						throw new PhysicalDriverException(PhysicalDriverException.TIMEOUT);
					}
					bos.write(b1, 0, b1.length);
					copy = 0;
				} else {
					read = inputStream.read(codeArray, 0, 1);
					receivedBytesTotal += read;
					if (read != codeArray.length) {
						throw new PhysicalDriverException(PhysicalDriverException.TIMEOUT);
					}
					int val = codeArray[0] & 0xFF;
					// Sync: bytes are skipped until a zero is followed by a non-zero byte, which
					// becomes the first code byte; a zero after a zero keeps waiting, and a
					// non-zero byte with no zero before it resets the wait.
					if (waitForSof && prevVal == -1 && val == 0) {
						prevVal = 0;
						continue;
					}
					if (waitForSof && prevVal == 0 && val != 0) {
						waitForSof = false;
					} else if (waitForSof) {
						prevVal = val == 0 ? 0 : -1;
						continue;
					}
					// Trace: after syncing on 00, the input 03 11 22 02 33 00 reads the group 11
					// 22, inserts 0 before the group 33 because code was 3, and the closing 00
					// returns 11 22 00 33.
					if (val == 0) {
						return bos.toByteArray();
					}
					if (code != 0xFF) {
						bos.write(0);
					}
					code = val;
					// A code byte of n is followed by n-1 data bytes.
					copy = val;
					copy--;
				}
			}
		} catch (PhysicalDriverException e) {
			deinit();
			throw e;
		} catch (IOException e) {
			deinit();
			logger.error("Error receiving frame: " + e.getMessage());
			// IO errors are reported as TIMEOUT and other unexpected exceptions as
			// RECEIVING_FRAME_ERROR; each path calls deinit first.
			throw new PhysicalDriverException(PhysicalDriverException.TIMEOUT, e);
		} catch (Exception e) {
			deinit();
			throw new PhysicalDriverException(PhysicalDriverException.RECEIVING_FRAME_ERROR, e);
		} finally {
			logger.debug("Received total: " + receivedBytesTotal);
		}
	}

	@Override
	public void close() {
		// Closes the port but keeps the reference, so connect can reopen it; deinit also clears
		// serialPort.
		if (serialPort != null) {
			serialPort.closePort();
			logger.info("Closing port");
		}
	}

	@Override
	public void deinit() {
		close();
		serialPort = null;
	}

	/**
	 * Returns each system port name with "RS232:" in front.
	 */
	public static String[] getAvailableConnectionPorts() {
		SerialPort[] ports = SerialPort.getCommPorts();
		StringBuilder sb = new StringBuilder();
		String[] p = new String[ports.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = "RS232:" + ports[i].getSystemPortName();
		}
		return p;
	}

}
