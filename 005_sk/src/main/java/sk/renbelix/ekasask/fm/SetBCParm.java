/*
 * Sets the barcode text position, text font, height and width stored in fiscal memory. parseParams
 * runs in FM state 0 or 1, needs four integer parameters and range-checks each into the fields.
 * doCommand maps the two codes to BARCODE_TEXT_POSITION and BARCODE_FONT_SIZE values and writes
 * all four settings only when parsing returned 0; database problems give -2.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class SetBCParm extends FmCommand
{
	private static final Logger logger = LoggerManager.getLogger(SetBCParm.class.getName());

	/**
	 * Text position code 0 to 3, mapped to NONE, ABOVE, BELOW or BOTH.
	 */
	private int textPosition;
	/**
	 * Font code: 0 means LARGE, 1 means SMALL.
	 */
	private int textFont;
	private int barcodeH;
	private int barcodeW;

	public SetBCParm(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params)
	{
		super(eKasa, driver, binary, params);

		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	public byte doCommand(PPEKK ppekk, FmFiscalMemory fm)
	{
		try
		{
			if (!fm.isDbOk())
				return -2;


			byte status = parseParams();
			if (status == 0)
			{
				// parseParams has already bounded both codes, so each switch always hits a case;
				// e.g. params 2, 1, 80, 3 give BELOW, SMALL, height 80 and width 3.
				switch (textPosition)
				{
				case 0:
					fm.setTextPos(BARCODE_TEXT_POSITION.NONE);
					break;
				case 1:
					fm.setTextPos(BARCODE_TEXT_POSITION.ABOVE);
					break;
				case 2:
					fm.setTextPos(BARCODE_TEXT_POSITION.BELOW);
					break;
				case 3:
					fm.setTextPos(BARCODE_TEXT_POSITION.BOTH);
					break;
				}
				switch (textFont)
				{
				case 0:
					fm.setTextFont(BARCODE_FONT_SIZE.LARGE);
					break;
				case 1:
					fm.setTextFont(BARCODE_FONT_SIZE.SMALL);
					break;
				}
				fm.setBarcodeW(barcodeW);
				fm.setBarcodeH(barcodeH);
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

		switch (fm.getFmState())
		{
		case 0:
		case 1:
			break;

		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}

		if (params.length != 4)
			return Constant.FM_ERROR_PARAMETER_COUNT;

		// Checks stop at the first bad value; fields parsed before it keep their new values but
		// are never stored, because the status is nonzero.
		try
		{
			textPosition = Integer.parseInt(params[0]);
			if (textPosition < 0 || textPosition > 3)
				return Constant.FM_ERROR_BAD_PARAMETER;

			textFont = Integer.parseInt(params[1]);
			if (textFont < 0 || textFont > 1)
				return Constant.FM_ERROR_BAD_PARAMETER;

			barcodeH = Integer.parseInt(params[2]);
			if (barcodeH < 1 || barcodeH > 255)
				return Constant.FM_ERROR_BAD_PARAMETER;

			barcodeW = Integer.parseInt(params[3]);
			if (barcodeW < 2 || barcodeW > 6)
				return Constant.FM_ERROR_BAD_PARAMETER;
		}
		catch (NumberFormatException nfe)
		{
			return Constant.FM_ERROR_BAD_PARAMETER;
		}

		return 0;
	}

}
