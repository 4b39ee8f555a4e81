/*
 * Loads identity data from the XML file named by the single parameter and hands it to the PPEKK as
 * a setup item. parseParams accepts the command only in FM state 0 or 1 and stores the path in
 * xmlPath. doCommand reads the whole file as UTF-8 text and puts it into the SetupItemIdentityData
 * instance. It then adds that item to the Setup instance and calls ppekk.process, unless the PPEKK
 * state excludes processing. File and encoding failures, as well as PPEKK errors, come back as
 * negative return codes.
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
import sk.renbelix.ekasask.command.setup.SetupItemIdentityData;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

/**
 * Configuration setup item SETUP_ITEM_IDENTITY_DATA in FM
 */
public class SetSubjectIDData extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(SetSubjectIDData.class.getName());
	
	/** XML file path */
	public String xmlPath;

	public SetSubjectIDData(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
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
			if(rc != 0x00) { 
				return rc;
			}
			
			Setup setup;
			try {
				
				setup = Setup.getInstance();
				SetupItemIdentityData setupItemIdentityData = SetupItemIdentityData.getInstance();
				
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(xmlPath), "UTF8"));
				   
				String sCurrentLine = null;
				StringBuilder xmlString = new StringBuilder();
				// Each line, including the last, is followed by the platform line separator. A
				// file with CRLF endings is therefore rebuilt with the separator of the running
				// system.
				String ls = System.getProperty("line.separator");

				try {
				    while( (sCurrentLine = br.readLine()) != null ) {
				    	xmlString.append(sCurrentLine);
				    	xmlString.append(ls);
				    }
				} finally {
					// Closed in finally, so a failing readLine does not leave the file open.
					br.close();
				}
				setupItemIdentityData.setIdentityData(xmlString.toString()); 
				setup.addItem(setupItemIdentityData);
				
				// In these three PPEKK states the setup item is built but not processed, and the
				// command still returns 0.
				switch(ppekk.getPPEKKState()) {
					case CHDU_NOT_READY:
					case CHDU_PPEKK_MISMATCH:
					case NOT_INITIALIZED_AUTHENTICATION:
						return rc;
					default:
						ppekk.process(setup);
						break;
				}
				
			} catch(EKasaException ke) {
				// The PPEKK error code is stored on the FM, and the command itself reports -3.
				fm.setLastPPEKKError(ke.getErrorCode());
				rc = (byte) -3;
			} catch (UnsupportedEncodingException ue) {
				rc = (byte) -47;
			} catch (FileNotFoundException fe) { 
				rc = (byte) -48;
			} catch (IOException e) {
				rc = (byte) -47;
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
			case 0:
			case 1:
				if(params.length != 1) {
					return Constant.FM_ERROR_PARAMETER_COUNT;
				} else {
					xmlPath = params[0];
					if(xmlPath.length() > 255) { return Constant.FM_ERROR_PARAMETER_COUNT; }
				}
				return 0x00;
				
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}
}
