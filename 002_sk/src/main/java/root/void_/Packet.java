/*
 * Holds the fields of one protocol packet (command, version nibbles, id, last flag and status)
 * alongside a growable payload buffer. Command and Status map wire codes to constants through
 * linear lookups that fall back to Unknown. toByteArray serialises only the payload, so the header
 * fields stay in memory and are not written out by this class.
 */
package root.void_;

import java.io.ByteArrayOutputStream;

/**
 * Communication packet implementation and serialization.
 */
public final class Packet {

    /**
     * Packet command codes.
     */
    public static enum Command {

        ExchangeCertificateReq(0x01),
        ExchangeCertificateResp(0x02),
        ExchangeCiphersReq(0x03),
        ExchangeCiphersResp(0x04),
        ExchangeSharedSecretKeyReq(0x05),
        ExchangeSharedSecretKeyResp(0x06),
        CreateSecureSessionReq(0x07),
        CreateSecureSessionResp(0x08),
        CloseConnectionReq(0x09), 
        CloseConnectionResp(0x0a),
        ExchangePubKeysReq(0x11),
        ExchangePubKeysResp(0x12),        
        ForceCloseConnection(0x40),
        KeepAlive(0x50),
        Initialize(0x60),
        EncryptedData(0x80),  
        DataSignature(0x81),
        Unknown(0xff);
        
    int code;

    private Command(int code){
            this.code=code;
    }

    public final int getCode(){
            return code;
    }

    /**
     * Any code not in the table, for example 0x30, returns Unknown, and so does 0xff itself.
     */
    public static Command fromCode(int code){
        for(Command c : values()){
            if(c.code == code){
                return c;
            }
        }

            return Unknown;
    }
    }
    enum Status{
        OK(0x00),
        Unknown(0xff);
        private int value;

        private Status(int value) {
            this.value = value;
        }

        /**
         * Only 0x00 maps to OK; every other value, including 0xff, yields Unknown.
         */
        public static Status fromValue(int value){
            for(Status s : Status.values()){
                if(s.value == value){
                    return s;
                }
            }

            return Unknown;
        }

        private int getValue() {
            return value;
        }
    }

    public Command command;

    byte high, low;   // protocol version

    int id;

    public boolean last;

    Status status;

    public ByteArrayOutputStream payload;

    public Packet(){
        payload = new ByteArrayOutputStream();
    }

    public final Command getCommand(){
        return command;
    }

    public final void setCommand(Command command){
        this.command = command;
    }

    private short highNibble(){
        return high;
    }

    private short lowNibble(){
        return low;
    }

    /**
     * Splits the byte into two nibbles and masks before shifting, so a negative byte cannot carry
     * sign bits: 0x21 gives high 2 and low 1, and (byte)0xA3 gives high 0x0A and low 3.
     */
    public final void setVersion(byte version){
        this.low = (byte)(version & 0x0F);
        this.high = (byte)((version & 0xF0) >> 4);
    }


    private int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final boolean isLast() {
        return last;
    }

    public final void setLast(boolean last) {
        this.last = last;
    }

    private Status getStatus() {
        return status;
    }

    public final void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Appends the whole array after any bytes already written; a null array throws
     * NullPointerException.
     */
    public final void appendPayload(byte[] toAppend){
        payload.write(toAppend, 0, toAppend.length);
    }

   private void resetPayload(){
        payload.reset();
   }

    /**
     * Returns a copy of the payload bytes only.
     */
    public final byte[] toByteArray(){
        return payload.toByteArray();
    }
}
