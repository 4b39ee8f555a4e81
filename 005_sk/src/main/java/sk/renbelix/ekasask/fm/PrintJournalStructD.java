/*
 * Prints a copy of the journal documents of one type over a date range. parseParams reads the type
 * letter and two ddMMyyyy dates into fields that doCommand then uses. doCommand checks the printer
 * and database and refreshes the license in the same way as the other print commands. It then
 * fetches the journal bytes from fm, and prints them under a "-- kópia dokladu --" header, signed
 * by PrintDataVerifier. It returns 4 when the journal is empty or the database reports no data, -3
 * on printer errors, 96 on a number format error, and -2 on other database errors.
 */
package sk.renbelix.ekasask.fm;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.InternalDocument;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.ItemPrintBinary;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.common.dataverification.PrintDataVerifier;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.enums.ParagonType;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.restapi.client.RestApi;
import sk.renbelix.ekasask.restapi.client.entity.LicenseDataResponse;

public class PrintJournalStructD extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(GetJournalStructU.class.getName());
	private ParagonType type;
	private String dateFrom;
	private String dateTo;
	
	/**
	 * @param eKasa
	 * @param appCommunicationDriver
	 * @param binary
	 * @param params
	 */
	public PrintJournalStructD(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary,
			String[] params) {
		super(eKasa, appCommunicationDriver, binary, params);
		logger.info("[FMCOMMAND] Binary: "+Hex.toHexString(binary)+" Params: "+Formatter.get().StringArrayToString(params));
	}
	/** 
	 * Vytlaci kopiu dokladov daneho typu zo zurnalu za zadane obdobie
	 * 
	 * @return
	 */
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
			try{
				ppekk.setLicenseCode(fm.getLicence());

				if(!SetLicence.validation(ppekk,ppekk.getLicenseCode()) && Function.isAfterRoundDate()){
					logger.info("Licencia: API - Local");
					LicenseDataResponse licencia = RestApi.callLicenseLocalApi("3", eKasa.getChduInfo().getSn());
					if (licencia==null){
						logger.info("Licencia: API - Web");
						licencia = RestApi.callLicenseApi("3", eKasa.getChduInfo().getSn());
					}
					if (licencia != null && licencia.licenses!=null && licencia.licenses.length!=0){
						logger.info("Licencia: FM save");
						ppekk.setLicenseCode(licencia.licenses[0].license);
						fm.setLicence(licencia.licenses[0].license);
					}
				}
				// The last two arguments are passed as null; only type and dates filter the
				// journal. A null or empty result means nothing to print and returns 4.
				byte [] print = fm.getJournal(this.type, this.dateFrom, this.dateTo, null, null);
				if(print==null || print.length==0)
					return 4;
				//paragon print
				InternalDocument id = InternalDocument.getInstance();
				id.setAutoCutter(true);
				id.addItem(ItemPrint.getInstance("-- kópia dokladu --"));
				// The raw journal bytes are printed as binary, together with the signature
				// computed over those same bytes.
				id.addItem(ItemPrintBinary.getInstance(print, PrintDataVerifier.signData(print)));
				ppekk.process(id);
			} catch (EKasaException e) {
				fm.setLastPPEKKError(e.getErrorCode());
				return -3;
			} catch (NumberFormatException e) {
				return 96;
			}
			return code;
		}
		catch(FmStoreToDbException e){
			// The driver's no-data message is treated as an empty journal (4); any other database
			// error is logged as fatal and returns -2.
			if(e.getMessage().equals("java.sql.SQLException: No data"))
				return 4;
			
			logger.fatal("Database error", e);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		byte state = (byte) fm.getFmState();
		switch(state){
		case 0:
		case 1:
			if(params.length!=3)
				return Constant.FM_ERROR_PARAMETER_COUNT;
			try{
				//first param
				this.type = ParagonType.fromName(params[0].charAt(0));
				if(this.type==null)
					return Constant.FM_ERROR_BAD_PARAMETER;
				//first date
				this.dateFrom = Formatter.get().generateStringDate("yyyy-MM-dd", new SimpleDateFormat("ddMMyyyy").parse(params[1]))+" 00:00:01";
				//second date
				this.dateTo = Formatter.get().generateStringDate("yyyy-MM-dd", new SimpleDateFormat("ddMMyyyy").parse(params[2]))+" 23:59:59";
				return  0;
			}
			catch (ParseException e) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}

}
