/*
 * Links each SFS error code to a one-byte internal code and translates an incoming SFS code into
 * its constant. Lookup runs only from the SFS code; there is no reverse lookup from the byte.
 * Codes that match no constant collapse to SFS_ERROR_UNIDENTIFIED, so its byte also stands for
 * every unrecognized error.
 */
package sk.renbelix.ekasask.fm.enums;

public enum SFSError {
    /**
     * Byte literals from 0x80 upward exceed Java's signed byte range, so the casts store them as
     * negative values. For example, 0x90 becomes -112, and comparing a stored byte with the int
     * 0x90 is false unless the byte is masked with 0xFF.
     */
    SFS_ERROR_INPUT_VALUES(-2, (byte) 0x90),
    SFS_ERROR_SIGNATURE_MESSAGE(-10, (byte) 0x91),
    SFS_ERROR_CERTIFICATE_FORMAT(-12, (byte) 0x92),
    SFS_ERROR_VALUE_OF_PKP(-100, (byte) 0x93),
    SFS_ERROR_DIC_MISSMATCH(-101, (byte) 0x94),
    SFS_ERROR_ORP_MISMATCH(-102, (byte) 0x95),
    SFS_ERROR_RECEIPT_EXECUTE_LATER_DATE_MISMATCH_PROCESS(-103, (byte) 0x96),
    SFS_ERROR_RECEIPT_CREATE_LATER_DATE_MISMATCH_PROCESS(-104, (byte) 0x97),
    SFS_ERROR_RECEIPT_CREATE_EARLIER_DATE_MISMATCH_PROCESS(-105, (byte) 0x98),
    SFS_ERROR_RECEIPT_EXECUTE_EARLIER_DATE_MISMATCH_SYSTEM_START(-106, (byte) 0x99),
    SFS_ERROR_RECEIPT_CREATE_EARLIER_DATE_MISMATCH_SYSTEM_START(-107, (byte) 0x9a),
    SFS_ERROR_LOCATION_CREATE_LATER_DATE_MISMATCH_PROCESS(-108, (byte) 0x9b),
    SFS_ERROR_LOCATION_CREATE_EARLIER_DATE_MISMATCH_PROCESS(-109, (byte) 0x9c),
    SFS_ERROR_LOCATION_CREATE_EARLIER_DATE_MISMATCH_SYSTEM_START(-110, (byte) 0x9d),
    SFS_ERROR_OKP(-111, (byte) 0x9e),
    SFS_ERROR_INVOICE_NUMBER_MANDATORY_FOR_INVOICE(-112, (byte) 0x9f),
    SFS_ERROR_RECAP_DENIED_FOR_CASHINOUT_INVOICE(-113, (byte) 0xa0),
    SFS_ERROR_INVOICE_CASHINOUT_ITEMS_DENIED(-114, (byte) 0xa1),
    SFS_ERROR_INVOICE_NUMBER_DENIED_ONLY_FOR_INVOICE(-115, (byte) 0xa2),
    SFS_ERROR_VALID_INVALID_RECEIPT_ITEMS_MANDATORY(-116, (byte) 0xa3),
    SFS_ERROR_RETURN_OR_VOID_REFERENCED_ID_MANDATORY(-117, (byte) 0xa4),
    SFS_ERROR_REFERENCED_ID_ITEM_MISMATCH(-118, (byte) 0xa5),
    SFS_ERROR_RECAPITULATION(-119, (byte) 0xa6),
    SFS_ERROR_RECAPITLATION_BASE_VALUES(-120, (byte) 0xa7),
    SFS_ERROR_RECAPITULATION_REDUCED_VALUES(-121, (byte) 0xa8),
    SFS_ERROR_BUYER_ID(-122, (byte) 0xa9),
    SFS_ERROR_BUYER_ID_DENIED(-123, (byte) 0xaa),
    SFS_ERROR_RECEIPT_ID_MANDATORY(-124, (byte) 0xab),
    SFS_ERROR_RECEIPT_ID_MANDATORY_FOR_RECEIPT_ONLY(-125, (byte) 0xac),
    SFS_ERROR_INVALID_OR_CASHINOUT_REGISTER_AS_RECEIPT_DENIED(-126, (byte) 0xad),
    SFS_ERROR_NEGATIVE_VALUE_OF_POSITIVE_ITEM(-127, (byte) 0xae),
    SFS_ERROR_POSITVE_VALUE_OFNEAGTIVE_ITEM(-128, (byte) 0xaf),
    SFS_ERROR_SELLER_ID(-129, (byte) 0xb0),
    SFS_ERROR_POPIS0DPH_DENIED(-130, (byte) 0xb1),
    SFS_ERROR_VYMENA_POUKAZU(-131, (byte) 0xb2),
    SFS_ERROR_TIME_ZONE(-132, (byte) 0xb3),
    SFS_ERROR_INTEGRATION_INTERFACE_SUPPORT_EXPIRED(-8, (byte) 0xb4),
    SFS_ERROR_CERTIFICATE_IS_NOT_VALID(-13, (byte) 0xb5),
    /**
     * 0x40 is the one internal code below 0x80, so it is stored as positive 64.
     */
    SFS_ERROR_CONNECTION_TIME_OUT(-999998, (byte) 0x40),
    SFS_ERROR_UNIDENTIFIED(-3, (byte) 0xFD);

    private long sfsError;
    private byte fmInternalCode;

    SFSError(long sfsError, byte fmInternalCode) {
        this.sfsError = sfsError;
        this.fmInternalCode = fmInternalCode;
    }

    public long getSFSCode() {
        return sfsError;
    }
    public byte getInternalFmInternalCode() { return fmInternalCode; }

    /**
     * Linear scan with == on long; -3 maps directly to SFS_ERROR_UNIDENTIFIED, and any unlisted
     * code, say -4, returns that same constant, so the result is never null.
     */
    public static SFSError fromSFSCode(long sfsCode) {
        for(SFSError error: SFSError.values()) {
            if (error.getSFSCode() == sfsCode) {
                return error;
            }
        }
        return SFSError.SFS_ERROR_UNIDENTIFIED;
    }
}
