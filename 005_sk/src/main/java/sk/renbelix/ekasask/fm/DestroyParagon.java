/*
 * Discards the current journal in a single database transaction, once the FmFiscalMemory state and
 * the two parameters (row and description) have passed validation. It then resets the printer's
 * characters per row, and the stored character count, to the printer's receipt width. It returns
 * -3 without a PPEKK, -2 on database trouble, or the parseParams code otherwise.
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
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;

public class DestroyParagon extends FmCommand {
	
	private final static Logger logger = LoggerManager.getLogger(DestroyParagon.class.getName());
	
	private int row;
	private String description;
	
	public DestroyParagon(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}
	
	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null) {
			return -3;
		}
		
		try {
			if (!fm.isDbOk()) { // kontrola stavu databazy
				return -2;
			}
			
			byte status = parseParams();
			if (status == 0) {
				fm.beginTransaction();
				
				// vymazanie sessionu
				fm.destroyJournal();
				
				fm.setTransactionSuccesfull();
				fm.endTransaction();
				
				// nastavenie poctu znakov na riadok podla dokladu
				if (ppekk.getPrinter() instanceof AbstractPrinterInterface) {
					AbstractPrinterInterface p = (AbstractPrinterInterface)ppekk.getPrinter();
					p.setCharPerRow(p.getCharPerRowReceipt());
					fm.setCharCount(p.getCharPerRowReceipt());
				}
			}
			
			return status;
		} catch (FmStoreToDbException e) {
			// Unlike the deposit command, this path does not call endTransaction before
			// reinitialising the database through Function.initFMDB.
			logger.fatal("Database error", e);
			Function.initFMDB(fm);
			return -2;
		}
	}
	
	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		
		// The command is allowed only in states 2, 3, 4, 10, 20, 32, 33 and 34.
		switch (fm.getFmState()) {
			case 2:
			case 3:
			case 4:
			case 10:
			case 20:
			case 32:
			case 33:
			case 34:
				break;
				
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
		
		if (params.length != 2) { // pocet parametrov ma byt dva
			return Constant.FM_ERROR_PARAMETER_COUNT;
		}
		
		try {
			row = Integer.parseInt(params[0]);
			if (row < 0 || row > 9) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			if (fm.isSafeMode() && fm.getActualRow() != row - 1) {
				return Constant.FM_ERROR_BAD_ROW_NUMBERING;
			}
			
			description = params[1];
			// The limit is the current character count, which doCommand resets to the receipt
			// width after a successful destroy.
			if (description.length() > fm.getCharCount()) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}

			// Rejects any character from 0x00 to 0x19 anywhere in the description.
			if (Function.matches(description, ".*[\\x00-\\x19].*")) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			
		} catch (NumberFormatException nfe) {
			return Constant.FM_ERROR_BAD_PARAMETER;
		}
		
		return 0;
	}

}
