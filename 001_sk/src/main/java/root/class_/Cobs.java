package root.class_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class Cobs {
    public static byte[] encode(byte[] data) {
        if (data == null || data.length == 0) {
            return new byte[0];
        }

        ByteArrayInputStream input = new ByteArrayInputStream(data);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayOutputStream tmpOutput = new ByteArrayOutputStream();

        // Every frame is wrapped in zero bytes, so even a one-byte input encodes to at least four
        // bytes, for example {5} becomes 00 02 05 00.
        output.write(0);                //start of frame
        int code = 1;          //next zero byte index
        while (input.available() > 0) {
            int b;
            // A code of 255 closes a full run of 254 non-zero bytes without consuming input, so
            // the current byte is read on the next pass; when a byte is 0 it is dropped and only
            // marks where its run ends.
            if (code == 255 || (b = input.read()) == 0) {
                output.write(code);
                output.write(tmpOutput.toByteArray(), 0, tmpOutput.size());
                tmpOutput.reset();
                code = 1;
            } else {
                tmpOutput.write(b);
                code++;
            }
        }

        // The last run is always flushed, so input ending in zero still emits a code byte of 1.
        output.write(code);
        output.write(tmpOutput.toByteArray(), 0, tmpOutput.size());

        output.write(0);                //end of frame

        return output.toByteArray();
    }

    /**
     * Leading zero bytes are skipped as frame starts; decoding stops at the first zero code, the
     * closing delimiter.
     */
    private static byte[] decode(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        if (data == null || data.length == 0) {
            return new byte[0];
        }

        boolean sof = true;                         //is start of frame
        int zeroIndex = 255;                        //next zero index
        int x = 0;                                  //normal byte copy counter

        int i = 0;
        while (i < data.length) {
            if (x != 0) {
                bos.write(data[i++]);
                // The mask keeps the countdown in 0..255, so a code of 1 wraps to 0 and copies
                // nothing.
                x = x - 1 & 255;
                continue;
            } else {
                if (sof && data[i] == 0) {
                    i++;
                    continue;
                } else {
                    sof = false;

                    // No zero is written before the first block because zeroIndex starts at 255.
                    if (zeroIndex != 255 && data[i] != 0) {
                        //a zero was decoded and has to be inserted
                        //(a full block of 254 non-zero bytes is not followed by a zero)
                        bos.write(0);
                    }

                    x = zeroIndex = data[i++] & 255;
                    x = x - 1 & 255;

                    //end of buffer when zeroIndex is zero
                    if (zeroIndex == 0) {
                        break;
                    }
                }
            }
        }

        return bos.toByteArray();
    }
}
