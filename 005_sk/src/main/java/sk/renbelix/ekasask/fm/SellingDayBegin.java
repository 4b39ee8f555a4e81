/*
 * Opens the selling day. parseParams requires FM state 0 and a single parameter equal to 1, then
 * doCommand records the current time as the last shift date and moves the FM to state 1. It
 * returns -3 without a PPEKK handle and -2 on database problems.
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

public class SellingDayBegin extends FmCommand
{
	private static final Logger logger = LoggerManager.getLogger(SellingDayBegin.class.getName());

	/**
	 * Holds the parsed parameter; only the value 1 is accepted.
	 */
	private int fiscalSale;

	public SellingDayBegin(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params)
	{
		super(eKasa, driver, binary, params);

		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	public byte doCommand(PPEKK ppekk, FmFiscalMemory fm)
	{
		if (ppekk == null)
			return -3;

		try
		{
			if (!fm.isDbOk())
				return -2;

			byte status = parseParams();
			if (status == 0)
			{
				fm.setLastShiftDate(new Date()); // aktualizuj cas poslednej zmeny (zapise do fm)
				fm.setFmState(1); // otvor predajny den
			}
			return status;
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

		if (fm.getFmState() != 0)
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;

		if (params.length != 1)
			return Constant.FM_ERROR_PARAMETER_COUNT;

		try
		{
			// Text that is not an integer, and any integer other than 1, falls through to
			// FM_ERROR_BAD_PARAMETER; both "1" and "01" pass.
			fiscalSale = Integer.parseInt(params[0]);
			if (fiscalSale == 0x01) // fiskalny predaj
				return 0x00;
		}
		catch (NumberFormatException nfe)
		{
		}
		return Constant.FM_ERROR_BAD_PARAMETER;
	}
}
