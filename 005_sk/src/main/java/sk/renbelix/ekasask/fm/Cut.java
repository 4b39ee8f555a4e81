/*
 * Cut handles one fiscal memory command: parseParams checks the fiscal memory state and the single
 * parameter, and doCommand then sends the printer's cut sequence through the PPEKK. doCommand
 * returns a status byte. It gives -3 when there is no PPEKK or the printer fails, and -2 when the
 * database is not usable or fails. In every other case it passes on the code from parseParams,
 * with 0 meaning the cut was sent.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.SetPrinterEsc;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

/**
 * Cuts the paper by sending the printer driver's cut sequence to the printer.
 */
public class Cut extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(Cut.class.getName());

	private int cutType;

	public Cut(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		// A missing PPEKK is reported as -3, the same code as a printer failure, so a caller
		// cannot tell the two apart by the status alone.
		if (ppekk == null) {
			return -3;
		}
		try {
			// The database check comes before parseParams, so a broken database gives -2 even when
			// the parameters are also wrong.
			if (!fm.isDbOk()) {
				return -2;
			}

			//check params
			byte status = parseParams();
			if (status == 0) {
				try {
					//cut paper
					SetPrinterEsc esc = SetPrinterEsc.getInstance(
							ppekk.getPrinter().getEscSequence(PRINT_SEQUENCE_TYPE.OREZ), 2);
					ppekk.process(esc);
					return status;
				} catch (EKasaException e) {
					//error on PPEKK
					fm.setLastPPEKKError(e.getErrorCode());
				}
				// Reached only after an EKasaException, whose error code has already been stored
				// in fm.
				return -3;
			}
			return status;
		} catch (FmStoreToDbException e) {
			//DB je out of order
			fm.endTransaction();
			logger.fatal("Database error", e);
			Function.initFMDB(fm);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		// checking FM state
		switch (fm.getFmState()) {
			case 0:
			case 1:
				break;
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
		// checking parameters
		if (params.length != 1) {
			return Constant.FM_ERROR_PARAMETER_COUNT;
		}
		try {
			// cut type
			cutType = Integer.parseInt(params[0]);
			return 0;
		} catch (NumberFormatException e) {
			return Constant.FM_ERROR_BAD_PARAMETER;
		}
	}
}
