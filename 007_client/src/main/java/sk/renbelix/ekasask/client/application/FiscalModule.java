/*
 * Drives a fiscal module device over TCP through a LowLevelFMInterface built on a
 * TcpDriverSwHandshake, with text encoded as CP1250. Each public method opens the port, makes one
 * or more device calls for the stored device id and then closes the port. Date ranges are turned
 * into day-month-year text before they are sent. For graphic headers, logo files are read from
 * disk and staged with the device interface before the header load call.
 */
package sk.renbelix.ekasask.client.application;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import sk.renbelix.eKasaSK.lib.Charset;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.communication.CommunicationDriver;
import sk.renbelix.eKasaSK.lib.communication.TcpDriverSwHandshake;
import sk.renbelix.ekasask.fm.common.Function;

public class FiscalModule {
	
	/**
	 * The printer-type, display, parameter, VAT and header calls send this constant with the
	 * device id; the other calls do not.
	 */
	private static final String PASSWORD = "Pegas006";
	/**
	 * Passed as the first argument of every device call.
	 */
	private int deviceId;
	private CommunicationDriver communicationDriver;
	private LowLevelFMInterface fmInterface;
	
	public FiscalModule(String ip, int port, int deviceId){
		this.deviceId = deviceId;
		// The driver and interface are created once and shared by all methods; each method opens
		// and closes the port around its own calls.
		this.communicationDriver = new TcpDriverSwHandshake(ip, port);
		this.fmInterface = new LowLevelFMInterface(communicationDriver);
		// The charset is set once here and kept for the life of the object.
		fmInterface.setCharset(Charset.CP1250);
	}

	public void setPrinterType(int printerType, int connectionType) throws Pegas06FMException{
		fmInterface.openPort();
		fmInterface.setPrinterType(deviceId, PASSWORD, printerType, connectionType);
		fmInterface.closePort();
	}

	public void setDisplay(int displayType, int displayConnection,int displayBaudrate) throws Pegas06FMException {
		fmInterface.openPort();
		// The baud rate is sent as decimal text, e.g. 9600 becomes "9600".
		fmInterface.setDispF(deviceId, PASSWORD, displayType, displayConnection, displayBaudrate+"");
		fmInterface.closePort();
	}	
	
	public void printDisplay(int displayType,String esc, String text) throws Pegas06FMException {
		fmInterface.openPort();
		fmInterface.printDisplay(deviceId, displayType, esc, text);
		fmInterface.closePort();
	}	
	
	public void clearDisplay(int displayType,String esc) throws Pegas06FMException {
		fmInterface.openPort();
		fmInterface.clearDisplay(deviceId, displayType,esc);
		fmInterface.closePort();
	}
	
	public void printIntervalFPD(int type, Date from, Date to) throws Pegas06FMException {
		fmInterface.openPort();
		// The pattern gives a two-digit day, a two-digit month and a four-digit year with no
		// separators. A new SimpleDateFormat is made on each call, so no formatter instance is
		// shared between threads, since the class is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		String txtFrom = sdf.format(from);
		String txtTo = sdf.format(to);
		fmInterface.printIntervalFPD(deviceId, type, txtFrom, txtTo);
		fmInterface.closePort();
	}

	public void printJournalStructU(String paragonId) throws Pegas06FMException {
		fmInterface.openPort();
		// Slashes and backslashes are removed from the receipt id before sending, e.g. "12/34\5"
		// becomes "12345".
		fmInterface.printJournalStructU(deviceId, paragonId.replace("/", "").replace("\\", ""));
		fmInterface.closePort();
		
	}

	public void printJournalStructD(char type, Date from, Date to) throws Pegas06FMException {
		fmInterface.openPort();
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		String txtFrom = sdf.format(from);
		String txtTo = sdf.format(to);
		fmInterface.printJournalStructD(deviceId, type, txtFrom, txtTo);
		fmInterface.closePort();		
	}
	

	public void validateArchiveDb(String archiveDb) throws Pegas06FMException {
		fmInterface.openPort();
		fmInterface.validateArchiveDb(deviceId, archiveDb);
		fmInterface.closePort();
	}

	/**
	 * Uses the same date format as printIntervalFPD and passes the archive database name through
	 * unchanged.
	 */
	public void printIntervalFPDFromArchive(int type, Date from, Date to, String archiveDb) throws Pegas06FMException {
		fmInterface.openPort();
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		fmInterface.printIntervalFPDArchive(deviceId, type, sdf.format(from), sdf.format(to), archiveDb);
		fmInterface.closePort();
	}

	public void printJournalStructUFromArchive(String paragonId, String archiveDb) throws Pegas06FMException {
		fmInterface.openPort();
		fmInterface.printJournalStructUArchive(deviceId, paragonId.replace("/", "").replace("\\", ""), archiveDb);
		fmInterface.closePort();
	}

	/**
	 * Unlike the print variants, this returns the device's reply text to the caller.
	 */
	public String getJournalStructD(char type, Date from, Date to) throws Pegas06FMException {
		fmInterface.openPort();
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		String rVal = fmInterface.getJournalStructD(deviceId, type, sdf.format(from), sdf.format(to));
		fmInterface.closePort();
		return rVal;
	}

	public void printJournalStructDFromArchive(char type, Date from, Date to, String archiveDb) throws Pegas06FMException {
		fmInterface.openPort();
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		fmInterface.printJournalStructDArchive(deviceId, type, sdf.format(from), sdf.format(to), archiveDb);
		fmInterface.closePort();
	}

	public void setLicense(String license) throws Pegas06FMException{
		fmInterface.openPort();
		fmInterface.setLicence(deviceId, license );
		fmInterface.closePort();
	}

	public void setParams(boolean vatPayer) throws Pegas06FMException{
		fmInterface.openPort();
		// Parameter 0 is sent as 0 for a VAT payer and 1 otherwise.
		fmInterface.setParameter(deviceId, PASSWORD, 0, vatPayer?0:1);
		fmInterface.closePort();
	}

	public void printReport(char reportType, int reportNumber) throws Pegas06FMException{
		fmInterface.openPort();
		fmInterface.printReport(deviceId, reportType,reportNumber);
		fmInterface.closePort();
	}


	public void setVat(char vat, int vatValue, int type) throws Pegas06FMException{
		fmInterface.openPort();
		fmInterface.setVAT(deviceId, PASSWORD, vat, vatValue, type);
		fmInterface.closePort();
	}

	/**
	 * Five-level variant; each rate is paired with its type in A to E order.
	 */
	public void setAllVat(int vatValueA, int typeA,int vatValueB, int typeB,
			int vatValueC, int typeC, int vatValueD, int typeD, int vatValueE, int typeE) 
					throws Pegas06FMException{
		fmInterface.openPort();
		fmInterface.setAllVats(deviceId, PASSWORD, vatValueA, typeA, vatValueB, typeB,
				vatValueC, typeC, vatValueD, typeD, vatValueE, typeE);
		fmInterface.closePort();
	}

	/**
	 * Eight VAT levels A-H; dateFrom is when the rates take effect (null = at once), sent as
	 * yyyyMMddHHmm.
	 */
	public void setAllVat(int vatValueA, int typeA, int vatValueB, int typeB,
			int vatValueC, int typeC, int vatValueD, int typeD, int vatValueE, int typeE,
			int vatValueF, int typeF, int vatValueG, int typeG, int vatValueH, int typeH, Date dateFrom)
					throws Pegas06FMException{
		fmInterface.openPort();
		fmInterface.setAllVats(deviceId, PASSWORD, vatValueA, typeA, vatValueB, typeB,
				vatValueC, typeC, vatValueD, typeD, vatValueE, typeE, vatValueF, typeF,
				vatValueG, typeG, vatValueH, typeH,
				dateFrom == null ? null : new SimpleDateFormat("yyyyMMddHHmm").format(dateFrom));
		fmInterface.closePort();
	}

	/**
	 * Delegates with a null effective date.
	 */
	public void setAllVat(int vatValueA, int typeA, int vatValueB, int typeB,
			int vatValueC, int typeC, int vatValueD, int typeD, int vatValueE, int typeE,
			int vatValueF, int typeF, int vatValueG, int typeG, int vatValueH, int typeH)
					throws Pegas06FMException{
		setAllVat(vatValueA, typeA, vatValueB, typeB, vatValueC, typeC, vatValueD, typeD,
				vatValueE, typeE, vatValueF, typeF, vatValueG, typeG, vatValueH, typeH, null);
	}

	/**
	 * The interface takes the name before the index, so the argument order differs from this
	 * method's signature.
	 */
	public void setPayment(int index, String name, double minCoin, boolean overpay) throws Pegas06FMException{
		fmInterface.openPort();
		fmInterface.setPaymentType2(deviceId, name, index, minCoin, overpay);
		fmInterface.closePort();		
	}

	public void setHeader(String header1, String header2, String header3, 
			String header4,	String header5, String header6) throws Pegas06FMException{
		fmInterface.openPort();
		fmInterface.setHeader(deviceId, PASSWORD, 1, header1);
		fmInterface.setHeader(deviceId, PASSWORD, 2, header2);
		fmInterface.setHeader(deviceId, PASSWORD, 3, header3);
		fmInterface.setHeader(deviceId, PASSWORD, 4, header4);
		fmInterface.setHeader(deviceId, PASSWORD, 5, header5);
		fmInterface.setHeader(deviceId, PASSWORD, 6, header6);
		fmInterface.closePort();		
	}

	public void setAdditionalHeader(String header) throws Pegas06FMException{
		fmInterface.openPort();
		fmInterface.setAdditionalHeader(deviceId, header);
		fmInterface.closePort();
	}

	public void setAdditionalFooter(String footer) throws Pegas06FMException{
		fmInterface.openPort();
		fmInterface.setAdditionalFooter(deviceId, footer);
		fmInterface.closePort();
	}

	public void setSuperFooter(String footer) throws Pegas06FMException{
		fmInterface.openPort();
		fmInterface.setSuperFooter(deviceId,footer);
		fmInterface.closePort();
	}

	public String getVariable(String variableCode) throws Pegas06FMException {
		fmInterface.openPort();
		String rVal = fmInterface.getVariable(deviceId, variableCode);
		fmInterface.closePort();
		return rVal;
	}

	public void opravaDokladu(String value) throws Pegas06FMException{
		fmInterface.openPort();
		fmInterface.opravaDokladu(deviceId, value);
		fmInterface.closePort();
	}

	/**
	 * Prints a complete sample receipt in one session: begin, one item sale, one payment and end,
	 * in this order and with fixed arguments.
	 */
	public void printTestParagon() throws Pegas06FMException{
		fmInterface.openPort();
		fmInterface.paragonBegin(deviceId, 0, 4, 0, 0, 0, 0);
		fmInterface.itemSale(deviceId, 1, "Nanuk", 136, 'A', 1000,
				136, "Ks");
		fmInterface.payment(deviceId, 2, 16, 0, 0,
				0, "Hotovosť");
		fmInterface.paragonEnd(deviceId, 3, 0);
		fmInterface.closePort();
	}

	public void destroyParagon() throws Pegas06FMException{
		fmInterface.openPort();
		// The variable is read in the same session. Field 4 of the semicolon-separated reply is
		// the number passed to destroyParagon, and field 5 must also parse as an integer, so a
		// reply with fewer than six fields or with non-numeric fields throws a runtime exception.
		String[] var = fmInterface.getVariable(deviceId, "F11").split(";");
		if(Integer.parseInt(var[5])==0xa){
			fmInterface.destroyParagon(deviceId, Integer.parseInt(var[4]),"");
		}
		else{
			fmInterface.destroyParagon(deviceId, Integer.parseInt(var[4]),"");
		}
		fmInterface.closePort();
	}

	public void loadGHNV(int i, int leftSpacing1, String txtLogo1,
			int leftSpacing2, String txtLogo2,int leftSpacing3,String txtLogo3,
			int leftSpacing4,String txtLogo4, int leftSpacing5,String txtLogo5, 
			int leftSpacing6,String txtLogo6) throws Exception {
		fmInterface.openPort();
		// Logos are staged before loadGHNV so the count sent matches how many were prepared; left
		// spacings for all six slots are always sent.
		int count = loadLogosToMemory(
				txtLogo1, txtLogo2, txtLogo3, txtLogo4, txtLogo5, txtLogo6, false);
		fmInterface.loadGHNV(deviceId, count, leftSpacing1,
				leftSpacing2, leftSpacing3, leftSpacing4, leftSpacing5, leftSpacing6, false);
		fmInterface.closePort();
	}
	
	/**
	 * Stages logo files into slots 1 to 6 and returns how many were staged. The nesting stops at
	 * the first empty path, so later paths are ignored even if set: for paths "a", "b", "", "d",
	 * only slots 1 and 2 are filled and 2 is returned. A null path throws NullPointerException,
	 * and file read errors propagate to the caller.
	 */
	private int loadLogosToMemory(String txtLogo1, String txtLogo2, String txtLogo3,
			String txtLogo4,String txtLogo5, String txtLogo6, boolean inverse) throws Exception{
		int logoCount = 0;
		if(!txtLogo1.equals("")){
			File file = new File(txtLogo1);
			byte[] data = Function.getBytesFromFile(file);
			fmInterface.prepareGraphicHeader(1, data, inverse);
			logoCount++;
			if(!txtLogo2.equals("")){
				file = new File(txtLogo2);
				data = Function.getBytesFromFile(file);
				fmInterface.prepareGraphicHeader(2, data, inverse);
				logoCount++;
				if(!txtLogo3.equals("")){
					file = new File(txtLogo3);
					data = Function.getBytesFromFile(file);
					fmInterface.prepareGraphicHeader(3, data, inverse);
					logoCount++;
					if(!txtLogo4.equals("")){
						file = new File(txtLogo4);
						data = Function.getBytesFromFile(file);
						fmInterface.prepareGraphicHeader(4, data, inverse);
						logoCount++;
						if(!txtLogo5.equals("")){
							file = new File(txtLogo5);
							data = Function.getBytesFromFile(file);
							fmInterface.prepareGraphicHeader(5, data, inverse);
							logoCount++;
							if(!txtLogo6.equals("")){
								file = new File(txtLogo6);
								data = Function.getBytesFromFile(file);
								fmInterface.prepareGraphicHeader(6, data, inverse);
								logoCount++;
							}
						}
					}
				}
			}
		}
		return logoCount;
	}
}
