package root.char_;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import root.break_.for_;
import root.else_.WriteResult;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

/**
 * Handles data transfer with a device over the socket.
 */
public class SerialTransfer {

    /**
     * Runs packet transfers over the socket; lock serialises send, read and sendWithData, and
     * running lets cancel stop a transfer.
     */
    private final Logger logger = LoggerManager.getLogger(SerialTransfer.class.getName());

    private final static byte NAK = 0x15;
    private final static byte[] ACK_BYTES = {0x06};
    private final static byte[] ETX_BYTES = {0x03};
    private final static byte[] NAK_BYTES = {0x15, 0x1D};
    private int packetLength;
    public ReentrantLock lock;
    public AtomicBoolean running;
    private root.goto_.do_ socket;

    public SerialTransfer(int dataPacketLength, root.goto_.do_ socket) {
        this.packetLength = dataPacketLength;
        this.socket = socket;
        this.lock = new ReentrantLock();
        this.running = new AtomicBoolean();
    }

    /**
     * Only clears running while a transfer holds the lock; the loop stops at its next check with
     * error -1008.
     */
    public final void cancel() {
        if (this.lock.isLocked()) {
            this.running.set(false);
        }
    }

    /**
     * Open transaction and sends data to the device
     *
     * @param openTransCommand command for opening data transaction
     * @param inputStreams array of streams for uploading to the device
     *
     * @return last response received
     */
    public final WriteResult send(byte[] openTransCommand, InputStream... inputStreams) throws root.byte_.do_ {

        // lock.lock sits inside try, so if it threw, the finally unlock would throw
        // IllegalMonitorStateException.
        try {
            lock.lock();
            running.set(true);

            WriteResult response;
            WriteResult lastResponse = response = sendCommand(openTransCommand);

            // Data goes out only when the device answers the open command with ACK (0x06);
            // otherwise that response is returned.
            if (response.do__4 == 0x06) {
                try {
                    long writtenBytes = 0;
                    int inputStreamCounter = 0;

                    for (InputStream inputStream : inputStreams) {
                        ++inputStreamCounter;

                        int inputStreamAvailable;

                        // available() is used as the remaining length, so a stream reporting 0
                        // before its end is cut short there.
                        while ((inputStreamAvailable = inputStream.available()) > 0) {
                            if (!running.get()) {
                                throw new root.byte_.do_(-1008);
                            }

                            // min necessary packet size for size of inputStream
                            int dataLength = inputStreamAvailable < packetLength ? inputStreamAvailable : packetLength;
                            byte[] dataPacket = new byte[dataLength];

                            // check if all data from source was read
                            if (dataLength != inputStream.read(dataPacket)) {
                                throw new root.byte_.do_(-1000);
                            }

                            // pack data into a command packet
                            byte[] serialCommand = root.new_.if_.do__12(
                                    dataPacket, inputStream.available() == 0 && inputStreamCounter == inputStreams.length
                            );

                            WriteResult response1;
                            lastResponse = response1 = sendCommand(serialCommand);

                            // ETX from the device ends the current stream early; the next stream
                            // is still sent.
                            if (response1.do__4 == 0x03) {
                                break;
                            } else if (lastResponse.do__4 != 0x06) {
                                return lastResponse;
                            }

                            writtenBytes += dataLength;
                        }

                        logger.info("Written: " + writtenBytes + " bytes into CHDU from " + inputStreamCounter + " input stream ");
                    }
                    return lastResponse;
                } catch (root.byte_.do_ transferException) {
                    throw transferException;
                } catch (Exception e) {
                    throw new root.byte_.do_(-9999, e);
                }
            } else {
                return lastResponse;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Open transaction and reads data from the device
     *
     * @param openTransCommand command for opening data transaction
     * @param outputStream store output data
     *
     * @return result of the read transaction
     */
    public final root.else_.ReadResult read(byte[] openTransCommand, OutputStream outputStream) throws root.byte_.do_ {
        // The lock is reentrant, so sendWithData can call this while holding it.
        try {
            lock.lock();
            running.set(true);

            try {
                // write first command only
                socket.do__6(openTransCommand);
            } catch (for_ e) {
                throw new root.byte_.do_(-1001, e);
            }

            long readBytesCount = 0;

            try {
                do {
                    if (!running.get()) {
                        throw new root.byte_.do_(-1008);
                    }

                    // check response from the device
                    root.else_.ReadResult response = readResponse(outputStream);
                    // Accumulates payload length across all packets of the transaction.
                    readBytesCount += response.do__4;

                    // stop when the transaction is finished
                    if (response.if__3)
                        return response;

                    // A NAK packet ends the read and returns the running total with the NAK flag
                    // set.
                    if (response.for__3 && !response.if__3)
                        return new root.else_.ReadResult(readBytesCount, false, true);

                } while (true);
            } catch (root.byte_.do_ transferException) {
                throw transferException;
            } catch (Exception e) {
                throw new root.byte_.do_(-9999, e);
            }
        } finally {
            // The output stream is always closed here, even on success, so callers cannot reuse
            // it.
            lock.unlock();

            try {
                outputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Open socketTransaction, sent data and processing response
     *
     * @param openTransCommand command for opening data transaction
     * @param inputStream stores input data from file
     * @param outputStream store output data from the device
     *
     * @return result of the transaction
     */
    public final root.else_.ReadResult sendWithData(byte[] openTransCommand, InputStream inputStream, OutputStream outputStream) throws root.byte_.do_ {
        try {
            lock.lock();

            // write first command only
            WriteResult response;
            // Returns a failure result built from the response's first byte and its detail byte
            // when the open command is not accepted.
            if (!(response = sendCommand(openTransCommand)).do__4()) {
                return new root.else_.ReadResult((byte) response.do__4, (byte) response.if__3.for__3, false, false);
            }

            try {
                // read data from input file for sending
                int inputAvailable;
                // The whole input is sent as one final packet, sized by available().
                byte[] readBuffer = new byte[inputAvailable = inputStream.available()];

                if (inputAvailable != inputStream.read(readBuffer))
                    throw new root.byte_.do_(-1004);

                // prepare data packet
                byte[] writeCommand = root.new_.if_.do__12(readBuffer, true);

                // write second command continuing with data and reads data from the device
                return read(writeCommand, outputStream);
            } catch (IOException e) {
                // IOException maps to code 3, as in readResponse.
                throw new root.byte_.do_(3, e);
            }
        } finally {
            lock.unlock();

            try {
                outputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Writes a command and waits for one reply; an empty reply is error -1002 and socket failures
     * are -1003.
     */
    private WriteResult sendCommand(byte[] command) throws root.byte_.do_ {
        try {
            socket.do__6(command);

            byte[] bytes = socket.try__2();

            if (bytes.length == 0) {
                throw new root.byte_.do_(-1002);
            } else {
                return new WriteResult(bytes);
            }
        } catch (for_ e) {
            throw new root.byte_.do_(-1003, e);
        }
    }

    /**
     * Method for reads response from the device
     *
     * @param outputStream store input data from the device
     *
     * @return result of the received packet
     */
    private root.else_.ReadResult readResponse(OutputStream outputStream) throws root.byte_.do_ {
        // Frame layout: ':' then a two-byte little-endian length, payload, one skipped byte, then
        // ETB (0x17) or ETX (0x03). Example: low 0x10, high 0x01 gives length 272.
        boolean downloadOK = false;

        // store result
        root.else_.ReadResult result1 = new root.else_.ReadResult();

        try {
            byte[] readBuffer = socket.try__2();

            if (readBuffer.length == 0) {
                throw new root.byte_.do_(-1002);
            } else if (readBuffer[0] == NAK) {
                // Negative acknowledge
                result1 = new root.else_.ReadResult(readBuffer[0], readBuffer[1], false, true);
            } else if (readBuffer[0] != (byte) 0x3A || readBuffer.length < 4) {
                // packet not started with ':' or shorter than 4 bytes
                throw new root.byte_.do_(-1005);
            } else {
                // get actual position
                ByteArrayInputStream inputStream = new ByteArrayInputStream(readBuffer);

                int packetLength, nextByte;

                // check if packet starts with ':'
                if ((nextByte = inputStream.read()) != (byte) 0x3A) {
                    throw new root.byte_.do_(-1006);
                }

                // parse 2 byte unsigned short value, low byte first
                int low = inputStream.read();

                int high;
                // read() returns -1 once the buffer is exhausted; low is checked here after
                // reading high.
                if ((high = inputStream.read()) < 0 || low < 0) {
                    // low or high is -1
                    throw new root.byte_.do_(-1007);
                } else if ((packetLength = (high & 0xff) << 8 | (low & 0xff)) > inputStream.available()) {
                    throw new root.byte_.do_(-1007);
                }

                byte[] packet = new byte[packetLength];

                int readCount;
                if ((readCount = inputStream.read(packet)) != packetLength) {
                    throw new root.byte_.do_(-1007);
                }

                // skip the byte before the terminator
                inputStream.read();

                // ETB (intermediate packet - more in transaction)
                boolean isIntermediatePacket;

                // ETX (final packet - end of transaction)
                boolean isFinalPacket;
                isIntermediatePacket = (nextByte = inputStream.read()) == 0x17;
                isFinalPacket = nextByte == 0x03;
                // Write to file received data without the framing bytes
                downloadOK = true;
                outputStream.write(packet);
                outputStream.flush();

                // create result with packet length and transaction state
                result1 = new root.else_.ReadResult(packetLength, isIntermediatePacket, isFinalPacket);
            }
        } catch (for_ se) {
            throw new root.byte_.do_(-1003, se);
        } catch (IOException e) {
            e.printStackTrace();
            throw new root.byte_.do_(3, e);
        } finally {
            // Only a payload that reached the output stream gets an answer: ACK for an
            // intermediate packet and ETX for a final one; a device NAK gets no reply.
            try { // ACK response off data
                if (downloadOK && !result1.for__3) {
                    socket.do__6(ACK_BYTES);
                }
                // ACK response on end of transaction
                else if (downloadOK) {
                    socket.do__6(ETX_BYTES);
                }
                // NAK response on mistake from the device
                else if (!result1.if__3 || result1.int__2 != NAK) {
                    socket.do__6(NAK_BYTES);
                }
            } catch (for_ se) {
                // ignore
            }
        }

        return result1;
    }

    private root.goto_.do_ getSocket() {
        return socket;
    }
}
