/*
 * Sets the VAT rates of levels A to E, either at once or from a later time; the eighteen-parameter
 * form also sets levels F to H. parseParams validates the password and the rate/level pairs and
 * stores them in the instance fields, and doCommand reads those fields, so parseParams must run
 * first. A future validity time turns the request into a VAT-change schedule stored through
 * Function.memory. Otherwise one Setup command with an item per level goes to the PPEKK, and the
 * same values are copied into the fiscal memory's VAT records only after the device accepts them.
 * Return codes are 0 on success, Constant error codes for bad input or state, -2 for database
 * failures and -3 for device failures.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

import java.sql.SQLException;
import java.util.Date;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemVat;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.db.holder.DbShedulerData;
import sk.renbelix.ekasask.fm.util.Hex;

public class SetAllVATs extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(SetAllVATs.class.getName());
    
    /**
     * Rates of levels A to E as whole percents in 0..99, read from params 1, 3, 5, 7 and 9.
     */
    private int vatA;
    private int vatB;
    private int vatC;
    private int vatD;
    private int vatE;
    
    /**
     * VAT type of each level, mapped from the level ids in params 2, 4, 6, 8 and 10; left unset
     * when the id is 0.
     */
    private VAT_TYPE vatLevelIdA;
    private VAT_TYPE vatLevelIdB;
    private VAT_TYPE vatLevelIdC;
    private VAT_TYPE vatLevelIdD;
    private VAT_TYPE vatLevelIdE;
    
    private String password;
    /**
     * Set when a level id of 0 was given; a cancelled level is sent to the device as FREE with no
     * rate and cleared to null in the fiscal memory.
     */
    private boolean canceledA=false;
    private boolean canceledB=false;
    private boolean canceledC=false;
    private boolean canceledD=false;
    private boolean canceledE=false;
    
    // long form: rates F-H and the date (yyyyMMdd or yyyyMMddHHmm) from which the rates apply
    private boolean longForm = false;
    /**
     * Indexes 0, 1 and 2 stand for levels F, G and H and are filled from params 11 to 16 only in
     * the long form.
     */
    private int[] vatFGH = new int[3];
    private int[] levelFGH = new int[3];
    private VAT_TYPE[] vatLevelIdFGH = new VAT_TYPE[3];
    private boolean[] canceledFGH = new boolean[3];
    /**
     * Raw date from params[17]; an empty string means no validity time.
     */
    private String date;
    /**
     * Stays null in the short form and for an empty date, which makes doCommand apply the rates at
     * once.
     */
    private Date validFrom;
    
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
    	// With no device nothing can be set, and this returns the same -3 as a device failure.
    	if (ppekk == null) {
    		return -3;
    	}
    	
    	try {
			boolean dbOk = fm.isDbOk();
			if (!dbOk) {
				return -2;
			}
			
	        // Must run before any field below is read, because it fills the rates, types, cancel
	        // flags and validFrom.
	        byte result = parseParams();
	        if (result != 0) {
	            return result;
	        }
	        
	        // A validity time at or before now falls through and is applied immediately, so only a
	        // strictly later time is scheduled.
	        if (validFrom != null && validFrom.after(new Date())) {
	        	// rates of a later date: kept as a VAT-change schedule that sets them at that time
	        	return installVatChange(fm);
	        }
	        
	        try {
	        	// Items are added in level order, A to E and then F to H; a cancelled level goes
	        	// out as FREE with a null rate instead of its parsed type and rate.
	        	Setup setupCommand = Setup.getInstance();
	        	SetupItemVat setupItemCommandVat;
	        	
	        	if (canceledA) {
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.A);
	        		setupItemCommandVat.setVatType(VAT_TYPE.FREE);
	        		setupItemCommandVat.setVat(null);
	        		setupCommand.addItem(setupItemCommandVat);
	        	} else {
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.A);
	        		setupItemCommandVat.setVatType(vatLevelIdA);
	        		setupItemCommandVat.setVat(vatA);
	        		setupCommand.addItem(setupItemCommandVat);
	        	}
	        	
	        	if (canceledB) {
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.B);
	        		setupItemCommandVat.setVatType(VAT_TYPE.FREE);
	        		setupItemCommandVat.setVat(null);
	        		setupCommand.addItem(setupItemCommandVat);
	        	} else {
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.B);
	        		setupItemCommandVat.setVatType(vatLevelIdB);
	        		setupItemCommandVat.setVat(vatB);
	        		setupCommand.addItem(setupItemCommandVat);
	        	}
	        	
	        	if (canceledC) {
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.C);
	        		setupItemCommandVat.setVatType(VAT_TYPE.FREE);
	        		setupItemCommandVat.setVat(null);
	        		setupCommand.addItem(setupItemCommandVat);
	        	} else {
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.C);
	        		setupItemCommandVat.setVatType(vatLevelIdC);
	        		setupItemCommandVat.setVat(vatC);
	        		setupCommand.addItem(setupItemCommandVat);
	        	}
	        	
	        	if (canceledD) {
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.D);
	        		setupItemCommandVat.setVatType(VAT_TYPE.FREE);
	        		setupItemCommandVat.setVat(null);
	        		setupCommand.addItem(setupItemCommandVat);
	        	} else {
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.D);
	        		setupItemCommandVat.setVatType(vatLevelIdD);
	        		setupItemCommandVat.setVat(vatD);
	        		setupCommand.addItem(setupItemCommandVat);
	        	}
	        	
	        	if (canceledE) {
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.E);
	        		setupItemCommandVat.setVatType(VAT_TYPE.FREE);
	        		setupItemCommandVat.setVat(null);
	        		setupCommand.addItem(setupItemCommandVat);
	        	} else {
	        		setupItemCommandVat = SetupItemVat.getInstance(VAT_LEVEL.E);
	        		setupItemCommandVat.setVatType(vatLevelIdE);
	        		setupItemCommandVat.setVat(vatE);
	        		setupCommand.addItem(setupItemCommandVat);
	        	}
	        	
	        	// In the short form no item for F to H is added to the command.
	        	if (longForm) {
	        		VAT_LEVEL[] levels = { VAT_LEVEL.F, VAT_LEVEL.G, VAT_LEVEL.H };
	        		for (int i = 0; i < 3; i++) {
	        			setupItemCommandVat = SetupItemVat.getInstance(levels[i]);
	        			setupItemCommandVat.setVatType(canceledFGH[i] ? VAT_TYPE.FREE : vatLevelIdFGH[i]);
	        			setupItemCommandVat.setVat(canceledFGH[i] ? null : vatFGH[i]);
	        			setupCommand.addItem(setupItemCommandVat);
	        		}
	        	}
	        	
	            // If process throws, the fiscal memory updates below are skipped, so they change
	            // only after the device accepts the setup.
	            ppekk.process(setupCommand);
	            // A cancelled level is stored here with a null rate and a null type, whereas the
	            // device item for it was given FREE.
	            fm.getVat('A').setVat(canceledA ? null : vatA);
	            fm.getVat('A').setVatType(canceledA ? null : vatLevelIdA);
	            fm.getVat('B').setVat(canceledB ? null : vatB);
	            fm.getVat('B').setVatType(canceledB ? null : vatLevelIdB);
	            fm.getVat('C').setVat(canceledC ? null : vatC);
	            fm.getVat('C').setVatType(canceledC ? null : vatLevelIdC);
	            fm.getVat('D').setVat(canceledD ? null : vatD);
	            fm.getVat('D').setVatType(canceledD ? null : vatLevelIdD);
	            fm.getVat('E').setVat(canceledE ? null : vatE);
	            fm.getVat('E').setVatType(canceledE ? null : vatLevelIdE);
	            // 'F' + i gives F, G and H for i = 0, 1 and 2; in the short form the loop does not
	            // run.
	            for (int i = 0; longForm && i < 3; i++) {
	            	fm.getVat((char) ('F' + i)).setVat(canceledFGH[i] ? null : vatFGH[i]);
	            	fm.getVat((char) ('F' + i)).setVatType(canceledFGH[i] ? null : vatLevelIdFGH[i]);
	            }
	            // result is always 0 here, because any other value returned earlier.
	            return result;
	        } catch (EKasaException e) {
	            // The device error code is kept on the fiscal memory, and the command returns -3
	            // below.
	            fm.setLastPPEKKError(e.getErrorCode());
	    	} 
	        
	        return -3;
    	} catch (FmStoreToDbException e) {
    		logger.fatal("Database error", e);
    		return -2;
    	}
    }
    
    /**
     * Stores the new rates of all eight levels as one vatChange schedule for this device, due at
     * the parsed time. It is reached only from the long form, because validFrom is set only there,
     * so params 1 to 17 all exist. The data holds one line per level, joined by CRLF, each line
     * being the letter a to h, the rate and the raw level id separated by semicolons. For example,
     * rates 20, 10 and 0 with ids 1, 2 and 0 for a to c give "a;20;1\r\nb;10;2\r\nc;0;0". Returns
     * 0 once the schedule is stored, or -2 on an SQL error.
     */
    private byte installVatChange(FmFiscalMemory fm) {
    	if (Function.memory == null) {
    		// no schedule store (started without Daemon.main)
    		return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
    	}
    	// Rates sit at the odd indexes and their level ids at the even index right after, giving
    	// the pairs for a to h.
    	String[] rates = { params[1], params[3], params[5], params[7], params[9], params[11], params[13], params[15] };
    	String[] levels = { params[2], params[4], params[6], params[8], params[10], params[12], params[14], params[16] };
    	StringBuilder data = new StringBuilder();
    	for (int i = 0; i < 8; i++) {
    		if (i > 0) {
    			data.append("\r\n");
    		}
    		// parseInt reformats the already validated text, so "07" is written as 7, and a level
    		// id of 0 is written as 0 rather than as FREE.
    		data.append((char) ('a' + i)).append(';').append(Integer.parseInt(rates[i])).append(';').append(Integer.parseInt(levels[i]));
    	}
    	DbShedulerData schedule = new DbShedulerData();
    	schedule.setDeviceId((int) fm.getFmId());
    	schedule.setType(DbShedulerData.Type.vatChange);
    	// An eight-digit date gets "0000" appended, so the stored time always has twelve digits
    	// (yyyyMMddHHmm), with midnight for a bare date.
    	schedule.setTime(date.length() == 8 ? date + "0000" : date);
    	schedule.setData(data.toString());
    	try {
    		Function.memory.open();
    		Function.memory.installSchedule(schedule);
    		Function.memory.close();
    		// The schedules are activated only when the scheduler is enabled; otherwise the new
    		// schedule is only stored.
    		if (Daemon.isSchedulerEnabled()) {
    			Function.memory.activateAllSchedules();
    		}
    		return 0;
    	} catch (SQLException e) {
    		logger.fatal("Database error", e);
    		return -2;
    	}
    }
    
    /**
     * Maps a level id to a VAT type: 1 is BASED, 2 is REDUCED and 3 is FREE. Any other value
     * throws; callers check the range 0..3 first, so only 0 reaches the throw, and they treat that
     * as cancelling the level.
     */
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
                if (params.length == 11 || params.length == 18) {
                    try {
                    	password = params[0];
                    	// The password must have 6 to 8 characters, and its MD5 form must equal
                    	// the one held by the fiscal memory.
                    	if (password.length() < 6 || password.length() > 8) {
                            return Constant.FM_ERROR_BAD_PARAMETER;    
                        }
                    	
                    	if (!Formatter.get().getMD5Format(password).equals(fm.getPassword())) {
                            return Constant.FM_ERROR_BAD_PARAMETER;    
                        }
                    	
                    	vatA = Integer.parseInt(params[1]);
                    	if (vatA < 0 || vatA > 99) {
                            return Constant.FM_ERROR_BAD_PARAMETER;    
                        }
                    	vatB = Integer.parseInt(params[3]);
                    	if (vatB < 0 || vatB > 99) {
                            return Constant.FM_ERROR_BAD_PARAMETER;    
                        }
                    	vatC = Integer.parseInt(params[5]);
                    	if (vatC < 0 || vatC > 99) {
                            return Constant.FM_ERROR_BAD_PARAMETER;    
                        }
                    	vatD = Integer.parseInt(params[7]);
                    	if (vatD < 0 || vatD > 99) {
                            return Constant.FM_ERROR_BAD_PARAMETER;    
                        }
                    	vatE = Integer.parseInt(params[9]);
                    	if (vatE < 0 || vatE > 99) {
                            return Constant.FM_ERROR_BAD_PARAMETER;    
                        }
                    	
                    	// level 0 cancels the VAT level
                    	int levelid = Integer.parseInt(params[2]);
                    	// Ids outside 0..3 are rejected; for an id inside that range, only 0 makes
                    	// getVatType throw, which sets the cancel flag instead of a type.
                    	if (levelid < 0 || levelid > 3) {
                            return Constant.FM_ERROR_BAD_PARAMETER;    
                        } else {
                        	try {
                        		vatLevelIdA = getVatType(levelid);
                        	} catch(Exception e) {
                        		canceledA =true;
                        	}
                        }
                    	levelid = Integer.parseInt(params[4]);
                    	if (levelid < 0 || levelid > 3) {
                            return Constant.FM_ERROR_BAD_PARAMETER;    
                        } else {
                        	try {
                        		vatLevelIdB = getVatType(levelid);
                        	} catch(Exception e) {
                        		canceledB =true;
                        	}
                        }
                    	levelid = Integer.parseInt(params[6]);
                    	if (levelid < 0 || levelid > 3) {
                            return Constant.FM_ERROR_BAD_PARAMETER;    
                        } else {
                        	try {
                        		vatLevelIdC = getVatType(levelid);
                        	} catch(Exception e) {
                        		canceledC =true;
                        	}
                        }
                    	levelid = Integer.parseInt(params[8]);
                    	if (levelid < 0 || levelid > 3) {
                            return Constant.FM_ERROR_BAD_PARAMETER;    
                        } else {
                        	try {
                        		vatLevelIdD = getVatType(levelid);
                        	} catch(Exception e) {
                        		canceledD =true;
                        	}
                        }
                    	levelid = Integer.parseInt(params[10]);
                    	if (levelid < 0 || levelid > 3) {
                            return Constant.FM_ERROR_BAD_PARAMETER;    
                        } else {
                        	try {
                        		vatLevelIdE = getVatType(levelid);
                        	} catch(Exception e) {
                        		canceledE =true;
                        	}
                        }
                    	
                    	// The F, G and H pairs sit at 11 + 2i and 12 + 2i; for example, i = 2
                    	// reads the H rate from params[15] and its id from params[16].
                    	if (params.length == 18) {
                    		longForm = true;
                    		for (int i = 0; i < 3; i++) {
                    			vatFGH[i] = Integer.parseInt(params[11 + 2 * i]);
                    			if (vatFGH[i] < 0 || vatFGH[i] > 99) {
                    				return Constant.FM_ERROR_BAD_PARAMETER;
                    			}
                    			levelFGH[i] = Integer.parseInt(params[12 + 2 * i]);
                    			if (levelFGH[i] < 0 || levelFGH[i] > 3) {
                    				return Constant.FM_ERROR_BAD_PARAMETER;
                    			}
                    			try {
                    				vatLevelIdFGH[i] = getVatType(levelFGH[i]);
                    			} catch (Exception e) {
                    				canceledFGH[i] = true;
                    			}
                    		}
                    		// An empty date leaves validFrom null; any other value must be exactly
                    		// 8 digits (yyyyMMdd) or 12 digits (yyyyMMddHHmm), and its length
                    		// picks the parse pattern.
                    		date = params[17];
                    		if (!date.isEmpty()) {
                    			if (!date.matches("\\d{8}(\\d{4})?")) {
                    				return Constant.FM_ERROR_BAD_PARAMETER;
                    			}
                    			validFrom = Formatter.get().parseDate(date.length() == 8 ? "yyyyMMdd" : "yyyyMMddHHmm", date);
                    		}
                    	}
                    	
                        return 0;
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
