/*
 * Assigns a transaction identifier to the open receipt. parseParams accepts one parameter of at
 * most 50 characters without control characters. It is allowed only in FM states 2, 3, 4, 20, 32,
 * 33 or 34. doCommand then checks the ID against those already used. A new ID is set on the
 * receipt, the raw command bytes are appended, and the receipt is saved.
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

/**
 * Unique identifier at cancellation of the receipt
 */
public class SetTransactionID extends FmCommand {

	private static final Logger logger = LoggerManager
			.getLogger(SetTransactionID.class.getName());

	/** The identification number */
	public String transactionID;
	
	public SetTransactionID(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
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
			if(rc != 0) {
				return rc;
			}
	
			// An ID that is already in use leaves the receipt untouched, and the command returns
			// 0x60.
			if(!fm.isTransactionInUse(transactionID)) {
				fm.getParagon().setTransactionID(transactionID);
				
				fm.getParagon().appendBinaryData(binary);
				fm.saveDbParagon();
			} else {
				rc = 0x60;
			}

			return rc;
		
		} catch(FmStoreToDbException fe) {
			// A failed save is logged and returned as -2, the same code used when the database is
			// not ready.
			logger.fatal("Database error", fe);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		
		switch (fm.getFmState()) {
		case 2:
		case 3:
		case 4:
		case 20:
		case 32:
		case 33:
		case 34:
			if(params.length != 1) { 
				return Constant.FM_ERROR_PARAMETER_COUNT;
			} else {
				try {
					transactionID = params[0];
					if(transactionID.length() > 50) { return Constant.FM_ERROR_BAD_PARAMETER; }
					// Rejects any character from 0x00 to 0x19, so tabs and line breaks are
					// refused.
					if(Function.matches(transactionID, ".*[\\x00-\\x19].*")) { return Constant.FM_ERROR_BAD_PARAMETER; }
					return 0;
				} catch(NumberFormatException ne) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				}
			}
			
		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}
}
