/*
 * Frames byte blocks for a PhysicalDriver and runs a stop-and-wait exchange over it. Outgoing data
 * is wrapped as two header bytes (66, 87), a little-endian 16-bit length, the payload and a
 * little-endian 16-bit CRC from Crc.compute. The whole frame is resent until the peer answers with
 * a one-byte ACK. Incoming frames are checked the same way and answered with a one-byte status,
 * with up to RETRY_COUNT attempts in each direction. send and receive are synchronized on the
 * instance, and the Listener is told about every finished send or receive and about header and CRC
 * errors.
 */
package root.catch_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import root.void_.PortException;
import root.void_.FrameException;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

public class FrameProtocol {
	private final Logger logger = LoggerManager.getLogger(FrameProtocol.class.getName());

	/**
	 * Attempts per frame in both directions; once they are used up, transmitFrame throws code 2
	 * and receiveFrame throws code 3.
	 */
	private static int RETRY_COUNT = 3;

	/**
	 * One-byte status replies. After receiving CRC_ERROR, WRONG_HEADER or TIMEOUT the sender tries
	 * again, and after EOT it gives up.
	 */
	private static final int EOT = 0x04;
	private static final int ACK = 0x06;
	private static final int CRC_ERROR = 0x09;
	private static final int WRONG_HEADER = 0x0A;
	private static final int TIMEOUT = 0x0B;

	public PhysicalDriver driver;
	private Listener listener;

	public FrameProtocol(PhysicalDriver driver, Listener listener) {
		this.driver = driver;
		this.listener = listener;
	}

	/**
	 * A driver init failure is only logged and is not passed on to the caller.
	 */
	public final void init() {
		try {
			this.driver.init();
		} catch (PortException ex) {
			this.logger.error("Physical driver initialization error");
		}
	}

	final void release() {
		this.driver.release();
	}

	private int getStatus() {
		return this.driver.getStatus();
	}

	/**
	 * connect, disconnect and start each wrap a PortException as FrameException code 1.
	 */
	public final void connect() throws FrameException {
		try {
			this.driver.connect();
			this.logger.info("Connected");
		} catch (PortException ex) {
			this.logger.error("Connecting error");
			throw new FrameException(1, ex);
		}
	}

	public final void disconnect() throws FrameException {
		try {
			this.driver.disconnect();
		} catch (PortException ex) {
			this.logger.error("Connecting error");
			throw new FrameException(1, ex);
		}
	}

	public final void start() throws FrameException {
		try {
			this.driver.start();
		} catch (PortException ex) {
			this.logger.error("Connecting error");
			throw new FrameException(1, ex);
		}
	}

	final void purge() {
		this.driver.purge();
	}

	/**
	 * Any failure, including an empty payload, is rethrown as code 2 with the inner exception as
	 * cause. onFrameSent fires in finally, so it runs on failure too.
	 */
	final synchronized void send(byte[] data) throws FrameException {
		try {
			byte[] frame = buildFrame(data);
			transmitFrame(frame);
		} catch (FrameException ex) {
			this.logger.error("Error transmitting frame");
			throw new FrameException(2, ex);
		} finally {
			this.listener.onFrameSent();
		}
	}

	/**
	 * onFrameReceived likewise fires whether or not a frame arrived.
	 */
	final synchronized byte[] receive() throws FrameException {
		try {
			return receiveFrame();
		} catch (FrameException ex) {
			this.logger.error("Error receiving frame");
			throw new FrameException(2, ex);
		} finally {
			this.listener.onFrameReceived();
		}
	}

	private void transmitFrame(byte[] buffer) throws FrameException {
		// Each attempt resends the whole frame and reads the status reply. A reply longer than one
		// byte matches no case and just uses up an attempt.
		for (int retry = RETRY_COUNT; retry > 0; retry--) {
			try {
				this.logger.debug("SendFrame transmitting frame");
				this.driver.write(buffer);
				this.logger.debug("SendFrame Frame transmitted");
			} catch (PortException ex) {
				throw new FrameException(2, ex);
			}

			byte[] readBytes = null;
			try {
				this.logger.debug("Receiving status");
				readBytes = this.driver.read();
				this.logger.debug("Status received");
			} catch (PortException ex) {
				// A read failure or an empty reply is code 4, with no retry.
				throw new FrameException(4);
			}

			if (readBytes.length == 0) {
				throw new FrameException(4);
			}
			if (readBytes.length == 1) {
				switch (readBytes[0]) {
					case EOT:
						this.logger.debug("EOT Received [0x04]");
						throw new FrameException(5);
					case ACK:
						this.logger.debug("Frame acknowledged [0x06]");
						return;
					case CRC_ERROR:
						this.logger.debug("CRC error [0x09]");
						break;
					case WRONG_HEADER:
						this.logger.debug("Wrong header [0x0A]");
						break;
					case TIMEOUT:
						this.logger.debug("Timeoutt error [0x0B]");
						break;
					default:
						throw new FrameException(6);
				}
			}
		}
		throw new FrameException(2);
	}

	private byte[] receiveFrame() throws FrameException {
		int retry = RETRY_COUNT;
		// Holds the single status byte sent back after each received frame.
		byte[] wackBytes = new byte[1];

		while (retry > 0) {
			byte[] receivedFrame = null;
			try {
				this.logger.debug("Receive receiving frame");
				receivedFrame = this.driver.read();
				this.logger.debug("Receive frame received");
			} catch (PortException ex) {
				throw new FrameException(3, ex);
			}

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			// parseFrame returns the payload length, or -1 for bad header bytes, -2 for a length
			// mismatch and -3 for a CRC mismatch; both -1 and -2 are answered with WRONG_HEADER.
			int clen = parseFrame(receivedFrame, buffer);

			if (clen >= 0) {
				this.logger.debug("Frame OK");
				wackBytes[0] = ACK;
			} else if (clen == -1) {
				this.logger.debug("Wrong header");
				wackBytes[0] = WRONG_HEADER;
				this.listener.onWrongHeader();
			} else if (clen == -2) {
				this.logger.debug("Wrong header");
				wackBytes[0] = WRONG_HEADER;
				this.listener.onWrongHeader();
			} else if (clen == -3) {
				this.logger.debug("Wrong CRC");
				wackBytes[0] = CRC_ERROR;
				this.listener.onCrcError();
			} else {
				this.logger.debug("Unknown error");
				wackBytes[0] = WRONG_HEADER;
			}

			try {
				this.logger.debug("Receive frame transmitting status");
				this.driver.write(wackBytes);
				this.logger.debug("Receive frame status transmitted");
			} catch (PortException ex) {
				throw new FrameException(8, ex);
			}

			// Only a non-empty payload is returned; a valid zero-length frame is acknowledged but
			// still uses up an attempt.
			if (clen > 0) {
				return buffer.toByteArray();
			}
			retry--;
		}
		throw new FrameException(3);
	}

	/**
	 * Empty data is refused with code 7. Example: 300 bytes give length bytes 0x2C, 0x01 and a
	 * 306-byte frame (2 header, 2 length, 300 data, 2 CRC).
	 */
	private static byte[] buildFrame(byte[] data) throws FrameException {
		if (data.length == 0) {
			throw new FrameException(7);
		}
		int crc16 = root.class_.Crc.compute(data);

		ByteArrayOutputStream transmittedFrame = new ByteArrayOutputStream();

		transmittedFrame.write(66);
		transmittedFrame.write(87);
		transmittedFrame.write(data.length & 0xFF);
		transmittedFrame.write(data.length >> 8 & 0xFF);

		transmittedFrame.write(data, 0, data.length);

		transmittedFrame.write(crc16 & 0xFF);
		transmittedFrame.write(crc16 >> 8 & 0xFF);

		return transmittedFrame.toByteArray();
	}

	/**
	 * Checks run in the order header, length, CRC, and the payload is written to frame only when
	 * all three pass. Example: a length of 5 needs exactly 7 bytes after the first four, else the
	 * result is -2.
	 */
	private static int parseFrame(byte[] data, ByteArrayOutputStream frame) throws FrameException {
		int clen = 0;

		if (data.length == 0) {
			throw new FrameException(7);
		}

		ByteArrayInputStream frameBuffer = new ByteArrayInputStream(data);

		int id1 = frameBuffer.read();
		int id2 = frameBuffer.read();

		if ((id1 == 66) && (id2 == 87)) {
			// Low byte first, matching buildFrame.
			int length = frameBuffer.read() | frameBuffer.read() << 8;

			int remain = frameBuffer.available();
			if (length + 2 != remain) {
				clen = -2;
			} else {
				byte[] frameData = new byte[length];
				int tmplen = frameBuffer.read(frameData, 0, length);
				if (tmplen != frameData.length) {
					clen = -2;
				} else {
					int rcrc = frameBuffer.read() | frameBuffer.read() << 8;
					int crc16 = root.class_.Crc.compute(frameData);
					if (rcrc != crc16) {
						clen = -3;
					} else {
						frame.write(frameData, 0, length);
						clen = length;
					}
				}
			}
		} else {
			clen = -1;
		}

		return clen;
	}

	public final PhysicalDriver getDriver() {
		return this.driver;
	}

	public final void setDriver(PhysicalDriver driver) {
		this.driver = driver;
	}

	/**
	 * All four callbacks are called from inside the synchronized send or receive, so they run with
	 * the instance lock held.
	 */
	public static abstract interface Listener {

		public abstract void onFrameSent();

		public abstract void onFrameReceived();

		public abstract void onCrcError();

		public abstract void onWrongHeader();
	}

}
