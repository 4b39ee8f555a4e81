/*
 * Carries byte frames over a TCP socket to a fixed host and port. connect must run before write or
 * read, because it creates the socket and its streams, and query calls connect whenever no socket
 * is held. Outgoing frames pass through Cobs.encode. Incoming bytes are synchronized on a zero
 * byte and then decoded group by group until a closing zero. Every I/O failure calls release,
 * which closes the socket and clears it so the next query reconnects.
 */
package root.double_;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import root.long_.HexUtil;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

public class SocketPhysicalDriver implements root.catch_.PhysicalDriver {
	private final Logger logger = LoggerManager.getLogger(SocketPhysicalDriver.class.getName());
	private Socket socket;
	/**
	 * Holds the decoded bytes of the frame being read. It is reset at the start of each read and
	 * reused across calls.
	 */
	private ByteArrayOutputStream receiveBuffer;
	private String host;
	private int port;
	private int timeout;
	private InputStream input;
	private OutputStream output;
	/**
	 * Running count of bytes received over the life of this object, logged after each read.
	 */
	private long totalReceived;

	public SocketPhysicalDriver(final String ip, final int port, final int timeout) {
		host = ip;
		this.port = port;
		this.timeout = timeout;
		totalReceived = 0;
		receiveBuffer = new ByteArrayOutputStream();
	}

	@Override
	public final void init() {
	}

	@Override
	public final int getStatus() {
		return timeout;
	}

	@Override
	public final void connect() throws root.void_.PortException {
		try {
			logger.info(
					new StringBuilder().append("Openning socket: ").append(host).append(":").append(port).append("With timeout: ").append(timeout).toString());
			socket = new Socket();
			socket.setTcpNoDelay(true);
			// The connection attempt gives up after a fixed 5000 ms whatever the configured
			// timeout is. The timeout applies to each later read through setSoTimeout, and its
			// expiry surfaces as an IOException in read.
			socket.connect(new InetSocketAddress(host, port), 5000);
			socket.setSoTimeout(timeout);
			logger.info("Port opened");
			input = socket.getInputStream();
			output = socket.getOutputStream();

			// Bytes already waiting when the connection opens are discarded, so the first read
			// starts on fresh data.
			while (input.available() > 0) {
				input.read();
			}
		} catch (Exception e) {
			// Clearing the socket before throwing leaves query free to reconnect. Code 1 marks a
			// connect failure.
			this.release();

			throw new root.void_.PortException(1, e);
		}

	}

	@Override
	public final void write(byte[] frame) throws root.void_.PortException {
		try {
			byte[] cobsFrame = root.class_.Cobs.encode(frame);

			// Write and flush go together so each encoded frame leaves at once. Any failure
			// releases the socket and raises code 2.
			output.write(cobsFrame);
			output.flush();
		} catch (IOException e) {
			logger.error("Error sending frame", e);
			this.release();

			throw new root.void_.PortException(2, e);
		} catch (Exception e) {
			this.release();
			throw new root.void_.PortException(2, e);
		}

	}

	@Override
	public final byte[] read() throws root.void_.PortException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			receiveBuffer.reset();
			// Until a zero followed by a non-zero byte is seen, every incoming byte is dropped.
			boolean waitForSof = true;
			int prevVal = -1;
			int copy = 0;
			// 0xFF means no group has been decoded yet, so no zero is inserted before the first
			// group's data.
			int code = 0xFF; // 255
			byte[] codeArray = new byte[1];

			while (true) {
				byte[] b;
				int read;
				// copy is the number of data bytes the current group still owes. At zero the next
				// byte is a code byte.
				if (copy <= 0) {
					read = input.read(codeArray, 0, 1);
					++totalReceived;
					if (read != 1) {
						throw new root.void_.PortException(4);
					}

					baos.write(codeArray);
					int val = codeArray[0] & 0xFF;
					if (waitForSof && val == 0) {
						// Frame start is a zero followed by a non-zero code byte
						prevVal = val;
						continue;
					}

					if (waitForSof && prevVal == 0 && val != 0) {
						waitForSof = false;
					} else if (waitForSof) {
						prevVal = -1;
						continue;
					}

					if (val == 0) {
						// Real packet ends with 0
						return receiveBuffer.toByteArray();
					}

					// A zero goes between groups unless the previous code was 0xFF. For example 00
					// 03 11 22 02 33 00 syncs on 00, copies 11 22, inserts 00, copies 33 and
					// returns 11 22 00 33.
					if (code != 0xFF) {
						receiveBuffer.write(0);
					}

					code = val;
					// A code of n is followed by n - 1 data bytes. copy takes n here, and the
					// decrement at the loop end leaves n - 1, so a code of 1 adds no data.
					copy = val;
				} else {
					b = new byte[copy];
					// A single read may return fewer bytes than requested, so reading repeats
					// until the block is complete. Only end of stream before that is a failure
					// (code 4).
					read = 0;
					int n;
					while (read < copy && (n = input.read(b, read, copy - read)) > 0) {
						read += n;
					}
					baos.write(b, 0, read);
					totalReceived += read;
					if (read != copy) {
						throw new root.void_.PortException(4);
					}

					receiveBuffer.write(b, 0, b.length);
					copy = 0;
					continue;
				}
				--copy;
			}
		} catch (root.void_.PortException e) {
			// Every failure path releases the socket. The finally block still logs the count and
			// all raw bytes seen, sync and code bytes included.
			this.release();
			throw e;
		} catch (IOException e) {
			// A read timeout set through setSoTimeout also lands here, as code 4.
			this.release();
			logger.error(new StringBuilder().append("Error receiving frame: ").append(e.getMessage()).toString());
			throw new root.void_.PortException(4, e);
		} catch (Exception e) {
			this.release();
			throw new root.void_.PortException(3, e);
		} finally {
			logger.debug(new StringBuilder().append("Received total: ").append(totalReceived).toString());
			logger.debug(new StringBuilder().append("Data: ").append(HexUtil.toHex(baos.toByteArray())).toString());
		}
	}

	@Override
	public final void purge() {
		// Only closes the socket. The field stays non-null, so query keeps treating it as open
		// until release clears it.
		if (socket != null) {
			try {
				logger.info("Closing port");
				socket.close();
			} catch (Exception ignored) {
			}
		} else {
			return;
		}

	}

	@Override
	public final void release() {
		purge();
		socket = null;
	}

	@Override
	public final void disconnect() {
	}

	@Override
	public final void start() throws root.void_.PortException {
	}

	@Override
	public final Answer query(final boolean tryConnect) {
		// A non-null socket is taken as open. release nulls it, so failed I/O lets tryOpen
		// reconnect.
		if (socket != null) {
			return Answer.Yes;
		} else {
			try {
				this.connect();

				return Answer.Yes;
			} catch (root.void_.PortException ex) {
				return Answer.No;
			}
		}
	}
}
