/*
 * Clears the stored SFS, database and PPEKK error codes in fiscal memory. It returns 0 on success
 * and -2 if the database is not OK or storing fails.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class ResetStates extends FmCommand
{

	private static final Logger logger = LoggerManager.getLogger(ResetStates.class.getName());

	public ResetStates(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params)
	{
		super(eKasa, driver, binary, params);

		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm)
	{
		// Neither ppekk nor parseParams is consulted, so the reset runs in any FM state with any
		// params.
		try
		{
			if (!fm.isDbOk())
				return -2;

			fm.setLastSFSError(0L);
			fm.setLastDbError(0L);
			fm.setLastPPEKKError(0L);

			return 0;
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
		return 0;
	}

}
