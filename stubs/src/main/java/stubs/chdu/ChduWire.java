// Stand-in for the CHDU device (protected data store with the receipt printer behind it): the byte
// level of the device's link. Every unit is 0x00 <COBS> 0x00; a unit carries either a frame
// 'B' 'W' lenLo lenHi <payload> crcLo crcHi (CRC-16/KERMIT over the payload) or a one-byte status.
package stubs.chdu;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ChduWire {
    static final int ACK = 0x06;
    static final int CRC_ERROR = 0x09;
    static final int WRONG_HEADER = 0x0A;
    static final int TIMEOUT = 0x0B;

    private static final int RETRIES = 3;

    private final InputStream in;
    private final OutputStream out;

    ChduWire(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /** CRC-16/KERMIT: reflected polynomial 0x8408, initial value 0, no final XOR. */
    static int crc16(byte[] data, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** Standard COBS, wrapped in the two zero delimiters the device link uses. */
    static byte[] cobsEncode(byte[] data) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(data.length + data.length / 254 + 3);
        os.write(0);
        byte[] block = new byte[254];
        int n = 0;
        for (int i = 0; i <= data.length; i++) {
            boolean end = i == data.length;
            if (end || data[i] == 0) {
                os.write(n + 1);
                os.write(block, 0, n);
                n = 0;
                continue;
            }
            block[n++] = data[i];
            if (n == 254) {
                os.write(0xFF);
                os.write(block, 0, n);
                n = 0;
            }
        }
        os.write(0);
        return os.toByteArray();
    }

    /** Decodes one unit without its delimiters. */
    static byte[] cobsDecode(byte[] enc) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(enc.length);
        int i = 0;
        while (i < enc.length) {
            int code = enc[i++] & 0xFF;
            if (code == 0 || i + code - 1 > enc.length) {
                throw new IOException("Bad COBS unit");
            }
            os.write(enc, i, code - 1);
            i += code - 1;
            if (code != 0xFF && i < enc.length) {
                os.write(0);
            }
        }
        return os.toByteArray();
    }

    /** Reads the next non-empty unit (the bytes between two zeros) and decodes it. */
    byte[] readUnit() throws IOException {
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        while (true) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("Link closed");
            }
            if (b == 0) {
                if (unit.size() > 0) {
                    return cobsDecode(unit.toByteArray());
                }
                continue;
            }
            unit.write(b);
        }
    }

    /** The client treats a short read as an error, so every unit goes out in one write. */
    void writeUnit(byte[] raw) throws IOException {
        byte[] enc = cobsEncode(raw);
        synchronized (out) {
            out.write(enc);
            out.flush();
        }
    }

    void writeStatus(int status) throws IOException {
        writeUnit(new byte[]{(byte) status});
    }

    static byte[] buildFrame(byte[] payload) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(payload.length + 6);
        os.write('B');
        os.write('W');
        os.write(payload.length & 0xFF);
        os.write((payload.length >> 8) & 0xFF);
        os.write(payload, 0, payload.length);
        int crc = crc16(payload, 0, payload.length);
        os.write(crc & 0xFF);
        os.write((crc >> 8) & 0xFF);
        return os.toByteArray();
    }

    /**
     * Checks a received frame: returns its payload, or null after answering the sender with the
     * status the error calls for.
     */
    private byte[] checkFrame(byte[] unit) throws IOException {
        if (unit.length < 4 || unit[0] != 'B' || unit[1] != 'W') {
            writeStatus(WRONG_HEADER);
            return null;
        }
        int len = (unit[2] & 0xFF) | (unit[3] & 0xFF) << 8;
        if (len == 0 || unit.length != len + 6) {
            writeStatus(WRONG_HEADER);
            return null;
        }
        int crc = (unit[4 + len] & 0xFF) | (unit[5 + len] & 0xFF) << 8;
        if (crc != crc16(unit, 4, len)) {
            writeStatus(CRC_ERROR);
            return null;
        }
        writeStatus(ACK);
        byte[] payload = new byte[len];
        System.arraycopy(unit, 4, payload, 0, len);
        return payload;
    }

    /** Receives one frame and acknowledges it; a bad frame is answered and awaited again. */
    byte[] readFrame() throws IOException {
        while (true) {
            byte[] payload = checkFrame(readUnit());
            if (payload != null) {
                return payload;
            }
        }
    }

    /**
     * Sends one frame and waits for the client's status byte; a CRC, header or timeout status
     * makes it send the same frame again, up to three times.
     */
    void writeFrame(byte[] payload) throws IOException {
        byte[] frame = buildFrame(payload);
        for (int attempt = 0; attempt < RETRIES; attempt++) {
            writeUnit(frame);
            byte[] status = readUnit();
            if (status.length != 1) {
                throw new IOException("Status byte expected, got " + status.length + " bytes");
            }
            int s = status[0] & 0xFF;
            if (s == ACK) {
                return;
            }
            if (s != CRC_ERROR && s != WRONG_HEADER && s != TIMEOUT) {
                throw new IOException("Frame refused with status 0x" + Integer.toHexString(s));
            }
        }
        throw new IOException("Frame not acknowledged after " + RETRIES + " tries");
    }
}
