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
			return 52;
		
		if(params.length != 2)
			return 32;
		
		try {
			password = params[0];
			if(password.length() < 6 || password.length() > 8)
				return 96;
			
			if(!Formatter.get().getMD5Format(password).equals(fm.getPassword()))
				return 49;
			
			DKP = params[1];
			if(DKP.length() < 16 || DKP.length() > 17)
				return 96;
		} catch(NumberFormatException e) {
			return 39;
		}
		
		return 0;
	}
	

}
