/*
 * Stores a superior footer text on the fiscal memory. parseParams is allowed in FM states 0 and 1
 * and takes exactly one parameter. It encodes the line breaks and then checks printed length and
 * characters. doCommand saves the text with fm.setSuperFooter only when validation returned 0.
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

/**
 * Superior footer settings
 */
public class SetSuperFooter extends FmCommand {

	private static final Logger logger = LoggerManager
			.getLogger(SetSuperFooter.class.getName());
	
	private String superFooter;

	public SetSuperFooter(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
		super(eKasa, appCommunicationDriver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " 
				+ Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null) {
			return -3;
		}
		try {
			if(!fm.isDbOk()) {
				return -2;
			}
			
			byte rc = parseParams();
			if(rc == 0) {
				fm.setSuperFooter(superFooter);
			}

			return rc;
		} catch(FmStoreToDbException fe) {
			logger.fatal("Database error", fe);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		PPEKK ppekk = eKasa.getPPEKK();
	
		switch(fm.getFmState()) {
			case 0:
			case 1:
				if(params.length != 1) { 
					return Constant.FM_ERROR_PARAMETER_COUNT;
				} else {
					superFooter = params[0];			
					// Line breaks become the literal tokens ~0A and ~0D before the
					// control-character check runs. For example, "A\nB" is stored as "A~0AB" and
					// passes, while a tab is still rejected.
					superFooter = superFooter.replaceAll("\\n", "~0A");
					superFooter = superFooter.replaceAll("\\r", "~0D");
					// The limit applies to the printed width as computed for the PPEKK's printer,
					// not to the string length.
					if(Printer.getPrintableLength(ppekk.getPrinter(), superFooter, false) > 300) { return Constant.FM_ERROR_BAD_PARAMETER; }
					if(Function.matches(superFooter, ".*[\\x00-\\x19].*")) { return Constant.FM_ERROR_BAD_PARAMETER; }
				}
				return 0;
				
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}
}
