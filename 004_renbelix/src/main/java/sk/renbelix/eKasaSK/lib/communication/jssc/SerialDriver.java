/*
 * Sends and receives bytes one at a time over a jssc serial port. The port is either configured by
 * openPort for RTS/CTS flow control, 8 data bits and parity 0, or handed in by a caller with DTR
 * raised here. Every send and read first checks the init flag, and every byte written or read is
 * passed to each registered mirror. Sends wait on bufferEmpty, and the single-byte send also waits
 * on DSR, each for up to sendTimeout. read polls the input buffer every 5 ms, tells the signal
 * listener when CTS drops, and gives up only after recvTimeout of CTS being high. Subclasses reuse
 * these fields and override send, read and openPort.
 */
package sk.renbelix.eKasaSK.lib.communication.jssc;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortException;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;
import sk.renbelix.eKasaSK.lib.LowLevelFMConstant;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.communication.CommunicationDriver;
import sk.renbelix.eKasaSK.lib.communication.SerialCommunicationMirror;
import sk.renbelix.eKasaSK.lib.logger.Logger;

/**
 * a Driver to access the serial port to talk with the cashbox.
 */
public class SerialDriver implements CommunicationDriver {

    /**
     * These are passed unchanged as the stop-bits argument of jssc setParams in openPort, so they
     * must be the codes jssc expects; 3 selects one and a half stop bits.
     */
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;
    public static final int STOPBITS_1_5 = 3;


    /**
     * Instance of the underlying jssc serial port.
     */
    protected SerialPort serialPort;
    /**
     * True only after openPort succeeds or the port-taking constructor raises DTR. Send and read
     * throw FM_COM_PORT_NOT_READY while it is false, and closePort clears it before closing.
     */
    protected boolean init = false;
    // Logger for the class.
    protected static Logger logger;
    /**
     * The send loops poll this flag every 5 ms and go on only while it is true. It starts true, so
     * bytes go out without waiting unless something sets it false.
     */
    protected boolean bufferEmpty = true;
    /**
     * all classes which mirror the bytes which were sent or received over the
     * serial port.
     */
    protected List<SerialCommunicationMirror> mirrors = new ArrayList<SerialCommunicationMirror>();

    /**
     * the recvTimeout
     */
    protected int recvTimeout = 4000;

    /**
     * the buffer-timeout
     */
    protected int sendTimeout = 4000;

    protected static final int RECV_TIMEOUT = 4000;

    protected static final int SEND_TIMEOUT = 4000;

    /**
     * Defaults to one stop bit; only the three-argument constructor changes it, and openPort reads
     * it when setting the port parameters.
     */
    protected int stopBits = STOPBITS_1;
    /**
     * the portname.
     */
    protected String portName;
    /**
     * the baudrate.
     */
    protected int baudRate = 0;

    /**
     * create a new SerialDriver.
     *
     * @param port     The name of the serial port.
     * @param baud     The serial port baud rate.
     * @param stopBits The number of StopBits on the serial port
     */
    public SerialDriver(String port, int baud, int stopBits) {
        // Delegating first runs the RXTX log setup and logger creation, so the stop-bits value set
        // afterwards overrides the default.
        this(port, baud);
        this.stopBits = stopBits;
    }

    /**
     * create a new SerialDriver.
     *
     * @param port The name of the serial port.
     * @param baud The serial port baud rate.
     */
    public SerialDriver(String port, int baud) {
        // config RXTX
        if (System.getProperty("gnu.io.log.mode") == null)
            System.setProperty("gnu.io.log.mode", "FILE_MODE");
        // Each RXTX log property is set only when it is absent, so a value given on the command
        // line or set earlier is kept.
        if (System.getProperty("gnu.io.log.filename") == null)
            System.setProperty("gnu.io.log.filename", "rxtx_log.txt");

        // The logger is static, so each construction replaces the one logger shared by all
        // instances with one named after this instance's runtime class.
        logger = Logger.createLogger(this.getClass().getName());
        // Stays false until openPort succeeds; sends and reads made before that fail with
        // FM_COM_PORT_NOT_READY.
        init = false;
        portName = port;
        baudRate = baud;
    }

    /**
     * create a new SerialDriver.
     *
     * @param serialPort The already configured serial port.
     */
    public SerialDriver(SerialPort serialPort) {
        logger = Logger.createLogger(this.getClass().getName());
        this.serialPort = serialPort;
        try {
            this.portName = serialPort.getPortName();
            // The port arrives already configured, so no baud rate is known and getBaud returns 0
            // for drivers built this way.
            this.baudRate = 0;
            // Raising DTR is the last step before init is set. If it throws, the driver stays
            // uninitialized and the error is only logged, not thrown.
            this.serialPort.setDTR(true);
            init = true;
        } catch (SerialPortException e) {
            init = false;
            logger.error(e.getMessage(), e);
        } catch (Exception e) {
            init = false;
            logger.error(e.getMessage(), e);
        }
    }


    /*
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#clearInputBuffer()
	 */
    @Override
    public void clearInputBuffer() throws Exception {
        // Reads and discards as many bytes as are counted at the moment of the call. Bytes that
        // arrive after the count is taken stay buffered, and discarded bytes are not passed to
        // mirrors. Calling this before any port exists throws NullPointerException.
        serialPort.readBytes(serialPort.getInputBufferBytesCount());
    }


    /*
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#send(byte[], sk.renbelix.eKasaSK.lib.LowLevelFMInterface)
	 */
    @Override
    public void send(byte[] data, LowLevelFMInterface signalInterface) throws Pegas06FMException {
        // check if initialized
        if (init == false)
            throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);

        try {
            // An empty array writes nothing and returns after logging. Each byte gets its own wait
            // and timeout, so with sendTimeout 4000 a ten-byte send could wait up to about 40 s in
            // total.
            for (int i = 0; i < data.length; i++) {
                logger.debug(" **** SerialSendData [bytes]:Waiting for empty buffer/ DSR");
                // wait until the buffer is empty
                long time = System.currentTimeMillis();
                // Unlike the single-byte send, this loop does not wait for DSR.
                while (bufferEmpty == false) {
                    logger.debug(" **** SerialSendData [bytes]:EmptyBuffer - " + bufferEmpty + "/ DSR:" +
                            serialPort.isDSR());
                    if ((System.currentTimeMillis() - time) > sendTimeout) {
                        throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
                    }
                    try {
                        // An interrupt during this sleep is swallowed, so the wait goes on until
                        // the flag changes or the timeout fires.
                        Thread.sleep(5);
                    } catch (Exception e) {
                    }
                }
                // Mirrors learn of a byte only after it is written, so if a write fails midway
                // they hold exactly the bytes already sent.
                serialPort.writeByte(data[i]);
                logger.debug(" **** SerialSendData [bytes]: writing byte [" + data[i]);
                for (SerialCommunicationMirror mirror : mirrors)
                    mirror.byteWritten(data[i]);
            }
            logger.debug(" **** SerialSendData [bytes]: flush buffer *");
            logger.debug(" **** SerialSendData [bytes]: buffer flushed");
        } catch (SerialPortException e) {
            logger.debug("Error", e);
            throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
        } catch (Exception e) {
            // This branch also catches the timeout thrown in the wait loop, so a send timeout
            // reaches the caller as FM_IO_ERROR wrapping FM_NOT_READY_TO_RECEIVE_DATA.
            e.printStackTrace();
            logger.debug("Error", e);
            throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
        }
    }


    /*
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#send(byte, sk.renbelix.eKasaSK.lib.LowLevelFMInterface)
	 */
    @Override
    public void send(byte data, LowLevelFMInterface signalInterface) throws Pegas06FMException {
        // check if initialized
        if (init == false)
            throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);

        try {
            logger.debug(" **** SerialSendData [byte]:Waiting for empty buffer/ DSR");
            // wait until the buffer is empty and DSR is set
            long time = System.currentTimeMillis();
            // DSR must also be high here, so a device that never asserts DSR makes every
            // single-byte send fail after sendTimeout.
            while (bufferEmpty == false || serialPort.isDSR() == false) {
                logger.debug(" **** SerialSendData [byte]:EmptyBuffer - " + bufferEmpty + "/ DSR:" +
                        serialPort.isDSR());
                if ((System.currentTimeMillis() - time) > sendTimeout) {
                    // Only SerialPortException is caught below, so this timeout reaches the caller
                    // unwrapped, unlike in the array send.
                    throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
                }
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                }
            }

            serialPort.writeByte(data);
            logger.debug(" **** SerialSendData [byte]: writing byte [" + data);
            for (SerialCommunicationMirror mirror : mirrors)
                mirror.byteWritten(data);
            logger.debug(" **** SerialSendData [byte]: flush buffer");
        } catch (SerialPortException e) {
            throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
        }
    }


    /*
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#read(sk.renbelix.eKasaSK.lib.LowLevelFMInterface)
	 */
    @Override
    public byte read(LowLevelFMInterface signalInterface) throws Pegas06FMException {
        // check if initialized
        if (init == false)
            throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);

        try {
            long time = System.currentTimeMillis();
            // wait until some bytes are aviable
            logger.debug(" **** SerialRead: waiting for available data ");
            // The listener is told false once here, then once more on each change of CTS.
            boolean longJob = false;
            signalInterface.invokeFMSignalListener(longJob);
            // Polls every 5 ms until at least one byte is buffered. An interrupt during the sleep
            // ends the read with FM_SYSTEM_INTERRUPTED_ERROR.
            while (serialPort.getInputBufferBytesCount() == 0) {
                Thread.sleep(5);
                logger.debug(" **** SerialRead: waiting for CTS ");
                // While CTS is low the start time is reset on every pass, so only time with CTS
                // high counts. For example, CTS low for 10 s and then high allows up to another
                // recvTimeout (4000 ms by default) before code 64.
                if (serialPort.isCTS() == false) {
                    if (longJob == false) {
                        longJob = !longJob;
                        signalInterface.invokeFMSignalListener(longJob);
                    }
                    time = System.currentTimeMillis();
                } else {
                    if (longJob == true) {
                        longJob = !longJob;
                        signalInterface.invokeFMSignalListener(longJob);
                    }
                    logger.debug(" **** SerialRead: CTS ON ");
                    if ((time + recvTimeout) < System.currentTimeMillis())
                        throw new Pegas06FMException(64);
                }
            }

            byte returnByte;
            logger.debug(" **** SerialRead: read byte ");
            // Exactly one byte is taken; any further bytes stay buffered for the next call.
            returnByte = serialPort.readBytes(1)[0];
            for (SerialCommunicationMirror mirror : mirrors)
                mirror.byteRead(returnByte);
            logger.debug(" **** SerialRead: byte readed [" + returnByte);
            return returnByte;
        } catch (SerialPortException e) {
            throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
        } catch (InterruptedException e) {
            throw new Pegas06FMException(LowLevelFMConstant.FM_SYSTEM_INTERRUPTED_ERROR, e);
        }

    }

    /*
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#isInitialized()
	 */
    @Override
    public boolean isInitialized() {
        return init;
    }

    /*
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#openPort()
	 */
    @Override
    public void openPort() throws Pegas06FMException {
        logger.debug(getPort() + " - connecting ...");
        try {
            // look up the port; fails if it does not exist
            CommPortIdentifier.getPortIdentifier(getPort());

            // The RXTX lookup above throws its own exception type, not SerialPortException, so a
            // missing port ends in the generic branch as FM_UNSPECIFIED_ERROR.
            serialPort = new SerialPort(getPort());
            // A false return throws inside the try. The generic catch below then turns it into
            // FM_UNSPECIFIED_ERROR wrapping the FM_IO_ERROR exception.
            if (!serialPort.openPort()) {
                init = false;
                throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR);
            }
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
            // Uses the baud rate from the constructor, 8 data bits, the configured stop bits and
            // parity 0. Flow control is set before these parameters.
            serialPort.setParams(this.getBaud(), 8, this.stopBits, 0);
            // init becomes true only after every configuration step has succeeded, so a partly
            // configured port is never reported ready.
            serialPort.setDTR(true);
            init = true;
        } catch (SerialPortException e) {
            init = false;
            logger.error(e.getMessage(), e);
            // Three jssc error types get their own codes: already opened, not found and bad
            // parameter. Any other SerialPortException becomes FM_IO_ERROR.
            if (e.getExceptionType() == SerialPortException.TYPE_PORT_ALREADY_OPENED) {
                throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_IN_USE_ERROR, e);
            } else if (e.getExceptionType() == SerialPortException.TYPE_PORT_NOT_FOUND) {
                throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_EXIST_ERROR, e);
            } else if (e.getExceptionType() == SerialPortException.TYPE_PARAMETER_IS_NOT_CORRECT) {
                throw new Pegas06FMException(LowLevelFMConstant.FM_UNSUPPORTED_COMM_OPERATION, e);
            }
            throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
        } catch (Exception e) {
            init = false;
            logger.error(e.getMessage(), e);
            throw new Pegas06FMException(LowLevelFMConstant.FM_UNSPECIFIED_ERROR, e);
        }
    }


    /*
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#closePort()
	 */
    @Override
    public void closePort() {
        // Cleared before closing, so any later send or read fails with FM_COM_PORT_NOT_READY even
        // if closing throws.
        this.init = false;
        logger.debug(getPort() + " - disconnecting ...");
        try {
            logger.debug("Closing SerialPort ...");
            // Any failure here, including a NullPointerException when no port was ever created, is
            // only logged at debug level.
            serialPort.closePort();
        } catch (Exception e) {
            logger.debug(e.getMessage());
        }
    }

    /*
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#getPort()
	 */
    @Override
    public String getPort() {
        return portName;
    }

    /*
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#getBaud()
	 */
    @Override
    public int getBaud() {
        return baudRate;
    }

    /*
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#addMirror(sk.renbelix.eKasaSK.lib.communication.SerialCommunicationMirror)
	 */
    @Override
    public void addMirror(SerialCommunicationMirror mirror) {
        // Duplicates are allowed, so a mirror added twice receives each byte twice; removeMirror
        // takes out one occurrence per call.
        mirrors.add(mirror);
    }

    /*
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#removeMirror(sk.renbelix.eKasaSK.lib.communication.SerialCommunicationMirror)
	 */
    @Override
    public void removeMirror(SerialCommunicationMirror mirror) {
        mirrors.remove(mirror);
    }

    /*
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#removeAllMirrors()
	 */
    @Override
    public void removeAllMirrors() {
        mirrors.clear();
    }

    /*
	 * @see sk.renbelix.eKasaSK.lib.communication.CommunicationDriver#setOldFMBehaviour(boolean)
	 */
    @Override
    public void setOldFMBehaviour(boolean old) {
        // do nothing for jssc
    }

}
