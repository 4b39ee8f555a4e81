/*
 * Represents one queued request to the CHDU and converts it to and from a keyed byte form.
 * toByteArray writes each field under a fixed key into an int_ built for "UTF8" through do__4 and
 * returns the bytes from do__6. The byte constructor runs parse, which loads the bytes with do__7
 * and reads each key back with do__8, or with if__3 for the binary paragon copy. Type, date,
 * request, retry counter and UUID are written every time, while the other fields are written only
 * when non-null. Two further constructors take every field directly or copy them from a new_
 * object.
 */
package sk.renbelix.ekasask.chdu;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import root.final_.new_;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.utils.Utility;
import sk.renbelix.ekasask.utils.int_;

public final class ChduRequest {
	
	/**
	 * Key names of the serialized form; toByteArray and parse must use the same key for each
	 * field, or bytes written under the old key can no longer be read back into that field.
	 */
	private static final String REQUEST_TYPE = "RequestType";
	private static final String CREATE_DATE = "CreateDate";
	private static final String RECEIPT_NUMBER = "ReceiptNumber";
	private static final String REQUEST = "Request";
	private static final String QR_CODE = "QrCode";
	private static final String PARAGON_COPY = "ParagonCopy";
	private static final String UNSEND_REPORT = "UnsendReport";
	private static final String RETRY_COUNTER = "RetryCounter";
	private static final String RETRY_TRANSACTION_ID = "RetryTransactionId";
	private static final String ORIGIN_TRANSACTION_ID = "OriginTransactionId";
	private static final String UUID_KEY = "UUID";

	/**
	 * Definuje typy poziadaviek
	 * 
	 */
	public enum RequestType {
		/**
		 * toByteArray stores name() (RECEIPT or LOCATION), not this one-letter code, and parse
		 * matches on those names, so renaming a constant changes the stored form.
		 */
		RECEIPT('R'), LOCATION('L');

		public char code;
		private RequestType(char code){
			this.code = code;
		}

		public final char getCode(){
			return code;
		}
	}

	public RequestType requestType;
	Date createDate;
	String receiptNumber;
	public String request;
	private String qrCode;
	public byte[] paragonCopy;
	public String unsendReport;
	String retryTransactionId;
	String originTransactionId;
	public int retryCounter;
	public UUID uuid;

	/**
	 * Stores every argument as given, without checks, including the paragonCopy array by
	 * reference, so later changes to the caller's array show up in this request. toByteArray later
	 * needs createDate and uuid to be non-null.
	 */
	public ChduRequest(final RequestType requestType, final Date createDate, final String receiptNumber, final String request,
			final String qrCode, final byte[] paragonCopy, final String unsendReport, final String retryTransactionId,
			final String originTransactionId, final UUID uuid, final int retryCounter){
		this.requestType = requestType;
		this.createDate = createDate;
		this.receiptNumber = receiptNumber;
		this.request = request;
		this.qrCode = qrCode;
		this.paragonCopy = paragonCopy;
		this.unsendReport = unsendReport;
		this.retryTransactionId = retryTransactionId;
		this.originTransactionId = originTransactionId;
		this.uuid = uuid;
		this.retryCounter = retryCounter;
	}

	/**
	 * Fills every field from bytes in the toByteArray layout; throws EKasaException for an unknown
	 * RequestType and ParseException for a CreateDate that does not match the pattern.
	 */
	public ChduRequest(byte[] data) throws UnsupportedEncodingException, ParseException, EKasaException{
		this.parse(data);
	}

	/* SPECIALNY KONSTRUKTOR PRE CHDURequest */
	public ChduRequest(final new_ transactionStatus){
		// Copies the eleven fields of the given new_ one-to-one, with no checks and no copying of
		// the byte array.
		this.requestType = transactionStatus.if__3;
		this.createDate = transactionStatus.long__2;
		this.receiptNumber = transactionStatus.this_;
		this.request = transactionStatus.void_;
		this.qrCode = transactionStatus.char__2;
		this.paragonCopy = transactionStatus.else__2;
		this.unsendReport = transactionStatus.goto__2;
		this.retryTransactionId = transactionStatus.try__2;
		this.originTransactionId = transactionStatus.case__2;
		this.uuid = transactionStatus.for__3;
		this.retryCounter = transactionStatus.break_;
	}

	public final String getRequest(){
		return this.request;
	}

	private void setRequest(final String request){
		this.request = request;
	}

	public final Date getCreateDate(){
		return this.createDate;
	}

	private void setCreateDate(final Date createDate){
		this.createDate = createDate;
	}

	public final String getReceiptNumber(){
		return this.receiptNumber;
	}

	private void setReceiptNumber(final String receiptNumber){
		this.receiptNumber = receiptNumber;
	}

	private String getQrCode(){
		return qrCode;
	}

	private void setQrCode(final String qrCode){
		this.qrCode = qrCode;
	}

	public final byte[] getParagonCopy(){
		return this.paragonCopy;
	}

	private void setParagonCopy(final byte[] paragonCopy){
		this.paragonCopy = paragonCopy;
	}

	public final String getUnsendReport(){
		return this.unsendReport;
	}

	private void setUnsendReport(final String unsendReport){
		this.unsendReport = unsendReport;
	}

	public final String getRetryTransactionId(){
		return this.retryTransactionId;
	}

	private void setRetryTransactionId(final String retryTransactionId){
		this.retryTransactionId = retryTransactionId;
	}

	public final String getOriginTransactionId(){
		return this.originTransactionId;
	}

	private void setOriginTransactionId(final String originTransactionId){
		this.originTransactionId = originTransactionId;
	}

	public final UUID getUuid(){
		return this.uuid;
	}

	private void setUuid(final UUID uuid){
		this.uuid = uuid;
	}

	public final int getRetryCounter(){
		return this.retryCounter;
	}

	private void setRetryCounter(final int retryCounter){
		this.retryCounter = retryCounter;
	}

	public final RequestType getRequestType(){
		return this.requestType;
	}

	private void setRequestType(final RequestType requestType){
		this.requestType = requestType;
	}

	/**
	 * Metoda parsuje data ChduRequest do datoveho byte[] stream-u
	 * 
	 * @return byte[]
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public final byte[] toByteArray() throws UnsupportedEncodingException, IOException{
		int_ chduFile = new int_("UTF8");

		chduFile.do__4(ChduRequest.REQUEST_TYPE, requestType.name());

		// Fourteen digits from year down to seconds, in the JVM's default time zone; for example,
		// a time of 14:05:09 ends the value in 140509. parse uses the same pattern, so the two
		// must change together.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		chduFile.do__4(ChduRequest.CREATE_DATE, sdf.format(this.createDate));

		// A null optional field is left out of the output entirely rather than written as empty
		// text.
		if (receiptNumber != null) {
			chduFile.do__4(ChduRequest.RECEIPT_NUMBER, receiptNumber);
		}
		chduFile.do__4(ChduRequest.REQUEST, request);

		if (qrCode != null) {
			chduFile.do__4(ChduRequest.QR_CODE, qrCode);
		}
		if (paragonCopy != null) {
			// binarne data sa vkladaju priamo do mapy atributov
			chduFile.do__4.put(ChduRequest.PARAGON_COPY, paragonCopy);
		}
		if (unsendReport != null) {
			chduFile.do__4(ChduRequest.UNSEND_REPORT, unsendReport);
		}
		// The counter is always written as decimal text, for example 3 becomes "3", because parse
		// feeds it straight to Integer.parseInt with no fallback.
		chduFile.do__4(ChduRequest.RETRY_COUNTER, retryCounter + "");
		if (retryTransactionId != null) {
			chduFile.do__4(ChduRequest.RETRY_TRANSACTION_ID, retryTransactionId);
		}
		if (originTransactionId != null) {
			chduFile.do__4(ChduRequest.ORIGIN_TRANSACTION_ID, originTransactionId);
		}
		// uuid.toString() throws NullPointerException when uuid is null, so a request must carry a
		// UUID before it can be serialized.
		chduFile.do__4(ChduRequest.UUID_KEY, uuid.toString());
		return chduFile.do__6();
	}

	/**
	 * Metoda parsujuca data do instancie ChduRequest
	 * 
	 * @param data byte[]
	 * @throws UnsupportedEncodingException
	 * @throws ParseException
	 * @throws EKasaException
	 */
	private void parse(final byte[] data) throws UnsupportedEncodingException, ParseException, EKasaException{
		int_ chduFile = new int_("UTF8");
		chduFile.do__7(data);

		String requestType = chduFile.do__8(ChduRequest.REQUEST_TYPE);
	
		// Only the exact names LOCATION and RECEIPT are accepted; any other text stops parsing
		// with EKasaException(9L) before any other field is set.
		if (requestType.equals(RequestType.LOCATION.name())) {
			this.requestType = RequestType.LOCATION;
		} else if (requestType.equals(RequestType.RECEIPT.name())) {
			this.requestType = RequestType.RECEIPT;
		} else {
			throw new EKasaException(9L);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String temp = chduFile.do__8(ChduRequest.CREATE_DATE);
		// A null from do__8 leaves createDate null instead of reaching sdf.parse; text that does
		// not match the pattern raises ParseException.
		this.createDate = (null == temp ? null : sdf.parse(temp));

		this.receiptNumber = chduFile.do__8(ChduRequest.RECEIPT_NUMBER);
		this.request = chduFile.do__8(ChduRequest.REQUEST);
		this.qrCode = chduFile.do__8(ChduRequest.QR_CODE);
		// The paragon copy is read as raw bytes with if__3, matching the direct map insert in
		// toByteArray, not as text.
		this.paragonCopy = chduFile.if__3(ChduRequest.PARAGON_COPY);
		this.unsendReport = chduFile.do__8(ChduRequest.UNSEND_REPORT);
		// Integer.parseInt throws NumberFormatException for anything but a decimal int, and
		// UUID.fromString below throws IllegalArgumentException for a malformed UUID; neither is
		// caught here, so such bytes make the constructor fail.
		this.retryCounter = Integer.parseInt(chduFile.do__8(ChduRequest.RETRY_COUNTER));
		this.retryTransactionId = chduFile.do__8(ChduRequest.RETRY_TRANSACTION_ID);
		this.originTransactionId = chduFile.do__8(ChduRequest.ORIGIN_TRANSACTION_ID);
		this.uuid = UUID.fromString(chduFile.do__8(ChduRequest.UUID_KEY));
	}

	/**
	 * Metoda porovnavajuc Instanciu Triedy ChduRequest
	 * 
	 * @return boolean
	 */
	@Override
	public final boolean equals(final Object o){
		if (this == o) return true;
		if (null == o) return false;
		if (getClass() != o.getClass()) return false;

		ChduRequest obj = (ChduRequest) o;

		// Compares the paragon copy, type, date, receipt number, request, QR code, retry and
		// origin transaction ids and UUID through Utility.equals. retryCounter and unsendReport
		// take no part, so two requests that differ only in those fields are equal.
		if (!Utility.equals(this.paragonCopy, obj.paragonCopy)) return false;
		if (!Utility.equals(this.requestType, obj.requestType)) return false;
		if (!Utility.equals(this.createDate, obj.createDate)) return false;
		if (!Utility.equals(this.receiptNumber, obj.receiptNumber)) return false;
		if (!Utility.equals(this.request, obj.request)) return false;
		if (!Utility.equals(this.qrCode, obj.qrCode)) return false;
		if (!Utility.equals(this.retryTransactionId, obj.retryTransactionId)) return false;
		if (!Utility.equals(this.uuid, obj.uuid)) return false;
		if (!Utility.equals(this.requestType, obj.requestType)) return false;
		if (!Utility.equals(this.originTransactionId, obj.originTransactionId)) return false;

		return true;
	}
}
