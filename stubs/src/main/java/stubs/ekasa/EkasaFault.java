/*
 * STAND-IN: part of the stand-in for the tax authority's eKasa server (signed SOAP 1.2 over HTTPS),
 * which cannot be reached from here. Not part of the product.
 */
package stubs.ekasa;

/**
 * A request the stand-in refuses: the eKasa error code (the numbers the core maps in
 * {@code fm.enums.SFSError} and {@code Configuration.orpErrors}) and the reason text that goes into
 * {@code env:Reason}.
 */
public class EkasaFault extends Exception {

	private static final long serialVersionUID = 1L;

	/** Input values missing or not well formed. */
	public static final int INPUT_VALUES = -2;
	/** The WS-Security signature is missing or does not verify. */
	public static final int SIGNATURE = -10;
	/** The signing certificate is not an eKasa cash-register certificate. */
	public static final int CERTIFICATE_FORMAT = -12;
	/** The signing certificate is expired or not yet valid. */
	public static final int CERTIFICATE_NOT_VALID = -13;
	/** PKP does not verify against the signing certificate. */
	public static final int PKP = -100;
	/** DIC of the message differs from the DIC of the certificate. */
	public static final int DIC_MISMATCH = -101;
	/** Cash register code of the message differs from the one in the certificate. */
	public static final int ORP_MISMATCH = -102;
	/** OKP is not the SHA-1 of PKP. */
	public static final int OKP = -111;

	private final int code;

	public EkasaFault(int code, String reason) {
		super(reason);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
