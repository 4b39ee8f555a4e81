/*
 * Holds the outcome of one receipt submission: status, identifiers, QR code, raw request and
 * response, error text and a year-month date. The constructor normalizes two inputs: it strips
 * line breaks from pkp and reduces the creation date to yyyyMM. The getters return the fields as
 * stored. buildSignatureInput needs no instance and joins five values into one colon-separated
 * string.
 */
package sk.renbelix.ekasask.sfs;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class ReceiptResult {

	private static int OK = 0;
	private static int NOT_SET = -999999;
	private static int NOT_AVAILABLE = -999997;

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

	public String formattedDate;

	public ReceiptResult(int status, String okp, String pkp, String uid, String qrCode, String request, String response,
			String errorMessage, String originTransactionId, String receiptNumber, String xmlCreateDate) {
		this.status = status;
		this.okp = okp;
		if (pkp != null) {
			// Both CR and LF are removed, so a value wrapped over several lines becomes one
			// unbroken string; a null pkp stays null.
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

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		try {
			// The date text goes through do__9 and is formatted as yyyyMM; if that throws
			// ParseException, the field becomes the empty string and construction still succeeds.
			formattedDate = sdf.format(root.for_.if_.do__9(xmlCreateDate));
		} catch (ParseException e) {
			formattedDate = "";
		}
		this.receiptNumber = receiptNumber;
	}

	public final int getStatus() {
		return status;
	}

	public final String getOkp() {
		return okp;
	}

	public final String getPkp() {
		return pkp;
	}

	public final String getUid() {
		return uid;
	}

	public final String getQrCode() {
		return qrCode;
	}

	public final String getRequest() {
		return request;
	}

	public final String getResponse() {
		return response;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final String getReceiptNumber() {
		return receiptNumber;
	}

	public final String getFormattedDate() {
		return formattedDate;
	}

	public static String buildSignatureInput(String okp, String dkp, String creationDate, String orderNumber,
			String amount) {
		StringBuilder sb = new StringBuilder();
		sb.append(okp);
		sb.append(":");
		sb.append(dkp);
		sb.append(":");
		// Removing '-', ':' and 'T' turns yyyy-MM-ddTHH:mm:ss into the 14 digits yyyyMMddHHmmss,
		// and substring(2, 14) keeps yyMMddHHmmss. Shorter input throws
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

	public static String normalizeUid(String src) {
		return src;
	}

	public final String getOriginTransactionId() {
		return originTransactionId;
	}
}
