/*
 * Turns each fiscal-device operation into one inherited call tagged with a fixed opcode, and
 * passes the method's String arguments as fields in parameter order. Commands that only act on the
 * device go through executionCommand. Reads go through getCommand with a listener: either an
 * FMDataStringListener whose text is returned, or an FMDataFileListener that streams the reply
 * into a file the caller names. Graphic uploads call executionCommand first and then push stored
 * image bytes with blockOut, flagging only the last block as final. The class keeps no state of
 * its own and relies on the inherited charset, image maps and byteArray buffer.
 */
package sk.renbelix.eKasaSK.lib;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import sk.renbelix.eKasaSK.lib.communication.CommunicationDriver;

/**
 * Each public method uses exactly one opcode, but several opcodes are reached by two methods. Some
 * pairs differ only in where the reply goes, a file or a returned String (0x79, 0x97, 0x98, 0x9A,
 * 0x9B, 0x9C, 0x9D, 0x9F, 0xA0). Others differ only in which image map they read (0xD1), and some
 * are overloads with fewer fields (0x20, 0x90).
 */
public class LowLevelFMInterfaceNoControl extends LowLevelFMInterface {

	/**
	 * Delegates to the superclass no-argument constructor; no communication driver is supplied on
	 * this path.
	 */
	public LowLevelFMInterfaceNoControl() {
		super();
	}

	/**
	 * Passes the driver straight to the superclass constructor; this class stores nothing itself.
	 */
	public LowLevelFMInterfaceNoControl(CommunicationDriver serial) {
		super(serial);
	}

	/**
	 * #define PRG_SET_TEXT_SUPERPATA	0xCE	
	 */
	@Override
	public void setSuperFooter(int deviceNumber, String text) throws Pegas06FMException {
		// The text goes out as the only field after opcode 0xCE. Nothing is caught here, so any
		// failure arrives as the Pegas06FMException thrown by executionCommand.
		this.executionCommand(deviceNumber, 0xCE, text);
	}
	
	/**
	 * #define PRG_ERROR_STAVU	0xE2
	 */
	@Override
	public void clearErrorStates(int deviceNumber) throws Pegas06FMException {
		// No fields follow opcode 0xE2; the device number and opcode are the whole request.
		this.executionCommand(deviceNumber, 0xE2);
	}	
		
	/**
	 * #define PRG_ZACATEK_PARAGONU	0x20
	 */
	public void paragonBegin(int deviceNumber, String rowNumber, String saleType, String communicationType, String paragonType,
			String recapitulationType, String graphicHeader, String correctionTransactionID) throws Pegas06FMException {
		// All seven fields are sent in parameter order. Because every field is a String, two
		// swapped arguments still compile but land in the wrong slots.
		this.executionCommand(deviceNumber, 0x20, rowNumber, saleType, communicationType, paragonType, recapitulationType, graphicHeader, correctionTransactionID);
	}

	public void paragonBegin(int deviceNumber, String rowNumber, String saleType, String communicationType, String paragonType, String recapitulationType, String graphicHeader)
			throws Pegas06FMException {
		// Same opcode 0x20 as the seven-field overload, with correctionTransactionID passed as
		// null. What the device receives in that slot depends on how executionCommand encodes a
		// null field.
		this.executionCommand(deviceNumber, 0x20, rowNumber, saleType, communicationType, paragonType, recapitulationType, graphicHeader, null);
	}

	/**
	 * #define PRG_KONEC_PARAGONU	0x22
	 */
	public void paragonEnd(int deviceNumber, String rowNumber, String graphicHeader) throws Pegas06FMException {
		// Only two fields follow opcode 0x22: rowNumber and graphicHeader.
		this.executionCommand(deviceNumber, 0x22, rowNumber, graphicHeader);
	}

	public void sellingDayBegin(int deviceNumber, String saleMode) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0x29, saleMode);
	}

	public void itemSale(int deviceNumber, String rowNumber, String commodityName, String totalPrice, String vat, String amount,
			String unitPrice, String unit) throws Pegas06FMException {
		// Seven item fields follow opcode 0x24. itemVoid, itemReturn and itemNegative reuse this
		// same leading layout.
		this.executionCommand(deviceNumber, 0x24, rowNumber, commodityName, totalPrice, vat, amount, unitPrice, unit);
	}

	public void itemVoid(int deviceNumber, String rowNumber, String commodityName, String totalPrice, String vat, String amount,
			String unitPrice, String unit, String referenceDocumentNumber) throws Pegas06FMException {
		// Same first seven fields as itemSale, plus referenceDocumentNumber as an eighth, sent
		// under 0x25.
		this.executionCommand(deviceNumber, 0x25, rowNumber, commodityName, totalPrice, vat, amount, unitPrice, unit, referenceDocumentNumber);
	}

	public void itemReturn(int deviceNumber, String rowNumber, String commodityName, String totalPrice, String vat, String amount,
			String unitPrice, String unit, String referenceDocumentNumber) throws Pegas06FMException {
		// Field list identical to itemVoid, including referenceDocumentNumber; only the opcode
		// differs (0x28).
		this.executionCommand(deviceNumber, 0x28, rowNumber, commodityName, totalPrice, vat, amount, unitPrice, unit, referenceDocumentNumber);
	}

	public void itemNegative(int deviceNumber, String rowNumber, String commodityName, String totalPrice, String vat, String amount,
			String unitPrice, String unit) throws Pegas06FMException {
		// Field list identical to itemSale with no reference document, sent under 0x2D.
		this.executionCommand(deviceNumber, 0x2D, rowNumber, commodityName, totalPrice, vat, amount, unitPrice, unit);
	}

	public void itemDiscount(int deviceNumber, String rowNumber, String description, String operationType, String discountValue,
			String vat) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0x26, rowNumber, description, operationType, discountValue, vat);
	}

	public void itemDiscount2(int deviceNumber, String rowNumber, String description, String operationType, String discountValue,
			String vat, String discountTotalValue) throws Pegas06FMException {
		// The order here is discountValue, vat, discountTotalValue. subTotalDiscount2 places
		// discountTotalValue before vat, so the two cannot share an argument list blindly.
		this.executionCommand(deviceNumber, 0x34, rowNumber, description, operationType, discountValue, vat, discountTotalValue);
	}

	public void subTotal(int deviceNumber, String rowNumber, String description, String operationType) throws Pegas06FMException {
		// Three fields under 0x27, with the same leading rowNumber, description, operationType
		// layout that the discount and drawer commands extend.
		this.executionCommand(deviceNumber, 0x27, rowNumber, description, operationType);
	}

	public void destroyParagon(int deviceNumber, String rowNumber, String description) throws Pegas06FMException {
		// Sends rowNumber and description under 0x2B and reads nothing back.
		this.executionCommand(deviceNumber, 0x2B, rowNumber, description);
	}

	public void subTotalDiscount(int deviceNumber, String rowNumber, String description, String operationType, String discountValue,
			String vat) throws Pegas06FMException {
		// Same six-field layout as itemDiscount (0x26), sent as 0x2C.
		this.executionCommand(deviceNumber, 0x2C, rowNumber, description, operationType, discountValue, vat);
	}

	public void subTotalDiscount2(int deviceNumber, String rowNumber, String description, String operationType, String discountValue,
			String discountTotalValue, String vat) throws Pegas06FMException {
		// The order is discountValue, discountTotalValue, vat, which differs from itemDiscount2
		// (0x34), where vat comes before discountTotalValue.
		this.executionCommand(deviceNumber, 0x35, rowNumber, description, operationType, discountValue, discountTotalValue, vat);
	}
	
	/**
	 * #define PRG_ZAPIS_TEXTU	0x31
	 */
	public void printAnnouncement(int deviceNumber, String rowNumber, String text) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0x31, rowNumber, text);
	}

	/**
	 * #define PRG_VYTISK_NEFISKALNI_TEXTU	0x32
	 */
	public void printAnnouncementNF(int deviceNumber, String rowNumber, String text)	throws Pegas06FMException {
		// Same two-field layout as printAnnouncement (0x31); only the opcode differs.
		this.executionCommand(deviceNumber, 0x32, rowNumber, text);
	}

	/**
	 * #define PRG_ZOBRAZ_TEXT_NA_DISPLEJI	0xC5
	 */
	public void printDisplay(int deviceNumber, String displayType, String escSequence, String text) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xC5, displayType, escSequence, text);
	}

	/**
	 * #define PRG_CIST_DISPLEJ	0xC6
	 */
	public void clearDisplay(int deviceNumber, String displayType, String escSequence) throws Pegas06FMException {
		// Takes the same first two fields as printDisplay but no text, under 0xC6.
		this.executionCommand(deviceNumber, 0xC6, displayType, escSequence);
	}
	
	/**
	 *  #define PRG_SET_ESC_SEQ	0xC7
	 */
	@Override
	public void setEscapeSequence(int deviceNumber, String sequence) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xC7, sequence);
	}

	public void depositeInDrawer(int deviceNumber, String rowNumber, String description, String operationType, String amount,
			String paymentNumber) throws Pegas06FMException {
		// Extends the rowNumber, description, operationType prefix with amount and paymentNumber,
		// sent under 0x2E.
		this.executionCommand(deviceNumber, 0x2E, rowNumber, description, operationType, amount, paymentNumber);
	}

	public void printDisplay2(int deviceNumber, String displayType, String text) throws Pegas06FMException {
		// Unlike printDisplay (0xC5), opcode 0xC8 carries no escape-sequence field, only
		// displayType and text.
		this.executionCommand(deviceNumber, 0xC8, displayType, text);
	}
	
	public void saveIntervalFPD(int deviceNumber, String printType, String dateFrom, String dateTo, String filename) throws Pegas06FMException {
		try {
			// Opening the stream creates or truncates the target file before the device is
			// contacted, so a failing getCommand leaves an empty or partly written file behind.
			FileOutputStream output = new FileOutputStream(filename);
			// The listener is built with the inherited charset and receives the reply while
			// getCommand runs. Every text save here sets binary to false; only saveBCKP passes
			// true.
			FMDataFileListener listener = new FMDataFileListener(output, this.charset);
			listener.setBinary(false);
			// Appending "" turns a null argument into the four-character string "null" and leaves
			// other values unchanged. saveIntervalFPC passes its arguments as they are.
			this.getCommand(deviceNumber, 0x9C, listener, printType + "", dateFrom + "", dateTo + "");
		} catch (FileNotFoundException e) {
			// The stream constructor throws FileNotFoundException when the path cannot be opened
			// for writing. The trace is printed, and only the FILE_NOT_FOUND code is carried on,
			// without the original exception as its cause.
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} catch (IOException e) {
			// Any other IOException from the try block becomes FILE_IO_ERROR in the same way. A
			// Pegas06FMException from getCommand is not caught and propagates unchanged.
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}

	public void saveIntervalFPC(int deviceNumber, String printType, String numberFrom, String numberTo, String filename) throws Pegas06FMException {
		try {
			FileOutputStream output = new FileOutputStream(filename);
			FMDataFileListener listener = new FMDataFileListener(output, this.charset);
			listener.setBinary(false);
			// Same steps as saveIntervalFPD, but with opcode 0x9D and a number range instead of a
			// date range. getIntervalFPC reads the same opcode into a String.
			this.getCommand(deviceNumber, 0x9D, listener, printType, numberFrom, numberTo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}

	/**
	 * #define PRG_ULOZ_BACKUP 0x79
	 */
	public void saveBCKP(int deviceNumber, String password, String page, String filename) throws Pegas06FMException {
		try {
			FileOutputStream output = new FileOutputStream(filename);
			FMDataFileListener listener = new FMDataFileListener(output, this.charset);
			// Binary mode is used only for this backup dump. getBCKP sends the same opcode 0x79
			// with the same password and page fields, but collects the reply as a String.
			listener.setBinary(true);
			this.getCommand(deviceNumber, 0x79, listener, password, page);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}

	public void printJournal(int deviceNumber, String journalType, String journalNumber) throws Pegas06FMException {
		// Prints through executionCommand with opcode 0x51, so no data comes back.
		// saveJournalToFile and getJournal read with 0x9F instead.
		this.executionCommand(deviceNumber, 0x51, journalType, journalNumber);
	}
	
	public void saveJournalStructD1(int deviceNumber, String journalType, String dateFrom, String dateTo, String filename) throws Pegas06FMException {
		try {
			FileOutputStream output = new FileOutputStream(filename);
			FMDataFileListener listener = new FMDataFileListener(output, this.charset);
			listener.setBinary(false);
			// Same opcode and fields as getJournalStructD1; only the destination of the reply
			// differs.
			this.getCommand(deviceNumber, 0x9A, listener, journalType, dateFrom, dateTo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}		
	}

	public void saveJournalFATD1(int deviceNumber, String journalType, String dateFrom, String dateTo, String filename) throws Pegas06FMException {
		try {
			FileOutputStream output = new FileOutputStream(filename);
			FMDataFileListener listener = new FMDataFileListener(output, this.charset);
			listener.setBinary(false);
			// Same opcode and fields as getJournalFATD1, with the reply written to the file
			// instead of returned.
			this.getCommand(deviceNumber, 0xA0, listener, journalType, dateFrom, dateTo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}		
	}

	public void saveJournalStructZ1(int deviceNumber, String docId, String numberFrom, String numberTo, String filename) throws Pegas06FMException {
		try {
			FileOutputStream output = new FileOutputStream(filename);
			FMDataFileListener listener = new FMDataFileListener(output, this.charset);
			listener.setBinary(false);
			// Shares opcode 0x9B and the docId, numberFrom, numberTo fields with
			// getJournalStructZ1.
			this.getCommand(deviceNumber, 0x9B, listener, docId, numberFrom, numberTo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}		
	}

	public void saveJournalToFile(int deviceNumber, String journalType, String journalNumber, String journalFile) throws Pegas06FMException {
		try {
			FileOutputStream output = new FileOutputStream(journalFile);
			FMDataFileListener listener = new FMDataFileListener(output, this.charset);
			listener.setBinary(false);
			// File counterpart of getJournal (0x9F); the target path comes from journalFile rather
			// than a parameter named filename.
			this.getCommand(deviceNumber, 0x9F, listener, journalType, journalNumber);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}

	public void saveStructJournalD(int deviceNumber, String journalType, String dateFrom, String dateTo, String filename) throws Pegas06FMException {
		try {
			FileOutputStream output = new FileOutputStream(filename);
			FMDataFileListener listener = new FMDataFileListener(output, this.charset);
			listener.setBinary(false);
			// File counterpart of getStructJournalD; both send journalType, dateFrom and dateTo
			// under 0x97.
			this.getCommand(deviceNumber, 0x97, listener, journalType, dateFrom, dateTo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}

	public void saveStructJournalN(int deviceNumber, String numberFrom, String numberTo, String filename) throws Pegas06FMException {
		try {
			FileOutputStream output = new FileOutputStream(filename);
			FMDataFileListener listener = new FMDataFileListener(output, this.charset);
			listener.setBinary(false);
			// File counterpart of getStructJournalZ. Opcode 0x98 takes only the number range, with
			// no type field in front.
			this.getCommand(deviceNumber, 0x98, listener, numberFrom, numberTo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}

	public void printReport(int deviceNumber, String reportType, String reportNumber) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0x50, reportType, reportNumber);
	}
	
	public void printIntervalFPD(int deviceNumber, String printType, String dateFrom, String dateTo) throws Pegas06FMException {
		// Takes the same printType, dateFrom, dateTo fields as getIntervalFPD, but uses
		// executionCommand under 0x52, so nothing is read back.
		this.executionCommand(deviceNumber, 0x52, printType, dateFrom, dateTo);
	}

	public void printIntervalFPC(int deviceNumber, String printType, String numberFrom, String numberTo) throws Pegas06FMException {
		// Print-side twin of getIntervalFPC: same fields, opcode 0x53, no reply collected.
		this.executionCommand(deviceNumber, 0x53, printType, numberFrom, numberTo);
	}

	public void verifyCRCElj(int deviceNumber, String closureNumber) throws Pegas06FMException {
		// A single field, closureNumber, under 0xF5; the method returns nothing, so the outcome
		// reaches the caller only through an exception.
		this.executionCommand(deviceNumber, 0xF5, closureNumber);
	}

	/**
	 * #define PRG_KONTROLNI_MERENI	0xF9
	 */
	public void inspectionE1(int deviceNumber, String password, String days) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xF9, password, days);
	}
	
	/**
	 * #define PRG_NACTI_BCKP 0x79
	 */
	public String getBCKP(int deviceNumber, String password, String page) throws Pegas06FMException {
		// The listener accumulates the reply while getCommand runs. getData is read only after
		// getCommand returns, so the String holds whatever the listener gathered for opcode 0x79.
		FMDataStringListener listener = new FMDataStringListener(this.charset);
		this.getCommand(deviceNumber, 0x79, listener, password, page);
		return listener.getData();
	}

	/**
	 * #define PRG_TEST_PEGAS_FM	0x7A
	 */
	public void testPegasFM(int deviceNumber, String password, String device) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0x7A, password, device);
	}

	/**
	 * #define PRG_SET_PCHDU 0xCD
	 */
	public void setPCHDU(int deviceNumber, String interfaceType, String name) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xCD, interfaceType, name);
	} 
	
	/**
	 * #define PRG_SET_L_P 0xCC
	 */
	public void setLocation(int deviceNumber, String inputType, String... parameters) throws Pegas06FMException {
		// Prepends inputType to the varargs so executionCommand gets one flat array. For inputType
		// "2" and parameters ("A", "B"), data becomes {"2", "A", "B"}; with no parameters it is
		// just {inputType}. An explicitly passed null array makes parameters.length throw
		// NullPointerException.
		String[] data = new String[parameters.length + 1];
		data[0] = inputType;
		// Position i in data maps to i - 1 in parameters, so each parameter is copied exactly once
		// and slot 0 keeps inputType.
		for (int i = 1; i < data.length; i++) {
			data[i] = parameters[i - 1];
		}
		this.executionCommand(deviceNumber, 0xCC, data);
	}
	
	/**
	 * #define PRG_SET_CISLO 0xCB
	 */
	public void setClientID(int deviceNumber, String number, String type) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xCB, number, type);
	}
	
	/**
	 * #define PRG_TISK_VYDANEHO_PARAGONU	0xCA
	 */
	public void printIssuedParagon(int deviceNumber, String serialNumber, String date) throws Pegas06FMException {
		// serialNumber and date go out under 0xCA; nothing is read back even though the command
		// refers to an already issued receipt.
		this.executionCommand(deviceNumber, 0xCA, serialNumber, date);
	}
	
	/**
	 * #define PRG_VYMENA_POUKAZEK	0xC0
	 */
	@Override
	public void vymenaPoukazu(int deviceNumber, String name, String amount, String vat, String price, String voucherNumber)
			throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xC0, name, amount, vat, price, voucherNumber);
	}
	
	/**
	 * #define PRG_ODPOCITAT_ZALOHU	0xB3
	 */
	public void odpocitanaZaloha(int deviceNumber, String name, String amount, String vat, String price)
			throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xB3, name, amount, vat, price);
	}
	
	/**
	 * #define PRG_VRATIT_CISLA_4_PARAGONU	0xAF
	 */
	public String getParagonIDs(int deviceNumber, String inputType, String input) throws Pegas06FMException {
		// Same listener pattern as getBCKP: the reply to 0xAF is gathered during getCommand and
		// returned as one String.
		FMDataStringListener listener = new FMDataStringListener(this.charset);
		this.getCommand(deviceNumber, 0xAF, listener, inputType, input);
		return listener.getData();
	}
	
	public void printBC(int deviceNumber, String codeType, String code) throws Pegas06FMException {
		// codeType and code are sent as-is under 0x37. Any layout set earlier with setBCparm is
		// not referenced here.
		this.executionCommand(deviceNumber, 0x37, codeType, code);
	}

	/**
	 * #define PRG_FREEID	0x38
	 */
	public void freeID(int deviceNumber, String print, String freeId) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0x38, print, freeId);
	}

	/**
	 * #define PRG_SETQRPARM 0xEC
	 */
	public void setQrParm(int deviceNumber, String model, String moduleWidth, String correctionLevel, String leftMargin, String viewMode) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xEC, model, moduleWidth, correctionLevel, leftMargin, viewMode);
	}
	
	/**
	 * #define PRG_SET_HEADER 0xBC
	 */
	public void setHeader(int deviceNumber, String password, String rowNumber, String text) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xBC, password, rowNumber, text);
	}

	/**
	 * #define PRG_SET_ADD_HD 0xC1
	 */
	@Override
	public void setAdditionalHeader(int deviceNumber, String text) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xC1, text);
	}
	
	/**
	 * #define PRG_SET_ADD_FT 0xC2
	 */
	@Override
	public void setAdditionalFooter(int deviceNumber, String text) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xC2, text);
	}
	
	/**
	 * #define PRG_SET_PRLINE 0xC3
	 */
	@Override
	public void setPreline(int deviceNumber, String description) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xC3, description);
	}
	
	/**
	 * #define PRG_SET_POLINE 0xC4
	 */
	@Override
	public void setPostline(int deviceNumber, String description) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xC4, description);
	}
	
	/**
	 * #define PRG_FISKALIZACE	0xB0
	 */
	@Override
	public void fiscalization(int deviceNumber, String password, String dkp) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xB0, password, dkp);
	}

	/**
	 * #define PRG_SET_CAS_DATUM 0xBF
	 */
	@Override
	public void setDateTime(int deviceNumber, String date) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xBF, date);
	}
	
	/**
	 * #define PRG_SET_DPH	0xBE 
	 */
	public void setVAT(int deviceNumber, String password, String vat, String vatValue, String reverseConstant) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xBE, password, vat, vatValue, reverseConstant);
	}

	/**
	 * #define PRG_SET_DPH2	0x90
	 */
	public void setAllVats(int deviceNumber, String password, String vatValueA, String reverseConstantA, String vatValueB, String reverseConstantB,
			String vatValueC, String reverseConstantC, String vatValueD, String reverseConstantD, String vatValueE, String reverseConstantE, String vatValueF,
			String reverseConstantF, String vatValueG, String reverseConstantG, String vatValueH, String reverseConstantH, String date)
	throws Pegas06FMException {
		// Sends 18 fields: password, eight rate and reverse-constant pairs labelled A to H, then
		// date.
		this.executionCommand(deviceNumber, 0x90, password, vatValueA, reverseConstantA, vatValueB, reverseConstantB, vatValueC, reverseConstantC, vatValueD, reverseConstantD, vatValueE, reverseConstantE, vatValueF,
				reverseConstantF, vatValueG, reverseConstantG, vatValueH, reverseConstantH, date);
	}

	/**
	 * #define PRG_SET_DPH2	0x90
	 */
	public void setAllVats(int deviceNumber, String password, String vatValueA, String reverseConstantA, String vatValueB, String reverseConstantB,
			String vatValueC, String reverseConstantC, String vatValueD, String reverseConstantD, String vatValueE, String reverseConstantE) throws Pegas06FMException {
		// Shorter form on the same opcode 0x90: password plus five pairs A to E, 11 fields in all,
		// and no date field.
		this.executionCommand(deviceNumber, 0x90, password, vatValueA, reverseConstantA, vatValueB, reverseConstantB, vatValueC, reverseConstantC, vatValueD, reverseConstantD, vatValueE, reverseConstantE);
	}	
	
	/**
	 * #define PRG_ZOBRAZ_TEXT 0xBD
	 */
	public void setParameter(int deviceNumber, String password, String paramNumber, String paramValue) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xBD, password, paramNumber, paramValue);
	}
	
	/**
	 * #define PRG_MV48	0xA4
	 */
	public void setV48(int deviceNumber, String password, String stateV48) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xA4, password, stateV48);
	}
	
	/**
	 * #define PRG_NAHRAJ_GRAFIKU	0xD0
	 */
	public void loadGHMMC(int deviceNumber, String imageNumber, String leftSpacing) throws Pegas06FMException {
		// The command is sent before any image bytes, so the image data always follows the
		// request.
		this.executionCommand(deviceNumber, 0xD0, imageNumber, leftSpacing);
		// The image is looked up with the same String imageNumber that was sent as a command
		// field. When the map has no entry, a zero-filled 4-byte block is sent instead; either way
		// exactly one block follows, flagged final with true.
		if (this.graphicHeadersMMC.get(imageNumber) == null) {
			blockOut(new byte[4], true);
		} else {
			blockOut(this.graphicHeadersMMC.get(imageNumber), true);
		}
	}

	/**
	 * #define PRG_NAHRAJ_GRAF_NV 0xD1
	 */
	public void loadGHNV(int deviceNumber, int imageCount, String leftSpacing1, String leftSpacing2, String leftSpacing3, String leftSpacing4, String leftSpacing5, String leftSpacing6)
			throws Pegas06FMException {
		byte[] requestQueue = null;
		// Index 0 stays unused, and slots 1 to 6 line up with the six leftSpacing parameters. An
		// imageCount above 6 therefore fails with an exception while this table is filled, before
		// anything is sent.
		byte[][] graphicDataArray = new byte[7][];

		// Missing entries become zero-filled 4-byte blocks, so every slot from 1 to imageCount has
		// data to send.
		for (int i = 1; i <= imageCount; i++) {
			if (graphicHeadersNV.get(i) == null) {
				graphicDataArray[i] = new byte[4];
			} else {
				graphicDataArray[i] = graphicHeadersNV.get(i);
			}
		}

		// All six spacings are joined into one field regardless of imageCount. For example, "01",
		// "02", "03", "04", "05", "06" becomes "010203040506", and a null spacing contributes the
		// text "null".
		this.executionCommand(deviceNumber, 0xD1, "" + imageCount, leftSpacing1 + leftSpacing2 + leftSpacing3 + leftSpacing4 + leftSpacing5 + leftSpacing6);

		// After executionCommand returns, the current contents of the inherited byteArray are
		// copied and handed to dataOut. This step sits between the command and the image blocks.
		requestQueue = this.byteArray.toByteArray();
		this.dataOut(requestQueue);

		// Blocks go out in slot order and only the last is flagged true. With imageCount 3, slots
		// 1 and 2 are sent with false and slot 3 with true. With imageCount 0 or less, no block is
		// sent, but the command and dataOut still run.
		for (int i = 1; i <= imageCount; i++) {
			if (i == imageCount) {
				this.blockOut(graphicDataArray[i], true);
			} else {
				this.blockOut(graphicDataArray[i], false);
			}
		}
	}

	/**
	 * #define PRG_NAHRAJ_GRAF_NV 0xD1
	 */
	public void loadGHNV2(int deviceNumber, int imageCount, String leftSpacing1, String leftSpacing2, String leftSpacing3, String leftSpacing4, String leftSpacing5, String leftSpacing6)
			throws Pegas06FMException {
		byte[] requestQueue = null;
		byte[][] graphicDataArray = new byte[7][];

		for (int i = 1; i <= imageCount; i++) {
			// Identical steps to loadGHNV; the only difference is that images come from
			// graphicHeadersNVNew instead of graphicHeadersNV.
			if (graphicHeadersNVNew.get(i) == null) {
				graphicDataArray[i] = new byte[4];
			} else {
				graphicDataArray[i] = graphicHeadersNVNew.get(i);
			}
		}

		this.executionCommand(deviceNumber, 0xD1, "" + imageCount, leftSpacing1 + leftSpacing2 + leftSpacing3 + leftSpacing4 + leftSpacing5 + leftSpacing6);

		requestQueue = this.byteArray.toByteArray();
		this.dataOut(requestQueue);

		for (int i = 1; i <= imageCount; i++) {
			if (i == imageCount) {
				this.blockOut(graphicDataArray[i], true);
			} else {
				this.blockOut(graphicDataArray[i], false);
			}
		}
	}
	
	/**
	 * #define PRG_NAHRAJ_BITMAPU	0xD0
	 */	
	public void loadBitMap(int deviceNumber, String imageNumber, String leftSpacing) throws Pegas06FMException {
		// Same sequence as loadGHMMC: same opcode 0xD0, the same map keyed by imageNumber, and the
		// same single final block.
		this.executionCommand(deviceNumber, 0xD0, imageNumber, leftSpacing);
		if (this.graphicHeadersMMC.get(imageNumber) == null) {
			this.blockOut(new byte[4], true);
		} else {
			this.blockOut(this.graphicHeadersMMC.get(imageNumber), true);
		}
	}
	
	/**
	 * #define PRG_SET_EURO_RATE 0xB2
	 */
	public void setEuroExchangeRate(int deviceNumber, String exchangeRate) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xB2, exchangeRate);
	}
	
	/**
	 * #define PRG_SET_TYPE 0xBB
	 */
	public void setPaymentType(int deviceNumber, String paymentTypeNumber, String minCurrency, String overPay) throws Pegas06FMException {
		// Three fields under 0xBB. setPaymentType2 adds paymentTypeName in front and uses 0xB8.
		this.executionCommand(deviceNumber, 0xBB, paymentTypeNumber, minCurrency, overPay);
	}
	
	/**
	 * PRG_SET_TYPE2 0xB8
	 */
	public void setPaymentType2(int deviceNumber, String paymentTypeName, String paymentTypeNumber, String minCurrency, String overPay) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xB8, paymentTypeName, paymentTypeNumber, minCurrency, overPay);
	}
	
	/**
	 * #define PRG_NOVY_PASS 0xB7
	 */
	@Override
	public void setPassword(int deviceNumber, String oldPassword, String newPassword) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xB7, oldPassword, newPassword);
	}
	
	/**
	 * #define PRG_SET_TISKARNA 0xB6
	 */
	public void setPrinterType(int deviceNumber, String servicePassword, String printerType, String speed) throws Pegas06FMException {
		// servicePassword leads the field list here, where other settings send the ordinary
		// password parameter first.
		this.executionCommand(deviceNumber, 0xB6, servicePassword, printerType, speed);
	}
	
	/**
	 * #define PRG_SET_PRN_BD 0xB4
	 */
	public void setPRNBd(int deviceNumber, String speed) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xB4, speed);
	}
	
	/**
	 * #define PRG_SET_BCPARM 0xD5
	 */
	public void setBCparm(int deviceNumber, String textPosition, String textFont, String height, String width) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xD5, textPosition, textFont, height, width);
	}

	/**
	 * #define PRG_SET_DKP 0xD3
	 */
	public void setDKP(int deviceNumber, String password, String dkp) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xD3, password, dkp);
	}
	/**
	 * #define PRG_SET_PPARM 0xD6
	 */
	public void setPParameter(int deviceNumber, String password, String paramType, String value) throws Pegas06FMException {
		// password, paramType and value go out in that order under 0xD6. setParameter uses a
		// similar three-field shape under 0xBD.
		this.executionCommand(deviceNumber, 0xD6, password, paramType, value);
	}
	
	/**
	 * #define PRG_SET_PRNCOL 0xD8
	 */
	public void setPRNcolumns(int deviceNumber, String width) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xD8, width);
	}
	
	/**
	 * #define PRG_SET_DELTASI 0xDA
	 */
	public void setDeltaSI(int deviceNumber, String password, String days) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xDA, password, days);
	}
	
	/**
	 * #define PRG_SET_DISPF	0xDB
	 */
	public void setDispF(int deviceNumber, String password, String displayType, String displayProfile, String parameters) throws Pegas06FMException {
		// Four fields under 0xDB; parameters travels as a single String field, not as a list.
		this.executionCommand(deviceNumber, 0xDB, password, displayType, displayProfile, parameters);
	}	
		
	/**
	 * #define PRG_SET_BLUETOOTH 0xFA
	 */
	public void setBluetooth(int deviceNumber, String bluetooth) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0xFA, bluetooth);
	}
	
	/**
	 * #define PRG_NACTI_ZPRAVU	0x9F
	 */
	public String getJournal(int deviceNumber, String journalType, String journalNumber) throws Pegas06FMException {
		FMDataStringListener listener = new FMDataStringListener(this.charset);
		this.getCommand(deviceNumber, 0x9F, listener, journalType, journalNumber);
		// The same 0x9F request that saveJournalToFile streams to disk is returned here as one
		// String.
		return listener.getData();
		
	}

	/**
	 * #define PRG_NACTI_STRUKTUROVANY_ZKRACENY_DEN_D 0x97
	 */
	public String getStructJournalD(int deviceNumber, String journalType, String dateFrom, String dateTo) throws Pegas06FMException {
		FMDataStringListener listener = new FMDataStringListener(this.charset);
		this.getCommand(deviceNumber, 0x97, listener, journalType, dateFrom, dateTo);
		// String counterpart of saveStructJournalD under opcode 0x97.
		return listener.getData();
	}

	/**
	 * #define PRG_NACTI_STRUKTUROVANY_ZKRACENY_DEN_N 0x98
	 */
	public String getStructJournalZ(int deviceNumber, String numberFrom, String numberTo) throws Pegas06FMException {
		FMDataStringListener listener = new FMDataStringListener(this.charset);
		this.getCommand(deviceNumber, 0x98, listener, numberFrom, numberTo);
		// String counterpart of saveStructJournalN; both send only numberFrom and numberTo under
		// 0x98.
		return listener.getData();
	}
	
	/**
	 * #define PRG_VYTISK_STRUKTUROVANY_ZKRACENY_DEN_D 0x57
	 */
	public void printStructJournalD(int deviceNumber, String journalType, String dateFrom, String dateTo) throws Pegas06FMException {
		// Same three fields as getStructJournalD, but printed under 0x57 instead of read back.
		this.executionCommand(deviceNumber, 0x57, journalType, dateFrom, dateTo);	
	}

	/**
	 * #define PRG_VYTISK_STRUKTUROVANY_ZKRACENY_DEN_N 0x58
	 */
	public void printStructJournalZ(int deviceNumber, String numberFrom, String numberTo) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0x58, numberFrom, numberTo);
	}

	/**
	 * #define PRG_NACTI_STRUKTUROVANY_ZKRACENY_DEN_D1 0x9A
	 */
	public String getJournalStructD1(int deviceNumber, String journalType, String dateFrom, String dateTo) throws Pegas06FMException {
		FMDataStringListener listener = new FMDataStringListener(this.charset);
		this.getCommand(deviceNumber, 0x9A, listener, journalType, dateFrom, dateTo);
		// Returns the reply to 0x9A that saveJournalStructD1 would otherwise write to a file.
		return listener.getData();
	}

	/**
	 * #define PRG_VYTISK_STRUKTUROVANY_ZKRACENY_DEN_D1 0x5A
	 */
	public void printJournalStructD1(int deviceNumber, String journalType, String dateFrom, String dateTo) throws Pegas06FMException {
		this.executionCommand(deviceNumber, 0x5A, journalType, dateFrom, dateTo);
	}
	
	/**
	 * #define PRG_NACTI_STRUKTUROVANY_ZKRACENY_DEN_XY_Z1 0x9B
	 */
	public String getJournalStructZ1(int deviceNumber, String docId, String numberFrom, String numberTo) throws Pegas06FMException {
		FMDataStringListener listener = new FMDataStringListener(this.charset);
		this.getCommand(deviceNumber, 0x9B, listener, docId, numberFrom, numberTo);
		// String counterpart of saveJournalStructZ1 under opcode 0x9B.
		return listener.getData();
	}

	public String getJournalFATD1(int deviceNumber, String journalType, String dateFrom, String dateTo) throws Pegas06FMException {
		FMDataStringListener listener = new FMDataStringListener(this.charset);
		this.getCommand(deviceNumber, 0xA0, listener, journalType, dateFrom, dateTo);
		// Reads 0xA0 into a String; saveJournalFATD1 streams the same request into a file.
		return listener.getData();
	}

	public String getIntervalFPD(int deviceNumber, String printType, String dateFrom, String dateTo) throws Pegas06FMException {
		FMDataStringListener listener = new FMDataStringListener(this.charset);
		this.getCommand(deviceNumber, 0x9C, listener, printType, dateFrom, dateTo);
		// Unlike saveIntervalFPD, the arguments are passed without appending "", so a null reaches
		// getCommand as null.
		return listener.getData();
	}

	public String getIntervalFPC(int deviceNumber, String printType, String numberFrom, String numberTo) throws Pegas06FMException {
		FMDataStringListener listener = new FMDataStringListener(this.charset);
		this.getCommand(deviceNumber, 0x9D, listener, printType, numberFrom, numberTo);
		return listener.getData();
	}

	/**
	 * #define PRG_VYTISK_DRAWER	0x21
	 */
	@Override
	public void openDrawer(int deviceNumber, int index) throws Pegas06FMException {
		// Only indexes 1 and 2 send anything; their escape strings differ in a single token and
		// are otherwise identical. Any other index returns without contacting the device.
		switch(index) {
		case 1:
			this.executionCommand(deviceNumber, 0x21, "~1B~70~00~20~80");
			break;
			
		case 2:
			this.executionCommand(deviceNumber, 0x21, "~1B~70~01~20~80");
			break;
		}
	}
	
	public void payment2(int deviceNumber, String rowNumber, String paymentNumber, String total, String payedAmount, String exchangeRate, String description, String totalPayedAmount)
			throws Pegas06FMException {
		// Same first six fields as payment, plus totalPayedAmount as the last field, under 0x36.
		this.executionCommand(deviceNumber, 0x36, rowNumber, paymentNumber, total, payedAmount, exchangeRate, description, totalPayedAmount);
	}
	
	/**
	 * #define PRG_PS_PLATBA	0x30
	 */
	public void payment(int deviceNumber, String rowNumber, String paymentNumber, String total, String payedAmount, String exchangeRate, String description) throws Pegas06FMException {
		// Six fields under 0x30, sent in parameter order; payment2 extends this layout.
		this.executionCommand(deviceNumber, 0x30, rowNumber, paymentNumber, total, payedAmount, exchangeRate, description);
	}

}
