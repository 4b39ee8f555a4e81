/*
 * Stores four QR-code print settings in the fiscal memory. parseParams accepts the command only in
 * FM states 0 and 1. It reads the values in order and returns at the first one that does not parse
 * or is out of range. doCommand writes model, size (as module width), error correction level and
 * left margin to fm only when parseParams returns 0, so a bad value changes none of them.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class SetQRParm extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(SetQRParm.class.getName());
	
	private int model;
	private int size;
	private int errorCorrectionLevel;
	private int leftMargin;
	
	public SetQRParm (EKasa eKasa, AppCommunicationDriver driver, byte[] binaryFmCommand, String[] params) {
		super(eKasa, driver, binaryFmCommand, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binaryFmCommand) + " Params: " + Formatter.get().StringArrayToString(params));
	}
	
	@Override
	public byte doCommand(PPEKK pPEKK, FmFiscalMemory fm) {
		try {
			if (!fm.isDbOk()) return -2;
			
			byte error = parseParams();
			if (error == 0){
				fm.setModel(this.model);
				fm.setModuleWidth(this.size);
				fm.setErrorCorrectionLevel(this.errorCorrectionLevel);
				fm.setLeftMargin(this.leftMargin);			
			}
			return error;
			
		} catch (FmStoreToDbException e) {
			// -2 is returned both when the database is not usable and when one of the setters
			// fails to store.
			logger.fatal("Database error", e);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		
		switch (fm.getFmState()) {
			case 0:
			case 1:
				
				// Exactly five parameters are required; params[0] to params[3] are read in order
				// below.
				if (params.length != 5)	
					return Constant.FM_ERROR_PARAMETER_COUNT;
				try{
					// Accepted inclusive ranges, checked in this order: model 49 to 50, size 1 to
					// 8, error correction level 48 to 51, left margin 0 to 2. A non-numeric value
					// throws NumberFormatException, which maps to FM_ERROR_BAD_PARAMETER.
					this.model = Integer.parseInt(params[0]);
					
					if (this.model < 49 || this.model > 50)
						return Constant.FM_ERROR_BAD_PARAMETER;
					
					this.size = Integer.parseInt(params[1]);
					
					if (this.size < 1 || this.size > 8)
						return Constant.FM_ERROR_BAD_PARAMETER;
					
					this.errorCorrectionLevel = Integer.parseInt(params[2]);
					
					if (this.errorCorrectionLevel < 48 || this.errorCorrectionLevel > 51)
						return Constant.FM_ERROR_BAD_PARAMETER;
					
					this.leftMargin = Integer.parseInt(params[3]);
					
					if (this.leftMargin < 0 || this.leftMargin > 2)
						return Constant.FM_ERROR_BAD_PARAMETER;
					
				} catch (NumberFormatException nfex){
					return Constant.FM_ERROR_BAD_PARAMETER;	
				}
				
				return 0;
				
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}

}
