package root.const_;

import java.util.Date;
import java.util.UUID;

import sk.renbelix.ekasask.chdu.ReceiptRequest;
import sk.renbelix.ekasask.utils.Utility;

/**
 * Status and result data of a single e-kasa request, with all fields public and therefore mutable
 * from outside despite the private setters.
 */
public final class ReceiptData {

	public String chduSn;
	public ReceiptRequest.RequestType requestType;
	public UUID messageUuid;
	public String transactionId;
	public int status;
	public String originTransactionId;
	public String retryTransactionId;
	public String nextTransactionId;
	public String qrCode;
	public byte[] paragonCopy;
	public String unsendReport;
	public Date creationDate;
	public String receiptNumber;
	public String request;
	public int counter;

	public ReceiptData(String chduSn, ReceiptRequest.RequestType requestType, String request, UUID messageUuid, String transactionId, int status, String originTransactionId, String retryTransactionId, String nextTransactionId, String qrCode, byte[] paragonCopy, String unsendReport, Date creationDate, String receiptNumber, int counter) {
		this.chduSn = chduSn;
		this.requestType = requestType;
		this.messageUuid = messageUuid;
		this.transactionId = transactionId;
		this.status = status;
		this.originTransactionId = originTransactionId;
		this.retryTransactionId = retryTransactionId;
		// nextTransactionId is always null after construction, and the constructor argument is
		// ignored; it can only be set afterwards through setNextTransactionId.
		this.nextTransactionId = null;
		this.qrCode = qrCode;
		this.paragonCopy = paragonCopy;
		this.unsendReport = unsendReport;
		this.creationDate = creationDate;
		this.receiptNumber = receiptNumber;
		this.request = request;
		this.counter = counter;
	}

	/**
	 * Získanie UUID správy
	 *
	 * @return UUID správy
	 */
	public final UUID getMessageUuid() {
		return this.messageUuid;
	}

	private void setMessageUuid(UUID temp_messageUuid) {
		this.messageUuid = temp_messageUuid;
	}


	/**
	 * Získanie identifikátora aktuálnej transakcie
	 *
	 * @return identifikátor aktuálnej transakcie
	 */
	public final String getTransactionId() {
		return this.transactionId;
	}

	private void setTransactionId(String temp_transactionId) {
		this.transactionId = temp_transactionId;
	}

	/**
	 * Získanie stavu transakcie
	 *
	 * @return stav transakcie
	 */
	public final int getStatus() {
		return this.status;
	}

	private void setStatus(int temp_status) {
		this.status = temp_status;
	}

	/**
	 * Získanie identifikátora vykonávanej transakcie
	 *
	 * @return identifikátor vykonávanej transakcie
	 */
	public final String getOriginTransactionId() {
		return this.originTransactionId;
	}

	private void setOriginTransactionId(String temp_originTransactionId) {
		this.originTransactionId = temp_originTransactionId;
	}

	/**
	 * Získanie identifikátora vykonávaného opakovania
	 *
	 * @return identifikátor vykonávaného opakovania
	 */
	public final String getRetryTransactionId() {
		return this.retryTransactionId;
	}

	private void setRetryTransactionId(String temp_retryTransactionId) {
		this.retryTransactionId = temp_retryTransactionId;
	}


	/**
	 * Získanie identifikátora nasledujúcej transakcie
	 *
	 * @return identifikátora nasledujúcej transakcie
	 */
	public final String getNextTransactionId() {
		return this.nextTransactionId;
	}

	/**
	 * The only public setter; it fills in the link to the following transaction after the object
	 * already exists.
	 */
	public final void setNextTransactionId(String nextTransactionId) {
		this.nextTransactionId = nextTransactionId;
	}

	/**
	 * Získanie QR kódu v string formáte
	 *
	 * @return QR kódu v string formáte
	 */
	public final String getQrCode() {
		return this.qrCode;
	}

	private void setQrCode(String temp_qrCode) {
		this.qrCode = temp_qrCode;
	}

	/**
	 * Získanie kópie paragonu v byte array formáte
	 *
	 * @return kópie paragonu v byte array formáte
	 */
	public final byte[] getParagonCopy() {
		// The array is returned as it is stored, so changes made by the caller are visible in this
		// object.
		return this.paragonCopy;
	}

	private void setParagonCopy(byte[] temp_paragonCopy) {
		this.paragonCopy = temp_paragonCopy;
	}

	/**
	 * Získanie správy o nezaslaní dokladu
	 *
	 * @return správa o nezaslaní dokladu
	 */
	public final String getUnsendReport() {
		return this.unsendReport;
	}

	private void setUnsendReport(String temp_unsendReport) {
		this.unsendReport = temp_unsendReport;
	}

	/**
	 * Získanie dátumu vystavenia dokladu
	 *
	 * @return dátumu vystavenia dokladu
	 */
	public final Date getCreationDate() {
		return this.creationDate;
	}

	private void setCreationDate(Date temp_creationDate) {
		this.creationDate = temp_creationDate;
	}

	/**
	 * Získanie čísla paragonu/dokladu
	 *
	 * @return číslo paragonu/dokladu
	 */
	public final String getReceiptNumber() {
		return this.receiptNumber;
	}

	private void setReceiptNumber(String temp_receiptNumber) {
		this.receiptNumber = temp_receiptNumber;
	}

	public final ReceiptRequest.RequestType getRequestType() {
		return this.requestType;
	}

	private void setRequestType(ReceiptRequest.RequestType temp_requestType) {
		this.requestType = temp_requestType;
	}

	/**
	 * Získanie ziadosti v tvare XML
	 *
	 * @return ziadosti v tvare XML
	 */
	public final String getRequest() {
		return this.request;
	}

	private void setRequest(String temp_request) {
		this.request = temp_request;
	}

	/**
	 * Získanie hodnoty počítadla
	 *
	 * @return hodnota počítadla
	 */
	public final int getCounter() {
		return this.counter;
	}

	private void setCounter(int temp_counter) {
		this.counter = temp_counter;
	}

	public final String getChduSn() {
		return this.chduSn;
	}

	private void setChduSn(String temp_chduSn) {
		this.chduSn = temp_chduSn;
	}

	/**
	 * Overenie identickosti datovej casti dvoch objektov
	 *
	 * @param obj doplnujuci objekt typu {@link ReceiptData}
	 * @return true alebo false na zaklade obsahu datovych clenov
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ReceiptData temp_receiptData = (ReceiptData) obj;
		// paragonCopy is compared through Utility.equals, so whether arrays are compared by
		// content or by reference depends on that helper.
		return Utility.equals(this.nextTransactionId, temp_receiptData.nextTransactionId) && Utility.equals(this.chduSn, temp_receiptData.chduSn) && Utility.equals(this.retryTransactionId, temp_receiptData.retryTransactionId) && Utility.equals(this.originTransactionId, temp_receiptData.originTransactionId) && Utility.equals(this.status, temp_receiptData.status) && Utility.equals(this.transactionId, temp_receiptData.transactionId) && Utility.equals(this.messageUuid, temp_receiptData.messageUuid) && Utility.equals(this.qrCode, temp_receiptData.qrCode) && Utility.equals(this.paragonCopy, temp_receiptData.paragonCopy) && Utility.equals(this.unsendReport, temp_receiptData.unsendReport) && Utility.equals(this.creationDate, temp_receiptData.creationDate) && Utility.equals(this.receiptNumber, temp_receiptData.receiptNumber) && Utility.equals(this.requestType, temp_receiptData.requestType) && Utility.equals(this.request, temp_receiptData.request) && Utility.equals(this.counter, temp_receiptData.counter);
	}

}
