/*
 * Keeps one device's fiscal memory in memory and mirrors it to a FiscalDataStorage database:
 * settings, state flags, running counters, VAT and payment turnovers, discount and negative
 * counters, and the open receipt (paragon). Callers get instances from the synchronized static
 * install registry, which is keyed by device id; the constructor opens the storage and fills every
 * cached field through reloadData. Most setters first write a one-column ContentValues to the
 * fmData, fmStates or fmGlobals table and only then update the cached holder, so a failed SQL
 * write throws FmStoreToDbException and leaves the cache as it was. Values for the current receipt
 * build up in "local" counters. createJournal stores the journal entry, adds the receipt to the
 * grand total, moves the locals into the globals and closes the paragon. createJournalReport
 * stores a report entry and wipes all globals.
 */
package sk.renbelix.ekasask.fm;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.enumeration.AUTHENTICATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.CHDU_EXPIRATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_SPACE_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.LICENSE_ALERT_TYPE;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.data.DiscountTurnover;
import sk.renbelix.ekasask.fm.data.NegativeTurnover;
import sk.renbelix.ekasask.fm.data.ParagonModel;
import sk.renbelix.ekasask.fm.data.PaymentMethod;
import sk.renbelix.ekasask.fm.data.RecapData;
import sk.renbelix.ekasask.fm.data.ReceiptRound;
import sk.renbelix.ekasask.fm.data.Turnover;
import sk.renbelix.ekasask.fm.db.FiscalDataStorage;
import sk.renbelix.ekasask.fm.db.enums.DB;
import sk.renbelix.ekasask.fm.db.enums.RowPrefix;
import sk.renbelix.ekasask.fm.db.enums.Rows;
import sk.renbelix.ekasask.fm.db.enums.Tables;
import sk.renbelix.ekasask.fm.db.helpers.ContentValues;
import sk.renbelix.ekasask.fm.db.holder.DbFmData;
import sk.renbelix.ekasask.fm.db.holder.DbFmState;
import sk.renbelix.ekasask.fm.enums.ParagonType;
import sk.renbelix.ekasask.fm.enums.VariableCodes;
import sk.renbelix.ekasask.fm.interfaces.FiscalLocalize;
import sk.renbelix.ekasask.fm.util.SerializationUtility;

/**
 * The constructor is private, so instances come only from install, which gives one shared instance
 * per registered device id. Every caller for that device therefore sees the same cached counters
 * and the same open paragon.
 */
public class FmFiscalMemory {
	private static final Logger LOGGER = LoggerManager.getLogger(FmFiscalMemory.class.getName());
	/**
	 * Registry of live instances by device id. Only the static synchronized methods install,
	 * uninstall and uninstallAll touch it, and that lock is what guards this plain HashMap.
	 */
	private static final Map<Long, FmFiscalMemory> fmFiscalMemory = new HashMap<Long, FmFiscalMemory>();
	/**
	 * Opened in the constructor and closed only through close() from uninstall. All persistence,
	 * journal writes and journal exports go through this object.
	 */
	private FiscalDataStorage dbSource = null;
	/**
	 * Cached state flags written to the fmStates table: fm state, safe mode, deposit overhaul,
	 * 48-hour exception, VAT payer and auto cut.
	 */
	private DbFmState fmState;
	/**
	 * Cached settings and running counters written to the fmData and fmGlobals tables. Most public
	 * getters here simply read from it.
	 */
	private DbFmData fmData;
	/**
	 * Receipt currently open, or null when none is. createJournal and destroyJournal act only when
	 * it is non-null, then set it to null and persist that through saveDbParagon.
	 */
	private ParagonModel paragon;
	/**
	 * Lives only in memory and is never written to storage, so it is false on every new instance.
	 */
	private boolean documentSend = false;
	
	/**
	 * Per-receipt counters. createJournal adds them into the matching global counters and then
	 * resets them after each closed receipt.
	 */
	private DiscountTurnover dcsrLocalValueCounter;
	private DiscountTurnover dcsrLocalPercentageCounter;
	private NegativeTurnover negativeLocalCounter;
	
	/**
	 * Counters accumulated across receipts. resetAllGlobals replaces them with freshly built
	 * counters.
	 */
	private DiscountTurnover dcsrGlobalValueCounter;
	private DiscountTurnover dcsrGlobalPercentageCounter;
	private NegativeTurnover negativeGlobalCounter;
	
	/**
	 * Loaded by reloadData. It is reset only through resetReceiptRound, which delegates entirely
	 * to this object.
	 */
	private ReceiptRound receiptRound;
	/**
	 * VAT turnovers keyed by the letters A to H and X, filled by reloadData. getStringVats and
	 * getVat(VariableCodes) rely on exactly these keys.
	 */
	private Map<Character, Turnover> vats = new HashMap<Character, Turnover>();
	/**
	 * Payment methods keyed 1 to 8 and 16, filled by reloadData. getPaymentRecapitulation and
	 * getPaymentMethod(VariableCodes) rely on exactly these keys.
	 */
	private Map<Integer, PaymentMethod> paymentMethods = new HashMap<Integer, PaymentMethod>();
	
	/**
	 * The five alert fields change only through setAlerts and are never persisted, so they are
	 * null on every new instance.
	 */
	private AUTHENTICATION_ALERT_TYPE authAlert;
	private CHDU_SPACE_ALERT_TYPE chduSpaceAlert;
	private CHDU_EXPIRATION_ALERT_TYPE chduExpirationAlert;
	private LICENSE_ALERT_TYPE licenseExpirationAlert;
	private Date alertDate;

	/**
	 * The device id narrowed to int. The registry still uses the original long as its key.
	 */
	private int fmId;

	/**
	 * Replaces all five alert values together. A null argument just leaves that alert null in
	 * memory, because nothing is validated or stored.
	 */
	public void setAlerts(AUTHENTICATION_ALERT_TYPE authAlert,
			CHDU_SPACE_ALERT_TYPE chduSpaceAlert,
			CHDU_EXPIRATION_ALERT_TYPE chduExpirationAlert,
			LICENSE_ALERT_TYPE licenseExpirationAlert, Date alertDate) {
		this.authAlert = authAlert;
		this.chduSpaceAlert = chduSpaceAlert;
		this.chduExpirationAlert = chduExpirationAlert;
		this.licenseExpirationAlert = licenseExpirationAlert;
		this.alertDate = alertDate;
	}

	public AUTHENTICATION_ALERT_TYPE getAuthAlert() {
		return authAlert;
	}

	public LICENSE_ALERT_TYPE getLicenseExpirationAlert() {
		return licenseExpirationAlert;
	}

	public CHDU_SPACE_ALERT_TYPE getChduAlert() {
		return chduSpaceAlert;
	}

	public CHDU_EXPIRATION_ALERT_TYPE getExpirationAlert() {
		return chduExpirationAlert;
	}

	public Date getAlertDate() {
		return alertDate;
	}

	/**
	 * Rules used to recompute receipt totals in getReceiptTotalWithVat and getReceiptTotalNoVat.
	 * The field is fixed to SVKFiscal when the instance is created, and no setter exists.
	 */
	private FiscalLocalize flocal = new SVKFiscal();
	
	/**
	 * Opens the storage and loads all cached state. A FmStoreToDbException from reloadData is only
	 * logged, so install still registers and returns the instance. Any field that was not loaded
	 * then stays null, and the first getter that uses it throws NullPointerException.
	 */
	private FmFiscalMemory(long fmId) {
		// The long id is cast to int both for the field and for the storage. For example, an id of
		// 4294967297 becomes 1.
		this.fmId = (int) fmId;
		dbSource = new FiscalDataStorage((int) fmId);
		dbSource.open();
		try {
			reloadData();
		} catch (FmStoreToDbException e) {
			LOGGER.fatal("Database error", e);
		}
	}

	/**
	 * Return fm id ! warning (int) not long
	 * @return fm id
	 */
	public int getFmId() {
		return fmId;
	}
	
	/**
	 * Reset receipt round
	 * 
	 * @throws FmStoreToDbException 
	 */
	public void resetReceiptRound() throws FmStoreToDbException {
		// The reset is done entirely by the ReceiptRound object loaded in reloadData. If
		// reloadData never loaded it, this call fails on null.
		receiptRound.resetReportData();
	}
	
	/**
	 * Wipe all global and round data from memory
	 * 
	 * @throws FmStoreToDbException 
	 */
	public void resetAllGlobals() throws FmStoreToDbException {
		// Locals are reset with tilt false, so the current receipt's VAT and payment values are
		// dropped instead of being added into the globals that are cleared next.
		resetLocalPayments(false);
		resetLocalVats(false);
		resetGlobalsPayments();
		resetGlobalVats();
		// Each counter is swapped for a new one from its Builder. NegativeTurnover.Builder takes
		// (this, global). DiscountTurnover.Builder takes (this, global, percentage), matching
		// loadDiscountTurnover in reloadData. Each setter writes every column of the new counter
		// before it replaces the cached reference.
		setNegativeLocalCounter(new NegativeTurnover.Builder(this, false).build());
		setNegativeGlobalCounter(new NegativeTurnover.Builder(this, true).build());
		setDcsrLocalPercentageCounter(new DiscountTurnover.Builder(this, false, true).build());
		setDcsrGlobalPercentageCounter(new DiscountTurnover.Builder(this, true, true).build());
		setDcsrLocalValueCounter(new DiscountTurnover.Builder(this, false, false).build());
		setDcsrGlobalValueCounter(new DiscountTurnover.Builder(this, true, false).build());
		// The remaining counters are zeroed one saveData call at a time. An exception part way
		// through leaves the earlier resets already issued to storage, while the later ones are
		// not attempted.
		resetDepositeWithdrawCount();
		resetInvalidReceipt();
		resetInvoiceCounter();
		resetInvoiceTurnover();
		resetLocalInvoiceTurnover();
		resetReceiptRound();
		resetReceiptTotal();
	}
	
	/**
	 * return receipt round to print it in report
	 * 
	 * @return
 	 */
	public ReceiptRound getReceiptRound() {
		return receiptRound;
	}
	
	/**
	 * Check if document was sent
	 * @return true if document is send
	 */
	public boolean getDocumentSent() {
		return documentSend;
	}
	
	/**
	 * Set if document was sent
	 * 
	 * @param send
	 */
	public void setDocumentSend(boolean send) {
		// In-memory flag only. It is not saved, so it does not survive uninstall and a fresh
		// install.
		this.documentSend = send;
	}
	
	/**
	 * Get fiscal memory state
	 * 
	 * @return
 	 */
	public int getFmState() {
		return fmState.getFmState();
	}
	
	/**
	 * Set fiscal memory state
	 * 
	 * @param fmState
	 * @throws FmStoreToDbException 
 	 */
	public void setFmState(int fmState) throws FmStoreToDbException {
		// Write order shared by the setters below: build a one-column ContentValues, call saveData
		// for the table, then update the cached holder. Because the holder changes only after
		// saveData returns, an SQLException is wrapped in FmStoreToDbException and the cached
		// value stays unchanged.
		try {
			ContentValues values = new ContentValues();
			// Inside this class, createJournal and destroyJournal set 1 once a receipt is closed
			// or destroyed, and createJournalReport sets 0 after a report. Other values pass
			// through unchecked.
			values.put(Rows.fmState.row(), fmState);
			dbSource.saveData(Tables.fmStates.table(), values);
			this.fmState.setFmState(fmState);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}

	/**
	 * Get dome display type
	 * 
	 * @return
 	 */
	public int getDisplayType() {
		return fmData.getDisplayType();
	}
	
	/**
	 * Set dome display type
	 * 
	 * @param displayType
	 * @throws FmStoreToDbException 
 	 */
	public void setDisplayType(int displayType) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmDisplayType.row(), displayType);
			// Same pattern against the fmData table. Any int is accepted, and nothing here checks
			// it against known display types.
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setDisplayType(displayType);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}

	/**
	 * Get Safe Mode value activate/deactivate
	 * 
	 * @return
 	 */
	public boolean isSafeMode() {
		return fmState.isFmGPSafeMode();
	}

	/**
	 * Activate/deactivate safe mode
	 * 
	 * @param safeMode
	 * @throws FmStoreToDbException 
 	 */
	public void setSafeMode(boolean safeMode) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// The boolean is stored as 1 for true and 0 for false in the fmStates table.
			// setDepositeOverhaul and setVynimka48hodin use the same mapping.
			values.put(Rows.fmGPSafeMode.row(), safeMode ? 1 : 0);
			dbSource.saveData(Tables.fmStates.table(), values);
			this.fmState.setFmGPSafeMode(safeMode);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}

	/**
	 * Check if deposite overhaul is on 
	 * 
	 * @return
 	 */
	public boolean iisDepositeOverhaul() {
		// This flag is also read by resetGlobalsPayments, which passes it to every payment
		// method's global reset.
		return fmState.isFmGPDepositeOverhaul();
	}

	/**
	 * Set deposite overhaul 
	 * 
	 * @param depositeOverhaul
	 * @throws FmStoreToDbException 
 	 */
	public void setDepositeOverhaul(boolean depositeOverhaul) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmGPDepositeOverhaul.row(), depositeOverhaul ? 1 : 0);
			dbSource.saveData(Tables.fmStates.table(), values);
			this.fmState.setFmGPDepositeOverhaul(depositeOverhaul);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set default email directory
	 * 
	 * @param path
	 * @throws FmStoreToDbException 
	 */
	public void setEmailDirectory(String path) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// The path string is stored as given, with no check that the directory exists.
			values.put(Rows.fmEmailDirectory.row(), path);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setEmailDirectory(path);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}

	/**
	 * Set journal Z filter
	 * 
	 * @param date
	 * @throws FmStoreToDbException 
	 */
	public void setJournalZFlag(String date) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// The date text is stored as given, without parsing, so its format is whatever the
			// caller supplies.
			values.put(Rows.fmJournalZFlag.row(), date);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setJournalZFlag(date);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}

	/**
	 * Get journal Z filter
	 * 
	 * @return
	 */
	public String getJournalZFlag() {
		return fmData.getJournalZFlag();
	}
	
	/**
	 * Get default email directory
	 * 
	 * @return
 	*/
	public String getEmailDirectory() {
		return fmData.getEmailDirectory();
	}
	
	/**
	 * Get chars per row
	 * 
	 * @return
 	 */
	public int getCharCount() {
		// Characters per printed row, read from the cached fmData holder.
		return fmData.getCharCount();
	}
	
	/**
	 * Set chars per row
	 * 
	 * @param charCount
	 * @throws FmStoreToDbException 
 	 */
	public void setCharCount(int charCount) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmCharsPerRow.row(), charCount);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setCharCount(charCount);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get last database error
	 * 
	 * @return
 	 */
	public long getLastDbError() {
		return fmData.getLastDbError();
	}
	
	/**
	 * Set last database error
	 * 
	 * @param lastDbError
	 * @throws FmStoreToDbException 
 	 */
	public void setLastDbError(long lastDbError) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// The column receives the value narrowed to int, while the holder keeps the full long.
			// For example, 4294967297 is written as 1 but cached as 4294967297.
			values.put(Rows.fmLastDBError.row(), (int) lastDbError);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setLastDbError(lastDbError);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get last PPEKK error
	 * 
	 * @return
 	 */
	public long getLastPPEKKError() {
		return fmData.getLastPPEKKError();
	}
	
	/**
	 * Set last PPEKK error
	 * 
	 * @param lastPPEKKError
	 * @throws FmStoreToDbException 
 	 */
	public void setLastPPEKKError(long lastPPEKKError) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Same narrowing as setLastDbError: the column gets the int cast and the cache keeps
			// the long.
			values.put(Rows.fmLastPPEKKError.row(), (int) lastPPEKKError);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setLastPPEKKError(lastPPEKKError);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get last SFS error
	 * 
	 * @return
 	 */
	public long getLastSFSError() {
		return fmData.getLastSFSError();
	}
	
	/**
	 * Set last SFS error
	 * 
	 * @param lastSFSError
	 * @throws FmStoreToDbException 
 	 */
	public void setLastSFSError(long lastSFSError) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Same narrowing as setLastDbError: the column gets the int cast and the cache keeps
			// the long.
			values.put(Rows.fmLastSFSError.row(), (int) lastSFSError);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setLastSFSError(lastSFSError);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get last UID
	 * 
	 * @return
	 */
	public String getUID() {
		return fmData.getUID();
	}

	/**
	 * Get last OKP
	 * 
	 * @return
 	 */
	public String getOKP() {
		return fmData.getOKP();
	}
	
	/**
	 * Get last QR data
	 * 
	 * @return
 	 */
	public String getQR() {
		return fmData.getQR();
	}
	
	/**
	 * Get last PKP data
	 * 
	 * @return
 	 */
	public String getPKP() {
		return fmData.getPKP();
	}
	
	public String getTransactionId() {
		// Returns the cached value last stored by setTransactionId. isTransactionInUse instead
		// asks the storage directly.
		return fmData.getTransactionID();
	}
	
	/**
	 * Set last PKP data
	 * 
	 * @param pkp
	 * @throws FmStoreToDbException 
 	 */
	public void setPKP(String pkp) throws FmStoreToDbException { 
		try {
			ContentValues values = new ContentValues();
			// The PKP string is stored unchanged, and the holder receives the same reference.
			values.put(Rows.fmLastPKP.row(), pkp);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setPKP(pkp);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set last UID data
	 * 
	 * @param uID
	 * @throws FmStoreToDbException 
 	 */
	public void setUID(String uID) throws FmStoreToDbException { 
		try {
			ContentValues values = new ContentValues();
			// The UID string is stored unchanged, and the holder receives the same reference.
			values.put(Rows.fmLastUID.row(), uID);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setUID(uID);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set last OKP data
	 * 
	 * @param oKP
	 * @throws FmStoreToDbException 
 	 */
	public void setOKP(String oKP) throws FmStoreToDbException { 
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmLastOKP.row(), oKP);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setOKP(oKP);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set last QR data
	 * 
	 * @param qr
	 * @throws FmStoreToDbException 
 	 */
	public void setQR(String qr) throws FmStoreToDbException { 
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmLastQR.row(), qr);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setQR(qr);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set transaction ID 
	 * 
	 * @param transactionId
	 * @throws FmStoreToDbException
	 */
	public void setTransactionId(String transactionId) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Written under Rows.transactionId rather than an fm-prefixed row name, but still in
			// the fmData table.
			values.put(Rows.transactionId.row(), transactionId);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setTransactionID(transactionId);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get last receipt number
	 * 
	 * @return
 	 */
	public int getReceiptNumber() {
		return fmData.getReceiptNumber();
	}
	
	/**
	 * Overwrites the receipt number with any value, including lower ones. incReceiptNumer instead
	 * moves it forward by one.
	 */
	public void setReceiptNumer(int receiptNumber) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmReceiptNumber.row(), receiptNumber);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setReceiptNumber(receiptNumber);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public void incReceiptNumer() throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// The stored value is the cached number plus one, and the holder increments itself
			// only after the write succeeds. For example, from 41 the column becomes 42 and the
			// cache then becomes 42.
			values.put(Rows.fmReceiptNumber.row(), fmData.getReceiptNumber() + 1);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.incReceiptNumber();
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public int getReportNumber() {
		return fmData.getReportNumber();
	}
	
	/**
	 * Same pattern as incReceiptNumer: the column receives cached plus one, then the holder
	 * increments. No method in this class sets or resets the report number directly.
	 */
	public void incReportNumber() throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmReportNumber.row(), fmData.getReportNumber() + 1);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.incReportNumber();
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get last SFS receipt ID
	 * 
	 * @return
 	 */
	public String getReceiptNumberSFS() {
		return fmData.getReceiptNumberSFS();
	}

	/**
	 * Set last SFS receipt ID
	 * 
	 * @param receiptNumberSFS
	 * @throws FmStoreToDbException 
 	 */
	public void setSFSReceiptNumber(String receiptNumberSFS) throws FmStoreToDbException { 
		try {
			ContentValues values = new ContentValues();
			// Written to the fmLastReceiptId column. The getter reads it back through
			// getReceiptNumberSFS.
			values.put(Rows.fmLastReceiptId.row(), receiptNumberSFS);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setReceiptNumberSFS(receiptNumberSFS);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Check if 48h exception is set
	 * 
	 * @return
 	 */
	public boolean isVynimka48hodin() {
		return fmState.isFmException48();
	}
	
	/**
	 * Turn on/off 48h exception
	 * 
	 * @param exception48
	 * @throws FmStoreToDbException 
 	 */
	public void setVynimka48hodin(boolean exception48) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Stored as 1 or 0 in fmStates, then mirrored into the cached state flag.
			values.put(Rows.fmException48.row(), exception48 ? 1 : 0);
			dbSource.saveData(Tables.fmStates.table(), values);
			this.fmState.setFmException48(exception48);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get printer type
	 * 
	 * @return
 	 */
	public int getPrinterType() {
		return fmData.getPrinterType();
	}
	
	/**
	 * Get printer baud rate
	 * 
	 * @return
 	 */
	public int getPrinterBaud() {
		return fmData.getPrinterBaud();
	}
	
	/**
	 * Set printer type
	 * 
	 * @param printerType
	 * @throws FmStoreToDbException 
 	 */
	public void setPrinterType(int printerType) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Any int is accepted and stored. getPrinterType returns it unchanged.
			values.put(Rows.fmPrinterType.row(), printerType);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setPrinterType(printerType);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set printer baud rate
	 * 
	 * @param printerBaud
	 * @throws FmStoreToDbException 
 	 */
	public void setPrinterBaud(int printerBaud) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Baud rate is stored as given, with no range check.
			values.put(Rows.fmPrinterBaud.row(), printerBaud);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setPrinterBaud(printerBaud);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get operator password in MD5 hash format
	 * 
	 * @return
 	 */
	public String getPassword() {
		return fmData.getPassword();
	}
	
	/**
	 * Set operator password
	 * 
	 * @param password
	 * @throws FmStoreToDbException
 	 */
	public void setPassword(String password) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// The MD5-formatted string from Formatter goes both to the column and to the holder,
			// so getPassword returns that formatted value, not the argument. The format call is
			// made twice, once for each destination.
			values.put(Rows.fmPassword.row(), Formatter.get().getMD5Format(password));
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setPassword(Formatter.get().getMD5Format(password));
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get last report date
	 * 
	 * @return
 	 */
	public Date getLastReportDate() {
		return fmData.getLastReportDate();
	}
	
	/**
	 * Get last shift date
	 * 
	 * @return
 	 */
	public Date getLastShiftDate() {
		return fmData.getLastShiftDate();
	}
	
	/**
	 * Set last report date (yyyy-MM-dd)
	 * 
	 * @param lastReportDate
	 * @throws FmStoreToDbException 
 	 */
	public void setLastReportDate(Date lastReportDate) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Only the yyyy-MM-dd text goes to the column, while the holder keeps the full Date
			// including time of day. A local SimpleDateFormat is created per call because that
			// class is not thread-safe. A null date fails inside format before saveData, and that
			// exception is not wrapped.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			values.put(Rows.fmLastReportDate.row(), sdf.format(lastReportDate));
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setLastReportDate(lastReportDate);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set last shift date (yyyy-MM-dd)
	 * 
	 * @param lastShiftDate
	 * @throws FmStoreToDbException 
 	 */
	public void setLastShiftDate(Date lastShiftDate) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Same day-only formatting as setLastReportDate, with a new formatter per call.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			values.put(Rows.fmLastShiftDate.row(), sdf.format(lastShiftDate));
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setLastShiftDate(lastShiftDate);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}

	/**
	 * Get overal local discount total
	 * 
	 * @return
 	 */
	public BigDecimal getLocalDiscountTotal() {
		// Sums the value-based and percentage-based local counters. For example, 1.50 from value
		// discounts plus 0.75 from percentage discounts gives 2.25.
		return dcsrLocalValueCounter.getDiscountTotal()
				.add(dcsrLocalPercentageCounter.getDiscountTotal());
	}
	
	/**
	 * Get overal local discount count
	 * 
	 * @return
 	 */
	public int getLocalDiscountTotalCount() {
		// The counts of both local counters added together. getDiscountTotalCount is defined by
		// those counter objects.
		return dcsrLocalPercentageCounter.getDiscountTotalCount() 
				+ dcsrLocalValueCounter.getDiscountTotalCount();
	}
	
	/**
	 * Get overal global discount total
	 * 
	 * @return
 	 */
	public BigDecimal getGlobalDiscountTotal() {
		// Same sum as the local version, taken over the two global counters.
		return dcsrGlobalValueCounter.getDiscountTotal()
				.add(dcsrGlobalPercentageCounter.getDiscountTotal());
	}
	
	/**
	 * Get overal global discount count
	 * 
	 * @return
 	 */
	public int getGlobalDiscountTotalCount() {
		return dcsrGlobalPercentageCounter.getDiscountTotalCount() 
				+ dcsrGlobalValueCounter.getDiscountTotalCount();
	}
	
	/**
	 * Add invalid receipt value to counter
	 * 
	 * @param appendedValue
	 * @throws FmStoreToDbException 
 	 */
	public void appendInvalidReceipt(BigDecimal appendedValue) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// The new total is the cached total plus appendedValue, written as BigDecimal text.
			// For example, 12.30 plus 4.70 is stored as "17.00". The same addition is repeated for
			// the holder, so both places receive equal values.
			values.put(Rows.Total.fullPrefixRow(RowPrefix.invalidReceipt), fmData.getInvalidReceiptTotal().add(appendedValue).toString());
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.fmData.setInvalidReceiptTotal(fmData.getInvalidReceiptTotal().add(appendedValue));
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get total value of invalid receipts
	 * 
	 * @return
 	 */
	public BigDecimal getInvalidReceiptTotal() {
		return fmData.getInvalidReceiptTotal();
	}
	
	/**
	 * Reset value and count of invalid receipts
	 * 
	 * @throws FmStoreToDbException
 	 */
	public void resetInvalidReceipt() throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.invalidReceipt), 0);
			// The counter row gets 0 and the total row gets the text "0.00", while the cache gets
			// BigDecimal.ZERO. These compare equal with compareTo but not with equals, because
			// their scales differ.
			values.put(Rows.Total.fullPrefixRow(RowPrefix.invalidReceipt), "0.00");
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.fmData.setInvalidReceiptTotal(BigDecimal.ZERO);
			this.fmData.setInvalidReceiptCount(0);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Add one to invalid receipt count
	 * 
	 * @throws FmStoreToDbException 
 	 */
	public void incInvalidReceiptCount() throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Writes the cached count plus one, then increments the holder. createJournal calls
			// this for neplatny receipts.
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.invalidReceipt), fmData.getInvalidReceiptCount() + 1);
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.fmData.incInvalidReceiptCount();
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get count of invalid receipts
	 * 
	 * @return
 	 */
	public int getInvalidReceiptCount() {
		return fmData.getInvalidReceiptCount();
	}
	
	/**
	 * Reset count of deposit/withdraw receipts
	 * 
	 * @throws FmStoreToDbException 
 	 */
	public void resetDepositeWithdrawCount() throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// A single column counts deposits and withdrawals together; its row name is built from
			// both prefixes.
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.deposite, RowPrefix.withdraw), 0);
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.fmData.setDepositeWithdrawCount(0);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Add one to count of deposit/withdraw receipts
	 * 
	 * @throws FmStoreToDbException 
 	 */
	public void incDepositeWithdrawCount() throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Cached count plus one, as in the other increment methods. createJournal calls this
			// for vkladVyber receipts.
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.deposite, RowPrefix.withdraw), fmData.getDepositeWithdrawCount() + 1);
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.fmData.incDepositeWithdrawCount();
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get count of deposit/withdraw receipts
	 * 
	 * @return
 	 */
	public int getDespositeWithdrawCount() {
		return fmData.getDepositeWithdrawCount();
	}
	
	/**
	 * Get Local negative turnover
	 * 
	 * @return
 	 */
	public NegativeTurnover getNegativeLocalCounter() {
		// Returns the live object, not a copy, so changes made through it affect this instance
		// directly.
		return negativeLocalCounter;
	}
	
	/**
	 * Get Global negative turnover
	 * 
	 * @return
 	 */
	public NegativeTurnover getNegativeGlobalCounter() {
		return negativeGlobalCounter;
	}
	
	
	/**
	 * Set Local negative turnover
	 * 
	 * @param negativeLocalCounter
	 * @throws FmStoreToDbException 
 	 */
	public void setNegativeLocalCounter(NegativeTurnover negativeLocalCounter) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Writes five total/counter pairs with the local prefix: void, return, negative,
			// destroyed and round. Totals go in as BigDecimal text and counts as ints. The
			// argument must be non-null, and it becomes the cached counter itself.
			values.put(Rows.Total.fullPrefixRow(RowPrefix.itemVoid, RowPrefix.local), 
					negativeLocalCounter.getVoidValue().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemVoid, RowPrefix.local), 
					negativeLocalCounter.getVoidCount());
			
			values.put(Rows.Total.fullPrefixRow(RowPrefix.itemReturn, RowPrefix.local), 
					negativeLocalCounter.getReturnValue().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemReturn, RowPrefix.local), 
					negativeLocalCounter.getReturnCount());
			
			values.put(Rows.Total.fullPrefixRow(RowPrefix.itemNegative, RowPrefix.local), 
					negativeLocalCounter.getNegativeValue().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemNegative, RowPrefix.local), 
					negativeLocalCounter.getNegativeCount());
			
			values.put(Rows.Total.fullPrefixRow(RowPrefix.itemDestroy, RowPrefix.local), 
					negativeLocalCounter.getDestroyedValue().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemDestroy, RowPrefix.local), 
					negativeLocalCounter.getDestroyedCount());
			
			values.put(Rows.Total.fullPrefixRow(RowPrefix.round, RowPrefix.local), 
					negativeLocalCounter.getRoundValue().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.round, RowPrefix.local), 
					negativeLocalCounter.getReturnCount());
			
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.negativeLocalCounter = negativeLocalCounter;
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set Global negative turnover
	 * 
	 * @param negativeGlobalCounter
	 * @throws FmStoreToDbException 
 	 */
	public void setNegativeGlobalCounter(NegativeTurnover negativeGlobalCounter) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Same ten columns as setNegativeLocalCounter, with the global prefix.
			values.put(Rows.Total.fullPrefixRow(RowPrefix.itemVoid, RowPrefix.global), 
					negativeGlobalCounter.getVoidValue().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemVoid, RowPrefix.global), 
					negativeGlobalCounter.getVoidCount());
			
			values.put(Rows.Total.fullPrefixRow(RowPrefix.itemReturn, RowPrefix.global), 
					negativeGlobalCounter.getReturnValue().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemReturn, RowPrefix.global), 
					negativeGlobalCounter.getReturnCount());
			
			values.put(Rows.Total.fullPrefixRow(RowPrefix.itemNegative, RowPrefix.global), 
					negativeGlobalCounter.getNegativeValue().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemNegative, RowPrefix.global), 
					negativeGlobalCounter.getNegativeCount());
			
			values.put(Rows.Total.fullPrefixRow(RowPrefix.itemDestroy, RowPrefix.global), 
					negativeGlobalCounter.getDestroyedValue().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemDestroy, RowPrefix.global), 
					negativeGlobalCounter.getDestroyedCount());
			
			values.put(Rows.Total.fullPrefixRow(RowPrefix.round, RowPrefix.global), 
					negativeGlobalCounter.getRoundValue().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.round, RowPrefix.global), 
					negativeGlobalCounter.getReturnCount());
			
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.negativeGlobalCounter = negativeGlobalCounter;
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get Value discount local counter
	 * 
	 * @return
 	 */
	public DiscountTurnover getDcsrLocalValueCounter() {
		// Returns the live counter. Later changes made through it, such as reset() in
		// createJournal, bypass this setter's write.
		return dcsrLocalValueCounter;
	}

	/**
	 * Get Percentage discount local counter
	 * 
	 * @return
 	 */
	public DiscountTurnover getDcsrLocalPercentageCounter() {
		return dcsrLocalPercentageCounter;
	}
	
	/**
	 * Get Value discount global counter
	 * 
	 * @return
 	 */
	public DiscountTurnover getDcsrGlobalValueCounter() {
		return dcsrGlobalValueCounter;
	}

	/**
	 * Get Percentage discount global counter
	 * 
	 * @return
 	 */
	public DiscountTurnover getDcsrGlobalPercentageCounter() {
		return dcsrGlobalPercentageCounter;
	}
	
	/**
	 * Set value discount local counter
	 * 
	 * @param dcsrLocalValueCounter
	 * @throws FmStoreToDbException 
 	 */
	public void setDcsrLocalValueCounter(DiscountTurnover dcsrLocalValueCounter) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Writes eight columns under the discount-value-local prefix combination. These are
			// totals and counters for item discount, item surcharge, subtotal discount and
			// subtotal surcharge.
			values.put(Rows.Total.fullPrefixRow(RowPrefix.discount, RowPrefix.value, RowPrefix.local), 
					dcsrLocalValueCounter.getDiscountItem().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.discount, RowPrefix.value, RowPrefix.local), 
					dcsrLocalValueCounter.getDiscountItemCounter());
			values.put(Rows.Total.fullPrefixRow(RowPrefix.surcharge, RowPrefix.value, RowPrefix.local), 
					dcsrLocalValueCounter.getSurchargeItem().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.surcharge, RowPrefix.value, RowPrefix.local), 
					dcsrLocalValueCounter.getSurchargeItemCounter());
			values.put(Rows.Total.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.value, RowPrefix.local), 
					dcsrLocalValueCounter.getDiscountSubtotal().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.value, RowPrefix.local), 
					dcsrLocalValueCounter.getDiscountSubtotalCounter());
			values.put(Rows.Total.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.value, RowPrefix.local), 
					dcsrLocalValueCounter.getSurchargeSubtotal().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.value, RowPrefix.local), 
					dcsrLocalValueCounter.getSurchargeSubtotalCounter());
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.dcsrLocalValueCounter = dcsrLocalValueCounter;
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}

	/**
	 * Set percentage discount local counter
	 * 
	 * @param dcsrLocalPercentageCounter
	 * @throws FmStoreToDbException 
 	 */
	public void setDcsrLocalPercentageCounter(DiscountTurnover dcsrLocalPercentageCounter) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Same eight columns as the value variant, with the percent and local prefixes.
			values.put(Rows.Total.fullPrefixRow(RowPrefix.discount, RowPrefix.percent, RowPrefix.local), 
					dcsrLocalPercentageCounter.getDiscountItem().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.discount, RowPrefix.percent, RowPrefix.local), 
					dcsrLocalPercentageCounter.getDiscountItemCounter());
			values.put(Rows.Total.fullPrefixRow(RowPrefix.surcharge, RowPrefix.percent, RowPrefix.local), 
					dcsrLocalPercentageCounter.getSurchargeItem().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.surcharge, RowPrefix.percent, RowPrefix.local), 
					dcsrLocalPercentageCounter.getSurchargeItemCounter());
			values.put(Rows.Total.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.percent, RowPrefix.local), 
					dcsrLocalPercentageCounter.getDiscountSubtotal().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.percent, RowPrefix.local), 
					dcsrLocalPercentageCounter.getDiscountSubtotalCounter());
			values.put(Rows.Total.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.percent, RowPrefix.local), 
					dcsrLocalPercentageCounter.getSurchargeSubtotal().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.percent, RowPrefix.local), 
					dcsrLocalPercentageCounter.getSurchargeSubtotalCounter());
			
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.dcsrLocalPercentageCounter = dcsrLocalPercentageCounter;
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set value discount global counter
	 * 
	 * @param dcsrGlobalValueCounter
	 * @throws FmStoreToDbException 
 	 */
	public void setDcsrGlobalValueCounter(DiscountTurnover dcsrGlobalValueCounter) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Same eight columns, with the value and global prefixes.
			values.put(Rows.Total.fullPrefixRow(RowPrefix.discount, RowPrefix.value, RowPrefix.global), 
					dcsrGlobalValueCounter.getDiscountItem().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.discount, RowPrefix.value, RowPrefix.global), 
					dcsrGlobalValueCounter.getDiscountItemCounter());
			values.put(Rows.Total.fullPrefixRow(RowPrefix.surcharge, RowPrefix.value, RowPrefix.global), 
					dcsrGlobalValueCounter.getSurchargeItem().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.surcharge, RowPrefix.value, RowPrefix.global), 
					dcsrGlobalValueCounter.getSurchargeItemCounter());
			values.put(Rows.Total.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.value, RowPrefix.global), 
					dcsrGlobalValueCounter.getDiscountSubtotal().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.value, RowPrefix.global), 
					dcsrGlobalValueCounter.getDiscountSubtotalCounter());
			values.put(Rows.Total.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.value, RowPrefix.global), 
					dcsrGlobalValueCounter.getSurchargeSubtotal().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.value, RowPrefix.global), 
					dcsrGlobalValueCounter.getSurchargeSubtotalCounter());
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.dcsrGlobalValueCounter = dcsrGlobalValueCounter;
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}

	/**
	 * Set percentage discount global counter
	 * 
	 * @param dcsrGlobalPercentageCounter
	 * @throws FmStoreToDbException 
 	 */
	public void setDcsrGlobalPercentageCounter(DiscountTurnover dcsrGlobalPercentageCounter) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Same eight columns, with the percent and global prefixes.
			values.put(Rows.Total.fullPrefixRow(RowPrefix.discount, RowPrefix.percent, RowPrefix.global), 
					dcsrGlobalPercentageCounter.getDiscountItem().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.discount, RowPrefix.percent, RowPrefix.global), 
					dcsrGlobalPercentageCounter.getDiscountItemCounter());
			values.put(Rows.Total.fullPrefixRow(RowPrefix.surcharge, RowPrefix.percent, RowPrefix.global), 
					dcsrGlobalPercentageCounter.getSurchargeItem().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.surcharge, RowPrefix.percent, RowPrefix.global), 
					dcsrGlobalPercentageCounter.getSurchargeItemCounter());
			values.put(Rows.Total.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.percent, RowPrefix.global), 
					dcsrGlobalPercentageCounter.getDiscountSubtotal().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.subtotalDiscount, RowPrefix.percent, RowPrefix.global), 
					dcsrGlobalPercentageCounter.getDiscountSubtotalCounter());
			values.put(Rows.Total.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.percent, RowPrefix.global), 
					dcsrGlobalPercentageCounter.getSurchargeSubtotal().toString());
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.subtotalSurcharge, RowPrefix.percent, RowPrefix.global), 
					dcsrGlobalPercentageCounter.getSurchargeSubtotalCounter());
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.dcsrGlobalPercentageCounter = dcsrGlobalPercentageCounter;
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Append value to invoice turnover
	 * 
	 * @param value
	 * @throws FmStoreToDbException 
 	 */
	public void appendInvoiceTurnover(BigDecimal value) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Cached invoice turnover plus value, stored as text. For example, 300.00 plus 120.00
			// is stored as "420.00". createJournal uses this to move a faktura receipt's local
			// turnover into the global one.
			values.put(Rows.Total.fullPrefixRow(RowPrefix.invoice), fmData.getInvoiceTurnover().add(value).toString());
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.fmData.setInvoiceTurnover(fmData.getInvoiceTurnover().add(value));
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}

	/**
	 * Append value to local invoice turnover
	 * 
	 * @param value
	 * @throws FmStoreToDbException 
 	 */
	public void appendLocalInvoiceTurnover(BigDecimal value) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// The local (current receipt) invoice turnover grows by value. createJournal reads it,
			// records it in the recap, and clears it for faktura receipts.
			values.put(Rows.Total.fullPrefixRow(RowPrefix.invoice, RowPrefix.local), fmData.getLocalInvoiceTurnover().add(value).toString());
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.fmData.setLocalInvoiceTurnover(fmData.getLocalInvoiceTurnover().add(value));
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Reset invoice turnover
	 * 
	 * @throws FmStoreToDbException 
 	 */
	public void resetInvoiceTurnover() throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Stores "0.00" and caches BigDecimal.ZERO, so the two differ only in scale.
			values.put(Rows.Total.fullPrefixRow(RowPrefix.invoice), "0.00");
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.fmData.setInvoiceTurnover(BigDecimal.ZERO);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Reset local invoice turnover
	 * 
	 * @throws FmStoreToDbException 
 	 */
	public void resetLocalInvoiceTurnover() throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Stores "0.00" and caches BigDecimal.ZERO. It is called from resetAllGlobals, from
			// destroyJournal, and from the faktura branch of createJournal.
			values.put(Rows.Total.fullPrefixRow(RowPrefix.invoice, RowPrefix.local), "0.00");
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.fmData.setLocalInvoiceTurnover(BigDecimal.ZERO);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * get local invoice turnover
	 * 
	 * @return
 	 */
	public BigDecimal getLocalInvoiceTurnover() {
		return fmData.getLocalInvoiceTurnover();
	}
	
	/**
	 * Get invoice turnover
	 * 
	 * @return
 	 */
	public BigDecimal getInvoiceTurnover() {
		return fmData.getInvoiceTurnover();
	}
	
	/**
	 * Increment number invoice counter by one
	 * 
	 * @throws FmStoreToDbException 
 	 */
	public void incInvoiceCounter() throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Cached counter plus one, then the holder increments. It runs once per faktura
			// receipt in createJournal.
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.invoice), fmData.getInvoiceCounter()+1);
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.fmData.incInvoiceCounter();
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Reset invoice counter
	 * 
	 * @throws FmStoreToDbException 
 	 */
	public void resetInvoiceCounter() throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.Counter.fullPrefixRow(RowPrefix.invoice), 0);
			dbSource.saveData(Tables.fmGlobals.table(), values);
			this.fmData.setInvoiceCounter(0);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get invoice counter
	 * 
	 * @return
 	 */
	public int getinvoiceCounter() {
		return fmData.getInvoiceCounter();
	}
	
	
	/**
	 * get Grand total (GT)
	 * 
	 * @return
 	 */
	public BigDecimal getGT() {
		// Grand total from the cached holder. In this class it changes only through appendGT.
		return fmData.getGT();
	}
	
	/**
	 * Add value to grand total from current round
	 * 
	 * @param gT
	 * @throws FmStoreToDbException 
 	 */
	public void appendGT(BigDecimal gT) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// The grand total only grows by the given amount, which may be negative.
			// resetAllGlobals leaves it untouched, and no method here sets it outright. For
			// example, a GT of 1000.00 plus 25.50 is stored as "1025.50".
			values.put(Rows.fmGT.row(), fmData.getGT().add(gT).toString());
			dbSource.saveData(Tables.fmData.table(), values);
			fmData.setGT(fmData.getGT().add(gT));
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get get licence code
	 * 
	 * @return
 	 */
	public String getLicence() {
		return fmData.getLicence();
	}
	
	/**
	 * Save licence code
	 * 
	 * @param licenceCode
	 * @throws FmStoreToDbException 
 	 */
	public void setLicence(String licenceCode) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// The licence code is stored as given, with no validation here.
			values.put(Rows.fmLicence.row(), licenceCode);
			dbSource.saveData(Tables.fmData.table(), values);
			fmData.setLicence(licenceCode);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	
	
	/**
	 * Get customer additional header
	 * 
	 * @return
 	 */
	public String getAdditionalHeader() {
		return fmData.getAdditionalHeader();
	}
	
	/**
	 * Get customer additional footer
	 * 
	 * @return
 	 */
	public String getAdditionalFooter() {
		return fmData.getAdditionalFooter();
	}
	
	/**
	 * Get customer footer
	 * 
	 * @return
 	 */
	public String getSuperFooter() {
		return fmData.getSuperFooter();
	}
	
	/**
	 * Set additional header to data
	 * 
	 * @param additionalHeader
	 * @throws FmStoreToDbException 
 	 */
	public void setAdditionalHeader(String additionalHeader) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Header text is stored as given. setHeader handles the separate multi-line header.
			values.put(Rows.fmAdditionalHeader.row(), additionalHeader);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setAdditionalHeader(additionalHeader);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set additional footer to data
	 * 
	 * @param additionalFooter 
	 * @throws FmStoreToDbException 
 	 */
	public void setAdditionalFooter(String additionalFooter) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Footer text is stored as given in fmData.
			values.put(Rows.fmAdditionalFooter.row(), additionalFooter);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setAdditionalFooter(additionalFooter);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set super customer footer
	 * 
	 * @param superFooter
	 * @throws FmStoreToDbException 
 	 */
	public void setSuperFooter(String superFooter) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Footer text is stored as given in fmData.
			values.put(Rows.fmSuperFooter.row(), superFooter);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setSuperFooter(superFooter);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get Qr model
	 * 
	 * @return
	 */
	public int getModel() {
		return fmData.getModel();
	}

	/**
	 * Get Qr size
	 * 
	 * @return
	 */
	public int getModuleSize() {
		// Reads the width stored by setModuleWidth, even though the getter is named for size.
		return fmData.getModuleWidth();
	}
	
	/**
	 * Get Qr correction level
	 * 
	 * @return
	 */
	public int getErrorCorrectionLevel() {
		return fmData.getErrorCorrectionLevel();
	}

	/**
	 * Get Left margin
	 * 
	 * @return
	 */
	public int getLeftMargin() {
		return fmData.getLeftMargin();
	}

	/**
	 * Get view mode
	 * 
	 * @return
	 */
	public int getViewMode() {
		return fmData.getViewMode();
	}
	
	/**
	 * Set Qr model
	 * 
	 * @param model
	 * @throws FmStoreToDbException 
	 */
	public void setModel(int model) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// QR settings (model, module width, error correction level, left margin and view mode)
			// are stored as plain ints, with no range checks.
			values.put(Rows.fmQRModel.row(), model);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setModel(model);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set Qr module size
	 * 
	 * @param moduleWidth
	 * @throws FmStoreToDbException 
	 */
	public void setModuleWidth(int moduleWidth) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmQRModuleWidth.row(), moduleWidth);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setModuleWidth(moduleWidth);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set Qr error correction level
	 * 
	 * @param errorCorrectionLevel
	 * @throws FmStoreToDbException 
	 */
	public void setErrorCorrectionLevel(int errorCorrectionLevel) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmQRErrorCorrectionLevel.row(), errorCorrectionLevel);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setErrorCorrectionLevel(errorCorrectionLevel);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set Qr left margin
	 * 
	 * @param leftMargin
	 * @throws FmStoreToDbException 
	 */
	public void setLeftMargin(int leftMargin) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmQRLeftMargin.row(), leftMargin);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setLeftMargin(leftMargin);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set Qr view mode
	 * 
	 * @param viewMode
	 * @throws FmStoreToDbException 
	 */
	public void setViewMode(int viewMode) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmQRViewMode.row(), viewMode);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setViewMode(viewMode);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get Barcode text position
	 * 
	 * @return
	 */
	public BARCODE_TEXT_POSITION getTextPos() {
		return fmData.getTextPos();
	}
	
	/**
	 * Get Barcode text font
	 * 
	 * @return
	 */
	public BARCODE_FONT_SIZE getTextFont() {
		return fmData.getTextFont();
	}
	
	/**
	 * Get Barcode current height
	 * 
	 * @return
	 */
	public int getBarcodeH() {
		return fmData.getBarcodeH();
	}
	
	/**
	 * Get Barode current dynamic width
	 * 
	 * @return
	 */
	public int getBarcodeW() {
		return fmData.getBarcodeW();
	}
	
	
	
	/**
	 * Set Barcode text position
	 * 
	 * @param textPos
	 * @throws FmStoreToDbException 
	 */
	public void setTextPos(BARCODE_TEXT_POSITION textPos) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// The enum is stored as its name() text. A null argument throws NullPointerException
			// before saveData and is not wrapped.
			values.put(Rows.fmBarcodeTextPos.row(), textPos.name());
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setTextPos(textPos);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}

	/**
	 * Set Barcode text font size
	 * 
	 * @param textFont
	 * @throws FmStoreToDbException 
	 */
	public void setTextFont(BARCODE_FONT_SIZE textFont) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Also stored as the constant's name() text, with the same behaviour for a null
			// argument.
			values.put(Rows.fmBarcodeTextFont.row(), textFont.name());
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setTextFont(textFont);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set Barcode current height
	 * 
	 * @param barcodeH
	 * @throws FmStoreToDbException 
	 */
	public void setBarcodeH(int barcodeH) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Barcode height and width are stored as plain ints, with no range checks.
			values.put(Rows.fmBarcodeH.row(), barcodeH);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setBarcodeH(barcodeH);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Set Barcode current dynamic width
	 * 
	 * @param barcodeW
	 * @throws FmStoreToDbException 
	 */
	public void setBarcodeW(int barcodeW) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmBarcodeW.row(), barcodeW);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setBarcodeW(barcodeW);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get Pre line
	 * 
	 * @return
	 */
	public String getPreline() {
		return this.fmData.getPreline();
	}
	
	/**
	 * Set Pre line
	 * @param preline
	 * @throws FmStoreToDbException 
	 */
	public void setPreline(String preline) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Stored as given. Null is passed through to the column.
			values.put(Rows.fmPreline.row(), preline);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setPreline(preline);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}

	/**
	 * Get Post line
	 * 
	 * @return
	 */
	public String getPostline() {
		return this.fmData.getPostline();
	}
	
	/**
	 * Set Post line 
	 * 
	 * @param postline
	 * @throws FmStoreToDbException 
	 */
	public void setPostline(String postline) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Stored as given, in the same way as setPreline.
			values.put(Rows.fmPostline.row(), postline);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setPostline(postline);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get configured localization of receipt total calculation
	 * 
	 * @return
 	 */
	public FiscalLocalize getFiscalLocalization() {
		return flocal;
	}
	
	/**
	 * Get payment method by ID
	 * 
	 * @param ID
	 * @return
 	 */
	public PaymentMethod getPaymentMethod(int ID) {
		// Returns null for any id that reloadData did not load, meaning anything other than 1 to 8
		// and 16.
		return paymentMethods.get(ID);
	}
	
	/**
	 * Get all payment methods
	 * 
	 * @return
 	 */
	public Map<Integer, PaymentMethod> getPaymentMethods() {
		// Returns the live map, so callers that add or remove entries change this instance's
		// payment methods.
		return paymentMethods;
	}
	
	/**
	 * Check fm flag vat payer
	 * 
	 * @return
 	 */
	public boolean isVatPayer() {
		// Reads the cached VAT-payer flag from fmState.
		return fmState.isFmGPVatPayer();
	}

	/**
	 * Set vat payer tag to fm
	 * 
	 * @param vatPayer
	 * @throws FmStoreToDbException
 	 */
	public void setVatPayer(boolean vatPayer) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmGPVatPayer.row(), vatPayer ? 0 : 1);
			dbSource.saveData(Tables.fmStates.table(), values);
			this.fmState.setFmGPVatPayer(vatPayer);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get automatic cut option
	 * 
	 * @return
 	 */
	public boolean getAutoCut() {
		// Reads the cached auto-cut flag from fmState.
		return fmState.getFmGPAutoCut();
	}
	
	/**
	 * Set automatic cut option
	 * 
	 * @param autoCut
	 * @throws FmStoreToDbException 
 	 */
	public void setAutoCut(boolean autoCut) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmGPAutoCut.row(), autoCut ? 0 : 1);
			dbSource.saveData(Tables.fmStates.table(), values);
			this.fmState.setFmGPAutoCut(autoCut);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Method return true only if fm has the vat and the vat has a value
	 * 
	 * @param vat
	 * @return
 	 */
	public boolean validateVat(char vat) {
		try {
			// A letter that is not in the map makes vats.get return null, and getVat then throws
			// NullPointerException, which the catch turns into false. For example, 'Q' gives
			// false, while 'A' gives true only when its rate is set.
			if (vats.get(vat).getVat() != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Reset receipt total price
	 * 
	 * @throws FmStoreToDbException 
 	 */
	public void resetReceiptTotal() throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// The column gets "0.00" and the cache gets BigDecimal.ZERO. destroyJournal and
			// createJournal call this after they have used the total.
			values.put(Rows.fmReceiptTotal.row(), "0.00");
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setReceiptTotal(BigDecimal.ZERO);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get receipt total
	 * 
	 * @return
 	 */
	public BigDecimal getReceiptTotal() {
		return fmData.getReceiptTotal();
	}
	
	/**
	 * Calculate total with vat
	 * 
	 * @return
 	 */
	public BigDecimal getReceiptTotalWithVat() throws FmStoreToDbException {
		// Recomputes the total from the VAT turnovers instead of reading fmData's receipt total.
		// The paragon must be open, because its sale type picks the rule.
		BigDecimal total = BigDecimal.ZERO;
		Turnover turnover;
		for(Map.Entry<Character, Turnover> vat : vats.entrySet()) {
			// Letters whose local total is zero are skipped. compareTo is used so that both 0 and
			// 0.00 count as zero.
			if(vat.getValue().getLocalTotal().compareTo(BigDecimal.ZERO) != 0) {
				// A scratch Turnover under key 'Z' is built from the letter's rate and its local
				// total, VAT and base. The localization recomputes this copy, and the entry in
				// vats is not replaced.
				turnover = new Turnover.Builder(this, 'Z')
					.setVat(vat.getValue().getVat())
					.setLocals(vat.getValue().getLocalTotal(), vat.getValue().getLocalVat(), vat.getValue().getLocalBase())
					.build();
				
				// Every sale type other than velkoobchod, including faktura and neplatny, uses the
				// maloobchod rule.
				if (paragon.getSaleType() != ParagonType.velkoobchod) {
					getFiscalLocalization().getMaloobchod(turnover);
				} else {
					getFiscalLocalization().getVelkoobchod(turnover);					
				}
				
				// For example, if A has a local total of 10.00, C has 5.00 and all other letters
				// are zero, the result is the sum of the two recomputed totals. If every letter is
				// zero, BigDecimal.ZERO is returned.
				total = total.add(turnover.getLocalTotal());
			}
		}
		return total;
	}
	
	/**
	 * Calculate total without vat
	 * 
	 * @return
 	 */
	public BigDecimal getReceiptTotalNoVat() throws FmStoreToDbException {
		// Same loop as getReceiptTotalWithVat, but it sums each recomputed local base, which
		// createJournal uses as the grand-total amount for velkoobchod.
		BigDecimal noVat = BigDecimal.ZERO;
		Turnover turnover;
		for(Map.Entry<Character, Turnover> vat : vats.entrySet()) {
			if(vat.getValue().getLocalTotal().compareTo(BigDecimal.ZERO) != 0) {
				turnover = new Turnover.Builder(this, 'Z')
					.setVat(vat.getValue().getVat())
					.setLocals(vat.getValue().getLocalTotal(), vat.getValue().getLocalVat(), vat.getValue().getLocalBase())
					.build();
				
				if (paragon.getSaleType() != ParagonType.velkoobchod) {
					getFiscalLocalization().getMaloobchod(turnover);
				} else {
					getFiscalLocalization().getVelkoobchod(turnover);					
				}
				
				noVat = noVat.add(turnover.getLocalBase());
			}
		}
		return noVat;
	}
	
	/**
	 * Set receipt total price
	 * 
	 * @param receiptTotal
	 * @throws FmStoreToDbException 
 	 */
	public void setReceiptTotal(BigDecimal receiptTotal) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Stores receiptTotal as BigDecimal text. A null argument throws NullPointerException
			// before saveData and is not wrapped.
			values.put(Rows.fmReceiptTotal.row(), receiptTotal.toString());
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setReceiptTotal(receiptTotal);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Append value to receipt total price
	 * 
	 * @param receiptTotal
	 * @throws FmStoreToDbException 
 	 */
	public void appendReceiptTotal(BigDecimal receiptTotal) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// The new total is the cached total plus the argument. For example, 8.40 plus 1.60 is
			// stored as "10.00", and the same sum is cached.
			values.put(Rows.fmReceiptTotal.row(), fmData.getReceiptTotal().add(receiptTotal).toString());
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setReceiptTotal(fmData.getReceiptTotal().add(receiptTotal));
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Init nonexisted paragon model
	 * 
	 * @param paragon
 	 */
	public void initParagon(ParagonModel paragon) {
		// Sets only the in-memory paragon. saveDbParagon must be called to persist it; otherwise
		// reloadData replaces it with whatever storage holds.
		this.paragon = paragon;
	}
	
	/**
	 *  Save paragon model into database
	 * @throws FmStoreToDbException
 	 */
	public void saveDbParagon() throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// A null paragon is stored as SQL NULL; otherwise the model is serialized to a string
			// through SerializationUtility. The (String) cast selects the String overload of put
			// for the null literal.
			if (this.paragon == null) {
				values.put(Rows.fmParagon.row(), (String)null);
			} else {
				values.put(Rows.fmParagon.row(), SerializationUtility.toString(paragon)); 
			}
			dbSource.saveData(Tables.fmData.table(), values);
		} catch (IOException e) {
			throw new FmStoreToDbException(e);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get model
	 * 
	 * @return
 	 */
	public ParagonModel getParagon() {
		return paragon;
	}
	
	/**
	 * Get row number
	 * 
	 * @return
 	 */
	public int getActualRow() {
		return fmData.getActualRow();
	}
	
	/**
	 * Set row number
	 * 
	 * @param actualRow
	 * @throws FmStoreToDbException 
 	 */
	public void setActualRow(int actualRow) throws FmStoreToDbException {
		try {
			ContentValues values = new ContentValues();
			// Row position is stored as a plain int, and the cache is updated after the write.
			values.put(Rows.fmRow.row(), actualRow);
			dbSource.saveData(Tables.fmData.table(), values);
			this.fmData.setActualRow(actualRow);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Returns the registered instance for fmId, or constructs, registers and returns a new one.
	 * Construction runs inside the class lock, so concurrent calls for one id get the same
	 * instance. An instance whose load failed in the constructor is still registered.
	 */
	public static synchronized FmFiscalMemory install(long fmId) {
		if (fmFiscalMemory.containsKey(fmId)) {
			return fmFiscalMemory.get(fmId);
		}
		FmFiscalMemory fm = new FmFiscalMemory(fmId);
		fmFiscalMemory.put(fmId, fm);
		return fm;
	}
	
	public static synchronized void uninstall(long fmId) {
		// Ids that are not registered are ignored. A registered instance is removed from the map
		// before its storage is closed.
		if(fmFiscalMemory.containsKey(fmId)) {
			FmFiscalMemory fm = fmFiscalMemory.remove(fmId);
			fm.close();
		} 
	}
	
	public static synchronized void uninstall(FmFiscalMemory fm) {
		// iterate over a copy, entries are removed inside the loop
		for(long fmId : new ArrayList<Long>(fmFiscalMemory.keySet())) {
			// Entries are matched by reference, so every id that maps to this exact instance is
			// removed. The instance is closed afterwards even if it was not registered at all.
			if(fmFiscalMemory.get(fmId) == fm) {
				fmFiscalMemory.remove(fmId);
			}
		}
		fm.close();
	}

	/**
	 * Calls uninstall(long) for each registered id, closing every instance's storage and leaving
	 * the registry empty.
	 */
	public static synchronized void uninstallAll() {
		// iterate over a copy, uninstall removes entries from the map
		for(long fmId : new ArrayList<Long>(fmFiscalMemory.keySet())) {
			uninstall(fmId);
		}
	}
	
	/**
	 * giveback header, first 0-5 is header
	 * 
	 * @return
 	 */
	public String[] getHeader() {
		// Returns the holder's array itself. setHeader stores the caller's array in the holder, so
		// the same reference can be seen from both sides.
		return fmData.getHeader();
	}
	
	/**
	 * Get header variable
	 * 
	 * @param code
	 * @return
 	 */
	public String getHeader(VariableCodes code) {
		switch(code) {
			case V_F31 :
				return fmData.getHeader()[0];
			case V_F32 :
				return fmData.getHeader()[1];
			case V_F33 :
				return fmData.getHeader()[2];
			case V_F34 :
				return fmData.getHeader()[3];
			case V_F35 :
				return fmData.getHeader()[4];
			case V_F36 :
				return fmData.getHeader()[5];
			default :
				return fmData.getHeader()[0];
		}
	}
	
	/**
	 * Set header variables
	 * 
	 * @param header header lines
	 * @throws FmStoreToDbException 
 	 */
	public void setHeader(String[] header) throws FmStoreToDbException {
		// Every line is followed by a newline, including the last one. For example, {"Shop",
		// "Street 1"} is stored as "Shop\nStreet 1\n". A null element is appended as the text
		// "null".
		StringBuilder sb = new StringBuilder();
		for(String h : header) {
			sb.append(h);
			sb.append("\n");
		}
		try {
			ContentValues values = new ContentValues();
			values.put(Rows.fmHeader.row(), sb.toString());
			dbSource.saveData(Tables.fmData.table(), values);
			// The column holds the joined text, but the holder receives the original array.
			this.fmData.setHeader(header);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	/**
	 * Get vat by gsc name
	 * 
	 * @param vat
	 * @return
 	 */
	public Turnover getVat(char vat) {
		// Returns null for any letter other than A to H and X.
		return vats.get(vat);
	}
	
	/**
	 * Get Vat by variable code
	 * 
	 * @param code
	 * @return
 	 */
	public Turnover getVat(VariableCodes code) {
		// Each pair of codes maps to one letter: 122/132 to B through 128/138 to H, and 129/139 to
		// X. Every other code falls back to 'A'.
		switch(code) {
			case V_122:
			case V_132:
				return vats.get('B');
			case V_123:
			case V_133:
				return vats.get('C');
			case V_124:
			case V_134:
				return vats.get('D');
			case V_125:
			case V_135:
				return vats.get('E');
			case V_126:
			case V_136:
				return vats.get('F');
			case V_127:
			case V_137:
				return vats.get('G');
			case V_128:
			case V_138:
				return vats.get('H');
			case V_129:
			case V_139:
				return vats.get('X');
			default:
				return vats.get('A');
		}
	}
	
	/**
	 * Get Payment by variable code
	 * 
	 * @param code
	 * @return
 	 */
	public PaymentMethod getPaymentMethod(VariableCodes code) {
		// 1C1 to 1C8 and E71 to E78 map to methods 1 to 8. 1CG, E7G and every other code map to
		// method 16.
		switch(code) {
			case V_1C1:
			case V_E71:
				return paymentMethods.get(1);
			case V_1C2:
			case V_E72:
				return paymentMethods.get(2);
			case V_1C3:
			case V_E73:
				return paymentMethods.get(3);
			case V_1C4:
			case V_E74:
				return paymentMethods.get(4);
			case V_1C5:
			case V_E75:
				return paymentMethods.get(5);
			case V_1C6:
			case V_E76:
				return paymentMethods.get(6);
			case V_1C7:
			case V_E77:
				return paymentMethods.get(7);
			case V_1C8:
			case V_E78:
				return paymentMethods.get(8);
			case V_1CG:
			case V_E7G:
				return paymentMethods.get(16);
			default:
				return paymentMethods.get(16);
		}
	}
	
	/**
	 * Get string based vat
	 * 
	 * @return
 	 */
	public String getStringVats() {
		StringBuilder builder = new StringBuilder();
		// Builds one block per letter in the order A, B, C, D, E, X, F, G, H. Each block is "***
		// <letter> <rate> ***", a newline, the turnover's toString, and another newline. All nine
		// letters must be present in vats, or the call throws NullPointerException.
		builder.append("*** A ")
			.append(vats.get('A').getVat())
			.append(" ***")
			.append("\n")
			.append(vats.get('A').toString())
			.append("\n");
		
		builder.append("*** B ")
			.append(vats.get('B').getVat())
			.append(" ***")
			.append("\n")
			.append(vats.get('B').toString())
			.append("\n");
		
		builder.append("*** C ")
			.append(vats.get('C').getVat())
			.append(" ***")
			.append("\n")
			.append(vats.get('C').toString())
			.append("\n");
		
		builder.append("*** D ")
			.append(vats.get('D').getVat())
			.append(" ***")
			.append("\n")
			.append(vats.get('D').toString())
			.append("\n");
		
		builder.append("*** E ")
			.append(vats.get('E').getVat())
			.append(" ***")
			.append("\n")
			.append(vats.get('E').toString())
			.append("\n");
		
		builder.append("*** X ")
			.append(vats.get('X').getVat())
			.append(" ***")
			.append("\n")
			.append(vats.get('X').toString())
			.append("\n");
		
		builder.append("*** F ")
			.append(vats.get('F').getVat())
			.append(" ***")
			.append("\n")
			.append(vats.get('F').toString())
			.append("\n");
		
		builder.append("*** G ")
			.append(vats.get('G').getVat())
			.append(" ***")
			.append("\n")
			.append(vats.get('G').toString())
			.append("\n");
		
		builder.append("*** H ")
			.append(vats.get('H').getVat())
			.append(" ***")
			.append("\n")
			.append(vats.get('H').toString())
			.append("\n");
		
		return builder.toString();
	}
	
	/**
	 * Giveback vat map
	 * 
	 * @return
 	 */
	public Map<Character, Turnover> getVats() {
		return vats;
	}
	
	/**
	 * Resetuje lokalne hodnoty
	 * @param tilt true ak sa lokalne hodnoty maju pred resetom preniest do globalnych
	 * @throws FmStoreToDbException 
 	 */
	public void resetLocalVats(boolean tilt) throws FmStoreToDbException {
		// When tilt is true, each letter's locals are moved into its globals before being reset.
		// Reversing the two calls would carry zeros instead of the receipt's values.
		for(Map.Entry<Character, Turnover> vat : vats.entrySet()) {
			if(tilt) {
				vat.getValue().tiltLocalToGlobal();
			}
			vat.getValue().resetLocals();
		}
	}
	
	/**
	 * Resetuje globalne hodnoty
	 * 
	 * @throws FmStoreToDbException 
 	 */
	public void resetGlobalVats() throws FmStoreToDbException {
		for(Map.Entry<Character, Turnover> vat : vats.entrySet()) {
			vat.getValue().resetGlobals();
		}
	}
	
	/**
	 * Metoda resetuje lokalne hodnoty
	 * @param tilt true ak sa lokalne hodnoty maju pred resetom preniest do globalnych
	 * @throws FmStoreToDbException 
 	 */
	public void resetLocalPayments(boolean tilt) throws FmStoreToDbException {
		// Same tilt-then-reset order as resetLocalVats, applied to every loaded payment method.
		for(Map.Entry<Integer, PaymentMethod> payment : paymentMethods.entrySet()) {
			if(tilt) {
				payment.getValue().tiltLocalToGlobal();
			}
			payment.getValue().resetLocals();
		}
	}
	
	/**
	 * Metoda resetuje rucne globalne hodnoty
	 * @throws FmStoreToDbException 
 	 */
	public void resetGlobalsPayments() throws FmStoreToDbException {
		for(Map.Entry<Integer, PaymentMethod> payment : paymentMethods.entrySet()) {
			// The deposit-overhaul flag from fmState is passed to every method's global reset,
			// which decides what that flag changes.
			payment.getValue().resetGlobals(fmState.isFmGPDepositeOverhaul());
		}
	}

	/**
	 * Check if DB is running
	 * 
	 * @return
	 */
	public boolean isDbOk() {
		// A null dbSource gives false; otherwise the storage's own isDbOK answer is returned.
		if (dbSource == null) {
			return false;
		}
		return dbSource.isDbOK();
	}
	
	/**
	 * Exposes the live storage, so callers can run queries or transactions outside this class's
	 * caching.
	 */
	public FiscalDataStorage getDbSource() {
		return dbSource;
	}

	/**
	 * Called only from the uninstall methods, after the instance has left the registry, or even
	 * when it was never registered.
	 */
	private void close() {
		this.dbSource.close();
	}
	
	
	/**
	 * Does nothing when the storage reports that it is not OK, so every field keeps its previous
	 * value, which is null on a new instance.
	 */
	public void reloadData() throws FmStoreToDbException {
		if (dbSource.isDbOK() == true) {
			this.fmState = dbSource.loadFmState();
			// Loads methods 1 to 8 and then 16. The map is not cleared first, so only these ids
			// are overwritten, and any extra entry a caller added through getPaymentMethods stays.
			for (int id = 1; id < 9; id++) {
				paymentMethods.put(id, dbSource.getPaymentMethod(this, id));
			}
			paymentMethods.put(16, dbSource.getPaymentMethod(this, 16));
			// The open paragon is replaced by what storage returns, discarding any unsaved
			// in-memory paragon set through initParagon.
			this.paragon = dbSource.loadParagon();
			this.fmData = dbSource.loadData();
			this.receiptRound = dbSource.loadReceiptRound(this);
			this.dcsrLocalValueCounter = dbSource.loadDiscountTurnover(this, false, false);
			this.dcsrLocalPercentageCounter = dbSource.loadDiscountTurnover(this, false, true);
			this.negativeLocalCounter = dbSource.loadNegativeTurnover(this, false);
			this.dcsrGlobalValueCounter = dbSource.loadDiscountTurnover(this, true, false);
			this.dcsrGlobalPercentageCounter = dbSource.loadDiscountTurnover(this, true, true);
			this.negativeGlobalCounter = dbSource.loadNegativeTurnover(this, true);
			// The VAT map is cleared and refilled with exactly the nine letters A to H and X.
			vats.clear();
			vats.put('A', dbSource.loadVatTurnover(this, 'A'));
			vats.put('B', dbSource.loadVatTurnover(this, 'B'));
			vats.put('C', dbSource.loadVatTurnover(this, 'C'));
			vats.put('D', dbSource.loadVatTurnover(this, 'D'));
			vats.put('E', dbSource.loadVatTurnover(this, 'E'));
			vats.put('F', dbSource.loadVatTurnover(this, 'F'));
			vats.put('G', dbSource.loadVatTurnover(this, 'G'));
			vats.put('H', dbSource.loadVatTurnover(this, 'H'));
			vats.put('X', dbSource.loadVatTurnover(this, 'X'));
			// Prints a separator line with the current timestamp to standard output after every
			// successful load.
			System.out.println("===================================="+ new Date());
		}
	}

	public void beginTransaction() {
		// Starts a storage transaction. Writes made by the setters in between go through the same
		// dbSource.
		this.dbSource.beginTransaction();
	}
	
	public void setTransactionSuccesfull() {
		// Marks the current storage transaction as successful; endTransaction must still be called
		// to finish it.
		this.dbSource.succes();
	}
	
	public void endTransaction() {
		// endTransaction is forwarded only while the storage reports an active transaction, so a
		// second call or a call without a matching begin does nothing here.
		if (this.dbSource.isTransactionActive()) {
			this.dbSource.endTransaction();
		}
	}
	
	/**
	 * Drops the open receipt without journaling it. When no paragon is open, nothing changes, not
	 * even fm state.
	 */
	public void destroyJournal() throws FmStoreToDbException {
		if (paragon != null) {
			negativeLocalCounter.reset();
			// The receipt total is read here before resetReceiptTotal zeroes it. For example, a
			// receipt total of 8.40 raises the global destroyed value by 8.40.
			negativeGlobalCounter.appendDestroyedValue(fmData.getReceiptTotal());
			resetLocalInvoiceTurnover();
			resetReceiptTotal();
			// Locals are reset with tilt false, so the destroyed receipt's VAT and payment values
			// never reach the globals.
			resetLocalVats(false);
			resetLocalPayments(false);
			paragon = null;
			saveDbParagon();
			setFmState(1);
		}
	}
	
	public Date createJournalReport(FmFiscalMemory fm, Date createDate, byte[] binary, AbstractCommand command, ParagonType type) throws FmStoreToDbException {
		try {
			// Writes a report journal entry with round BigDecimal.ZERO and empty transaction id
			// and recap strings, using the given binary instead of a paragon. The entry is written
			// before any reset, so an SQLException leaves all counters intact.
			dbSource.createJournalEntry(fm, command, createDate, binary, type.getType(), BigDecimal.ZERO, "", "");
			resetAllGlobals();
			// Fm state 0 is set after the reset. The return value is simply the createDate that
			// was passed in.
			setFmState(0);
			return createDate;
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	private String getPaymentRecapitulation() {
		StringBuilder recap = new StringBuilder();
		// Produces ten semicolon-separated fields: local turnovers of methods 1 to 8 and 16, then
		// the local invoice turnover. For example,
		// "10.00;0.00;0.00;0.00;0.00;0.00;0.00;0.00;0.00;0.00". All nine payment ids must be
		// loaded, or this throws NullPointerException.
		recap.append(paymentMethods.get(1).getLocalTurnover()).append(";")
			 .append(paymentMethods.get(2).getLocalTurnover()).append(";")
			 .append(paymentMethods.get(3).getLocalTurnover()).append(";")
			 .append(paymentMethods.get(4).getLocalTurnover()).append(";")
			 .append(paymentMethods.get(5).getLocalTurnover()).append(";")
			 .append(paymentMethods.get(6).getLocalTurnover()).append(";")
			 .append(paymentMethods.get(7).getLocalTurnover()).append(";")
			 .append(paymentMethods.get(8).getLocalTurnover()).append(";")
			 .append(paymentMethods.get(16).getLocalTurnover()).append(";")
			 .append(getLocalInvoiceTurnover());
		return recap.toString();
	}
	
	/**
	 * Closes the open receipt into the journal; with no paragon, nothing happens. The `fm`
	 * argument is passed straight to the storage call, and `this` supplies every counter the
	 * receipt touches.
	 */
	public void createJournal(FmFiscalMemory fm, Date createDate, AbstractCommand ppekkCommand) throws FmStoreToDbException {
		try {
			if(paragon != null) {
				boolean tiltLocals = true;
				// The journal entry is written first, with the paragon's binary data, sale type,
				// round, transaction id and payment recap. The recap is taken before any reset, so
				// it still holds this receipt's local values. If this write throws, no counter
				// changes.
				dbSource.createJournalEntry(fm, ppekkCommand, createDate, paragon.getBinaryData(), 
						paragon.getSaleType().getType(), paragon.getRound(), paragon.getTransactionID(), getPaymentRecapitulation());
				switch(paragon.getSaleType()) {
					// Retail: the grand total grows by the VAT-inclusive total recomputed from the
					// VAT locals.
					case maloobchod:
						appendGT(getReceiptTotalWithVat());
						break;
					// Wholesale: the grand total grows by the base without VAT.
					case velkoobchod:
						appendGT(this.getReceiptTotalNoVat());
						break;
					// Deposit or withdrawal: the shared deposit/withdraw count goes up by one and
					// the grand total grows by the VAT-inclusive total.
					case vkladVyber:
						incDepositeWithdrawCount();
						appendGT(this.getReceiptTotalWithVat());
						break;
					// Invoice: the local invoice turnover is added to the global invoice turnover
					// and to the grand total, the invoice counter goes up, and the local value is
					// cleared. For example, 120.00 local gives +120.00 to both totals, +1 to the
					// counter, and 0.00 local afterwards.
					case faktura:
						this.appendInvoiceTurnover(getLocalInvoiceTurnover());
						appendGT(getLocalInvoiceTurnover());
						this.incInvoiceCounter();
						resetLocalInvoiceTurnover();
						break;
					case neplatny:
						// Invalid receipt: the VAT-inclusive total is added to the invalid total
						// and count instead of the grand total, and tilt is turned off so VAT and
						// payment locals are dropped rather than carried into the globals.
						tiltLocals = false;
						appendInvalidReceipt(getReceiptTotalWithVat());
						incInvalidReceiptCount();
						break;
					// Any other sale type changes no totals, but still goes through the common
					// cleanup below.
					default:
						break;
				}
				// The common cleanup for every sale type starts here, after the totals have been
				// computed from the locals.
				resetReceiptTotal();
				resetLocalVats(tiltLocals);
				resetLocalPayments(tiltLocals);
				// Discount and negative counters are always moved into the globals and reset, even
				// for neplatny receipts, because the tiltLocals flag applies only to VAT and
				// payment locals.
				this.dcsrGlobalValueCounter.tilt(dcsrLocalValueCounter);
				this.dcsrGlobalPercentageCounter.tilt(dcsrLocalPercentageCounter);
				this.dcsrLocalValueCounter.reset();
				this.dcsrLocalPercentageCounter.reset();
				this.negativeGlobalCounter.tilt(negativeLocalCounter);
				this.negativeLocalCounter.reset();
				// Clearing and saving the null paragon, then setting fm state 1, marks that no
				// receipt is open.
				paragon = null;
				saveDbParagon();
				setFmState(1);
			}
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public void confirmJournal(UUID uuid) throws FmStoreToDbException {
		try {
			// After the storage confirms the entry, its UUID is saved as the last receipt UUID.
			// getLastParagon exports the journal using that UUID.
			dbSource.confirmJournalEntry(uuid);
			ContentValues values = new ContentValues();
			values.put(Rows.fmLastReceiptUUID.row(), uuid.toString());
			dbSource.saveData(Tables.fmData.table(), values);
			fmData.setLastReceiptUUID(uuid);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public long saveJournal(UUID uuid, int status, Integer month, Integer year, Integer pcd, String uid, String transactionId) throws FmStoreToDbException {
		try {
			// Forwards to the storage; only SQLException is wrapped, and the storage decides the
			// meaning of the returned long.
			return dbSource.saveJournalEntry(uuid, status, month, year, pcd, uid, transactionId);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public long saveJournal(UUID uuid, int status, Integer month, Integer year, Integer pcd, String uid, String okp, String pkp, String qrCode, byte[] copyData, int receiptNumber, int reportNumber, String transactionId) throws FmStoreToDbException {
		try {
			// Full variant, which additionally passes OKP, PKP, QR code, copy data and receipt and
			// report numbers to the storage.
			return dbSource.saveJournalEntry(uuid, status, month, year, pcd, uid, okp, pkp, qrCode, copyData, receiptNumber, reportNumber, transactionId);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public byte[] getLastParagon(long deviceId) throws FmStoreToDbException {
		try {
			// With no confirmed receipt yet, an SQLException "No data" is raised and wrapped, so
			// callers see FmStoreToDbException rather than null.
			if(fmData.getLastReceiptUUID() == null) {
				throw new SQLException("No data");
			}
			// The export path is "journal/" plus the device id, and the file name is
			// "LastParagon". For example, device 7 uses "journal/7".
			return dbSource.exportJournal(DB.uuid, fmData.getLastReceiptUUID().toString(), "journal/"+deviceId, "LastParagon");
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} catch (IOException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public char getParagonType(UUID uuid) throws FmStoreToDbException {
		// Forwarded unchanged. Any FmStoreToDbException comes from the storage method itself.
		return dbSource.getParagonType(uuid);
	}

	public RecapData getIntervalNewRecapData(String dateFrom, String dateTo) throws FmStoreToDbException {
		try {
			// Queries this instance's storage for the date interval; the date strings are passed
			// through unparsed.
			return dbSource.exportNewIntervalData(dateFrom, dateTo);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public RecapData getIntervalNewRecapData(FiscalDataStorage dbSource, String dateFrom, String dateTo) throws FmStoreToDbException {
		try {
			// The parameter shadows the field, so this queries the given storage instead of this
			// instance's own.
			return dbSource.exportNewIntervalData(dateFrom, dateTo);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public BigDecimal[] getIntervalRecapData(String dateFrom, String dateTo) throws FmStoreToDbException {
		try {
			// Interval recap as a BigDecimal array, whose layout is defined by the storage export.
			return dbSource.exportIntervalData(dateFrom, dateTo);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public BigDecimal[] getIntervalRecapData(FiscalDataStorage dbSource, String dateFrom, String dateTo) throws FmStoreToDbException {
		try {
			// Same query against the given storage instead of the field.
			return dbSource.exportIntervalData(dateFrom, dateTo);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public byte[] getJournalParagon(DB type, String receiptId, String path, String fileName) throws FmStoreToDbException {
		try {
			// Exports one journal entry chosen by the DB key type and id. SQL and IO failures are
			// both wrapped.
			return dbSource.exportJournal(type, receiptId, path, fileName);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} catch (IOException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public byte[] getJournalParagon(FiscalDataStorage dbSource, DB type, String receiptId, String path, String fileName) throws FmStoreToDbException {
		try {
			// Same export against the given storage instead of the field.
			return dbSource.exportJournal(type, receiptId, path, fileName);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} catch (IOException e) {
			throw new FmStoreToDbException(e);
		}
	}

	public byte[] getJournal(ParagonType type, String dateFrom, String dateTo, String path, String fileName) throws FmStoreToDbException {
		try {
			// Exports the entries of one sale type between two date strings to the given path and
			// file name.
			return dbSource.exportJournal(type, dateFrom, dateTo, path, fileName);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} catch (IOException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public byte[] getJournal(FiscalDataStorage dbSource, ParagonType type, String dateFrom, String dateTo, String path, String fileName) throws FmStoreToDbException {
		try {
			// Same export against the given storage instead of the field.
			return dbSource.exportJournal(type, dateFrom, dateTo, path, fileName);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} catch (IOException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public String getJournalZ(String flagDate, String path, String fileName) throws FmStoreToDbException {
		try {
			// Exports Z entries relative to the flag date string. getJournalZFlag holds a stored
			// flag date that callers can pass here.
			return dbSource.exportJournalZ(flagDate, path, fileName);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} catch (IOException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public String getParagonIDs(int type, String whereParam) throws FmStoreToDbException {
		try {
			// Returns the storage's text listing of paragon ids for the type and where-parameter.
			return dbSource.exportParagonIDs(type, whereParam);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public String getParagonIDs2(int type, String whereParam) throws FmStoreToDbException {
		try {
			// Second variant of the id export. Its result format is defined by the storage.
			return dbSource.exportParagonIDs2(type, whereParam);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
	
	public boolean isTransactionInUse(String transactionId) throws FmStoreToDbException {
		try {
			// Asks the storage directly instead of using the cached transaction id from
			// setTransactionId.
			return dbSource.isTransactionInUse(transactionId);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}
}
