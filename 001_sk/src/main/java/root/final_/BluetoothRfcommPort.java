/*
 * Connects to a bonded Bluetooth device over an RFCOMM socket and exchanges COBS-framed frames
 * with it. The expected order is init, which finds the configured address among the bonded
 * devices, then connect, which opens the socket and its streams, then any mix of write and read.
 * The busy and initialized flags are shared by every entry point: busy rejects overlapping reads
 * and writes, and initialized lets a repeated init be skipped. When read or write fails, the code
 * calls release, which closes the streams and socket through purge and then drops the socket.
 */
package root.final_;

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

/**
 * Communication port via bluetooth socket
 */
public class BluetoothRfcommPort implements root.catch_.PhysicalDriver {
    /**
     * Shared by all instances and used for error and debug output, while the adapter checks log
     * through android.util.Log instead.
     */
    private static final Logger LOG = LoggerManager.getLogger(BluetoothRfcommPort.class
            .getName());
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private ByteArrayOutputStream receiveBuffer;
    private String address;
    /**
     * Counts bytes across all read calls and is never reset, so the debug line after each read
     * shows a running total.
     */
    private long totalReceived;
    /**
     * Applies separately to each readFully call rather than to a whole frame, so a long frame can
     * take several times this long.
     */
    private int timeoutMillis;
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * A plain flag rather than a lock. It is set before each operation and cleared only on
     * success, so after a failure it stays true and read and write reject calls with code 2 until
     * connect succeeds again.
     */
    private boolean busy = false;
    private boolean initialized = false;

    /**
     * @param address       bluetooth MAC address in format XX-XX-XX-XX-XX-XX
     */
    public BluetoothRfcommPort(String address, int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        // Android reports bonded device addresses with colons, so the dashes are replaced to let
        // the string comparison in init match.
        this.address = address.replace("-", ":");
        this.device = null;
        this.receiveBuffer = new ByteArrayOutputStream();
    }


    public final void init() throws root.void_.PortException {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Skips the work only after a fully successful init. A failed attempt leaves initialized
        // and busy both true, so the next call runs all the checks again.
        if (initialized && !busy) {
            return;
        }
        initialized = true;
        busy = true;

        if (btAdapter == null) {
            Log.d("DemoBlt", "Cannot get bluetooth adapter");
            throw new root.void_.PortException(1);
        }

        if (!btAdapter.isEnabled()) {
            Log.d("DemoBlt", "Bluetooth is not Enabled.");
            throw new root.void_.PortException(1);
        }

        Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
        if (bondedDevices.size() == 0) {
            throw new root.void_.PortException(5);
        }

        boolean found = false;
        // Looks the address up among bonded devices first, so an unpaired address fails with code
        // 5 before getRemoteDevice is tried.
        for (BluetoothDevice bd : bondedDevices) {
            if (bd.getAddress().equals(this.address)) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new root.void_.PortException(5);
        }

        try {
            this.device = btAdapter.getRemoteDevice(this.address);
        } catch (SecurityException e) {
            Log.d("DemoBlt", e.toString());
            throw new root.void_.PortException(5);
        } catch (Exception e) {
            throw new root.void_.PortException(5);
        }

        if (this.device == null) {
            Log.d("DemoBlt", "device == null");
            throw new root.void_.PortException(5);
        }

        initialized = true;
        busy = false;
    }

    public final void connect() throws root.void_.PortException {
        try {
            // busy is cleared only at the end of a successful connect, which is what query relies
            // on to tell success from failure.
            busy = true;
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (Exception e) {
                // Fall back to the hidden createRfcommSocket method on channel 1
                Method m = device.getClass()
                        .getMethod("createRfcommSocket", new Class[]{int.class});
                socket = (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
                socket.connect();
            }

            // Every failure in this method, including a null device when init was not called
            // first, ends as code 1. The only exception is an unconnected socket, which gives code
            // 5.
            if (!socket.isConnected()) {
                throw new root.void_.PortException(5);
            }

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            busy = false;
        }catch(IOException e1){
            throw new root.void_.PortException(1);
        }catch (Exception e) {
            e.printStackTrace();
            throw new root.void_.PortException(1);
        }

    }

    public final void write(byte[] frame) throws root.void_.PortException {
        if (busy) {
            throw new root.void_.PortException(2);
        }
        try {
            busy = true;
            // The frame is COBS-encoded before sending, so read on the peer side can use zero
            // bytes as delimiters.
            byte[] data = root.class_.Cobs.encode(frame);
            outputStream.write(data);
            busy = false;
        } catch (IOException e) {
            LOG.error("Error sending frame", e);
            release();
            throw new root.void_.PortException(2, e);
        } catch (Exception e) {
            release();
            throw new root.void_.PortException(2, e);
        }
    }

    public final byte[] read() throws root.void_.PortException {
        if (busy) {
            throw new root.void_.PortException(2);
        }
        try {
            busy = true;

			/*
             * COBS receive block
			 */
            receiveBuffer.reset();
            // Any non-zero bytes are thrown away until a zero byte is seen, so a frame counts only
            // when it follows at least one delimiter. Repeated zeros before the frame are skipped.
            boolean seekSOF = true;
            int lastRead = -1;

            int bytesRead = 0;

            // 0xFF as the starting code keeps a zero from being inserted before the first block. A
            // real 0xFF code also adds no zero, as COBS requires. For example, the input 00 03 11
            // 22 02 33 00 gives code 3 and copies 11 22, then code 2 inserts a zero and copies 33.
            // The final zero returns 11 22 00 33.
            int code = 0xFF;
            int copy = 0;
            byte[] bufByte = new byte[1];

            while (true) {
                if (copy > 0) {
                    byte[] buf = new byte[copy];
                    bytesRead = readFully(buf);
                    totalReceived += bytesRead;

                    // A timeout from readFully returns -1, which never equals the requested count,
                    // so timeouts and short reads both give code 4.
                    if (bytesRead != copy) {
                        throw new root.void_.PortException(4);
                    }

                    receiveBuffer.write(buf, 0, buf.length);
                    copy = 0;

                } else {
                    bytesRead = readFully(bufByte);
                    totalReceived += bytesRead;

                    if (bytesRead != 1) {
                        throw new root.void_.PortException(4);
                    }
                    int singleByte = bufByte[0] & 0xFF;

                    if (seekSOF
                            && singleByte == 0) {
                        lastRead = 0;
                        continue;
                    }

                    if (seekSOF
                            && lastRead == 0
                            && singleByte != 0) {
                        seekSOF = false;

                        // first non-zero value after SOF
                        // => process it normally

                    } else {
                        // we are looking for SOF
                        if (seekSOF) {
                            lastRead = -1;
                            continue;
                        }
                    }

                    if (singleByte == 0) {
						/*
						 * Zero byte marks the end of frame
						 */
                        busy = false;
                        return receiveBuffer.toByteArray();

                    } else {
                        if (code != 0xFF) {
                            receiveBuffer.write(0);
                        }
                        // The code byte counts itself, so only code minus one data bytes follow it
                        // before the next code byte.
                        code = singleByte;
                        copy = singleByte;
                        copy--;
                    }
                }
            }
        } catch (root.void_.PortException e) {
            // Framing and timeout errors keep their own code, while any other exception is wrapped
            // as code 3. Both paths release the socket first.
            release();
            throw e;
        } catch (Exception e) {
            release();

            throw new root.void_.PortException(3, e);
        } finally {
            LOG.debug("Received total: " + totalReceived);
        }
    }

    /**
     * Polls available every 5 ms until the whole buffer can be read without blocking. It returns
     * -1 on timeout or on any exception, so callers must compare the result with the length they
     * asked for.
     */
    private int readFully(byte[] buf) {
        int bytesNeed = buf.length;
        int available = 0;
        long start = System.currentTimeMillis();
        try {
            while ((available = inputStream.available()) < bytesNeed) {
                if (start + timeoutMillis < System.currentTimeMillis()) {
                    return -1;
                }
                SystemClock.sleep(5);
            }
            return inputStream.read(buf, 0, buf.length);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Only resets initialized. The stream and socket fields stay set unless release() is used,
     * so purge() alone does not allow a later prepare to reconnect.
     */
    public final void purge() {
        // The method does nothing once release has cleared the socket. Each close has its own try
        // so that one failing stream does not stop the socket from closing.
        if (socket != null) {
            LOG.info("Closing port");

            initialized = false;

            try {
                inputStream.close();
            } catch (Exception e) {
            }
            try {
                outputStream.close();
            } catch (Exception e) {
            }

            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    public final void disconnect() {

    }

    public final int getStatus() {
        return timeoutMillis;
    }

    public final void start() throws root.void_.PortException {

    }

    public final void release() {
        purge();
        // Clearing the socket makes later purge calls do nothing. The stream fields keep their
        // closed objects until connect replaces them.
        socket = null;
    }

    public static String[] listPorts() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            Log.d("DemoBlt", "Cannot get bluetooth adapter");

            // An empty array stands for both a missing adapter and a disabled adapter.
            return new String[0];
        }

        if (!btAdapter.isEnabled()) {
            Log.d("DemoBlt", "Bluetooth is not Enabled.");

            return new String[0];
        }

        Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
        String[] ports = new String[bondedDevices.size()];

        int idx = 0;
        for (BluetoothDevice bd : bondedDevices) {
            // Entries carry a BT: prefix before the colon-separated address reported by Android.
            ports[idx] = "BT:" + bd.getAddress();
            idx++;
        }

        return ports;
    }

    public final root.catch_.PhysicalDriver.Answer query(boolean tryConnect) {
        if (!tryConnect && (!initialized || busy)) {
            return root.catch_.PhysicalDriver.Answer.Yes;
        }
        if (tryConnect) {
            // Errors are ignored here because busy tells the outcome. It stays true if init or
            // connect failed partway, giving No, and it is cleared only after a successful
            // connect, giving Yes.
            try {
                this.init();
                this.connect();
            } catch (root.void_.PortException e) {
            }
            if (busy) {
                return root.catch_.PhysicalDriver.Answer.No;
            } else {
                return root.catch_.PhysicalDriver.Answer.Yes;
            }
        } else {
            return root.catch_.PhysicalDriver.Answer.No;
        }
    }
}
