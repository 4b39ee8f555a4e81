/*
 * Decodes binary packets and appends status output to a printable receipt. The static helpers turn
 * raw bytes into a Packet with parsePacket, and decodeCommand then picks a payload decoder from
 * the packet's command. decryptResponse splits a payload into a zero-terminated name and a
 * ciphertext, decrypts the ciphertext with the given Cipher and unpacks its inner header. An
 * instance built from a printer, a context and receipt bytes keeps those bytes in one buffer. Each
 * onStatus call appends the wrapped report lines and an optional QR code to that buffer, and
 * toByteArray returns everything accumulated so far.
 */
package root.void_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class PacketPrinter implements root.final_.StatusListener {

    /**
     * fromCode searches the values in order, and any code with no match becomes UnknownError, so
     * 12 or -1 both give UnknownError.
     */
    public enum CommandType {
        OK(0),
        ErrorReadingPrivateKey(1),
        ErrorDecryptingData(2),
        ErrorComputingShaSignature(3),
        ErrorParsingName(4),
        ErrorParsingSymmetricCipherType(5),
        ErrorParsingHMACType(6),
        ErrorAllocatingMemory(7),
        WrongShaSignature(8),
        WrongCipher(9),
        WrongHMAC(10),
        UnsupportedClient(11),
        UnknownError(100);

        private int code;

        private CommandType(int code) {
            this.code = code;
        }

        private int getCode() {
            return this.code;
        }

        public static CommandType fromCode(int code) {
            for (CommandType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return UnknownError;
        }
    };

    /**
     * Filled by decodeKeyInfo, and label stays null when the payload is shorter than four bytes.
     */
    public static final class KeyInfo {
        public String label;
        public int value;
    }

    public static final class CipherSelection {
        public int cipher = 0;
    }

    /**
     * Filled by decryptResponse from the name prefix and the decrypted inner header.
     */
    public static final class Response {
        public ByteArrayOutputStream payload = new ByteArrayOutputStream();
        public int id;
        public String name;
        public int length;
        public CommandType type;
        public int value;
    }

    /**
     * All instance fields stay null here, so onStatus and toByteArray need the three-argument
     * constructor.
     */
    public PacketPrinter() {
    }

    // Header: command, last flag, id (little-endian), version nibbles, status; the rest is payload
    public static Packet parsePacket(byte[] bytes) throws PacketException {
        Packet cmd = new Packet();
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        // read returns -1 at end of input, so a packet shorter than six bytes fails the check
        // below.
        int command = bis.read();
        int last = bis.read();
        int idLo = bis.read();
        int idHi = bis.read();
        int ver = bis.read();
        int status = bis.read();
        if (command == -1 || last == -1 || idLo == -1 || idHi == -1 || ver == -1 || status == -1) {
            throw new PacketParseException("Error parsing exception");
        }
        cmd.command = Packet.Command.fromCode(command);
        cmd.last = isNonZero(last);
        // The id is little-endian: idLo 0x34 and idHi 0x12 give 0x1234.
        cmd.id = bytesToUnsignedShort(idLo, idHi);
        // The version byte is split into nibbles, so 0x21 gives high 2 and low 1.
        cmd.high = (byte) ((ver & 240) >> 4);
        cmd.low = (byte) (ver & 15);
        cmd.status = Packet.Status.fromValue(status);
        // Everything after the six header bytes is payload, and an empty payload is accepted.
        int remaining = bis.available();
        byte[] data = new byte[remaining];
        if (remaining > 0 && (bis.read(data, 0, remaining) != remaining)) {
            throw new PacketParseException("Error parsing exception");
        }
        cmd.payload.write(data, 0, data.length);
        return cmd;
    }

    /**
     * The result type depends on the command: String, KeyInfo, byte[], CipherSelection, or null
     * for ExchangeCiphersReq and unlisted commands, so callers must cast by command.
     */
    public static Object decodeCommand(Packet command) {
        switch (command.command) {
            case Initialize:
                return readString(command);
            case ExchangePubKeysReq:
            case ExchangePubKeysResp:
                return decodeKeyInfo(command);
            case DataSignature:
                return rawPayload(command);
            case ExchangeCiphersReq:
                return null;
            case ExchangeCiphersResp:
                return decodeCipherSelection(command);
            default:
                return null;
        }
    }

    private static Object rawPayload(Packet command) {
        return command.payload.toByteArray();
    }

    private static Object decodeCipherSelection(Packet command) {
        CipherSelection selected = new CipherSelection();
        ByteArrayInputStream bytes = new ByteArrayInputStream(command.payload.toByteArray());
        // With fewer than two payload bytes, the default cipher 0 is returned instead of failing.
        if (bytes.available() < 2) {
            return selected;
        }
        selected.cipher = bytesToUnsignedShort(bytes.read(), bytes.read());
        return selected;
    }

    /**
     * Each byte becomes one char with a value from 0 to 255, and reading stops at the first zero
     * byte or the end.
     */
    private static String readString(Packet command) {
        StringBuilder str = new StringBuilder();
        ByteArrayInputStream bis = new ByteArrayInputStream(command.payload.toByteArray());
        while (true) {
            int c = bis.read();
            if (c == -1 || c == 0) {
                break;
            }
            str.append((char) c);
        }
        return str.toString();
    }

    /**
     * The payload is a zero-terminated name followed by ciphertext, and every byte after the first
     * zero is decrypted.
     */
    public static Response decryptResponse(Packet cmd, Cipher rcipher) throws BadPaddingException, IllegalBlockSizeException {
        Response response = new Response();
        ByteArrayInputStream bis = new ByteArrayInputStream(cmd.payload.toByteArray());
        StringBuilder str = new StringBuilder();
        while (true) {
            int c = bis.read();
            if (c == -1 || c == 0) {
                // Without a zero terminator the whole payload becomes the name and the ciphertext
                // is empty.
                byte[] encrypted = new byte[bis.available()];
                try {
                    bis.read(encrypted);
                } catch (IOException e) {
                }
                byte[] decrypted = rcipher.doFinal(encrypted);
                ByteArrayInputStream bis2 = new ByteArrayInputStream(decrypted);
                // Decrypted layout: value byte, type code byte, two-byte little-endian id,
                // two-byte little-endian length, then the payload. A short plaintext yields -1
                // reads, which give value -1, type UnknownError and 0xFFFF for the shorts.
                response.value = bis2.read();
                response.type = CommandType.fromCode(bis2.read());
                response.id = bytesToUnsignedShort(bis2.read(), bis2.read());
                response.length = bytesToUnsignedShort(bis2.read(), bis2.read());
                // Every remaining decrypted byte is copied, whatever the length field says.
                while (bis2.available() > 0) {
                    response.payload.write(bis2.read());
                }
                response.name = str.toString();
                return response;
            }
            str.append((char) c);
        }
    }

    private static void noop() {
    }

    private static KeyInfo decodeKeyInfo(Packet command) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(command.payload.toByteArray());
        KeyInfo module = new KeyInfo();
        // With fewer than four bytes, the KeyInfo is returned with value 0 and a null label.
        if (bytes.available() < 4) {
            return module;
        }
        module.value = bytesToInt(bytes.read(), bytes.read(), bytes.read(), bytes.read());
        module.label = "";
        StringBuilder str = new StringBuilder();
        // Zero bytes are skipped rather than ending the label, so the label holds every non-zero
        // byte after the integer.
        while (bytes.available() > 0) {
            int b = bytes.read();
            if (b != 0) {
                str.append((char) b);
            }
        }
        module.label = str.toString();
        return module;
    }

    // Little-endian: b0 is the least significant byte
    private static int bytesToInt(int b0, int b1, int b2, int b3) {
        // Each byte is masked to eight bits, so bytesToInt(0x78, 0x56, 0x34, 0x12) gives
        // 0x12345678.
        short low = (short) (((b1 & 255) << 8) | (b0 & 255));
        short high = (short) (((b3 & 255) << 8) | (b2 & 255));
        return ((high & 65535) << 16) | (low & 65535);
    }

    /**
     * The result is always in the range 0 to 65535, and -1 inputs mask to 0xFF.
     */
    private static int bytesToUnsignedShort(int low, int high) {
        return ((high & 255) << 8) | (low & 255);
    }

    private static boolean isNonZero(int i) {
        return i != 0;
    }

    /**
     * Starts as a copy of the receipt, and each onStatus call appends to it.
     */
    private ByteArrayOutputStream output;
    private AbstractPrinter printer;
    private sk.renbelix.chdu.parameter.ChduContext configuration;

    public PacketPrinter(AbstractPrinter printer, sk.renbelix.chdu.parameter.ChduContext cfg, byte[] receipt) throws EKasaException {
        // Any failure while storing the receipt, such as a null array, is rethrown as
        // EKasaException with the print error code.
        this.output = new ByteArrayOutputStream();
        try {
            this.printer = printer;
            this.configuration = cfg;
            this.output.write(receipt);
        } catch (Exception e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    @Override
    public void onStatus(root.final_.TransactionStatus status) throws EKasaException {
        try {
            int gMaxRowCharacters = this.printer.getCharPerRow();
            // A null report is treated as an empty string, and each newline-separated line is then
            // wrapped to the printer's row width.
            for (String line : (status.unsendReport == null ? "" : status.unsendReport).split("\n")) {
                List<String> printLines = new ArrayList();
                Printer.splitText(printLines, line, gMaxRowCharacters);
                for (String s : printLines) {
                    // Escapes are replaced before encoding in the printer charset, and a CRLF ends
                    // each wrapped line.
                    this.output.write(Printer.replaceEsc(this.printer, s).getBytes(this.printer.getCharset()));
                    this.output.write(this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                }
            }
            // This extra CRLF follows the whole report and comes before any QR code.
            this.output.write(this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            // The QR code is printed only when it is non-null and non-empty.
            if (status.qrCode != null && !status.qrCode.equals("")) {
                root.for_.Receipt.ReceiptItem.printCodes(this.printer, this.configuration, this.output, 0, false, null, null, null, status.qrCode, true);
            }
        } catch (Exception e) {
            // Printer, encoding or write errors all leave the method as EKasaException with the
            // print error code.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    public byte[] toByteArray() {
        return this.output.toByteArray();
    }
}
