package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemVat;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class SetAllVATs extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(SetAllVATs.class.getName());
    
    private int vatA;
    private int vatB;
    private int vatC;
    private int vatD;
    private int vatE;
    
    private VAT_TYPE vatLevelIdA;
    private VAT_TYPE vatLevelIdB;
    private VAT_TYPE vatLevelIdC;
    private VAT_TYPE vatLevelIdD;
    private VAT_TYPE vatLevelIdE;
    
    private String password;
    private boolean canceledA=false;
    private boolean canceledB=false;
    private boolean canceledC=false;
    private boolean canceledD=false;
    private boolean canceledE=false;
    
    public SetAllVATs(EKasa eKasa, AppCommunicationDriver communication, byte[] binary, String[] params) {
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
	        	SetupItemVat setupItemCommandVat;
	        	
	        	if (canceledA) {
	        		fm.getVat('A').setVat(null);
	        		fm.getVat('A').setVatType(null);
	        		
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.A);
	        		setupItemCommandVat.setVatType(VAT_TYPE.FREE);
	        		setupItemCommandVat.setVat(null);
	        		setupCommand.addItem(setupItemCommandVat);
	        	} else {
	        		fm.getVat('A').setVat(vatA);
	        		fm.getVat('A').setVatType(vatLevelIdA);
	        		
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.A);
	        		setupItemCommandVat.setVatType(vatLevelIdA);
	        		setupItemCommandVat.setVat(vatA);
	        		setupCommand.addItem(setupItemCommandVat);
	        	}
	        	
	        	if (canceledB) {
	        		fm.getVat('B').setVat(null);
	        		fm.getVat('B').setVatType(null);
	        		
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.B);
	        		setupItemCommandVat.setVatType(VAT_TYPE.FREE);
	        		setupItemCommandVat.setVat(null);
	        		setupCommand.addItem(setupItemCommandVat);
	        	} else {
	        		fm.getVat('B').setVat(vatB);
	        		fm.getVat('B').setVatType(vatLevelIdB);
	        		
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.B);
	        		setupItemCommandVat.setVatType(vatLevelIdB);
	        		setupItemCommandVat.setVat(vatB);
	        		setupCommand.addItem(setupItemCommandVat);
	        	}
	        	
	        	if (canceledC) {
	        		fm.getVat('C').setVat(null);
	        		fm.getVat('C').setVatType(null);
	        		
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.C);
	        		setupItemCommandVat.setVatType(VAT_TYPE.FREE);
	        		setupItemCommandVat.setVat(null);
	        		setupCommand.addItem(setupItemCommandVat);
	        	} else {
	        		fm.getVat('C').setVat(vatC);
	        		fm.getVat('C').setVatType(vatLevelIdC);
	        		
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.C);
	        		setupItemCommandVat.setVatType(vatLevelIdC);
	        		setupItemCommandVat.setVat(vatC);
	        		setupCommand.addItem(setupItemCommandVat);
	        	}
	        	
	        	if (canceledD) {
	        		fm.getVat('D').setVat(null);
	        		fm.getVat('D').setVatType(null);
	        		
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.D);
	        		setupItemCommandVat.setVatType(VAT_TYPE.FREE);
	        		setupItemCommandVat.setVat(null);
	        		setupCommand.addItem(setupItemCommandVat);
	        	} else {
	        		fm.getVat('D').setVat(vatD);
	        		fm.getVat('D').setVatType(vatLevelIdD);
	        		
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.D);
	        		setupItemCommandVat.setVatType(vatLevelIdD);
	        		setupItemCommandVat.setVat(vatD);
	        		setupCommand.addItem(setupItemCommandVat);
	        	}
	        	
	        	if (canceledE) {
	        		fm.getVat('E').setVat(null);
	        		fm.getVat('E').setVatType(null);
	        		
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.E);
	        		setupItemCommandVat.setVatType(VAT_TYPE.FREE);
	        		setupItemCommandVat.setVat(null);
	        		setupCommand.addItem(setupItemCommandVat);
	        	} else {
	        		fm.getVat('E').setVat(vatE);
	        		fm.getVat('E').setVatType(vatLevelIdE);
	        		
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.E);
	        		setupItemCommandVat.setVatType(vatLevelIdE);
	        		setupItemCommandVat.setVat(vatE);
	        		setupCommand.addItem(setupItemCommandVat);
	        	}
	        	
	            ppekk.process(setupCommand);
	            return result;
	        } catch (EKasaException e) {
	            fm.setLastPPEKKError(e.getErrorCode());
	    	} 
	        
	        return -3;
    	} catch (FmStoreToDbException e) {
    		logger.fatal("Database error", e);
    		return -2;
    	}
    }
    
    private VAT_TYPE getVatType(int levelid) throws Exception {
    	switch (levelid) {
	    	case 1:
	    		return VAT_TYPE.BASED;
	    	case 2:
	    		return VAT_TYPE.REDUCED;
	    	case 3:
	    		return VAT_TYPE.FREE;
	    	default: throw new Exception();
    	}
    }
    
    @Override
    protected byte parseParams() {
    	FmFiscalMemory fm = eKasa.getFm();
    	
        switch (fm.getFmState()) {
            case 0:
            case 1:
                if (params.length == 11) {
                    try {
                    	password = params[0];
                    	if (password.length() < 6 || password.length() > 8) {
                            return 96;    
                        }
                    	
                    	if (!Formatter.get().getMD5Format(password).equals(fm.getPassword())) {
                            return 96;    
                        }
                    	
                    	vatA = Integer.parseInt(params[1]);
                    	if (vatA < 0 || vatA > 99) {
                            return 96;    
                        }
                    	vatB = Integer.parseInt(params[3]);
                    	if (vatB < 0 || vatB > 99) {
                            return 96;    
                        }
                    	vatC = Integer.parseInt(params[5]);
                    	if (vatC < 0 || vatC > 99) {
                            return 96;    
                        }
                    	vatD = Integer.parseInt(params[7]);
                    	if (vatD < 0 || vatD > 99) {
                            return 96;    
                        }
                    	vatE = Integer.parseInt(params[9]);
                    	if (vatE < 0 || vatE > 99) {
                            return 96;    
                        }
                    	
                    	// level 0 cancels the VAT level
                    	int levelid = Integer.parseInt(params[2]);
                    	if (levelid < 0 || levelid > 3) {
                            return 96;    
                        } else {
                        	try {
                        		vatLevelIdA = getVatType(levelid);
                        	} catch(Exception e) {
                        		canceledA =true;
                        	}
                        }
                    	levelid = Integer.parseInt(params[4]);
                    	if (levelid < 0 || levelid > 3) {
                            return 96;    
                        } else {
                        	try {
                        		vatLevelIdB = getVatType(levelid);
                        	} catch(Exception e) {
                        		canceledB =true;
                        	}
                        }
                    	levelid = Integer.parseInt(params[6]);
                    	if (levelid < 0 || levelid > 3) {
                            return 96;    
                        } else {
                        	try {
                        		vatLevelIdC = getVatType(levelid);
                        	} catch(Exception e) {
                        		canceledC =true;
                        	}
                        }
                    	levelid = Integer.parseInt(params[8]);
                    	if (levelid < 0 || levelid > 3) {
                            return 96;    
                        } else {
                        	try {
                        		vatLevelIdD = getVatType(levelid);
                        	} catch(Exception e) {
                        		canceledD =true;
                        	}
                        }
                    	levelid = Integer.parseInt(params[10]);
                    	if (levelid < 0 || levelid > 3) {
                            return 96;    
                        } else {
                        	try {
                        		vatLevelIdE = getVatType(levelid);
                        	} catch(Exception e) {
                        		canceledE =true;
                        	}
                        }
                    	
                        return 0;
                    } catch (NumberFormatException e) {
                        return 96;
                    }
                }
                return 32;
            default:
                return 52;
        }
    }
}
