package sk.renbelix.ekasask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import sk.renbelix.common.image.Image;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.chdu.else_;
import sk.renbelix.ekasask.command.EKasaServerMessageInterface;
import sk.renbelix.ekasask.command.ElectronicReceiptInterface;
import sk.renbelix.ekasask.command.ReceiptNumberInterface;
import sk.renbelix.ekasask.command.continuousprint.AbstractContinuousPrintCommand;
import sk.renbelix.ekasask.enumeration.EVENT_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.RESEND_STATUS;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.printer.driver.BmpPrinter;
import sk.renbelix.ekasask.sfs.EKasaResponseException;

public final class PPEKK {

	public static Logger logger = LoggerManager.getLogger(PPEKK.class.getName());

	private static String do__4 = null;

	/** Instances of PPEKK */
	private static Map<Long, PPEKK> if__3 = new HashMap<Long, PPEKK>();
	/** Actual device uuid */
	private UUID for__3;
	private long int__2;
	/** List of registered observers */
	private List<PPEKKListener> new__2 = new ArrayList<PPEKKListener>();

	private List<PPEKKChduListener> try__2 = new ArrayList<>();
	private root.const_.do_ byte__2;
	/** eKasa CHDU writer */
	private sk.renbelix.ekasask.chdu.do_ case__2;
	/** Actual printer which is used to print receipts */
	private AbstractPrinter char__2 = null;
	/** eKasa server client */
	private sk.renbelix.ekasask.sfs.if_ else__2;
	private sk.renbelix.chdu.parameter.if_ goto__2;

	private do_ const_ = new do_((byte) 0);

	/**
     * Finish paragon
     *
     * @param body first part of body
     * @param paragon paragon which is going to be printed
     * @param transactionId transaction id
     */
    public final void finishParagon(byte[] body, AbstractContinuousPrintCommand paragon, String transactionId) throws EKasaException {
        try {
            logger.debug("eKasa document [gener paragon footer for printing]'");
            // eKasa email
            boolean electronicReceipt = false;
            if (paragon instanceof ElectronicReceiptInterface) {
                electronicReceipt = ((ElectronicReceiptInterface) paragon).if__3();
                logger.debug("\temail:" + ((ElectronicReceiptInterface) paragon).getEmail());
            }

            if (paragon instanceof EKasaServerMessageInterface) {
                // Paragons that go to the server are refused with error 37 while this value is
                // non-null, before any footer is generated or anything is sent.
                if (byte__2.byte__2() != null) {
                    throw new EKasaException(37L);
                }
            }

            ByteArrayOutputStream footerBaos = new ByteArrayOutputStream();
            // Renders the footer for the physical printer starting at row 0. The returned row
            // count is kept in printData and later passed on to do__6.
            int bodyRow = paragon.do__7(case__2.for__3, char__2, goto__2, footerBaos, 0);
            // Footer
            byte[] footer = footerBaos.toByteArray();

            sk.renbelix.ekasask.printer.for_ printData = new sk.renbelix.ekasask.printer.for_(body, footer, bodyRow);

            // Response from eKasa
            sk.renbelix.ekasask.sfs.do_ eKasaReturn = null;
            // Body
            byte[] eKasaBody = new byte[0];
            PPEKKListener.ReceiptInfo receiptInfo = null;
            if (paragon instanceof EKasaServerMessageInterface) {
                // Prepare print data - Print data together
                eKasaBody = new byte[printData.do__4.length + printData.if__3.length];
                System.arraycopy(printData.do__4, 0, eKasaBody, 0, printData.do__4.length);
                System.arraycopy(printData.if__3, 0, eKasaBody, printData.do__4.length, printData.if__3.length);
                this.invokeEventDocumentSend(for__3, transactionId, transactionId, paragon.getUUID(), 0, false, eKasaBody, null, EVENT_TYPE.START);
                // Send to eKasa
                eKasaReturn = else__2.do__5(for__3, null, transactionId, (EKasaServerMessageInterface) paragon, eKasaBody);
                logger.debug("eKasa document [gener receipt body]'");
                // Any non-zero response disables the electronic receipt
                if (eKasaReturn.do__4 != 0) {
                    logger.warn("eKasa document [SFS response error " + eKasaReturn.do__4 + "]'");
                    electronicReceipt = false;
                }
                // Receipt info
                receiptInfo = new PPEKKListener.ReceiptInfo(eKasaReturn.if__3, eKasaReturn.for__3, eKasaReturn.int__2,
                        eKasaReturn.new__2, eKasaReturn.else__2, eKasaReturn.goto__2);
                // Store response in chdu
                sk.renbelix.chdu.parameter.int_ param = new sk.renbelix.chdu.parameter.int_(eKasaReturn.byte__2, eKasaReturn.do__4,
                        eKasaReturn.case__2, eKasaReturn.new__2, eKasaReturn.char__2);
                // The server response is written to CHDU before the status record and before the
                // error check, so it is stored even when the send ends in an exception.
                sk.renbelix.ekasask.chdu.new_ chduCommand = new sk.renbelix.ekasask.chdu.new_(
                        sk.renbelix.ekasask.chdu.new_.do_.SFS_RESPONSE, transactionId, param.try__2());
                case__2.do__10(chduCommand);
                // Store status in chdu
                else_ eKasaStatus = new else_(eKasaReturn.do__4, null, paragon instanceof ReceiptNumberInterface ? 'R' : 'L',
                        eKasaReturn.goto__2 + "/" + eKasaReturn.else__2);
                chduCommand = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.SFS_STATUS, transactionId,
                        eKasaStatus.new__2());
                case__2.do__10(chduCommand);
                // In case of ERROR (0 is OK, -999999 is TIMEOUT)
                if (eKasaReturn.do__4 != 0 && eKasaReturn.do__4 != -999999) {
                    invokeEventDocumentSend(for__3, transactionId, transactionId, paragon.getUUID(), eKasaReturn.do__4, false, eKasaBody, receiptInfo,
                            EVENT_TYPE.ERROR);

                    logger.error("eKasa document error [not OK, not TIMEOUT]'");
                    throw new EKasaResponseException(eKasaReturn.do__4, eKasaReturn.case__2);
                }
                this.invokeEventDocumentSend(for__3, transactionId, transactionId, paragon.getUUID(), eKasaReturn.do__4, false, eKasaBody, receiptInfo,
                        EVENT_TYPE.END);
            }

            // Electronic receipt
            if (electronicReceipt) {
                logger.debug("eKasa document [preparing electronical document]'");
                ((ElectronicReceiptInterface) paragon).getElectronicReceipt();
                String email = ((ElectronicReceiptInterface) paragon).getEmail();

                BmpPrinter emailPrinter = char__2.getEmailPrinter();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int receiptRow = paragon.do__5(case__2.for__3, emailPrinter, goto__2, getId(), baos, 0);
                byte[] emailReceipt = baos.toByteArray();

                // The stream is reset so the footer bytes do not include the receipt bytes that
                // were already copied out.
                baos.reset();
                // The email footer continues from the row where the email receipt body ended, so
                // the row numbering runs on across both parts.
                int footerRow = paragon.do__7(case__2.for__3, emailPrinter, goto__2, baos, receiptRow);
                byte[] emailFooter = baos.toByteArray();

                sk.renbelix.ekasask.printer.for_ emailPrintData = new sk.renbelix.ekasask.printer.for_(emailReceipt, emailFooter, footerRow);

                baos = new ByteArrayOutputStream();
                baos.write(emailPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                // The email version carries the same offline heading as the paper path when the
                // server did not answer with 0.
                if (eKasaReturn != null && eKasaReturn.do__4 != 0) {
                    baos.write(Printer.alignText(emailPrinter, Localization.getString("paragon.offline_receipt"), PRINT_ALIGNMENT.CENTER));
                    baos.write(emailPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                }
                baos.write(emailPrintData.do__4);
                // eKasaReturn is null when the paragon is not a server message, in which case no
                // server-response data is rendered into the output.
                if (eKasaReturn != null) {
                    paragon.do__6(emailPrinter, goto__2, baos, emailPrintData.for__3, eKasaReturn.int__2, eKasaReturn.for__3,
                            eKasaReturn.if__3, eKasaReturn.new__2);
                }
                baos.write(emailPrintData.if__3);
                baos.write(emailPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                // Create image

                byte[] tmpData = baos.toByteArray();
                Image receipt = emailPrinter.render(tmpData);

                do__18(for__3, transactionId, paragon.getUUID(), email, receipt, receiptInfo);
            } else {
                logger.debug("eKasa document [preparing printing]'");
                // Print
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                // A non-zero code that reaches this point can only be the timeout value, so the
                // offline-receipt heading is printed before the body.
                if (eKasaReturn != null && eKasaReturn.do__4 != 0) {
                    baos.write(Printer.alignText(char__2, Localization.getString("paragon.offline_receipt"), PRINT_ALIGNMENT.CENTER));
                    baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                }
                if (eKasaReturn != null) {
                    paragon.do__6(char__2, goto__2, baos, printData.for__3, eKasaReturn.int__2, eKasaReturn.for__3,
                            eKasaReturn.if__3, eKasaReturn.new__2);
                }
                baos.write(printData.if__3);
                // Captured before the OREZ sequence is appended, so the data passed to the START
                // and END events has no cut command while the data actually printed does.
                byte[] print = baos.toByteArray();
                // The cut sequence is added only when the paragon asks for it, and only to the
                // data sent to the printer.
                if (paragon.do__8()) {
                    baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                }
                byte[] eKasaPrint = baos.toByteArray();

                // Print
                this.do__11(for__3, transactionId, transactionId, paragon, print, eKasaBody, receiptInfo, EVENT_TYPE.START);
                // This is the only place on the paper path where the receipt is actually printed,
                // and it happens after the server exchange has finished.
                continuousPrint(for__3, paragon, eKasaPrint, transactionId, true);
                this.do__11(for__3, transactionId, transactionId, paragon, print, eKasaBody, receiptInfo, EVENT_TYPE.END);
            }
            // Receipt-number bookkeeping and the RUNNING resend status are applied only when the
            // server answered with 0. A timeout or a paragon that was never sent leaves both
            // unchanged.
            if (eKasaReturn != null && eKasaReturn.do__4 == 0) {
                if (paragon instanceof ReceiptNumberInterface) {
                    do__8((ReceiptNumberInterface) paragon);
                }
                const_.do__5(RESEND_STATUS.RUNNING);
            }

        } catch (IOException e) {
            // Any IOException from rendering or from the stream writes is reported as error 24.
            throw new EKasaException(24L, e);
        } finally {
            // Runs on every exit, including the thrown response error and IOException paths, so
            // the CHDU writer is always finished even when nothing was printed.
            if (case__2 != null) {
                case__2.if__3();
            }

        }
    }


}
