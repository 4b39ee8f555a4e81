/*
 * Runs command exchanges with a device over an ISocket, and a ReentrantLock lets only one exchange
 * run at a time. A write sends the command, reads a one-byte reply code and, only on ACK, sends
 * the input streams as data commands of at most dataPacketLength bytes each. A read sends the
 * command, then calls readData for each framed response until an ETX frame arrives. readData
 * copies each payload to the output stream and answers the frame itself. interrupt clears the
 * shared keepRunning flag, so a running loop throws INTERRUPTED at its next check.
 */
package sk.renbelix.chdu.protocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import sk.renbelix.chdu.command.CommandFactory;
import sk.renbelix.chdu.exception.ChduCommunicationException;
import sk.renbelix.chdu.result.ReadResult;
import sk.renbelix.chdu.result.WriteResult;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.cryptoprotocol.ISocket;
import sk.renbelix.cryptoprotocol.exception.SocketException;

public class Protocol {
    private final Logger logger = LoggerManager.getLogger(Protocol.class.getName());

    /**
     * Same value as WriteResult.NACK; readData compares the first reply byte with it to spot a
     * device rejection.
     */
    private final static byte NACK = (byte) 0x15;
    private static final byte[] ACK_PACKET = {(byte) WriteResult.ACK};
    private static final byte[] ETX_PACKET = {(byte) WriteResult.ETX};
    /**
     * Two-byte packet that readData sends when it could not accept a frame.
     */
    private static final byte[] NACK_PACKET = {NACK, 0x1d};

    /**
     * Largest payload per data command: with 1000 here and 2500 bytes available, the chunks are
     * 1000, 1000 and 500.
     */
    private int dataPacketLength;
    private ReentrantLock lock;
    private AtomicBoolean keepRunning;

    private ISocket socket;

    public Protocol(int dataPacketLength, ISocket socket) {
        this.dataPacketLength = dataPacketLength;
        this.socket = socket;
        lock = new ReentrantLock();
        keepRunning = new AtomicBoolean();
    }

    /**
     * Only clears the flag while some thread holds the lock, so a call with no exchange running
     * changes nothing; each public exchange sets the flag to true again when it starts.
     */
    public void interrupt() {
        if (lock.isLocked())
            keepRunning.set(false);
    }

    /**
     * Data goes out only after the initial command is answered with ACK; the result is the reply
     * to the last data command, or that initial ACK when no data was sent.
     */
    public WriteResult sendWriteCommand(byte[] command, InputStream... inputStreams) throws ChduCommunicationException {
        try {
            lock.lock();
            keepRunning.set(true);
            WriteResult writeResult = sendWriteCommand(command);
            if (writeResult.getCode() != WriteResult.ACK) {
                return writeResult;
            }
            try {
                long written = 0;
                int inputStreamIndex = 0;
                for (InputStream inputStream : inputStreams) {
                    inputStreamIndex++;
                    int available;
                    // Reads while available() is positive, so a stream that reports nothing
                    // available adds no data commands.
                    while ((available = inputStream.available()) > 0) {
                        if (!keepRunning.get()) {
                            throw new ChduCommunicationException(ChduCommunicationException.INTERRUPTED);
                        }
                        int read = available < dataPacketLength ? available : dataPacketLength;
                        byte[] data = new byte[read];
                        // A short read is not retried; it fails the whole exchange.
                        if (read != inputStream.read(data)) {
                            throw new ChduCommunicationException(ChduCommunicationException.ERROR_READING_FROM_INPUT_STREAM);
                        }
                        // The last-packet flag is true only when this chunk drains the final
                        // stream given.
                        byte[] dataCommand = CommandFactory.CreateDataCommand(data, inputStream.available() == 0 && inputStreamIndex == inputStreams.length);
                        writeResult = sendWriteCommand(dataCommand);
                        // ETX from the device leaves only the current stream's loop; the for loop
                        // still goes on to any later streams.
                        if (writeResult.getCode() == WriteResult.ETX) {
                            break;
                        } else if (writeResult.getCode() != WriteResult.ACK) {
                            return writeResult;
                        }
                        // Running total over all streams, so each log line shows the sum up to
                        // that stream.
                        written += read;
                    }
                    logger.info("Written: " + written + " bytes into CHDU from " +inputStreamIndex+" input stream " );
                }
            } catch (ChduCommunicationException ex) {
                // Keeps the specific error code; any other exception is wrapped as
                // UNKNOWN_EXCEPTION.
                throw ex;
            } catch (Exception ex) {
                throw new ChduCommunicationException(ChduCommunicationException.UNKNOWN_EXCEPTION, ex);
            }
            return writeResult;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Closes outputStream on every exit, including errors, and swallows any failure to close it.
     */
    public ReadResult sendReadCommand(byte[] command, OutputStream outputStream) throws ChduCommunicationException {
        try {
            lock.lock();
            keepRunning.set(true);
            try {
                socket.send(command);
            } catch (SocketException e) {
                throw new ChduCommunicationException(ChduCommunicationException.ERROR_SENDING_COMMAND, e);
            }
            long bytesRead = 0;
            try {
                while (true) {
                    if (!keepRunning.get()) {
                        throw new ChduCommunicationException(ChduCommunicationException.INTERRUPTED);
                    }
                    ReadResult readResult = readData(outputStream);
                    // Error results keep the default length of 0, so adding them leaves the total
                    // unchanged.
                    bytesRead += readResult.getLength();
                    if (readResult.isError()) {
                        return readResult;
                    }
                    // Frames marked ETB, or marked neither ETB nor ETX, keep the loop reading.
                    if (readResult.isEtx() && !readResult.isError()) {
                        break;
                    }
                }
                return new ReadResult(bytesRead, false, true);
            } catch (ChduCommunicationException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new ChduCommunicationException(ChduCommunicationException.UNKNOWN_EXCEPTION, ex);
            }
        } finally {
            lock.unlock();
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sends the whole input as one final data command and then hands the reply stream to
     * sendReadCommand. That call takes the reentrant lock a second time on this thread and closes
     * outputStream itself. A rejected initial command is returned as an error ReadResult carrying
     * the write code and error code.
     */
    public ReadResult sendWriteReadCommand(byte[] command, InputStream inputStream, OutputStream outputStream) throws ChduCommunicationException {
        try {
            lock.lock();
            WriteResult writeResult = sendWriteCommand(command);
            if (!writeResult.isOK()) {
                return new ReadResult((byte) writeResult.getCode(), (byte) writeResult.getErrorCode().getValue(), false, false);
            }
            try {
                byte[] data = new byte[inputStream.available()];
                int read = inputStream.read(data);
                // A short read is reported as DATA_TOO_LARGE.
                if (read != data.length) {
                    throw new ChduCommunicationException(ChduCommunicationException.DATA_TOO_LARGE);
                }
                byte[] dataCommand = CommandFactory.CreateDataCommand(data, true);
                return sendReadCommand(dataCommand, outputStream);
            } catch (IOException e) {
                throw new ChduCommunicationException(3, e);
            }
        } finally {
            lock.unlock();
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }


    // private methods
    private WriteResult sendWriteCommand(byte[] command) throws ChduCommunicationException {
        // One send followed by one read; the first reply byte becomes the WriteResult code, and
        // socket failures become COMMUNICATION_ERROR.
        try {
            socket.send(command);
            byte[] resp = socket.read();
            if (resp.length == 0) {
                throw new ChduCommunicationException(ChduCommunicationException.ERROR_RECEIVING_RESPONSE);
            }
            return new WriteResult(resp);
        } catch (SocketException e) {
            throw new ChduCommunicationException(ChduCommunicationException.COMMUNICATION_ERROR, e);
        }
    }

    /**
     * Frame layout: 0x3a, length low byte, length high byte, payload, one skipped byte, then an
     * end marker of 0x17 (ETB) or ETX. A reply starting with NACK is instead turned into an error
     * result whose sub code is its second byte.
     */
    private ReadResult readData(OutputStream outputStream) throws ChduCommunicationException {
        boolean success = false;
        ReadResult readResult = new ReadResult();
        try {
            byte[] resp = socket.read();
            if (resp.length == 0) {
                throw new ChduCommunicationException(ChduCommunicationException.ERROR_RECEIVING_RESPONSE);
            }
            if (resp[0] == NACK) {
                readResult = new ReadResult(resp[0], resp[1], false, true);
            } else {
                // Four bytes is the smallest frame with a marker byte and both length bytes.
                if (resp[0] != 0x3a || resp.length < 4) {
                    throw new ChduCommunicationException(ChduCommunicationException.CORRUPTED_RESPONSE);
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(resp);
                int command = bais.read();
                if (command != 0x3a) {
                    throw new ChduCommunicationException(ChduCommunicationException.WRONG_RESPONSE_COMMAND);
                }
                int lenLow = bais.read();
                int lenHigh = bais.read();
                if (lenHigh < 0 || lenLow < 0) {
                    throw new ChduCommunicationException(ChduCommunicationException.WRONG_RESPONSE);
                }
                // Little-endian length: low 0x10 and high 0x01 give 0x0110 = 272 payload bytes.
                int len = (lenHigh & 0xFF) << 8 | (lenLow & 0xFF);
                // A declared length longer than the bytes that follow is rejected before
                // allocating the buffer.
                if (len > bais.available()) {
                    throw new ChduCommunicationException(ChduCommunicationException.WRONG_RESPONSE);
                }
                byte[] data = new byte[len];
                int read = bais.read(data);
                if (read != len) {
                    throw new ChduCommunicationException(ChduCommunicationException.WRONG_RESPONSE);
                }
                bais.read();// skip one byte before the end marker
                int last = bais.read();
                // If the frame ends early, read() returns -1, so neither flag is set and the
                // caller keeps reading.
                boolean etb = last == 0x17;
                boolean etx = last == WriteResult.ETX;
                success = true;
                outputStream.write(data);
                outputStream.flush();
                readResult = new ReadResult(len, etb, etx);
            }
        } catch (SocketException e) {
            throw new ChduCommunicationException(ChduCommunicationException.COMMUNICATION_ERROR, e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ChduCommunicationException(3, e);
        } finally {
            try {
                // Answers with ACK for a non-final frame and ETX for the final one. After a
                // failure it sends NACK_PACKET, except when the device itself sent NACK (errorCode
                // equals NACK). Send failures here are ignored so that the original result or
                // exception is kept.
                if (success && !readResult.isEtx()) {
                    socket.send(ACK_PACKET);
                } else if (success) {
                    socket.send(ETX_PACKET);
                } else if (!readResult.isError() || readResult.getErrorCode() != NACK) {
                    socket.send(NACK_PACKET);
                }
            } catch (SocketException e) {
            }
        }
        return readResult;
    }

    public ISocket getSocket() {
        return socket;
    }
}
