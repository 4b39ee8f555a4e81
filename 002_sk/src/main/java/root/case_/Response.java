/*
 * Holds a status code, an optional error message, a QR code, an origin transaction id and response
 * text, and converts them to and from bytes. toBytes passes each key constant and its value to
 * int_.do__4 and returns the bytes from do__6. parse feeds the bytes to do__7 and reads each key
 * back with do__8, so both directions depend on the same key constants. The nested enums map data
 * types, message types and drives to codes starting at 0x30.
 */
package root.case_;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import sk.renbelix.ekasask.utils.Utility;

public class Response {
    private static final String STATUS = "Status";
    private static final String ERROR_MESSAGE = "ErrorMessage";
    private static final String QR_CODE = "QrCode";
    private static final String ORIGIN_TRANSACTION_ID = "OriginTransactionId";
    private static final String RESPONSE = "Response";

    private String response;
    private int status;
    private String errorMessage;
    private String qrCode;
    private String originTransactionId;

    public Response() {
    }

    public Response(String response, int status, String errorMessage, String qrCode, String originTransactionId) {
        this.response = response;
        this.status = status;
        this.errorMessage = errorMessage;
        this.qrCode = qrCode;
        this.originTransactionId = originTransactionId;
    }

    /**
     * Fills every field through parse. A Status text that is not an integer makes Integer.parseInt
     * throw NumberFormatException.
     */
    public Response(byte[] data) throws UnsupportedEncodingException {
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
        sk.renbelix.ekasask.utils.int_ chduFile = new sk.renbelix.ekasask.utils.int_("UTF8");
        // Status is always written, as decimal text, so status 200 becomes "200".
        chduFile.do__4(STATUS, status + "");

        // A null optional field is left out of the output rather than written empty.
        if (errorMessage != null) {
            chduFile.do__4(ERROR_MESSAGE, errorMessage);
        }
        if (qrCode != null) {
            chduFile.do__4(QR_CODE, qrCode);
        }
        if (originTransactionId != null) {
            chduFile.do__4(ORIGIN_TRANSACTION_ID, originTransactionId);
        }

        // Response is always written last, and a null response is written as the empty string.
        chduFile.do__4(RESPONSE, response == null ? "" : response);

        return chduFile.do__6();
    }

    public void parse(byte[] data) throws UnsupportedEncodingException {
        sk.renbelix.ekasask.utils.int_ chduFile = new sk.renbelix.ekasask.utils.int_("UTF8");
        chduFile.do__7(data);

        // Status is read and assigned first, so a non-numeric status throws before any other field
        // is replaced.
        status = Integer.parseInt(chduFile.do__8(STATUS));
        errorMessage = chduFile.do__8(ERROR_MESSAGE);
        qrCode = chduFile.do__8(QR_CODE);
        response = chduFile.do__8(RESPONSE);
        originTransactionId = chduFile.do__8(ORIGIN_TRANSACTION_ID);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Response obj = (Response) o;

        // Equality needs all five fields to match under Utility.equals.
        if (Utility.equals(status, obj.status) &&
                Utility.equals(response, obj.response) &&
                Utility.equals(errorMessage, obj.errorMessage) &&
                Utility.equals(qrCode, obj.qrCode) &&
                Utility.equals(originTransactionId, obj.originTransactionId)
        ) return true;
        else return false;
    }

    /**
     * Codes run from 0x30 to 0x34, with Unknown at 0xFF as the fallback for fromCode.
     */
    public enum DataType {
        Configuration(0x30),
        SFS_Keys(0x31),
        Indices(0x32),
        UserIdentificationData(0x33),
        SyncAndInfoData(0x34),

        Unknown(0xFF);

        public int code;

        DataType(int id) {
            code = id;
        }

        /**
         * Scans values() in declaration order and returns the first matching code. Any other id,
         * such as 0x35, yields Unknown.
         */
        private static DataType fromCode(int id) {
            final DataType[] values = values();
            for (DataType v : values) {
                if (v.code == id) return v;
            }

            return Unknown;
        }

        public final int getCode() {
            return code;
        }

        private String getName() {
            return name();
        }
    }

    public enum MessageType {
        Upgrade(0x30),
        Configuration(0x31),
        Display1(0x32),
        SFS_Keys(0x33),
        Indices(0x34),
        UserIdentificationData(0x35),
        Display2(0x36),

        Unknown(0xFF);

        public int code;

        MessageType(int id) {
            code = id;
        }

        /**
         * Compares the byte-cast code with id, so Unknown's 0xFF matches id -1 rather than 255.
         * fromCode(255) still returns Unknown through the fallback, as does any unmatched id.
         */
        private static MessageType fromCode(int id) {
            final MessageType[] values = values();
            for (MessageType v : values) {
                if ((byte) v.code == id) return v;
            }

            return Unknown;
        }

        /**
         * Returns the code narrowed to byte. Codes 0x30 to 0x36 are unchanged, while Unknown gives
         * -1.
         */
        public final byte getCode() {
            return (byte) code;
        }

        private String getName() {
            return name();
        }

    }

    /**
     * Drive codes run from 0x30 to 0x33, with no Unknown value and no lookup by code.
     */
    public enum Drive {
        All(0x30),
        DriveC(0x31),
        DriveD(0x32),
        DriveE(0x33);

        public int code;

        private Drive(int id) {
            code = id;
        }

        public final int getCode() {
            return code;
        }

    }
}
