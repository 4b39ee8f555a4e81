/*
 * Prints an interval report of fiscal memory totals between two dates. parseParams, allowed only
 * in fm states 0 and 1, turns two ddMMyyyy dates into dateFrom and dateTo, which both report
 * builders read. doCommand may first refresh the licence from a local and then a web REST service.
 * It then tries intervalReportOld and, when that finds no data, intervalReportNew, and passes the
 * built InternalDocument to ppekk.process. A database error carrying the SQL no-data message
 * yields 0x04, and other database errors yield 0xFE.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Map;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.InternalDocument;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.RecapData;
import sk.renbelix.ekasask.fm.enums.Align;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.restapi.client.RestApi;
import sk.renbelix.ekasask.restapi.client.entity.LicenseDataResponse;

public class PrintIntervalFPD extends FmCommand {
    private static final Logger logger = LoggerManager.getLogger(PrintIntervalFPD.class.getName());
    /**
     * Start of the range as yyyy-MM-dd 00:00:01, set by parseParams.
     */
    private String dateFrom;
    /**
     * End of the range as yyyy-MM-dd 23:59:59, so the whole last day falls inside it.
     */
    private String dateTo;

    public PrintIntervalFPD(EKasa eKasa, AppCommunicationDriver appCommunication, byte[] binary, String[] params) {
        super(eKasa, appCommunication, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    /**
     * Builds the report from per-rate VAT data. A data error other than FmStoreToDbException is
     * logged and rethrown with the message NO DATA, which doCommand treats as an empty interval.
     */
    public InternalDocument intervalReportNew(PPEKK ppekk, FmFiscalMemory fm) throws Exception {
        InternalDocument document;
        int rowCount = ppekk.getPrinter().getCharPerRow();
        RecapData recapData;
        // Running totals kept in printed order (OBRAT, ZDAŇ, DAŇ), summed from value indexes 0, 2
        // and 1.
        BigDecimal[] sum = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        try {
            recapData = fm.getIntervalNewRecapData(dateFrom, dateTo);
        } catch (FmStoreToDbException fmstre) {
            throw fmstre;
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new Exception("NO DATA");
        }

        document = InternalDocument.getInstance();
        document.setAutoCutter(true);

        document.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', rowCount)));
        document.addItem(ItemPrint.getInstance(Formatter.get().align("INTERVALOVÁ SPRÁVA", rowCount, Align.center)));
        // The bracketed range [dd.MM.yyyy - dd.MM.yyyy] is 25 characters, so rows narrower than 27
        // split it over two lines and wider rows centre it on one.
        if (rowCount < 27) {
            document.addItem(ItemPrint.getInstance("[" + Formatter.get().generateStringDate("dd.MM.yyyy", Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss", dateFrom)) + " - "));
            document.addItem(ItemPrint.getInstance(Formatter.get().generateStringDate("dd.MM.yyyy", Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss", dateTo)) + "]"));
        } else {
            document.addItem(ItemPrint.getInstance(Formatter.get().align("[" + Formatter.get().generateStringDate("dd.MM.yyyy", Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss", dateFrom)) + " - " + Formatter.get().generateStringDate("dd.MM.yyyy", Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss", dateTo)) + "]", rowCount, Align.center)));
        }
        document.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', rowCount)));

        // Rates are listed from the highest key down; each value array holds OBRAT at index 0, DAŇ
        // at 1 and ZDAŇ at 2.
        for (Map.Entry<Integer, BigDecimal[]> entry : recapData.getVatData().descendingMap().entrySet()) {
            document.addItem(ItemPrint.getInstance("Kategória " + entry.getKey() + " %:"));
            // Each width is rowCount minus the label length, so the amount is right-aligned to the
            // row end; with 32 columns, OBRAT plus a space takes 6 and the amount fills 26.
            document.addItem(ItemPrint.getInstance(String.format("OBRAT %" + (rowCount - 6) + "s", entry.getValue()[0])));
            document.addItem(ItemPrint.getInstance(String.format("ZDAŇ %" + (rowCount - 5) + "s", entry.getValue()[2])));
            document.addItem(ItemPrint.getInstance(String.format("DAŇ %" + (rowCount - 4) + "s", entry.getValue()[1])));
            sum[0] = sum[0].add(entry.getValue()[0]);
            sum[1] = sum[1].add(entry.getValue()[2]);
            sum[2] = sum[2].add(entry.getValue()[1]);
        }

        document.addItem(ItemPrint.getInstance("Úhrada pohľadávky: "));
        // Payment key 99 is printed on its own here and skipped in the payment list below.
        document.addItem(ItemPrint.getInstance(String.format("OBRAT %" + (rowCount - 6) + "s", recapData.getPaymentData().get(99))));
        document.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', rowCount)));
        document.addItem(ItemPrint.getInstance("Sumár: "));
        document.addItem(ItemPrint.getInstance(String.format("OBRAT CELKOM%" + (rowCount - 12) + "s", sum[0])));
        document.addItem(ItemPrint.getInstance(String.format("ZDAŇ CELKOM%" + (rowCount - 11) + "s", sum[1])));
        document.addItem(ItemPrint.getInstance(String.format("DAŇ CELKOM%" + (rowCount - 10) + "s", sum[2])));
        document.addItem(ItemPrint.getInstance(String.format("ZAOK.CELKOM%" + (rowCount - 11) + "s", recapData.getRoundData())));
        document.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', rowCount)));

        for (Map.Entry<Integer, BigDecimal> entry : recapData.getPaymentData().entrySet()) {
            // Every payment except key 99 gets one line: key, space, method name, then the amount
            // padded to the remaining width. Key 2 with a 5-letter name in 32 columns leaves 32 -
            // 1 - 1 - 5 = 25.
            if (entry.getKey() != 99)
                document.addItem(ItemPrint.getInstance(String.format(entry.getKey() + " " + fm.getPaymentMethod(entry.getKey()).getName() + "%" + (rowCount - 1 - entry.getKey().toString().length() - fm.getPaymentMethod(entry.getKey()).getName().length()) + "s", entry.getValue())));
        }

        document.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', rowCount)));

        return document;

    }

    /**
     * Builds the same layout from a flat array of raw totals. Most money indexes are divided by
     * 100 to two decimals with HALF_UP, so 12345 prints as 123.45. Data errors are handled as in
     * intervalReportNew.
     */
    public InternalDocument intervalReportOld(PPEKK ppekk, FmFiscalMemory fm) throws Exception {
        InternalDocument document;
        int rowCount = ppekk.getPrinter().getCharPerRow();
        BigDecimal[] recapData;
        try {
            recapData = fm.getIntervalRecapData(dateFrom, dateTo);
        } catch (FmStoreToDbException fmstre) {
            throw fmstre;
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new Exception("NO DATA");
        }

        document = InternalDocument.getInstance();
        document.setAutoCutter(true);

        document.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', rowCount)));
        document.addItem(ItemPrint.getInstance(Formatter.get().align("INTERVALOVÁ SPRÁVA", rowCount, Align.center)));
        if (rowCount < 27) {
            document.addItem(ItemPrint.getInstance("[" + Formatter.get().generateStringDate("dd.MM.yyyy", Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss", dateFrom)) + " - "));
            document.addItem(ItemPrint.getInstance(Formatter.get().generateStringDate("dd.MM.yyyy", Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss", dateTo)) + "]"));
        } else {
            document.addItem(ItemPrint.getInstance(Formatter.get().align("[" + Formatter.get().generateStringDate("dd.MM.yyyy", Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss", dateFrom)) + " - " + Formatter.get().generateStringDate("dd.MM.yyyy", Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss", dateTo)) + "]", rowCount, Align.center)));
        }
        document.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', rowCount)));

        // Indexes 0, 2 and 1 give OBRAT, ZDAŇ and DAŇ for the first category, and 3, 5 and 4 for
        // the second; index 6 is only the OBRAT of the third, which prints no ZDAŇ or DAŇ.
        document.addItem(ItemPrint.getInstance("Základná daňová kategória: "));
        document.addItem(ItemPrint.getInstance(String.format("OBRAT %" + (rowCount - 6) + "s", recapData[0].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
        document.addItem(ItemPrint.getInstance(String.format("ZDAŇ %" + (rowCount - 5) + "s", recapData[2].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
        document.addItem(ItemPrint.getInstance(String.format("DAŇ %" + (rowCount - 4) + "s", recapData[1].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
        document.addItem(ItemPrint.getInstance("Redukovaná daňová kategória: "));
        document.addItem(ItemPrint.getInstance(String.format("OBRAT %" + (rowCount - 6) + "s", recapData[3].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
        document.addItem(ItemPrint.getInstance(String.format("ZDAŇ %" + (rowCount - 5) + "s", recapData[5].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
        document.addItem(ItemPrint.getInstance(String.format("DAŇ %" + (rowCount - 4) + "s", recapData[4].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
        document.addItem(ItemPrint.getInstance("Oslobodená daňová kategória: "));
        document.addItem(ItemPrint.getInstance(String.format("OBRAT %" + (rowCount - 6) + "s", recapData[6].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
        document.addItem(ItemPrint.getInstance("Úhrada pohľadávky: "));
        // Index 19 is printed as stored, without division by 100.
        document.addItem(ItemPrint.getInstance(String.format("OBRAT %" + (rowCount - 6) + "s", recapData[19].toString())));
        document.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', rowCount)));
        document.addItem(ItemPrint.getInstance("Sumár: "));
        // Totals add the raw category values before dividing, so rounding happens once, on the
        // sum.
        document.addItem(ItemPrint.getInstance(String.format("OBRAT CELKOM%" + (rowCount - 12) + "s", recapData[0].add(recapData[3]).add(recapData[6]).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
        document.addItem(ItemPrint.getInstance(String.format("ZDAŇ CELKOM%" + (rowCount - 11) + "s", recapData[2].add(recapData[5]).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
        document.addItem(ItemPrint.getInstance(String.format("DAŇ CELKOM%" + (rowCount - 10) + "s", recapData[1].add(recapData[4]).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
        // Index 9 is printed as stored, unscaled.
        document.addItem(ItemPrint.getInstance(String.format("ZAOK.CELKOM%" + (rowCount - 11) + "s", recapData[9])));
        document.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', rowCount)));

        // Indexes 10 to 17 hold payment methods 1 to 8, and index 18 holds method 16. Each width
        // subtracts key, space and name length so the line ends at rowCount, which is why the
        // two-digit key 16 subtracts 3 instead of 2.
        document.addItem(ItemPrint.getInstance(String.format("1 " + fm.getPaymentMethod(1).getName() + "%" + (rowCount - 2 - fm.getPaymentMethod(1).getName().length()) + "s", recapData[10])));
        document.addItem(ItemPrint.getInstance(String.format("2 " + fm.getPaymentMethod(2).getName() + "%" + (rowCount - 2 - fm.getPaymentMethod(2).getName().length()) + "s", recapData[11])));
        document.addItem(ItemPrint.getInstance(String.format("3 " + fm.getPaymentMethod(3).getName() + "%" + (rowCount - 2 - fm.getPaymentMethod(3).getName().length()) + "s", recapData[12])));
        document.addItem(ItemPrint.getInstance(String.format("4 " + fm.getPaymentMethod(4).getName() + "%" + (rowCount - 2 - fm.getPaymentMethod(4).getName().length()) + "s", recapData[13])));
        document.addItem(ItemPrint.getInstance(String.format("5 " + fm.getPaymentMethod(5).getName() + "%" + (rowCount - 2 - fm.getPaymentMethod(5).getName().length()) + "s", recapData[14])));
        document.addItem(ItemPrint.getInstance(String.format("6 " + fm.getPaymentMethod(6).getName() + "%" + (rowCount - 2 - fm.getPaymentMethod(6).getName().length()) + "s", recapData[15])));
        document.addItem(ItemPrint.getInstance(String.format("7 " + fm.getPaymentMethod(7).getName() + "%" + (rowCount - 2 - fm.getPaymentMethod(7).getName().length()) + "s", recapData[16])));
        document.addItem(ItemPrint.getInstance(String.format("8 " + fm.getPaymentMethod(8).getName() + "%" + (rowCount - 2 - fm.getPaymentMethod(8).getName().length()) + "s", recapData[17])));
        document.addItem(ItemPrint.getInstance(String.format("16 " + fm.getPaymentMethod(16).getName() + "%" + (rowCount - 3 - fm.getPaymentMethod(16).getName().length()) + "s", recapData[18])));
        document.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', rowCount)));

        return document;

    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        // A null ppekk returns 0xFD before any other check.
        if (ppekk == null) return (byte) 0xFD;

        try {
            if (!fm.isDbOk()) return (byte) 0xFE;

            // Parameter errors are returned unchanged; on success status stays 0 and becomes the
            // result after printing.
            byte status = parseParams();
            if (status != 0x00) return status;

            try {
                // The licence stored in fm is loaded first; a new one is fetched only when it
                // fails validation and Function.isAfterRoundDate() holds.
                ppekk.setLicenseCode(fm.getLicence());
                if (!SetLicence.validation(ppekk, ppekk.getLicenseCode()) && Function.isAfterRoundDate()) {

                    //Licensa prevzata z REST API
                    logger.info("Licencia: API - Local");
                    // The local service is queried first with the chdu serial number, and a null
                    // answer falls back to the web service.
                    LicenseDataResponse licencia = RestApi.callLicenseLocalApi("3", eKasa.getChduInfo().getSn());
                    if (licencia == null) {
                        logger.info("Licencia: API - Web");
                        licencia = RestApi.callLicenseApi("3", eKasa.getChduInfo().getSn());
                    }

                    // Only the first licence of a non-empty response is used, and it is stored in
                    // both ppekk and fm.
                    if (licencia != null && licencia.licenses != null && licencia.licenses.length != 0) {
                        logger.info("Licencia: FM save");
                        ppekk.setLicenseCode(licencia.licenses[0].license);
                        fm.setLicence(licencia.licenses[0].license);
                    }
                }

                // The array-based report is tried first. A NO DATA failure there switches to
                // intervalReportNew; any other message leaves document null, so nothing is printed
                // and status is returned.
                InternalDocument document = null;
                try {
                    document = intervalReportOld(ppekk, fm);
                } catch (FmStoreToDbException fmstre) {
                    // Database errors skip the fallback and reach the outer handler.
                    throw fmstre;
                } catch (Exception e) {
                    if ("NO DATA".equals(e.getMessage())) {
                        document = intervalReportNew(ppekk, fm);
                    }
                }
                if (document != null)
                    ppekk.process(document);

                return status;
            } catch (FmStoreToDbException fmstre) {
                throw fmstre;
            } catch (EKasaException e) {
                fm.setLastPPEKKError(e.getErrorCode());
                return (byte) 0xFD;
            } catch (Exception e) {
                // "NO DATA" from the new report falls through to the final return of 0x04. Any
                // other error is logged and returns 0xFD.
                if (!"NO DATA".equals(e.getMessage())) {
                    logger.error(e.getMessage());
                    return (byte) 0xFD;
                }
            }

        } catch (FmStoreToDbException fmstre) {
            // A database error whose message is exactly the SQL No data text counts as an empty
            // interval and returns 0x04; any other is logged as fatal and returns 0xFE.
            if (fmstre.getMessage().equals("java.sql.SQLException: No data"))
                return (byte) 0x04;

            logger.fatal("Database error", fmstre);
            return (byte) 0xFE;
        }

        return (byte) 0x04;
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        switch (fm.getFmState()) {
            // Only states 0 and 1 accept the command, and only with exactly three parameters.
            case 0:
            case 1:
                if (params.length != 3) return Constant.FM_ERROR_PARAMETER_COUNT;
                try {
                    // The first parameter must be 1. Both dates are day, month and four-digit year
                    // without separators, reformatted to yyyy-MM-dd with fixed start and end
                    // times.
                    if (Integer.parseInt(params[0]) != 1) return Constant.FM_ERROR_BAD_PARAMETER;
                    dateFrom = Formatter.get().generateStringDate("yyyy-MM-dd", new SimpleDateFormat("ddMMyyyy").parse(params[1])) + " 00:00:01";
                    dateTo = Formatter.get().generateStringDate("yyyy-MM-dd", new SimpleDateFormat("ddMMyyyy").parse(params[2])) + " 23:59:59";
                    return (byte) 0x00;
                } catch (Exception e) {
                }
                // Any parse failure, including a non-numeric first parameter, ends here as
                // FM_ERROR_BAD_PARAMETER.
                return Constant.FM_ERROR_BAD_PARAMETER;
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }
    }
}
