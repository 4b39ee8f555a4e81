/*
 * Holds one state number and five boolean settings. All six are given to the single constructor
 * and can later be changed one by one through unchecked setters. No method here ties one field to
 * another.
 */
package sk.renbelix.ekasask.fm.db.holder;

/**
 * In-memory copy of the fiscal memory's state row (FM_STATES): the document state and the
 * general settings (VAT payer, safe mode, 48-hour exception, deposit overhaul, automatic cut).
 */
public class DbFmState {

	private int fmState;
	private boolean fmGPVatPayer;
	private boolean fmGPSafeMode;
	private boolean fmException48;
	private boolean fmGPDepositeOverhaul;
	private boolean fmGPAutoCut;

	/**
	 * There is no no-argument constructor, so every field has to be supplied. The arguments map to
	 * the fields in declaration order, and swapping two booleans at a call site would compile
	 * without error.
	 */
	public DbFmState(int fmState, boolean vatPayer, boolean safeMode, boolean exception48,
			boolean depositeOverhaul, boolean autoCut) {
		this.fmState = fmState;
		this.fmGPVatPayer = vatPayer;
		this.fmGPSafeMode = safeMode;
		this.fmException48 = exception48;
		this.fmGPDepositeOverhaul = depositeOverhaul;
		this.fmGPAutoCut = autoCut;
	}

	public int getFmState() {
		return fmState;
	}

	/**
	 * Accepts any int. Deciding which states are valid is left to the code that reads this value.
	 */
	public void setFmState(int fmState) {
		this.fmState = fmState;
	}

	public boolean isFmGPVatPayer() {
		return fmGPVatPayer;
	}

	public void setFmGPVatPayer(boolean fmGPVatPayer) {
		this.fmGPVatPayer = fmGPVatPayer;
	}

	public boolean isFmGPSafeMode() {
		return fmGPSafeMode;
	}

	public void setFmGPSafeMode(boolean fmGPSafeMode) {
		this.fmGPSafeMode = fmGPSafeMode;
	}

	public boolean isFmException48() {
		return fmException48;
	}

	public void setFmException48(boolean fmException48) {
		this.fmException48 = fmException48;
	}

	public boolean isFmGPDepositeOverhaul() {
		return fmGPDepositeOverhaul;
	}

	public void setFmGPDepositeOverhaul(boolean fmGPDepositeOverhaul) {
		this.fmGPDepositeOverhaul = fmGPDepositeOverhaul;
	}

	/**
	 * Unlike the other flags, this getter is named get rather than is, so callers have to use
	 * getFmGPAutoCut.
	 */
	public boolean getFmGPAutoCut() {
		return fmGPAutoCut;
	}

	public void setFmGPAutoCut(boolean fmGPAutoCut) {
		this.fmGPAutoCut = fmGPAutoCut;
	}
}
