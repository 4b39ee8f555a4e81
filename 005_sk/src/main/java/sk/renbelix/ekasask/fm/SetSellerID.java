/*
 * Attaches a seller identification to the last valid item of the open receipt (paragon).
 * parseParams runs first and checks the FM state and both parameters, storing them in fields.
 * doCommand then builds a Seller from those fields and sets it on that item. It also appends the
 * raw command bytes to the receipt and saves it to the database.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.enumeration.SELLER_TYPE;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.ItemModel;
import sk.renbelix.ekasask.fm.data.Seller;
import sk.renbelix.ekasask.fm.util.Hex;

/**
 * Select supplier ID
 */
public class SetSellerID extends FmCommand {

	private static final Logger logger = LoggerManager
			.getLogger(SetSellerID.class.getName());
	
	/** Seller type 0 = DIC, 1 = IC_DPH*/
	private int sellerType;
	/**
	 * Holds up to 12 ASCII letters or digits, validated in parseParams.
	 */
	private String sellerID;
	
	public SetSellerID(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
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
			
			// If there is no valid item to tag, the command returns 0x60 and the receipt is
			// neither changed nor saved.
			ItemModel item = fm.getParagon().getLastValidItem();
			if(item != null) {
				// Type 0 maps to DIC and type 1 to IC_DPH. parseParams has already rejected any
				// other number.
				item.setSeller(new Seller(sellerType == 0 ? SELLER_TYPE.DIC : SELLER_TYPE.IC_DPH, sellerID));
				fm.getParagon().appendBinaryData(binary);
				fm.saveDbParagon();
			} else {
				rc = (byte) 0x60;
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
		
		switch(fm.getFmState()) {
			// Accepted only in FM states 2 and 32. Parameters are ordered ID first, then type,
			// e.g. {"AB12", "1"}.
			case 2:
			case 32:
				if(params.length != 2) {
					return Constant.FM_ERROR_PARAMETER_COUNT;
				} else {
					try {
						sellerID = params[0];
						if(sellerID.length() > 12) { return Constant.FM_ERROR_BAD_PARAMETER; }
						// An empty ID passes this pattern, because * also matches zero characters.
						if(!Function.matches(sellerID, "^[a-zA-Z0-9]*$")) { return Constant.FM_ERROR_BAD_PARAMETER; }
						sellerType = Integer.parseInt(params[1]);
						if(sellerType < 0 || sellerType > 1) { return Constant.FM_ERROR_BAD_PARAMETER; }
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
