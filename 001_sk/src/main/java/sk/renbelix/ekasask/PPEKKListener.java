/*
 * Declares the callbacks that a PPEKK instance fires to report printing, sending, resend failures,
 * synchronization, mail, alerts, loaded configuration and printer status. Most methods receive the
 * firing PPEKK as their first argument and a timestamp as their last, so one listener can serve
 * several instances. ReceiptInfo bundles the receipt identifiers that accompany printed, sent and
 * mailed documents.
 */
package sk.renbelix.ekasask;

import java.util.Date;
import java.util.UUID;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.enumeration.AUTHENTICATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_EXPIRATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_SPACE_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.EVENT_TYPE;
import sk.renbelix.ekasask.enumeration.LICENSE_ALERT_TYPE;
import sk.renbelix.ekasask.xmlparser.IdentityData;

public interface PPEKKListener {
    /**
     * An immutable holder: all six strings are set once in the constructor and exposed through
     * getters with no setters, so one instance can be passed to several callbacks.
     */
    public static class ReceiptInfo {
        private String okp;
        private String pkp;
        private String uid;
        private String qrCode;
        private String receiptNumber;
        private String receiptMonth;
        
        public ReceiptInfo(String okp, String pkp, String uid, String qrCode, String receiptNumber,
                String receiptMonth) {
            super();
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

    /**
     * Provides the document both as plain text and as ESC byte streams, with the QR code bytes
     * kept apart from the main print data so a listener can output them separately.
     */
    void documentPrint(PPEKK source, EVENT_TYPE event_type, UUID documentKey, String documentType, String printText, byte[] escPrintData, byte[] escPrintQrCodeData, ReceiptInfo info, Date timestamp);

    /**
     * Reports a send attempt with its result code and raw response bytes. supportsOtherCommands is
     * passed through so the listener can decide whether further commands may follow.
     */
    void documentSend(PPEKK source, EVENT_TYPE event_type, UUID documentKey, String documentType, String requestText, int rspResultCode, byte[] response, ReceiptInfo info, boolean supportsOtherCommands, Date timestamp);

    /**
     * Called with the exception that stopped a resend, so the listener can read its error code
     * through getErrorCode.
     */
    void resendError(PPEKK source, EKasaException ex, Date timestamp);

    void synchronizeChdu2PpekkProcess(PPEKK source, EVENT_TYPE event_type, Date timestamp);

    /**
     * Receives the date range as strings as given, with no parsing into Date values.
     */
    void synchronizeChdu2Ppekk(PPEKK source, String startDate, String endDate, EVENT_TYPE event_type, Date timestamp);

    void mail(PPEKK source, UUID documentKey, String receiver, String body, Image logo, ReceiptInfo info, Date timestamp);

    void chduAuthenticationAlert(PPEKK source, AUTHENTICATION_ALERT_TYPE alert, Date timestamp);

    /**
     * Delivers four independent alert categories in one call, so a listener sees the combined
     * state at a single timestamp instead of through separate events.
     */
    void chduAlert(PPEKK source, AUTHENTICATION_ALERT_TYPE authenticationAlert, CHDU_SPACE_ALERT_TYPE spaceAlert, CHDU_EXPIRATION_ALERT_TYPE expirationAlert, LICENSE_ALERT_TYPE licenseAlert, Date timestamp);

    void chduLoadConfig(PPEKK source, String config, IdentityData identity, Date timestamp);

    /**
     * Unlike the other callbacks, this one gets no source or timestamp, only the raw printer
     * status bytes.
     */
    void notifyPrinterStatus(byte[] escPrintStatus);
}
