/*
 * Stores an extra footer text in fiscal memory. parseParams checks the FM state and a single
 * parameter, escapes line breaks, and validates length and characters. doCommand persists the
 * result through fm.setAdditionalFooter only when that check returns 0.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.Printer;

public class SetAdditionalFooter extends FmCommand
{
	private static final Logger logger = LoggerManager.getLogger(SetAdditionalFooter.class.getName());

	/**
	 * The escaped footer, produced by parseParams and read by doCommand in the same call.
	 */
	private String additionalFooter;

	public SetAdditionalFooter(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params)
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
			if (status == 0)
			{
				fm.setAdditionalFooter(additionalFooter);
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
		PPEKK ppekk = eKasa.getPPEKK();

		switch (fm.getFmState())
		{
		case 0:
		case 1:
			break;

		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}

		if (params.length != 1)
			return Constant.FM_ERROR_PARAMETER_COUNT;

		additionalFooter = params[0];
		// Raw LF and CR become the text escapes ~0A and ~0D before validation. The printer's
		// printable-length limit of 300 is measured on that escaped form, and the breaks no longer
		// trip the control-character check.
		additionalFooter = additionalFooter.replaceAll("\\n", "~0A");
		additionalFooter = additionalFooter.replaceAll("\\r", "~0D");
		
		//kontrola spravnosti dlzky a formatu vstupu
		if	(Printer.getPrintableLength(ppekk.getPrinter(), additionalFooter, false) > 300)
			return Constant.FM_ERROR_BAD_PARAMETER;
		
		// The pattern matches text holding any character from 0x00 through 0x19, which is then
		// refused.
		if (Function.matches(additionalFooter, ".*[\\x00-\\x19].*"))
			return Constant.FM_ERROR_BAD_PARAMETER;

		return 0;
	}

}
