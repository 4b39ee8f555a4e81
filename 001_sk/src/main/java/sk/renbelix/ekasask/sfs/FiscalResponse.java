/*
 * Holds the outcome of one fiscal request: the status, the receipt codes, the raw request and
 * response, an error message, the receipt number and the month the receipt was created. The
 * constructor cleans pkp and works out creationMonth from the XML creation timestamp. The static
 * buildSignedData joins okp, dkp, a compact creation time, the order number and the amount into
 * one colon-separated string.
 */
package sk.renbelix.ekasask.sfs;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class FiscalResponse {
	public int status;
	public String okp;
	public String pkp;
	public String uid;
	public String qrCode;
	String request;
	public String response;
	public String errorMessage;
	public String originTransactionId;
	public String receiptNumber;
	public String creationMonth;

	private static int markerB = -999997;
	private static int markerA = -999999;
	private static int counter = 0;

	public FiscalResponse(
		int status,
		String okp,
		String pkp,
		String uid,
		String qrCode,
		String request,
		String response,
		String errorMessage,
		String originTransactionId,
		String receiptNumber,
		String xmlCreateDate	
	) {
		this.status = status;
		this.okp = okp;
		// Carriage returns and line feeds are removed so the stored pkp is one unbroken line; a
		// null pkp stays null.
		if (null != pkp) {
			pkp = pkp.replaceAll("\n", "");
			pkp = pkp.replaceAll("\r", "");
		}
		this.pkp = pkp;
		this.uid = uid;
		this.qrCode = qrCode;
		this.request = request;
		this.response = response;
		this.errorMessage = errorMessage;
		this.originTransactionId = originTransactionId;
		
		// creationMonth is six digits, the year and then the two-digit month. If the timestamp
		// can't be parsed it becomes an empty string instead of failing the constructor.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
		try {
			this.creationMonth = df.format(root.for_.ReceiptXml.parseDateTime(xmlCreateDate));
		} catch (ParseException pe) {
			this.creationMonth = "";
		}
		
		this.receiptNumber = receiptNumber;
	}

	public int getStatus() {
		return status;
	}

	public String getOkp() {
		return okp;
	}

	public String getPkp() {
		return pkp;
	}

	public String getUid() {
		return uid;
	}

	public String getQrCode() {
		return qrCode;
	}

	public String getRequest() {
		return request;
	}

	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getReceiptNumber() {
		return this.receiptNumber;
	}
	
	public String getCreationMonth() {
		return creationMonth;
	}

	public static String buildSignedData(
		String okp,
		String dkp,
		String creationDate,
		String orderNumber,
		String amount
	) {
		// The result has the form okp:dkp:yyMMddHHmmss:orderNumber:amount, and colons inside the
		// parts are not escaped.
		StringBuilder sb;
		(sb = new StringBuilder()).append(okp);
		sb.append(":");
		sb.append(dkp);
		sb.append(":");
		
		// Removing '-', ':' and 'T' turns an ISO timestamp into yyyyMMddHHmmss followed by any
		// offset digits. substring(2, 14) then keeps yyMMddHHmmss, which drops the century and the
		// offset. At least 14 characters must remain after stripping, or substring throws
		// StringIndexOutOfBoundsException.
		creationDate = creationDate.replace("-", "");
		creationDate = creationDate.replace(":", "");
		creationDate = creationDate.replace("T", "");
		creationDate = creationDate.substring(2, 14);
		
		sb.append(creationDate);
		sb.append(":");
		sb.append(orderNumber);
		sb.append(":");
		sb.append(amount);
		
		return sb.toString();
	}

	/**
	 * Returns the UID unchanged.
	 */
	public static String normalizeUid(String uid) {
		return uid;
	}

	public String getOriginTransactionId() {
		return originTransactionId;
	}

}
