/*
 * Stores the number and date of an issued paragon, together with the command's binary data, in the
 * fiscal memory's paragon, then saves it to the database. doCommand checks the printer and
 * database, then runs parseParams, which validates and fills issuedParagonNumber and
 * issuedParagonDate before they are copied into fm.getParagon(). It returns 0 on success, -2 on
 * database errors and -3 with no printer.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class PrintIssuedParagon extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(PrintIssuedParagon.class.getName());
	/**
	 * Must be between 1 and 4294967295, the largest unsigned 32-bit value, inclusive.
	 */
	private BigInteger issuedParagonNumber;
	/**
	 * A 14-character ddMMyyyykkmmss string that is stored as received, not reformatted.
	 */
	private String issuedParagonDate;
	
	/**
	 * @param eKasa
	 * @param appCommunicationDriver
	 * @param binary
	 * @param params
	 */
	public PrintIssuedParagon(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary,
			String[] params) {
		super(eKasa, appCommunicationDriver, binary, params);
		logger.info("[FMCOMMAND] Binary: "+Hex.toHexString(binary)+" Params: "+Formatter.get().StringArrayToString(params));
	}		
	
	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		byte code;
		if (ppekk == null) 
			return -3;
		try{
			if(!fm.isDbOk())
				return -2;
			if((code = parseParams())!=0)
				return code;
			// The paragon fields are set before appendBinaryData and saveDbParagon, so the saved
			// record carries the validated values.
			fm.getParagon().setIssuedParagonDate(issuedParagonDate);
			fm.getParagon().setIssuedParagonNumber(issuedParagonNumber);
			fm.getParagon().appendBinaryData(binary);
			fm.saveDbParagon();
			return code;
		}
		catch(FmStoreToDbException e){
			logger.fatal("Database error", e);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		byte state = (byte) fm.getFmState();
		switch(state){
		case 2:
		case 3:
		case 4:
		case 32:
		case 33:
		case 34:
			try{
				if(params.length!=2)
					return Constant.FM_ERROR_PARAMETER_COUNT;

				issuedParagonNumber = new BigInteger(this.params[0]);
				if (issuedParagonNumber.compareTo(new BigInteger("1")) < 0 || issuedParagonNumber.compareTo(new BigInteger("4294967295")) > 0)
					return Constant.FM_ERROR_BAD_PARAMETER;

				issuedParagonDate=this.params[1];
				// The length is checked first because SimpleDateFormat.parse can succeed on a
				// prefix of the text; this way only the exact 14-character form is accepted.
				if(issuedParagonDate.length()!=14)
					return Constant.FM_ERROR_PARAMETER_FORMAT;
				try{
					Date date = new SimpleDateFormat("ddMMyyyykkmmss").parse(issuedParagonDate);
					// A date later than the current system time is rejected.
					if(date.after(new Date()))
						return Constant.FM_ERROR_BAD_PARAMETER;
					return 0;
				}
				catch(Exception e){}
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			catch (NumberFormatException e) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}
}
