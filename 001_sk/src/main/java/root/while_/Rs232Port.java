/*
 * Drives a serial port through jSerialComm as a frame transport. init finds the port by system
 * name, connect opens and configures it, write sends a COBS-encoded frame, and read decodes one
 * zero-delimited frame back. Any failure in connect, write or read closes the port and drops the
 * SerialPort reference, so init must run again before the next connect. In open-close mode, start
 * opens the port and disconnect closes it after a delay; a start that comes first cancels that
 * pending close.
 */
package root.while_;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import root.void_.PortException;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;

public class Rs232Port implements root.catch_.PhysicalDriver {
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

        BaudRate(int rate) {
            this.rate = rate;
        }

        /**
         * Parses the decimal text and compares it with each rate: "9600" gives Rate_9600bd, "300"
         * gives Rate_Unknown, and non-numeric text throws NumberFormatException from parseInt.
         */
        public static BaudRate fromString(String baudRate) {
           int baudRateInt = Integer.parseInt(baudRate);
            for (BaudRate item : values()) {
                if (item.rate == baudRateInt) {
                    return item;
                }
            }
            return Rate_Unknown;
        }

        public int getRate() {
            return rate;
        }
    }

    private final Logger LOG = LoggerManager.getLogger(Rs232Port.class.getName());
    /**
     * Static, so every constructor call reloads this flag and the delay from Configuration for all
     * instances.
     */
    private static boolean openCloseMode = false;
    private static int openCloseDelayMs = 7000; //milliseconds
    private boolean waitForData;
    private String portName;
    private SerialPort serialPort;
    private ByteArrayOutputStream buffer;
    private BaudRate baudRate;
    private int timeout;
    private InputStream input;
    private OutputStream output;
    /**
     * Running count of bytes read across all read calls since construction, logged after each
     * read.
     */
    private long receivedBytes;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> closeTask;

    public static final class PortInfo {
        private String descriptiveName;
        String systemName;

        PortInfo(String portName, String systemPortName) {
            this.descriptiveName = portName;
            this.systemName = systemPortName;
        }

        private String getDescriptiveName() {
            return this.descriptiveName;
        }

        final String getSystemName() {
            return this.systemName;
        }

        @Override
        public final String toString() {
            return this.descriptiveName;
        }
    }

    private static List<PortInfo> listPortInfos() {
        SerialPort[] ports = SerialPort.getCommPorts();
        List<PortInfo> portsNames = new ArrayList<>();
        SerialPort[] arr = ports;
        int len = ports.length;

        for(int i = 0; i < len; ++i) {
            SerialPort s = arr[i];
            portsNames.add(new PortInfo(s.getDescriptivePortName(), s.getSystemPortName()));
        }

        return portsNames;
    }

    /**
     * Touches no hardware; init must find the port and connect must open it before write or read.
     */
    public Rs232Port(String portName, BaudRate baudRate, int timeout, boolean waitForData) {
        openCloseMode = Configuration.getRS232OpenCloseMode();
        openCloseDelayMs = Configuration.getRS232OpenCloseModeDelayMiliSeconds();
        this.portName = portName;
        this.baudRate = baudRate;
        this.timeout = timeout;
        this.receivedBytes = 0L;
        this.buffer = new ByteArrayOutputStream();
        this.waitForData = waitForData;
        this.executor = Executors.newScheduledThreadPool(1);
    }

    private Rs232Port(PortInfo portInfo, BaudRate baudRate, int timeout) {
        openCloseMode = Configuration.getRS232OpenCloseMode();
        openCloseDelayMs = Configuration.getRS232OpenCloseModeDelayMiliSeconds();
        this.portName = portInfo.getSystemName();
        this.baudRate = baudRate;
        this.timeout = timeout;
        this.buffer = new ByteArrayOutputStream();
        this.executor = Executors.newScheduledThreadPool(1);
    }

    @Override
    public final void init() {
        // Matches on the system port name, so portName must be in that form, not the descriptive
        // name. With no match, serialPort keeps its previous value, which is null after release,
        // and connect then fails with code 5.
        SerialPort[] arr = SerialPort.getCommPorts();
        int len = arr.length;

        for(int i = 0; i < len; ++i) {
            SerialPort p = arr[i];
            if (p.getSystemPortName().equals(this.portName)) {
                this.serialPort = p;
                return;
            }
        }

    }

    @Override
    public final int getStatus() {
        return this.timeout;
    }

    @Override
    public final void connect() throws PortException {
        // Code 5 means no serial port was chosen, as before init finds one or after release.
        if (this.serialPort == null) {
            throw new PortException(5);
        } else {
            boolean OK;
            try {
                if (this.serialPort.isOpen()) {
                    return;
                }
                this.LOG.info("Openning port: " + this.serialPort.getSystemPortName() + ":" + this.baudRate.rate + "With timeout: " + this.timeout);
                OK = this.serialPort.openPort();

                // retry once after closing
                if (!OK) {
                    serialPort.closePort();
                    OK=serialPort.openPort();
                }

                if (!OK) {
                    throw new PortException(1);
                } else {
                    this.LOG.info("Port opened");
                    // Drops DTR and RTS and disables flow control, then sets 8 data bits, one stop
                    // bit and no parity at the chosen rate; reads and writes block for up to
                    // timeout ms.
                    this.serialPort.clearDTR();
                    this.serialPort.clearRTS();
                    this.serialPort.setFlowControl(0);
                    this.serialPort.setComPortParameters(this.baudRate.rate, 8, 1, 0);
                    this.serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, timeout, timeout);
                    this.input = this.serialPort.getInputStream();
                    this.output = this.serialPort.getOutputStream();

                    // drop any pending input
                    while(this.input.available() > 0) {
                        // Discarding stale bytes keeps leftovers from an earlier exchange from
                        // being taken as the start of the next frame.
                        this.input.read();
                    }

                }
            } catch (PortException e) {
                // Every connect failure closes the port and clears serialPort; other errors,
                // including an IOException from the drain, become code 1.
                this.release();
                throw e;
            } catch (Exception e) {
                this.release();
                throw new PortException(1, e);
            }
        }
    }

    @Override
    public final void write(byte[] frame) throws PortException {
        try {
            // The frame goes through Cobs.encode before writing; any failure releases the port and
            // becomes code 2.
            byte[] cobsFrame = root.class_.Cobs.encode(frame);
            this.output.write(cobsFrame);
        } catch (IOException e) {
            this.LOG.error("Error sending frame", e);
            this.release();
            throw new PortException(2, e);
        } catch (Exception e) {
            this.release();
            throw new PortException(2, e);
        }
    }

    // Reads one COBS-encoded frame: waits for a zero start byte, then decodes until the terminating zero.
    @Override
    public final byte[] read() throws PortException {
        // isZeroAppended and isSOF drive the search for the opening zero; i holds the last code
        // byte and starts at 255, so the first block gets no inserted zero.
        boolean isZeroAppended = true;
        boolean isSOF = false;
        int zeroCount = 0;
        int i = 255;
        byte[] singleChar = new byte[1];

        try {
            long ts = System.currentTimeMillis();
            this.buffer.reset();
            // With waitForData set, input is polled every 20 ms until a byte arrives; past timeout
            // ms it fails with code 4, so a 1000 ms timeout allows about 50 polls.
            while(this.waitForData && this.input.available() <= 0) {
                if (ts + (long)this.timeout < System.currentTimeMillis()) {
                    throw new PortException(4);
                }
                Thread.sleep(20);
            }

            while(true) {
                // After a code byte of n, the next n-1 data bytes are read in one call and copied;
                // a short read counts as a timeout.
                if (zeroCount > 0) {
                    byte[] bytes = new byte[zeroCount];
                    int read = this.input.read(bytes, 0, zeroCount);
                    this.receivedBytes += (long)read;
                    if (read != zeroCount) {
                        throw new PortException(4);
                    }

                    this.buffer.write(bytes, 0, bytes.length);
                    zeroCount = 0;
                    continue;
                }

                int read = this.input.read(singleChar, 0, 1);
                this.receivedBytes += (long)read;
                if (read != 1) {
                    throw new PortException(4);
                }

                int val = singleChar[0] & 255;

                // Bytes before the first zero are skipped and a run of zeros collapses, so the
                // first non-zero byte after a zero becomes the first code byte.
                if(isZeroAppended && !isSOF && val == 0) {
                    isSOF = true;
                    continue;
                }

                if(isZeroAppended && isSOF && val != 0) {
                    isZeroAppended = false;
                }else if(isZeroAppended){
                    isSOF = (val == 0);
                    continue;
                }


                // Once decoding has started, a zero ends the frame. Trace: 00 03 11 22 02 33 00
                // skips the first 00, code 03 copies 11 22, code 02 inserts 00 and copies 33, and
                // the final 00 returns 11 22 00 33.
                if (val == 0) {
                    return this.buffer.toByteArray();
                }

                // A zero is restored between blocks except after a 255 code, which marks a full
                // block with no zero following it.
                if (i != 255) {
                    this.buffer.write(0);
                }

                zeroCount = val;
                i = val;
                --zeroCount;
            }

        } catch (PortException e) {
            // Each failure path releases the port; IOException maps to code 4 and any other
            // exception to code 3.
            this.release();
            throw e;
        } catch (IOException e) {
            this.release();
            this.LOG.error("Error receiving frame: " + e.getMessage());
            throw new PortException(4, e);
        } catch (Exception e) {
            this.release();
            throw new PortException(3, e);
        } finally {
            this.LOG.debug("Received total: " + this.receivedBytes);
        }
    }

    @Override
    public final void purge() {
        // Closes the port but keeps the SerialPort reference, so connect can reopen it without a
        // new init.
        if (this.serialPort != null) {
            this.serialPort.closePort();
            this.LOG.info("Closing port");
        }

    }
    @Override
    public final void release() {
        // Unlike purge, clears serialPort, so a later connect throws code 5 until init runs again.
        this.purge();
        this.serialPort = null;
    }

    public static String[] getPortNames() {
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] p = new String[ports.length];

        for(int i = 0; i < p.length; ++i) {
            p[i] = "RS232:" + ports[i].getSystemPortName();
        }

        return p;
    }

    @Override
    public final void start() throws PortException {

        // Outside open-close mode, start does nothing, so the port stays as connect left it.
        if (openCloseMode) {

            // Cancels a pending delayed close without interrupting one already running; connect
            // then returns at once if the port is still open.
            if (this.closeTask != null && !this.closeTask.isDone()) {
                this.closeTask.cancel(false);
            }

            this.connect();
        }

    }



    @Override
    public final void disconnect() throws PortException {

        if (openCloseMode) {

            // A positive delay keeps the port open for openCloseDelayMs, so a quick start can
            // reuse it; zero or less closes it at once. Exceptions from the scheduled close are
            // swallowed.
            if (openCloseDelayMs > 0) {
                closeTask = executor.schedule(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            purge();
                        } catch (Exception e) {
                        }

                    }
                }, (long)openCloseDelayMs, TimeUnit.MILLISECONDS);
            } else {
                this.purge();
            }

        }

    }

    @Override
    public final root.catch_.PhysicalDriver.Answer query(boolean tryToConnect) {
        // Returns Unknown whatever tryToConnect is.
        return root.catch_.PhysicalDriver.Answer.Unknown;
    }

}
