package sk.renbelix.ekasask.client.packet;

/**
 * Odpoved servera. Kazda odpoved nesie ErrorCode (0 uspech, 1 vseobecna chyba, 2 PP EKK nie je,
 * 3 chyba eKasa) a pri chybe eKasa jej kod v ErrorCodeEKasa.
 */
public abstract class AbstractPacketResponse extends AbstractPacket {

	public static final String PARAMETER_ERROR_CODE = "ErrorCode";
	public static final String PARAMETER_ERROR_CODE_EKASA = "ErrorCodeEKasa";

	protected AbstractPacketResponse(long ppekkId) {
		super(ppekkId);
	}

	/**
	 * Chybajuci alebo necitatelny kod sa hlasi ako vseobecna chyba (1).
	 */
	public long getErrorCode() {
		try {
			// A missing key gives null, and trim() then throws, so that case is also reported as
			// general error 1.
			return Long.parseLong(data.get(PARAMETER_ERROR_CODE).trim());
		} catch (Exception e) {
			return 1L;
		}
	}

	public void setErrorCode(long errorCode) {
		data.put(PARAMETER_ERROR_CODE, "" + errorCode);
	}

	/**
	 * Kod chyby eKasa; 0 ak nie je zadany.
	 */
	public long getErrorCodeEkasa() {
		String value = data.get(PARAMETER_ERROR_CODE_EKASA);
		// An empty value also counts as 0, because responses default this key to null, which is
		// sent as an empty value.
		if (value == null || value.trim().isEmpty()) {
			return 0L;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public void setErrorCodeEkasa(long errorCodeEkasa) {
		data.put(PARAMETER_ERROR_CODE_EKASA, "" + errorCodeEkasa);
	}
}
