/*
 * Handles the FM command that selects the receipt printer driver and its baud rate. parseParams
 * runs only in FM states 0 and 1 and fills password, printerType and printerBaud from three
 * parameters; it checks the password against the FM and both numbers against fixed lists and
 * ranges. doCommand then maps the type code to a driver class and stores that driver's characters
 * per row in the FM. It sends the class name and baud rate to the PPEKK through the shared Setup,
 * and only after that succeeds records the type and baud in the FM. A PPEKK failure is stored as
 * the last PPEKK error and returned as -3.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemPrinterBaudrate;
import sk.renbelix.ekasask.command.setup.SetupItemPrinterType;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.enums.Baudrate;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.driver.BL112N;
import sk.renbelix.ekasask.printer.driver.Gimex;
import sk.renbelix.ekasask.printer.driver.KML80;
import sk.renbelix.ekasask.printer.driver.M2MAX32;
import sk.renbelix.ekasask.printer.driver.M2MAX48;
import sk.renbelix.ekasask.printer.driver.MarkEETa;
import sk.renbelix.ekasask.printer.driver.Modulino;
import sk.renbelix.ekasask.printer.driver.Modulino32;
import sk.renbelix.ekasask.printer.driver.PCPOS1_57;
import sk.renbelix.ekasask.printer.driver.PCPOS1_80;
import sk.renbelix.ekasask.printer.driver.PegasinoFTN;
import sk.renbelix.ekasask.printer.driver.PosNet;
import sk.renbelix.ekasask.printer.driver.RONGTA80;
import sk.renbelix.ekasask.printer.driver.SPPR310;
import sk.renbelix.ekasask.printer.driver.SPPR410;
import sk.renbelix.ekasask.printer.driver.SRP350III;
import sk.renbelix.ekasask.printer.driver.SRP350IIICondense;
import sk.renbelix.ekasask.printer.driver.SRP350IIN;
import sk.renbelix.ekasask.printer.driver.SRP350N;
import sk.renbelix.ekasask.printer.driver.SRPN350;
import sk.renbelix.ekasask.printer.driver.SRPN350II;
import sk.renbelix.ekasask.printer.driver.Sam4S;
import sk.renbelix.ekasask.printer.driver.SunmiN;
import sk.renbelix.ekasask.printer.driver.TMH6000;
import sk.renbelix.ekasask.printer.driver.TMT20IIA;
import sk.renbelix.ekasask.printer.driver.TMT20IIB;
import sk.renbelix.ekasask.printer.driver.TMT88III;
import sk.renbelix.ekasask.printer.driver.TMT88V;
import sk.renbelix.ekasask.printer.driver.Universal218012B;
import sk.renbelix.ekasask.printer.driver.Universal218012BO;
import sk.renbelix.ekasask.printer.driver.Universal218012BQ;
import sk.renbelix.ekasask.printer.driver.Universal218012BQO;
import sk.renbelix.ekasask.printer.driver.Universal220312B;
import sk.renbelix.ekasask.printer.driver.Universal220312BO;
import sk.renbelix.ekasask.printer.driver.Universal220312BQ;
import sk.renbelix.ekasask.printer.driver.Universal220312BQO;
import sk.renbelix.ekasask.printer.driver.Universal318012A;
import sk.renbelix.ekasask.printer.driver.Universal318012AO;
import sk.renbelix.ekasask.printer.driver.Universal318012AQ;
import sk.renbelix.ekasask.printer.driver.Universal318012AQO;
import sk.renbelix.ekasask.printer.driver.Universal318012B;
import sk.renbelix.ekasask.printer.driver.Universal318012BO;
import sk.renbelix.ekasask.printer.driver.Universal318012BQ;
import sk.renbelix.ekasask.printer.driver.Universal318012BQO;
import sk.renbelix.ekasask.printer.driver.Universal320312A;
import sk.renbelix.ekasask.printer.driver.Universal320312AO;
import sk.renbelix.ekasask.printer.driver.Universal320312AQ;
import sk.renbelix.ekasask.printer.driver.Universal320312AQO;
import sk.renbelix.ekasask.printer.driver.Universal320312B;
import sk.renbelix.ekasask.printer.driver.Universal320312BO;
import sk.renbelix.ekasask.printer.driver.Universal320312BQ;
import sk.renbelix.ekasask.printer.driver.Universal320312BQO;
import sk.renbelix.ekasask.printer.driver.iMinD4;
import sk.renbelix.ekasask.printer.driver.iMinFALCON;
import sk.renbelix.ekasask.printer.driver.iMinS1701;

public class SetPrinterType extends FmCommand {	
	private static final Logger logger = LoggerManager.getLogger(SetPrinterType.class.getName());
	
	/**
	 * Holds params[0] after Formatter's getMD5Format; it is compared against fm.getPassword() and
	 * not used after parsing.
	 */
	private String password;
	/**
	 * Numeric printer type code from params[1]; doCommand accepts only the codes listed in
	 * parseParams.
	 */
	private int printerType;
	/**
	 * Either an FM baud id from 0 to 8 or a direct baud value from 40 to 1200, as set by
	 * parseParams.
	 */
	private int printerBaud;
	
	public SetPrinterType(EKasa kasa, AppCommunicationDriver appDriver, byte[] binaryFmCommand, String[] params) {
		super(kasa, appDriver, binaryFmCommand, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binaryFmCommand) + " Params: " + Formatter.get().StringArrayToString(params));
	}
	
	@Override
	protected byte doCommand(PPEKK pPEKK, FmFiscalMemory fm) {
		// -3 is also the code used when the PPEKK rejects the setup, so a caller cannot tell the
		// two cases apart by the return value.
		if (pPEKK == null) return -3;
		try {
			if (!fm.isDbOk()) {
				return -2;
			}
			
			// Parsing must finish before the switch below, because it fills printerType and
			// printerBaud; any nonzero code is returned before the printer, the PPEKK or the FM is
			// touched.
			byte error = parseParams();
			if (error != 0) 
				return error;
			
			try {
				// Setup and both setup items are taken from their getInstance methods. The values
				// written below go into these shared objects before they are handed to the PPEKK.
				Setup setup = Setup.getInstance();
				SetupItemPrinterType printer = SetupItemPrinterType.getInstance();
				SetupItemPrinterBaudrate baudrate = SetupItemPrinterBaudrate.getInstance();
				
				// Each case writes the driver class name into the printer setup item and
				// immediately stores that driver's getCharPerRow() as the FM character count. This
				// count later limits text such as the preline. When a type code is added here, it
				// must also be added to the accepted list in parseParams, or parsing rejects it
				// first.
				switch(printerType) {
					case 0:
						// For code 0, the SRP350N class name is stored and the FM character count
						// becomes SRP350N's characters per row.
						printer.setPrinterType(SRP350N.class.getName());
						fm.setCharCount(SRP350N.getInstance().getCharPerRow());
						break;
					case 1:
						printer.setPrinterType(SRPN350.class.getName());
						fm.setCharCount(SRPN350.getInstance().getCharPerRow());
						break;
					case 9:
						printer.setPrinterType(TMT88V.class.getName());
						fm.setCharCount(TMT88V.getInstance().getCharPerRow());
						break;
					case 22:
						printer.setPrinterType(PCPOS1_80.class.getName());
						fm.setCharCount(PCPOS1_80.getInstance().getCharPerRow());
						break;
					case 25:
						printer.setPrinterType(PCPOS1_57.class.getName());
						fm.setCharCount(PCPOS1_57.getInstance().getCharPerRow());
						break;
					case 33:
						printer.setPrinterType(SRP350IIN.class.getName());
						fm.setCharCount(SRP350IIN.getInstance().getCharPerRow());
						break;
					case 34:
						printer.setPrinterType(RONGTA80.class.getName());
						fm.setCharCount(RONGTA80.getInstance().getCharPerRow());
						break;	
					case 35:
						printer.setPrinterType(MarkEETa.class.getName());
						fm.setCharCount(MarkEETa.getInstance().getCharPerRow());
						break;	
					case 36:
						printer.setPrinterType(Modulino.class.getName());
						fm.setCharCount(Modulino.getInstance().getCharPerRow());
						break;		
					case 37:
						printer.setPrinterType(SunmiN.class.getName());
						fm.setCharCount(SunmiN.getInstance().getCharPerRow());
						break;		
					case 38:
						printer.setPrinterType(Gimex.class.getName());
						fm.setCharCount(Gimex.getInstance().getCharPerRow());
						break;	
					case 39:
						printer.setPrinterType(Modulino32.class.getName());
						fm.setCharCount(Modulino32.getInstance().getCharPerRow());
						break;
					case 40:
						printer.setPrinterType(SRPN350II.class.getName());
						fm.setCharCount(SRPN350II.getInstance().getCharPerRow());
						break;
					case 41:
						printer.setPrinterType(SPPR310.class.getName());
						fm.setCharCount(SPPR310.getInstance().getCharPerRow());
						break;	
					case 42:
						printer.setPrinterType(Sam4S.class.getName());
						fm.setCharCount(Sam4S.getInstance().getCharPerRow());
						break;
					case 43:
						printer.setPrinterType(SPPR410.class.getName());
						fm.setCharCount(SPPR410.getInstance().getCharPerRow());
						break;
					case 44:
						printer.setPrinterType(TMH6000.class.getName());
						fm.setCharCount(TMH6000.getInstance().getCharPerRow());
						break;
					case 45:
						printer.setPrinterType(TMT88III.class.getName());
						fm.setCharCount(TMT88III.getInstance().getCharPerRow());
						break;
					case 46:
						printer.setPrinterType(TMT20IIA.class.getName());
						fm.setCharCount(TMT20IIA.getInstance().getCharPerRow());
						break;
					case 47:
						printer.setPrinterType(TMT20IIB.class.getName());
						fm.setCharCount(TMT20IIB.getInstance().getCharPerRow());
						break;
					case 50:
						printer.setPrinterType(Universal218012B.class.getName());
						fm.setCharCount(Universal218012B.getInstance().getCharPerRow());
						break;
					case 51:
						printer.setPrinterType(Universal218012BO.class.getName());
						fm.setCharCount(Universal218012BO.getInstance().getCharPerRow());
						break;
					case 52:
						printer.setPrinterType(Universal218012BQ.class.getName());
						fm.setCharCount(Universal218012BQ.getInstance().getCharPerRow());
						break;
					case 53:
						printer.setPrinterType(Universal218012BQO.class.getName());
						fm.setCharCount(Universal218012BQO.getInstance().getCharPerRow());
						break;
					case 54:
						printer.setPrinterType(Universal220312B.class.getName());
						fm.setCharCount(Universal220312B.getInstance().getCharPerRow());
						break;
					case 55:
						printer.setPrinterType(Universal220312BO.class.getName());
						fm.setCharCount(Universal220312BO.getInstance().getCharPerRow());
						break;
					case 56:
						printer.setPrinterType(Universal220312BQ.class.getName());
						fm.setCharCount(Universal220312BQ.getInstance().getCharPerRow());
						break;
					case 57:
						printer.setPrinterType(Universal220312BQO.class.getName());
						fm.setCharCount(Universal220312BQO.getInstance().getCharPerRow());
						break;
					case 58:
						printer.setPrinterType(Universal318012A.class.getName());
						fm.setCharCount(Universal318012A.getInstance().getCharPerRow());
						break;
					case 59:
						printer.setPrinterType(Universal318012AO.class.getName());
						fm.setCharCount(Universal318012AO.getInstance().getCharPerRow());
						break;
					case 60:
						printer.setPrinterType(Universal318012AQ.class.getName());
						fm.setCharCount(Universal318012AQ.getInstance().getCharPerRow());
						break;
					case 61:
						printer.setPrinterType(Universal318012AQO.class.getName());
						fm.setCharCount(Universal318012AQO.getInstance().getCharPerRow());
						break;
					case 62:
						printer.setPrinterType(Universal318012B.class.getName());
						fm.setCharCount(Universal318012B.getInstance().getCharPerRow());
						break;
					case 63:
						printer.setPrinterType(Universal318012BO.class.getName());
						fm.setCharCount(Universal318012BO.getInstance().getCharPerRow());
						break;
					case 64:
						printer.setPrinterType(Universal318012BQ.class.getName());
						fm.setCharCount(Universal318012BQ.getInstance().getCharPerRow());
						break;
					case 65:
						printer.setPrinterType(Universal318012BQO.class.getName());
						fm.setCharCount(Universal318012BQO.getInstance().getCharPerRow());
						break;
					case 66:
						printer.setPrinterType(Universal320312A.class.getName());
						fm.setCharCount(Universal320312A.getInstance().getCharPerRow());
						break;
					case 67:
						printer.setPrinterType(Universal320312AO.class.getName());
						fm.setCharCount(Universal320312AO.getInstance().getCharPerRow());
						break;
					case 68:
						printer.setPrinterType(Universal320312AQ.class.getName());
						fm.setCharCount(Universal320312AQ.getInstance().getCharPerRow());
						break;
					case 69:
						printer.setPrinterType(Universal320312AQO.class.getName());
						fm.setCharCount(Universal320312AQO.getInstance().getCharPerRow());
						break;
					case 70:
						printer.setPrinterType(Universal320312B.class.getName());
						fm.setCharCount(Universal320312B.getInstance().getCharPerRow());
						break;
					case 71:
						printer.setPrinterType(Universal320312BO.class.getName());
						fm.setCharCount(Universal320312BO.getInstance().getCharPerRow());
						break;
					case 72:
						printer.setPrinterType(Universal320312BQ.class.getName());
						fm.setCharCount(Universal320312BQ.getInstance().getCharPerRow());
						break;
					case 73:
						printer.setPrinterType(Universal320312BQO.class.getName());
						fm.setCharCount(Universal320312BQO.getInstance().getCharPerRow());
						break;
					case 74:
						printer.setPrinterType(KML80.class.getName());
						fm.setCharCount(KML80.getInstance().getCharPerRow());
						break;
					case 75:
						printer.setPrinterType(M2MAX32.class.getName());
						fm.setCharCount(M2MAX32.getInstance().getCharPerRow());
						break;
					case 76:
						printer.setPrinterType(M2MAX48.class.getName());
						fm.setCharCount(M2MAX48.getInstance().getCharPerRow());
						break;	
					case 77:
						printer.setPrinterType(iMinS1701.class.getName());
						fm.setCharCount(iMinS1701.getInstance().getCharPerRow());
						break;
					case 78:
						printer.setPrinterType(iMinFALCON.class.getName());
						fm.setCharCount(iMinFALCON.getInstance().getCharPerRow());
						break;
					case 79:
						printer.setPrinterType(iMinD4.class.getName());
						fm.setCharCount(iMinD4.getInstance().getCharPerRow());
						break;
					case 80:
						printer.setPrinterType(SRP350III.class.getName());
						fm.setCharCount(SRP350III.getInstance().getCharPerRow());
						break;	
					case 81:
						printer.setPrinterType(SRP350IIICondense.class.getName());
						fm.setCharCount(SRP350IIICondense.getInstance().getCharPerRow());
						break;
					case 82:
						printer.setPrinterType(PosNet.class.getName());
						fm.setCharCount(PosNet.getInstance().getCharPerRow());
						break;	
					// Codes 101 and 102 lie outside the otherwise contiguous blocks and are
					// matched explicitly, just as in parseParams.
					case 101:
						printer.setPrinterType(PegasinoFTN.class.getName());
						fm.setCharCount(PegasinoFTN.getInstance().getCharPerRow());
						break;	
					case 102:
						printer.setPrinterType(BL112N.class.getName());
						fm.setCharCount(BL112N.getInstance().getCharPerRow());
						break;
					// Any code not matched above falls back to the same SRP350N driver as code 0.
					default:
						printer.setPrinterType(SRP350N.class.getName());
						fm.setCharCount(SRP350N.getInstance().getCharPerRow());
						break;
				}
				
				// values above 8 are used as the baudrate itself, lower ones are FM ids
				if (this.printerBaud > 8) {
					// A value such as 500 passed parsing as a direct rate and is given to the baud
					// setup item unchanged.
					baudrate.setBaudrate(this.printerBaud);
				} else {
					// A value from 0 to 8 is an FM id; Baudrate.fromFmId turns it into a Baudrate,
					// and its getBaudrate() result is what the PPEKK receives.
					baudrate.setBaudrate(Baudrate.fromFmId(this.printerBaud).getBaudrate());
				}
				
				// Both items are added to the Setup before process is called, so the PPEKK
				// receives printer type and baud rate in one call.
				setup.addItem(printer);
				setup.addItem(baudrate);
				// The FM character count has already been written by the switch above. If process
				// throws, fm keeps the new count, while the type and baud below are not stored.
				pPEKK.process(setup);
				
				// The raw type code, not the class name, is stored in the FM. This happens only
				// after the PPEKK has accepted the setup.
				fm.setPrinterType(printerType);
				// Uses the same split as the setup item: above 8 the value is stored as is, and
				// otherwise the FM id is converted first.
				if (printerBaud > 8) {
					fm.setPrinterBaud(printerBaud);
				} else {
					fm.setPrinterBaud(Baudrate.fromFmId(printerBaud).getBaudrate());										// Save printerBaudrate eg. 9600 into FM
				}
				
			} catch (EKasaException ekex) {
				// The PPEKK error code is printed to standard output and kept as the FM's last
				// PPEKK error before -3 is returned.
				System.out.println("PPEKK ERR: " + ekex.getErrorCode());
				fm.setLastPPEKKError(ekex.getErrorCode());
				return -3;
			}
			// Here error is always 0, because nonzero parse results returned earlier.
			return error;
		}
		catch (FmStoreToDbException e) {
			// A failed store from any FM setter is reported as -2, the same code as an unusable
			// database.
			logger.fatal("Database error", e);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();

		// The printer can only be changed while the FM state is 0 or 1; any other state returns
		// FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE.
		switch (fm.getFmState()) {
			case 0:
			case 1:
				
				// Exactly three parameters are required: password, printer type code and baud
				// value.
				if (params.length != 3)	
					return Constant.FM_ERROR_PARAMETER_COUNT;	
				
				try{
					// The password is passed through getMD5Format before its length is checked.
					// The raw parameter must be 6 to 8 characters long, or the command is rejected
					// as a bad parameter before the comparison.
					this.password = Formatter.get().getMD5Format(params[0]);
					if (!(params[0].length() >= 6 && params[0].length() <= 8))
						return Constant.FM_ERROR_BAD_PARAMETER;
				
				// The formatted value must equal the password stored in the FM; a mismatch returns
				// FM_ERROR_WRONG_PASSWORD and leaves the type unparsed.
				if (!this.password.equals(fm.getPassword())) 
							return Constant.FM_ERROR_WRONG_PASSWORD;
					
					// A non-numeric type or baud throws NumberFormatException, which the catch
					// below maps to FM_ERROR_BAD_PARAMETER.
					this.printerType = Integer.parseInt(params[1]);
				
					// Every listed code falls through to the shared baud check. An unlisted code,
					// for example 48, skips that check and lands in default, returning
					// FM_ERROR_BAD_PARAMETER.
					switch(printerType) {
						case 0:
						case 1:
						case 9:
						case 22:
						case 25:
						case 33:
						case 34:
						case 35:
						case 36:
						case 37:
						case 38:
						case 39:
						case 40:
						case 41:
						case 42:
						case 43:
						case 44:
						case 45:
						case 46:
						case 47:
						case 50:
						case 51:
						case 52:
						case 53:
						case 54:
						case 55:
						case 56:
						case 57:
						case 58:
						case 59:
						case 60:
						case 61:
						case 62:
						case 63:
						case 64:
						case 65:
						case 66:
						case 67:
						case 68:
						case 69:
						case 70:
						case 71:
						case 72:
						case 73:
						case 74:
						case 75:
						case 76:
						case 77:
						case 78:
						case 79:
						case 80:
						case 81:
						case 82:
						case 101:
						case 102:
							// The baud parameter is parsed only after the type code has been
							// accepted.
							this.printerBaud = Integer.parseInt(params[2]);
							// A baud that fits either range breaks out of the switch. Any other
							// value, for example 20, which lies between 8 and 40, falls through
							// into default and is rejected.
							if ((this.printerBaud >= 0 && this.printerBaud <= 8) || (this.printerBaud >= 40 && this.printerBaud <= 1200)) {									// printerBaud is an FM id (0-8) or a direct value (40-1200)
									break;
								}
						// Reached by unlisted type codes and by baud values outside both ranges.
						default:
							return Constant.FM_ERROR_BAD_PARAMETER;
					}
				} catch (NumberFormatException nfex){
					// Covers a non-numeric type or baud parameter.
					return Constant.FM_ERROR_BAD_PARAMETER;	
				}
				// Reached only when the password, type and baud have all passed, leaving the
				// fields ready for doCommand.
				return 0;
	
			default:
					return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
			}
		}	
	}
