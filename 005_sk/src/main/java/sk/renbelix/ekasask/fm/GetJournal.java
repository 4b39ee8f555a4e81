/*
 * Produces the Z journal on request. doCommand returns -3 when there is no ppekk. It then checks
 * the database and runs parseParams. parseParams accepts the call only in fm states 0 and 1, and
 * only with no parameters. On success, fm.getJournalZ writes output into a journal folder named
 * after the device id, under a time-stamped file name. The value it returns is stored as the new
 * journal Z flag.
 */
package sk.renbelix.ekasask.fm;

import java.util.Date;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class GetJournal extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(GetJournal.class.getName());

	public GetJournal(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] arrivedData, String[] params) {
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

				// The current flag goes in and the returned value replaces it, so each call starts
				// from what the previous call left.
				fm.setJournalZFlag(
						fm.getJournalZ(fm.getJournalZFlag(), "journal/" + ppekk.getId(), "journalZ_" + Formatter.get().generateStringDate("ddMMyyyhhmmss", new Date())));

			}
			return status; // ----->
		} catch (FmStoreToDbException e) {
			logger.fatal("Database error", e);
			return -2; // ----->
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();

		// Any state other than 0 or 1 is rejected before the parameter count is looked at.
		switch (fm.getFmState()) {
		case 0:
		case 1:

			if (params.length != 0) {
				return Constant.FM_ERROR_PARAMETER_COUNT; // ------->
			}
			break;
		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; // ------->
		}

		return 0;
	}

}
