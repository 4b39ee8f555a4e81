/*
 * Builds an interval summary report for a date range and returns it to the app as one data block.
 * doCommand checks the parameters, reads CHDU info and checks the stored licence against its
 * serial number. It then builds the report in the old layout and falls back to the new layout when
 * the old one finds no data. Both layouts write the text to a .print file under the journal folder
 * and store the bytes in dataOut. After a zero result, run() reads those bytes through resetData,
 * isAvailableData and getNextData.
 */
package sk.renbelix.ekasask.fm;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Map;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.GetChduInfo;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.RecapData;
import sk.renbelix.ekasask.fm.enums.Align;
import sk.renbelix.ekasask.fm.interfaces.DataGetInterface;
import sk.renbelix.ekasask.fm.util.Hex;

public class GetIntervalFPD extends FmCommand implements DataGetInterface {

    private static final Logger logger = LoggerManager.getLogger(GetIntervalFPD.class.getName());
	private String dateFrom;
	private String dateTo;
	private byte[] dataOut;
    /**
     * Starts true, so no data is reported until run() calls resetData after success.
     */
    private boolean atEnd = true;

	public GetIntervalFPD(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	/**
	 * Uses getIntervalNewRecapData, where VAT data is keyed by rate and payment data by payment
	 * method number; key 99 holds the receivable-payment turnover. Amounts are printed as
	 * returned, without scaling.
	 */
	public void intervalReportNew(PPEKK ppekk, FmFiscalMemory fm) throws Exception {
		// Characters per printer row; every separator line and every right-aligned value is sized
		// from this number.
		int rowCount = ppekk.getPrinter().getCharPerRow();

        // Running totals over all rates: index 0 is turnover, 1 is taxable base and 2 is tax.
        BigDecimal[] bData = new BigDecimal[3];
        bData[0] = BigDecimal.ZERO;
        bData[1] = BigDecimal.ZERO;
        bData[2] = BigDecimal.ZERO;

        RecapData recapData;
        try {
            recapData = fm.getIntervalNewRecapData(this.dateFrom, this.dateTo);
        } catch (FmStoreToDbException fmstre) {
            throw fmstre;
        } catch (Exception e) {
            throw new Exception("NO DATA");
        }
        StringBuilder document = new StringBuilder();
        document
                .append(Formatter.get().repeat('=', rowCount)).append("\n")
                .append(Formatter.get().align("INTERVALOVÁ SPRÁVA", rowCount, Align.center)).append("\n")
                .append(Formatter.get().repeat('=', rowCount)).append("\n");

        // Rates are listed from highest to lowest. Each value array holds turnover at 0, tax at 1
        // and taxable base at 2, and the lines print turnover, then base, then tax.
        for (Map.Entry<Integer, BigDecimal[]> sazba : recapData.getVatData().descendingMap().entrySet()) {
			document
			.append("Kategória ").append(sazba.getKey()).append(" %:").append("\n")
			.append(String.format("OBRAT %" + (rowCount - 6) + "s", sazba.getValue()[0])).append("\n")
			.append(String.format("ZDAŇ %" + (rowCount - 5) + "s", sazba.getValue()[2])).append("\n")
			.append(String.format("DAŇ %" + (rowCount - 4) + "s", sazba.getValue()[1])).append("\n");

			// The indices are swapped here: value[2] (base) goes into bData[1] and value[1] (tax)
			// into bData[2], matching the order of the summary lines.
			bData[0] = bData[0].add(sazba.getValue()[0]);
            bData[1] = bData[1].add(sazba.getValue()[2]);
            bData[2] = bData[2].add(sazba.getValue()[1]);

		}
        // Each field width is rowCount minus the label length, so values end at the last column.
        // "OBRAT CELKOM" is 12 characters, so with 32 columns the value is right-aligned in 20. If
        // payment data has no key 99, String.format prints "null".
        document.append("Úhrada pohľadávky: ").append("\n")
                .append(String.format("OBRAT %" + (rowCount - 6) + "s", recapData.getPaymentData().get(99))).append("\n")
                .append(Formatter.get().repeat('=', rowCount)).append("\n")
                .append("Sumár: ").append("\n")
                .append(String.format("OBRAT CELKOM%" + (rowCount - 12) + "s", bData[0])).append("\n")
                .append(String.format("ZDAŇ CELKOM%" + (rowCount - 11) + "s", bData[1])).append("\n")
                .append(String.format("DAŇ CELKOM%" + (rowCount - 10) + "s", bData[2])).append("\n")
                .append(String.format("ZAOK.CELKOM%" + (rowCount - 11) + "s", recapData.getRoundData())).append("\n")
                .append(Formatter.get().repeat('=', rowCount)).append("\n");

		for (Map.Entry<Integer, BigDecimal> paymentData : recapData.getPaymentData().entrySet()) {
            // Key 99 was already printed above, so it is left out of the per-method list.
            if (paymentData.getKey() != 99) {
                document
                        .append(String.format((paymentData.getKey() + " " + fm.getPaymentMethod(paymentData.getKey()).getName() + "%" + (rowCount - 1 - (paymentData.getKey().toString().length()) - (fm.getPaymentMethod(paymentData.getKey()).getName().length()))+ "s"), paymentData.getValue())).append("\n");
            }
		}

        document.append(Formatter.get().repeat('=', rowCount)).append("\n");

        // The file is journal/<PPEKK id>/interval_<from> - <to>.print, with colons in the
        // timestamps replaced by hyphens for the file name.
        String path = "journal/" + ppekk.getId();
        String fileName = "interval_" + this.dateFrom.replaceAll(":", "-") + " - " + this.dateTo.replaceAll(":", "-");
        OutputStream outputPrint = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                // Creates the folder and any missing parents before the file is opened.
                file.mkdirs();
            }

            outputPrint = new BufferedOutputStream(Files.newOutputStream(Paths.get(path + "/" + fileName + ".print")));
            // getBytes uses the platform default charset, which decides how the accented labels
            // are encoded.
            outputPrint.write(document.toString().getBytes());

        } catch (IOException e) {
            // A failed write is only logged; the report is still stored in dataOut and sent to the
            // app.
            logger.error(e.getMessage());
        } finally {
            if (outputPrint != null) {
                try {
                    outputPrint.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
        }

        // getNextData later hands these bytes to run() for sending.
        this.dataOut = document.toString().getBytes();

	}

    /**
     * Old layout: getIntervalRecapData returns a flat array with a fixed position for each of
     * three VAT categories, rounding, payment methods and receivable payment.
     */
    public void intervalReportOld(PPEKK ppekk, FmFiscalMemory fm) throws Exception {
        int rowCount = ppekk.getPrinter().getCharPerRow();

        BigDecimal[] recapData;
        try {
            recapData = fm.getIntervalRecapData(this.dateFrom, this.dateTo);
        } catch (FmStoreToDbException fmstre) {
            throw fmstre;
        } catch (Exception e) {
            // This "NO DATA" message is what makes doCommand retry with intervalReportNew.
            throw new Exception("NO DATA");
        }
        StringBuilder document = new StringBuilder();
        // Indices 0 to 2 are the first category (turnover, tax, base), 3 to 5 the second, and 6
        // the turnover of the third. These values are divided by 100 to two places with HALF_UP,
        // so 12345 prints as 123.45. Indices 19 (receivable payment), 9 (rounding) and 10 to 18
        // (payment methods 1 to 8, then 16) are printed undivided. The totals add turnover at 0, 3
        // and 6, base at 2 and 5, and tax at 1 and 4. Method 16 subtracts 3 because its number has
        // two digits.
        document
            .append(Formatter.get().repeat('=', rowCount)).append("\n")
            .append(Formatter.get().align("INTERVALOVÁ SPRÁVA", rowCount, Align.center)).append("\n")
            .append(Formatter.get().repeat('=', rowCount)).append("\n")
            .append("Základná daňová kategória: ").append("\n")
            .append(String.format("OBRAT %" + (rowCount - 6) + "s", recapData[0].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))).append("\n")
            .append(String.format("ZDAŇ %" + (rowCount - 5) + "s", recapData[2].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))).append("\n")
            .append(String.format("DAŇ %" + (rowCount - 4) + "s", recapData[1].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))).append("\n")
            .append("Redukovaná daňová kategória: ").append("\n")
            .append(String.format("OBRAT %" + (rowCount - 6) + "s", recapData[3].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))).append("\n")
            .append(String.format("ZDAŇ %" + (rowCount - 5) + "s", recapData[5].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))).append("\n")
            .append(String.format("DAŇ %" + (rowCount - 4) + "s", recapData[4].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))).append("\n")
            .append("Oslobodená daňová kategória: ").append("\n")
            .append(String.format("OBRAT %" + (rowCount - 6) + "s", recapData[6].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))).append("\n")
            .append("Úhrada pohľadávky: ").append("\n")
            .append(String.format("OBRAT %" + (rowCount - 6) + "s", recapData[19].toString())).append("\n")
            .append(Formatter.get().repeat('=', rowCount)).append("\n")
            .append("Sumár: ").append("\n")
            .append(String.format("OBRAT CELKOM%" + (rowCount - 12) + "s", (recapData[0].add(recapData[3])).add(recapData[6]).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))).append("\n")
            .append(String.format("ZDAŇ CELKOM%" + (rowCount - 11) + "s", (recapData[2].add(recapData[5])).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))).append("\n")
            .append(String.format("DAŇ CELKOM%" + (rowCount - 10) + "s", (recapData[1].add(recapData[4])).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))).append("\n")
            .append(String.format("ZAOK.CELKOM%" + (rowCount - 11) + "s", recapData[9])).append("\n")
            .append(Formatter.get().repeat('=', rowCount)).append("\n")
            .append(String.format("1 " + fm.getPaymentMethod(1).getName() + "%" + (rowCount - 2 - (fm.getPaymentMethod(1).getName().length()))+ "s", recapData[10])).append("\n")
            .append(String.format("2 " + fm.getPaymentMethod(2).getName() + "%" + (rowCount - 2 - (fm.getPaymentMethod(2).getName().length())) + "s", recapData[11])).append("\n")
            .append(String.format("3 " + fm.getPaymentMethod(3).getName() + "%" + (rowCount - 2 - (fm.getPaymentMethod(3).getName().length())) + "s", recapData[12])).append("\n")
            .append(String.format("4 " + fm.getPaymentMethod(4).getName() + "%" + (rowCount - 2 - (fm.getPaymentMethod(4).getName().length())) + "s", recapData[13])).append("\n")
            .append(String.format("5 " + fm.getPaymentMethod(5).getName() + "%" + (rowCount - 2 - (fm.getPaymentMethod(5).getName().length())) + "s", recapData[14])).append("\n")
            .append(String.format("6 " + fm.getPaymentMethod(6).getName() + "%" + (rowCount - 2 - (fm.getPaymentMethod(6).getName().length())) + "s", recapData[15])).append("\n")
            .append(String.format("7 " + fm.getPaymentMethod(7).getName() + "%" + (rowCount - 2 - (fm.getPaymentMethod(7).getName().length()))+ "s", recapData[16])).append("\n")
            .append(String.format("8 " + fm.getPaymentMethod(8).getName() + "%" + (rowCount - 2 - (fm.getPaymentMethod(8).getName().length())) + "s", recapData[17])).append("\n")
            .append(String.format("16 " + fm.getPaymentMethod(16).getName() + "%" + (rowCount - 3 - (fm.getPaymentMethod(16).getName().length())) + "s", recapData[18])).append("\n")
            .append(Formatter.get().repeat('=', rowCount)).append("\n");


        // Same path and file name as the new layout, so a report for the same range overwrites the
        // earlier file.
        String path = "journal/" + ppekk.getId();
        String fileName = "interval_" + this.dateFrom.replaceAll(":", "-") + " - " + this.dateTo.replaceAll(":", "-");
        OutputStream outputPrint = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }

            outputPrint = new BufferedOutputStream(Files.newOutputStream(Paths.get(path + "/" + fileName + ".print")));
            outputPrint.write(document.toString().getBytes());

        } catch (IOException e) {
            logger.error(e.getMessage());
        } finally {
            if (outputPrint != null) {
                try {
                    outputPrint.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
        }

        // These bytes are sent to the app by run() through getNextData.
        this.dataOut = document.toString().getBytes();

    }

	/**
	 * Result codes: 0 for success, -2 for a database failure, -3 when PPEKK is missing or the
	 * device or report fails, -4 when the licence check fails, and 4 when there is no data for the
	 * interval.
	 */
	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
	    if (ppekk == null) {
	        return -3;
        }
		try {
			if (fm.isDbOk()) {
				byte result = parseParams();
				if (result == 0) {
                    try {
						// Reads CHDU info from the device so the fiscal memory licence can be
						// checked against its serial number. Any exception during the check also
						// gives -4.
						GetChduInfo getChdu = GetChduInfo.getInstance();
						ppekk.process(getChdu);
						try {
							if (!Function.validateLicence(fm.getLicence(), getChdu.getResponse().getSn())) {
								return -4;
							}
						} catch (Exception e) {
							return -4;
						}
	                    try {
	                        // The old format is tried first, and only a "NO DATA" failure falls
	                        // back to the new one. Other failures are passed on to the handlers
	                        // below.
	                        intervalReportOld(ppekk, fm);
	                    } catch (Exception e) {
	                        // the old report has no data for this interval, the new format is used instead
	                        if ("NO DATA".equals(e.getMessage())) {
	                            intervalReportNew(ppekk, fm);
	                        } else {
	                            throw e;
	                        }
	                    }
	                    return result;
					} catch (FmStoreToDbException e) {
						throw e;
					} catch (EKasaException e) {
						fm.setLastPPEKKError(e.getErrorCode());
						return -3;
					} catch (Exception e) {
						logger.error(e.getMessage());
						// Reached when the new layout also found no data for the range.
						if ("NO DATA".equals(e.getMessage())) {
							return 4;
						}
						return -3;
					}
				} else {
					return result;
				}
			} else {
				return -2;
			}
        } catch (FmStoreToDbException e) {
            logger.fatal("Database error", e);
            // A database error with exactly this message means the interval has no rows, so 4 is
            // returned instead of -2.
            if (e.getMessage().equals("java.sql.SQLException: No data")) {
                return 4;
            }
            return -2;
        }
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		switch (fm.getFmState()) {
			case 0x00:
			case 0x01:
				// The command is accepted only in states 0x00 and 0x01, and only with exactly
				// three parameters.
				if (this.params.length != 3) {
					return Constant.FM_ERROR_PARAMETER_COUNT;
				}
                try {
					// The first parameter must equal 1; any other value is refused as a bad
					// parameter.
					if (Integer.parseInt(this.params[0]) != 1) {
						return Constant.FM_ERROR_BAD_PARAMETER;
					}
                    // Dates arrive as ddMMyyyy and are stored as yyyy-MM-dd. The range runs from
                    // 00:00:01 on the first day to 23:59:59 on the last, and any parse failure
                    // gives a bad-parameter error.
                    dateFrom = Formatter.get().generateStringDate("yyyy-MM-dd", (new SimpleDateFormat("ddMMyyyy")).parse(this.params[1])) + " 00:00:01";
                    dateTo = Formatter.get().generateStringDate("yyyy-MM-dd", (new SimpleDateFormat("ddMMyyyy")).parse(this.params[2])) + " 23:59:59";
                    return 0x00;
				} catch (Exception e) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				}
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}

    @Override
    public void resetData() {
        // Called by run() before reading, so the single report block becomes available.
        atEnd = false;
    }

    @Override
    public byte[] getNextData() {
        // Returns the whole report once, so run() sends it as one block flagged as last.
        byte[] data = dataOut;
        this.atEnd = true;
        return data;
    }

    @Override
    public boolean isAvailableData() {
        return !this.atEnd;
    }
}
