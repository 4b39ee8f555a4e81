/*
 * Decodes a write response in which the first byte is a status code and the optional second byte
 * is an AesCipher error sub-code. isSuccess accepts only status 6 or 3.
 */
package root.char_;

import root.try_.AesCipher;

public final class WriteResult {
    public WriteResult(byte[] resp) {
        // Null or empty input gives code -1 and errorCode Unknown. A single-byte response leaves
        // errorCode null.
        if (resp == null || resp.length == 0) {
            setCode(CODE_NONE);
            setErrorCode(AesCipher.ErrorCode.Unknown);
        } else {
            // The cast keeps the byte's sign, so a 0xFF status becomes -1, the same as CODE_NONE.
            setCode((int) resp[0]);
            if (resp.length > 1) {
                setErrorCode(AesCipher.ErrorCode.fromId(resp[1]));
            }
        }
    }

    private static int CODE_ACK = 6;
    private static int CODE_ALT = 3;
    private static int CODE_21 = 21;
    private static int CODE_NONE = -1;
    public int code;
    public AesCipher.ErrorCode errorCode;

    public final boolean isSuccess() {
        if (getCode() == CODE_ACK || getCode() == CODE_ALT) {
            return true;
        } else {
            return false;
        }
    }

    public final int getCode() {
        return code;
    }

    private void setCode(int code) {
        this.code = code;
    }

    public final AesCipher.ErrorCode getErrorCode() {
        return errorCode;
    }

    private void setErrorCode(AesCipher.ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public final String toString() {
        return "WriteResult{" +
                "code=0x" + Integer.toHexString(code) +
                ", errorCode=" + (errorCode != null ? errorCode.toString() : "") +
                '}';
    }
}
