/*
 * Holds the outcome of one read. It is either a byte count with etb/etx flags, or an error code
 * byte plus a sub-code mapped to AesCipher.ErrorCode. The constructor used decides which fields
 * mean anything, and isSuccess only reads the error flag.
 */
package root.char_;

import root.try_.AesCipher;

public final class ReadResult {
    /**
     * Leaves error false, so a default instance counts as a success.
     */
    public ReadResult() {

    }

    public ReadResult(long len, boolean etb, boolean etx) {
        length = len;
        this.etb = etb;
        this.etx = etx;
        error = false;
    }

    /**
     * etb is forced to false here whatever is passed, and length stays 0.
     */
    public ReadResult(byte errorCode, byte errorSubCode, boolean etb, boolean etx) {
        this.errorCode = errorCode;
        // The raw sub-code byte is mapped to an AesCipher.ErrorCode value; the numeric error code is kept as
        // given.
        this.errorSubCode = AesCipher.ErrorCode.fromId(errorSubCode);
        this.etb = false;
        this.etx = etx;
        error = true;
    }

    public long length;
    public boolean error;
    private boolean etb;
    public boolean etx;
    public byte errorCode;
    public AesCipher.ErrorCode errorSubCode;

    public final long getLength() {
        return length;
    }

    public final boolean isError() {
        return error;
    }

    private boolean isEtb() {
        return etb;
    }

    public final boolean isEtx() {
        return etx;
    }

    public final byte getErrorCode() {
        return errorCode;
    }

    public final AesCipher.ErrorCode getErrorSubCode() {
        return errorSubCode;
    }

    /**
     * A negative errorCode byte is sign-extended before hex formatting, so 0x80 prints as
     * ffffff80.
     */
    @Override
    public final String toString() {
        return "ReadResult{" +
                "length=" + length +
                ", error=" + error +
                ", etb=" + etb +
                ", etx=" + etx +
                ", errorCode=0x" + Integer.toHexString(errorCode) +
                ", errorSubCode=" + (errorSubCode != null ? errorSubCode.toString() : "") +
                '}';
    }

    public final boolean isSuccess() {
        ReadResult result = this;
        return !result.error;
    }
}
