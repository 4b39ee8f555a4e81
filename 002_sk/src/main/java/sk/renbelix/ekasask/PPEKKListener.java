/*
 * Callback contract for receipt and device events: printing, sending, resend failures, CHDU
 * synchronization, mail, authentication alerts and config loading. Each callback receives the
 * PPEKK instance and a date. The print and send callbacks also carry a ReceiptInfo that bundles
 * the receipt's identifying strings.
 */
package sk.renbelix.ekasask;

import java.util.Date;
import java.util.UUID;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.enumeration.AUTHENTICATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.EVENT_TYPE;
import sk.renbelix.ekasask.xmlparser.IdentityData;

public interface PPEKKListener {


	void documentPrint(
			PPEKK ppekk,
			EVENT_TYPE type,
			UUID uuid,
			String documentId,
			String prefix,
			byte[] pdfReceipt,
			byte[] emailImageReceipt,
			ReceiptInfo receiptInfo,
			Date date
	);

	/**
	 * The status and response arguments report the outcome of the send, and isCopy marks a copy of
	 * a document sent earlier.
	 */
	void documentSend(
			PPEKK ppekk,
			EVENT_TYPE type,
			UUID uuid,
			String documentId,
			String prefix,
			int status,
			byte[] response,
			ReceiptInfo receiptInfo, boolean isCopy, Date date
	);

	void resendError(PPEKK ekasa, EKasaException e, Date date);

	void synchronizeChdu2PpekkProcess(PPEKK ekasa, EVENT_TYPE type, Date date);

	void synchronizeChdu2Ppekk(PPEKK ppekk, String chdu, String ekasa, EVENT_TYPE type, Date date);

	void mail(PPEKK ekasa, UUID uuid, String address, String mailMsg, Image onlineReceipt, ReceiptInfo fiinfo, Date date);

	void chduAuthenticationAlert(PPEKK ppekk, AUTHENTICATION_ALERT_TYPE alertType, Date date);

	void chduLoadConfig(PPEKK ppekk, String chduId, IdentityData identity, Date date);
	/**
	 * Holds one receipt's identifying strings. It is immutable: the fields are set once in the
	 * constructor and have no setters, so a listener can keep it without copying.
	 */
	class ReceiptInfo {
		private String okp;
		private String pkp;
		private String uid;
		private String qrCode;
		private String receiptNumber;
		private String receiptMonth;
		
		/**
		 * The constructor is package-private, so only code in sk.renbelix.ekasask can create a
		 * ReceiptInfo; listeners elsewhere only read it.
		 */
		ReceiptInfo(String okp, String pkp, String uid, String qrCode, String receiptNumber, String receiptMonth) {
			this.okp = okp;
			this.pkp = pkp;
			this.uid = uid;
			this.qrCode = qrCode;
			this.receiptNumber = receiptNumber;
			this.receiptMonth = receiptMonth;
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

		public String getReceiptNumber() {
			return receiptNumber;
		}

		public String getReceiptMonth() {
			return receiptMonth;
		}
		
	}

}
