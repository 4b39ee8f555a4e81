/*
 * Drives a USB serial adapter, matched by vendor and product id, as a framed byte link through
 * Android's USB host service and a USB serial library. The constructor registers a broadcast
 * receiver and looks for the device, which asks the user for permission. connect() then waits for
 * that permission on a worker thread and opens the port at 8N1 with no flow control. Incoming
 * bytes go from the library's read callback into a shared blocking queue. read() drains that queue
 * and decodes one zero-delimited COBS frame, while write() encodes a frame and sends it. Attach
 * and detach broadcasts re-run the device search or drop the connection.
 */
package root.super_;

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

public class Rs232Driver implements root.class_.do_
{
    private final static Logger LOGGER = LoggerManager.getLogger(Rs232Driver.class.getName());


    /**
     * Supported line speeds, each paired with its numeric rate in bits per second; Rate_Unknown
     * holds -1.
     */
    public enum BaudRate
    {
        Rate_1200bd(1200), Rate_2400bd(2400), Rate_4800bd(4800), Rate_9600bd(9600),
        Rate_19200bd(19200), Rate_38400bd(38400), Rate_57600bd(57600), Rate_115200bd(115200),
        Rate_230400bd(230400), Rate_460800bd(460800), Rate_921600bd(921600), Rate_Unknown(-1);

        int rate;

        BaudRate(int rate)
        {
            this.rate = rate;
        }

        public final int getRate()
        {
            return rate;
        }

        /**
         * Parses the text as a decimal integer and returns the constant with that exact rate, so
         * "9600" gives Rate_9600bd and "9601" gives Rate_Unknown. Text that is not a number throws
         * NumberFormatException from Integer.parseInt.
         */
        public static BaudRate fromString(String baudRate)
        {
            int baudRateInt = Integer.parseInt(baudRate);
            for (BaudRate rate : values())
                if (rate.rate == baudRateInt)
                    return rate;

            return Rate_Unknown;
        }
    }

    private static final String TAG = "FelhrRs232Driver";
    private static final String ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    private static final String ACTION_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";

    private final static String ACTION_USB_READY = "sk.renbelix.connectivityservices.USB_READY";
    private final static String ACTION_USB_NOT_SUPPORTED = "sk.renbelix.usbservice.USB_NOT_SUPPORTED";
    private static String NO_USB = "sk.renbelix.usbservice.NO_USB";
    private final static String ACTION_USB_PERMISSION_GRANTED = "sk.renbelix.usbservice.USB_PERMISSION_GRANTED";
    private final static String ACTION_USB_PERMISSION_NOT_GRANTED = "sk.renbelix.usbservice.USB_PERMISSION_NOT_GRANTED";
    private final static String ACTION_USB_DISCONNECTED = "sk.renbelix.usbservice.USB_DISCONNECTED";
    private final static String ACTION_CDC_DRIVER_NOT_WORKING = "sk.renbelix.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING";
    private final static String ACTION_USB_DEVICE_NOT_WORKING = "sk.renbelix.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING";
    private static final String ACTION_USB_PERMISSION = "sk.renbelix.USB_PERMISSION";

    private final int vid;
    private final int pid;
    private BaudRate baudRate;
    private Context context;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbSerialDevice serialDevice;
    /**
     * Filled by readCallback on the library's thread and emptied by readBytes, so it is the only
     * hand-off between the two threads.
     */
    private BlockingQueue<Byte> readQueue;

    /**
     * Set true only after the port opens in ConnectionThread and cleared on a detach of the
     * matched device; read and write refuse to run while it is false.
     */
    private boolean connected;
    private boolean receiverRegistered;
    /**
     * Used as milliseconds, both for the permission wait in ConnectionThread and for each
     * readBytes call.
     */
    private int timeout;
    /**
     * A running count of bytes taken from the queue across all reads, logged after every read.
     */
    private long totalReceived;

    /**
     * The order matters: the receiver must be registered and usbManager fetched before
     * findSerialPortDevice runs, because that call uses usbManager and its permission reply
     * arrives through the receiver.
     */
    public Rs232Driver(Context context, int vid, int pid, BaudRate baudRate, int timeout, int internalQueueSize)
    {
        this.context = context.getApplicationContext();
        this.vid = vid;
        this.pid = pid;
        this.baudRate = baudRate;
        this.timeout = timeout;

        connected = false;
        registerReceiver();
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        findSerialPortDevice();
        // The queue capacity is fixed at 4096 entries.
        readQueue = new ArrayBlockingQueue<>(4096);
    }

    /**
     * Drops any buffered bytes and searches for the device again, which raises a new permission
     * request if it is found.
     */
    @Override
    public final void reset()
    {
        readQueue.clear();
        findSerialPortDevice();
    }

    /**
     * Blocks the caller until the worker thread finishes, so it returns only once the port is
     * open. Every failure, including an interrupt while waiting, is reported as error code 1.
     */
    @Override
    public final void connect() throws root.break_.do_
    {
        // close() unregisters the receiver, so a reconnect after close needs it registered again
        // to see permission and detach broadcasts.
        if (!receiverRegistered)
            registerReceiver();
        ConnectionThread connectionThread = new ConnectionThread();
        connectionThread.start();
        try
        {
            connectionThread.join();
        }
        catch (InterruptedException e)
        {
            throw new root.break_.do_(1);
        }
        if (!connectionThread.success)
            throw new root.break_.do_(1);
    }

    /**
     * Throws code 5 when not connected. Any failure while building or sending the encoded frame is
     * wrapped as code 2.
     */
    @Override
    public final void write(byte[] frame) throws root.break_.do_
    {
        if (!connected)
            throw new root.break_.do_(5);

        try
        {
            byte[] cobsFrame = root.if_.do_.do__2.do__6(frame);
            serialDevice.write(cobsFrame);
        }
        catch (Exception e)
        {
            throw new root.break_.do_(2, e);
        }
    }

    /**
     * Blocks until one whole frame is decoded. A short or timed-out read gives code 4, other
     * failures give code 3, and code 5 means not connected. Example: incoming 00 03 11 22 02 33 00
     * yields the frame 11 22 00 33.
     */
    @Override
    public final byte[] read() throws root.break_.do_
    {
        if (!connected)
            throw new root.break_.do_(5);

        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.reset();

            // waitForSof discards input until a zero is followed by a nonzero code byte. copy
            // counts the data bytes still owed by the current code byte.
            boolean waitForSof = true;
            int prevVal = -1;
            int copy = 0;
            // 0xFF marks that no code byte has been seen yet, and it is also the COBS code whose
            // block carries no implied zero.
            int code = 0xFF;
            byte[] codeArray = new byte[1];

            // Decode a COBS frame delimited by zero bytes
            while (true)
            {
                int in = 0;

                // Reads the whole data run of the current code block in one call, so the timeout
                // covers the run rather than each byte.
                if (copy > 0)
                {
                    byte[] b = new byte[copy];
                    in = readBytes(b);
                    totalReceived += in;
                    // readBytes returns -1 on timeout, so any shortfall ends the frame with code
                    // 4.
                    if (in != copy)
                        throw new root.break_.do_(4);
                    stream.write(b, 0, b.length);
                    copy = 0;
                }
                else
                {
                    in = readBytes(codeArray);
                    totalReceived += in;
                    if (in != 1)
                        throw new root.break_.do_(4);

                    int val = codeArray[0] & 0x000000FF;

                    // Stage one of start detection: a 0x00, also a repeated one, is remembered
                    // and the loop waits for the code byte.
                    if (waitForSof && (val == 0x00))
                    {
                        prevVal = 0x00;
                        continue;
                    }
                    else if (waitForSof && (prevVal == 0x00) && (val != 0x00))
                        waitForSof = false;
                    else if (waitForSof)
                    {
                        prevVal = -1;
                        continue;
                    }

                    // A zero after the frame has started is the closing delimiter. The stream
                    // holds only decoded bytes, so an empty frame gives an empty array.
                    if (val == 0x00)
                        return stream.toByteArray();

                    // Each code block except one of 0xFF stands for a trailing zero. That zero is
                    // written only when the next code byte shows the frame goes on, so no zero is
                    // added before the first block or after the last.
                    if (code != 0xFF)
                        stream.write(0x00);

                    // Code n is followed by n-1 data bytes; for example, 03 is followed by two
                    // bytes.
                    code = val;
                    copy = val;
                    copy--;
                }
            }
        }
        catch (root.break_.do_ e)
        {
            // Lets the driver's own error codes through unchanged, so the generic handler below
            // does not rewrap them as code 3.
            throw e;
        }
        catch (Exception e)
        {
            LOGGER.error("Error receiving frame: " + e.getMessage());
            throw new root.break_.do_(3, e);
        }
        finally
        {
            // Runs on success and on every error path.
            LOGGER.debug("Received total: " + totalReceived);
        }
    }

    /**
     * Leaves connected and the device references as they are; only the serial port and the
     * receiver are released.
     */
    @Override
    public final void close()
    {
        if (serialDevice != null)
            serialDevice.close();
        // connect registers the receiver again.
        if (receiverRegistered)
            context.unregisterReceiver(usbReceiver);
        receiverRegistered = false;
    }

    @Override
    public final int getTimeout()
    {
        return timeout;
    }

    @Override
    public final void flush()
    {

    }

    /*
     * Different notifications from OS will be received here (USB attached, detached, permission responses...)
     */
    private void registerReceiver()
    {
        // Listens for the permission reply to requestUserPermission and for attach and detach
        // events, which usbReceiver handles.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Rs232Driver.ACTION_USB_PERMISSION);
        filter.addAction(Rs232Driver.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(Rs232Driver.ACTION_USB_DEVICE_ATTACHED);

        context.registerReceiver(usbReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * Asks the system to show the permission prompt for usbDevice; the answer comes back as an
     * ACTION_USB_PERMISSION broadcast to usbReceiver. usbDevice must be non-null.
     */
    private void requestUserPermission()
    {

        Log.d(TAG, String.format("requestUserPermission(%X:%X)", usbDevice.getVendorId(), usbDevice.getProductId()));
        // The broadcast is sent only once, so ConnectionThread polls hasPermission instead of
        // waiting on it.
        final PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(usbDevice, mPendingIntent);

    }

    /**
     * Sets usbDevice to the first supported device whose ids match, or to null if none match.
     * HashMap iteration order is unspecified, so with two matching devices either may be chosen.
     */
    private void findSerialPortDevice()
    {
        // Look for a supported device with the configured vid/pid and request permission to access it
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (!usbDevices.isEmpty())
        {
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet())
            {
                usbDevice = entry.getValue();
                Log.d(TAG, String.format("USBDevice.HashMap (vid:pid) (%X:%X)-%b class:%X:%X name:%s",
                        usbDevice.getVendorId(), usbDevice.getProductId(),
                        UsbSerialDevice.isSupported(usbDevice),
                        usbDevice.getDeviceClass(), usbDevice.getDeviceSubclass(),
                        usbDevice.getDeviceName()));
            }
            // Stops at the first match, leaving usbDevice pointing at it and its permission
            // request pending.
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet())
            {
                usbDevice = entry.getValue();
                int deviceVID = usbDevice.getVendorId();
                int devicePID = usbDevice.getProductId();

                if (UsbSerialDevice.isSupported(usbDevice) && (vid == deviceVID && pid == devicePID))
                {
                    // There is a supported device connected - request permission to access it.
                    requestUserPermission();
                    break;
                }
                else
                {
                    // Clearing on each miss makes usbDevice null after the loop whenever nothing
                    // matched.
                    usbDeviceConnection = null;
                    usbDevice = null;
                }
            }

            // usbDevice is non-null here only if the loop broke on a match.
            if (usbDevice == null)
            {
                Log.d(TAG, "There are no USB devices connected (but usb host were listed). Send an intent to MainActivity.");
            }
        }
        else
        {
            Log.d(TAG, "findSerialPortDevice() usbManager returned empty device list.");
        }
    }

    /*
     * Different notifications from OS will be received here (USB attached, detached, permission responses...)
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver()
    {
        // Forwards the permission answer as the driver's own broadcast and keeps usbDevice and the
        // connection in step with attach and detach events.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                case ACTION_USB_PERMISSION:
                    // The answer is forwarded only and changes no driver state; ConnectionThread
                    // learns of it by polling hasPermission.
                    boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                    if (granted) // User accepted our USB connection
                    {
                        Intent notification = new Intent(ACTION_USB_PERMISSION_GRANTED);
                        context.sendBroadcast(notification);
                    }
                    else // User did not accept our USB connection
                    {
                        Intent notification = new Intent(ACTION_USB_PERMISSION_NOT_GRANTED);
                        context.sendBroadcast(notification);
                    }
                    break;
                case ACTION_USB_DEVICE_ATTACHED:
                    // A newly attached device is only searched for while not connected, so an open
                    // link is never replaced.
                    if (!connected) // if we are not connected
                        findSerialPortDevice();
                    break;
                case ACTION_USB_DEVICE_DETACHED:
                    // USB device was disconnected
                    UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A detach for some other device is ignored. A detach with no device extra is
                    // treated as the matched one.
                    if (detachedDevice != null && !detachedDevice.equals(usbDevice))
                        break;
                    Intent notification = new Intent(ACTION_USB_DISCONNECTED);
                    context.sendBroadcast(notification);
                    // serialDevice is closed only while connected, since it is non-null only after
                    // a successful open.
                    if (connected)
                        serialDevice.close();
                    connected = false;
                    break;
            }
        }
    };

    /**
     * Runs the connection sequence off the caller's thread and reports through success, which
     * connect() reads after join().
     */
    final class ConnectionThread extends Thread
    {
        /**
         * Read by connect() only after join(), so the value written here is visible to it.
         */
        boolean success;
        private Rs232Driver driver = Rs232Driver.this;

        @Override
        public final void run()
        {
            // Fails at once when no matching device was found by findSerialPortDevice.
            if (driver.usbDevice == null)
            {
                success = false;
                return;
            }
            success = true;
            // Polls hasPermission without sleeping until it returns true or timeout milliseconds
            // pass.
            long ts = System.currentTimeMillis() + driver.timeout;
            boolean hasPermission;
            while (!(hasPermission = driver.usbManager.hasPermission(driver.usbDevice)) && ts > System.currentTimeMillis()) ;

            if (!hasPermission)
            {
                success = false;
                return;
            }
           
            // The library picks a serial driver suited to the device, or returns null when it has
            // none.
            driver.usbDeviceConnection = driver.usbManager.openDevice(driver.usbDevice);
            driver.serialDevice = UsbSerialDevice.createUsbSerialDevice(driver.usbDevice, driver.usbDeviceConnection);
            if (driver.serialDevice != null)
            {
                if (driver.serialDevice.open())
                {
                    // connected is set before the line settings are applied and before the
                    // callback is registered.
                    driver.connected = true;
                    driver.serialDevice.setBaudRate(driver.baudRate.rate);
                    driver.serialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    driver.serialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    driver.serialDevice.setParity(UsbSerialInterface.PARITY_NONE);
                    driver.serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                    // From here the library delivers incoming bytes to readCallback, which fills
                    // readQueue for read().
                    driver.serialDevice.read(driver.readCallback);

                    // Everything went as expected; broadcast that the device is ready
                    Intent intent = new Intent(Rs232Driver.ACTION_USB_READY);
                    driver.context.sendBroadcast(intent);
                }
                else
                {
                    // Serial port could not be opened, maybe an I/O error or if CDC driver was chosen, it does not really fit
                    if (driver.serialDevice instanceof CDCSerialDevice)
                    {
                        Intent intent = new Intent(Rs232Driver.ACTION_CDC_DRIVER_NOT_WORKING);
                        driver.context.sendBroadcast(intent);
                        success = false;
                    }
                    else
                    {
                        Intent intent = new Intent(Rs232Driver.ACTION_USB_DEVICE_NOT_WORKING);
                        driver.context.sendBroadcast(intent);
                        success = false;
                    }
                }
            }
            else
            {
                // No driver for given device
                Intent intent = new Intent(Rs232Driver.ACTION_USB_NOT_SUPPORTED);
                driver.context.sendBroadcast(intent);
                success = false;
            }
        }
    }

    /**
     * Waits until the queue holds buffer.length bytes, checking every 5 ms, then takes exactly
     * that many. Returns -1 when timeout milliseconds pass first or on any exception, and
     * buffer.length otherwise.
     */
    private int readBytes(byte[] buffer)
    {
        int toRead = buffer.length;

        long startTime = System.currentTimeMillis();


        try
        {
            int size;
            // A plain size check, so the deadline applies only to this wait and not to the take
            // calls below.
            while ((size = readQueue.size()) < toRead)
            {
                if ((startTime + timeout) < System.currentTimeMillis())
                    return -1;
                SystemClock.sleep(5);
            }
            // take cannot block here, because only this method removes bytes and the size was
            // checked above.
            for (int i = 0; i < buffer.length; i++)
            {
                buffer[i] = readQueue.take();
            }
            return buffer.length;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Runs on the library's reader thread and appends bytes in arrival order; add throws when the
     * 4096-entry queue is full.
     */
    private UsbSerialInterface.UsbReadCallback readCallback = new UsbSerialInterface.UsbReadCallback()
    {
        @Override
        public void onReceivedData(byte[] data)
        {
            for (byte b : data)
                readQueue.add(b);
        }
    };

    /**
     * Builds entries as "RS232:" followed by the vendor id, a bar and the product id, both in
     * decimal. The break means it returns at most one entry: the first supported device in
     * iteration order.
     */
    public static String[] listPorts(Context context)
    {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        List<String> ports = new ArrayList<>();

        for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet())
        {
            UsbDevice device = entry.getValue();
            int deviceVID = device.getVendorId();
            int devicePID = device.getProductId();

            if (UsbSerialDevice.isSupported(device))
            {
                ports.add("RS232:" + deviceVID + "|" + devicePID);
                break;
            }
        }
        
        return ports.toArray(new String[0]);
    }
}
