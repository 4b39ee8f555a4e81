/*
 * Validates a legacy command that takes a password and a DKP string and returns a byte status,
 * where 0 means accepted. doCommand rejects a null PPEKK with -3 and a failed database with -2
 * before parseParams checks the state, the count, the password and the lengths.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;

/**
 * LEGACY COMMAND
 */
public class SetDKP extends FmCommand {

	private String password;
	private String DKP;

	@Deprecated
	public SetDKP(EKasa eKasa, AppCommunicationDriver driver, byte[] binary,
			String[] params) {
		super(eKasa, driver, binary, params);
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null)
			return -3;
		
		if(!fm.isDbOk())
			return -2;
		
		return parseParams();
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		if(fm.getFmState() != 0)
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		
		if(params.length != 2)
			return Constant.FM_ERROR_PARAMETER_COUNT;
		
		try {
			password = params[0];
			// Length is checked before hashing, so a 5-character password returns bad-parameter
			// even if its hash would match.
			if(password.length() < 6 || password.length() > 8)
				return Constant.FM_ERROR_BAD_PARAMETER;
			
			if(!Formatter.get().getMD5Format(password).equals(fm.getPassword()))
				return Constant.FM_ERROR_WRONG_PASSWORD;
			
			DKP = params[1];
			// Only 16 or 17 characters pass, so 15 or 18 gives bad-parameter.
			if(DKP.length() < 16 || DKP.length() > 17)
				return Constant.FM_ERROR_BAD_PARAMETER;
		} catch(NumberFormatException e) {
			return 39;
		}
		
		return 0;
	}
	

}
