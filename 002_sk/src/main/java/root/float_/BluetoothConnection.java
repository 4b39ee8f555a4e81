/*
 * Connects to an already paired Bluetooth device by address over an RFCOMM socket, then sends and
 * receives frames as byte arrays. Calls must go in order: constructor, prepare (checks the adapter
 * and that the address is bonded), connect (opens the socket and its streams), then send and
 * receive. The busy flag is shared by these steps: send and receive refuse to start while it is
 * set, and any failure inside them calls disconnect. Incoming bytes are unstuffed in receive from
 * a zero-delimited stream, using readInto, which polls the stream until enough bytes arrive or
 * timeoutMs runs out.
 */
package root.float_;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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

public class BluetoothConnection implements root.class_.do_ {

	private static final Logger LOGGER =
			LoggerManager.getLogger(BluetoothConnection.class.getName());

	private String address;
	private BluetoothDevice device;
	private BluetoothSocket socket;
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private OutputStream outputStream;
	private InputStream  inputStream;
	private boolean busy = false;
	private boolean initialized = false;
	private int timeoutMs;
	private ByteArrayOutputStream receiveBuffer;

	private long totalReceived;
	
	public BluetoothConnection(String address, int aTimeoutMs) {
		timeoutMs = aTimeoutMs;
		// Dashes become colons, so "00-11-22-33-44-55" turns into "00:11:22:33:44:55", the form
		// compared against bonded device addresses in prepare.
		this.address = address.replace("-", ":");
		device = null;
		receiveBuffer = new ByteArrayOutputStream();
	}
	
	@Override
	public final void prepare() throws root.break_.do_
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Returns early only after a completed prepare; a run that threw leaves busy true, so the
		// next call repeats every check.
		if (initialized && busy == false) {
			return;
		}
		initialized = true;
		busy = true;

		if (adapter == null) {
			Log.d("BowaBlt", "Cannot get bluetooth adapter");
			throw new root.break_.do_(1);
		}

		if (!adapter.isEnabled()) {
			Log.d("BowaBlt", "Bluetooth is not Enabled.");
			throw new root.break_.do_(1);
		}

		boolean found = false;
		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		// An empty bonded set and an address missing from it both end with code 5.
		if (devices.size() == 0) {
			throw new root.break_.do_(5);
		}
		// The device must already be paired
		for (BluetoothDevice bd : devices) {
			if (bd.getAddress().equals(address)) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new root.break_.do_(5);
		}
		try {
			device =  adapter.getRemoteDevice(address);
		} catch (SecurityException ex) {
			Log.d("BowaBlt", ex.toString());
			throw new root.break_.do_(5);
		} catch (Exception ex) {
			throw new root.break_.do_(5);
		}
		if (device == null) {
			Log.d("BowaBlt", "device == null");
			throw new root.break_.do_(5);
		}
		initialized = true;
		busy = false;
	}
	
	@Override
	public final void connect() throws root.break_.do_
	{
		try { 
			busy = true;
			try
			{
				// Any failure of the service-record socket falls through to the reflective call on
				// channel 1; a failure there reaches the outer catch and ends with code 1.
				socket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				socket.connect();
			} catch (Exception ex) {
				// Fall back to the hidden API with a fixed RFCOMM channel
				Method m = device.getClass().getMethod(
						"createRfcommSocket", int.class);
				socket = (BluetoothSocket)m.invoke(device, 1);
				socket.connect();
			}				
			if (!socket.isConnected())
				throw new root.break_.do_(5);
			inputStream  = socket.getInputStream();
			outputStream = socket.getOutputStream();
			busy = false;
		} catch (IOException e1) {
			throw new root.break_.do_(1);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new root.break_.do_(1);
		}
	}
	
	@Override
	public final void send(byte[] frame) throws root.break_.do_
	{
		byte[] cobsFrame;
		// Also refuses after an earlier send, receive or connect threw while holding busy, since
		// those paths do not clear it.
		if (busy)
			throw new root.break_.do_(2);
		try
		{
			busy = true;

			// The bytes written are whatever this call returns for the frame, not the frame
			// itself.
			cobsFrame = root.if_.do_.do__2.do__6(frame);
			outputStream.write(cobsFrame);
			
			busy = false;
		} catch (IOException e) {
			LOGGER.error("Error sending frame", e);
			disconnect();
			throw new root.break_.do_(2, e);
		}
		catch (Exception e)
		{
			disconnect();
			throw new root.break_.do_(2, e);
		}
	}
	
	@Override
	public final byte[] receive() throws root.break_.do_
	{
		byte[] frame;
		boolean lookForStart = true;
		int prev = -1;
		int data  = 255;
		byte[] b1 = new byte[1];

		byte[] b;
		// Receiving is refused while busy, as in send, with code 2.
		if (busy) throw new root.break_.do_(2);
		try
		{
			busy = true;

			receiveBuffer.reset();

			// COBS decoding: a frame starts after a 0x00 byte and ends at the next 0x00
			int toRead = 0;
			// Bytes before a 0 followed by a nonzero byte are dropped. After that each nonzero
			// code c is followed by c-1 data bytes, and a 0 is written before each later block
			// unless the previous code was 255. For example 00 03 11 22 02 33 00 yields 11 22 00
			// 33.
			while (true)
			{
				if (toRead > 0)
				{
					b = new byte[toRead];
					int read = readInto(b);
					totalReceived += read;
					// A short or timed-out read gives code 4 and disconnects.
					if (read != toRead)
					{
						throw new root.break_.do_(4);
					}
					receiveBuffer.write(b, 0, b.length);
					toRead = 0;
				}
				else
				{
					int read = readInto(b1);
					totalReceived += read;
					if (read != 1)
					{
						throw new root.break_.do_(4);
					}
					int c = b1[0] & 0xff;
					if (lookForStart && prev == -1 && c == 0)
					{
						prev = c;
						continue;
					}
					if (lookForStart && prev == 0 && c != 0)
					{
						lookForStart = false;
					}
					else if (lookForStart)
					{
						prev = (c == 0) ? 0 : -1;
						continue;
					}
					if (c == 0)
					{
						break;
					}
					else
					{
						if (data != 255)
						{
							receiveBuffer.write(0);
						}
						data = c;
						toRead = data - 1;
					}
				}
			}
			
			frame = receiveBuffer.toByteArray();
			busy = false;
		}
		catch (root.break_.do_ e)
		{
			disconnect();
			throw e;
		}
		catch (Exception e)
		{
			disconnect();
			throw new root.break_.do_(3, e);
		}
		finally
		{
			LOGGER.debug("Received total: " + totalReceived);
		}
		
		return frame;
	}
	
	/**
	 * Polls available() every 5 ms until the whole buffer can be read at once, so the later read
	 * does not block; returns -1 on timeout or on any exception.
	 */
	private int readInto(byte[] buffer)
	{
		int toRead = buffer.length;
		long start = System.currentTimeMillis();
		try {
			while (inputStream.available() < toRead)
			{
				if (start + timeoutMs < System.currentTimeMillis())
				{
					return -1;
				}
				SystemClock.sleep(5);
			}
			return inputStream.read(buffer, 0, buffer.length);
		} catch (Exception e) {
			return -1;
		}
	}
	
	@Override
	public final void closePort()
	{
		if (socket != null)
		{
		  // The streams are closed before the socket; an IOException skips the rest and leaves
		  // initialized set.
		  try {
			  if (inputStream != null) inputStream.close();
			  if (outputStream != null) outputStream.close();
			  socket.close();
			  initialized = false;
		  } catch (IOException ex) { }
		  LOGGER.info("Closing port");
		}
	}

	@Override
	public final int getTimeout()
	{
		return timeoutMs;
	}
	
	@Override
	public final void disconnect()
	{
		closePort();
		// Clearing socket makes any later closePort call do nothing.
		socket = null;
	}

	public static String [] listPorts() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Log.d("BowaBlt", "Cannot get bluetooth adapter");
			return new String[0];
		}
		if (!adapter.isEnabled()) {
			Log.d("BowaBlt", "Bluetooth is not Enabled.");
			return new String[0];
		}
		String [] list;
		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		list = new String[devices.size()];
		int idx = 0;
		for (BluetoothDevice bd : devices) {
			// Each entry is the bonded address prefixed with "BT:"; a missing or disabled adapter
			// gives an empty array.
			list[idx++] = "BT:" + bd.getAddress();
		}
		return list;
	}
	
}
