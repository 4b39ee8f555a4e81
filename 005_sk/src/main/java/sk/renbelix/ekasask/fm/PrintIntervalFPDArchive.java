/*
 * Builds and prints an interval report for a date range, read from the fiscal database whose name
 * is passed as a parameter. doCommand first checks the printer and database, then calls
 * parseParams, which fills dateFrom, dateTo and dbName; the report methods read those fields, so
 * parseParams must run first. If the stored license fails validation, a license is fetched from a
 * local API, then a web API. The report is tried with intervalReportOld, and intervalReportNew is
 * used when that throws "NO DATA". The result goes to ppekk.process. Return codes are 0 on
 * success, 4 for no data, -2 for database errors and -3 for printer or other errors.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Map;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.InternalDocument;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.RecapData;
import sk.renbelix.ekasask.fm.db.FiscalDataStorage;
import sk.renbelix.ekasask.fm.enums.Align;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.restapi.client.RestApi;
import sk.renbelix.ekasask.restapi.client.entity.LicenseDataResponse;

public class PrintIntervalFPDArchive extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(PrintIntervalFPDArchive.class.getName());
	/**
	 * Set by parseParams as "yyyy-MM-dd 00:00:01", so the range starts at the beginning of the
	 * first day.
	 */
	private String dateFrom;
	/**
	 * Set by parseParams as "yyyy-MM-dd 23:59:59", so the last day is included in full.
	 */
	private String dateTo;
	/**
	 * Name of the database that FiscalDataStorage opens; taken unchanged from the fourth
	 * parameter.
	 */
	private String dbName;
	
	/** Konstruktor
     * @param eKasa
     * @param appCommunicationDriver
     * @param binary
     * @param params
     */
	public PrintIntervalFPDArchive(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary,String[] params) {
		super(eKasa, appCommunicationDriver, binary,params);
		logger.info("[FMCOMMAND] Binary: "+Hex.toHexString(binary)+" Params: "+Formatter.get().StringArrayToString(params));
	}
	/**
	 * Builds the report from RecapData, with one block per VAT rate key. Any failure to read the
	 * data, other than FmStoreToDbException, is turned into Exception("NO DATA"), which doCommand
	 * maps to return code 4. The storage is closed in finally before any printing starts, so
	 * layout errors never leave it open.
	 */
	public InternalDocument intervalReportNew(PPEKK ppekk, FmFiscalMemory fm) throws Exception {
		
		FiscalDataStorage s = new FiscalDataStorage(this.dbName);
		s.open();

		int maxChars = ppekk.getPrinter().getCharPerRow();
		BigDecimal[] vat19Sum = {BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO};
		RecapData recapData;
		try{
			recapData=fm.getIntervalNewRecapData(s,dateFrom,dateTo);
		}
		catch(FmStoreToDbException e){
			throw e;
		}
		catch(Exception e){
			throw new Exception("NO DATA");
		}
		finally{
			s.close();
		}

		InternalDocument id = InternalDocument.getInstance();
		id.setAutoCutter(true);
		id.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', maxChars)));
		id.addItem(ItemPrint.getInstance(Formatter.get()
				.align("INTERVALOVÁ SPRÁVA", maxChars, Align.center)));

		// The bracketed range "[dd.MM.yyyy - dd.MM.yyyy]" is 25 characters long. Below 27 columns
		// it is split over two lines; otherwise it is centred on one line.
		if(maxChars<27){
			id.addItem(ItemPrint.getInstance("["+Formatter.get().generateStringDate("dd.MM.yyyy",Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss",dateFrom))+" - "));
			id.addItem(ItemPrint.getInstance(Formatter.get().generateStringDate("dd.MM.yyyy",Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss",dateTo))+"]"));
		}else{
			id.addItem(ItemPrint.getInstance(Formatter.get()
					.align("["+Formatter.get().generateStringDate("dd.MM.yyyy",Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss",dateFrom))+" - "+Formatter.get().generateStringDate("dd.MM.yyyy",Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss",dateTo))+"]", maxChars, Align.center)));
		}
		id.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', maxChars)));
		// descendingMap walks the VAT rate keys from highest to lowest, so the highest rate is
		// printed first.
		for(Map.Entry<Integer, BigDecimal[]> entry : recapData.getVatData().descendingMap().entrySet()) {
			id.addItem(ItemPrint.getInstance("Kategória "+entry.getKey()+" %:\n"));
			// The width is the row width minus the label, so the value is right-aligned to the
			// edge. With 32 columns, "OBRAT " takes 6 characters and the value is padded with
			// "%26s". The ZDAŇ and DAŇ lines subtract 5 and 4 for their labels.
			id.addItem(ItemPrint.getInstance(String.format("OBRAT %"+(maxChars-6)+"s\n", entry.getValue()[0])));
			
			id.addItem(ItemPrint.getInstance(String.format("ZDAŇ %"+(maxChars-5)+"s\n", entry.getValue()[2])));
			id.addItem(ItemPrint.getInstance(String.format("DAŇ %"+(maxChars-4)+"s\n", entry.getValue()[1])));
			vat19Sum[0] = vat19Sum[0].add(entry.getValue()[0]);
			vat19Sum[1] = vat19Sum[1].add(entry.getValue()[2]);
			vat19Sum[2] = vat19Sum[2].add(entry.getValue()[1]);
		}
		id.addItem(ItemPrint.getInstance("Úhrada pohľadávky: \n"));
		// Payment key 99 holds receivable payments. It is printed here and skipped in the payment
		// loop below.
		id.addItem(ItemPrint.getInstance(String.format("OBRAT %"+(maxChars-6)+"s\n", recapData.getPaymentData().get(99))));
		id.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', maxChars)+"\n"));
		id.addItem(ItemPrint.getInstance("Sumár: \n"));
		id.addItem(ItemPrint.getInstance(String.format("OBRAT CELKOM%"+(maxChars-12)+"s\n", vat19Sum[0])));
		id.addItem(ItemPrint.getInstance(String.format("ZDAŇ CELKOM%"+(maxChars-11)+"s\n", vat19Sum[1])));
		id.addItem(ItemPrint.getInstance(String.format("DAŇ CELKOM%"+(maxChars-10)+"s\n", vat19Sum[2])));
		// The rounding total comes straight from RecapData and is not part of the VAT sums.
		id.addItem(ItemPrint.getInstance(String.format("ZAOK.CELKOM%"+(maxChars-11)+"s\n", recapData.getRoundData())));
		id.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', maxChars)+"\n"));
		// Lists every payment method except key 99. The width subtracts 2 for the key digit and
		// its space, plus the name length, to right-align the amount.
		for (Map.Entry<Integer, BigDecimal> entry : recapData.getPaymentData().entrySet()) {
			if (entry.getKey() != 99) {
				id.addItem(ItemPrint.getInstance(String.format(entry.getKey() + " "+fm.getPaymentMethod(entry.getKey()).getName()+"%"+(maxChars-2-fm.getPaymentMethod(entry.getKey()).getName().length())+"s\n", entry.getValue())));
			}
		}
		id.addItem(ItemPrint.getInstance(Formatter.get().repeat('=',maxChars)+"\n"));
		return id;
	}

	/** Vytlacenie intervalovej spravy
	 * @param ppekk
	 * @param fm
	 * @return
	 */
	public InternalDocument intervalReportOld(PPEKK ppekk, FmFiscalMemory fm) throws Exception {
		
		FiscalDataStorage s = new FiscalDataStorage(this.dbName);
		s.open();

		int maxChars = ppekk.getPrinter().getCharPerRow();

		BigDecimal[] recapData;
		try{
			recapData=fm.getIntervalRecapData(s,dateFrom,dateTo);
		}
		catch(FmStoreToDbException e){
			throw e;
		}
		catch(Exception e){
			throw new Exception("NO DATA");
		}
		finally{
			s.close();
		}

		InternalDocument id = InternalDocument.getInstance();
		id.setAutoCutter(true);
		id.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', maxChars)));
		id.addItem(ItemPrint.getInstance(Formatter.get()
				.align("INTERVALOVÁ SPRÁVA", maxChars, Align.center)));

		if(maxChars<27){
			id.addItem(ItemPrint.getInstance("["+Formatter.get().generateStringDate("dd.MM.yyyy",Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss",dateFrom))+" - "));
			id.addItem(ItemPrint.getInstance(Formatter.get().generateStringDate("dd.MM.yyyy",Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss",dateTo))+"]"));
		}else{
			id.addItem(ItemPrint.getInstance(Formatter.get()
					.align("["+Formatter.get().generateStringDate("dd.MM.yyyy",Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss",dateFrom))+" - "+Formatter.get().generateStringDate("dd.MM.yyyy",Formatter.get().parseDate("yyyy-MM-dd hh:mm:ss",dateTo))+"]", maxChars, Align.center)));
		}
		id.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', maxChars)));
		id.addItem(ItemPrint.getInstance("Základná daňová kategória: "));
		// Category amounts are stored in hundredths and shown with two decimals, rounded HALF_UP;
		// for example 12345 prints as 123.45.
		id.addItem(ItemPrint.getInstance(String.format("OBRAT %"+(maxChars-6)+"s", recapData[0].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
		id.addItem(ItemPrint.getInstance(String.format("ZDAŇ %"+(maxChars-5)+"s", recapData[2].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
		id.addItem(ItemPrint.getInstance(String.format("DAŇ %"+(maxChars-4)+"s", recapData[1].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
		id.addItem(ItemPrint.getInstance("Redukovaná daňová kategória: "));
		id.addItem(ItemPrint.getInstance(String.format("OBRAT %"+(maxChars-6)+"s", recapData[3].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
		id.addItem(ItemPrint.getInstance(String.format("ZDAŇ %"+(maxChars-5)+"s", recapData[5].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
		id.addItem(ItemPrint.getInstance(String.format("DAŇ %"+(maxChars-4)+"s", recapData[4].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
		id.addItem(ItemPrint.getInstance("Oslobodená daňová kategória: "));
		id.addItem(ItemPrint.getInstance(String.format("OBRAT %"+(maxChars-6)+"s", recapData[6].divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
		id.addItem(ItemPrint.getInstance("Úhrada pohľadávky: "));
		// Index 19 is printed as stored, with no division by 100.
		id.addItem(ItemPrint.getInstance(String.format("OBRAT %"+(maxChars-6)+"s",
					recapData[19].toString())));
		id.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', maxChars)));
		id.addItem(ItemPrint.getInstance("Sumár: "));
		// Totals are summed in hundredths first and then scaled: turnover is 0+3+6, base is 2+5,
		// tax is 1+4. Exempt turnover has no base or tax.
		id.addItem(ItemPrint.getInstance(String.format("OBRAT CELKOM%"+(maxChars-12)+"s", recapData[0].add(recapData[3]).add(recapData[6]).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
		id.addItem(ItemPrint.getInstance(String.format("ZDAŇ CELKOM%"+(maxChars-11)+"s", recapData[2].add(recapData[5]).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
		id.addItem(ItemPrint.getInstance(String.format("DAŇ CELKOM%"+(maxChars-10)+"s", recapData[1].add(recapData[4]).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP))));
		// Rounding and payment amounts (indices 9-18) are printed unscaled, unlike the category
		// amounts.
		id.addItem(ItemPrint.getInstance(String.format("ZAOK.CELKOM%"+(maxChars-11)+"s", recapData[9])));
		id.addItem(ItemPrint.getInstance(Formatter.get().repeat('=', maxChars)));
		id.addItem(ItemPrint.getInstance(String.format("1 "+fm.getPaymentMethod(1).getName()+"%"+(maxChars-2-fm.getPaymentMethod(1).getName().length())+"s", recapData[10])));
		id.addItem(ItemPrint.getInstance(String.format("2 "+fm.getPaymentMethod(2).getName()+"%"+(maxChars-2-fm.getPaymentMethod(2).getName().length())+"s", recapData[11])));
		id.addItem(ItemPrint.getInstance(String.format("3 "+fm.getPaymentMethod(3).getName()+"%"+(maxChars-2-fm.getPaymentMethod(3).getName().length())+"s", recapData[12])));
		id.addItem(ItemPrint.getInstance(String.format("4 "+fm.getPaymentMethod(4).getName()+"%"+(maxChars-2-fm.getPaymentMethod(4).getName().length())+"s", recapData[13])));
		id.addItem(ItemPrint.getInstance(String.format("5 "+fm.getPaymentMethod(5).getName()+"%"+(maxChars-2-fm.getPaymentMethod(5).getName().length())+"s", recapData[14])));
		id.addItem(ItemPrint.getInstance(String.format("6 "+fm.getPaymentMethod(6).getName()+"%"+(maxChars-2-fm.getPaymentMethod(6).getName().length())+"s", recapData[15])));
		id.addItem(ItemPrint.getInstance(String.format("7 "+fm.getPaymentMethod(7).getName()+"%"+(maxChars-2-fm.getPaymentMethod(7).getName().length())+"s", recapData[16])));
		id.addItem(ItemPrint.getInstance(String.format("8 "+fm.getPaymentMethod(8).getName()+"%"+(maxChars-2-fm.getPaymentMethod(8).getName().length())+"s", recapData[17])));
		// Method 16 has a two-digit key, so 3 is subtracted instead of 2 to keep the amount
		// aligned to the row edge.
		id.addItem(ItemPrint.getInstance(String.format("16 "+fm.getPaymentMethod(16).getName()+"%"+(maxChars-3-fm.getPaymentMethod(16).getName().length())+"s", recapData[18])));
		id.addItem(ItemPrint.getInstance(Formatter.get().repeat('=',maxChars)));
		return id;
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		InternalDocument id;
		byte code;
		if (ppekk == null) return -3;
		try {
			if (fm.isDbOk() == false) return -2;
			if ((code = parseParams()) != 0)
				return code;
			try {
				ppekk.setLicenseCode(fm.getLicence());

				// A license is fetched only when the stored one fails validation and
				// Function.isAfterRoundDate() is true. The local API is tried first and the web
				// API only if it returns null. The first license returned is stored in both ppekk
				// and fm.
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
				id = null;
				// The old format is tried first. Only an exception whose message is exactly "NO
				// DATA" switches to the new format; any other exception is rethrown. If the new
				// format also throws "NO DATA", the catch below returns 4.
				try{
					id = intervalReportOld(ppekk, fm);
				}catch (Exception e){
					if("NO DATA".equals(e.getMessage())){
						id = intervalReportNew(ppekk, fm);
					}
					else{
						throw e;
					}
				}
				if (id != null) ppekk.process(id);
			} catch (EKasaException e) {
				// The printer's error code is kept in fm so it can be read later, and the command
				// returns -3.
				fm.setLastPPEKKError(e.getErrorCode());
				return -3;
			} catch (Exception e) {
				if("NO DATA".equals(e.getMessage())){
					code = 4;
				}
				else{
					// A database exception is passed on to the outer catch, which separates the
					// "No data" case from real database errors.
					if (e instanceof FmStoreToDbException) throw (FmStoreToDbException) e;
					logger.error(e.getMessage());
					code = -3;
				}
			}
			return code;
		} catch (FmStoreToDbException e) {
			// The driver's no-data message counts as an empty result (4); any other database error
			// is logged as fatal and returns -2.
			if (e.getMessage().equals("java.sql.SQLException: No data"))
				return 4;

			logger.fatal("Database error", e);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		byte state = (byte) fm.getFmState();
		switch (state)
		{
			case 0:
			case 1:
			{
				if (params.length != 4)
					return Constant.FM_ERROR_PARAMETER_COUNT;
				try{
					int id = Integer.parseInt(this.params[0]);
					if(id!=1)
						return Constant.FM_ERROR_BAD_PARAMETER;

					// Converts ddMMyyyy into the database form yyyy-MM-dd and appends times that
					// cover the whole day.
					this.dateFrom = Formatter.get().generateStringDate("yyyy-MM-dd", new SimpleDateFormat("ddMMyyyy").parse(params[1]))+" 00:00:01";
					this.dateTo = Formatter.get().generateStringDate("yyyy-MM-dd", new SimpleDateFormat("ddMMyyyy").parse(params[2]))+" 23:59:59";
					this.dbName = params[3];
					return  0;
				}
				catch (Exception e){
					return Constant.FM_ERROR_BAD_PARAMETER;
				}

			}
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}

}
