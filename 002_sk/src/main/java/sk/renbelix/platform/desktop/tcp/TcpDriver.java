/*
 * Carries COBS frames over a TCP socket, using the same framing with zero delimiters as the serial
 * driver. connect opens a new socket with Nagle disabled, a 5000 ms connect timeout and a read
 * timeout of timeout ms. send encodes, writes and flushes a frame, and recv decodes one frame and
 * logs every raw byte it read in hex. Any failure in connect, send or recv closes the socket and
 * drops it through deinit.
 */
package sk.renbelix.platform.desktop.tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import root.this_.HexUtils;
import sk.renbelix.cryptoprotocol.exception.PhysicalDriverException;
import sk.renbelix.cryptoprotocol.layers.PhysicalDriver;
import sk.renbelix.cryptoprotocol.utils.Cobs;

public class TcpDriver implements PhysicalDriver {

	private final Logger logger = LoggerManager.getLogger(TcpDriver.class.getName());

	private String ip;
	private int port;
	private int timeout;
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private ByteArrayOutputStream bos;
	private long receivedBytesTotal;

	/**
	 * Only stores the settings; no connection is made until connect.
	 */
	public TcpDriver(String ip, int port, int timeout) {
		super();
		this.ip = ip;
		this.port = port;
		this.timeout = timeout;
		this.receivedBytesTotal = 0;
		this.bos = new ByteArrayOutputStream();
	}

	/**
	 * There is nothing to look up here; connect does all the setup.
	 */
	@Override
	public void init() {
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void connect() throws PhysicalDriverException {
		try {
			logger.info(new StringBuilder("Openning socket: ").append(ip).append(":").append(port).append("With timeout: ").append(timeout).toString());
			socket = new Socket();
			socket.setTcpNoDelay(true);
			socket.connect(new InetSocketAddress(ip, port), 5000);
			// Each read then blocks at most timeout ms and throws SocketTimeoutException, which
			// recv reports as TIMEOUT.
			socket.setSoTimeout(timeout);
			logger.info("Port opened");
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			// Drops bytes that are already available so that recv starts with fresh input.
			while (inputStream.available() > 0) {
				inputStream.read();
			}
		} catch (Exception e) {
			deinit();
			throw new PhysicalDriverException(PhysicalDriverException.OPENING_CHANNEL_ERROR, e);
		}
	}

	@Override
	public void send(byte[] frame) throws PhysicalDriverException {
		try {
			byte[] cobsFrame = Cobs.encode(frame);
			outputStream.write(cobsFrame);
			// Flushing, together with TCP_NODELAY set in connect, sends the frame out at once.
			outputStream.flush();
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
		// Collects every raw byte read, including bytes skipped while syncing, for the hex debug
		// log in finally; bos holds only the decoded payload.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			bos.reset();
			// COBS decoding: a frame starts after a zero byte and ends with the next zero byte
			boolean waitForSof = true;
			int prevVal = -1;
			int copy = 0;
			int code = 0xFF;
			int read = 0;
			byte[] codeArray = new byte[1];
			while (true) {
				if (copy > 0) {
					// read may return fewer bytes than asked on a socket; short reads are
					// repeated until the group is complete or the stream ends.
					byte[] b1 = new byte[copy];
					int got = 0;
					while (got < copy) {
						read = inputStream.read(b1, got, copy - got);
						if (read < 0) {
							// read returns -1 at end of stream, so got stays short and the frame
							// fails with TIMEOUT.
							break;
						}
						got += read;
					}
					baos.write(b1, 0, got);
					receivedBytesTotal += got;
					if (got != copy) {
						throw new PhysicalDriverException(PhysicalDriverException.TIMEOUT);
					}
					bos.write(b1, 0, b1.length);
					copy = 0;
				} else {
					// A single-byte read that returns -1 at end of stream fails with TIMEOUT.
					read = inputStream.read(codeArray, 0, 1);
					receivedBytesTotal += 1;
					if (read != codeArray.length) {
						throw new PhysicalDriverException(PhysicalDriverException.TIMEOUT);
					}
					baos.write(codeArray);
					int val = codeArray[0] & 0xFF;
					// Same sync as the serial driver: wait for a zero and then a non-zero code
					// byte.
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
					if (val == 0) {
						return bos.toByteArray();
					}
					// Example: after sync, 02 AA 01 00 gives AA, then a zero for the 01 group, and
					// the frame returned is AA 00.
					if (code != 0xFF) {
						bos.write(0);
					}
					code = val;
					copy = val;
					copy--;
				}
			}
		} catch (PhysicalDriverException e) {
			deinit();
			throw e;
		} catch (IOException e) {
			// An IOException, including a read timeout, maps to TIMEOUT.
			deinit();
			logger.error(new StringBuilder("Error receiving frame: ").append(e.getMessage()).toString());
			throw new PhysicalDriverException(PhysicalDriverException.TIMEOUT, e);
		} catch (Exception e) {
			deinit();
			throw new PhysicalDriverException(PhysicalDriverException.RECEIVING_FRAME_ERROR, e);
		} finally {
			logger.debug(new StringBuilder("Received total: ").append(receivedBytesTotal).toString());
			logger.debug(new StringBuilder("Data: ").append(HexUtils.toHex(baos.toByteArray())).toString());

		}
	}

	@Override
	public void close() {
		// Errors while closing are ignored; deinit then clears socket, so the next connect builds
		// a new one.
		if (socket != null) {
			try {
				logger.info("Closing port");
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void deinit() {
		close();
		socket = null;
	}

}
