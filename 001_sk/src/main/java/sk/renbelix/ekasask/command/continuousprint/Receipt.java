/*
 * Builds a paragon receipt while it is being printed, and wraps an inner
 * sk.renbelix.ekasask.command.Receipt that holds the data and does the fiscal work. Callers follow
 * a fixed sequence: begin, one or more addItem calls, setTotal, then optional setRounding and
 * addPayment calls, and finally finish. changeState enforces the order NONE, BEGIN, ITEMS,
 * PAYMENT, FINISH. Each step renders its rows into a fresh buffer, sends them to
 * PPEKK.continuousPrint under one transaction id unless the receipt is electronic, and appends
 * them to output. finish hands the whole accumulated output to PPEKK.finishParagon, and rowCount
 * carries the row position from one call to the next.
 */
package sk.renbelix.ekasask.command.continuousprint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import root.do_.Signer;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.chdu.ChduConnection;
import sk.renbelix.ekasask.command.Customer;
import sk.renbelix.ekasask.command.EKasaServerMessageInterface;
import sk.renbelix.ekasask.command.ElectronicReceiptInterface;
import sk.renbelix.ekasask.command.ItemBarcode;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.MessageItemInterface;
import sk.renbelix.ekasask.command.MessageItemInterfaceParagon;
import sk.renbelix.ekasask.command.ReceiptNumberInterface;
import sk.renbelix.ekasask.command.ReceiptVatTable;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * Kontinuální tisk paragonu.
 */
public class Receipt extends AbstractContinuousPrintCommand implements EKasaServerMessageInterface, ElectronicReceiptInterface, ReceiptNumberInterface {

	private static Logger				logger	= LoggerManager.getLogger(Receipt.class.getName());
	
	private final static boolean			DEBUG	= false;
	
	/**
	 * Owner of this command, set in the constructor; every stage asks it for the printer, the CHDU
	 * context and the CHDU connection.
	 */
	private PPEKK						ppekk;
	/**
	 * Key for the PPEKK configuration and CHDU lookups, set through setPPEKKUID and read by every
	 * stage from begin on; getUUID returns the inner receipt's own id, not this one.
	 */
	private UUID						uuid;
	/**
	 * Transaction id fetched from the CHDU in the BEGIN stage; every later continuousPrint call
	 * and finishParagon reuse it, so all printed chunks belong to one transaction. It is null
	 * before begin.
	 */
	private String						tpg;
	
	/**
	 * Holds the receipt data; most accessors and the interface methods below just delegate to it.
	 */
	private sk.renbelix.ekasask.command.Receipt			paragon;
	/**
	 * Advanced only at the end of a successful changeState, so a stage that throws leaves the
	 * previous state in place.
	 */
	private State								currentState				= State.NONE;
	
	/**
	 * Kept alongside the copies handed to paragon; finalTexts is read back in the FINISH stage to
	 * print the final texts in the order they were added.
	 */
	private List<MessageItemInterfaceParagon>	items			= new ArrayList<MessageItemInterfaceParagon>();																// položky
	private List<MessageItemInterfaceParagon>	payments		= new ArrayList<MessageItemInterfaceParagon>();																// typy platby
	private List<MessageItemInterfaceParagon>	finalTexts		= new ArrayList<MessageItemInterfaceParagon>();
	
	/**
	 * Accumulates every byte chunk from every stage, whether or not it was printed, so the
	 * complete receipt image can go to finishParagon.
	 */
	private ByteArrayOutputStream				output					= new ByteArrayOutputStream();
	
	/**
	 * Current row position on the receipt; each print helper takes it and returns the advanced
	 * value, which is stored back here.
	 */
	private int									rowCount				= 0;
	
	/**
	 * Registers itself with PPEKK at construction, before any state change, so PPEKK knows the
	 * command before the first continuousPrint.
	 */
	private Receipt(PPEKK ppekk, boolean ret, int logoHeader) throws EKasaException{
		this.ppekk = ppekk;
		this.paragon = sk.renbelix.ekasask.command.Receipt.getInstance(ret);
		this.paragon.setLogoHeader(logoHeader);
		ppekk.registerContinuousPrintCommand(this);
	}
	/**
	 * Vytvoří paragon a zaregistruje ho pro kontinuální tisk.
	 * 
	 * @param ppekk
	 * @param ret - jedná se o účtenku
	 * @param logoHeader - index loga v hlavičce
	 * @throws EKasaException
	 */
	public static Receipt getInstance(PPEKK ppekk, boolean ret, int logoHeader) throws EKasaException	 {	
		
		return new Receipt(ppekk, ret, logoHeader);
	}
	
	/**
	 * Index loga v hlavičce
	 */
	public int getLogoHeader() {
		return paragon.getLogoHeader();
	}
	
	

	// vyplývá přímo z instance
	private boolean isWithoutVat() {
		// A retail paragon prints the total label without VAT and passes an empty withoutVatSign
		// to items instead of "@".
		return paragon.retail;
	}
	/**
	 * Zda tisknout číslo a datum paragonu
	 */
	private boolean showParagonNumber() {
		return paragon.hasParagonNumber();
	}
	
	
	/**
	 * Doplňkový text v patičce.<br />
	 * 
	 * <i>Volitelný atribut.</i>
	 */
	public String getAdditionalFooter() {
		return paragon.getAdditionalFooter();
	}
	
	
	/**
	 * Doplňkový text v patičce.<br />
	 * 
	 * <i>Volitelný atribut.</i>
	 */
	public void setAdditionalFooter(String additionalFooter) throws EKasaException {
		this.paragon.setAdditionalFooter(additionalFooter);
	}
	
	/**
	 * Doplňkový text v hlavičce. If it will be used, do set this value before items.<br />
	 * 
	 * <i>Volitelný atribut.</i>
	 */
	public String getAdditionalHeader() {
		return paragon.getAdditionalHeader();
	}
	
	
	/**
	 * Runs the print stage for newState, then records it. Each stage checks that the current state
	 * is its direct predecessor and throws BAD_PARAMETER_VALUE otherwise, so skipping a stage or
	 * going backwards is rejected.
	 */
	private void changeState(State newState) throws EKasaException {	
		// Asking for the current state again is a no-op, so a repeated finish() or begin() does
		// nothing and does not reprint.
		if(this.currentState.equals(newState)) return;
		byte[] arr;
		try {
			switch (newState) {
			case NONE:
				// nemožný stav
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
			case BEGIN:
				// BEGIN is accepted only from NONE, so begin can start a receipt only once.
				if(this.currentState!=State.NONE) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
				ChduContext configuration = this.ppekk.getConfiguration(this.uuid);
				
				ChduConnection optica = this.ppekk.getCHDU(this.uuid);
				
				
				// Začátek účtenky
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The header starts a new receipt, so the row count restarts at zero before
				// generateHeader advances it.
				rowCount = 0;
				rowCount = generateHeader(this.ppekk.getPrinter(), this.ppekk.getConfiguration(this.uuid), this.ppekk.getId() , baos,rowCount);
				// The transaction id is taken after the header has been rendered but before
				// anything is printed, because the header chunk is already sent under it.
				tpg = optica.nextTransactionId();
				
	
				
				arr = baos.toByteArray();
				// Electronic receipts skip the physical print, but their bytes are still kept in
				// output below.
				if(!paragon.isElectronicReceipt()) {
				    this.ppekk.continuousPrint(uuid, this, arr, tpg, false);
				}
				this.output.write(arr);	
				
				break;
				
			case ITEMS:
				// ITEMS is entered only from addItem on the first item, so this stage prints the
				// paragon number, date and additional header just before that first item.
				if(this.currentState!=State.BEGIN) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
				configuration = this.ppekk.getConfiguration(this.uuid);
				
				optica = this.ppekk.getCHDU(this.uuid);
				
				baos = new ByteArrayOutputStream();
				if(showParagonNumber()){
					// A null paragon number prints as an empty value rather than the text "null".
					rowCount = root.for_.EkasaReceipt.Info.printParams(configuration, false, this.ppekk.getPrinter(), baos, rowCount, true, new String[]{Localization.getString("paragon.paragon_number"),(getParagonNumber()==null?"":getParagonNumber())+""});
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");	
					// The space between date and time is replaced with a comma, so the printed
					// value reads date,time.
					rowCount = root.for_.EkasaReceipt.Info.printParams(configuration, false, this.ppekk.getPrinter(), baos, rowCount, false, new String[]{Localization.getString("paragon.paragon_date") ,sdf.format(this.getIssueDate()).replace(' ', ',') });
				}
				// The additional header is printed here, which is why setAdditionalHeader,
				// setParagonNumber and setIssueDate reject calls after BEGIN.
				rowCount = root.for_.EkasaReceipt.Info.printAdditionalHeader(this.ppekk.getPrinter(), this.ppekk.getConfiguration(this.uuid), baos, rowCount, false,this.getAdditionalHeader());
				
				arr = baos.toByteArray();
				if(!paragon.isElectronicReceipt()) {
				    this.ppekk.continuousPrint(uuid, this, arr, tpg, false);
				}
				this.output.write(arr);		
										
				break;
				
			case PAYMENT:
				// PAYMENT is reached only through setTotal, which requires ITEMS, so a paragon
				// needs at least one item before it can have a total.
				if(this.currentState!=State.ITEMS) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
				configuration = this.ppekk.getConfiguration(this.uuid);
				AbstractPrinter printer = this.ppekk.getPrinter();
				int paperWidth  = printer.getCharPerRow();
				
				
				baos = new ByteArrayOutputStream();
				StringBuilder sb = new StringBuilder();
				// Celková částka
				if(isWithoutVat()) {
					// The label is padded to the row width minus 13, so that the 9 characters
					// given to formatNumber and the 4 of " EUR" fill the row; on a 42-character
					// printer, for example, the label gets 29 characters.
					sb.append(Printer.formatString(Localization.getString("paragon.total"),paperWidth-9-4,true));
				} else {
					sb.append(Printer.formatString(Localization.getString("paragon.total_with_vat"),paperWidth-9-4,true));
				}
								
				
				
				// The total comes from paragon's own amount, not from the values passed to
				// setTotal.
				long altAmount = paragon.getAmount();
				sb.append(Printer.formatNumber(altAmount,2,9)); sb.append(" EUR");
				
				baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				rowCount++;
				// writeInvalidMark is called after each row with the updated count; every stage
				// follows this pattern.
				root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, rowCount, false);
				baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				rowCount++;
				root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, rowCount, false);
				
				
				arr = baos.toByteArray();
				if(!paragon.isElectronicReceipt()) {
				    this.ppekk.continuousPrint(uuid, this, arr, tpg, false);
				}
				this.output.write(arr);	
				break;
				
			case FINISH:
				if(this.currentState!=State.PAYMENT) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
				
				optica = this.ppekk.getCHDU(this.uuid);
				printer = this.ppekk.getPrinter();
				configuration = this.ppekk.getConfiguration(this.uuid);
				baos = new ByteArrayOutputStream();
				String withoutVatSign = isWithoutVat()?"":"@";
				// The separator between payments and the VAT section is printed only when at least
				// one payment was added.
				if(payments.size()>0) {
					baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					rowCount++;
					root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, rowCount, false);
				}
				// The VAT table is built from the items held by paragon and is then checked
				// against the sums stored by setTotal.
				ReceiptVatTable vatTable = paragon.buildVatTable(configuration);
				
				long taxBaseBasic = paragon.getTaxBaseBasic();
				long basicVatAmount = paragon.getBasicVatAmount();
				long taxBaseReduced = paragon.getTaxBaseReduced();
				long reducedVatAmount = paragon.getReducedVatAmount();
				long taxFreeAmount = paragon.getTaxFreeAmount();
				
				// The receipt number is assigned here, before the totals check, so it is already
				// set on paragon when the check throws.
				this.ppekk.generReceiptNumber(paragon);
				
				// Every one of the five sums must match exactly; for example, if setTotal received
				// basicVatAmount 2000 but the items add up to 1999, this throws BAD_TOTAL_PARAGON
				// and the state stays PAYMENT.
				if(
						vatTable.getBasicVatAmount()!=basicVatAmount
						||
						vatTable.getReducedVatAmount()!=reducedVatAmount
						||
						vatTable.getTaxBaseBasic()!=taxBaseBasic
						||
						vatTable.getTaxBaseReduced()!=taxBaseReduced
						||
						vatTable.getTaxFreeAmount()!=taxFreeAmount
									
						) {
					// Chybně nastavené sumy
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_TOTAL_PARAGON);
				}
				// VAT payers always get the VAT table and a closing separator. The rounding row
				// appears only when the rounding is non-zero or the configuration asks to show
				// zero rounding.
				if(configuration.getIdentity().idData.isPlatcaDph()) {
					// Plátce DPH: tabulka DPH, případně zaokrouhlení
					
					rowCount = vatTable.printVatTable(printer, configuration, baos, rowCount, false);
					if(getRounding()!=0||Configuration.getShowZeroRoundingAmount()) {
						sb = new StringBuilder();
						sb.append(Printer.formatString(Localization.getString("paragon.rounding"),printer.getCharPerRow()-9-4,true));
						sb.append(Printer.formatNumber(getRounding(),2,9)); sb.append(" EUR");
						baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
						baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
						rowCount++;
						root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, rowCount, false);
						
					}
					baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					rowCount++;
					root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, rowCount, false);
				} else {
					
					// Účtenky neplátce - je-li nastaveno zaokrouhlení, zobrazí se před zákazníkem
					if(getRounding()!=0||Configuration.getShowZeroRoundingAmount()) {
						sb = new StringBuilder();
						sb.append(Printer.formatString(Localization.getString("paragon.rounding"),printer.getCharPerRow()-9-4,true));
						sb.append(Printer.formatNumber(getRounding(),2,9)); sb.append(" EUR");
						baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
						baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
						rowCount++;
						root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, rowCount, false);
						baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
						baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
						rowCount++;
						root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, rowCount, false);
					}
						
				}
				// The customer block is optional and printed only when one was set before FINISH.
				if(this.getCustomer()!=null) {
					rowCount = this.getCustomer().print(printer, configuration, baos, rowCount, false);
					
				}
				
				// Final texts are printed in the FINAL_TEXT section, after the customer block,
				// with the same withoutVatSign as the items.
				for(int i=0;i<finalTexts.size();i++) {
					rowCount = finalTexts.get(i).print(printer, configuration, baos, rowCount, withoutVatSign, false, MessageItemInterface.SECTION_TYPE.FINAL_TEXT);
				}
				
				// Kód pokladničného zariadenia a sériové číslo zariadenia
				

				StringBuilder firstLine = new StringBuilder();
				// The cash register code is padded to 18 characters and the serial number below to
				// 12, and printParams prints the two strings as one paired row.
				firstLine.append(Localization.getString("paragon.dkp")); firstLine.append(Localization.getString(":")); firstLine.append(Printer.formatString(configuration.getIdentity().idData.getOrganizationUnit().getCashRegisterCode(),18,true)); 
				StringBuilder secondLine = new StringBuilder();
				secondLine.append(Localization.getString("paragon.sn")); secondLine.append(Localization.getString(":")); secondLine.append(Printer.formatString(optica.serialNumber,12,true)); 
				rowCount = root.for_.EkasaReceipt.Info.printParams(configuration, false, printer, baos, rowCount, true, new String[]{firstLine.toString(),secondLine.toString()});
				
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				// The creation date, not the issue date, goes here, padded to 20 characters, and
				// the number label is padded to 3.
				firstLine.setLength(0); firstLine.append(Printer.formatString(sdf.format(this.getCreateDate()),20,true)); 
				secondLine.setLength(0); secondLine.append(Printer.formatString(Localization.getString("paragon.number"),3,false)); secondLine.append(":"); 
				// The receipt number follows a year-month prefix and is zero-padded to five
				// digits, so receipt number 42 prints as 00042 after the slash.
				sdf = new SimpleDateFormat("yyyyMM"); secondLine.append(sdf.format(this.getCreateDate())); secondLine.append("/"); secondLine.append(String.format("%05d", paragon.getReceiptNumber()));
				rowCount = root.for_.EkasaReceipt.Info.printParams(configuration, false, printer, baos, rowCount, true,new String[]{firstLine.toString(),secondLine.toString()});
												
				// The additional footer is the last part of the body; what follows it is left to
				// finishParagon.
				rowCount = root.for_.EkasaReceipt.Info.printAdditionalFooter(printer, configuration, baos, rowCount, false, this.getAdditionalFooter());
								
				arr = baos.toByteArray();
				if(!paragon.isElectronicReceipt()) {
				    this.ppekk.continuousPrint(uuid, this, arr, tpg, false);
				}
				this.output.write(arr);	
				
				// dokončení paragonu
				this.ppekk.finishParagon(this.output.toByteArray(), this, tpg);
				break;
			default:
				break;
			}
			if(DEBUG) {
				logger.debug(this.output.toString());
			}

			// Reached only when the stage finished without an exception.
			this.currentState = newState;
		} catch (IOException e) {
			// Every IOException from buffer writing or encoding is reported as a print generation
			// error.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
		
	}
	
	/**
	 * Doplňkový text v hlavičce. Lze nastavit jen před položkami.
	 * 
	 * @param additionalHeader
	 * @throws EKasaException
	 */
	public void setAdditionalHeader(String additionalHeader) throws EKasaException {
		// The header value is printed when the first item arrives, so it can be changed only
		// before that point.
		switch(this.currentState) {
		case NONE:
		case BEGIN:
			paragon.setAdditionalHeader(additionalHeader);
			break;
		default:
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
	}
	
	/**
	 * Číslo paragonu.
	 */
	public Long getParagonNumber() {
		return paragon.getParagonNumber();
	}
	
	/**
	 * Číslo paragonu. Lze nastavit jen před položkami.
	 * 
	 * @param paragonNumber
	 * @throws EKasaException
	 */
	public void setParagonNumber(Long paragonNumber) throws EKasaException {
		// Like the header, the paragon number is printed when the first item arrives, so it is
		// locked afterwards.
		switch(this.currentState) {
		case NONE:
		case BEGIN:
			paragon.setParagonNumber(paragonNumber);
			break;
		default:
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
	}
	
	/**
	 * Objednatel faktury (odběratel).<br />
	 * 
	 * Kontinuální možné.
	 * 
	 * <i>Volitelný atribut.</i>
	 * 
	 * @param customer
	 * @throws EKasaException
	 */
	public void setCustomer(Customer customer) throws EKasaException {
		// Allowed in every state except FINISH, because the customer is printed only during the
		// FINISH stage.
		switch(this.currentState) {
		case FINISH:
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		default:
			break;
		}
		paragon.setCustomer(customer);
	}
	
	public Customer getCustomer() {
		return paragon.getCustomer();
	}
	
	/**
	 * Datum vystavení paragonu.<br />
	 * 
	 * <i>Volitelný atribut.</i>
	 */
	public Date getIssueDate() {
		return paragon.getIssueDate();
	}
	
	public void setIssueDate(Date issueDate) throws EKasaException {
		// The issue date is printed together with the paragon number on the first item, so it is
		// locked once items have started.
		switch(this.currentState) {
		case NONE:
		case BEGIN:
			paragon.setIssueDate(issueDate);
			break;
		default:
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
	}

	
	
	public void addItem(MessageItemInterfaceParagon item) throws EKasaException {	
		// The first item after begin moves the receipt to ITEMS, which prints the number and
		// header rows before this item; later items skip that step.
		if(this.currentState==State.BEGIN) changeState(State.ITEMS);
		if(this.currentState!=State.ITEMS) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		
		try {
			logger.debug("eKasa Paragon [addItem]'");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String withoutVatSign = isWithoutVat()?"":"@";
			
			// Each item is rendered in the MAIN section immediately, so items print in the order
			// they are added.
			rowCount = item.print(this.ppekk.getPrinter(), this.ppekk.getConfiguration(this.uuid), baos, rowCount, withoutVatSign, false, MessageItemInterface.SECTION_TYPE.MAIN);
			
			byte[] arr = baos.toByteArray();
			if(!paragon.isElectronicReceipt()) {
			    this.ppekk.continuousPrint(uuid, this, arr, tpg, false);
			}
			this.output.write(arr);	
			// The item is stored only after its bytes were printed and written. A failed print
			// leaves it out of both lists and out of output.
			this.items.add(item);
			paragon.addItem(item);
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}		
	}
	
	/**
	 * Stores the expected VAT sums, which are checked against the item-based VAT table at finish,
	 * and then prints the total by moving to PAYMENT.
	 */
	public void setTotal(long taxBaseBasic, long basicVatAmount, long taxBaseReduced,
			long reducedVatAmount, long taxFreeAmount) throws EKasaException {
		if(this.currentState!=State.ITEMS) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		paragon.setTaxBaseBasic(taxBaseBasic);
		paragon.setBasicVatAmount(basicVatAmount);
		paragon.setTaxBaseReduced(taxBaseReduced);
		paragon.setReducedVatAmount(reducedVatAmount);
		paragon.setTaxFreeAmount(taxFreeAmount);
		
		changeState(State.PAYMENT);
	}
	
	/**
	 * Lze nastavit až po setTotal
	 */
	public void setRounding(long rounding) throws EKasaException {
	
		// Rounding has to be set in PAYMENT, after setTotal and before finish, because finish
		// prints it.
		if(this.currentState!=State.PAYMENT) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		paragon.setRounding(rounding);
	}
	
	public long getRounding() {
		
		return paragon.getRounding();
	}
	
	public void addPayment(MessageItemInterfaceParagon item) throws EKasaException {
		if(this.currentState!=State.PAYMENT) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		// Only print and barcode items are accepted as payments; any other item type raises
		// UNSUPPORTED_MESSAGE.
		if(!(item instanceof ItemPrint)&&!(item instanceof ItemBarcode)) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
		
		try {
			logger.debug("eKasa Paragon [addPayment]'");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String withoutVatSign = isWithoutVat()?"":"@";
			
			rowCount = item.print(this.ppekk.getPrinter(), this.ppekk.getConfiguration(this.uuid), baos, rowCount, withoutVatSign, false, MessageItemInterface.SECTION_TYPE.MAIN);
			
			byte[] arr = baos.toByteArray();
			
			if(!paragon.isElectronicReceipt()) {
			    this.ppekk.continuousPrint(uuid, this, arr, tpg, false);
			}
			this.output.write(arr);	
			
			// As in addItem, the payment is stored only after its bytes were printed and written.
			this.payments.add(item);
			paragon.addPayment(item);
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}					

	}
	
	@Override
	public Date getCreateDate() {
		return paragon.getCreateDate();
	}
	@Override
	public void setCreateDate(Date createDate) {
		paragon.setCreateDate(createDate);
	}
	
	public void addFinalText(MessageItemInterfaceParagon item)
			throws EKasaException {
		// Same type restriction as for payments. There is no state check, but final texts are
		// printed only when FINISH runs, so texts added after finish never print.
		if(!(item instanceof ItemPrint)&&!(item instanceof ItemBarcode)) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
		paragon.addFinalText(item);
		finalTexts.add(item);		
	}
	
	public void finish() throws EKasaException {
		// Prints the closing section and hands the receipt to PPEKK; it works only from PAYMENT.
		changeState(State.FINISH);
	}
	
	public void begin() throws EKasaException {
		// Prints the header and opens the transaction; it works only from NONE.
		changeState(State.BEGIN);
	}
	
	
		
	/**
	 * Renders the logo, the invalid mark and the printed header into baos and returns the new row
	 * count, throwing NO_IDENTITY_DATA when the configuration has no identity data.
	 */
	private int generateHeader(AbstractPrinter printer, ChduContext configuration, long ppekkId, ByteArrayOutputStream baos, int rows) throws EKasaException {
		logger.debug("eKasa Paragon [gener header data]'");
		try {
			PPEKKIdentity printConfiguration = configuration.getIdentity();
			IdentityData data = printConfiguration.idData;
			if(data==null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
			// A logo index of zero or less means no header logo.
			if(getLogoHeader()>0) {
				baos.write(printer.printNvImage(getLogoHeader()));
			}
			
			root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, rows, false);
			
			rows = root.for_.EkasaReceipt.Info.printHeader(printer, configuration, ppekkId, baos, rows, false);
			return rows;
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}			
	}
			
	/**
	 * Vygeneruje sekvenci TPG od aktuálního řádku.
	 * 
	 * @param tpg
	 * @param printer
	 * @param configuration
	 * @param baos
	 * @throws EKasaException
	 */
	private int generateTpg(String tpg, AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos) throws EKasaException {	
		return paragon.printFinalFooter(tpg, printer, configuration, baos, rowCount);
	}
	
	/**
	 * These interface methods delegate to paragon unchanged, so the fiscal footer, body, final
	 * footer and message come from the inner receipt.
	 */
	@Override
	public final int printFiscalFooter(AbstractPrinter printer, ChduContext configuration,
			ByteArrayOutputStream baos, int row, String plu, String bkp,
			String pkp, String ac) throws EKasaException {
		return paragon.printFiscalFooter(printer, configuration, baos, row, plu, bkp, pkp, ac);
	}
	
	@Override
	public final int printBody(String tpg, AbstractPrinter printer,ChduContext pc, long ppekkId, ByteArrayOutputStream baos, int startRow) throws EKasaException {
		return paragon.printBody(tpg, printer, pc, ppekkId, baos, startRow);
	}
	
	@Override
	public final int printFinalFooter(String tpg, AbstractPrinter printer, ChduContext pc, ByteArrayOutputStream baos, int startRow) throws EKasaException {
		return paragon.printFinalFooter(tpg, printer, pc, baos, startRow);
	}
	
	@Override
	public final boolean isAutoCutter() {
		// Reads paragon's autoCutter field directly.
		return paragon.autoCutter;
	}
	@Override
	public UUID getUUID() {
		// Returns the inner receipt's id, which is separate from the uuid field used for PPEKK
		// lookups.
		return paragon.getUUID();
	}
	
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		paragon.configure(configuration);		
	}
	@Override
	public final Signer toMessage(ChduContext configuration) {
		return paragon.toMessage(configuration);
	}
	@Override
	public String getType() {
		return paragon.getType();
	}
		
	@Override
	public long getReceiptNumber() {
		return paragon.getReceiptNumber();
	}
	@Override
	public void setReceiptNumber(long receiptNumber) {
		paragon.setReceiptNumber(receiptNumber);		
	}
	@Override
	public final boolean isElectronicReceipt() {
		return paragon.isElectronicReceipt();
	}
	
	@Override
	public String getElectronicReceipt() {
		return paragon.getElectronicReceipt();
	}
	
	/**
	 * E-mail zákazníka pro elektronickou účtenku. Lze nastavit jen před začátkem paragonu.
	 * 
	 * @param email
	 * @throws EKasaException
	 */
	public void setEmail(String email) throws EKasaException {
		// The email can be set only before begin; any later state throws BAD_PARAMETER_VALUE.
		switch(this.currentState) {
		case NONE:
            paragon.setEmail(email);
            break;
		default:
		    throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
	}
	
	/**
	 * E-mail zákazníka pro elektronickou účtenku.
	 */
	@Override
	public String getEmail() {
		return paragon.getEmail();
	}
	@Override
	public void setPPEKKUID(UUID uid) {
		// Sets the key that every stage uses to look up the configuration and CHDU connection.
		this.uuid = uid;		
	}
	
	/**
	 * Nastaví logo patičky
	 * @param logoIndex
	 */
	public void setLogoFooter(int logoIndex) {
	    // No state check; it simply passes the logo index to paragon.
	    paragon.setLogoFooter(logoIndex);
	}
	
	


	/**
	 * Stages in their required order; changeState accepts each one only from the state directly
	 * before it.
	 */
	enum State {
		NONE, BEGIN, ITEMS, PAYMENT, FINISH
	}
	
}
