/*
 * Drives a paired Bluetooth device as a serial link over RFCOMM: frames go out COBS-encoded and
 * come back as zero-delimited COBS frames that are decoded while they are read. Callers run init
 * to resolve the bonded device, then connect to open the socket and streams, then send and recv.
 * The shared error flag is set at the start of each of these steps and cleared only when the step
 * succeeds, so one failure blocks later send and recv calls and makes the next init redo its
 * checks. Failed send or recv calls deinit, which closes the streams and socket and drops the
 * socket.
 */
package sk.renbelix.platform.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.cryptoprotocol.exception.PhysicalDriverException;
import sk.renbelix.cryptoprotocol.layers.PhysicalDriver;
import sk.renbelix.cryptoprotocol.utils.Cobs;

public class BluetoothDriver implements PhysicalDriver {

	private static final Logger logger = LoggerManager
			.getLogger(BluetoothDriver.class.getName());

	private String address;

	/**
	 * Milliseconds the private read helper waits for enough bytes before giving up.
	 */
	private int timeout; // read timeout

	private BluetoothDevice device;
	private BluetoothSocket socket;

	private OutputStream outputStream;
	private InputStream inputStream;

	private boolean initialized;

	/**
	 * Set at the start of each operation and cleared only when it succeeds, so an exception leaves
	 * it true.
	 */
	private boolean error = false;

	private ByteArrayOutputStream bos;

	/**
	 * Running count of bytes read across all recv calls, logged after each call.
	 */
	private long receivedBytesTotal;

	public BluetoothDriver(String address, int timeout) {

		this.initialized = false;
		this.timeout = timeout;

		// Dashes become colons so that an address such as AA-BB-CC-DD-EE-FF matches the
		// colon-separated form returned by BluetoothDevice.getAddress.
		this.address = address.replace("-", ":");
		this.device = null;
		this.bos = new ByteArrayOutputStream();

	}

	private static final UUID SERIAL_PROFILE_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	@Override
	public void init() throws PhysicalDriverException {	
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

		// Returns early only after a previous init finished without error; otherwise every check
		// below runs again.
		if (initialized && !error) {
			return;
		}

		initialized = true;
		// Stays true until the last line, so every throw below leaves the driver marked as failed.
		error = true;

		if (bluetooth == null) {
			Log.d("BowaBlt", "Cannot get bluetooth adapter");
			throw new PhysicalDriverException(PhysicalDriverException.OPENING_CHANNEL_ERROR);
		}

		if (!bluetooth.isEnabled()) {
			Log.d("BowaBlt", "Bluetooth is not Enabled.");
			throw new PhysicalDriverException(PhysicalDriverException.OPENING_CHANNEL_ERROR);
		}

		final Set<BluetoothDevice> devices = bluetooth.getBondedDevices();

		if (devices.size() == 0) {
			throw new PhysicalDriverException(PhysicalDriverException.CHANNEL_DOES_NOT_EXISTS);
		}

		// check if address within paired devices
		boolean found = false;
		for (final BluetoothDevice bd : devices) {
			// The comparison is exact and case-sensitive against the normalized address.
			if (bd.getAddress().equals(address)) {
				found = true;
				break;
			}
		}

		if (!found) {
			throw new PhysicalDriverException(PhysicalDriverException.CHANNEL_DOES_NOT_EXISTS);
		}

		try {
			device = bluetooth.getRemoteDevice(address);
		} catch (final SecurityException ex) {
			Log.d("BowaBlt", ex.toString());
			throw new PhysicalDriverException(PhysicalDriverException.CHANNEL_DOES_NOT_EXISTS);
		}
		
		catch (Exception ex) {
			throw new PhysicalDriverException(PhysicalDriverException.CHANNEL_DOES_NOT_EXISTS);
		}

		if (device == null) {
			Log.d("BowaBlt", "device == null");
			throw new PhysicalDriverException(PhysicalDriverException.CHANNEL_DOES_NOT_EXISTS);
		}

		initialized = true;
		error = false;
	}

	@Override
	public void connect() throws PhysicalDriverException {

		try {
			// Stays true unless the socket connects and both streams are obtained.
			error = true;

			try {
				socket = device.createRfcommSocketToServiceRecord(SERIAL_PROFILE_UUID);
				socket.connect();
			} catch (Exception ex) {
				// Fallback when the service-record socket fails: reflection calls
				// createRfcommSocket on channel 1.
				final Method m = device.getClass().getMethod("createRfcommSocket",new Class[] { int.class });
				socket = (BluetoothSocket) m.invoke(device, 1);
				socket.connect();
			}

			if (!socket.isConnected()) {
				throw new PhysicalDriverException(PhysicalDriverException.CHANNEL_DOES_NOT_EXISTS);
			}

			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			
			
			error = false;
		} catch (IOException e) {
			throw new PhysicalDriverException(PhysicalDriverException.OPENING_CHANNEL_ERROR);			
		} catch (Exception e) {
			e.printStackTrace();
			throw new PhysicalDriverException(PhysicalDriverException.OPENING_CHANNEL_ERROR);					
		}
	}

	@Override
	public void send(final byte[] frame) throws PhysicalDriverException {


		try {
			// Refuses to write after any earlier failure, until init and connect run again.
			if (error) {
				throw new PhysicalDriverException(PhysicalDriverException.SENDING_FRAME_ERROR);
			}

			error = true;

			final byte[] cobsFrame = Cobs.encode(frame);
						

			// send
			outputStream.write(cobsFrame);
			// no error
			error = false;
		} catch (final IOException e) {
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
			if (error) {
				throw new PhysicalDriverException(PhysicalDriverException.SENDING_FRAME_ERROR);
			}

			error = true;

			// The buffer is reused across calls, so it is cleared before each frame.
			bos.reset();

			boolean waitForSof = true;

			// data_subframe y, where 1 <= y <= 0xFE contains exactly (y-1) real
			// message bytes,
			// followed by a zero byte
			// if the original block contained a zero byte at this point in the
			// frame.
			// If the original block contained (x-1) real message bytes
			// (0 <= x <= max_block_size) a zero byte must always be present.
			// Otherwise, the subframe is the last subframe of the frame and
			// contains its own "real" value.
			// a code of 0xFF is used for a full block of 0xFE real message
			// bytes
			// and does not imply a zero byte following that block.

			int prevVal = -1;
			// Count of data bytes still owed by the current code byte; it is read in one block on
			// the next pass.
			int r = 0;
			// Starts at 0xFF so that no zero is inserted before the first block of a frame.
			int code = 0xFF;

			int read;
			while (true) {
				if (r > 0) {
					byte[] b = new byte[r];
					read = read(b);
					receivedBytesTotal += read;

					if (read != r) {
						throw new PhysicalDriverException(PhysicalDriverException.TIMEOUT);
					}

					bos.write(b, 0, b.length);
					r = 0;
				}

				r = 0;

				byte[] b = new byte[1];
				read = read(b);
				receivedBytesTotal += read;

				if (read != b.length) {
					throw new PhysicalDriverException(PhysicalDriverException.TIMEOUT);
				}

				int val = b[0] & 0xFF;

				// A frame starts only at a zero byte followed by a non-zero byte. Repeated zeros
				// keep waiting, and a non-zero byte with no zero before it is dropped.
				if (waitForSof) {
					if (val == 0) {
						prevVal = 0;
						continue;
					} else if (prevVal == 0 && val != 0) {
						waitForSof = false;
					} else {
						prevVal = -1;
						continue;
					}
				}

				// end
				if (val == 0) {
					error = false;
					return bos.toByteArray();
				}

				// code
				if (code != 0xFF) {
					bos.write(0);
				}

				code = val;

				// data
				r = val;
				r--;

			}

		} catch (final PhysicalDriverException e) {
			deinit();
			throw e;
		} catch (final Exception e) {
			deinit();
			throw new PhysicalDriverException(PhysicalDriverException.RECEIVING_FRAME_ERROR, e);
		} finally {
			logger.debug("Received total: " + receivedBytesTotal);
		}
	}

	/**
	 * Polls available() every 5 ms until the whole buffer can be filled in one read. It returns -1
	 * on timeout or on any exception, and recv reports either case as a timeout.
	 */
	private int read(final byte[] buffer) {

		int toRead = buffer.length;
		final long st = System.currentTimeMillis();
		int av = 0;

		try {
			int read;
			while (true) {

				av = inputStream.available();
				if (av >= toRead) {
					read = inputStream.read(buffer, 0, buffer.length);
					return read;
				}

				if ((st + timeout) < System.currentTimeMillis()) {
					return -1;
				}

				SystemClock.sleep(5);
			}
		} catch (final Exception ex) {
			return -1;
		}
	}

	@Override
	public void close() {
		if (socket != null) {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
				// Resets initialized only when every close succeeds.
				socket.close();
				initialized = false;
			} catch (IOException e) {

			}
			
			logger.info("Closing port");
		}
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void deinit() {
		close();
		// Nulling the socket makes any later close call do nothing.
		socket = null;
	}

	/**
	 * Lists each bonded device as "BT:" plus its address. It returns an empty array when there is
	 * no adapter or Bluetooth is off.
	 */
	public static String[] getAvailableConnectionPorts(Context context) {
		final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

		if (bluetooth == null) {
			Log.d("BowaBlt", "Cannot get bluetooth adapter");
			return new String[] {};
		}

		if (!bluetooth.isEnabled()) {
			Log.d("BowaBlt", "Bluetooth is not Enabled.");
			return new String[] {};
		}

		final Set<BluetoothDevice> devices = bluetooth.getBondedDevices();

		boolean found = false;
		final String ports[] = new String[devices.size()];
		int i = 0;
		for (final BluetoothDevice bd : devices) {
			ports[i] = "BT:" + bd.getAddress();
			i++;
		}

		return ports;
	}
}
