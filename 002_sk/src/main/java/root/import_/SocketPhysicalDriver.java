/*
 * Carries byte frames over a TCP socket: if__3 opens the connection and captures its streams,
 * do__5 encodes a frame with root.if_.do_.do__2.do__6 and writes it, and for__3 blocks until one
 * zero-delimited frame arrives and returns its decoded payload. if__3 has to run first, because
 * the streams the other two use are set there. Each failure in these three paths closes the socket
 * through try__2 and rethrows as root.break_.do_ with a numeric code: 1 while opening, 2 while
 * sending, 4 for read errors or end of stream, and 3 for anything else while reading.
 */
package root.import_;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import root.this_.new_;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

public class SocketPhysicalDriver implements root.class_.do_ {
    private final Logger logger = LoggerManager.getLogger(SocketPhysicalDriver.class.getName());
    /**
     * Null until if__3 succeeds, and null again after try__2.
     */
    private Socket socket;
    /**
     * Decoded payload of the frame being read. It is reset at the start of each for__3, so the
     * returned array never holds data from an earlier frame.
     */
    private ByteArrayOutputStream receiveBuffer;
    private String ipAddress;
    private int port;
    private int timeout;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Running total of bytes read across all frames, logged after each for__3. The single-byte
     * path adds one even when the read returned end of stream.
     */
    private long receivedCount;

    public SocketPhysicalDriver(String ip, int port, int timeout) {
        this.ipAddress = ip;
        this.port = port;
        this.timeout = timeout;
        this.receivedCount = 0L;
        this.receiveBuffer = new ByteArrayOutputStream();
    }

    @Override
    public final void do__4() {
    }

    @Override
    public final int new__2() {
        return this.timeout;
    }

    @Override
    public final void if__3() throws root.break_.do_ {
        try {
            logger.info("Openning socket: " + this.ipAddress + ":" + this.port + "With timeout: " + this.timeout);
            this.socket = new Socket();
            this.socket.setTcpNoDelay(true);
            this.socket.connect(new InetSocketAddress(this.ipAddress, this.port), 5000);
            // Each blocking read waits at most timeout milliseconds. When that expires the read
            // throws an IOException, which for__3 turns into code 4. The 5000 ms above bounds only
            // the connect step.
            this.socket.setSoTimeout(this.timeout);
            logger.info("Port opened");

            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
            // Discard anything left over in the input stream
            while (this.inputStream.available() > 0) {
                this.inputStream.read();
            }
        } catch (Exception e) {
            // Closing here keeps a partly opened socket from staying attached to this driver.
            this.try__2();
            throw new root.break_.do_(1, e);
        }
    }

    @Override
    public final void do__5(byte[] frame) throws root.break_.do_ {
        try {
            byte[] cobsFrame = root.if_.do_.do__2.do__6(frame);
            this.outputStream.write(cobsFrame);
            this.outputStream.flush();
        } catch (IOException e) {
            logger.error("Error sending frame", e);
            this.try__2();
            throw new root.break_.do_(2, e);
        } catch (Exception e) {
            this.try__2();
            throw new root.break_.do_(2, e);
        }
    }

    /**
     * Returns the payload of the next frame with its COBS blocks decoded. It reads one byte at a
     * time while expecting a code byte and reads in bulk while a block's data is pending. A read
     * timeout or end of stream aborts the read and closes the socket.
     */
    @Override
    public final byte[] for__3() throws root.break_.do_ {
        // Raw bytes as they came off the wire, kept only for the debug log in finally.
        ByteArrayOutputStream receivedBytes = new ByteArrayOutputStream();

        try {
            this.receiveBuffer.reset();
            // A frame starts after a zero delimiter followed by a non-zero COBS code byte
            boolean waitForStart = true;
            int prevValue = -1;
            int index = 0;
            // Starting at 255 keeps a zero from being inserted before the first block.
            int code = 255;
            byte[] buffer = new byte[1];

            while (true) {
                // index is the number of data bytes the current block still owes. At zero, the
                // next byte is a code byte or the closing delimiter.
                if (index <= 0) {
                    int read = this.inputStream.read(buffer, 0, 1);
                    this.receivedCount += 1L;
                    if (read != 1) {
                        throw new root.break_.do_(4);
                    }

                    receivedBytes.write(buffer);
                    int value = buffer[0] & 255;
                    // A non-zero byte not preceded by zero clears prevValue, so noise ahead of a
                    // frame is skipped until a zero is followed by a non-zero byte.
                    if (waitForStart && value == 0) {
                        prevValue = 0;
                    } else if (waitForStart && prevValue == 0 && value != 0) {
                        waitForStart = false;
                    } else if (waitForStart) {
                        prevValue = -1;
                    }
                    if (!waitForStart) {
                        // Once started, a zero in code position ends the frame. Trace for 00 03 11
                        // 22 02 33 00: code 03 reads 11 22; code 02 first writes a 0 (the previous
                        // code was 3) and then reads 33; the final 00 returns 11 22 00 33.
                        if (value == 0) {
                            return this.receiveBuffer.toByteArray();
                        }
                        // A zero byte separates blocks unless the previous code was 0xFF
                        if (code != 255) {
                            this.receiveBuffer.write(0);
                        }
                        code = value;
                        // A code byte c announces c-1 data bytes. Code 1 therefore contributes
                        // none, and 255 carries 254 bytes with no zero after them.
                        index = value;
                        --index;
                    }
                } else {
                    byte[] outBuffer = new byte[index];
                    // One read may return fewer bytes than asked; the rest of the block is read on
                    // the next pass.
                    int read = this.inputStream.read(outBuffer, 0, index);
                    receivedBytes.write(outBuffer, 0, read);
                    this.receivedCount += (long) read;
                    this.receiveBuffer.write(outBuffer, 0, read);
                    index -= read;
                }
            }
        }
        catch (root.break_.do_ e) {
            try__2();
            throw e;
        }
        catch (IOException e) {
            try__2();
            logger.error("Error receiving frame: " + e.getMessage());
            throw new root.break_.do_(4, e);
        }
        catch (Exception e) {
            try__2();
            throw new root.break_.do_(3, e);
        } finally {
            // Runs on success and failure alike, so the raw bytes are logged even for a broken
            // frame.
            logger.debug("Received total: " + this.receivedCount);
            logger.debug("Data: " + new_.do__4(receivedBytes.toByteArray()));
        }
    }

    /**
     * Closes the socket but leaves the field set. An IOException from close is ignored.
     */
    @Override
    public final void int__2() {
        if (this.socket != null) {
            try {
                logger.info("Closing port");
                this.socket.close();
                return;
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Used on every error path: it closes the socket, then drops it so that a later if__3 builds a
     * new one.
     */
    @Override
    public final void try__2() {
        this.int__2();
        this.socket = null;
    }
}
