/*
 * Sends a correction request through PPEKK when the fiscal memory is in state 0 or 1 and exactly
 * one parameter is given. doCommand calls parseParams first, which stores that parameter in a
 * field that doCommand then passes to Correction.getInstance. The result is a byte status: 0 on
 * success, -2 on database trouble, -3 for a missing PPEKK or a general EKasaException, and an
 * SFSError-mapped code for response errors.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.Correction;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.enums.SFSError;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.sfs.EKasaResponseException;

public class OpravaDokladu extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(OpravaDokladu.class.getName());
	/**
	 * Set by parseParams from params[0]; doCommand reads it only after parseParams returns 0.
	 */
	private String correctionValue;

	public OpravaDokladu(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null) {
			return -3;
		}

		try {
			if (!fm.isDbOk()) {
				return -2;
			}
			byte status = parseParams();
			if (status != 0) {
				return status;
			}
			try {
				ppekk.process(Correction.getInstance(this.correctionValue));
				// A successful correction resets the stored SFS error to 0.
				fm.setLastSFSError(0);
				return status;
			} catch (EKasaResponseException e) {
				fm.setLastSFSError(e.getResponseCode());
				fm.setLastPPEKKError(e.getErrorCode());
				// Response errors record both the SFS and PPEKK codes, then translate the SFS
				// response code into the internal status byte through SFSError.
				return SFSError.fromSFSCode(e.getResponseCode()).getInternalFmInternalCode();
			} catch (EKasaException e) {
				fm.setLastPPEKKError(e.getErrorCode());
				return -3;
			}
		} catch (FmStoreToDbException e) {
			logger.fatal("Database error", e);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		switch (fm.getFmState()) {
			case 0:
			case 1:
				if (this.params.length != 1) {
					return Constant.FM_ERROR_PARAMETER_COUNT;
				}
				// The value is stored before the time-zone check, so it stays set even when that
				// check fails.
				this.correctionValue = this.params[0];
				if (!Formatter.get().isOSTimeZoneCorrect()) {
					return SFSError.SFS_ERROR_TIME_ZONE.getInternalFmInternalCode();
				}
				break;
			// Any state other than 0 or 1 rejects the command.
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
		return 0;
	}

}
