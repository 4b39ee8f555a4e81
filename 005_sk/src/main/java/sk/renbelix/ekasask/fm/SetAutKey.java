/*
 * Loads authentication data from a text file named in the request and sends it to the PPEKK,
 * together with a password, in one Setup command. parseParams checks only the parameter count and
 * the path length, and it stores the password and path in fields that doCommand then uses. The
 * file is read and the command built before the device state is checked. Returns 0 on success and
 * also when the CHDU state prevents sending, -47 or -48 for file problems, -2 for database
 * failures and -3 for device failures.
 */
package sk.renbelix.ekasask.fm;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationData;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationPassword;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class SetAutKey extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(SetAutKey.class.getName());
    
    /**
     * Path of the authentication data file, at most 255 characters long.
     */
    private String filePath;
    /**
     * Passed to the device unchanged; it is not checked against the fiscal memory here.
     */
    private String password;
    
    public SetAutKey(EKasa eKasa, AppCommunicationDriver communication, byte[] binary, String[] params) {
        super(eKasa, communication, binary, params);
        
        // the first parameter is the password, keep it out of the log
        String[] loggedParams = params == null ? null : params.clone();
        if (loggedParams != null && loggedParams.length > 0) {
            loggedParams[0] = "***";
        }
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(loggedParams));
    }
    
    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
    	if (ppekk == null) {
    		return -3;
    	}
    	
    	try {
			boolean dbOk = fm.isDbOk();
			if (!dbOk) {
				return -2;
			}
			
	        byte result = parseParams();
	        if (result != 0) {
	            return result;
	        }
	        
	        try {
	        	Setup setupCommand = Setup.getInstance();
	        	SetupItemAuthenticationData setupItemAuthenticationCommand = SetupItemAuthenticationData.getInstance();
	            // The file is decoded as UTF-8; a missing file throws FileNotFoundException, which
	            // becomes -48 below.
	            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF8"));
	
	            String line = null;
	            StringBuilder stringBuilder = new StringBuilder();
	            // Each line is rejoined with the platform separator, so the file's CRLF or LF
	            // becomes that separator and the last line also ends with one.
	            String ls = System.getProperty("line.separator");
	
	            try {
	                while((line = br.readLine()) != null) {
	                    stringBuilder.append(line);
	                    stringBuilder.append(ls);
	                }
	            } finally {
	                // Closing in finally releases the file even when a read fails.
	                br.close();
	            }
	            
	            setupItemAuthenticationCommand.setAuthenticationData(stringBuilder.toString());
	            setupCommand.addItem(setupItemAuthenticationCommand);
	            SetupItemAuthenticationPassword setupItemAuthenticationPassword = SetupItemAuthenticationPassword.getInstance();
	            setupItemAuthenticationPassword.setPassword(password);
	            setupCommand.addItem(setupItemAuthenticationPassword);
	            
	            // the setup is not sent while the CHDU is not usable
	            switch (ppekk.getPPEKKState()) {
		    	case CHDU_NOT_READY:
		    	case CHDU_PPEKK_MISMATCH:
		    		return result;
	            default:
	            	ppekk.process(setupCommand);
	            	return result;
	            }
	        } catch (EKasaException e) {
	        	fm.setLastPPEKKError(e.getErrorCode());
	        } catch(UnsupportedEncodingException e) {
	            return -47;
	        } catch(FileNotFoundException e) {
	            return -48;
	        } catch (IOException e) {
	            return -47;
	        }
	        
	        return -3;
    	} catch (FmStoreToDbException e) {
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
                if (params.length == 2) {
                    try {
                    	password = params[0];
                    	filePath = params[1];

                        if (filePath.length() > 255) {
                        	 return Constant.FM_ERROR_BAD_PARAMETER;
                        } else {
                        	return 0;
                        }
                    } catch (NumberFormatException e) {
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
                }
                return Constant.FM_ERROR_PARAMETER_COUNT;
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }
    }
}
