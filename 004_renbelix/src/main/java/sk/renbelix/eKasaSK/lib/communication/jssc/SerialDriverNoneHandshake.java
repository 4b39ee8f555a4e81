/*
 * Reuses the base serial driver but keeps DTR low and drops the status-line checks: sends wait
 * only on bufferEmpty, never on DSR, and read ignores CTS. openPort and the port-taking
 * constructor first run the base setup, which raises DTR, and then lower it, clearing init if that
 * fails. read polls the input buffer every 5 ms with one timeout counted from the call, and tells
 * the signal listener false on each empty pass. The RTS/CTS flow-control mode set by the base
 * openPort stays in place.
 */
package sk.renbelix.eKasaSK.lib.communication.jssc;

import jssc.SerialPort;
import jssc.SerialPortException;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;
import sk.renbelix.eKasaSK.lib.LowLevelFMConstant;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.communication.SerialCommunicationMirror;

public class SerialDriverNoneHandshake extends SerialDriver {

    /**
     * Both name-based constructors delegate wholly to the base class; DTR is lowered later, in
     * openPort, once a port exists.
     */
    public SerialDriverNoneHandshake(String port, int baud, int stopBits) {
        super(port, baud, stopBits);
    }

    public SerialDriverNoneHandshake(String port, int baud) {
        super(port, baud);
    }

    /**
     * create a new SerialDriver.
     *
     * @param serialPort The already configured serial port.
     */
    public SerialDriverNoneHandshake(SerialPort serialPort) {
        // The base constructor has already raised DTR and set init. Lowering DTR is tried even
        // when that setup failed.
        super(serialPort);
        try {
            this.serialPort.setDTR(false);
        } catch (SerialPortException e) {
            init = false;
            logger.error(e.getMessage(), e);
        } catch (Exception e) {
            init = false;
            logger.error(e.getMessage(), e);
        }

    }

    @Override
    public void openPort() throws Pegas06FMException {
        // A failure in the base openPort throws, so DTR is only touched once the port is open and
        // init is true.
        super.openPort();
        try {
            // A failure here clears init but throws nothing, so callers must check isInitialized
            // after openPort returns.
            this.serialPort.setDTR(false);
        } catch (SerialPortException e) {
            init = false;
            logger.error(e.getMessage(), e);
        } catch (Exception e) {
            init = false;
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Same as the base array send: each byte waits on bufferEmpty with its own sendTimeout. Any
     * failure, including that timeout, surfaces as FM_IO_ERROR.
     */
    @Override
    public void send(byte[] data, LowLevelFMInterface signalInterface) throws Pegas06FMException {
        if (this.init == false)
            throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);

        try {
            for (int i = 0; i < data.length; i++) {
                logger.debug(" **** SerialSendData [bytes]:Waiting for empty buffer/ DSR");
                // wait until the buffer is empty
                long time = System.currentTimeMillis();
                while (bufferEmpty == false) {
                    logger.debug(" **** SerialSendData [bytes]:EmptyBuffer - " + bufferEmpty + "/ DSR:" +
                            serialPort.isDSR());
                    if ((System.currentTimeMillis() - time) > sendTimeout) {
                        throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
                    }
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                    }
                }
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
            e.printStackTrace();
            logger.debug("Error", e);
            throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
        }
    }

    @Override
    public void send(byte data, LowLevelFMInterface signalInterface) throws Pegas06FMException {
        if (this.init == false)
            throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);

        try {
            logger.debug(" **** SerialSendData [byte]:Waiting for empty buffer/ DSR");
            // wait until the buffer is empty
            long time = System.currentTimeMillis();
            // Unlike the base single-byte send, DSR is not awaited, so this works with a device
            // that leaves DSR low.
            while (bufferEmpty == false) {
                logger.debug(" **** SerialSendData [byte]:EmptyBuffer - " + bufferEmpty + "/ DSR:" +
                        serialPort.isDSR());
                if ((System.currentTimeMillis() - time) > sendTimeout) {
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
            // Only SerialPortException is wrapped; the timeout above reaches the caller as
            // FM_NOT_READY_TO_RECEIVE_DATA.
            throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
        }
    }

    @Override
    public byte read(LowLevelFMInterface signalInterface) throws Pegas06FMException {
        // check if initialized
        if (init == false)
            throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);

        try {
            // wait until some bytes are aviable
            long time = System.currentTimeMillis();
            logger.debug(" **** SerialRead: waiting for available data ");
            while (true) {
                // A byte that is already buffered is returned on the first pass, without any sleep
                // or listener call.
                if (serialPort.getInputBufferBytesCount() != 0) {
                    // read first aviable byte
                    byte returnByte;
                    logger.debug(" **** SerialRead: read byte ");
                    returnByte = serialPort.readBytes(1)[0];
                    for (SerialCommunicationMirror mirror : mirrors)
                        mirror.byteRead(returnByte);
                    logger.debug(" **** SerialRead: byte readed [" + returnByte);
                    return returnByte;
                } else {
                    // An interrupt during this sleep ends the read with
                    // FM_SYSTEM_INTERRUPTED_ERROR.
                    Thread.sleep(5);
                    logger.debug(" **** SerialRead: waiting for CTS ");
                    boolean longJob = false;
                    // The listener is told false on every empty pass, roughly every 5 ms, not just
                    // once per read.
                    signalInterface.invokeFMSignalListener(longJob);
                    if (longJob == true) {
                        longJob = !longJob;
                        signalInterface.invokeFMSignalListener(longJob);
                    }

                    logger.debug(" **** SerialRead: CTS ON ");

                    // The start time is never reset. With recvTimeout 4000, a read that gets no
                    // byte fails with code 64 a little over 4000 ms after the call, whatever CTS
                    // does.
                    if ((time + recvTimeout) >= System.currentTimeMillis())
                        continue;
                    throw new Pegas06FMException(64);
                }
            }
        } catch (SerialPortException e) {
            throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
        } catch (InterruptedException e) {
            throw new Pegas06FMException(LowLevelFMConstant.FM_SYSTEM_INTERRUPTED_ERROR, e);
        }
    }
}
