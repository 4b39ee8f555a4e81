/*
 * Consistent Overhead Byte Stuffing: encode turns a byte array into a zero-free body framed by a
 * 0x00 on each side, and decode reverses it. Empty or null input gives an empty array.
 */
package sk.renbelix.cryptoprotocol.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Cobs {
    public static byte[] encode(byte[] data) {
        if(data == null || data.length == 0)
        {
            return new byte[0];
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ByteArrayOutputStream btmp = new ByteArrayOutputStream();

        // code is one more than the count of non-zero bytes held in btmp. A zero in the input
        // flushes code and block, and code 0xff flushes a full 254-byte block with no implied
        // zero. Example: {0x11, 0x00, 0x22} encodes to 00 02 11 02 22 00.
        int code = 1;
        bos.write(0);

        while (bis.available() > 0) {
            if (code == 0xff) {
                bos.write(code);
                bos.write(btmp.toByteArray(), 0, btmp.size());

                btmp.reset();
                code = 1;
            } else {
                int c = bis.read();
                if (c != 0) {
                    btmp.write(c);
                    code++;
                } else {
                    bos.write(code);
                    bos.write(btmp.toByteArray(), 0, btmp.size());
                    btmp.reset();
                    code = 1;
                }
            }
        }

        bos.write(code);
        bos.write(btmp.toByteArray(), 0, btmp.size());
        bos.write(0);

        return bos.toByteArray();
    }

    public static byte[] decode(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int i;

        if(data == null || data.length == 0)
        {
            return new byte[0];
        }

        // Starting code at 0xff keeps a zero from being inserted before the first block; after
        // that, a zero is written between blocks unless the previous code was 0xff. Decoding stops
        // at the first 0x00 code and ignores any bytes after it.
        int code = 0xff;
        boolean waitForSof = true;
        int copy = 0;

        for (i = 0; i < data.length; ++i) {
            if (copy != 0) {
                bos.write(data[i]);
            } else {
                // Skip leading frame delimiters
                if (waitForSof && data[i] == 0) {
                    continue;
                }
                waitForSof = false;

                if (code != 0xff && data[i] != 0) {
                    bos.write(0);
                }
                code = data[i] & 0xFF;
                copy = code;

                if (code == 0) {
                    break;
                }
            }
            copy &= 0xFF;
            copy--;
        }

        return bos.toByteArray();
    }
}
