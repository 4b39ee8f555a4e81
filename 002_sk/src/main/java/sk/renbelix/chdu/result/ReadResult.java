package sk.renbelix.chdu.result;

import sk.renbelix.chdu.error.ErrorCode;

/**
 * ReadResult class.
 * <p>
 * Contain all information about read.
 */
public class ReadResult {
    private long length;
    private boolean error;
    private boolean etb;
    private boolean etx;
    private byte errorCode;
    private ErrorCode.Code errorSubCode;

    /**
     * Holds no error and no ETX. readData relies on this as its starting value before any frame is
     * parsed.
     */
    public ReadResult() {
    }

    public ReadResult(long length, boolean etb, boolean etx) {
        this.length = length;
        this.etb = etb;
        this.etx = etx;
        this.error = false;
    }

    /**
     * Used for a device NACK and for a failed write; the length stays 0.
     */
    public ReadResult(byte errorCode, byte errorSubCode, boolean etb, boolean etx) {
        this.errorCode = errorCode;
        this.errorSubCode = ErrorCode.Code.getValue(errorSubCode);
        this.etb = etb;
        this.etx = etx;
        this.error = true;
    }

    /**
     * Get actual read data
     */
    public long getLength() {
        return length;
    }

    /**
     * Is CHDU return error
     */
    public boolean isError() {
        return error;
    }

    /**
     * Is CHDU return ETB end of block.
     */
    public boolean isEtb() {
        return etb;
    }

    /**
     * Is CHDU return ETX end of transmission.
     */
    public boolean isEtx() {
        return etx;
    }

    /**
     * error code
     */
    public byte getErrorCode() {
        return errorCode;
    }

    /**
     * Error sub code
     */
    public ErrorCode.Code getErrorSubCode() {
        return errorSubCode;
    }

    @Override
    public String toString() {
        return "ReadResult{" +
                "length=" + length +
                ", error=" + error +
                ", etb=" + etb +
                ", etx=" + etx +
                ", errorCode=0x" + Integer.toHexString(errorCode) +
                ", errorSubCode=" + (errorSubCode != null ? errorSubCode.toString() : "") +
                '}';
    }

    /**
     * Return true if is not error.
     */
    public boolean isOK() {
        return !isError();
    }
}
