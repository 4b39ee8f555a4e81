package sk.renbelix.cryptoprotocol.command;

import java.io.ByteArrayOutputStream;
import java.util.List;

import sk.renbelix.cryptoprotocol.algorithm.SupportedAlgorithms;

/**
 * Builds raw command frames that all start with the same 6-byte header.
 */
public class CommandFactory {

    /**
     * Header layout is command, isLast, id low byte, id high byte, version and status. id 0x0102
     * is written as 02 01.
     */
    private static ByteArrayOutputStream createEnvelope(Command.CommandType command, boolean isLast,
                                                        short id, byte status){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Only the low byte of the command value goes on the wire, and every value is 0xff or
        // below.
        bos.write((byte)command.getValue());
        bos.write((byte)(isLast ? 1 : 0));
        bos.write((byte)((id) & 0xFF));  /* Identifier LSB */
        bos.write((byte)((id >> 8) & 0xFF)); /* Identifier MSB */
        // Version is always written as 1; the parameter list has no way to change it.
        bos.write((byte)1); /* Version */
        bos.write(status); /* Status */

        return bos;
    }

    /*
     * This command is used to start public key exchange.
     *    BYTE   Request Command (0x11)
     *    BYTE   IsLast (0x01)
     *    UINT16 Identifier (0x0000)
     *    BYTE   Version (0x01)
     *    BYTE   Status (0x00)
     *
     *    UINT32 Options (0x00000000)
     *    BYTES  Public key
     *    BYTE   End of data (0x00)
     */

    public static byte[] CreatePublicKeyExchangeRequest(String publicKey) {
        // Uses the platform default charset, so non-ASCII keys depend on JVM settings.
        byte[] pubKey = publicKey.getBytes();

        ByteArrayOutputStream bos = createEnvelope(Command.CommandType.ExchangePubKeysReq, true, (short) 0, (byte) 0);
        // pridaj options
        bos.write((byte) 0);
        bos.write((byte) 0);
        bos.write((byte) 0);
        bos.write((byte) 0);

        // pridaj data
        bos.write(pubKey, 0, pubKey.length);

        // pridaj 'null' na konci
        bos.write((byte) 0);

        return bos.toByteArray();
    }

    /*
     * This command is used to start the establishment of a secure communication channel.
     * Request Command (0x07, Create Secure Session Request).
     *    BYTE   IsLast (0x01)
     *    UINT16 Identifier (0x0000)
     *    BYTE   Version (0x01)
     *    BYTE   Status (0x00)
     *
     *    BYTES  Client name
     *    BYTE   End of name (0x00)
     *    BYTES  Encrypted buffer
     */

    public static byte[] CreateCreateSecureSessionRequest(String name, byte[] encryptedBuffer) {
        ByteArrayOutputStream bos = createEnvelope(Command.CommandType.CreateSecureSessionReq, true, (short) 0, (byte) 0);
        // append name bytes
        byte[] nameBytes = name.getBytes();
        bos.write(nameBytes, 0, nameBytes.length);
        // append null
        bos.write((byte) 0);
        // write encrypted buffer to data
        bos.write(encryptedBuffer, 0, encryptedBuffer.length);

        return bos.toByteArray();
    }


    /**
     * Each cipher id is written as 2 bytes, low byte first; Aes128Cbc (0x0101) becomes 01 01.
     * There is no count field, so the frame length sets the list size.
     */
    public static byte[] CreateSupportedCiphers(List<SupportedAlgorithms.SymmetricCipher> symmetricCiphers) {
        ByteArrayOutputStream bos = createEnvelope(Command.CommandType.ExchangeCiphersReq, true, (short) 0, (byte) 0);
        for (SupportedAlgorithms.SymmetricCipher sc : symmetricCiphers) {
            short value = (short) sc.getId();
            bos.write((byte) (value & 0xFF));
            bos.write((byte) (value >> 8 & 0xFF));
        }
        return bos.toByteArray();
    }

    public static byte[] CreateSharedSecretKey(byte[] bytes) {
        ByteArrayOutputStream bos = createEnvelope(Command.CommandType.ExchangeSharedSecretKeyReq, true, (short) 0, (byte) 0);

        // The key bytes follow the header directly with no length prefix.
        bos.write(bytes, 0, bytes.length);

        return bos.toByteArray();
    }


    /**
     * isLast and id let a payload be split into several frames that share one identifier.
     */
    public static byte[] CreateEncryptedDataPacket(byte[] payload, boolean isLast, short id, byte status) {
        ByteArrayOutputStream bos = createEnvelope(Command.CommandType.EncryptedData, isLast, id, status);

        bos.write(payload, 0, payload.length);

        return bos.toByteArray();
    }

    /**
     * Signature frame is always marked last and reuses the data frames' id.
     */
    public static byte[] CreateDataFinPacket(byte[] signature, short id, byte status) {
        ByteArrayOutputStream bos = createEnvelope(Command.CommandType.DataSignature, true, id, status);

        bos.write(signature, 0, signature.length);

        return bos.toByteArray();
    }

    public static byte[] CreateCloseSocketCommand() {
        ByteArrayOutputStream bos = createEnvelope(Command.CommandType.CloseConnectionReq, true, (short) 0, (byte) 0);

        return bos.toByteArray();
    }

    public static byte[] CreateKeepAliveCommand() {
        ByteArrayOutputStream bos = createEnvelope(Command.CommandType.KeepAlive, true, (short) 0, (byte) 0);

        return bos.toByteArray();
    }

    public static byte[] CreateInitializeCommand() {
        ByteArrayOutputStream bos = createEnvelope(Command.CommandType.Initialize, true, (short) 0, (byte) 0);
        return bos.toByteArray();
    }
}
