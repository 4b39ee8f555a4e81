/*
 * Builds and prints fiscal summary reports on the e-kasa device: X reports that only read the
 * fiscal-memory counters, Z reports that are also journaled and start DU scheduler jobs, and an X5
 * service report that lists configuration. doCommand first validates the two parameters through
 * parseParams and checks the license. It then asks the device for its unsent-transaction count,
 * the serial from GetChduInfo and the cash register code, and stores them in fields. Next it picks
 * a layout generator by the configured line width. Each generator reads totals from FmFiscalMemory
 * and returns an InternalDocument, which doCommand passes to PPEKK.process inside an fm
 * transaction. The result is 0 on success, a parser code, -2 for database problems or -3 for
 * device errors.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.InternalDocument;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.internal.GetChduInfo;
import sk.renbelix.ekasask.command.internal.GetIdentityInfo;
import sk.renbelix.ekasask.command.internal.UnsendedTransaction;
import sk.renbelix.ekasask.downloadLicence.DownloadLicenseRunnable;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.PaymentMethod;
import sk.renbelix.ekasask.fm.data.Turnover;
import sk.renbelix.ekasask.fm.db.holder.DbShedulerData;
import sk.renbelix.ekasask.fm.enums.Align;
import sk.renbelix.ekasask.fm.enums.ParagonType;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.sheduler.SchedulerEvent;
import sk.renbelix.ekasask.sheduler.ShedulerRunnable;

public class PrintReport extends FmCommand {
    private static final Logger logger = LoggerManager.getLogger(PrintReport.class.getName());
    /**
     * Report letter taken from the first character of params[0]. Whenever parseParams returns 0,
     * it is either 'X' or 'Z'.
     */
    private char type;
    /**
     * Report number, 1 to 5 after successful parsing. A value of 1 makes the generators run with
     * computed = true, which hides zero rows and shows balances. A value of 5 selects the service
     * report for X. The number is also printed in the report title.
     */
    private int number;
    /**
     * These three fields are filled by doCommand from the three device queries before any
     * generator runs. The generators print them in their closing block, so a generator called
     * earlier would print 0 or empty strings.
     */
    private int unsent = 0;
    private String chduSN = "";
    private String kp = "";

    /**
     * Only logs the raw bytes as hex together with the parameter array. Parsing is deferred to
     * parseParams, which doCommand calls.
     */
    public PrintReport(EKasa app, AppCommunicationDriver ep, byte[] binary, String[] params) {
        super(app, ep, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    /**
     * Returns -2 before anything else if the fiscal-memory database is not usable. If parseParams
     * returns a nonzero code, that code is returned unchanged, so bad input never reaches a device
     * call.
     */
    @Override
    public byte doCommand(PPEKK ekasa, FmFiscalMemory fm) {
        try {
            if (!fm.isDbOk()) return -2;

            byte errorCode = parseParams();
            if (errorCode != 0) {
                return errorCode;
            }
            try {
                // The license check and the three status queries run before the transaction
                // begins. Any EKasaException they raise goes to the catch below, which records its
                // code with setLastPPEKKError and yields -3.
                DownloadLicenseRunnable.validateLicense(eKasa, ekasa, fm);
                UnsendedTransaction su = UnsendedTransaction.getInstance(false, false);
                ekasa.process(su);
                GetChduInfo gi = GetChduInfo.getInstance();
                ekasa.process(gi);
                GetIdentityInfo cc = GetIdentityInfo.getInstance(false);
                ekasa.process(cc);
                // Responses are read only after all three process calls have returned, so each
                // getResponse refers to a finished query.
                unsent = su.getResponse().getUnsendedTransactionCount();
                chduSN = gi.getResponse().getSn();
                kp = cc.getResponse().getCashRegisterCode();

                // setTransactionSuccesfull is reached only if generation, journaling and printing
                // inside this block all finish without an exception.
                fm.beginTransaction();
                Date date = new Date();
                switch (type) {
                    case 'X':
                        if (number > 0 && number < 5) {
                            // The layout is chosen by width: getCharCount() of 32 uses the narrow
                            // two-line layout, and 40 uses the single-line one. number == 1
                            // becomes computed. For X1 to X4 the document is only printed; nothing
                            // is written to the journal.
                            AbstractCommand ed = fm.getCharCount() <= 32 ? generateReport32(date, fm, false, number == 1) : generateReport(date, fm, false, number == 1);
                            ekasa.process(ed);
                        }
                        if (number == 5) {
                            // X5 uses its own generator, which takes no reset or computed flag.
                            AbstractCommand ed = generateServiceReport(date, fm);
                            ekasa.process(ed);
                        }
                        break;
                    case 'Z':
                        // A Z report of any number is built with reset = true, which adds the
                        // daily report number line. Z5 also builds a normal report here, not the
                        // service report.
                        AbstractCommand ed = fm.getCharCount() <= 32 ? generateReport32(date, fm, true, (number == 1)) : generateReport(date, fm, true, (number == 1));
                        // The last report date is set and the journal entry is created before
                        // printing. confirmJournal with the document UUID runs only after the
                        // print call returns without an EKasaException.
                        fm.setLastReportDate(date);
                        fm.createJournalReport(fm, date, binary, ed, ParagonType.uzavierka);
                        // For Z5 the document is journaled and confirmed but never sent to the
                        // device.
                        if (number > 0 && number < 5) {
                            ekasa.process(ed);
                        }
                        fm.confirmJournal(ed.getUUID());
                        // Function.memory is opened around the schedule lookup, and the null check
                        // covers the case where this fm id has no schedule list. Each entry
                        // flagged isDu gets its own new thread running ShedulerRunnable with
                        // SchedulerEvent.DU. The threads are not joined, so doCommand continues
                        // without waiting for them.
                        Function.memory.open();
                        if (Function.memory.getShedule(fm.getFmId()) != null) {
                            for (DbShedulerData item : Function.memory.getShedule(fm.getFmId())) {
                                if (item.isDu()) {
                                    new Thread(new ShedulerRunnable(SchedulerEvent.DU, item)).start();
                                }
                            }
                        }
                        Function.memory.close();
                        break;
                }
                fm.setTransactionSuccesfull();
                fm.endTransaction();

                // errorCode is 0 here, because any nonzero value was already returned earlier.
                return errorCode;
            } catch (EKasaException e) {
                // On a device error the transaction is ended without setTransactionSuccesfull and
                // Function.initFMDB is called on fm. The device error code is stored on fm, and
                // the method falls through to -3.
                fm.endTransaction();
                Function.initFMDB(fm);
                fm.setLastPPEKKError(e.getErrorCode());
            }


            return -3;
        } catch (FmStoreToDbException e) {
            // Database failures follow the same end-and-reinitialize steps and are logged as
            // fatal. They map to -2, the same code as an unusable database at the start.
            fm.endTransaction();
            Function.initFMDB(fm);
            logger.fatal("Database error", e);
            return -2;
        }

    }

    /**
     * Narrow layout for printer lines of 32 characters or fewer. Most entries put the label on one
     * line and the count and amount on the next. Value widths are chars minus the label length, so
     * each value ends at the right margin. The smallest such width is chars - 17, so chars must
     * exceed 17 for every width to stay positive. reset adds the daily report number; computed
     * hides zero rows and enables per-payment balance rows.
     */
    private InternalDocument generateReport32(Date date, FmFiscalMemory fm, boolean reset, boolean computed) throws EKasaException {

        String row = " ";
        int chars = fm.getCharCount();
        InternalDocument doc = InternalDocument.getInstance();
        doc.setAutoCutter(fm.getAutoCut());

        // Only non-empty header lines from fm are printed; blank lines are dropped rather than
        // kept as spacing.
        for (String line : fm.getHeader()) {
            if (!line.isEmpty()) {
                doc.addItem(ItemPrint.getInstance(line));
            }
        }
        doc.addItem(ItemPrint.getInstance(row));
        doc.addItem(ItemPrint.getInstance(Formatter.get().repeat('*', chars)));
        // The title combines the letter from reset with the number field. For example, reset false
        // and number 3 give "Prehľadová uzávierka *X3*".
        doc.addItem(ItemPrint.getInstance(Formatter.get().align("Prehľadová uzávierka *" + (reset ? "Z" : "X") + number + "*", chars, Align.center)));
        doc.addItem(ItemPrint.getInstance(Formatter.get().align("Denná", chars, Align.center)));
        doc.addItem(ItemPrint.getInstance(Formatter.get().repeat('*', chars)));
        doc.addItem(ItemPrint.getInstance(row));

        if (reset) {
            doc.addItem(ItemPrint.getInstance(String.format("DENNÁ SPRÁVA:%" + (chars - 13) + "s", fm.getReportNumber())));
        }
        // setScale(2, RoundingMode.UNNECESSARY) pads GT to two decimals, so 1234.5 prints as
        // 1234.50. A GT with more nonzero decimals raises ArithmeticException.
        doc.addItem(ItemPrint.getInstance(String.format("GT:%" + (chars - 3) + "s", fm.getGT().setScale(2, RoundingMode.UNNECESSARY))));
        doc.addItem(ItemPrint.getInstance(row));


        // Covers VAT groups 'A' through 'H' (the loop stops before 'I') and skips groups whose
        // rate is null. Every configured group is added to the total even when its row is hidden,
        // and the total line is always printed. Width example: "OBRAT ", the letter, the 7-wide
        // rate and the percent sign take 15 characters. With chars 32 the amount is right-aligned
        // in 17, so the row is exactly 32 wide.
        BigDecimal total = BigDecimal.ZERO;
        for (char i = 'A'; i < 'I'; i++) {
            if (fm.getVat(i).getVat() != null) {
                if (fm.getVat(i).getGlobalTotal().compareTo(BigDecimal.ZERO) != 0 || !computed)
                    doc.addItem(ItemPrint.getInstance(String.format("OBRAT %s%7s%%%" + (chars - 15) + "s", i, fm.getVat(i).getVat(), fm.getVat(i).getGlobalTotal())));
                total = total.add(fm.getVat(i).getGlobalTotal());
            }
        }

        // Only the count line depends on the filter. The amount line below is always added,
        // right-aligned across the full width.
        if (fm.getInvoiceTurnover().compareTo(BigDecimal.ZERO) != 0 || !computed)
            doc.addItem(ItemPrint.getInstance(String.format("ÚHRADA POHĽ.   :POČ:%05d", fm.getinvoiceCounter())));
        doc.addItem(ItemPrint.getInstance(String.format("%" + chars + "s", fm.getInvoiceTurnover())));


        // "OBRAT CELKOM" is 12 characters long, hence the width chars - 12.
        doc.addItem(ItemPrint.getInstance(String.format("OBRAT CELKOM%" + (chars - 12) + "s", total)));

        doc.addItem(ItemPrint.getInstance(" "));
        // The same pattern is used for tax bases; the prefix "ZDAŇ ", letter, rate and percent
        // sign is 14 characters.
        total = BigDecimal.ZERO;
        for (char i = 'A'; i < 'I'; i++) {
            if (fm.getVat(i).getVat() != null) {
                if (fm.getVat(i).getGlobalBase().compareTo(BigDecimal.ZERO) != 0 || !computed)
                    doc.addItem(ItemPrint.getInstance(String.format("ZDAŇ %s%7s%%%" + (chars - 14) + "s", i, fm.getVat(i).getVat(), fm.getVat(i).getGlobalBase())));
                total = total.add(fm.getVat(i).getGlobalBase());
            }
        }
        doc.addItem(ItemPrint.getInstance(String.format("ZDAŇ CELKOM%" + (chars - 11) + "s", total)));

        doc.addItem(ItemPrint.getInstance(row));

        // The same pattern is used for VAT amounts, with the 13-character prefix "DAŇ ", letter,
        // rate and percent sign.
        total = BigDecimal.ZERO;
        for (char i = 'A'; i < 'I'; i++) {
            if (fm.getVat(i).getVat() != null) {
                if (fm.getVat(i).getGlobalVat().compareTo(BigDecimal.ZERO) != 0 || !computed)
                    doc.addItem(ItemPrint.getInstance(String.format("DAŇ %s%7s%%%" + (chars - 13) + "s", i, fm.getVat(i).getVat(), fm.getVat(i).getGlobalVat())));
                total = total.add(fm.getVat(i).getGlobalVat());
            }
        }
        doc.addItem(ItemPrint.getInstance(String.format("DAŇ CELKOM%" + (chars - 10) + "s", total)));
        // Each counter block below prints a label line and then a " POČ:" line. The zero-padded
        // five-digit count fills 10 characters, leaving chars - 10 for the amount; for example, a
        // count of 7 prints as 00007.
        if (fm.getInvalidReceiptCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance(row));
            doc.addItem(ItemPrint.getInstance("NEPLATNÝ DOKLAD:"));
            doc.addItem(ItemPrint.getInstance(String.format(" POČ:%05d%" + (chars - 10) + "s", fm.getInvalidReceiptCount(), fm.getInvalidReceiptTotal())));
            doc.addItem(ItemPrint.getInstance(row));
        }
        if (fm.getNegativeGlobalCounter().getVoidCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance("STORNO POLOŽKY :"));
            doc.addItem(ItemPrint.getInstance(String.format(" POČ:%05d%" + (chars - 10) + "s", fm.getNegativeGlobalCounter().getVoidCount(), fm.getNegativeGlobalCounter().getVoidValue())));
        }

        if (fm.getNegativeGlobalCounter().getReturnCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance("VRÁT. POLOŽKY  :"));
            doc.addItem(ItemPrint.getInstance(String.format(" POČ:%05d%" + (chars - 10) + "s", fm.getNegativeGlobalCounter().getReturnCount(), fm.getNegativeGlobalCounter().getReturnValue())));
        }

        if (fm.getGlobalDiscountTotalCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance("ZĽAVA CELKOM   :"));
            doc.addItem(ItemPrint.getInstance(String.format(" POČ:%05d%" + (chars - 10) + "s", fm.getGlobalDiscountTotalCount(), fm.getGlobalDiscountTotal())));
        }

        if (fm.getNegativeGlobalCounter().getNegativeCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance("VRÁTENÉ OBALY  :"));
            doc.addItem(ItemPrint.getInstance(String.format(" POČ:%05d%" + (chars - 10) + "s", fm.getNegativeGlobalCounter().getNegativeCount(), fm.getNegativeGlobalCounter().getNegativeValue())));
        }

        if (fm.getNegativeGlobalCounter().getAllNegativeCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance("ZÁPORNÝ OBRAT  :"));
            doc.addItem(ItemPrint.getInstance(String.format(" POČ:%05d%" + (chars - 10) + "s", fm.getNegativeGlobalCounter().getAllNegativeCount(), fm.getNegativeGlobalCounter().getAllNegativeTotal())));
        }

        if (fm.getNegativeGlobalCounter().getDestroyedCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance(row));
            doc.addItem(ItemPrint.getInstance("ZRUŠENÉ PREDAJE:"));
            doc.addItem(ItemPrint.getInstance(String.format(" POČ:%05d%" + (chars - 10) + "s", fm.getNegativeGlobalCounter().getDestroyedCount(), fm.getNegativeGlobalCounter().getDestroyedValue())));
        }
        // The rounding blocks are printed regardless of computed. The combined row adds the
        // positive and negative counts and sums both totals as they are stored.
        doc.addItem(ItemPrint.getInstance(row));
        doc.addItem(ItemPrint.getInstance("CELKOM ZAOK.(+):"));

        doc.addItem(ItemPrint.getInstance(String.format(" POČ:%05d%" + (chars - 10) + "s", fm.getReceiptRound().getRoundPositiveCount(), fm.getReceiptRound().getRoundPositiveTotal())));

        doc.addItem(ItemPrint.getInstance("CELKOM ZAOK.(-):"));


        doc.addItem(ItemPrint.getInstance(String.format(" POČ:%05d%" + (chars - 10) + "s", fm.getReceiptRound().getRoundNegativeCount(), fm.getReceiptRound().getRoundNegativeTotal())));

        doc.addItem(ItemPrint.getInstance("CELKOM ZAOK.   :"));


        doc.addItem(ItemPrint.getInstance(String.format(" POČ:%05d%" + (chars - 10) + "s", fm.getReceiptRound().getRoundNegativeCount() + fm.getReceiptRound().getRoundPositiveCount(), fm.getReceiptRound().getRoundNegativeTotal().add(fm.getReceiptRound().getRoundPositiveTotal()))));
        doc.addItem(ItemPrint.getInstance(row));
        doc.addItem(ItemPrint.getInstance("SÚPIS PLATIDIEL:"));


        // vkladCLK and vyberCLK sum the deposit and withdrawal counts of all payment methods,
        // including those whose rows were hidden.
        int vkladCLK = 0;
        int vyberCLK = 0;
        // Rows appear in the iteration order of the Map returned by getPaymentMethods.
        for (Map.Entry<Integer, PaymentMethod> platidlo : (fm.getPaymentMethods()).entrySet()) {
            if (platidlo.getValue().getPaymentCount() != 0 || !computed) {
                doc.addItem(ItemPrint.getInstance(String.format("%02d %-10s :%04d", platidlo.getKey(), platidlo.getValue().getName(), platidlo.getValue().getPaymentCount())));
                doc.addItem(ItemPrint.getInstance(String.format(" %11s%" + (chars - 12) + "s", platidlo.getValue().getGlobalTurnover(), platidlo.getValue().getExchangeGlobalTurnover())));
            }

            if (platidlo.getValue().getDepositeCount() != 0 || !computed) {
                doc.addItem(ItemPrint.getInstance(String.format("%02d VKLAD      :%04d", platidlo.getKey(), platidlo.getValue().getDepositeCount())));
                doc.addItem(ItemPrint.getInstance(String.format(" %11s", platidlo.getValue().getGlobalDeposite())));

            }

            if (platidlo.getValue().getWithdrawCount() != 0 || !computed) {
                doc.addItem(ItemPrint.getInstance(String.format("%02d VÝBER      :%04d", platidlo.getKey(), platidlo.getValue().getWithdrawCount())));
                doc.addItem(ItemPrint.getInstance(String.format(" %11s", platidlo.getValue().getGlobalWithdraw())));
            }

            // Balance is turnover plus deposits minus withdrawals, for example 100.00 + 50.00 -
            // 30.00 = 120.00. It is shown only when computed is true and the balance is nonzero,
            // so reports 2 to 4 never show it.
            if ((platidlo.getValue().getGlobalTurnover().add(platidlo.getValue().getGlobalDeposite()).add(platidlo.getValue().getGlobalWithdraw().negate())).compareTo(BigDecimal.ZERO) != 0 && computed) {
                doc.addItem(ItemPrint.getInstance(String.format("%02d ZOSTATOK", platidlo.getKey())));
                doc.addItem(ItemPrint.getInstance(String.format(" %11s", platidlo.getValue().getGlobalTurnover().add(platidlo.getValue().getGlobalDeposite()).add(platidlo.getValue().getGlobalWithdraw().negate()))));
            }
            vkladCLK += platidlo.getValue().getDepositeCount();
            vyberCLK += platidlo.getValue().getWithdrawCount();
        }
        // These summary lines carry counts only, padded to four digits, with no amounts.
        doc.addItem(ItemPrint.getInstance("VKLAD CELKOM    :"));
        doc.addItem(ItemPrint.getInstance(String.format(" POČ:%04d", vkladCLK)));

        doc.addItem(ItemPrint.getInstance("VÝBER CELKOM"));


        doc.addItem(ItemPrint.getInstance(String.format(" POČ:%04d", vyberCLK)));
        doc.addItem(ItemPrint.getInstance("VKLAD/VÝBER CLK.:"));
        doc.addItem(ItemPrint.getInstance(String.format(" POČ:%04d", fm.getDespositeWithdrawCount())));
        doc.addItem(ItemPrint.getInstance(" "));


        // The closing block prints the values doCommand fetched from the device, followed by a
        // star line and the centered generation date.
        doc.addItem(ItemPrint.getInstance(String.format("EKASA NEODOSLANÉ:%" + (chars - 17) + "s", unsent)));

        doc.addItem(ItemPrint.getInstance(String.format("SN CHDÚ:%" + (chars - 8) + "s", chduSN)));
        doc.addItem(ItemPrint.getInstance(String.format("KÓD POKLADNE:%" + (chars - 13) + "s", kp)));
        doc.addItem(ItemPrint.getInstance(Formatter.get().repeat('*', chars)));
        doc.addItem(ItemPrint.getInstance(Formatter.get().align(Formatter.get().generateStringDate("dd/MM/yyyy kk:mm", date), chars, Align.center)));

        return doc;
    }

    /**
     * Wide layout for lines longer than 32 characters, with label, count and amount on one line.
     * Most rows have a fixed part of 26 characters (for example "STORNO POLOŽKY : POČ:" plus five
     * digits); payment rows use 30 and the report-number row 20. Since chars is at least 33 here,
     * every computed width stays positive. Unlike the narrow layout, it also prints group 'X' as
     * "VO", package counters and a fixed notice line.
     */
    private InternalDocument generateReport(Date date, FmFiscalMemory fm, boolean reset, boolean computed) throws EKasaException {
        String row = " ";
        int chars = fm.getCharCount();
        InternalDocument doc = InternalDocument.getInstance();
        doc.setAutoCutter(fm.getAutoCut());

        for (String line : fm.getHeader()) {
            if (!line.isEmpty()) {
                doc.addItem(ItemPrint.getInstance(line));
            }
        }
        doc.addItem(ItemPrint.getInstance(row));

        doc.addItem(ItemPrint.getInstance(Formatter.get().repeat('*', chars)));
        doc.addItem(ItemPrint.getInstance(Formatter.get().align("Prehľadová uzávierka *" + (reset ? "Z" : "X") + number + "*", chars, Align.center)));
        doc.addItem(ItemPrint.getInstance(Formatter.get().align("Denná", chars, Align.center)));
        doc.addItem(ItemPrint.getInstance(Formatter.get().repeat('*', chars)));
        doc.addItem(ItemPrint.getInstance(row));

        if (reset) {
            // "ČÍSLO DENNEJ SPRÁVY:" is 20 characters long.
            doc.addItem(ItemPrint.getInstance(String.format("ČÍSLO DENNEJ SPRÁVY:%" + (chars - 20) + "s", fm.getReportNumber())));
        }
        doc.addItem(ItemPrint.getInstance(String.format("KUMULOVANÝ OBRAT:%" + (chars - 17) + "s", fm.getGT().setScale(2, RoundingMode.UNNECESSARY))));
        doc.addItem(ItemPrint.getInstance(row));


        BigDecimal total = BigDecimal.ZERO;
        for (char i = 'A'; i < 'I'; i++) {
            if (fm.getVat(i).getVat() != null) {
                if (fm.getVat(i).getGlobalTotal().compareTo(BigDecimal.ZERO) != 0 || !computed)
                    doc.addItem(ItemPrint.getInstance(String.format("OBRAT %s%7s%%%" + (chars - 15) + "s", i, fm.getVat(i).getVat(), fm.getVat(i).getGlobalTotal())));
                total = total.add(fm.getVat(i).getGlobalTotal());
            }
        }

        // The 25 is "ÚHRADA POHĽ.   :POČ:" (20 characters) plus five count digits. Here the count
        // and the amount share one row under the same condition.
        if (fm.getInvoiceTurnover().compareTo(BigDecimal.ZERO) != 0 || !computed)
            doc.addItem(ItemPrint.getInstance(String.format("ÚHRADA POHĽ.   :POČ:%05d%" + (chars - 25) + "s", fm.getinvoiceCounter(), fm.getInvoiceTurnover())));


        doc.addItem(ItemPrint.getInstance(String.format("OBRAT CELKOM%" + (chars - 12) + "s", total)));
        // Group 'X' lies outside the 'A' to 'H' loop, so its turnover is not part of OBRAT CELKOM.
        // The row is "OBRAT VO" padded to 14 characters, followed by the amount.
        if (fm.getVat('X').getGlobalTotal().compareTo(BigDecimal.ZERO) != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance(String.format("OBRAT %s%6s%" + (chars - 14) + "s", "VO", " ", fm.getVat('X').getGlobalTotal())));
        }
        doc.addItem(ItemPrint.getInstance(row));


        doc.addItem(ItemPrint.getInstance("OBRAT VO A 0% JE NA PORTÁLI SFS SPOJENÝ"));
        doc.addItem(ItemPrint.getInstance(row));

        total = BigDecimal.ZERO;
        for (char i = 'A'; i < 'I'; i++) {
            if (fm.getVat(i).getVat() != null) {
                if (fm.getVat(i).getGlobalBase().compareTo(BigDecimal.ZERO) != 0 || !computed)
                    doc.addItem(ItemPrint.getInstance(String.format("ZDAŇ %s%7s%%%" + (chars - 14) + "s", i, fm.getVat(i).getVat(), fm.getVat(i).getGlobalBase())));
                total = total.add(fm.getVat(i).getGlobalBase());
            }
        }
        doc.addItem(ItemPrint.getInstance(String.format("ZDAŇ CELKOM%" + (chars - 11) + "s", total)));
        // The VO row in the tax-base section prints the same getGlobalTotal value of group 'X' as
        // the turnover row, behind a 13-character prefix.
        if (fm.getVat('X').getGlobalTotal().compareTo(BigDecimal.ZERO) != 0 || !computed)
            doc.addItem(ItemPrint.getInstance(String.format("ZDAŇ %s%6s%" + (chars - 13) + "s", "VO", " ", fm.getVat('X').getGlobalTotal())));
        doc.addItem(ItemPrint.getInstance(row));

        total = BigDecimal.ZERO;
        for (char i = 'A'; i < 'I'; i++) {
            if (fm.getVat(i).getVat() != null) {
                if (fm.getVat(i).getGlobalVat().compareTo(BigDecimal.ZERO) != 0 || !computed)
                    doc.addItem(ItemPrint.getInstance(String.format("DAŇ %s%7s%%%" + (chars - 13) + "s", i, fm.getVat(i).getVat(), fm.getVat(i).getGlobalVat())));
                total = total.add(fm.getVat(i).getGlobalVat());
            }
        }
        doc.addItem(ItemPrint.getInstance(String.format("DAŇ CELKOM%" + (chars - 10) + "s", total)));
        // Unlike the narrow layout, the spacer after the invalid-receipt block is printed even
        // when the block itself is hidden.
        if (fm.getInvalidReceiptCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance(row));
            doc.addItem(ItemPrint.getInstance(String.format("NEPLATNÝ DOKLAD: POČ:%05d%" + (chars - 26) + "s", fm.getInvalidReceiptCount(), fm.getInvalidReceiptTotal())));

        }
        doc.addItem(ItemPrint.getInstance(row));
        if (fm.getNegativeGlobalCounter().getVoidCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance(String.format("STORNO POLOŽKY : POČ:%05d%" + (chars - 26) + "s", fm.getNegativeGlobalCounter().getVoidCount(), fm.getNegativeGlobalCounter().getVoidValue())));
        }

        if (fm.getNegativeGlobalCounter().getReturnCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance(String.format("VRÁT. POLOŽKY  : POČ:%05d%" + (chars - 26) + "s", fm.getNegativeGlobalCounter().getReturnCount(), fm.getNegativeGlobalCounter().getReturnValue())));
        }

        if (fm.getNegativeGlobalCounter().getAllNegativeCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance(String.format("ZÁPORNÝ OBRAT  : POČ:%05d%" + (chars - 26) + "s", fm.getNegativeGlobalCounter().getAllNegativeCount(), fm.getNegativeGlobalCounter().getAllNegativeTotal())));
            doc.addItem(ItemPrint.getInstance(row));
        }

        if (fm.getGlobalDiscountTotalCount() != 0 || !computed) {

            doc.addItem(ItemPrint.getInstance(String.format("ZĽAVA CELKOM   : POČ:%05d%" + (chars - 26) + "s", fm.getGlobalDiscountTotalCount(), fm.getGlobalDiscountTotal())));
            doc.addItem(ItemPrint.getInstance(row));
        }
        // Only this layout has sold-package and package-turnover rows; the narrow one shows
        // returned packages only.
        if (fm.getNegativeGlobalCounter().getPackageCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance(String.format("PREDANÉ OBALY  : POČ:%05d%" + (chars - 26) + "s", fm.getNegativeGlobalCounter().getPackageCount(), fm.getNegativeGlobalCounter().getPackageValue())));
        }
        if (fm.getNegativeGlobalCounter().getNegativeCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance(String.format("VRÁTENÉ OBALY  : POČ:%05d%" + (chars - 26) + "s", fm.getNegativeGlobalCounter().getNegativeCount(), fm.getNegativeGlobalCounter().getNegativeValue())));

        }
        if (fm.getNegativeGlobalCounter().getAllPackageCount() != 0 || !computed) {

            doc.addItem(ItemPrint.getInstance(String.format("OBRAT OBALY    : POČ:%05d%" + (chars - 26) + "s", fm.getNegativeGlobalCounter().getAllPackageCount(), fm.getNegativeGlobalCounter().getAllPackageTotal())));
        }
        if (fm.getNegativeGlobalCounter().getDestroyedCount() != 0 || !computed) {
            doc.addItem(ItemPrint.getInstance(row));

            doc.addItem(ItemPrint.getInstance(String.format("ZRUŠENÉ PREDAJE: POČ:%05d%" + (chars - 26) + "s", fm.getNegativeGlobalCounter().getDestroyedCount(), fm.getNegativeGlobalCounter().getDestroyedValue())));
        }
        doc.addItem(ItemPrint.getInstance(row));

        // The rounding rows are printed unconditionally here as well.
        doc.addItem(ItemPrint.getInstance(String.format("CELKOM ZAOK.(+): POČ:%05d%" + (chars - 26) + "s", fm.getReceiptRound().getRoundPositiveCount(), fm.getReceiptRound().getRoundPositiveTotal())));


        doc.addItem(ItemPrint.getInstance(String.format("CELKOM ZAOK.(-): POČ:%05d%" + (chars - 26) + "s", fm.getReceiptRound().getRoundNegativeCount(), fm.getReceiptRound().getRoundNegativeTotal())));


        doc.addItem(ItemPrint.getInstance(String.format("CELKOM ZAOK.   : POČ:%05d%" + (chars - 26) + "s", fm.getReceiptRound().getRoundNegativeCount() + fm.getReceiptRound().getRoundPositiveCount(), fm.getReceiptRound().getRoundNegativeTotal().add(fm.getReceiptRound().getRoundPositiveTotal()))));
        doc.addItem(ItemPrint.getInstance(row));

        doc.addItem(ItemPrint.getInstance("SÚPIS PLATIDIEL:"));


        int vkladCLK = 0;
        int vyberCLK = 0;
        for (Map.Entry<Integer, PaymentMethod> platidlo : (fm.getPaymentMethods()).entrySet()) {
            // Payment row layout: a 2-digit id, the name left-justified in 10, the count in 4 and
            // the turnover in 11 take 30 characters, leaving chars - 30 for the exchange turnover.
            // %-10s does not truncate, so a name longer than 10 characters makes the row wider
            // than chars.
            if (platidlo.getValue().getPaymentCount() != 0 || !computed)
                doc.addItem(ItemPrint.getInstance(String.format("%02d %-10s :%04d%11s%" + (chars - 30) + "s", platidlo.getKey(), platidlo.getValue().getName(), platidlo.getValue().getPaymentCount(), platidlo.getValue().getGlobalTurnover(), platidlo.getValue().getExchangeGlobalTurnover())));

            if (platidlo.getValue().getDepositeCount() != 0 || !computed)
                doc.addItem(ItemPrint.getInstance(String.format("%02d VKLAD      :%04d%11s", platidlo.getKey(), platidlo.getValue().getDepositeCount(), platidlo.getValue().getGlobalDeposite())));

            if (platidlo.getValue().getWithdrawCount() != 0 || !computed)
                doc.addItem(ItemPrint.getInstance(String.format("%02d VÝBER      :%04d%11s", platidlo.getKey(), platidlo.getValue().getWithdrawCount(), platidlo.getValue().getGlobalWithdraw())));

            // The balance row uses a fixed 19-wide field rather than one derived from chars.
            if ((platidlo.getValue().getGlobalTurnover().add(platidlo.getValue().getGlobalDeposite()).add(platidlo.getValue().getGlobalWithdraw().negate())).compareTo(BigDecimal.ZERO) != 0 && computed) {
                doc.addItem(ItemPrint.getInstance(String.format("%02d ZOSTATOK%19s", platidlo.getKey(), platidlo.getValue().getGlobalTurnover().add(platidlo.getValue().getGlobalDeposite()).add(platidlo.getValue().getGlobalWithdraw().negate()))));
            }
            vkladCLK += platidlo.getValue().getDepositeCount();
            vyberCLK += platidlo.getValue().getWithdrawCount();
        }
        // These totals carry counts only; each count is padded to four digits after "POČ:".
        doc.addItem(ItemPrint.getInstance(String.format("VKLAD CELKOM    :POČ:%04d", vkladCLK)));
        doc.addItem(ItemPrint.getInstance(String.format("VÝBER CELKOM    :POČ:%04d", vyberCLK)));
        doc.addItem(ItemPrint.getInstance(String.format("VKLAD/VÝBER CLK.:POČ:%04d", fm.getDespositeWithdrawCount())));
        doc.addItem(ItemPrint.getInstance(" "));
        doc.addItem(ItemPrint.getInstance(String.format("EKASA NEODOSLANÉ:%" + (chars - 17) + "s", unsent)));
        doc.addItem(ItemPrint.getInstance(String.format("SN CHDÚ:%" + (chars - 8) + "s", chduSN)));

        doc.addItem(ItemPrint.getInstance(String.format("KÓD POKLADNE:%" + (chars - 13) + "s", kp)));
        doc.addItem(ItemPrint.getInstance(Formatter.get().repeat('*', chars)));
        doc.addItem(ItemPrint.getInstance(Formatter.get().align(Formatter.get().generateStringDate("dd/MM/yyyy kk:mm", date), chars, Align.center)));
        return doc;
    }

    /**
     * Service report for X5, with no store header. It prints the additional header, the additional
     * footer and a fixed diacritics sample, each passed through Formatter.Split with chars. It
     * ends with counters, VAT configuration, payment configuration, the receipt number and a fixed
     * software version line. It only reads from fm.
     */
    private InternalDocument generateServiceReport(Date date, FmFiscalMemory fm) throws EKasaException {
        int chars = fm.getCharCount();
        String row = " ";
        InternalDocument doc = InternalDocument.getInstance();
        doc.setAutoCutter(fm.getAutoCut());
        doc.addItem(ItemPrint.getInstance(Formatter.get().repeat('*', chars)));
        doc.addItem(ItemPrint.getInstance(Formatter.get().align("Servisná správa", chars, Align.center)));
        doc.addItem(ItemPrint.getInstance(Formatter.get().align("X5", chars, Align.center)));
        doc.addItem(ItemPrint.getInstance(Formatter.get().repeat('*', chars)));

        doc.addItem(ItemPrint.getInstance(row));
        doc.addItem(ItemPrint.getInstance("Prídavná hlavička:"));
        for (String r : Formatter.get().Split(fm.getAdditionalHeader(), chars)) {
            doc.addItem(ItemPrint.getInstance(r));
        }
        doc.addItem(ItemPrint.getInstance(row));
        doc.addItem(ItemPrint.getInstance("Prídavná pätička:"));
        for (String r : Formatter.get().Split(fm.getAdditionalFooter(), chars)) {
            doc.addItem(ItemPrint.getInstance(r));
        }
        doc.addItem(ItemPrint.getInstance(row));
        doc.addItem(ItemPrint.getInstance("DIAKRITIKA:"));
        for (String r : Formatter.get().Split("aáäbcčdďeéfghiíjklĺľmnňoóôpqrŕsštťuúvwxyýzźAÁÄBCČDĎEÉFGHIÍJKLĹĽMNŇOÓÔPQRŔSŠTŤUÚVWXYÝZŽ", chars)) {
            doc.addItem(ItemPrint.getInstance(r));
        }
        // Unlike the daily reports, GT is printed here without setScale, so it keeps whatever
        // scale it holds.
        doc.addItem(ItemPrint.getInstance(String.format("Z1:%05d", fm.getReportNumber())));
        doc.addItem(ItemPrint.getInstance(String.format("KUMULOVANÝ OBRAT:%" + (chars - 17) + "s", fm.getGT())));
        // All entries of getVats() are joined into one string and then split to the line width.
        // The %d conversion needs getVat() to return an integral type; otherwise String.format
        // throws IllegalFormatConversionException.
        StringBuilder dane = new StringBuilder();
        for (Map.Entry<Character, Turnover> dan : (fm.getVats()).entrySet()) {

            dane.append(String.format("D%s:%d|%s  ", dan.getKey(), dan.getValue().getVat(), dan.getValue().getVatType()));
        }
        for (String r : Formatter.get().Split(dane.toString(), chars)) {
            doc.addItem(ItemPrint.getInstance(r));
        }
        doc.addItem(ItemPrint.getInstance("Stav platidiel:"));

        for (Map.Entry<Integer, PaymentMethod> platidlo : (fm.getPaymentMethods()).entrySet()) {
            // Each row shows the name, then the key right-aligned in chars - name length - 7, then
            // ",minCurrency," and "0" when isOverpay() is true or "1" otherwise. For example,
            // chars 32 and an 8-letter name give a width of 17.
            doc.addItem(ItemPrint.getInstance(String.format("%s%" + (chars - platidlo.getValue().getName().length() - 7) + "s,%s,%s", platidlo.getValue().getName(), platidlo.getKey(), platidlo.getValue().getMinCurrency(), (platidlo.getValue().isOverpay() ? "0" : "1"))));
        }

        doc.addItem(ItemPrint.getInstance(String.format("ČÍSLO ÚČTENKY:%05d", fm.getReceiptNumber())));
        doc.addItem(ItemPrint.getInstance("Verzia SW: 124 Build: 24"));
        doc.addItem(ItemPrint.getInstance(Formatter.get().align(Formatter.get().generateStringDate("dd/MM/yyyy kk:mm", date), chars, Align.center)));
        return doc;
    }

    /**
     * Requires exactly two parameters, stores type and number in fields, and returns 0 or a
     * Constant error code. Only the first character of params[0] is read, so "Xyz" counts as X. An
     * empty params[0] makes charAt throw StringIndexOutOfBoundsException, which the catch below
     * does not cover. The state is read from eKasa.getFm(), not from the fm that doCommand
     * received.
     */
    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        if (params.length != 2) {
            return Constant.FM_ERROR_PARAMETER_COUNT;
        }
        try {
            type = params[0].charAt(0);
            if (type != 'X' && type != 'Z') {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }
            // The parse always runs, because type is already X or Z at this point. number must be
            // 1 to 5: "0" and "6" give FM_ERROR_BAD_PARAMETER, and "abc" is caught as a
            // NumberFormatException with the same code.
            switch (type) {
                case 'X':
                case 'Z':
                    number = Integer.parseInt(params[1]);
                    if (number < 1 || number > 5) {
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
            }
            // State 1 accepts every valid pair, and every state other than 0 and 1 rejects all of
            // them. In state 0 the second alternative tests the number alone, so Z5 is accepted as
            // well as X1 to X5.
            switch (fm.getFmState()) {
                case 0:
                    // in this state only X reports or the service report are allowed
                    if (!(type == 'X' || number == 5)) {
                        return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
                    }
                    break;
                case 1:
                    break;
                default:
                    return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
            }
        } catch (NumberFormatException e) {
            return Constant.FM_ERROR_BAD_PARAMETER;
        }
        return 0;
    }
}
