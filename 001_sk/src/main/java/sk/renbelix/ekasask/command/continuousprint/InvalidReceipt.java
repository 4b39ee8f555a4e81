/*
 * Builds an invalid (marked) receipt step by step, printing each section as soon as it is known
 * instead of all at once. A state machine of NONE, BEGIN, ITEMS, PAYMENT and FINISH enforces the
 * call order begin(), addItem() one or more times, setTotal(), optional setRounding() and
 * addPayment(), then finish(). Each step renders into a local buffer, sends it to
 * ppekk.continuousPrint with the shared tpg value, and appends the same bytes to output.
 * currentRow carries the running row count from step to step. The wrapped command-package receipt
 * holds the data and produces the totals, VAT table and message, and finish() hands the whole
 * printed image to ppekk.finishParagon.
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
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.chdu.ChduConnection;
import sk.renbelix.ekasask.command.EKasaServerMessageInterface;
import sk.renbelix.ekasask.command.ItemBarcode;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.MessageItemInterface;
import sk.renbelix.ekasask.command.MessageItemInterfaceParagon;
import sk.renbelix.ekasask.command.ReceiptNumberInterface;
import sk.renbelix.ekasask.command.ReceiptVatTable;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

/**
 * Wraps a sk.renbelix.ekasask.command.InvalidReceipt and forwards most getters, setters and print
 * callbacks to it; this class adds only the ordered, chunk-by-chunk printing and the state checks.
 */
public class InvalidReceipt
        extends AbstractContinuousPrintCommand
        implements EKasaServerMessageInterface, ReceiptNumberInterface {

    /**
     * Used only for debug traces in addItem, addPayment and writeHeader.
     */
    private static Logger logger = LoggerManager.getLogger(InvalidReceipt.class.getName());

    private static final boolean ENABLED = true;

    /**
     * Supplies the printer, the CHDU connection and the configuration, and receives every printed
     * chunk; this object registers itself with it in the constructor.
     */
    private PPEKK ppekk;

    /**
     * Null until setPPEKKUID runs; it is the key passed to ppekk.getConfiguration, ppekk.getCHDU
     * and ppekk.continuousPrint in every printing step.
     */
    private UUID ppekkUuid;

    /**
     * Taken from chdu.nextTransactionId() once, in the BEGIN step, then passed with every
     * continuousPrint chunk and to finishParagon, so all chunks of one receipt share it.
     */
    private String tpg;

    /**
     * Fully qualified because its simple name is the same as this class; it stores the items,
     * payments, totals, dates and receipt number.
     */
    private sk.renbelix.ekasask.command.InvalidReceipt receipt;

    /**
     * Allowed transitions run strictly in declaration order, and each one may start only from the
     * state just before it.
     */
    enum State {
        NONE, BEGIN, ITEMS, PAYMENT, FINISH
    }

    /**
     * Updated only at the end of a successful changeState, so a transition that throws leaves the
     * previous state in place.
     */
    private State currentState = State.NONE;

    private List<MessageItemInterfaceParagon> items = new ArrayList<>();

    private List<MessageItemInterfaceParagon> payments = new ArrayList<>();

    /**
     * Stored without printing; these are printed only during the FINISH step, in insertion order.
     */
    private List<MessageItemInterfaceParagon> finalTexts = new ArrayList<>();

    /**
     * Collects every chunk in the order it was sent to the printer, so finishParagon receives the
     * complete receipt from header to footer.
     */
    private ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Each print helper takes the current row and returns the next one, and writeInvalidMark is
     * given the row reached after each line.
     */
    private int currentRow = 0;

    // #############
    // CONSTRUCTOR
    private InvalidReceipt(
            PPEKK ppekk, boolean retail, int logoHeader)
            throws EKasaException {
        // The wrapped receipt is created and given its logo before this object is registered with
        // ppekk.
        this.ppekk = ppekk;
        receipt = sk.renbelix.ekasask.command.InvalidReceipt.getInstance(retail);
        receipt.setLogoHeader(logoHeader);

        ppekk.registerContinuousPrintCommand(this);
    }

    // #############
    // CONSTRUCTOR
    public static InvalidReceipt getInstance(
            PPEKK ppekk, boolean retail, int logoHeader)
            throws EKasaException {
        // Only way to construct the class, since the constructor is private.
        return new InvalidReceipt(ppekk, retail, logoHeader);
    }

    // ###############
    // GET LOGO HEDER
    public int getLogoHeader() {
        return receipt.getLogoHeader();
    }

    private boolean isRetail() {
        return receipt.retail;
    }

    // ##########################
    // GET ADDITIONAL FOOTER FROM COMMAND
    public String getAdditionalFooter() {
        return receipt.getAdditionalFooter();
    }

    public void setAdditionalFooter(String additionalFooter)
            throws EKasaException {
        receipt.setAdditionalFooter(additionalFooter);
    }

    // ##########################
    // GET ADDITIONAL HEADER FROM COMMAND
    public String getAdditionalHeader() {
        return receipt.getAdditionalHeader();
    }

    /**
     * Does the printing for the target state and then commits it; each case prints into its own
     * buffer, sends it with tpg and appends it to output.
     */
    private void changeState(State state)
            throws EKasaException {

        // ignorujeme ak mame rovnaky stav
        if (currentState.equals(state)) {
            return;
        }

        try {
            switch (state) {
                case NONE:
                    // NONE is only a starting state and can never be entered again.
                    throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);

                case BEGIN: {
                    // BEGIN may start only from NONE, so begin() can run once; for example,
                    // begin() after items were added throws.
                    if (currentState != State.NONE) {
                        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
                    }

                    ChduContext configuration = ppekk.getConfiguration(ppekkUuid);
                    ChduConnection chdu = ppekk.getCHDU(ppekkUuid);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // The header of a new receipt starts counting rows from zero.
                    currentRow = 0;

                    currentRow = writeHeader(ppekk.getPrinter(), ppekk.getConfiguration(ppekkUuid), ppekk.getId(), baos, currentRow);

                    // The transaction id is fetched before the first continuousPrint, which needs
                    // it, and stays the same for the rest of the receipt.
                    tpg = chdu.nextTransactionId();
                    byte[] data = baos.toByteArray();
                    ppekk.continuousPrint(ppekkUuid, this, data, tpg, false);

                    output.write(data);
                }
                break;

                case ITEMS: {
                    if (currentState != State.BEGIN) {
                        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
                    }

                    ChduContext configuration = ppekk.getConfiguration(ppekkUuid);
                    ChduConnection chdu = ppekk.getCHDU(ppekkUuid);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // Entering ITEMS prints the additional header just before the first item; this
                    // is why setAdditionalHeader is refused once ITEMS is reached.
                    currentRow = root.for_.EkasaReceipt.Info.printAdditionalHeader(
                            ppekk.getPrinter(), ppekk.getConfiguration(ppekkUuid), baos, currentRow, true,
                            getAdditionalHeader()
                    );

                    byte[] data = baos.toByteArray();
                    ppekk.continuousPrint(ppekkUuid, this, data, tpg, false);

                    output.write(data);
                }
                break;

                case PAYMENT: {
                    // PAYMENT can be entered only from ITEMS, which setTotal enforces as well.
                    if (currentState != State.ITEMS) {
                        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
                    }

                    AbstractPrinter printer = null;
                    ChduContext configuration = ppekk.getConfiguration(ppekkUuid);
                    printer = ppekk.getPrinter();
                    int chars = printer.getCharPerRow();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    StringBuilder sb = new StringBuilder();

                    if (isRetail()) {
                        // The label field is the row width minus the 9 passed to formatNumber and
                        // the 4 characters of " EUR"; with 42 characters per row the label gets 42
                        // - 9 - 4 = 29. Retail receipts use the plain total label, the others the
                        // label with VAT.
                        sb.append(Printer.formatString(Localization.getString("paragon.total"), (chars - 9 - 4), true));
                    } else {
                        sb.append(Printer.formatString(Localization.getString("paragon.total_with_vat"), (chars - 9 - 4), true));
                    }

                    // Amount is read from the wrapped receipt, not from the values given to
                    // setTotal.
                    long amount = receipt.getAmount();
                    sb.append(Printer.formatNumber(amount, 2, 9));
                    sb.append(" EUR");

                    // texts
                    baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    currentRow++;

                    // An invalid mark follows each printed line, at the row reached after that
                    // line.
                    root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, currentRow, true);

                    /// separator
                    baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    currentRow++;

                    root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, currentRow, true);

                    byte[] data = baos.toByteArray();
                    ppekk.continuousPrint(ppekkUuid, this, data, tpg, false);
                    output.write(data);
                }
                break;
                case FINISH: {
                    // FINISH is allowed only after setTotal has moved the receipt into PAYMENT.
                    if (currentState != State.PAYMENT) {
                        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
                    }

                    ChduConnection chdu = ppekk.getCHDU(ppekkUuid);
                    AbstractPrinter printer = ppekk.getPrinter();
                    ChduContext configuration = ppekk.getConfiguration(ppekkUuid);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Non-retail items and final texts are printed with "@" as the mark; retail
                    // ones get an empty mark.
                    String mark = isRetail() ? "" : "@";

                    // The double separator closing the payment block is printed only if at least
                    // one payment was added.
                    if (payments.size() > 0) {
                        baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
                        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        currentRow++;

                        root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, currentRow, true);
                    }

                    // The VAT table is built from the receipt contents and compared with the five
                    // values stored by setTotal; any difference throws BAD_TOTAL_PARAGON. Nothing
                    // from this step has been sent to the printer at that point, because baos is
                    // only sent at the end.
                    ReceiptVatTable vatTable = receipt.buildVatTable(configuration);
                    long taxBaseBasic = 0, basicVatAmount = 0,
                            taxBaseReduced = 0, reducedVatAmount = 0, taxFreeAmount = 0;
                    taxBaseBasic = receipt.getTaxBaseBasic();
                    basicVatAmount = receipt.getBasicVatAmount();
                    taxBaseReduced = receipt.getTaxBaseReduced();
                    reducedVatAmount = receipt.getReducedVatAmount();
                    taxFreeAmount = receipt.getTaxFreeAmount();
                    // Called before the totals comparison, so it runs even when the comparison
                    // then throws.
                    ppekk.generReceiptNumber(receipt);

                    if ((vatTable.getBasicVatAmount() != basicVatAmount)
                            || (vatTable.getReducedVatAmount() != reducedVatAmount)
                            || (vatTable.getTaxBaseBasic() != taxBaseBasic)
                            || (vatTable.getTaxBaseReduced() != taxBaseReduced)
                            || (vatTable.getTaxFreeAmount() != taxFreeAmount)
                    ) {
                        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_TOTAL_PARAGON);
                    }

                    PPEKKIdentity configData = configuration.getIdentity();
                    // VAT payers get the VAT table followed by an optional rounding line. Others
                    // get only the optional rounding line, followed by a double separator.
                    if (configData.idData.isPlatcaDph()) {

                        // VAT TABLE
                        currentRow = vatTable.printVatTable(printer, configuration, baos, currentRow, true);

                        // The rounding line is printed when rounding is nonzero, or for zero as
                        // well when Configuration.getShowZeroRoundingAmount() is true; it uses the
                        // same 9 plus 4 column layout as the total.
                        if ((getRounding() != 0) || Configuration.getShowZeroRoundingAmount()) {
                            StringBuilder sb = new StringBuilder();
                            sb.setLength(0);
                            sb.append(Printer.formatString(Localization.getString("paragon.rounding"), (printer.getCharPerRow() - 9 - 4), true));
                            sb.append(Printer.formatNumber(getRounding(), 2, 9));
                            sb.append(" EUR");

                            baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
                            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                            currentRow++;

                            root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, currentRow, true);
                        }

                    } else {

                        if ((getRounding() != 0) || Configuration.getShowZeroRoundingAmount()) {
                            StringBuilder sb = new StringBuilder();
                            sb.setLength(0);
                            sb.append(Printer.formatString(Localization.getString("paragon.rounding"), (printer.getCharPerRow() - 9 - 4), true));

                            sb.append(Printer.formatNumber(getRounding(), 2, 9));
                            sb.append(" EUR");

                            baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
                            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                            currentRow++;

                            root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, currentRow, true);

                            /// separator
                            baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
                            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                            currentRow++;

                            root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, currentRow, true);
                        }
                    }

                    // FINAL TEXTS
                    for (int index = 0; index < finalTexts.size(); index++) {
                        currentRow = finalTexts.get(index).print(printer, configuration, baos, currentRow, mark, true, MessageItemInterface.SECTION_TYPE.FINAL_TEXT);
                    }

                    // ########################
                    // SOFTWARE + DEVICE ID
                    // ########################
                    // eKasa zariadenia
                    StringBuilder sb = new StringBuilder();
                    sb.append(Localization.getString("paragon.dkp"));
                    sb.append(Localization.getString(":"));

                    // The cash register code and the CHDU serial number are formatted to 18 and 12
                    // characters and printed together on one parameter row.
                    sb.append(Printer.formatString(configuration.getIdentity().idData.getOrganizationUnit().getCashRegisterCode(), 18, true));

                    StringBuilder tmpSb = new StringBuilder();
                    tmpSb.append(Localization.getString("paragon.sn"));
                    tmpSb.append(Localization.getString(":"));
                    tmpSb.append(Printer.formatString(chdu.serialNumber, 12, true));
                    currentRow = root.for_.EkasaReceipt.Info.printParams(configuration, true, printer, baos, currentRow, true, new String[]{sb.toString(), tmpSb.toString()});

                    // ################
                    // RECETP NUMBER/DATE
                    // ################
                    // vypise ciselo ekasa paragonu  a datum
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    sb.setLength(0);
                    sb.append(Printer.formatString(sdf.format(getCreateDate()), 20, true));

                    tmpSb.setLength(0);
                    tmpSb.append(Printer.formatString(Localization.getString("paragon.number"), 3, false));
                    tmpSb.append(":");
                    sdf = new SimpleDateFormat("yyyyMM");
                    tmpSb.append(sdf.format(getCreateDate()));
                    tmpSb.append("/");
                    // Number line is the create date as yyyyMM, a slash and the receipt number
                    // padded to at least five digits; for example, number 42 becomes 00042 after
                    // the slash, and numbers above 99999 print in full.
                    tmpSb.append(String.format("%05d", getReceiptNumber()));
                    currentRow = root.for_.EkasaReceipt.Info.printParams(configuration, true, printer, baos, currentRow, true, new String[]{sb.toString(), tmpSb.toString()});

                    // footer
                    currentRow = root.for_.EkasaReceipt.Info.printAdditionalFooter(printer, configuration, baos, currentRow, true, getAdditionalFooter());

                    byte[] data = baos.toByteArray();
                    ppekk.continuousPrint(ppekkUuid, this, data, tpg, false);
                    output.write(data);

                    // ################
                    // REGISTER PAONAGRA
                    // ###############
                    ppekk.finishParagon(output.toByteArray(), this, tpg);
                }
            }

            // Reached only when the chosen case completed without throwing.
            currentState = state;

        } catch (IOException ioe) {
            // Writing a byte array to a ByteArrayOutputStream declares IOException through
            // OutputStream, and any such failure becomes a print-generation error.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    // ###
    // SET ADDITIONAL HEADER FOR PARAGON
    public void setAdditionalHeader(String pAdditionalHeader)
            throws EKasaException {

        // Accepted only before the ITEMS step, since the additional header is printed when the
        // first item arrives.
        switch (this.currentState) {
            case NONE:
            case BEGIN:
                break;
            default:
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }

        receipt.setAdditionalHeader(pAdditionalHeader);
    }

    // ###
    // GET ISSUE DATE
    public Date getIssueDate() {
        return receipt.getIssueDate();
    }

    // #################
    // SET ISSUE DATE
    public void setIssueDate(Date date)
            throws EKasaException {

        // Issue date can change only in NONE or BEGIN, the same window as the additional header.
        switch (this.currentState) {
            case NONE:
            case BEGIN:
                break;
            default:
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }

        receipt.setIssueDate(date);
    }

    // ############
    // ADD ITEM
    // ############
    public void addItem(MessageItemInterfaceParagon item)
            throws EKasaException {
        // The first item moves the receipt from BEGIN to ITEMS, which first prints the additional
        // header; later items find ITEMS already set.
        if (currentState == State.BEGIN) {
            changeState(State.ITEMS);
        }

        // Rejects items before begin() and after setTotal(), because the state is then NONE or
        // PAYMENT and beyond.
        if (currentState != State.ITEMS) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }

        try {
            logger.debug("eKasa Paragon [addItem]'");

            AbstractPrinter printer = ppekk.getPrinter();
            ChduContext configuration = ppekk.getConfiguration(ppekkUuid);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String mark = isRetail() ? "" : "@";

            // The item renders itself into the MAIN section, starting at the current row, and
            // returns the next row.
            currentRow = item.print(printer, configuration, baos, currentRow, mark, true, MessageItemInterface.SECTION_TYPE.MAIN);

            byte[] data = baos.toByteArray();
            ppekk.continuousPrint(ppekkUuid, this, data, tpg, false);
            output.write(data);

            // The item is stored only after its chunk was printed, so a print failure leaves it
            // out of the receipt.
            items.add(item);
            receipt.addItem(item);

        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    // SET TOTAL
    public void setTotal(
            long taxBaseBasic, long basicVatAmount,
            long taxBaseReduced, long reducedVatAmount,
            long taxFreeAmount)
            throws EKasaException {
        // ITEMS is entered only by addItem, so setTotal needs at least one item first.
        if (currentState != State.ITEMS) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }

        receipt.setTaxBaseBasic(taxBaseBasic);
        receipt.setBasicVatAmount(basicVatAmount);
        receipt.setTaxBaseReduced(taxBaseReduced);
        receipt.setReducedVatAmount(reducedVatAmount);
        receipt.setTaxFreeAmount(taxFreeAmount);

        // The totals are stored before the transition; FINISH later checks them against the
        // receipt's VAT table.
        changeState(State.PAYMENT);
    }

    // SET ROUNDING
    public void setRounding(long rounding)
            throws EKasaException {

        // Rounding can be set only between setTotal and finish; FINISH reads it for the rounding
        // line.
        if (currentState != State.PAYMENT) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }

        receipt.setRounding(rounding);
    }

    public long getRounding() {
        return receipt.getRounding();
    }

    // ADD PAYMENT
    public void addPayment(MessageItemInterfaceParagon item)
            throws EKasaException {
        if (currentState != State.PAYMENT) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }
        // Only ItemPrint and ItemBarcode entries are accepted as payments.
        if (!(item instanceof ItemPrint || item instanceof ItemBarcode)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
        }

        try {
            logger.debug("eKasa Paragon [addPayment]'");

            AbstractPrinter printer = ppekk.getPrinter();
            ChduContext configuration = ppekk.getConfiguration(ppekkUuid);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String mark = isRetail() ? "" : "@";

            // Payments use the MAIN section like items do; FINISH closes this block with a double
            // separator.
            currentRow = item.print(printer, configuration, baos, currentRow, mark, true, MessageItemInterface.SECTION_TYPE.MAIN);

            byte[] data = baos.toByteArray();
            ppekk.continuousPrint(ppekkUuid, this, data, tpg, false);
            output.write(data);

            payments.add(item);
            receipt.addPayment(item);

        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    @Override
    public Date getCreateDate() {
        return receipt.getCreateDate();
    }

    @Override
    public void setCreateDate(Date createDate) {
        receipt.setCreateDate(createDate);
    }

    // ADD FINAL TEXT
    public void addFinalText(MessageItemInterfaceParagon item)
            throws EKasaException {
        // Unlike the other adders this has no state check; texts added after finish() are stored
        // but not printed, because a second finish() does nothing.
        if (!(item instanceof ItemPrint || item instanceof ItemBarcode)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
        }

        receipt.addFinalText(item);
        finalTexts.add(item);
    }

    public void finish()
            throws EKasaException {
        // Fails unless setTotal was called; on success the whole receipt goes to finishParagon.
        changeState(State.FINISH);
    }

    public void begin()
            throws EKasaException {
        // Prints the header and obtains tpg; it must be the first step after construction.
        changeState(State.BEGIN);
    }

    /**
     * Prints the optional stored logo, an empty line and the header block; returns the next row.
     * Throws 28 when the configuration has no data in idData.
     */
    private int writeHeader(
            AbstractPrinter printer, ChduContext configuration, long id,
            ByteArrayOutputStream baos, int startRow
    )
            throws EKasaException {

        logger.debug("eKasa Paragon [gener header data]'");

        try {
            PPEKKIdentity configData = configuration.getIdentity();
            // Identity data is checked before anything is written, so a missing identity leaves
            // baos empty.
            if (configData.idData == null) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
            }

            // LOGO - if logo is set
            if (getLogoHeader() > 0) {
                baos.write(printer.printNvImage(getLogoHeader()));
            }

            /// hlavicka paragonu - empty line
            root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, startRow, true);

            // Returns the row after the header block, which becomes the starting row for the ITEMS
            // step.
            return root.for_.EkasaReceipt.Info.printHeader(printer, configuration, id, baos, startRow, true);

        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    private int writeSection(
            String tpg, AbstractPrinter printer, ChduContext configuration,
            ByteArrayOutputStream baos)
            throws EKasaException {

        return receipt.printFinalFooter(tpg, printer, configuration, baos, this.currentRow);
    }

    // ########
    // printFiscalFooter
    // ########
    @Override
    public final int printFiscalFooter(
            AbstractPrinter printer, ChduContext configuration,
            ByteArrayOutputStream baos, int startRow, String uid,
            String pkp, String okp, String qrCode)
            throws EKasaException {

        // Fiscal footer layout comes entirely from the wrapped receipt.
        return receipt.printFiscalFooter(printer, configuration, baos, startRow, uid, pkp, okp, qrCode);
    }

    @Override
    public final int printBody(String tpg, AbstractPrinter printer, ChduContext configuration, long deviceId, ByteArrayOutputStream baos, int startRow) throws EKasaException {
        // Body printing is forwarded unchanged to the wrapped receipt.
        return receipt.printBody(tpg, printer, configuration, deviceId, baos, startRow);
    }

    // ###################
    // printFinalFooter
    // ###################
    @Override
    public final int printFinalFooter(String tpg, AbstractPrinter printer,
                           ChduContext configuration,
                           ByteArrayOutputStream baos, int startRow)
            throws EKasaException {
        // Final footer layout comes from the wrapped receipt; this class does not print it during
        // FINISH.
        return receipt.printFinalFooter(tpg, printer, configuration, baos, startRow);
    }

    // ##################
    // isAutoCutter
    @Override
    public final boolean isAutoCutter() {
        // Reads the autoCutter field of the wrapped receipt directly.
        return receipt.autoCutter;
    }

    // ######
    // GET UUID
    @Override
    public UUID getUUID() {
        return receipt.getUUID();
    }

    // ##################
    // configure
    // ##################
    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
        // Configuration goes to the wrapped receipt, not to this wrapper.
        receipt.configure(configuration);
    }

    // ##################
    // toMessage
    @Override
    public final Signer toMessage(ChduContext configuration) {
        // The message is built by the wrapped receipt, which holds every item, payment and final
        // text added here.
        return receipt.toMessage(configuration);
    }

    // ##########
    // getType
    @Override
    public String getType() {
        return receipt.getType();
    }

    // ###################
    // get Receipt NUMBER
    @Override
    public long getReceiptNumber() {
        // Read back in FINISH to print the number line after ppekk.generReceiptNumber has been
        // given the wrapped receipt.
        return receipt.getReceiptNumber();
    }

    // ##########################
    // SET RECEIPT NUMBER
    @Override
    public void setReceiptNumber(long receiptNumber) {
        // Stored on the wrapped receipt, so getReceiptNumber returns the same value.
        receipt.setReceiptNumber(receiptNumber);
    }

    // ##################
    // SETS LOGO FOOTER FOR THIS RECEIPT
    public void setLogoFooter(int logoIndex) {
        receipt.setLogoFooter(logoIndex);
    }

    // #################################
    // SET PPEKK UID
    @Override
    public void setPPEKKUID(UUID pUid) {
        // Must be set before begin(), since every printing step looks up the configuration, CHDU
        // and printing target by this id.
        this.ppekkUuid = pUid;
    }

}
