/*
 * Handles the command that prints a copy of the last receipt. doCommand checks the PPEKK handle
 * and database health, lets parseParams validate the FM state and parameters, then passes the
 * PrintLastReceiptCopy singleton to ppekk.process. It returns 0 on success, -2 for database
 * problems, -3 for a missing handle or an internal PPEKK error, a parseParams code, or an FM code
 * mapped from an SFS response.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.PrintLastReceiptCopy;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.enums.SFSError;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.sfs.EKasaResponseException;

//nekontrolovat ci uz nebola poslana
public class RepeatParagon extends FmCommand
{

	private static final Logger logger = LoggerManager.getLogger(RepeatParagon.class.getName());

	public RepeatParagon(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params)
	{
		super(eKasa, driver, binary, params);

		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm)
	{
		if (ppekk == null)
			return -3;

		try
		{
			if (!fm.isDbOk())
				return -2;

			byte status = parseParams();
			if (status != 0)
				return status;

			try
			{
				ppekk.process(PrintLastReceiptCopy.getInstance());
				return status;
			}
			catch (EKasaResponseException e)
			{
				// The SFS response code is translated through SFSError into the internal FM code,
				// so this path records no PPEKK error.
				return SFSError.fromSFSCode(e.getResponseCode()).getInternalFmInternalCode();
			}
			catch (EKasaException e)
			{
				// internal error
				fm.setLastPPEKKError(e.getErrorCode());
			}

			// Reached only after an EKasaException whose error code was stored above.
			return -3;
		}
		catch (FmStoreToDbException e)
		{
			logger.fatal("Database error", e);
			return -2;
		}
	}

	@Override
	protected byte parseParams()
	{
		FmFiscalMemory fm = eKasa.getFm();

		// Only FM states 0 and 1 accept the command, and only with an empty parameter list.
		switch (fm.getFmState())
		{
		case 0:
		case 1:
			if (params.length != 0)
				return Constant.FM_ERROR_PARAMETER_COUNT;
			break;

		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}

		return 0;
	}
}
