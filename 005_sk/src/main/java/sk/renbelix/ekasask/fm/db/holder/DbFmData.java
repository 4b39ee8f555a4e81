/*
 * Plain mutable holder. Every field has an unchecked getter and setter, and five counters also
 * have increment methods. Numeric fields start at 0, BigDecimal amounts at BigDecimal.ZERO and
 * header at an empty array. All other object fields start at null. Nothing here is validated or
 * synchronized, so a setter given null, a negative number or an out-of-range value stores it as
 * is, and readers get it back unchanged.
 */
package sk.renbelix.ekasask.fm.db.holder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;

/**
 * In-memory copy of the fiscal memory's data row (FM_DATA) and of its global counters (FM_GLOBALS),
 * filled by FiscalDataStorage.loadData. Amounts start at zero, so a missing globals row reads as zero.
 */
public class DbFmData {

	/**
	 * Starts at 0 and changes only through setActualRow.
	 */
	private int actualRow = 0;
	private String password;
	private int printerType = 0;
	private int printerBaud = 0;
	private String additionalHeader;
	private String additionalFooter;
	/**
	 * Starts as an empty array rather than null, so code that loops over getHeader needs no null
	 * check unless setHeader(null) was called.
	 */
	private String[] header = new String[0];
	/**
	 * This and the other BigDecimal amounts start at zero. A setter given null replaces that zero,
	 * and the getter then returns null.
	 */
	private BigDecimal gt = BigDecimal.ZERO;
	private int reportNumber = 0;
	/**
	 * Counters start at 0. They only grow through the inc methods, and lowering or resetting them
	 * goes through the setters.
	 */
	private int receiptNumber = 0;
	private String preline;
	private String postline;
	private String receiptNumberSFS;
	private String uid;
	private String okp;
	private BigDecimal receiptTotal = BigDecimal.ZERO;
	/**
	 * Error codes are long and start at 0 until a setter stores a code.
	 */
	private long lastPPEKKError = 0;
	private long lastDbError = 0;
	private long lastSFSError = 0;
	private int charCount = 0;
	/**
	 * Barcode text settings are null until set. The barcode sizes start at 0.
	 */
	private BARCODE_TEXT_POSITION textPos;
	private BARCODE_FONT_SIZE textFont;
	private int barcodeH = 0;
	private int barcodeW = 0;
	/**
	 * Dates and the receipt UUID are null until set, so readers must allow for null before the
	 * first shift, report or receipt.
	 */
	private Date lastShiftDate;
	private Date lastReportDate;
	private UUID lastReceiptUUID;
	private String qr;
	private String pkp;
	private String transactionID;
	private String emailDirectory;
	private String journalZFlag;
	/**
	 * These int settings start at 0, so 0 is what a reader sees when no value was stored.
	 */
	private int displayType = 0;
	private String licence;
	private String superFooter;
	private BigDecimal invoiceTurnover = BigDecimal.ZERO;
	private int invoiceCounter = 0;
	private int depositeWithdrawCount = 0;
	private BigDecimal invalidReceiptTotal = BigDecimal.ZERO;
	private int invalidReceiptCount = 0;
	private BigDecimal localInvoiceTurnover = BigDecimal.ZERO;
	private int model = 0;
	private int moduleWidth = 0;
	private int errorCorrectionLevel = 0;
	private int leftMargin = 0;
	private int viewMode = 0;

	public int getActualRow() {
		return actualRow;
	}

	public void setActualRow(int actualRow) {
		this.actualRow = actualRow;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPrinterType() {
		return printerType;
	}

	public void setPrinterType(int printerType) {
		this.printerType = printerType;
	}

	public int getPrinterBaud() {
		return printerBaud;
	}

	public void setPrinterBaud(int printerBaud) {
		this.printerBaud = printerBaud;
	}

	public String getAdditionalHeader() {
		return additionalHeader;
	}

	public void setAdditionalHeader(String additionalHeader) {
		this.additionalHeader = additionalHeader;
	}

	public String getAdditionalFooter() {
		return additionalFooter;
	}

	public void setAdditionalFooter(String additionalFooter) {
		this.additionalFooter = additionalFooter;
	}

	/**
	 * Returns the stored array itself, not a copy, so writing into it changes this holder's
	 * header.
	 */
	public String[] getHeader() {
		return header;
	}

	/**
	 * Keeps the caller's array by reference, and later changes to it by the caller show up here.
	 */
	public void setHeader(String[] header) {
		this.header = header;
	}

	/**
	 * BigDecimal is immutable, so handing out the reference does not let a caller change the
	 * stored total. Only setGT replaces it.
	 */
	public BigDecimal getGT() {
		return gt;
	}

	public void setGT(BigDecimal gt) {
		this.gt = gt;
	}

	public int getReportNumber() {
		return reportNumber;
	}

	public void setReportNumber(int reportNumber) {
		this.reportNumber = reportNumber;
	}

	public int getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(int receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public String getPreline() {
		return preline;
	}

	public void setPreline(String preline) {
		this.preline = preline;
	}

	public String getPostline() {
		return postline;
	}

	public void setPostline(String postline) {
		this.postline = postline;
	}

	public String getReceiptNumberSFS() {
		return receiptNumberSFS;
	}

	public void setReceiptNumberSFS(String receiptNumberSFS) {
		this.receiptNumberSFS = receiptNumberSFS;
	}

	public String getUID() {
		return uid;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	public String getOKP() {
		return okp;
	}

	public void setOKP(String okp) {
		this.okp = okp;
	}

	public BigDecimal getReceiptTotal() {
		return receiptTotal;
	}

	public void setReceiptTotal(BigDecimal receiptTotal) {
		this.receiptTotal = receiptTotal;
	}

	public long getLastPPEKKError() {
		return lastPPEKKError;
	}

	public void setLastPPEKKError(long lastPPEKKError) {
		this.lastPPEKKError = lastPPEKKError;
	}

	public long getLastDbError() {
		return lastDbError;
	}

	public void setLastDbError(long lastDbError) {
		this.lastDbError = lastDbError;
	}

	public long getLastSFSError() {
		return lastSFSError;
	}

	public void setLastSFSError(long lastSFSError) {
		this.lastSFSError = lastSFSError;
	}

	public int getCharCount() {
		return charCount;
	}

	public void setCharCount(int charCount) {
		this.charCount = charCount;
	}

	public BARCODE_TEXT_POSITION getTextPos() {
		return textPos;
	}

	public void setTextPos(BARCODE_TEXT_POSITION textPos) {
		this.textPos = textPos;
	}

	public BARCODE_FONT_SIZE getTextFont() {
		return textFont;
	}

	public void setTextFont(BARCODE_FONT_SIZE textFont) {
		this.textFont = textFont;
	}

	public int getBarcodeH() {
		return barcodeH;
	}

	public void setBarcodeH(int barcodeH) {
		this.barcodeH = barcodeH;
	}

	public int getBarcodeW() {
		return barcodeW;
	}

	public void setBarcodeW(int barcodeW) {
		this.barcodeW = barcodeW;
	}

	/**
	 * Returns the stored Date object itself. Date is mutable, so a caller's setTime changes the
	 * value held here. The same holds for getLastReportDate.
	 */
	public Date getLastShiftDate() {
		return lastShiftDate;
	}

	public void setLastShiftDate(Date lastShiftDate) {
		this.lastShiftDate = lastShiftDate;
	}

	public Date getLastReportDate() {
		return lastReportDate;
	}

	public void setLastReportDate(Date lastReportDate) {
		this.lastReportDate = lastReportDate;
	}

	/**
	 * UUID is immutable, so the returned reference cannot alter the stored value.
	 */
	public UUID getLastReceiptUUID() {
		return lastReceiptUUID;
	}

	public void setLastReceiptUUID(UUID lastReceiptUUID) {
		this.lastReceiptUUID = lastReceiptUUID;
	}

	public String getQR() {
		return qr;
	}

	public void setQR(String qr) {
		this.qr = qr;
	}

	public String getPKP() {
		return pkp;
	}

	public void setPKP(String pkp) {
		this.pkp = pkp;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public String getEmailDirectory() {
		return emailDirectory;
	}

	public void setEmailDirectory(String emailDirectory) {
		this.emailDirectory = emailDirectory;
	}

	public String getJournalZFlag() {
		return journalZFlag;
	}

	public void setJournalZFlag(String journalZFlag) {
		this.journalZFlag = journalZFlag;
	}

	public int getDisplayType() {
		return displayType;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	public String getLicence() {
		return licence;
	}

	public void setLicence(String licence) {
		this.licence = licence;
	}

	public String getSuperFooter() {
		return superFooter;
	}

	public void setSuperFooter(String superFooter) {
		this.superFooter = superFooter;
	}

	public BigDecimal getInvoiceTurnover() {
		return invoiceTurnover;
	}

	public void setInvoiceTurnover(BigDecimal invoiceTurnover) {
		this.invoiceTurnover = invoiceTurnover;
	}

	public int getInvoiceCounter() {
		return invoiceCounter;
	}

	public void setInvoiceCounter(int invoiceCounter) {
		this.invoiceCounter = invoiceCounter;
	}

	public int getDepositeWithdrawCount() {
		return depositeWithdrawCount;
	}

	public void setDepositeWithdrawCount(int depositeWithdrawCount) {
		this.depositeWithdrawCount = depositeWithdrawCount;
	}

	public BigDecimal getInvalidReceiptTotal() {
		return invalidReceiptTotal;
	}

	public void setInvalidReceiptTotal(BigDecimal invalidReceiptTotal) {
		this.invalidReceiptTotal = invalidReceiptTotal;
	}

	public int getInvalidReceiptCount() {
		return invalidReceiptCount;
	}

	public void setInvalidReceiptCount(int invalidReceiptCount) {
		this.invalidReceiptCount = invalidReceiptCount;
	}

	public BigDecimal getLocalInvoiceTurnover() {
		return localInvoiceTurnover;
	}

	public void setLocalInvoiceTurnover(BigDecimal localInvoiceTurnover) {
		this.localInvoiceTurnover = localInvoiceTurnover;
	}

	public int getModel() {
		return model;
	}

	public void setModel(int model) {
		this.model = model;
	}

	public int getModuleWidth() {
		return moduleWidth;
	}

	public void setModuleWidth(int moduleWidth) {
		this.moduleWidth = moduleWidth;
	}

	public int getErrorCorrectionLevel() {
		return errorCorrectionLevel;
	}

	public void setErrorCorrectionLevel(int errorCorrectionLevel) {
		this.errorCorrectionLevel = errorCorrectionLevel;
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}

	public int getViewMode() {
		return viewMode;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	/**
	 * Plain int increment, for example 41 becomes 42. Past Integer.MAX_VALUE the value wraps to
	 * Integer.MIN_VALUE, as with every int counter here.
	 */
	public void incReceiptNumber() {
		receiptNumber++;
	}

	/**
	 * Adds one to the report number with the same int wrapping as incReceiptNumber.
	 */
	public void incReportNumber() {
		reportNumber++;
	}

	/**
	 * Adds one to the invoice counter. invoiceTurnover is not touched, so the caller updates the
	 * amount separately.
	 */
	public void incInvoiceCounter() {
		invoiceCounter++;
	}

	/**
	 * Adds one to the count only. invalidReceiptTotal has to be set separately through
	 * setInvalidReceiptTotal.
	 */
	public void incInvalidReceiptCount() {
		invalidReceiptCount++;
	}

	/**
	 * Adds one to the deposit and withdrawal count, with the same int wrapping as the other
	 * counters.
	 */
	public void incDepositeWithdrawCount() {
		depositeWithdrawCount++;
	}

}
