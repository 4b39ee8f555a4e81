/*
 * Sets the connection string that SetupItemChduConnectionString holds and sends it through PPEKK.
 * doCommand runs parseParams first, which stores the interface type (0–3) and a description of at
 * most 30 characters in fields. The switch then reads those fields to build a prefixed string,
 * which goes into the Setup singleton. Failures become byte codes: -3 for a missing PPEKK or a
 * general EKasaException, -2 for database trouble, or a code derived from the SFS response.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemChduConnectionString;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.enums.SFSError;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.sfs.EKasaResponseException;

public class SetPCHDU extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(SetPCHDU.class.getName());
	
	/**
	 * Set by parseParams and used to choose the prefix: 0 RS232, 1 TCP, 2 BT, 3 SUNMI_I2C.
	 */
	private int interfaceType;
	private String interfaceDescription;
	
	public SetPCHDU(EKasa parentEKasa, AppCommunicationDriver driver, byte[] binaryCommand, String[] params) {
		super(parentEKasa, driver, binaryCommand, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binaryCommand) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        if (ppekk == null) {
            return -3;
        }
        
		try {
			if (fm.isDbOk() == false) {
			    return -2;
			}

			// Must run before the switch because it fills both fields; any nonzero code is
			// returned as is.
			byte result = (byte) parseParams();
			if (result != 0) {
				return result;
			}
			
	        try {
	        	Setup setup = Setup.getInstance();
	    		
	        	SetupItemChduConnectionString setupItem = SetupItemChduConnectionString.getInstance();
	        	
	        	// parseParams has already rejected types outside 0–3, so one case always matches;
	        	// for example, type 1 with description "X" gives "TCP:X".
	        	switch (interfaceType) {
	        		case 0: {
	        			setupItem.setConnectionString("RS232:" + interfaceDescription);
	        			break;
	        		}
	        		case 1: {
	        			setupItem.setConnectionString("TCP:" + interfaceDescription);
	        			break;
	        		}
	        		case 2: {
	        			setupItem.setConnectionString("BT:" + interfaceDescription);
	        			break;
	        		}
	        		case 3: {
	        			setupItem.setConnectionString("SUNMI_I2C:" + interfaceDescription);
	        			break;
	        		}
	        	}
	        	
	        	setup.addItem(setupItem);
	        			
				ppekk.process(setup);
				// Always 0 here, since a nonzero parse result has already returned.
				return result;
			} catch (EKasaResponseException e) {
	            // Both codes are recorded before the SFS response code is mapped to the internal
	            // fm code.
	            fm.setLastSFSError(e.getResponseCode());
	            fm.setLastPPEKKError(e.getErrorCode());
				return SFSError.fromSFSCode(e.getResponseCode()).getInternalFmInternalCode();
			} catch (EKasaException e) {
	            fm.setLastPPEKKError(e.getErrorCode());
	            return -3;
			}
		} catch (FmStoreToDbException e) {
			logger.fatal("Database error", e);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
	
		if (params.length != 2) return Constant.FM_ERROR_PARAMETER_COUNT;
		
		try {
			interfaceType = Integer.parseInt(params[0]);
			if ((interfaceType < 0) || (interfaceType > 3)) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			
			interfaceDescription = params[1];
			// A 31-character description is rejected; 30 or fewer are accepted.
			if (interfaceDescription.length() > 30) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
		} catch (NumberFormatException e) {
			return Constant.FM_ERROR_BAD_PARAMETER;
		}

		return 0;
	}

}
