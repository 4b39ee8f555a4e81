package root.this_;

import java.io.ByteArrayOutputStream;

/**
 * Hexadecimal string representation utilities.
 */
public final class HexUtils {
    
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Converts byte array to hex string.
     *
     * @param raw Raw bytes.
     * @return HEX string.
     */
    public static String toHex(byte[] raw){
        // Two hex characters per byte; an empty array gives an empty string.
        char[] out = new char[raw.length << 1];
        int v;
        for( int i=0; i<raw.length; ++i ){
            // Masking with 0xFF turns negative bytes into 0..255, so byte -1 becomes "FF".
            v = raw[i] & 0xFF;
            out[i<<1]=hexDigits[v >>>  4 ];
            out[(i<<1)+1]=hexDigits[v & 0xF ];
        }
        return new String(out);
    }

    /**
     * Byte array to HEX dump.
     *
     * @param raw Raw bytes.
     * @param delimiter Delimiter char.
     * @param lineLen Line length (number of HEX digit pairs in line).
     * @return HEX dump string.
     */
    private static String toHexLines(byte[] raw, char delimiter, int lineLen){
        int v;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for( int i=0; i<raw.length; ++i ){
            v = raw[i] & 0xFF;
            // write hex digits
            baos.write(hexDigits[v >>> 4]);
            baos.write(hexDigits[v & 0xF]);
            // write delimiter
            baos.write(delimiter); 
            // write new line
            if (((i + 1) % lineLen) == 0) {
                baos.write('\n');
            }
        }
        // Converted with the platform default charset; every written character is ASCII unless the
        // delimiter is not.
        return new String(baos.toByteArray());    
    }

    /**
     * Byte array to HEX dump.
     *
     * @param raw Raw bytes.
     * @param delimiter Delimiter char.
     * @return HEX dump string (delimited and uppercase).
     */
    private static String toHexSpaced(byte[] raw, char delimiter){
        // Three characters per byte, so the output always ends with a delimiter, e.g. {0x0A, 0xFF}
        // with ' ' gives "0A FF ".
        char[] out = new char[raw.length * 3];
        int v;
        for(int i = 0, pos = 0; i < raw.length; ++i, ++pos ){
            v = raw[pos] & 0xFF;
            out[i * 3]= hexDigits[v >>>  4];
            out[i * 3 + 1]= hexDigits[v & 0xF ];
            out[i * 3 + 2] = delimiter;
        }
        return new String(out);
    }
}
