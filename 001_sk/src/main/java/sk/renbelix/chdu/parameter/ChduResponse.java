/*
 * Represents a response with a numeric status, an optional error message, QR code and origin
 * transaction id, and a response text. It moves these to and from bytes through a UTF8 ByteRecords
 * keyed by the STATUS, ERROR_MESSAGE, QR_CODE, ORIGIN_TRANSACTION_ID and RESPONSE names. toBytes
 * writes what is set, and parse reads every key back, overwriting all five fields. Command lists
 * two command codes plus Unknown, and equals compares all five fields.
 */
package sk.renbelix.chdu.parameter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import sk.renbelix.ekasask.utils.Utility;
import sk.renbelix.ekasask.utils.ByteRecords;

public class ChduResponse {

    private static final String STATUS = "Status";
    private static final String ERROR_MESSAGE = "ErrorMessage";
    private static final String QR_CODE = "QrCode";
    private static final String ORIGIN_TRANSACTION_ID = "OriginTransactionId";
    private static final String RESPONSE = "Response";

    /**
     * Codes are stored as ints and exposed as bytes; the byte cast makes Unknown's 0xFF come out
     * as -1.
     */
    public enum Command {
        State(0x30),
        CancelProcess(0x31),
        Unknown(0xFF);

        public final int code;

        Command(int code) {
            this.code = code;
        }

        public final byte getCode() {
            return (byte) code;
        }

        /**
         * Matches on the byte-narrowed code, so a code passed as -1 finds Unknown by its own
         * value, and any unlisted code also falls back to Unknown.
         */
        private static Command fromCode(int code) {
            for (Command c : Command.values()) {
                if (((byte) c.code) == code)
                    return c;
            }
            return Unknown;
        }
    }

    private String response;
    private int status;
    private String errorMessage;
    private String qrCode;
    private String originTransactionId;

    public ChduResponse() {
    }

    public ChduResponse(String response, int status, String errorMessage, String qrCode, String originTransactionId) {
        this.response = response;
        this.status = status;
        this.errorMessage = errorMessage;
        this.qrCode = qrCode;
        this.originTransactionId = originTransactionId;
    }

    public ChduResponse(byte[] data) throws UnsupportedEncodingException {
        parse(data);
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getOriginTransactionId() {
        return originTransactionId;
    }

    public void setOriginTransactionId(String originTransactionId) {
        this.originTransactionId = originTransactionId;
    }

    public byte[] toBytes() throws UnsupportedEncodingException, IOException {
        ByteRecords chduFile = new ByteRecords("UTF8");

        // Status is always written as decimal text, for example 200 becomes "200".
        chduFile.put(STATUS, ""+status);

        // The optional fields are written only when non-null, so an absent key marks an unset
        // value.
        if (errorMessage != null) {
            chduFile.put(ERROR_MESSAGE, errorMessage);
        }

        if (qrCode != null) {
            chduFile.put(QR_CODE, qrCode);
        }

        if (originTransactionId != null) {
            chduFile.put(ORIGIN_TRANSACTION_ID, originTransactionId);
        }

        // Response is always written, and a null response is stored as an empty string.
        chduFile.put(RESPONSE, response == null ? "" : response);

        return chduFile.toBytes();
    }


    public void parse(byte[] data) throws UnsupportedEncodingException {
        // Uses the same UTF8 encoding name as toBytes.
        ByteRecords chduFile = new ByteRecords("UTF8");
        chduFile.fromBytes(data);

        // The Status text must be a decimal integer; anything else makes Integer.parseInt throw
        // NumberFormatException.
        this.status = Integer.parseInt(chduFile.getString(STATUS));
        this.errorMessage = chduFile.getString(ERROR_MESSAGE);
        this.qrCode = chduFile.getString(QR_CODE);
        this.response = chduFile.getString(RESPONSE);
        this.originTransactionId = chduFile.getString(ORIGIN_TRANSACTION_ID);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        ChduResponse other = (ChduResponse) obj;

        // Fields are compared one by one through Utility.equals, and the first mismatch returns
        // false.
        if (!Utility.equals(status, other.status))
            return false;
        if (!Utility.equals(response, other.response))
            return false;
        if (!Utility.equals(errorMessage, other.errorMessage))
            return false;
        if (!Utility.equals(qrCode, other.qrCode))
            return false;
        if (!Utility.equals(originTransactionId, other.originTransactionId))
            return false;

        return true;
    }

}
