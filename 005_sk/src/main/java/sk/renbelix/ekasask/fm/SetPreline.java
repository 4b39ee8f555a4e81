/*
 * Handles the FM command that stores one text line as the preline. doCommand returns -3 for a null
 * PPEKK and -2 for an unusable database, then runs parseParams. Only when that returns 0 does it
 * pass the checked description to fm.setPreline. parseParams accepts the command only in FM states
 * 2 and 3.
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

public class SetPreline extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(SetPreline.class.getName());
	
	private String description;
	
	public SetPreline (EKasa eKasa, AppCommunicationDriver driver, byte[] binaryFmCommand, String[] params) {
		super(eKasa, driver, binaryFmCommand, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binaryFmCommand) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	public byte doCommand(PPEKK pPEKK, FmFiscalMemory fm) {
		if (pPEKK == null) return -3;
		try {
			if (!fm.isDbOk()) return -2;
			byte error = parseParams();
			if (error == 0){
				fm.setPreline(description);
		 	}
			return error;
			
		} catch (FmStoreToDbException e) {
			// A failed store from setPreline is reported as -2, the same code as an unusable
			// database.
			logger.fatal("Database error", e);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		PPEKK ppekk = eKasa.getPPEKK();
		switch (fm.getFmState()) {
			case 2:
			case 3:
			
				// Exactly one parameter, the preline text, is accepted.
				if (params.length != 1)	
						return Constant.FM_ERROR_PARAMETER_COUNT;
				
				try {
					
					this.description = params[0];
					
					// The text is measured with the current printer's printable length. If that
					// exceeds fm.getCharCount(), it is cut to that many characters; with a count
					// of 32, characters 0 to 31 are kept. The control-character check then runs on
					// the cut text, so any character from 0x00 to 0x1F left in it rejects the
					// command.
					if (Printer.getPrintableLength(ppekk.getPrinter(), this.description, true) > fm.getCharCount()) {
						// text is longer then receipt width
						this.description = this.description.substring(0, fm.getCharCount());	
					}
					
					// control characters are not allowed
					if (Function.matches(this.description, ".*[\\x00-\\x1F].*")) return Constant.FM_ERROR_BAD_PARAMETER;
					
				} catch (NumberFormatException nfex){
					return Constant.FM_ERROR_BAD_PARAMETER;	
				}

				return 0;
				
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}
}
