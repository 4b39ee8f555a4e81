/*
 * Asks the PPEKK to send transactions still waiting for the SFS by processing an
 * UnsendedTransaction instance obtained with the flags true and false. The PPEKK handle and
 * database are checked first, and parseParams must accept the FM state and an empty parameter
 * list.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.UnsendedTransaction;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class SendUnsentSFSPackets extends FmCommand
{

	private static final Logger logger = LoggerManager.getLogger(SendUnsentSFSPackets.class.getName());

	public SendUnsentSFSPackets(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params)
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
				UnsendedTransaction obj = UnsendedTransaction.getInstance(true, false);
				ppekk.process(obj);
				return status;
			}
			catch (EKasaException e)
			{
				// internal error
				fm.setLastPPEKKError(e.getErrorCode());
				e.printStackTrace();
			}

			// Reached only after an EKasaException, whose code was stored as the last PPEKK error;
			// unlike RepeatParagon, no SFS response code is mapped to an FM code here.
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

		// States 0 and 1 accept the command only with zero parameters.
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
