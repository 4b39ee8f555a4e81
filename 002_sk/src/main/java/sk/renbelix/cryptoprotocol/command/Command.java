/*
 * Holds one parsed protocol command: its type, version, identifier, last-fragment flag, status and
 * a growable data buffer. The enums translate wire byte values into constants and return Unknown
 * for unlisted values. The data buffer accumulates payload chunks until it is reset.
 */
package sk.renbelix.cryptoprotocol.command;

import java.io.ByteArrayOutputStream;

public class Command {

    /**
     * Each request has an odd code and its response has the next even code, for example 0x07 and
     * 0x08.
     */
    public enum CommandType {
        ExchangeCertificateReq(0x01),
        ExchangeCertificateResp(0x02),
        ExchangeCiphersReq(0x03),
        ExchangeCiphersResp(0x04),
        ExchangeSharedSecretKeyReq(0x05),
        ExchangeSharedSecretKeyResp(0x06),
        CreateSecureSessionReq(0x07),
        CreateSecureSessionResp(0x08),
        CloseConnectionReq(0x09),
        CloseConnectionResp(0x0A),

        ExchangePubKeysReq(0x11),
        ExchangePubKeysResp(0x12),

        ForceCloseConnection(0x40),
        KeepAlive(0x50),
        Initialize(0x60),
        EncryptedData(0x80),
        DataSignature(0x81),

        Unknown(0xff);


        private int value;

        CommandType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the values in order, so 0x80 gives EncryptedData, and both 0xff and any unlisted
         * code give Unknown.
         */
        public static CommandType GetValue(int id) {
            for (CommandType value : values()) {
                if (value.getValue() == id) {
                    return value;
                }
            }

            return CommandType.Unknown;
        }
    }

    enum Status {
        OK(0x00),
        Unknown(0xff);

        private int value;

        Status(int value) {
            this.value = value;
        }

        /**
         * Only 0x00 maps to OK; every other value becomes Unknown.
         */
        public static Status GetValue(int id) {
            for (Status status : values()) {
                if (status.getValue() == id) {
                    return status;
                }
            }

            return Status.Unknown;
        }

        public int getValue() {
            return value;
        }
    }

    private CommandType command;
    private byte version;
    private byte subVersion;

    private int id;
    private boolean isLast;
    private Status status;

    public CommandType getCommand() {
        return command;
    }

    public void setCommand(CommandType command) {
        this.command = command;
    }

    public short getVersion() {
        return version;
    }

    public short getSubVersion() {
        return subVersion;
    }

    /**
     * Splits one byte into two nibbles, so 0x12 gives version 1 and subVersion 2. The mask is
     * applied to the int-promoted value, so 0xF3 gives version 15 rather than a negative number.
     */
    public void setVersion(byte version) {
        this.subVersion = (byte) (version & 0x0F);
        this.version = (byte) ((version & 0xF0) >> 4);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isLast() {
        return isLast;
    }

    public void setLast(boolean last) {
        isLast = last;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Collects the payload across setData calls; the toByteArray call in getData returns a fresh
     * copy.
     */
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();

    /**
     * Appends rather than replaces, so calls with 3 bytes and then 5 bytes leave 8 bytes until
     * resetData is called.
     */
    public void setData(byte[] array) {
        bos.write(array, 0, array.length);
    }

    public void resetData() {
        bos.reset();
    }

    public byte[] getData() {
        return bos.toByteArray();
    }
}
