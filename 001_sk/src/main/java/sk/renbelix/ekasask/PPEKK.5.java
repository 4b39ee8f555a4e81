package sk.renbelix.ekasask;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.common.image.Image;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.chdu.CHDUState;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.ReceiptNumberInterface;
import sk.renbelix.ekasask.enumeration.AUTHENTICATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_EXPIRATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_SPACE_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.EVENT_TYPE;
import sk.renbelix.ekasask.enumeration.PPEKK_STATE;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.RESEND_STATUS;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * Class representation of PPEKK instance.
 */
public final class PPEKK {

    public static Logger logger = LoggerManager.getLogger(PPEKK.class.getName());
	private static String do__4 = null;     
    private static Map<Long, PPEKK> if__3 = new HashMap<Long, PPEKK>();
    private java.util.UUID for__3; 
    private List<PPEKKListener> new__2 = new ArrayList<PPEKKListener>();
    private List<PPEKKChduListener> try__2 = new ArrayList<PPEKKChduListener>();
    private root.const_.do_ byte__2;
    private sk.renbelix.ekasask.chdu.do_ case__2;
    private AbstractPrinter char__2 = null;
    private sk.renbelix.chdu.parameter.if_ goto__2;
    private String this__2 = "";
    private boolean break_ = false;
    private PPEKK_STATE catch_ = PPEKK_STATE.CHDU_NOT_READY;
    private do_ const_ = new do_();
    private CHDUState float_ = new CHDUState();
    private static String throw_ = null;

    /**
     * Synchronize all data from CHDU to PPEKK
     *
     * @throws EKasaException
     */
    private synchronized void do__9(int deltaTransactionIndex) throws EKasaException {
        // Listeners get the END event from the finally block, so every START here is paired with
        // an END even when synchronization throws; this call also rejects a UUID that differs from
        // for__3 with error 6.
        do__13(for__3,EVENT_TYPE.START);
        try {
            logger.debug("Synchronization CHDU to PPEKK [BEGIN]");

            byte__2.try__2();
            // With a delta of 0 the current index is read; otherwise the index is looked up by a
            // number counted back from else__3(), e.g. with else__3() returning "10" and a delta
            // of 2 the lookup uses "7".
            String indexData = deltaTransactionIndex==0? case__2.char__2():case__2.if__5(String.valueOf(Integer.parseInt(case__2.else__3())-deltaTransactionIndex-1));
            // Starts at 0/0 so that, when no [INDEX:] header is found, the non-indexed pass below
            // walks every transaction from the first one up to the last.
            Transaction.ID actualTransactionId = new Transaction.ID(0, 0);
            Transaction.ID lastTransactionId = new Transaction.ID(case__2.try__2());
            String lastTId = lastTransactionId.format();

            if (indexData != null) {
                logger.debug("Synchronization CHDU to PPEKK [INDEX PARSING]");
                String[] lines = indexData.split("\n");
                int type = 0;
                for (String l : lines) {
                    if (l.trim().equals("")) {
                        continue;
                    }
                    if (l.startsWith("[INDEX:")) {
                        type = 1;
                        // Reads a fixed 14-character window of the header, from position 9 up to
                        // 23, so a header line shorter than 23 characters throws
                        // StringIndexOutOfBoundsException, which the EKasaException handlers do
                        // not catch.
                        actualTransactionId.parse(l.substring(9, 23));
                        continue;
                    }
                    if (l.equals("[RECEIPT_NUMBER]")) {
                        type = 2;
                        continue;
                    }

                    // Data lines seen before any section header keep type 0 and are ignored.
                    switch (type) {
                        // READ INDEXED TRANSACTIONS
                        case 1:
                            try {
                                String tId;
                                // A piped line carries the transaction info inline; a bare line
                                // holds only the transaction id, whose info is then read from the
                                // status.
                                if (l.contains("|")) {
                                    tId = l.split("\\|")[0];
                                }
                                else {
                                    tId = l;
                                }
                                do__14(for__3,tId,lastTId,EVENT_TYPE.START);
                                root.const_.int_ tInfo = null;
                                if (l.contains("|")) {
                                	try {
                                		String[] t = l.split("\\|");
                                		// Fields are id, an integer, an optional value where an
                                		// empty string becomes null, a single character and a
                                		// string; a short or malformed line fails here and falls
                                		// back to the status lookup below.
                                		tInfo = new root.const_.int_(true, t[0], Integer.parseInt(t[1]), t[2].equals("") ? null : t[2], t[3].charAt(0), t[4], null);
                                		logger.debug("Index readed direct from index file");
                                	}
                                	catch (Exception e) {
                                        logger.debug("Error reading indexes",e);
                                	}
                                }
                                if (tInfo == null) {
                                	tInfo = case__2.case__3(tId);
                                    logger.debug("Index readed from status");
                                }
                                // A transaction without info is skipped, but its START and END
                                // events are still sent.
                                if (tInfo != null) {
                                    byte__2.do__14(tInfo);
                                }
                                do__14(for__3,tId,lastTId,EVENT_TYPE.END);
                            } catch (EKasaException e) {
                                logger.fatal("Import data from CHDU to PPEKK", e);
                            }
                            break;
                        // READ RECIEPT NUMBERS
                        case 2:
                            // Each line has the form key=number, such as a yyyyMM month followed
                            // by its last receipt number; a line without "=" or with a non-numeric
                            // value throws out of this method.
                            String[] d = l.split("=");
                            byte__2.do__11(d[0], Long.parseLong(d[1]));
                            break;
                    }
                }
            }

            logger.debug("Synchronization CHDU to PPEKK [NON INDEXED READING]");
            // na vsetky predtym nenacitane tranzakcie
            int quickCounter = 0;
            int counter = 0;
            // Moves past the last indexed transaction so that it is not imported twice; the loop
            // bound is inclusive, so the last transaction is read too.
            actualTransactionId.increment();
            while (actualTransactionId.compareTo(lastTransactionId)<=0) {
                try {
                    String tId = actualTransactionId.format();
                    do__14(for__3,tId,lastTId,EVENT_TYPE.START);
                    root.const_.int_ tInfo = case__2.case__3(tId);
                    if (tInfo != null) {
                    	counter++;
                        // quickCounter counts transactions whose info already came with the fast
                        // status flag; counter counts every transaction found.
                        if (tInfo.do__4) {
                            quickCounter++;
                        }
                        byte__2.do__14(tInfo);
                    }
                    do__14(for__3,tId,lastTId,EVENT_TYPE.END);
                } catch (EKasaException e) {
                	logger.fatal("Import data from CHDU to PPEKK", e);
                }
                actualTransactionId.increment();
            }
            
            byte__2.if__10(case__2.for__3,case__2.try__2());
            // When this check fails, the stored reference is cleared, for__3() is called on the
            // CHDU and error 42 is raised.
            if (byte__2.do__4(case__2.for__3,case__2.try__2())) {
            	
            	// The index file is rebuilt only if some transaction needed the slower read, so
            	// the next synchronization can take them from the index.
            	if (counter > quickCounter) {
                    logger.debug("Synchronization CHDU to PPEKK [not all transactions are statused -> create index file]");
                    byte__2();
            	}

                logger.debug("Synchronization CHDU to PPEKK [FINISH]");
            }
            else {
            	byte__2.if__10("",case__2.try__2());
            	case__2.for__3();
            	throw new EKasaException(42);
            }
            
        } catch (EKasaException e) {
            throw e;
        } finally {
            do__13(for__3,EVENT_TYPE.END);
        }
    }
    /**
     * Interrupt CHDU-PPEKK syncronize process
     *
     * @throws EKasaException
     */
    public final boolean interrupt() throws EKasaException {
        // Delegates to the CHDU; the return value is whatever case__2() reports.
        return case__2.case__2();
    }

    /**
     * Generate next receipt number
     *
     * @throws EKasaException
     */
    public final void generReceiptNumber(ReceiptNumberInterface message) throws EKasaException {
        Date createDate = message.getCreateDate();
        root.const_.do_ dbi = byte__2;
        long actual; 
        // Receipt numbers are kept per calendar month of the message's creation date, so numbering
        // starts again at 1 in each new month.
        String month = new SimpleDateFormat("yyyyMM").format(createDate);
        if (dbi.if__3.containsKey(month)) {
            actual = dbi.if__3.get(month);
        }
        else {
            actual = 0;
        }
        // Only suggests the next number; the stored counter is not changed here.
        message.setReceiptNumber(actual+1);
    }
    /**
     * @return generated sw id
     */
    public final String getSwId() {
        return this__2;
    }
    private void try__2() {

        try {
            StringBuilder sb = new StringBuilder();
            sb.append(PPEKKInfo.getCompany()); sb.append("|");
            sb.append(PPEKKInfo.getProductName()); sb.append("|");
            sb.append(case__2.do__4); sb.append("|");
            sb.append(PPEKKInfo.getVersion()); sb.append("|");
            sb.append(case__2.if__3);
            MessageDigest cript = MessageDigest.getInstance("SHA-1");
            cript.reset();
            cript.update(sb.toString().getBytes("utf-8"));
            // The SHA-1 hex string is left-padded with zeros to 40 characters and upper-cased,
            // because BigInteger drops leading zero digits.
            this__2 = String.format("%40s",new BigInteger(1,cript.digest()).toString(16)).replace(" ", "0").toUpperCase();
            logger.info("swid successfully generated: "+this__2.length());
        } catch (Exception ex) {
            // On any failure the software id is null, not the empty string it starts as.
            this__2 = null;
        }
    }

    public final void invokeEventDocumentSend(UUID uuid, String transactionId,
    		String originTransactionId, UUID messageUuid, int httpCode,
    		boolean isResendRequest, byte[] sendData,PPEKKListener.ReceiptInfo ri, EVENT_TYPE type) throws EKasaException {
        // Each public event or accessor method checks the caller's UUID against this instance's
        // for__3 and throws error 6 on a mismatch.
        if (!uuid.equals(for__3)) {
            throw new EKasaException(6);
        }
        Date eventTime = new Date();
        // Each listener is called separately; one that throws is logged and does not stop the
        // others.
        for (PPEKKListener l:new__2) {
            try {
                l.documentSend(this, type, messageUuid, transactionId, originTransactionId, httpCode, sendData,ri, isResendRequest, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR DocumentSend listener",e);
            }
        }
    }
    
    private void do__10(int_ parameter,new_ transaction) throws EKasaException {
    	if (!true) {
    		throw new EKasaException(6);
    	}
    	Date eventTime = new Date();
        for (PPEKKListener l:new__2) {
            try {
            	String newChduParameter = null;
            	if (parameter != null) {
            		// The first throw_() call's result is not used; the value is taken from the
            		// second call.
            		parameter.throw_();
            		newChduParameter = parameter.throw_().do__9();
            	}
            	IdentityData tmpIdentification = null;
            	if (transaction != null) {
            		tmpIdentification = transaction.do__4;
            	}
            	l.chduLoadConfig(this, newChduParameter, tmpIdentification, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR DocumentSend listener",e);
            }
        }
    }

    private void do__11(UUID uuid, String transactionId, String originTransactionId,
            AbstractCommand message, byte[] printData, byte[] originPrintData, PPEKKListener.ReceiptInfo ri, EVENT_TYPE type) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(6);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:new__2) {
            try {
                l.documentPrint(this, type, message.getUUID(), transactionId, originTransactionId, printData, originPrintData, ri, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR DocumentPrint listener",e);
            }
        }
    }

    private void do__12(UUID uuid, String transactionId, String originTransactionId,
    		sk.renbelix.ekasask.command.Receipt message, byte[] printData, byte[] originPrintData, PPEKKListener.ReceiptInfo ri, EVENT_TYPE type) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(6);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:new__2) {
            try {
                l.documentPrint(this, type, message.getUUID(), transactionId, originTransactionId, printData, originPrintData, ri, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR DocumentPrint listener",e);
            }
        }
    }

    private void do__13(java.util.UUID uuid, EVENT_TYPE type) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(6);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:new__2) {
            try {
                l.synchronizeChdu2PpekkProcess(this, type, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR Synchronization listener",e);
            }
        }
    }

    private void do__14(java.util.UUID uuid, String transactionId, String lastTransactionId, EVENT_TYPE type) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(6);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:new__2) {
            try {
                l.synchronizeChdu2Ppekk(this, transactionId, lastTransactionId, type, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR Synchronization listener",e);
            }
        }
    }

    private void do__15(java.util.UUID uuid, EKasaException e) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(6);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:new__2) {
            try {
                l.resendError(this, e, eventTime);
            } catch (Exception ex) {
                logger.fatal("ERROR Resend listener",ex);
            }
        }
    }

    private void do__16(java.util.UUID uuid, AUTHENTICATION_ALERT_TYPE alertType) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(6);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:new__2) {
            try {
                l.chduAuthenticationAlert(this, alertType, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR ChduAutneticationAlert listener",e);
            }
        }
    }

    private void do__17(java.util.UUID uuid, AUTHENTICATION_ALERT_TYPE aType, CHDU_SPACE_ALERT_TYPE sType, CHDU_EXPIRATION_ALERT_TYPE eType) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(6);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:new__2) {
            try {
                l.chduAlert(this, aType, sType, eType, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR ChduAlert listener",e);
            }
        }
    }

    private void do__18(java.util.UUID uuid, String uniqueID, java.util.UUID uuid_print, String mail, Image image,PPEKKListener.ReceiptInfo ri) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(6);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:new__2) {
            try {
                l.mail(this, uuid_print, uniqueID, mail, image, ri, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR Email listener",e);
            }
        }
    }

    /**
     * @return current CHDU reference
     * @throws EKasaException
     */
    public final sk.renbelix.ekasask.chdu.do_ getCHDU(java.util.UUID uuid) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(6);
        }
        return case__2;
    }

    /**
     * @return current PPEKK Database access
     * @throws EKasaException
     */
    public final root.const_.do_ getDb(java.util.UUID uuid) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(6);
        }
        return byte__2;
    }
    private synchronized void do__19(AbstractPrinter prn, sk.renbelix.ekasask.chdu.do_ c) {
        try {
            logger.debug("Trying initialize printer");
            if (prn == null) {
                logger.debug("\t\tNo printer driver defined");
                return;
            }
            // The printer is initialized only when a driver is given and the CHDU reports through
            // int__2() that it is connected; otherwise the method returns without setting break_.
            if (c == null || !c.int__2()) {
                logger.debug("\t\tNo chdu conencted");
                return;
            }

            byte[] seq = prn.getEscSequence(PRINT_SEQUENCE_TYPE.INIT_PRN);
            if (seq.length > 0) {
                String tId = c.new__2();
                // The init sequence is stored in the CHDU as an LPT record under a new transaction
                // id.
                sk.renbelix.ekasask.chdu.new_ t = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.LPT,tId, seq);
                c.do__10(t);
            }
            else {
                logger.debug("\t\tNo defined init sequence");
            }
            // Set even when the printer defines no init sequence.
            break_ = true;
        } catch (Exception e) {
            logger.error("PPEKK.initPrinter()",e);
        }
    }

    private synchronized void byte__2() throws EKasaException {
        String tId = case__2.try__2();
        sk.renbelix.ekasask.sfs.for_ indexData = new sk.renbelix.ekasask.sfs.for_(goto__2,tId);
        // This is the same map and not a copy, so changes made by the two calls below show up in
        // the receipt numbers written out.
        Map<String, Long> copyOfReceiptNumbers = byte__2.if__3;
        byte__2.do__13(case__2,false, null, null, null, null, indexData);
        byte__2.if__9(case__2, false,null,null, null, null, indexData);

        // The receipt-number section is written after the index data, in the same layout that the
        // parser in do__9 reads back.
        indexData.do__5("[RECEIPT_NUMBER]");
        indexData.do__5("\n");
        for (String k : copyOfReceiptNumbers.keySet()) {
            long v = copyOfReceiptNumbers.get(k);
            indexData.do__5(k);
            indexData.do__5("=");
            indexData.do__5(String.valueOf(v));
            indexData.do__5("\n");
        }
        case__2.do__13(indexData.do__4.toString());
    }
    /**
     * @return current PPEKK STATE
     */
    public final PPEKK_STATE getPPEKKState() {
        return catch_;
    }
    public final CHDUState getChduState() {
        return float_;
    }
    /**
     * @return current state of resend task
     */
    public final RESEND_STATUS getResendTaskState() {
        return const_.do__4;
    }
    /**
     * @return true if need correction
     */

    public final boolean isNeedCorrection() {
        // Needs a correction exactly when byte__2() on the database returns a non-null value.
        if (byte__2.byte__2() == null) return false;
        return true;
    }

	public static void setLastSfsServerTime(String lastSfsServerTime) {
		// Static, so the value is shared by every PPEKK instance.
		PPEKK.do__4 = lastSfsServerTime;
	}

	public static String getLastSfsServerTime() {
		return do__4;
	}
	
	public final void setLicenseCode(String code) {
		// Stored in a static field, so setting it on one instance changes the value seen by all of
		// them.
		throw_ = code;
	}
	
	public final String getLicenseCode() {
		return throw_;
	}
    /**
     * Task for request to resend documents
     *
     */
    final class do_ implements Runnable {

        /**
         * A new task starts in the WAITING state.
         */
        private RESEND_STATUS do__4 = RESEND_STATUS.WAITING;
        private boolean if__3 = false;
        private PPEKK for__3 = PPEKK.this;

        private do_() {
        }

        @Override
        public void run() {
        }
    }
}
