/*
 * Serves one socket connection: on its own thread it reads request frames, turns each into a
 * packet request by its command code, runs the request and writes the framed response back. A
 * frame is a two-byte command, a one-byte unit id, a four-byte little-endian payload length and
 * the payload. A reply starts with ACK and mirrors that layout, while a malformed frame or unknown
 * command gets a single NAK. startDriver launches the loop, and stopDriver ends it by setting a
 * shared flag and closing the socket, then waits for the loop to report that it has finished.
 */
package sk.renbelix.ekasask.client.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.client.packet.AbstractPacketRequest;
import sk.renbelix.ekasask.client.packet.AbstractPacketResponse;
import sk.renbelix.ekasask.client.packet.CfgQuorionBridgeRequest;
import sk.renbelix.ekasask.client.packet.ChduConnectRequest;
import sk.renbelix.ekasask.client.packet.ChduDisconnectRequest;
import sk.renbelix.ekasask.client.packet.ConfigEthRequest;
import sk.renbelix.ekasask.client.packet.CreateChduIndexRequest;
import sk.renbelix.ekasask.client.packet.GetCertificateValidRequest;
import sk.renbelix.ekasask.client.packet.GetChduInfoRequest;
import sk.renbelix.ekasask.client.packet.GetChduStateRequest;
import sk.renbelix.ekasask.client.packet.GetConfigurationInfoRequest;
import sk.renbelix.ekasask.client.packet.GetOtherPacketCountFromChduRequest;
import sk.renbelix.ekasask.client.packet.GetOtherPacketFromChduRequest;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoRequest;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortRequest;
import sk.renbelix.ekasask.client.packet.GetSwIdRequest;
import sk.renbelix.ekasask.client.packet.GetUnsendedMessageRequest;
import sk.renbelix.ekasask.client.packet.LoadPacketFromChduRequest;
import sk.renbelix.ekasask.client.packet.PrintLastReceiptCopyMessageRequest;
import sk.renbelix.ekasask.client.packet.PrintUnsendedMessageRequest;
import sk.renbelix.ekasask.client.packet.SendUnsendedMessageRequest;
import sk.renbelix.ekasask.client.packet.SendUpgradeRequest;
import sk.renbelix.ekasask.client.packet.SetAuthenticationRequest;
import sk.renbelix.ekasask.client.packet.SetChduPortRequest;
import sk.renbelix.ekasask.client.packet.SetIdentityRequest;
import sk.renbelix.ekasask.client.packet.SetProxyRequest;
import sk.renbelix.ekasask.client.packet.SynchronizeRequest;
import sk.renbelix.ekasask.client.packet.TestReceiptRequest;

public class Client implements Runnable {
    private static final Logger logger = LoggerManager.getLogger(Client.class.getName());

    /**
     * Single status bytes: ACK precedes every response frame, and NAK alone rejects a frame.
     */
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;


    /**
     * Shared between threads: run sets running while its loop is alive and stopDriver polls it;
     * stopSignal is set by stopDriver, reset at the start of run, and checked before each frame.
     */
    private volatile boolean running = false;
    private volatile boolean stopSignal = false;

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * The streams are taken once here, so a socket that is already closed makes construction fail
     * with IOException.
     */
    public Client(Socket socket) throws IOException {
        this.socket = socket;
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    @Override
    public void run() {
        running = true;
        stopSignal = false;

        ByteBuffer bBuff;//helper variable
        ByteBuffer bBuffOut = ByteBuffer.allocate(4);
        bBuffOut.order(ByteOrder.LITTLE_ENDIAN);

        byte[] command = new byte[2];
        byte[] bLength = new byte[4];

        try {
            // Each pass handles exactly one request frame; an IOException, including EOFException
            // when the peer closes, leaves the loop through the catch below.
            while (!stopSignal) {
                int l = read(command);

                if (l == 0) {
                    continue;
                } else if (l < 2) {
                    outputStream.write(NAK);
                    outputStream.flush();
                    continue;
                }

                // InputStream.read returns the id as 0-255, or -1 at end of stream, which is
                // passed on as the id.
                int ppekkId = inputStream.read();

                l = read(bLength);

                if (l != 4) {
                    outputStream.write(NAK);
                    outputStream.flush();
                    continue;
                }

                bBuff = ByteBuffer.wrap(bLength);
                bBuff.order(ByteOrder.LITTLE_ENDIAN);

                // Little-endian, so the bytes 10 00 00 00 give a length of 16.
                int dataLen = bBuff.getInt();
                // After a NAK for a negative length, the following bytes are read as the start of
                // a new frame.
                if (dataLen < 0) {
                    outputStream.write(NAK);
                    outputStream.flush();
                    continue;
                }
                // A length of 0 gives an empty array; read then returns 0 at once, which matches
                // dataLen.
                byte[] data = new byte[dataLen];
                l = read(data);

                if (l != dataLen) {
                    outputStream.write(NAK);
                    outputStream.flush();
                    continue;
                }

                AbstractPacketRequest packet = null;

                // Arrays.equals compares the code bytes by content; the first request class whose
                // COMMAND matches wins, and its getInstance deserializes the payload.
                if (Arrays.equals(command, SetAuthenticationRequest.COMMAND)) {
                    packet = SetAuthenticationRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, SetIdentityRequest.COMMAND)) {
                    packet = SetIdentityRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, GetChduInfoRequest.COMMAND)) {
                    packet = GetChduInfoRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, GetPpekkInfoRequest.COMMAND)) {
                    packet = GetPpekkInfoRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, GetUnsendedMessageRequest.COMMAND)) {
                    packet = GetUnsendedMessageRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, GetCertificateValidRequest.COMMAND)) {
                    packet = GetCertificateValidRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, PrintUnsendedMessageRequest.COMMAND)) {
                    packet = PrintUnsendedMessageRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, SendUnsendedMessageRequest.COMMAND)) {
                    packet = SendUnsendedMessageRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, GetPpekkRs232PortRequest.COMMAND)) {
                    packet = GetPpekkRs232PortRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, SetChduPortRequest.COMMAND)) {
                    packet = SetChduPortRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, SynchronizeRequest.COMMAND)) {
                    packet = SynchronizeRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, GetChduStateRequest.COMMAND)) {
                    packet = GetChduStateRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, SendUpgradeRequest.COMMAND)) {
                    packet = SendUpgradeRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, PrintLastReceiptCopyMessageRequest.COMMAND)) {
                    packet = PrintLastReceiptCopyMessageRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, SetProxyRequest.COMMAND)) {
                    packet = SetProxyRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, LoadPacketFromChduRequest.COMMAND)) {
                    packet = LoadPacketFromChduRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, CfgQuorionBridgeRequest.COMMAND)) {
                    packet = CfgQuorionBridgeRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, TestReceiptRequest.COMMAND)) {
                    packet = TestReceiptRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, ChduConnectRequest.COMMAND)) {
                    packet = ChduConnectRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, ChduDisconnectRequest.COMMAND)) {
                    // This request type is built without the payload, which has still been
                    // consumed from the stream.
                    packet = ChduDisconnectRequest.getInstance(ppekkId);
                } else if (Arrays.equals(command, GetConfigurationInfoRequest.COMMAND)) {
                    packet = GetConfigurationInfoRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, ConfigEthRequest.COMMAND)) {
                    packet = ConfigEthRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, GetOtherPacketFromChduRequest.COMMAND)) {
                    packet = GetOtherPacketFromChduRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, GetOtherPacketCountFromChduRequest.COMMAND)) {
                    packet = GetOtherPacketCountFromChduRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, GetSwIdRequest.COMMAND)) {
                    packet = GetSwIdRequest.getInstance(ppekkId, data);
                } else if (Arrays.equals(command, CreateChduIndexRequest.COMMAND)) {
                    packet = CreateChduIndexRequest.getInstance(ppekkId, data);
                }

                // The payload of an unknown command was already read in full, so the stream stays
                // aligned on the next frame.
                if (packet == null) {
                    outputStream.write(NAK);
                    outputStream.flush();
                    continue;
                }

                // process runs on this thread, so no further frame is read until it returns.
                AbstractPacketResponse response = packet.process();

                outputStream.write(ACK);
                outputStream.write(response.getCommand());
                // write(int) sends only the low eight bits, matching the single id byte of the
                // request.
                outputStream.write((int) response.getPpekkId());

                byte[] d = response.serializeParam();
                // A fresh four-byte buffer is needed because putInt advances the position; the
                // bytes sent are the little-endian payload length.
                bBuff = ByteBuffer.allocate(4);
                bBuff.order(ByteOrder.LITTLE_ENDIAN);
                outputStream.write(bBuff.putInt(d.length).array());

                outputStream.write(d);

                outputStream.flush();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // the client waits for an answer: closing tells it that none comes
            try {
                socket.close();
            } catch (IOException ex) {
                // already closed
            }
        }

        // Reached once the loop ends by stopSignal or by an exception, which lets the wait in
        // stopDriver finish.
        running = false;
    }

    /**
     * Keeps reading until the array is full, since one socket read may return fewer bytes; end of
     * stream throws EOFException instead of returning a short count, so the result is always
     * data.length.
     */
    private int read(byte[] data) throws IOException {
        int pos = 0;
        int l = data.length;

        while (pos < l) {
            int n = inputStream.read(data, pos, data.length - pos);
            if (n < 0) {
                throw new java.io.EOFException();
            }
            pos += n;
        }

        return pos;
    }

    /**
     * run executes on the new thread, and the caller returns immediately.
     */
    public synchronized void startDriver() {
        Thread t = new Thread(this);
        t.start();
    }

    public synchronized void stopDriver() {
        // Closing the socket unblocks a read that is waiting for data, which throws and ends run
        // even in the middle of a frame.
        stopSignal = true;
        try {
            socket.close();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        // Polls every 5 ms until run clears running; if run was never started, running is already
        // false and this returns at once.
        while (running) {
            try {
                Thread.sleep(5);
            } catch (Exception ex) {
                //silent it
            }
        }
    }
}
