/*
 * Prints a cash-in receipt piece by piece while it is being built rather than all at once. A
 * wrapped command-package CashIn holds the receipt data and does most formatting, while this class
 * drives a NONE, BEGIN, ITEMS, FINISH state machine. begin prints the logo, title and header and
 * takes a transaction id from the CHDU connection, the first addItem prints the additional header,
 * each addItem prints its item, and finish prints the total, final texts, register and serial
 * data, date, receipt number and additional footer. Every chunk goes to ppekk.continuousPrint and
 * is also appended to one buffer whose full contents go to finishParagon at the end.
 */
package sk.renbelix.ekasask.command.continuousprint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import root.do_.Signer;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.chdu.ChduConnection;
import sk.renbelix.ekasask.command.EKasaServerMessageInterface;
import sk.renbelix.ekasask.command.ItemBarcode;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.MessageItemInterface;
import sk.renbelix.ekasask.command.MessageItemInterfaceParagon;
import sk.renbelix.ekasask.command.ReceiptNumberInterface;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class CashIn extends AbstractContinuousPrintCommand implements EKasaServerMessageInterface, ReceiptNumberInterface {

    /**
     * Steps of one receipt; changeState only allows NONE to BEGIN, BEGIN to ITEMS and ITEMS to
     * FINISH, each printing its part on entry.
     */
    static enum State {

        NONE, BEGIN, ITEMS, FINISH;
    }

    private static Logger logger = LoggerManager.getLogger(CashIn.class.getName());
    private static final boolean DEBUG = false;
    private PPEKK ppekk = null;
    /**
     * Key for every getConfiguration, getCHDU and continuousPrint call; null until setPPEKKUID is
     * called.
     */
    private UUID ppekkUuid = null;
    /**
     * Taken from the CHDU connection on entering BEGIN and passed with every later printed chunk
     * and with finishParagon.
     */
    private String chduIdentifier = null;
    /**
     * Wrapped command-package CashIn with the same simple name; it holds the receipt data, and
     * most getters, setters and print methods here delegate to it.
     */
    private sk.renbelix.ekasask.command.CashIn cashIn = null;
    private State currentState = State.NONE;
    private List<MessageItemInterfaceParagon> items = new ArrayList<MessageItemInterfaceParagon>();
    private List<MessageItemInterfaceParagon> finalTexts = new ArrayList<MessageItemInterfaceParagon>();
    /**
     * Collects every chunk sent to continuousPrint so that FINISH can pass the complete receipt
     * bytes to finishParagon.
     */
    private ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Running count of printed rows, reset to 0 on BEGIN and threaded through every print helper,
     * each of which returns the updated value.
     */
    private int row = 0;

    /**
     * Registers this command with ppekk during construction, so each getInstance call registers a
     * new instance; an EKasaException here means no instance is returned.
     */
    private CashIn(PPEKK ppekk, int logoHeader) throws EKasaException {
        this.ppekk = ppekk;
        this.cashIn = sk.renbelix.ekasask.command.CashIn.getInstance();
        this.cashIn.setLogoHeader(logoHeader);
        ppekk.registerContinuousPrintCommand(CashIn.this);
    }

    public static CashIn getInstance(PPEKK ppekk, int logoHeader) throws EKasaException {
        return new CashIn(ppekk, logoHeader);
    }

    public int getLogoHeader() {
        return this.cashIn.getLogoHeader();
    }

    public String getAdditionalFooter() {
        return this.cashIn.getAdditionalFooter();
    }

    public void setAdditionalFooter(String additionalFooter) throws EKasaException {
        this.cashIn.setAdditionalFooter(additionalFooter);
    }

    public String getAdditionalHeader() {
        return this.cashIn.getAdditionalHeader();
    }

    /**
     * Re-entering the current state is a no-op, so a second begin or finish does nothing. Moving
     * to NONE always throws, and every other target requires the exact previous state.
     * currentState changes only after the case body completes, so a failed transition leaves the
     * state as it was.
     */
    private void changeState(State state) throws EKasaException {
        if (this.currentState.equals(state)) {
            return;
        }
        try {
            switch (state) {
                case NONE: {
                    throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
                }
                case BEGIN: {
                    if (this.currentState != State.NONE) {
                        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
                    }
                    ChduContext configuration = this.ppekk.getConfiguration(this.ppekkUuid);
                    ChduConnection chdu = this.ppekk.getCHDU(this.ppekkUuid);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // A new receipt counts rows from zero.
                    this.row = 0;

                    this.row = this.generateHeader(this.ppekk.getPrinter(), this.ppekk.getConfiguration(this.ppekkUuid),
                            this.ppekk.getId(), baos, this.row);

                    // Requested only after the header is generated, so a header failure such as
                    // missing identity data never reaches nextTransactionId.
                    chduIdentifier = chdu.nextTransactionId();
                    byte[] data = baos.toByteArray();

                    // Each chunk is handed to continuousPrint at once and also appended to output;
                    // the same pattern repeats in every state and in addItem.
                    this.ppekk.continuousPrint(this.ppekkUuid, this, data, this.chduIdentifier, false);
                    this.output.write(data);
                    break;
                }
                case ITEMS: {
                    if (this.currentState != State.BEGIN) {
                        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
                    }
                    ChduContext configuration = this.ppekk.getConfiguration(this.ppekkUuid);
                    ChduConnection chdu = this.ppekk.getCHDU(this.ppekkUuid);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Entering ITEMS prints the additional header, which is why
                    // setAdditionalHeader is accepted only in NONE or BEGIN.
                    this.row = root.for_.EkasaReceipt.Info.printAdditionalHeader(this.ppekk.getPrinter(), this.ppekk.getConfiguration(this.ppekkUuid),
                            baos, row, false, this.getAdditionalHeader());
                    byte[] data = baos.toByteArray();
                    this.ppekk.continuousPrint(this.ppekkUuid, this, data, this.chduIdentifier, false);
                    this.output.write(data);
                    break;
                }
                case FINISH: {
                    // FINISH is reachable only from ITEMS, and only addItem enters ITEMS, so
                    // finish before any addItem throws.
                    if (this.currentState != State.ITEMS) {
                        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
                    }
                    ChduConnection chdu = this.ppekk.getCHDU(this.ppekkUuid);
                    AbstractPrinter printer = this.ppekk.getPrinter();
                    ChduContext configuration = this.ppekk.getConfiguration(this.ppekkUuid);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The total is the wrapped command's amount, printed beside the localized
                    // total label.
                    long amount = this.cashIn.getAmount();
                    this.row = root.for_.EkasaReceipt.Info.printTextWithAddText(printer, configuration, baos, this.row, false,
                            Localization.getString("paragon.cash_in.total_amount"),
                            Printer.formatNumber(amount, 2, 9));
                    // Each CRLF advances row before writeInvalidMark is called with the new value,
                    // as the other row-producing helpers do.
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    this.row++;
                    root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, this.row, false);
                    baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    this.row++;
                    root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, this.row, false);

                    // Final texts are printed in the order addFinalText received them, all in the
                    // FINAL_TEXT section.
                    for (int index = 0; index < finalTexts.size(); index++) {
                        this.row = finalTexts.get(index).print(
                                printer, configuration, baos, row, "", false,
                                MessageItemInterface.SECTION_TYPE.FINAL_TEXT);
                    }

                    // printParams prints two pairs: cash register code with CHDU serial number,
                    // then creation date with receipt number.
                    StringBuilder sb = new StringBuilder();
                    sb.append(Localization.getString("paragon.dkp"));
                    sb.append(Localization.getString(":"));
                    PPEKKIdentity settings = configuration.getIdentity();
                    sb.append(Printer.formatString(settings.idData.
                            getOrganizationUnit().getCashRegisterCode(), 18, true));
                    StringBuilder sb1 = new StringBuilder();
                    sb1.append(Localization.getString("paragon.sn"));
                    sb1.append(Localization.getString(":"));
                    sb1.append(Printer.formatString(chdu.serialNumber, 12, true));
                    row = root.for_.EkasaReceipt.Info.printParams(configuration, false, printer, baos,
                            row, true, new String[]{sb.toString(), sb1.toString()});
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    sb.setLength(0);
                    sb.append(Printer.formatString(sdf.format(this.getCreateDate()), 20, true));
                    sb1.setLength(0);
                    sb1.append(Printer.formatString(Localization.getString("paragon.number"), 3, false));
                    sb1.append(":");
                    sdf = new SimpleDateFormat("yyyyMM");
                    sb1.append(sdf.format(this.getCreateDate()));
                    sb1.append("/");
                    // The number reads as creation year and month, a slash and the receipt number
                    // padded to five digits, e.g. receipt 42 gives yyyyMM/00042; values above
                    // 99999 print all their digits since %05d does not truncate.
                    sb1.append(String.format("%05d", this.getReceiptNumber()));
                    row = root.for_.EkasaReceipt.Info.printParams(configuration, false, printer, baos,
                            row, true, new String[]{sb.toString(), sb1.toString()});
                    row = root.for_.EkasaReceipt.Info.printAdditionalFooter(printer, configuration, baos, row, false, this.getAdditionalFooter());
                    byte[] data = baos.toByteArray();

                    this.ppekk.continuousPrint(this.ppekkUuid, this, data, this.chduIdentifier, false);
                    this.output.write(data);

                    // After the last chunk, the whole accumulated output goes to finishParagon
                    // with the same transaction id.
                    this.ppekk.finishParagon(this.output.toByteArray(), this, chduIdentifier);
                    break;
                }
            }
            // Reached only when the case body did not throw.
            this.currentState = state;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    /**
     * Accepted only before ITEMS is entered, since the header is printed on that transition; later
     * calls throw.
     */
    public void setAdditionalHeader(String additionalHeader) throws EKasaException {
        switch (this.currentState) {
            case NONE:
            case BEGIN: {
                this.cashIn.setAdditionalHeader(additionalHeader);
                return;
            }
        }
        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
    }

    public Date getIssueDate() {
        return this.cashIn.getIssueDate();
    }

    /**
     * Accepted only in NONE or BEGIN; from ITEMS on the call throws.
     */
    public void setIssueDate(Date issueDate) throws EKasaException {
        switch (this.currentState) {
            case NONE:
            case BEGIN: {
                this.cashIn.setIssueDate(issueDate);
                return;
            }
        }
        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
    }

    /**
     * The first call after begin moves to ITEMS, printing the additional header before this item,
     * while calls in NONE or after finish throw. The item is printed and sent to continuousPrint
     * before it is recorded in items and the wrapped command, so a print failure leaves it
     * unrecorded.
     */
    public void addItem(MessageItemInterfaceParagon item) throws EKasaException {
        if (this.currentState == State.BEGIN) {
            this.changeState(State.ITEMS);
        }
        if (this.currentState != State.ITEMS) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }

        try {
            logger.debug("eKasa Paragon [addItem]'");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            this.row = item.print(this.ppekk.getPrinter(),
                    this.ppekk.getConfiguration(this.ppekkUuid), baos, this.row, "", false,
                    MessageItemInterface.SECTION_TYPE.MAIN);

            byte[] data = baos.toByteArray();

            this.ppekk.continuousPrint(this.ppekkUuid, this, data, this.chduIdentifier, false);
            this.output.write(data);

            this.items.add(item);
            this.cashIn.addItem(item);
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    @Override
    public Date getCreateDate() {
        return this.cashIn.getCreateDate();
    }

    @Override
    public void setCreateDate(Date createDate) {
        this.cashIn.setCreateDate(createDate);
    }

    public void addFinalText(MessageItemInterfaceParagon item) throws EKasaException {
        // Only ItemPrint and ItemBarcode are accepted. There is no state check, and texts are
        // printed only when FINISH is entered, so ones added after finish are stored but not
        // printed by this class.
        if (!(item instanceof ItemPrint) && !(item instanceof ItemBarcode)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
        }
        this.cashIn.addFinalText(item);
        this.finalTexts.add(item);
    }

    public void finish() throws EKasaException {
        this.changeState(State.FINISH);
    }

    public void begin() throws EKasaException {
        this.changeState(State.BEGIN);
    }

    /**
     * Writes the logo when its index is above zero, the centered cash-in title and the shared
     * header, returning the advanced row. Missing identity data throws before anything is written.
     */
    private int generateHeader(AbstractPrinter printer, ChduContext configuration,
            long printerId, ByteArrayOutputStream baos, int row) throws EKasaException {
        logger.debug("eKasa Paragon [gener header data]'");
        try {
            PPEKKIdentity settings = configuration.getIdentity();
            if (settings.idData == null) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
            }
            int logo = this.getLogoHeader();
            if (logo > 0) {
                baos.write(printer.printNvImage(logo));
            }
            baos.write(Printer.alignText(printer, Localization.getString("paragon.cash_in"), PRINT_ALIGNMENT.CENTER));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            row++;
            root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, row, false);
            row = root.for_.EkasaReceipt.Info.printHeader(printer, configuration, printerId, baos, row, false);
            return row;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    /**
     * Prints the final footer through the wrapped command, starting from this command's current
     * row rather than a caller's row.
     */
    private int writeTpg(String tpg, AbstractPrinter printer, ChduContext configuration,
            ByteArrayOutputStream baos) throws EKasaException {
        return this.cashIn.printFinalFooter(tpg, printer, configuration, baos, this.row);
    }

    /**
     * Delegates to the wrapped command with the caller's row, not this.row.
     */
    @Override
    public final int printFiscalFooter(AbstractPrinter printer, ChduContext configuration,
            ByteArrayOutputStream baos, int row, String uid, String pkp, String okp, String qrCode) throws EKasaException {
        return this.cashIn.printFiscalFooter(printer, configuration, baos, row, uid, pkp, okp, qrCode);
    }

    @Override
    public final int printBody(String tpg, AbstractPrinter printer, ChduContext configuration,
            long printerId, ByteArrayOutputStream baos, int row) throws EKasaException {
        return this.cashIn.printBody(tpg, printer, configuration, printerId, baos, row);
    }

    @Override
    public final int printFinalFooter(String tpg, AbstractPrinter printer, ChduContext configuration,
            ByteArrayOutputStream baos, int row) throws EKasaException {
        return this.cashIn.printFinalFooter(tpg, printer, configuration, baos, row);
    }

    @Override
    public final boolean isAutoCutter() {
        // Reads the wrapped command's autoCutter field directly.
        return this.cashIn.autoCutter;
    }

    @Override
    public UUID getUUID() {
        return this.cashIn.getUUID();
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
        this.cashIn.configure(configuration);
    }

    /**
     * configuration is ignored; the message object comes from the wrapped command.
     */
    @Override
    public final Signer toMessage(ChduContext configuration) {
        return this.cashIn.getSFSObject();
    }

    @Override
    public String getType() {
        return this.cashIn.getType();
    }

    @Override
    public long getReceiptNumber() {
        return this.cashIn.getReceiptNumber();
    }

    @Override
    public void setReceiptNumber(long receiptNumber) {
        this.cashIn.setReceiptNumber(receiptNumber);
    }

    /**
     * Supplies the key used by changeState and addItem; the constructor does not set it.
     */
    @Override
    public void setPPEKKUID(UUID uuid) {
        this.ppekkUuid = uuid;
    }

    public void setLogoFooter(int logoIndex) {
        this.cashIn.setLogoFooter(logoIndex);
    }
}
