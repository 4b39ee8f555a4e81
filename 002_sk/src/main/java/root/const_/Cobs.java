/*
 * Encodes bytes so that nothing between a leading and a trailing 0x00 is zero; each block starts
 * with a count byte equal to one plus the non-zero bytes that follow it. A block ends at a zero in
 * the input, which is dropped, or after 254 data bytes, when the count reaches 0xFF. The private
 * decode reverses this and stops at the trailing zero.
 */
package root.const_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class Cobs
{
    public static byte[] encode(byte[] input)
    {
        // Null and empty input yield an empty array, not the three bytes 0x00, 0x01, 0x00 the loop
        // would otherwise produce.
        if (input == null || input.length == 0)
        {
            return new byte[0];
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(input);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream tmpOutputStream = new ByteArrayOutputStream();

        outputStream.write(0);

        int counter = 1;
        while (inputStream.available() > 0)
        {
            int next;
            // When the count is 0xFF the short-circuit skips read, so the pending byte is handled
            // on the next pass after the full block is flushed. Example: {0x11, 0x00, 0x22}
            // encodes to 0x00, 0x02, 0x11, 0x02, 0x22, 0x00.
            if (counter == 0xFF || (next = inputStream.read()) == 0x00)
            {
                outputStream.write(counter);
                outputStream.write(tmpOutputStream.toByteArray(), 0, tmpOutputStream.size());
                tmpOutputStream.reset();
                counter = 1;
            }
            else
            {
                tmpOutputStream.write(next);
                counter++;
            }
        }

        // Write current counter
        outputStream.write(counter);
        // Write data
        outputStream.write(tmpOutputStream.toByteArray(), 0, tmpOutputStream.size());

        // Tail
        outputStream.write(0x00);

        return outputStream.toByteArray();
    }

    private static byte[] decode(byte[] input)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        if (input == null || input.length == 0)
        {
            return new byte[0];
        }

        // Starts at 0xFF so no zero is inserted before the first block.
        int counter = 0xFF & 0xFF;
        int count = 0;
        boolean tail = true;

        for (int i = 0; i < input.length; i++)
        {
            if (count != 0)
            {
                bos.write(input[i]);
                count = ((count - 1) & 0xFF);
            }
            else
            {
                if (tail && input[i] == 0x00) continue;
                tail = false;

                // A block following a non-full block is preceded by a zero
                if (counter != (0xFF & 0xFF) && input[i] != 0x00)
                {
                    // A block after a full 0xFF block gets no zero, and the trailing 0x00 adds
                    // none: 0x00, 0x02, 0x11, 0x02, 0x22, 0x00 decodes back to 0x11, 0x00, 0x22.
                    bos.write(0x00);
                }

                counter = count = (input[i] & 0xFF);
                count = ((count - 1) & 0xFF);

                if (counter == 0x00)
                {
                    break;
                }
            }
        }

        return bos.toByteArray();
    }
}
