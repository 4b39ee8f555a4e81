package root.void_;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Packet builder class.
 */
public class PacketBuilder {

    private byte[] receiptBlock;
    private byte[] footerBlock;
    private int rows;

    public PacketBuilder(){

    }

    /**
     * Create packet header.
     *
     * @param cmd - packet command code
     * @param last - is last packet
     * @param id - payload id (request, response, ..)
     * @return packet header in byte stream for further appending
     */
    public static ByteArrayOutputStream createHeader(Packet.Command cmd, boolean last,
                                               short id, byte status){
        // Six-byte header: command, last flag, id low byte, id high byte, version, status.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Only the low eight bits are written, so the Unknown code 0xff is sent as is.
        bos.write(cmd.getCode());
        bos.write(last ? 0x01 : 0x00);
        // The id is little-endian, e.g. 0x1234 writes 0x34 then 0x12.
        bos.write(id & 0xff);
        bos.write((id >> 8) & 0xff);
        // Version is fixed at 1 whatever the Packet class holds.
        bos.write(1);  // protocol version
        bos.write(status);

        return bos;
    }
    

    /**
     * Packet for Key Exchange
     * @param pubKey - public key
     * @return packet raw bytes
     */
    public static byte [] exchangePubKeysRequest (final String pubKey){

        // Encoded with the platform default charset, so non-ASCII keys may differ between
        // platforms.
        byte[] bytesPubkey = pubKey.getBytes();
        ByteArrayOutputStream bos = createHeader(
                Packet.Command.ExchangePubKeysReq, true,
                (short)0, (byte)0);
        
        // Four zero bytes sit between the header and the key text.
        bos.write(0x00);
        bos.write(0x00);
        bos.write(0x00);
        bos.write(0x00);
        
        bos.write(bytesPubkey,0,bytesPubkey.length);
        
        // Trailing zero byte terminates the key string.
        bos.write(0x00);

        return bos.toByteArray();
    }

    /**
     * Packet for Secure Session creation.
     *
     * @param hashedPolicy - session name
     * @param encryptedHash - encrypted buffer
     * @return packet raw bytes
     */
    public static byte[] createSecureSessionRequest(final String hashedPolicy,
                                                    final byte[] encryptedHash){
        ByteArrayOutputStream bos = createHeader(Packet.Command.CreateSecureSessionReq, true, (short)0,(byte)0);
        // The length comes from the character count, not the byte count; a multi-byte character
        // makes this write too few bytes.
        bos.write(hashedPolicy.getBytes(), 0, hashedPolicy.length());
        // Zero byte separates the policy string from the encrypted hash.
        bos.write(0x00);
        bos.write(encryptedHash, 0, encryptedHash.length);
        
        return bos.toByteArray();
    }

    /**
     * Packet for Cipher catalog exchange.
     *
     * @param catalog
     * @return packet raw bytes
     */
    public static byte[] exchangeCiphersRequest(List<sk.renbelix.cryptoprotocol.algorithm.SupportedAlgorithms.SymmetricCipher> catalog){
        ByteArrayOutputStream bos = createHeader(Packet.Command.ExchangeCiphersReq, true, (short)0,(byte)0);

        short catalogItem;
        for (sk.renbelix.cryptoprotocol.algorithm.SupportedAlgorithms.SymmetricCipher item : catalog) {
            // Each entry is truncated to 16 bits and written low byte first; an empty catalog
            // gives a header-only packet.
            catalogItem = (short) item.getId();
            bos.write((byte) (catalogItem & 0xff));
            bos.write((byte) ((catalogItem >> 8) & 0xff));
        }
        return  bos.toByteArray();
    }

    /**
     * Packet for Symmetric cipher key/iv exchange
     *
     * @param encryptedToStamp
     * @return packet raw bytes
     */
    private static byte[] exchangeSharedSecretKeyRequest(byte[] encryptedToStamp){
        ByteArrayOutputStream bos = createHeader(Packet.Command.ExchangeSharedSecretKeyReq, true, (short) 0, (byte)0);
        bos.write(encryptedToStamp, 0, encryptedToStamp.length);

        return  bos.toByteArray();
    }

    /**
     * Packet for Data Encryption.
     *
     * @param document - encrypted data
     * @return packet raw bytes
     */
    public static byte[] encryptedData(byte[] document, boolean last, short id, byte status ){
        // The status argument is ignored; the header always carries status 0.
        ByteArrayOutputStream bos = createHeader(Packet.Command.EncryptedData,
                last, id, (byte)0);

        bos.write(document, 0, document.length);

        return bos.toByteArray();
    }

    /**
     * Packet for Data Signature exchange.
     *
     * @param encryptedHash - signature of data
     * @return packet raw bytes
     */
    public static byte[] dataSignature(byte[] encryptedHash , short id, byte status){
        // Always marked as last and sent with status 0 regardless of the status argument.
        ByteArrayOutputStream bos = createHeader(Packet.Command.DataSignature,
                true, id, (byte)0);

        bos.write(encryptedHash, 0, encryptedHash.length);
        return bos.toByteArray();
    }

    /**
     * Packet for Connection close request
     *
     * @return packet raw bytes
     */
    public static byte[] closeConnectionRequest(){
        // Header only, six bytes with no payload.
        ByteArrayOutputStream bos = createHeader(Packet.Command.CloseConnectionReq, true, (short)0, (byte)0);

        return bos.toByteArray();
    }

    /**
     * Packet for Keep Alive request
     *
     * @return packet raw bytes
     */
    public static byte[] keepAlive(){
        ByteArrayOutputStream bos = createHeader(Packet.Command.KeepAlive, true, (short)0, (byte)0);

        return bos.toByteArray();
    }

    /**
     * Packet for Initialize request
     *
     * @return packet raw bytes
     */
    public static byte[] initialize(){
        ByteArrayOutputStream bos = PacketBuilder.createHeader(Packet.Command.Initialize, true, (short)0, (byte)0);

        return bos.toByteArray();
    }

    /**
     * Constructor of PacketBuilder.
     *
     * @param receiptBlock
     * @param footerBlock
     * @param numOfRows
     */
    public PacketBuilder(byte[] receiptBlock, byte[] footerBlock, int numOfRows){
        // Arrays are stored by reference, so later changes by the caller are visible here.
        this.receiptBlock = receiptBlock;
        this.footerBlock = footerBlock;
        this.rows = numOfRows;
    }



    public byte[] getReceiptBlock() {
        return receiptBlock;
    }

    public byte[] getFooterBlock() {
        return footerBlock;
    }

    public int getRows() {
        return rows;
    }
}
