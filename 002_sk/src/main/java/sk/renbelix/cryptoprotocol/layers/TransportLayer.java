/*
 * Frames payloads and exchanges them over a PhysicalDriver with a stop-and-wait handshake.
 * transmit wraps bytes in a 'B' 'W' frame with length and CRC, sends it and waits for a one-byte
 * status from the peer, resending on CRC, header or timeout replies. receive reads a frame,
 * validates it, answers with its own status byte and retries on bad frames. Both directions give
 * up after BW_PROTO_MAX_ATTEMPTS rounds, and the Listener hears about each transmit and receive
 * outcome and about header and CRC errors.
 */
package sk.renbelix.cryptoprotocol.layers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.cryptoprotocol.exception.PhysicalDriverException;
import sk.renbelix.cryptoprotocol.exception.TransportLayerException;
import sk.renbelix.cryptoprotocol.utils.Crc32;

public class TransportLayer
{
    /**
     * Callbacks fired from transmit and receive; the boolean status is true when the operation
     * failed and false on success.
     */
    public interface Listener
    {
        void onPacketTransmitted(final int size, boolean status);
        void onPacketReceived(final int size, boolean status);
        void onPacketCrcError();
        void onPacketHeaderError();
    }

    /**
     * Rounds allowed before giving up; it is public and not final, so a change affects later calls
     * on every instance, since each loop reads it when it starts.
     */
    public static int BW_PROTO_MAX_ATTEMPTS = 3;

    /**
     * Single-byte status codes exchanged after each frame: ACK accepts it, CRC, HEADER and TIMEOUT
     * ask for a resend, and EOT ends the send with an error.
     */
    private static final int BW_PROTO_EOT = 0x04;
    private static final int BW_PROTO_ACK = 0x06;
    private static final int BW_PROTO_CRC = 0x09;
    private static final int BW_PROTO_HEADER = 0x0a;
    private static final int BW_PROTO_TIMEOUT = 0x0b;

    private final Logger logger = LoggerManager.getLogger(TransportLayer.class.getName());

    private PhysicalDriver physicalDriver;
    private Listener listener;

    public TransportLayer(PhysicalDriver driver,
                          final Listener listener)
    {
        this.physicalDriver = driver;
        this.listener = listener;
    }

    /**
     * A driver init failure is only logged, not rethrown, so the caller sees no error.
     */
    void init()
    {
        try
        {
            physicalDriver.init();
        }
        catch (PhysicalDriverException e)
        {
            logger.error("Physical driver initialization error");
        }
    }

    void deinit()
    {
        physicalDriver.deinit();
    }

    int getTimeout()
    {
        return physicalDriver.getTimeout();
    }

    void connect() throws TransportLayerException
    {
        try
        {
            physicalDriver.connect();
            logger.info("Connected");
        }
        catch (PhysicalDriverException e)
        {
            logger.error("Connecting error");
            throw new TransportLayerException(TransportLayerException.CONNECTING_ERROR, e);
        }
    }

    void close()
    {
        physicalDriver.close();
    }

    /**
     * Synchronized together with receive because both read from the same driver, so overlapping
     * calls could consume each other's bytes. An empty array fails in CreateFrame with
     * EMPTY_FRAME. The listener is told in finally, with status true on failure, and the error is
     * rethrown as SENDING_FRAME_ERROR wrapping the cause.
     */
    synchronized void transmit(byte[] bytes) throws TransportLayerException
    {
        boolean status = false;

        try
        {
            byte[] frame = CreateFrame(bytes);
            SendFrame(frame);
        }
        catch (TransportLayerException e)
        {
            status = true;

            logger.error("Error transmitting frame");
            throw new TransportLayerException(TransportLayerException.SENDING_FRAME_ERROR, e);
        }
        finally
        {
            listener.onPacketTransmitted(bytes.length, status);
        }
    }

    /**
     * Returns the validated payload. The listener gets its length, or 0 when nothing arrived, with
     * status true on failure; any error from Receive, including EMPTY_FRAME, is rethrown wrapped
     * with the SENDING_FRAME_ERROR code.
     */
    synchronized byte[] receive() throws TransportLayerException
    {
        boolean status = false;

        byte[] received = null;

        try
        {
            received = Receive();
        }
        catch (TransportLayerException e)
        {
            status = true;

            logger.error("Error receiving frame");
            throw new TransportLayerException(TransportLayerException.SENDING_FRAME_ERROR, e);
        }
        finally
        {
            listener.onPacketReceived(received != null ? received.length : 0, status);
        }

        return received;
    }

    /**
     * Each round sends the whole frame and then reads one reply. ACK returns at once, while EOT or
     * an unknown single byte throws immediately. CRC, HEADER and TIMEOUT replies, or any reply
     * longer than one byte, start another round; after BW_PROTO_MAX_ATTEMPTS rounds, 3 by default,
     * it throws SENDING_FRAME_ERROR.
     */
    private void SendFrame(byte[] frame) throws TransportLayerException
    {
        for (int repeat = TransportLayer.BW_PROTO_MAX_ATTEMPTS; repeat > 0; repeat--)
        {
            try
            {
                logger.debug("SendFrame transmitting frame");
                physicalDriver.send(frame);
                logger.debug("SendFrame Frame transmitted");
            }
            catch (PhysicalDriverException e)
            {
                throw new TransportLayerException(TransportLayerException.SENDING_FRAME_ERROR, e);
            }

            byte[] status = null;

            try
            {
                logger.debug("Receiving status");
                status = physicalDriver.recv();
                logger.debug("Status received");
            }
            catch (PhysicalDriverException e)
            {
                // A failed status read is reported as TIMEOUT, and the driver exception is
                // dropped.
                throw new TransportLayerException(TransportLayerException.TIMEOUT);
            }

            // An empty reply also counts as a timeout and ends the send without another round.
            if (status.length == 0)
            {
                throw new TransportLayerException(TransportLayerException.TIMEOUT);
            }

            // A single status byte from the peer; CRC, header and timeout errors trigger a resend
            if (status.length == 1)
            {
                switch (status[0])
                {
                    case BW_PROTO_EOT:
                        logger.debug("EOT Received [0x04]");
                        throw new TransportLayerException(TransportLayerException.EOT_RECEIVED);
                    case BW_PROTO_ACK:
                        logger.debug("Frame acknowledged [0x06]");
                        return;
                    case BW_PROTO_CRC:
                        logger.debug("CRC error [0x09]");
                        break;
                    case BW_PROTO_HEADER:
                        logger.debug("Wrong header [0x0A]");
                        break;
                    case BW_PROTO_TIMEOUT:
                        logger.debug("Timeoutt error [0x0B]");
                        break;
                    default:
                        throw new TransportLayerException(TransportLayerException.UNEXPECTED_FRAME);
                }
            }
        }

        throw new TransportLayerException(TransportLayerException.SENDING_FRAME_ERROR);
    }

    /**
     * Each round reads one frame, validates it, and answers with ACK, HEADER or CRC before
     * deciding what to do. A payload of one byte or more is returned after its ACK, while a bad
     * frame costs a round and the loop waits for the next frame. A valid zero-length payload is
     * ACKed but not returned, so it also uses up a round.
     */
    private byte[] Receive() throws TransportLayerException
    {
        int status;
        int repeat = TransportLayer.BW_PROTO_MAX_ATTEMPTS;
        byte[] statusByte = new byte[1];

        while(repeat > 0)
        {
            byte[] data;

            try
            {
                logger.debug("Receive receiving frame");
                data = physicalDriver.recv();
                logger.debug("Receive frame received");
            }
            catch (PhysicalDriverException e)
            {
                throw new TransportLayerException(TransportLayerException.RECEIVING_FRAME_ERROR, e);
            }

            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            status = ValidateFrame(data, payload);

            if(status >= 0)
            {
                logger.debug("Frame OK");
                statusByte[0] = BW_PROTO_ACK;
            }
            else if (status == -1)
            {
                logger.debug("Wrong header");
                statusByte[0] = BW_PROTO_HEADER;
                listener.onPacketHeaderError();
            }
            else if (status == -2)
            {
                // A length mismatch (-2) gets the same HEADER byte and callback as a bad header
                // (-1).
                logger.debug("Wrong header");
                statusByte[0] = BW_PROTO_HEADER;
                listener.onPacketHeaderError();
            }
            else if (status == -3)
            {
                logger.debug("Wrong CRC");
                statusByte[0] = BW_PROTO_CRC;
                listener.onPacketCrcError();
            }
            else
            {
                logger.debug("Unknown error");
                statusByte[0] = BW_PROTO_HEADER;
            }

            // The status byte goes out before the payload is returned, so the sending side's
            // SendFrame sees the ACK for each accepted frame.
            try
            {
                logger.debug("Receive frame transmitting status");
                physicalDriver.send(statusByte);
                logger.debug("Receive frame status transmitted");
            }
            catch (PhysicalDriverException e)
            {
                throw new TransportLayerException(TransportLayerException.SENDING_STATUS_BYTE_ERROR, e);
            }

            if(status > 0)
            {
                return payload.toByteArray();
            }

            repeat--;
        }

        throw new TransportLayerException(TransportLayerException.RECEIVING_FRAME_ERROR);
    }

    // Frame layout: 'B' 'W', payload length (little endian, 2 bytes), payload, CRC (little endian, 2 bytes)
    private static byte[] CreateFrame(byte[] payload) throws TransportLayerException
    {
        // An empty payload is refused here, so this side never sends a frame whose length is 0.
        if(payload.length == 0)
        {
            throw new TransportLayerException(TransportLayerException.EMPTY_FRAME);
        }

        int crc = Crc32.Compute(payload);

        // For payload {0x01, 0x02, 0x03} the frame is 42 57 03 00 01 02 03 followed by the two low
        // CRC bytes, 9 bytes in all.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x42);
        bos.write(0x57);

        // Only the low 16 bits of the length are written; for example, 300 (0x012C) becomes 0x2C
        // then 0x01.
        bos.write(payload.length & 0xff);
        bos.write((payload.length >> 8) & 0xff);

        bos.write(payload, 0, payload.length);

        bos.write(crc & 0xff);
        bos.write((crc >> 8) & 0xff);

        return bos.toByteArray();
    }

    // Returns the payload length, -1 for a bad header, -2 for a bad length, -3 for a CRC mismatch
    private static int ValidateFrame(byte[] frame, ByteArrayOutputStream payload) throws TransportLayerException
    {
        int b, w;

        // Zero bytes throw EMPTY_FRAME instead of returning a code, so Receive ends without
        // sending any status byte.
        if(frame.length == 0)
        {
            throw new TransportLayerException(TransportLayerException.EMPTY_FRAME);
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(frame);

        b = bis.read();
        w = bis.read();

        if (b != 0x42 || w != 0x57)
        {
            return -1;
        }

        int len = bis.read();
        len |= bis.read() << 8;

        // After the 4 header bytes, exactly the payload plus 2 CRC bytes must remain; a 9-byte
        // frame with length 3 leaves 5, which equals 3 + 2.
        int avail = bis.available();
        if ((len + 2) != avail)
        {
            return -2;
        }

        byte[] _payload = new byte[len];

        int read = bis.read(_payload, 0, len);
        if (read != len)
        {
            return -2;
        }

        int expectedCrc = bis.read();
        expectedCrc |= bis.read() << 8;
        int crc = Crc32.Compute(_payload);

        if(expectedCrc != crc)
        {
            return -3;
        }

        payload.write(_payload, 0, _payload.length);
        return _payload.length;
    }
}
