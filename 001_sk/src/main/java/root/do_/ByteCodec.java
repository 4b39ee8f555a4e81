package root.do_;

import java.util.Base64;

/**
 * Text form of binary values in the eKasa messages (signature and digest values, PKP): Base64.
 */
public final class ByteCodec {

    private ByteCodec() {
    }

    /**
     * Standard Base64 alphabet with padding and no line breaks.
     */
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
