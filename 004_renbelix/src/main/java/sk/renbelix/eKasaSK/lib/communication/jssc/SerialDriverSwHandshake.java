/*
 * Reuses the base serial driver with DTR kept low and no DSR or CTS checks, and adds a software
 * handshake to read. When no byte arrives within recvTimeout, read writes byte 17 and waits up to
 * recvTimeout for one reply byte. Depending on that reply, the read restarts its wait, ends with
 * code 64, or returns the reply as its result. openPort and the port-taking constructor lower DTR
 * after the base setup has raised it, clearing init if that fails.
 */
package sk.renbelix.eKasaSK.lib.communication.jssc;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;
import sk.renbelix.eKasaSK.lib.LowLevelFMConstant;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.communication.SerialCommunicationMirror;

public class SerialDriverSwHandshake extends SerialDriver {

    /**
     * Both name-based constructors only delegate; DTR is lowered in openPort once the port exists.
     */
    public SerialDriverSwHandshake(String port, int baud, int stopBits) {
        super(port, baud, stopBits);
    }

    public SerialDriverSwHandshake(String port, int baud) {
        super(port, baud);
    }

    /**
     * create a new SerialDriver.
     *
     * @param serialPort The already configured serial port.
     */
    public SerialDriverSwHandshake(SerialPort serialPort) {
        // The base constructor raised DTR and set init. This lowers DTR again and clears init if
        // that fails, without throwing.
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
        // If the base openPort throws, the DTR step is skipped. If lowering DTR fails, init is
        // cleared but nothing is thrown, so callers must check isInitialized.
        super.openPort();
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

    /**
     * Identical to the base array send; any failure, including the per-byte timeout, reaches the
     * caller as FM_IO_ERROR.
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
            // Only bufferEmpty is awaited here; DSR is not checked.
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
            // -1 means no handshake reply is pending. Any other value is a reply byte that the
            // next pass returns.
            int handshake = -1;
            boolean longJob = false;
            while (true) {
                if (handshake != -1 || serialPort.getInputBufferBytesCount() != 0) {
                    // After a busy reply has told the listener true, it is told false just before
                    // a byte or reply is returned.
                    if (longJob == true) {
                        longJob = !longJob;
                        signalInterface.invokeFMSignalListener(longJob);
                    }
                    // read first aviable byte
                    byte returnByte;
                    if (handshake == -1) {
                        logger.debug(" **** SerialRead: read byte ");
                        // One byte is read and mirrored; further bytes stay buffered for the next
                        // call.
                        returnByte = serialPort.readBytes(1)[0];
                        for (SerialCommunicationMirror mirror : mirrors)
                            mirror.byteRead(returnByte);
                        logger.debug(" **** SerialRead: byte readed [" + returnByte);
                        return returnByte;
                    } else {
                        // The reply was already mirrored in swHandshake, so it is not mirrored
                        // again here.
                        returnByte = (byte) handshake;
                        return returnByte;
                    }
                } else {
                    // Each empty pass sleeps 5 ms here and 100 ms below, so new bytes and the
                    // timeout are noticed roughly every 105 ms. An interrupt here ends the read
                    // with FM_SYSTEM_INTERRUPTED_ERROR, while one during the later sleep is
                    // swallowed.
                    Thread.sleep(5);

                    // no data available, send a SW-Handshake after the timeout
                    logger.debug(" **** SerialRead: CTS ON ");

                    // Example with recvTimeout 4000: about 4 s without a byte sends the handshake.
                    // A reply of 19 starts another 4 s wait, while a reply of 65 makes the pass
                    // after the 100 ms sleep return byte 65.
                    if ((time + recvTimeout) < System.currentTimeMillis()) {
                        handshake = swHandshake(signalInterface);
                        // Reply -1 or 17 ends the read with code 64; 19 restarts the wait; any
                        // other reply is stored in handshake and returned on the next pass.
                        switch (handshake) {
                            case -1:
                            case 17:
                                throw new Pegas06FMException(64);
                            case 19:
                                // device is busy: restart the timeout and signal a long job
                                time = System.currentTimeMillis();
                                // Clearing the reply lets the next pass poll the port again
                                // instead of returning 19.
                                handshake = -1;
                                longJob = true;
                                signalInterface.invokeFMSignalListener(longJob);
                                // Skips the 100 ms sleep so that polling resumes at once.
                                continue;
                        }
                    }


                    try {
                        // An interrupt during this sleep is swallowed, so the read keeps waiting.
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (SerialPortException e) {
            throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
        } catch (InterruptedException e) {
            throw new Pegas06FMException(LowLevelFMConstant.FM_SYSTEM_INTERRUPTED_ERROR, e);
        }
    }

    /**
     * Writes the value 17 as a single byte, mirrors it, and waits up to recvTimeout for one reply
     * byte, which it mirrors and returns as 0 to 255. A timeout returns -1, and any other port
     * error becomes FM_IO_ERROR.
     */
    private int swHandshake(LowLevelFMInterface signalInterface) throws Pegas06FMException {
        try {
            logger.debug(" **** SerialHandshake");
            serialPort.writeInt(17);
            logger.debug(" **** SerialHandshake: writing byte [17");
            for (SerialCommunicationMirror mirror : mirrors)
                mirror.byteWritten((byte) 17);
            // The reply is taken as 0-255, so a reply 0xFF is a byte and not the -1 of no reply.
            int returnValue = serialPort.readBytes(1, (int) recvTimeout)[0] & 0xFF;
            if (returnValue != -1)
                for (SerialCommunicationMirror mirror : mirrors)
                    mirror.byteRead((byte) returnValue);

            return returnValue;
        } catch (SerialPortTimeoutException e) {
            return -1;
        } catch (SerialPortException e) {

            // read does not catch Pegas06FMException, so this error ends the surrounding read.
            throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
        }
    }
}
