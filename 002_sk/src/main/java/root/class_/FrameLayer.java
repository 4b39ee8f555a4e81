/*
 * Frames outgoing packets as 'B', 'W', a little-endian 16-bit length, the data and a little-endian
 * 16-bit CRC of the data, and exchanges them over a PhysicalDriver with one-byte status replies.
 * send writes a frame and resends it on a CRC, header or timeout status, up to the retry count.
 * receive reads frames, checks them with parseFrame, answers each with a status and returns the
 * first valid non-empty payload. Failures surface as CodeException2 with a numeric code, and the
 * Listener hears of every send, receive and rejected frame. send and receive lock the instance, so
 * they never overlap on one object.
 */
package root.class_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import root.break_.CodeException1;
import root.break_.CodeException2;
import root.const_.Crc16;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

public class FrameLayer
{
    /**
     * Number of attempts for both sendFrame and receiveFrame; being static and non-final it is
     * shared by every FrameLayer. With 3, a frame is sent at most three times before
     * TRANSMISSION_ERROR; at 0 or below neither loop runs and each method throws at once.
     */
    private static int retries = 3;

    /**
     * Single status bytes a peer can answer a frame with: EOT makes sendFrame give up, ACK makes
     * it return successfully.
     */
    private static final int EOT = 4;
    private static final int ACK = 6;

    /**
     * Error statuses that receiveFrame sends back for a bad frame and that sendFrame treats as a
     * request to send the frame again.
     */
    private static final int CRC_ERROR = 9;
    private static final int WRONG_HEADER = 0x0A;
    private static final int TIMEOUT_ERROR = 0x0B;

    // Error codes passed to CodeException2
    private static final int CONNECTING_ERROR = 1;
    private static final int TRANSMISSION_ERROR = 2;
    private static final int RECEPTION_ERROR = 3;
    private static final int STATUS_ERROR = 4;
    /**
     * Thrown when the peer answers a frame with EOT, which stops sendFrame without retrying.
     */
    private static final int RECEIVED_EOT = 5;
    private static final int EXCEPTION = 6;
    private static final int PROTOCOL_ERROR = 7;
    /**
     * Used when receiveFrame cannot write its status reply back to the driver.
     */
    private static final int STATUS_TRANSMISSION_ERROR = 8;

    private final Logger logger = LoggerManager.getLogger( FrameLayer.class.getName() );

    /**
     * parseFrame and the status switch treat the array from each driver.receive call as one
     * complete frame or status.
     */
    private PhysicalDriver driver;
    /**
     * Notified in the finally blocks of send and receive, and by receiveFrame for each frame
     * rejected on header or CRC.
     */
    private Listener listener;

    //
    //region Ctor
    //

    public FrameLayer(PhysicalDriver physicalDriver, Listener listener )
    {
        driver = physicalDriver;
        this.listener = listener;
    }

    //endregion





    //region Service

    public final void initialize()
    {
        // A failure to open is only logged; initialize returns normally and the caller gets no
        // exception.
        try
        {
            driver.open();
        }
        catch ( CodeException1 e )
        {
            logger.error( "Physical driver initialization error" );
            return;
        }
    }

    final void close()
    {
        driver.close();
    }

    private int available()
    {
        return driver.available();
    }

    /**
     * Connects the driver, turning its CodeException1 into CodeException2 with CONNECTING_ERROR
     * and the original exception attached.
     */
    public final void connect() throws CodeException2
    {
        try
        {
            driver.connect();
            logger.info( "Connected" );
        }
        catch ( CodeException1 e )
        {
            logger.error( "Connecting error" );
            throw new CodeException2( CONNECTING_ERROR, e );
        }
    }

    final void reset()
    {
        driver.reset();
    }

    /**
     * Frames and sends one packet; any CodeException2 raised while framing or sending is wrapped
     * in a new one coded TRANSMISSION_ERROR. For example an empty packet raises PROTOCOL_ERROR at
     * the check below and reaches the caller as TRANSMISSION_ERROR wrapping it. afterSend runs
     * whether the send succeeded or threw.
     */
    final synchronized void send( byte[] packet ) throws CodeException2
    {
        try
        {
            // Build frame
            final byte[] commandBytes = packet;

            if ( packet.length == 0 )
                throw new CodeException2( PROTOCOL_ERROR );

            byte[] frame = buildFrame(commandBytes);

            // Send frame
            sendFrame( frame );
        }
        catch ( CodeException2 e )
        {
            logger.error( "Error transmitting frame" );
            throw new CodeException2( TRANSMISSION_ERROR, e );
        }
        finally
        {
            listener.afterSend();
        }
    }

    /**
     * Returns the payload of one received frame; a CodeException2 from receiveFrame is wrapped
     * with the TRANSMISSION_ERROR code, and afterReceive runs on return and on failure alike.
     */
    final synchronized byte[] receive() throws CodeException2
    {
        try
        {
            return receiveFrame();
        }
        catch ( CodeException2 e )
        {
            logger.error( "Error receiving frame" );
            throw new CodeException2( TRANSMISSION_ERROR, e );
        }
        finally
        {
            listener.afterReceive();
        }
    }

    //endregion

    //region Frame transmission

    private void sendFrame( byte[] frame ) throws CodeException2
    {
        // Each attempt sends the whole frame and waits for one status. A driver error while
        // sending or reading the status ends the method at once without retrying; the three error
        // statuses, or a status longer than one byte, lead to another attempt. With retries = 3
        // and replies CRC_ERROR, CRC_ERROR, ACK, the method returns after the third send; three
        // such replies in a row fall through to the final throw.
        for ( int repeat = retries; repeat > 0; repeat-- )
        {
            //
            // Request sending frame
            //
            try
            {
                logger.debug( "SendFrame transmitting frame" );
                driver.send( frame );
                logger.debug( "SendFrame Frame transmitted" );
            }
            catch ( CodeException1 e )
            {
                throw new CodeException2( TRANSMISSION_ERROR, e );
            }

            //
            // Status
            //
            byte[] status;
            try
            {
                logger.debug( "Receiving status" );
                status = driver.receive();
                logger.debug( "Status received" );
            }
            catch ( CodeException1 e )
            {
                // Unlike the send failure above, the driver's exception is not attached here.
                throw new CodeException2( STATUS_ERROR );
            }

            // An empty status fails at once rather than counting as a retry.
            if ( status.length == 0 )
                throw new CodeException2( STATUS_ERROR );

            // Process received status
            if ( status.length == 1 )
            {
                // status[0] is a signed byte; it promotes to the same int as each constant because
                // all of them are below 0x80.
                switch ( status[0] )
                {
                    // EOT aborts the exchange immediately; the frame is not resent.
                    case EOT:
                        logger.debug( "EOT Received [0x04]" );
                        throw new CodeException2( RECEIVED_EOT );

                    case ACK:
                        logger.debug( "Frame acknowledged [0x06]" );
                        return;

                    // break leaves only the switch, so the for loop resends the frame; the same
                    // holds for the next two statuses.
                    case CRC_ERROR:
                        logger.debug( "CRC error [0x09]" );
                        break;

                    case WRONG_HEADER:
                        logger.debug( "Wrong header [0x0A]" );
                        break;

                    case TIMEOUT_ERROR:
                        logger.debug( "Timeoutt error [0x0B]" );
                        break;

                    // Any other single byte ends the exchange with the EXCEPTION code.
                    default:
                        throw new CodeException2( EXCEPTION );
                }
            }
        }

        // Reached only when every attempt drew an error status or a multi-byte status.
        throw new CodeException2( TRANSMISSION_ERROR );
    }
    /**
     * Each attempt reads one frame, parses it, always replies with a one-byte status and returns
     * only when the payload is non-empty. A valid frame with zero data bytes gets ACK yet is not
     * returned, so it uses up an attempt and the loop reads again.
     */
    private byte[] receiveFrame() throws CodeException2
    {
        int counter = retries;
        // One-byte reply buffer, overwritten on each attempt before it is sent.
        byte status[] = new byte[1];

        for ( ; counter > 0; counter-- )
        {
            byte[] frame;

            // Receive frame
            try
            {
                logger.debug( "Receive receiving frame" );
                frame = driver.receive();
                logger.debug( "Receive frame received" );
            }
            catch ( CodeException1 e )
            {
                // A read failure ends reception without sending any status to the peer.
                throw new CodeException2( RECEPTION_ERROR, e );
            }

            // Validate frame
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            // Returns the payload length or a negative code; an empty frame instead throws
            // PROTOCOL_ERROR, which also leaves without a status reply.
            final int rcvd = parseFrame( frame, payload );

            // Acknowledge
            if ( rcvd >= 0 )
            {
                logger.debug( "Frame OK" );
                status[0] = ACK;
            }
            else
                switch ( rcvd )
                {
                    // -1 (wrong start bytes) and -2 (length mismatch) are both reported to the
                    // peer as WRONG_HEADER and to the listener through onWrongHeader.
                    case -1:
                        logger.debug( "Wrong header" );
                        status[0] = WRONG_HEADER;
                        listener.onWrongHeader();
                        break;

                    case -2:
                        logger.debug( "Wrong header" );
                        status[0] = WRONG_HEADER;
                        listener.onWrongHeader();
                        break;

                    // -3 is a CRC mismatch, answered with CRC_ERROR, one of the statuses sendFrame
                    // resends on.
                    case -3:
                        logger.debug( "Wrong CRC" );
                        status[0] = CRC_ERROR;
                        listener.onCrcError();
                        break;

                    default:
                        logger.debug( "Unknown error" );
                        status[0] = WRONG_HEADER;
                        break;
                }
            // The status goes out for good and bad frames alike, so the sender gets a reply for
            // every frame read here.
            try
            {
                logger.debug( "Receive frame transmitting status" );
                driver.send( status );
                logger.debug( "Receive frame status transmitted" );
            }
            catch ( CodeException1 e )
            {
                throw new CodeException2( STATUS_TRANSMISSION_ERROR, e );
            }

            // Checked after the reply is sent, so the ACK is on its way before the payload is
            // handed up.
            if ( rcvd > 0 ) return payload.toByteArray();
        }

        // Reached when no attempt produced a non-empty valid frame.
        throw new CodeException2( RECEPTION_ERROR );
    }

    /**
     * Data {0x01, 0x02, 0x03} becomes 'B', 'W', 0x03, 0x00, 0x01, 0x02, 0x03 and the two CRC
     * bytes, nine bytes in all; a frame is always the data length plus six.
     */
    private static byte[] buildFrame( byte[] data ) throws CodeException2
    {
        if ( data.length == 0 )
        {
            throw new CodeException2( PROTOCOL_ERROR );
        }

        final int size = data.length;
        // The CRC covers the data only, not the start bytes or length; parseFrame checks it the
        // same way.
        final int crc = Crc16.calculate( data );


        // FRAME = ['B' 'W' size data crc]
        final byte[] SOH = new byte[] { (byte)'B', (byte)'W' };

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bos.write( SOH[0] );
        bos.write( SOH[1] );

        // Data size
        bos.write( ( size ) & 0xFF );
        // Only the low 16 bits of the length are written, so data of 65536 bytes or more would
        // carry a wrapped length.
        bos.write( ( ( size ) >> 8 ) & 0xFF );

        // Data
        bos.write( data, 0, data.length );

        // CRC
        bos.write( ( crc ) & 0xFF );
        // Crc16 results fit in 16 bits, so these two bytes hold the whole CRC.
        bos.write( ( ( crc ) >> 8 ) & 0xFF );

        return bos.toByteArray();
    }

    /**
     * Returns the data length and copies the data into payload only when the frame passes all
     * checks; otherwise returns -1 for wrong start bytes, -2 when the declared length does not
     * match the bytes after it, or -3 for a CRC mismatch, leaving payload untouched.
     */
    @SuppressWarnings( "ConstantConditions" )
    private static int parseFrame( byte[] frame, ByteArrayOutputStream payload ) throws CodeException2
    {
        if ( frame.length == 0 )
        {
            throw new CodeException2( PROTOCOL_ERROR );
        }

        // Read and validate header
        ByteArrayInputStream bis = new ByteArrayInputStream( frame );
        // ByteArrayInputStream.read returns -1 past the end, so a one-byte frame gives b2 = -1 and
        // fails the start test with -1.
        int b1 = bis.read();
        int b2 = bis.read();

        if ( b1 == 'B' && b2 == 'W' )
        {

            int b3 = bis.read();
            int b4 = bis.read();
            // Little-endian, and << binds tighter than |: bytes 0x03, 0x00 give size 3. For a
            // frame of just 'B', 'W' both reads give -1, size becomes -1 and the check below
            // returns -2.
            int size = b3 | b4 << 8;
            int available = bis.available();
            // Exactly size data bytes plus two CRC bytes must remain: a nine-byte frame declaring
            // 3 has 5 left after the four header bytes and passes, while any extra or missing byte
            // gives -2.
            if ( size + 2 != available )
            {
                return -2;
            }

            byte[] data = new byte[size];
            int read = bis.read( data, 0, size );
            if ( read != size )
            {
                return -2;
            }

            // CRC
            int block = bis.read();
            int ch2 = bis.read();
            // The CRC is stored low byte first, matching buildFrame.
            int rcvdCrc = (ch2 << 8) | block;
            int calcCrc = Crc16.calculate( data );

            if ( rcvdCrc != calcCrc )
            {
                return -3;
            }
            else
            {
                payload.write( data, 0, size );
                return size;
            }
        }
        else
        {
            return -1;
        }
    }

    //endregion








    //region Nested

    public interface Listener
    {
        /**
         * Called from the finally blocks of send and receive, after success or failure.
         */
        void afterSend();
        void afterReceive();


        /**
         * Called by receiveFrame right after it chooses the CRC_ERROR or WRONG_HEADER reply,
         * before that reply is sent.
         */
        void onCrcError();

        void onWrongHeader();
    }

    //endregion
}
