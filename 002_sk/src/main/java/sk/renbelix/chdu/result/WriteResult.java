/*
 * Turns a device reply into a result code and an optional error code. The first byte becomes the
 * code, and a second byte, if present, is mapped through ErrorCode.Code.getValue. A null or empty
 * reply gives UNKNOWN with ErrorCode.Code.Unknown.
 */
package sk.renbelix.chdu.result;

import sk.renbelix.chdu.error.ErrorCode;

public class WriteResult {
    public static final int ACK = 0x06;
    public static final int NACK = 0x15;
    public static final int ETX = 0x03;
    public static final int UNKNOWN = -1;

    private int code;
    private ErrorCode.Code errorCode;

    public WriteResult(byte[] resp) {
        if (resp == null || resp.length == 0) {
            code = UNKNOWN;
            errorCode = ErrorCode.Code.Unknown;
        } else {
            // The byte is sign-extended, so 0x90 becomes -112; the ACK, NACK and ETX values are
            // all below 0x80, so they compare as written.
            code = resp[0];
            // A one-byte reply leaves errorCode null.
            if (resp.length > 1) {
                errorCode = ErrorCode.Code.getValue(resp[1]);
            }
        }
    }

    public boolean isOK() {
        // ETX counts as success as well as ACK.
        return code == ACK || code == ETX;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public ErrorCode.Code getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode.Code errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "WriteResult{" +
                "code=0x" + Integer.toHexString(code) +
                ", errorCode=" + (errorCode != null ? errorCode.toString() : "") +
                '}';
    }
}
