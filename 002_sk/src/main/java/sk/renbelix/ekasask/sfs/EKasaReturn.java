/*
 * Holds the outcome of one send attempt: a status code, the okp and pkp values, the uid, the QR
 * content, the raw request and response text, any error message, the originating transaction id,
 * and the receipt number and month. The constructor normalises two values once: it removes line
 * breaks from pkp and reduces the XML creation date to a yyyyMM month. After that the object is
 * read-only through its getters. The static generQRCode overloads build QR content either from
 * five receipt fields joined by colons or directly from a uid.
 */
package sk.renbelix.ekasask.sfs;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import sk.renbelix.ekasask.utils.EKasaXML;

/**
 * Reply to sending ekasa via EKasaSFS
 */
public final class EKasaReturn {
	public static final int OK = 0;
	public static final int TIMEOUT = -999999;									// Eka doesn't give any answer
	public static final int UNKNOWN_RESPONSE_STATUS_ERROR = -999997;			// error during sending ekasa to server

	private int status;
	private String okp;
    private String pkp;																// signature
    private String uid;																// used in formation of QR code
    private String qrCode;															// QR code content
    private String request;
    private String response;
    private String errorMessage;
    private String originTransactionId;												// origin id, to know what raw transaction was send to server;
    private String receiptNumber;													// unique number on receipt
    private String receiptMonth;													// receipt month

	public EKasaReturn(int status, String okp, String pkp, String uid, String qrCode, String request, String response, String errorMessage, String originTransactionId, String receiptNumber, String xmlCreateDate) {
		this.status = status;
		this.okp = okp;
		if (pkp != null) pkp = pkp.replaceAll ("\n", "").replaceAll("\r", "");		// strip line breaks from the signature
		this.pkp = pkp;
		this.uid = uid;
		this.qrCode = qrCode;

		this.request = request;
		this.response = response;
		this.errorMessage = errorMessage;
	    this.originTransactionId = originTransactionId;

		// The creation date is parsed by EKasaXML.parseDate from its first 19 characters and
		// formatted again as year and month only. A parse failure leaves receiptMonth as an empty
		// string rather than null.
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMM");
		try {
			this.receiptMonth = sdf.format(EKasaXML.parseDate(xmlCreateDate));
		} catch (ParseException e) {
			this.receiptMonth = "";
		}
		this.receiptNumber = receiptNumber;
	}

	public int getStatus() { return status; }
	public String getOkp() { return okp; }
	public String getPkp() { return pkp; }
	public String getUid() { return uid; }
	public String getQRCode() { return qrCode; }
	public String getRequest() { return request; }
	public String getResponse() { return response;	}
	public String getErrorMessage() { return errorMessage; }
	public String getReceiptNumber () { return receiptNumber; }
	public String getReceiptMonth () { return receiptMonth; }

	public static String generQRCode (String okp, String dkp, String creationDate, String orderNumber, String amount) {
		// okp:dkp:creation date:order number:amount
		StringBuilder sb = new StringBuilder();
		sb.append(okp);sb.append(":");
		sb.append(dkp);sb.append(":");
		// Removing the date and time separators turns a value shaped like yyyy-MM-ddTHH:mm:ss into
		// one run of digits. substring(2, 14) then drops the two century digits and keeps twelve
		// digits, yyMMddHHmmss, which also cuts off any fraction or zone suffix. The stripped text
		// must be at least 14 characters long, or substring throws.
		creationDate = creationDate.replace("-", "");
		creationDate = creationDate.replace(":", "");
		creationDate = creationDate.replace("T", "");
		creationDate = creationDate.substring(2, 14);
		sb.append(creationDate);sb.append(":"); // yyMMddHHmmss
		sb.append(orderNumber);sb.append(":");
		sb.append(amount);
		return sb.toString();
	}

	/**
	 * In the single-argument form the QR content is the uid, unchanged.
	 */
	public static String generQRCode (String uid) {
		return uid;
	}

	public String getOriginTransactionId() {
		return originTransactionId;
	}
}
