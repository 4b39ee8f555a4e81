/*
 * Sends a text of up to 40 characters, encoded in CP852, to the internal or external customer
 * display. doCommand checks the PPEKK and the database, runs parseParams to set displayType and
 * text, and then sends one Display command; nothing is stored in the paragon.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.chdu.DisplayData;
import sk.renbelix.ekasask.command.Display;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

import java.nio.charset.Charset;

public class PrintDisplay2 extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(PrintDisplay2.class.getName());
	private int displayType;
	private String text;


	public PrintDisplay2(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		// A missing PPEKK returns -3 before the database is checked.
		if (ppekk == null) return -3;
		try {
			if(!fm.isDbOk()) return -2;

			byte status = parseParams();
			if (status != 0) return status;

			try {
				// Display 0 is the internal one; 1..9 all select the external one.
				Display display = Display.getInstance(displayType == 0 ? DISPLAY_NUMBER.INTERNAL : DISPLAY_NUMBER.EXTERNAL);
				DisplayData data = new DisplayData();
				// Text is encoded in CP852, the same encoding as in PrintDisplay.
				data.setData(text.getBytes(Charset.forName("CP852")));
				display.addDisplayData(data);

				ppekk.process(display);

				return status;
			} catch (EKasaException e) {
				// A display error is kept as the last PPEKK error code and the command returns -3.
				fm.setLastPPEKKError(e.getErrorCode());
			}
			return -3;
		}catch (FmStoreToDbException e){
			logger.fatal("Database error", e);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		// Ten states are accepted; any other gives COMMAND_NOT_ALLOWED_AT_THIS_STATE.
		switch (fm.getFmState()) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 10:
		case 20:
		case 32:
		case 33:
		case 34:
			if (params.length != 2) return Constant.FM_ERROR_PARAMETER_COUNT;
			try {
				displayType = Integer.parseInt(params[0]);
				if (displayType < 0 || displayType > 9) return Constant.FM_ERROR_BAD_PARAMETER;
				text = params[1];
				// The limit counts characters, and CP852 uses one byte per character, so at most
				// 40 bytes are sent.
				if (text.length() > 40) return Constant.FM_ERROR_BAD_PARAMETER;
				return 0;
			} catch (NumberFormatException e) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}

}
