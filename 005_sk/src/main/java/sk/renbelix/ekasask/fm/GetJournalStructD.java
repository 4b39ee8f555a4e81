/*
 * Exports journal records of one receipt type over a date range. The result is kept for a single
 * read through DataGetInterface. parseParams needs three parameters: a type letter, then a start
 * date and an end date in ddMMyyyy form. It widens the dates to whole days. doCommand passes them
 * to fm.getJournal with a per-device folder and a file name built from the range. isAvailableData
 * stays false until resetData is called, and getNextData clears it again.
 */
package sk.renbelix.ekasask.fm;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.enums.ParagonType;
import sk.renbelix.ekasask.fm.interfaces.DataGetInterface;
import sk.renbelix.ekasask.fm.util.Hex;

public class GetJournalStructD extends FmCommand implements DataGetInterface {

	private static final Logger logger = LoggerManager.getLogger(GetJournalStructU.class.getName());

	private ParagonType type;
	private String dateFrom;
	private String dateTo;

	private byte[] dataOut;
	/**
	 * Starts true, so a new command reports nothing to read until resetData clears it.
	 */
	private boolean atEnd = true;

	public GetJournalStructD(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] arrivedData,
			String[] params) {
		super(eKasa, appCommunicationDriver, arrivedData, params);

		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(arrivedData) + " Params: "
				+ Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {

		if (ppekk == null)
			return -3;

		try {
			if (!fm.isDbOk()) {
				return -2; // ----->
			}

			byte status = parseParams();

			if (status == 0) {
				// Colons in the time parts become dashes in the file name, so 00:00:01 turns into
				// 00-00-01 and 23:59:59 into 23-59-59.
				dataOut = fm.getJournal(type, dateFrom, dateTo, "journal/" + ppekk.getId(), "journal_" + dateFrom.replaceAll(":", "-") + " - " + dateTo.replaceAll(":", "-"));
			}
			return status; // ----->
		} catch (FmStoreToDbException e) {
			logger.fatal("Database error", e);

			// Only a store error whose message is exactly the no-data SQL text maps to FM_NO_DATA;
			// any other store error returns -2.
			if (e.getMessage().equals("java.sql.SQLException: No data"))
				return Constant.FM_NO_DATA;

			return -2; // ----->
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();

		switch (fm.getFmState()) {
		case 0:
		case 1:
			if (params.length != 3) {
				return Constant.FM_ERROR_PARAMETER_COUNT; // ------->
			}
			try {
				// Only the first character of the first parameter picks the type; an unknown
				// letter gives null and so a bad-parameter result.
				type = ParagonType.fromName(params[0].charAt(0));

				if (type == null)
					return Constant.FM_ERROR_BAD_PARAMETER; // ------->

				// The start moves to one second past midnight and the end to the last second of
				// its day, so giving the same day twice covers that whole day.
				dateFrom = Formatter.get().generateStringDate("yyyy-MM-dd", new SimpleDateFormat("ddMMyyyy").parse(params[1])) + " 00:00:01";
				dateTo = Formatter.get().generateStringDate("yyyy-MM-dd", new SimpleDateFormat("ddMMyyyy").parse(params[2])) + " 23:59:59";

			} catch (ParseException e) {
				return Constant.FM_ERROR_BAD_PARAMETER; // ------->
			}
			break;
		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; // ------->
		}
		return 0;
	}

	@Override
	public void resetData() {
		this.atEnd = false;
	}

	/**
	 * Returns the same array every time; only the flag changes, so reading again needs another
	 * resetData.
	 */
	@Override
	public byte[] getNextData() {
		byte[] data = dataOut;
		this.atEnd = true;
		return data;
	}

	@Override
	public boolean isAvailableData() {
		return !atEnd;
	}
}
