/*
 * Handles one payment on an open receipt. parseParams checks the seven text parameters and stores
 * them in fields, so it must run before the calculation. doCommand then works inside one database
 * transaction. It works out how much of the receipt total the payment covers in local currency,
 * plus any rounding and change. It builds the printed payment lines, moves the receipt state
 * forward (0x02/0x03 toward 0x04, 0x20/0x21 toward 0x22) once nothing remains to pay, and books
 * the amounts on payment method turnovers, rounding counters and the stored paragon, all held in
 * fm.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.PaymentMethod;
import sk.renbelix.ekasask.fm.data.PaymentModel;
import sk.renbelix.ekasask.fm.data.Turnover;
import sk.renbelix.ekasask.fm.enums.ParagonType;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;

public class Payment2 extends FmCommand {
    private static final Logger logger = LoggerManager.getLogger(Payment.class.getName());
    /**
     * Receipt row number from params[0], 0 to 9; in safe mode it must be one more than fm's
     * current row.
     */
    private int row;
    /**
     * Payment method id, 1 to 8 or 16; method 16 also receives the change amount (returnValue) on
     * its turnover, whichever method paid.
     */
    private int paymentID;
    /**
     * total is kept only as text in the PaymentModel; payedValue is in the payment's own currency
     * when exchangeRate is non-zero, and a zero exchangeRate means a local-currency payment.
     */
    private BigDecimal total, payedValue, exchangeRate;

    public Payment2(EKasa eKasa, AppCommunicationDriver communicationDriver, byte[] bytes, String[] params) {
        super(eKasa, communicationDriver, bytes, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(bytes) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    /**
     * Amount this payment covers in local currency after conversion or rounding; it is what gets
     * printed, booked on the method and added to the paragon.
     */
    private BigDecimal realPayedValue = BigDecimal.ZERO;
    /**
     * Change, computed as rounded total minus realPayedValue, so an overpayment is negative: 10.00
     * due paid with 20.00 gives -10.00. It stays zero for a partial payment.
     */
    private BigDecimal returnValue = BigDecimal.ZERO;
    /**
     * Total due minus its rounded value; it is printed and booked negated.
     */
    private BigDecimal roundValue = BigDecimal.ZERO;
    private String description;
    /**
     * Printed text for this payment, built up in doCommand and stored in the PaymentModel.
     */
    private String print = "";

    private PaymentMethod paymentMethod;
    /**
     * 0 when the printer reports its base font, else 1; it becomes the last digit of the escape
     * sequences in the total line.
     */
    private int baseFont = 0;

    @Override
    public byte doCommand(PPEKK ekk, FmFiscalMemory fm) {
        // Without the printer context nothing can be formatted, so the command fails with 0xFD
        // before fm is touched.
        if (ekk == null) return (byte) 0xFD;
        // Only AbstractPrinterInterface printers expose isBaseFont; any other printer keeps
        // baseFont at 0.
        if ((Object) ekk.getPrinter() instanceof AbstractPrinterInterface)
            baseFont = ((AbstractPrinterInterface) (Object) ekk.getPrinter()).isBaseFont() ? 0x00 : 0x01;
        String formatTotal = "";
        // Line widths come from fm.getCharCount(); with fewer than 26 columns the label and amount
        // share one style, e.g. 20 columns gives 'CELKOM: ' (8) + an 8-wide amount + ' EUR' (4) =
        // 20.
        if (fm.getCharCount() < 26)
            formatTotal = "~1B~21~1" + (0 + baseFont) + "CELKOM: %" + (fm.getCharCount() - 12) + "s EUR~1B~21~0" + (0 + baseFont) + "\n";
        else
            formatTotal = "~1B~21~3" + (0 + baseFont) + "CELKOM:~1B~21~1" + (0 + baseFont) + " %" + (fm.getCharCount() - 19) + "s EUR~1B~21~0" + (0 + baseFont) + "\n";
        // Each pattern pads the amount so the line fills the printer width, e.g. 32 columns: a
        // 10-char description, a space, a 17-wide amount and ' EUR' make 32.
        String formatStandard = "%-10s %" + (fm.getCharCount() - 15) + "s EUR\n";
        // Two lines: the description padded to 21 followed by the rate, then the foreign amount
        // times the rate equals the local amount.
        String formatExchangeRate = "%-21sKURZ%11s    \n" + "%-11sx%8s = %" + (fm.getCharCount() - 27) + "s EUR\n";
        String formatReturn = "VRÁTENÉ%" + (fm.getCharCount() - 11) + "s EUR\n";
        String formatNotReturn = "NEVRÁTENÉ%" + (fm.getCharCount() - 13) + "s EUR\n";
        String formatRound = "ZAOKRÚHLENIE:%" + (fm.getCharCount() - 17) + "s   \n";


        try {
            // Checked before the transaction starts, so there is nothing to close on this early
            // return.
            if (!fm.isDbOk()) return -2;
            // Fills every field the calculation below reads; any non-zero code aborts with no
            // change to fm.
            byte ret = this.parseParams();
            if (ret != 0) return ret;
            // Everything from here to endTransaction is one transaction; an early return after
            // this line ends it first without the success mark.
            fm.beginTransaction();

            // Invoice sales pay off the remaining invoice turnover
            switch (fm.getParagon().getSaleType()) {
                case faktura: {
                    // The amount due becomes the invoice turnover minus what the paragon has
                    // already received from earlier payments.
                    fm.setReceiptTotal(fm.getLocalInvoiceTurnover().add(fm.getParagon().getReceiptTotal().negate()));
                    break;
                }
                default: {
                    // Only on the first payment (state 0x02) of a VAT payer is the amount due
                    // replaced with the VAT-inclusive total; later payments continue from the
                    // remainder set by the previous one.
                    if (fm.getFmState() == 0x02 && fm.isVatPayer()) fm.setReceiptTotal(fm.getReceiptTotalWithVat());
                    break;
                }
            }

            // setScale with UNNECESSARY throws ArithmeticException instead of rounding if the
            // total has more than two significant decimals.
            BigDecimal actualTotal = fm.getReceiptTotal().setScale(2, RoundingMode.UNNECESSARY);
            // Paying more than is due is refused with 0x2A unless the method allows overpay or the
            // recap type is 3; the transaction is closed without the success mark.
            if (actualTotal.abs().compareTo(payedValue.abs()) < 0 && !paymentMethod.isOverpay() &&  fm.getParagon().getRecapType() != 3) {
                fm.endTransaction();
                return 0x2A;
            }

            // With a zero total, realPayedValue stays zero and only the rounding step below runs.
            if (actualTotal.abs().compareTo(BigDecimal.ZERO) != 0) {
                // Foreign currency: a zero amount means pay the whole total, converted at the rate
                // to two decimals (25.00 at rate 25 gives payedValue 1.00); otherwise the local
                // value is amount times rate (2.00 x 1.5 = 3.00).
                if (exchangeRate.compareTo(BigDecimal.ZERO) != 0) {

                    if (payedValue.compareTo(BigDecimal.ZERO)== 0 ){
                        payedValue = actualTotal.divide(exchangeRate, 2, BigDecimal.ROUND_HALF_UP);
                        realPayedValue = actualTotal;
                    } else {
                        realPayedValue = payedValue.multiply((exchangeRate)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }

                } else {
                    // Local currency with no amount pays the whole total. For method 16 after
                    // Function.isAfterRoundDate, or for a cash method, a total of at most 0.05 in
                    // magnitude is paid as 0.05 with the total's sign. Any other total is rounded
                    // to the method's minimum currency unit.
                    if (payedValue.compareTo(BigDecimal.ZERO) == 0 ){
                        if(paymentID == 16 && actualTotal.abs().compareTo(new BigDecimal("0.05")) <= 0 && Function.isAfterRoundDate()){
                            realPayedValue = new BigDecimal( actualTotal.compareTo(BigDecimal.ZERO) < 0? "-0.05":"0.05");

                        }else if (fm.getPaymentMethod(paymentID).isCash() && actualTotal.abs().compareTo(new BigDecimal("0.05")) <= 0 ){
                            realPayedValue = new BigDecimal(actualTotal.compareTo(BigDecimal.ZERO) < 0?"-0.05":"0.05");
                        }else {
                            realPayedValue = Function.round(actualTotal, fm.getPaymentMethod(paymentID).getMinCurrency(), RoundingMode.HALF_UP);
                        }
                    } else {
                        // Same rules applied to the given amount; in the 0.05 case the sign comes
                        // from the total, since parseParams never leaves payedValue negative.
                        if(paymentID == 16 && payedValue.abs().compareTo(new BigDecimal("0.05")) <= 0 && Function.isAfterRoundDate()){
                            realPayedValue = new BigDecimal( actualTotal.compareTo(BigDecimal.ZERO) < 0? "-0.05":"0.05");

                        }else if (fm.getPaymentMethod(paymentID).isCash() && payedValue.abs().compareTo(new BigDecimal("0.05")) <= 0 ){
                            realPayedValue = new BigDecimal(actualTotal.compareTo(BigDecimal.ZERO) < 0?"-0.05":"0.05");
                        }else {
                            realPayedValue = Function.round(payedValue, fm.getPaymentMethod(paymentID).getMinCurrency(), RoundingMode.HALF_UP);
                        }
                    }
                }
            }

            // If at least one minimum unit of the total stays unpaid, this is a partial payment
            // with no rounding and no change, e.g. total 10.00, paid 4.00, unit 0.01: 6.00 >=
            // 0.01.
            if (actualTotal.subtract(realPayedValue).compareTo(fm.getPaymentMethod(paymentID).getMinCurrency()) >= 0){
                roundValue = BigDecimal.ZERO;
            } else {
                if(actualTotal.abs().compareTo(BigDecimal.ZERO) != 0){
                    BigDecimal rounded = BigDecimal.ZERO;
                    // A total smaller than one unit is raised to one unit with the total's sign,
                    // e.g. 0.02 with unit 0.05 becomes 0.05, giving roundValue -0.03.
                    if (actualTotal.abs().compareTo(fm.getPaymentMethod(paymentID).getMinCurrency()) < 0){
                        rounded = actualTotal.compareTo(BigDecimal.ZERO) < 0 ? fm.getPaymentMethod(paymentID).getMinCurrency().negate() : fm.getPaymentMethod(paymentID).getMinCurrency();
                    } else {
                        rounded = Function.round(actualTotal, fm.getPaymentMethod(paymentID).getMinCurrency(),
                            RoundingMode.HALF_UP);
                    }

                    // Both values are measured from the rounded total, so the change leaves out
                    // the rounding difference.
                    roundValue = actualTotal.subtract(rounded);
                    returnValue = rounded.subtract(realPayedValue);

                } else {
                    roundValue = BigDecimal.ZERO;
                }
            }

            // BigDecimal.compareTo yields only -1, 0 or 1; what remains due after this payment and
            // its rounding is stored, floored at zero, e.g. 10.00 - 4.00 leaves 6.00 for the next
            // payment.
            switch (actualTotal.compareTo(realPayedValue.add(roundValue))) {
                case 1:
                    fm.setReceiptTotal(actualTotal.subtract(realPayedValue.add(roundValue)));
                    break;
                case 0:
                    fm.setReceiptTotal(BigDecimal.ZERO);
                    break;
                case -1:
                    fm.setReceiptTotal(BigDecimal.ZERO);
                    break;
            }

            // The payment line is added before the state switch so it comes before any change,
            // rounding and total lines.
            if (exchangeRate.compareTo(BigDecimal.ZERO) == 0)
                print += String.format(formatStandard, description, realPayedValue);
            else
                print += String.format(formatExchangeRate, description, exchangeRate, payedValue, exchangeRate, realPayedValue);

            // The first payment moves 0x02 to 0x03; once nothing remains due (zero or below) the
            // receipt reaches 0x04 and the closing lines are printed.
            switch (fm.getFmState()) {
                case 0x02: {
                    fm.setFmState(0x03);
                    if (fm.getReceiptTotal().compareTo(BigDecimal.ZERO) <= 0) {
                        fm.setFmState(0x04);
                        // Each VAT group with a non-zero local total goes to getVelkoobchod for
                        // velkoobchod sales and to getMaloobchod otherwise; their return values
                        // are not used.
                        for (Map.Entry<Character, Turnover> vat : fm.getVats().entrySet()) {
                            if (vat.getValue().getLocalTotal().compareTo(BigDecimal.ZERO) != 0) {
                                if (fm.getParagon().getSaleType() == ParagonType.velkoobchod) {
                                    fm.getFiscalLocalization().getVelkoobchod(vat.getValue());
                                } else {
                                    fm.getFiscalLocalization().getMaloobchod(vat.getValue());
                                }
                            }
                        }
                        // Recap type 3 prints the change (as returned or not returned, by the
                        // method's overpay flag) and the rounding, but no separator or total line.
                        if (fm.getParagon().getRecapType() != 3) {

                            if (returnValue.compareTo(BigDecimal.ZERO) != 0)
                                print += String.format(formatReturn, returnValue);
                            if (roundValue.compareTo(BigDecimal.ZERO) != 0)
                                print += String.format(formatRound, roundValue.negate());

                            print += Formatter.get().repeat('-', fm.getCharCount()) + "\n";
                            BigDecimal totalValue;
                            switch (fm.getParagon().getSaleType()) {
                                case velkoobchod: {
                                    // velkoobchod receipts show the total without VAT and others
                                    // show it with VAT; the printed total includes the rounding by
                                    // subtracting roundValue.
                                    totalValue = fm.getReceiptTotalNoVat().setScale(2, RoundingMode.UNNECESSARY);
                                    break;
                                }
                                default: {
                                    totalValue = fm.getReceiptTotalWithVat().setScale(2, RoundingMode.UNNECESSARY);
                                    break;
                                }
                            }
                            print += String.format(formatTotal, totalValue.add(roundValue.negate()));
                        } else {
                            if (returnValue.compareTo(BigDecimal.ZERO) != 0)
                                print += String.format(paymentMethod.isOverpay() ? formatReturn : formatNotReturn, returnValue);
                            if (roundValue.compareTo(BigDecimal.ZERO) != 0)
                                print += String.format(formatRound, roundValue.negate());
                        }
                    }
                    break;
                }

                // A later payment in 0x03 can only close the receipt; it repeats the 0x02 closing
                // steps without the first state change.
                case 0x03: {
                    if (fm.getReceiptTotal().compareTo(BigDecimal.ZERO) <= 0) {
                        fm.setFmState(0x04);
                        for (Map.Entry<Character, Turnover> vat : fm.getVats().entrySet()) {
                            if (vat.getValue().getLocalTotal().compareTo(BigDecimal.ZERO) != 0) {
                                if (fm.getParagon().getSaleType() == ParagonType.velkoobchod) {
                                    fm.getFiscalLocalization().getVelkoobchod(vat.getValue());
                                } else {
                                    fm.getFiscalLocalization().getMaloobchod(vat.getValue());
                                }
                            }
                        }
                        if (fm.getParagon().getRecapType() != 3) {


                            if (returnValue.compareTo(BigDecimal.ZERO) != 0)
                                print += String.format(formatReturn, returnValue);
                            if (roundValue.compareTo(BigDecimal.ZERO) != 0)
                                print += String.format(formatRound, roundValue.negate());
                            print += Formatter.get().repeat('-', fm.getCharCount()) + "\n";
                            BigDecimal totalValue;
                            switch (fm.getParagon().getSaleType()) {
                                case velkoobchod: {
                                    totalValue = fm.getReceiptTotalNoVat().setScale(2, RoundingMode.UNNECESSARY);
                                    break;
                                }
                                default: {
                                    totalValue = fm.getReceiptTotalWithVat().setScale(2, RoundingMode.UNNECESSARY);
                                    break;
                                }
                            }
                            print += String.format(formatTotal, totalValue.add(roundValue.negate()));
                        } else {
                            if (returnValue.compareTo(BigDecimal.ZERO) != 0)
                                print += String.format(paymentMethod.isOverpay() ? formatReturn : formatNotReturn, returnValue);
                            if (roundValue.compareTo(BigDecimal.ZERO) != 0)
                                print += String.format(formatRound, roundValue.negate());
                        }
                    }
                    break;
                }

                // Invoice states close the same way, but the printed total is the invoice turnover
                // and no VAT groups are passed on.
                case 0x20: {
                    fm.setFmState(0x21);
                    if (fm.getReceiptTotal().compareTo(BigDecimal.ZERO) <= 0) {
                        fm.setFmState(0x22);
                        if (fm.getParagon().getRecapType() != 3) {

                            if (returnValue.compareTo(BigDecimal.ZERO) != 0)
                            print += String.format(formatReturn, returnValue);
                            if (roundValue.compareTo(BigDecimal.ZERO) != 0)
                            print += String.format(formatRound, roundValue.negate());

                            print += Formatter.get().repeat('-', fm.getCharCount()) + "\n";
                            BigDecimal totalValue;
                            totalValue = fm.getLocalInvoiceTurnover().setScale(2, RoundingMode.UNNECESSARY);

                            print += String.format(formatTotal, totalValue.add(roundValue.negate()));
                        } else {
                            if (returnValue.compareTo(BigDecimal.ZERO) != 0)
                            print += String.format(paymentMethod.isOverpay() ? formatReturn : formatNotReturn, returnValue);
                            if (roundValue.compareTo(BigDecimal.ZERO) != 0)
                            print += String.format(formatRound, roundValue.negate());
                        }
                    }
                    break;
                }

                // A later invoice payment; like 0x20, it moves to 0x22 once nothing remains due.
                case 0x21: {
                    if (fm.getReceiptTotal().compareTo(BigDecimal.ZERO) <= 0) {
                        fm.setFmState(0x22);
                        if (fm.getParagon().getRecapType() != 3) {

                            if (returnValue.compareTo(BigDecimal.ZERO) != 0)
                                print += String.format(formatReturn, returnValue);
                            if (roundValue.compareTo(BigDecimal.ZERO) != 0)
                                print += String.format(formatRound, roundValue.negate());

                            print += Formatter.get().repeat('-', fm.getCharCount()) + "\n";
                            BigDecimal totalValue;
                            totalValue = fm.getLocalInvoiceTurnover().setScale(2, RoundingMode.UNNECESSARY);

                            print += String.format(formatTotal, totalValue.add(roundValue.negate()));
                        } else {
                            if (returnValue.compareTo(BigDecimal.ZERO) != 0)
                                print += String.format(paymentMethod.isOverpay() ? formatReturn : formatNotReturn, returnValue);
                            if (roundValue.compareTo(BigDecimal.ZERO) != 0)
                                print += String.format(formatRound, roundValue.negate());
                        }
                    }
                    break;
                }
            }

            // Foreign payments also record the amount in the payment's own currency.
            if (exchangeRate.compareTo(BigDecimal.ZERO) != 0)
                fm.getPaymentMethod(paymentID).appendExchangeLocalTurnover(payedValue);

            // A negative returnValue (overpayment change) lowers method 16's turnover.
            fm.getPaymentMethod(16).appendLocalTurnover(returnValue);
            fm.getPaymentMethod(paymentID).appendLocalTurnover(realPayedValue);
            fm.getPaymentMethod(paymentID).incLocalPaymentCounter();

            // Rounding is booked negated, split into negative and positive totals and counts; zero
            // rounding books nothing.
            if(roundValue.negate().compareTo(BigDecimal.ZERO)==-1){
                fm.getNegativeLocalCounter().appendRoundValue(roundValue.negate());
                fm.getReceiptRound().addRoundNegativeTotal(roundValue.negate());
                fm.getReceiptRound().incRoundNegativeCount();
            } else if (roundValue.negate().compareTo(BigDecimal.ZERO)==1){
                fm.getNegativeLocalCounter().appendRoundValue(roundValue.negate());
                fm.getReceiptRound().addRoundPositiveTotal(roundValue.negate());
                fm.getReceiptRound().incRoundPositiveCount();
            }

            // The receipt round data keeps the amount due before this payment and its rounding;
            // each payment overwrites it.
            fm.getReceiptRound().setTotal(actualTotal);
            fm.getReceiptRound().setRound(roundValue.negate());

            // The paragon total grows by the paid amount and the change, which the invoice case at
            // the top subtracts on the next payment.
            fm.getParagon().appendReceiptTotal(realPayedValue);
            fm.getParagon().setRound(roundValue.negate());
            fm.getParagon().appendReceiptTotal(returnValue);

            // The payment record keeps the raw total text, the local paid amount, the rate, the
            // description, the printed text and the current pre- and postlines.
            fm.getParagon().addPayment(new PaymentModel.Builder()
                    .setRow(row)
                    .setPaymentId(paymentID)
                    .setTotal(total.toString())
                    .setPayedAmount(realPayedValue.toString())
                    .setExchangeRate(exchangeRate.toString())
                    .setDescription(description)
                    .setPrintRepresentation(print)
                    .setPreline(fm.getPreline())
                    .setPostline(fm.getPostline())
                    .build());

            fm.getParagon().appendBinaryData(this.binary);


            // Pre- and postlines belong to this payment only, so they are cleared once stored.
            fm.setPreline(null);
            fm.setPostline(null);

            // The paragon is saved and marked successful before the transaction ends; any earlier
            // return leaves the mark unset.
            fm.saveDbParagon();
            fm.setTransactionSuccesfull();
            fm.endTransaction();
            return ret;
        } catch (FmStoreToDbException ex) {
            fm.endTransaction();
            logger.fatal("Database error", ex);
            Function.initFMDB(fm);
            return -2;
        }
    }

    /**
     * True when the value has no fractional part; compareTo ignores scale, so 3.00 is whole and
     * 2.50 is not.
     */
    private boolean isWhole(BigDecimal bigDecimal) {
        return bigDecimal.setScale(0, RoundingMode.HALF_UP).compareTo(bigDecimal) == 0;
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        PPEKK ppekk = eKasa.getPPEKK();
        // Only accepted while a receipt or invoice is open and unpaid or partly paid; any other
        // state gets the command-not-allowed code.
        switch (fm.getFmState()) {
            case 0x02:
            case 0x03:
            case 0x20:
            case 0x21: {
                // Exactly seven parameters: row, payment id, total, amount, exchange rate,
                // description, and the amount again.
                if (params.length != 7)
                    return Constant.FM_ERROR_PARAMETER_COUNT;  //BAD_CMD_PARM
                try {
                    row = Integer.parseInt(params[0]);
                    if (row < 0 || row > 9) {
                        return Constant.FM_ERROR_BAD_PARAMETER; //BAD_VALUE_TYPE
                    }

                    // In safe mode rows must arrive in order: row 3 is accepted only when the
                    // current row is 2.
                    if (fm.isSafeMode() && fm.getActualRow() != row - 1)
                        return Constant.FM_ERROR_BAD_ROW_NUMBERING; //CURRENT_ROW_MISMATCH

                    paymentID = Integer.parseInt(params[1]);
                    if (paymentID < 1 || (paymentID > 8 && paymentID != 16)) {
                        return Constant.FM_ERROR_BAD_PARAMETER; //BAD_VALUE_TYPE
                    }

                    paymentMethod = fm.getPaymentMethod(paymentID);

                    if (!Checkers.get().checkValueFormat(params[2], 7, 2)) {
                        return Constant.FM_ERROR_PARAMETER_FORMAT; //BAD_VALUE
                    }
                    total = new BigDecimal(params[2]);

                    if (!Checkers.get().checkValueFormat(params[3], 7, 2)) {
                        return Constant.FM_ERROR_PARAMETER_FORMAT; //BAD_VALUE
                    }

                    payedValue = new BigDecimal(params[3]);
                    // A negative amount becomes zero, which doCommand reads as paying the whole
                    // rest; a positive amount on a negative total is also reset to zero.
                    if (payedValue.compareTo(BigDecimal.ZERO) < 0)
                        payedValue = BigDecimal.ZERO;
                    else if(payedValue.compareTo(BigDecimal.ZERO) != 0){
                        if(fm.getReceiptTotal().setScale(2, RoundingMode.UNNECESSARY).compareTo(BigDecimal.ZERO) < 0){
                            payedValue = BigDecimal.ZERO;
                        }
                    }

                    // Non-cash methods other than 16 need whole multiples of their minimum unit,
                    // e.g. 1.20 / 0.50 = 2.4 gives 0x81; divide throws when the quotient has no
                    // exact decimal form or the unit is zero, which returns 0x26.
                    if (!paymentMethod.isCash() && paymentMethod.getFmId() != 16) {
                        try {
                            if (!isWhole(payedValue.divide(fm.getPaymentMethod(paymentID).getMinCurrency()))) {
                                return (byte) 0x81; //WRONG_DATA
                            }
                        } catch (Exception e) {
                            return 0x26;
                        }
                    }

                    // Rate format 2,4; a rate of zero selects the local-currency path in
                    // doCommand.
                    if (!Checkers.get().checkValueFormat(params[4], 2, 4))
                    {
                        return Constant.FM_ERROR_PARAMETER_FORMAT; //BAD_VALUE
                    }
                    try {
                        exchangeRate = new BigDecimal(params[4]);
                    } catch (NumberFormatException ex) {
                        return 0x27;
                    }

                    description = params[5];
                    // The description is cut to its first ten characters when its printable length
                    // is over ten.
                    if (Printer.getPrintableLength(ppekk.getPrinter(), description, true) > 10) {
                        description = description.substring(0, 10);
                    }
                    // Control characters 0x00 to 0x19 are refused with 0x28.
                    if (Function.matches(description, ".*[\\x00-\\x19].*"))
                        return 0x28;

                    description = ppekk.getPrinter().rewriteEscSequence(description, true, false);

                    if (!Checkers.get().checkValueFormat(params[6], 7, 2))
                    {
                        return Constant.FM_ERROR_PARAMETER_FORMAT; //BAD_VALUE
                    }

                    // params[6] replaces the amount read from params[3] under the same sign and
                    // multiple checks; only this second value reaches doCommand.
                    payedValue = new BigDecimal(params[6]);
                    if (payedValue.compareTo(BigDecimal.ZERO) < 0)
                        payedValue = BigDecimal.ZERO;
                    else if(payedValue.compareTo(BigDecimal.ZERO) != 0){
                        if(fm.getReceiptTotal().setScale(2, RoundingMode.UNNECESSARY).compareTo(BigDecimal.ZERO) < 0){
                            payedValue = BigDecimal.ZERO;
                        }
                    }
                    if (!paymentMethod.isCash() && paymentMethod.getFmId() != 16) {
                        try {
                            if (!isWhole(payedValue.divide(fm.getPaymentMethod(paymentID).getMinCurrency()))) {
                                return (byte) 0x81; //WRONG_DATA
                            }
                        } catch (Exception e) {
                            return 0x26;
                        }
                    }

                    return 0x0;
                } catch (NumberFormatException ex) {
                    return Constant.FM_ERROR_BAD_PARAMETER; //BAD_VALUE_TYPE
                }
            }
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; //BAD_MODE
        }
    }
}
