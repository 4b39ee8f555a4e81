/*
 * Turns raw protocol packets into Command objects and then decodes each command's payload into
 * typed values. ParseCommand reads a fixed six-byte header and keeps the remaining bytes as data.
 * ParseCommandParameters then picks a payload decoder by command type.
 * ParseCreateSecureSessionRespParameters is called separately because it needs a Cipher to decrypt
 * part of the payload. Multi-byte integers are little-endian throughout, strings take one byte per
 * char, and results come back in small holder classes with public fields.
 */
package sk.renbelix.cryptoprotocol.command;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CommandParser {
    /**
     * The header is byte 0 command type, byte 1 last flag, bytes 2-3 id low then high, byte 4
     * version and byte 5 status; if any of the six is missing, ParsingException is thrown.
     * Example: packet 05 01 34 12 00 00 AA gives last true, id 0x1234 and data {0xAA}.
     */
    public static Command ParseCommand(byte[] packet) throws CommandException{
        Command command = new Command();
        ByteArrayInputStream bis = new ByteArrayInputStream(packet);

        int commandValue = bis.read();
        int isLast = bis.read();
        int idLow = bis.read();
        int idHigh = bis.read();
        int version = bis.read();
        int status = bis.read();
        if (commandValue == -1 || isLast == -1 || idLow == -1 || idHigh == -1 || version == -1 || status == -1){
            throw new ParsingException("Error parsing exception");
        }

        //noinspection ConstantConditions
        Command.CommandType commandType = Command.CommandType.GetValue(commandValue);
        command.setCommand(commandType);
        command.setLast(ParseBoolean(isLast));
        command.setId(ParseShort(idLow, idHigh));
        command.setVersion((byte)version);
        command.setStatus(Command.Status.GetValue(status));

        // Every byte after the header becomes the payload, so a packet of exactly six bytes yields
        // an empty, non-null data array.
        int avail = bis.available();
        byte[] array = new byte[avail];
        if (avail > 0) {
            int read = bis.read(array, 0, avail);
            if (read != avail) {
                throw new ParsingException("Error parsing exception");
            }
        }

        command.setData(array);

        return command;

    }

    /**
     * Callers must cast the result to whatever the chosen decoder returns; any type not listed
     * returns null.
     */
    public static Object ParseCommandParameters(Command command){
        switch (command.getCommand()) {
            case Initialize -> {
                return ParseSerialNumber(command);
            }
            case ExchangeCiphersResp -> {
                return ParseSelectedCipher(command);
            }
            case ExchangePubKeysReq, ExchangePubKeysResp -> {
                return ParsePubKey(command);
            }
            // ParseCertificate returns nothing, so both certificate commands fall through to the
            // final null.
            case ExchangeCertificateReq -> ParseCertificate(command);
            case ExchangeCertificateResp -> ParseCertificate(command);
            case DataSignature -> {
                return ParseSignature(command);
            }
        }

        return null;

    }

    private static Object ParseSignature(Command command) {
        return command.getData();
    }

    private static Object ParseSelectedCipher(Command command) {
        SelectedCipher selectedCipher = new SelectedCipher();
        ByteArrayInputStream bis = new ByteArrayInputStream(command.getData());
        // Fewer than two payload bytes leaves selectedCipher at its default 0.
        if (bis.available() < 2){
            return selectedCipher;
        }

        // Java evaluates arguments left to right, so the first payload byte is the low byte: 02 01
        // gives 0x0102.
        selectedCipher.selectedCipher =  ParseShort(bis.read(), bis.read());
        return selectedCipher;
    }

    private static String ParseSerialNumber(Command command) {
        StringBuilder retval = new StringBuilder();
        ByteArrayInputStream bis = new ByteArrayInputStream(command.getData());

        // parse until 0
        int val;
        // Reading stops at the first NUL or at the end of data, and each byte becomes a char of
        // the same value, so 'A' 'B' 00 'C' gives "AB".
        while ((val = bis.read()) != -1 && val != 0){
            retval.append((char)val);
        }
        return retval.toString();
    }

    /**
     * The payload is a NUL-terminated plaintext name followed by ciphertext, and cipher must
     * already be initialized for decryption, as doFinal requires. The decrypted block holds code,
     * sub-code, symmetric algorithm id (2 bytes LE) and HMAC algorithm id (2 bytes LE), then
     * shared random data up to its end.
     */
    public static CreateSecuredSessionStatus ParseCreateSecureSessionRespParameters(Command command, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        CreateSecuredSessionStatus status = new CreateSecuredSessionStatus();
        ByteArrayInputStream bis = new ByteArrayInputStream(command.getData());

        StringBuilder stringBuilder = new StringBuilder();

        // parse until 0
        int val;
        while ((val = bis.read()) != -1 && val != 0){
            stringBuilder.append((char)val);
        }

        // Everything after the NUL, possibly nothing, is the ciphertext; the catch satisfies the
        // IOException that InputStream.read(byte[]) declares.
        byte[] encodedBuffer = new byte[bis.available()];
        try {
            bis.read(encodedBuffer);
        } catch (IOException ignored) { }

        byte[] decodedKeyBytes = cipher.doFinal(encodedBuffer);

        bis = new ByteArrayInputStream(decodedKeyBytes);

        // If decryption yields fewer than six bytes, the missing reads return -1: code becomes -1,
        // subCode maps to UnknownError, and each missing id byte decodes as 0xff.
        status.code = bis.read();
        status.subCode = CreateSecuredSessionStatus.Error.GetValue(bis.read());
        status.symmetricAlgId = ParseShort(bis.read(), bis.read());
        status.hmacAlgId = ParseShort(bis.read(), bis.read());

        while(bis.available() > 0){
            status.sharedRandomData.write(bis.read());
        }

        status.name = stringBuilder.toString();
        return status;
    }

    private static void ParseCertificate(Command command) {
    }

    /**
     * The payload is a four-byte little-endian result followed by key text; with fewer than four
     * bytes, result stays 0 and pemPublicKey stays null.
     */
    private static PublicKeyParameter ParsePubKey(Command command) {
        ByteArrayInputStream bis = new ByteArrayInputStream(command.getData());
        PublicKeyParameter publicKeyParameter = new PublicKeyParameter();

        if (bis.available() < 4){
            return publicKeyParameter;
        }

        publicKeyParameter.result = ParseInt(bis.read(), bis.read(), bis.read(), bis.read());
        publicKeyParameter.pemPublicKey = "";

        StringBuilder sb = new StringBuilder();
        while (bis.available() > 0){
            int b = bis.read();

            // NUL bytes are dropped wherever they occur instead of ending the string, unlike
            // ParseSerialNumber.
            if (b != 0){
                sb.append((char)b);
            }
        }

        publicKeyParameter.pemPublicKey = sb.toString();
        return publicKeyParameter;
    }

    /**
     * Builds a little-endian 32-bit int from two 16-bit halves, and the masks undo sign extension
     * from the short casts. Bytes 01 02 03 04 give 0x04030201.
     */
    private static int ParseInt(int llow, int lhigh, int hlow, int hhigh) {

        short low = (short) (((lhigh & 0x000000ff) << 8) | (llow & 0x000000ff));
        short high = (short) (((hhigh & 0x000000ff) << 8) | (hlow & 0x000000ff));

        return (((high << 16) & 0xffff0000) | (low & 0x0000ffff));
    }

    /**
     * Masking keeps only the low byte of each argument, so a -1 from an exhausted stream reads as
     * 0xff.
     */
    private static int ParseShort(int low, int high) {
        return (((high & 0x000000ff) << 8) | (low & 0x000000ff));
    }

    private static boolean ParseBoolean(int value) {
        if (value == 0) return false;
        return true;
    }

    public static class PublicKeyParameter{
        public int result;
        public String pemPublicKey;

    }
    public static class SelectedCipher{
        public int selectedCipher = 0;
    }
    public static class CreateSecuredSessionStatus{
        public int code;
        public Error subCode;
        public String name;
        public int symmetricAlgId;
        public int hmacAlgId;
        /**
         * Starts empty for each new status and is filled one byte at a time after decryption.
         */
        public ByteArrayOutputStream sharedRandomData = new ByteArrayOutputStream();

        public enum Error {
            OK(0x00),
            ErrorReadingPrivateKey(0x01),
            ErrorDecryptingData(0x02),
            ErrorComputingShaSignature(0x03),
            ErrorParsingName(0x04),
            ErrorParsingSymmetricCipherType(0x05),
            ErrorParsingHMACType(0x06),
            ErrorAllocatingMemory(0x07),
            WrongShaSignature(0x08),
            WrongCipher(0x09),
            WrongHMAC(0x0a),
            UnsupportedClient(0x0b),
            UnknownError(0x64),
            ;

            private int id;

            Error(int value) {
                this.id = value;
            }
            private int getValue(){
                return id;
            }

            /**
             * Searches the constants in order; any id without a match, including -1, returns
             * UnknownError.
             */
            public static Error GetValue(int id){
                for(Error e: Error.values()) {
                    if(e.getValue() == id) return e;
                }
                return UnknownError;
            }
        }
    }
}
