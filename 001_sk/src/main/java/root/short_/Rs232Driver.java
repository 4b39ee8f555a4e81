/*
 * Runs a USB serial adapter, through the felhr usbserial library, as a port that sends and
 * receives frames. Outgoing frames are COBS-encoded by root.class_.Cobs and written to the device.
 * Incoming bytes are pushed by the library's read callback into a bounded queue, and read()
 * rebuilds one zero-delimited frame from that queue. Construction (or init) registers a broadcast
 * receiver and looks for the adapter with the configured vendor and product id, asking the user
 * for permission. connect() then opens that device on ConnectionThread and waits for it to finish.
 * The connected flag, usbDevice and serialDevice are changed by the receiver, ConnectionThread,
 * purge and connect, so write and read work only after a successful connect.
 */
package root.short_;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

public class Rs232Driver implements root.catch_.PhysicalDriver {
    private static final Logger logger = LoggerManager.getLogger(Rs232Driver.class.getName());

    public enum BaudRate {
        Rate_1200bd(1200),
        Rate_2400bd(2400),
        Rate_4800bd(4800),
        Rate_9600bd(9600),
        Rate_19200bd(19200),
        Rate_38400bd(38400),
        Rate_57600bd(57600),
        Rate_115200bd(115200),
        Rate_230400bd(230400),
        Rate_460800bd(460800),
        Rate_921600bd(921600),
        Rate_Unknown(-1);

        int rate;

        private BaudRate(int rate) {
            this.rate = rate;
        }

        /**
         * Parses the decimal text and returns the constant whose rate matches, so "9600" gives
         * Rate_9600bd and "300" gives Rate_Unknown; text that is not an integer makes parseInt
         * throw NumberFormatException.
         */
        public static BaudRate fromBaudRate(String baudRate) {
            int baudRateInt = Integer.parseInt(baudRate);

            for (BaudRate rate : BaudRate.values()) {
                if (rate.rate == baudRateInt) {
                    return rate;
                }
            }

            return Rate_Unknown;
        }

        /**
         * @return the rate
         */
        public final int getRate() {
            return rate;
        }
    }

    private static final String TAG = "FelhrRs232Driver";

    private static final String ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    private static final String ACTION_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";

    private static final String ACTION_USB_READY = "sk.renbelix.connectivityservices.USB_READY";
    private static final String ACTION_USB_NOT_SUPPORTED = "sk.renbelix.usbservice.USB_NOT_SUPPORTED";
    private static String ACTION_NO_USB = "sk.renbelix.usbservice.NO_USB";
    private static final String ACTION_USB_PERMISSION_GRANTED = "sk.renbelix.usbservice.USB_PERMISSION_GRANTED";
    private static final String ACTION_USB_PERMISSION_NOT_GRANTED = "sk.renbelix.usbservice.USB_PERMISSION_NOT_GRANTED";
    private static final String ACTION_USB_DISCONNECTED = "sk.renbelix.usbservice.USB_DISCONNECTED";

    private static final String ACTION_CDC_DRIVER_NOT_WORKING = "sk.renbelix.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING";
    private static final String ACTION_USB_DEVICE_NOT_WORKING = "sk.renbelix.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING";

    private static final String ACTION_USB_PERMISSION = "sk.renbelix.USB_PERMISSION";

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private UsbSerialDevice serialDevice;

    private final int vendorId;
    private final int productId;

    private BaudRate baudRate;

    /**
     * Filled by readCallback and emptied by readFully; its capacity is 4096 bytes, and the
     * constructor does not use internalQueueSize.
     */
    private BlockingQueue<Byte> readQueue;
    /**
     * Set true only by ConnectionThread after the device opens, and set false by purge or by a
     * detach of this device.
     */
    private boolean connected;
    private boolean receiverRegistered;
    /**
     * Used in milliseconds, both as the permission wait in ConnectionThread and as the per-call
     * wait in readFully.
     */
    private int timeout;
    private long totalReceived;

    private Context context;

    public Rs232Driver(Context context, int vid, int pid, BaudRate baudRate, int timeout, int internalQueueSize) {
        // Keeps the application context, because the receiver registered here outlives the
        // caller's context.
        this.context = context.getApplicationContext();
        this.vendorId = vid;
        this.productId = pid;
        this.baudRate = baudRate;
        this.timeout = timeout;
        connected = false;
        // The receiver is registered before findUsbDevice asks for permission, so the permission
        // broadcast that answers the request is not missed.
        registerUsbReceiver();
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        findUsbDevice();
        readQueue = new ArrayBlockingQueue<>(4096);
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_DEVICE_ATTACHED);
        context.registerReceiver(usbReceiver, filter);
        receiverRegistered = true;
    }

    private void requestUserPermission() {
        Log.d(TAG, String.format("requestUserPermission(%X:%X)", usbDevice.getVendorId(), usbDevice.getProductId()));
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(usbDevice, mPendingIntent);
    }

    /**
     * Logs every attached device, then stops at the first device that the library supports and
     * whose vid and pid both match, leaving it in usbDevice and asking for permission. If none
     * matches, usbDevice ends null. When the device list is empty, usbDevice keeps whatever value
     * it had before.
     */
    private void findUsbDevice() {
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                usbDevice = entry.getValue();
                Log.d(TAG, String.format("USBDevice.HashMap (vid:pid) (%X:%X)-%b class:%X:%X name:%s",
                        usbDevice.getVendorId(), usbDevice.getProductId(), UsbSerialDevice.isSupported(usbDevice),
                        usbDevice.getDeviceClass(), usbDevice.getDeviceSubclass(), usbDevice.getDeviceName()));
            }
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                usbDevice = entry.getValue();
                int deviceVID = usbDevice.getVendorId();
                int devicePID = usbDevice.getProductId();

                if (UsbSerialDevice.isSupported(usbDevice) && vendorId == deviceVID && productId == devicePID) {
                    // There is a device connected to our Android device. Try to open it as a Serial Port.
                    requestUserPermission();
                    break;
                }
                // Clears the candidate so that, if the loop ends without a match, usbDevice is
                // null and ConnectionThread refuses to open.
                usbConnection = null;
                usbDevice = null;
            }
            if (usbDevice == null) {
                Log.d(TAG, "There are no USB devices connected (but usb host were listed). Send an intent to MainActivity.");
            }
        }
        else {
            // There are no USB devices connected.
            Log.d(TAG, "findSerialPortDevice() usbManager returned empty device list.");
        }
    }

    @Override
    public final void init() {
        // Drops bytes left over from an earlier session, so the next read starts on fresh data.
        readQueue.clear();
        findUsbDevice();
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent receivedIntent) {
            // The receiver only rebroadcasts these events as the app's own actions; the permission
            // answer itself is later read by ConnectionThread through hasPermission.
            switch (receivedIntent.getAction()) {
                case ACTION_USB_PERMISSION:
                    boolean granted = receivedIntent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                    if (granted) // User accepted our USB connection
                    {
                        Intent intent = new Intent(ACTION_USB_PERMISSION_GRANTED);
                        context.sendBroadcast(intent);
                    }
                    else // User did not accept our USB connection
                    {
                        Intent intent = new Intent(ACTION_USB_PERMISSION_NOT_GRANTED);
                        context.sendBroadcast(intent);
                    }
                    break;
                case ACTION_USB_DEVICE_ATTACHED:
                    // Searches for the device again only while no device is open, so plugging in
                    // other devices does not disturb an open session.
                    if (!connected) {
                        findUsbDevice();
                    }
                    break;
                case ACTION_USB_DEVICE_DETACHED:
                    // Usb device was disconnected, broadcast it
                    UsbDevice detachedDevice = receivedIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A detach of some other device is ignored. A detach that carries no device is
                    // treated as this device.
                    if (detachedDevice != null && !detachedDevice.equals(usbDevice)) {
                        break;
                    }
                    Intent intent = new Intent(ACTION_USB_DISCONNECTED);
                    context.sendBroadcast(intent);
                    if (connected) {
                        serialDevice.close();
                    }
                    connected = false;
                    break;
            }
        }
    };

    @Override
    public final void connect() throws root.void_.PortException {
        // release may have unregistered the receiver, so it is registered again here before
        // opening.
        if (!receiverRegistered) {
            registerUsbReceiver();
        }
        ConnectionThread connectionThread = new ConnectionThread();
        connectionThread.start();

        try {
            // Joining right away makes connect synchronous; it can block for up to timeout
            // milliseconds while waiting for permission.
            connectionThread.join();
        } catch (InterruptedException e) {
            throw new root.void_.PortException(1);
        }

        if (!connectionThread.opened) {
            throw new root.void_.PortException(1);
        }
    }

    @Override
    public final void disconnect() throws root.void_.PortException {

    }

    @Override
    public final void start() throws root.void_.PortException {
    }

    @Override
    public final void purge() {
        // Only an open device is closed. The flag is cleared in every case, so write and read fail
        // with code 5 until connect succeeds again.
        if (connected) {
            serialDevice.close();
        }
        connected = false;
    }

    @Override
    public final void write(byte[] bytes) throws root.void_.PortException {
        if (!connected) {
            throw new root.void_.PortException(5);
        }
        try {
            // The whole payload is encoded before any write, and any failure from encoding or
            // writing is wrapped as code 2.
            byte[] buffer = root.class_.Cobs.encode(bytes);
            serialDevice.write(buffer);
        } catch (Exception e) {
            throw new root.void_.PortException(2, e);
        }
    }

    /**
     * Reads one COBS encoded frame; waits for a zero start byte, then decodes up to the closing zero.
     */
    @Override
    public final byte[] read() throws root.void_.PortException {
        if (!connected) {
            throw new root.void_.PortException(5);
        }
        try {
            // skipZero stays true until a zero byte is followed by a nonzero byte; bytes before
            // that are dropped, so decoding starts on a frame boundary.
            boolean skipZero = true;
            int prevChar = -1;
            int count = 0;
            // 0xFF is used as "no previous block". A zero is inserted between blocks only when the
            // previous code was below 0xFF, because a full 0xFF block implies no zero.
            int code = 0xFF;
            byte[] b = new byte[1];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.reset();
            do {
                // A positive count means the data bytes of the current block are still pending,
                // and they are read in one step.
                if (count > 0) {
                    byte[] buffer = new byte[count];
                    // A short read means the timeout ran out while waiting for the rest of a
                    // block; the partial frame is discarded and the error surfaces as code 4.
                    int read = readFully(buffer);
                    totalReceived += read;
                    if (read != buffer.length) {
                        throw new root.void_.PortException(4);
                    }
                    output.write(buffer, 0, buffer.length);
                    count = 0;
                } else {
                    int read = readFully(b);
                    totalReceived += read;
                    if (read != b.length) {
                        throw new root.void_.PortException(4);
                    }
                    int len = b[0] & 0xFF;
                    if (skipZero && len == 0x00) {
                        prevChar = 0x00;
                        continue;
                    }
                    // Example: for 00 03 11 22 02 33 00, the leading 00 sets prevChar, and 03 ends
                    // the skipping and starts a block with count 2. After 11 22, code 02 adds a 00
                    // and count 1 reads 33. The final 00 ends the frame, giving 11 22 00 33.
                    if (skipZero && prevChar == 0x00 && len != 0x00) {
                        skipZero = false;
                    } else if (skipZero) {
                        prevChar = -1;
                        continue;
                    }

                    // Once the start is found, the first zero ends the frame; with 00 03 the frame
                    // is still closed by the next zero.
                    if (len == 0x00) {
                        break;
                    }

                    if (code != 0xFF) {
                        output.write(0x00);
                    }

                    code = len;
                    count = len;

                    // A code byte n is followed by n-1 data bytes, so code 1 means an empty block
                    // that only marks a zero.
                    count--;
                }
            } while (true);

            b = output.toByteArray();
            return b;
        } catch (root.void_.PortException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error receiving frame: " + e.getMessage());
            throw new root.void_.PortException(3, e);
        }
        finally {
            logger.debug("Received total: " + totalReceived);
        }
    }

    @Override
    public final int getStatus() {
        // Returns the configured timeout value.
        return timeout;
    }

    @Override
    public final void release() {
        // connect registers the receiver again.
        if (receiverRegistered) {
            context.unregisterReceiver(usbReceiver);
        }
        receiverRegistered = false;
    }

    final class ConnectionThread extends Thread {
        /**
         * Read by connect after join, which makes the value written on this thread visible to the
         * caller.
         */
        boolean opened;

        @Override
        public final void run() {
            if (usbDevice == null) {
                opened = false;
                return;
            }
            // Set true in advance; each failure path below sets it back to false.
            opened = true;
            // The deadline is computed once, so the whole permission wait lasts at most timeout
            // milliseconds.
            long ts = System.currentTimeMillis() + timeout;
            boolean hasPersmission;
            // Wait for the user to grant permission, at most the timeout
            while (!(hasPersmission = usbManager.hasPermission(usbDevice)) && ts > System.currentTimeMillis()) {
            }

            if (!hasPersmission) {
                opened = false;
                return;
            }

            // Reached only with permission granted; createUsbSerialDevice returns null for a
            // device the library cannot drive, which leads to the USB_NOT_SUPPORTED broadcast.
            usbConnection = usbManager.openDevice(usbDevice);
            serialDevice = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbConnection);
            if (serialDevice != null) {
                if (serialDevice.open()) // Set Serial Connection Parameters.
                {
                    // connected becomes true before the line settings are applied; the port is set
                    // to 8 data bits, 1 stop bit, no parity and no flow control at the chosen
                    // rate.
                    connected = true;
                    serialDevice.setBaudRate(baudRate.rate);
                    serialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    serialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    serialDevice.setParity(UsbSerialInterface.PARITY_NONE);
                    serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                    // From here on, incoming data reaches readQueue only through this callback.
                    serialDevice.read(readCallback);
                    Intent intent = new Intent(ACTION_USB_READY);
                    context.sendBroadcast(intent);
                } else {
                    if (serialDevice instanceof CDCSerialDevice) {
                        Intent intent = new Intent(ACTION_CDC_DRIVER_NOT_WORKING);
                        context.sendBroadcast(intent);
                        opened = false;
                    } else {
                        Intent intent = new Intent(ACTION_USB_DEVICE_NOT_WORKING);
                        context.sendBroadcast(intent);
                        opened = false;
                    }
                }
            } else {
                Intent intent = new Intent(ACTION_USB_NOT_SUPPORTED);
                context.sendBroadcast(intent);
                opened = false;
            }
        }
    }

    /**
     * Waits, checking the queue every 5 ms, until all b.length bytes are queued, then takes them
     * in order. It returns -1 if timeout milliseconds pass since the call began, or if any
     * exception occurs. A request is never partly filled: it returns either b.length or -1.
     */
    private int readFully(byte[] b) {
        int len = b.length;
        long st = System.currentTimeMillis();
        try {
            int s;
            while ((s = readQueue.size()) < len) {
                if (st + timeout < System.currentTimeMillis())
                    return -1;
                SystemClock.sleep(5);
            }
            for (int i = 0; i < b.length; i++)
                b[i] = readQueue.take();
            return b.length;
        }
        catch (Exception ex) {
            return -1;
        }
    }

    private UsbSerialInterface.UsbReadCallback readCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public final void onReceivedData(byte[] data) {
            // ArrayBlockingQueue.add throws IllegalStateException once all 4096 slots are full, so
            // read must drain the queue quickly enough.
            for (byte b : data)
                readQueue.add(b);
        }
    };

    /**
     * Returns at most one entry, "RS232:" followed by the decimal vid and pid joined by "|", for
     * the first supported device in the HashMap's iteration order. With no supported device it
     * returns an empty array.
     */
    public static String[] listPorts(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> rs = usbManager.getDeviceList();
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, UsbDevice> entry : rs.entrySet()) {
            UsbDevice udevice = entry.getValue();
            int deviceVID = udevice.getVendorId();
            int devicePID = udevice.getProductId();
            if (UsbSerialDevice.isSupported(udevice)) {
                list.add("RS232:" + deviceVID + "|" + devicePID);
                break;
            }
        }
        return list.toArray(new String[]{});
    }

    @Override
    public final root.catch_.PhysicalDriver.Answer query(boolean connect) {
        if (connected) {
            return root.catch_.PhysicalDriver.Answer.Yes;
        }
        else {
            // A connect attempt first searches for the device again. Any PortException is
            // swallowed, and the answer depends only on the connected flag afterwards.
            if (connect) {
                this.findUsbDevice();
                try {
                    this.connect();
                } catch (root.void_.PortException e) {
                }
                if (connected) {
                    return root.catch_.PhysicalDriver.Answer.Yes;
                }
                else {
                    return root.catch_.PhysicalDriver.Answer.No;
                }
            }
            else {
                return root.catch_.PhysicalDriver.Answer.No;
            }
        }
    }
}
