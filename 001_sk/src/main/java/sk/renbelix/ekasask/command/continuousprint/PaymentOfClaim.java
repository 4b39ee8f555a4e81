/*
 * Prints a payment-of-claim receipt in stages while it is still being built, and holds the receipt
 * data in a wrapped command object of the same simple name from the ekasask.command package.
 * changeState enforces the order NONE, BEGIN, ITEMS, PAYMENT, FINISH: begin, then addItem calls,
 * setTotal, optional setRounding and addPayment calls, then finish. Each stage renders printer
 * bytes into a buffer, sends them through ppEKK.continuousPrint under the transaction id fetched
 * at BEGIN, and appends them to receiptData. The row field counts printed rows across all stages
 * and is threaded through every print helper. ppEKKUID, set only through setPPEKKUID, is the id
 * passed to every ppEKK lookup.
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
import sk.renbelix.ekasask.command.EKasaServerMessageInterface;
import sk.renbelix.ekasask.command.ItemBarcode;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.MessageItemInterface;
import sk.renbelix.ekasask.command.MessageItemInterfaceParagon;
import sk.renbelix.ekasask.command.ReceiptNumberInterface;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.xmlparser.IdentityData;

public class PaymentOfClaim extends AbstractContinuousPrintCommand implements EKasaServerMessageInterface, ReceiptNumberInterface {

	private static Logger logger = LoggerManager.getLogger(PaymentOfClaim.class.getName());
	private static final boolean DEBUG_ENABLED = false;
	private PPEKK ppEKK;
	private UUID ppEKKUID;
	private String tpg;
    /**
     * Wrapped command that stores the header, items, amounts, dates and numbers; the getters,
     * setters and print overrides below delegate to it.
     */
    private sk.renbelix.ekasask.command.PaymentOfClaim paymentOfClaim;
    enum State {
    	NONE,
    	BEGIN,
    	ITEMS,
    	PAYMENT,
    	FINISH
    }
    /**
     * Advances only inside changeState, and only after a stage's output has been written without
     * an exception.
     */
    private State currentState = State.NONE;
    /**
     * Local lists kept alongside the wrapped command; at FINISH the payments and finalTexts lists
     * are printed again.
     */
    private List<MessageItemInterfaceParagon> items = new ArrayList<MessageItemInterfaceParagon>();
    private List<MessageItemInterfaceParagon> payments = new ArrayList<MessageItemInterfaceParagon>();
    private List<MessageItemInterfaceParagon> finalTexts = new ArrayList<MessageItemInterfaceParagon>();
    /**
     * Collects every chunk sent to continuousPrint so that finishParagon receives the whole
     * receipt as one byte array.
     */
    private ByteArrayOutputStream receiptData = new ByteArrayOutputStream();
    /** Total current row counter for continuous printing. */
    private int row = 0;
    
	/**
	 * Private, so getInstance is the only way to create one; each new object registers itself with
	 * ppEKK as a continuous print command.
	 */
	private PaymentOfClaim(PPEKK ppEKK, int logoHeader) throws EKasaException {
        this.ppEKK = ppEKK;
        this.paymentOfClaim = sk.renbelix.ekasask.command.PaymentOfClaim.getInstance();
        this.paymentOfClaim.setLogoHeader(logoHeader);
        ppEKK.registerContinuousPrintCommand(this);
    }
	
	public static PaymentOfClaim getInstance(PPEKK ppEKK, int logoHeader) throws EKasaException {
		return new PaymentOfClaim(ppEKK, logoHeader);
	}
	
	/**
	 * Get the index of the logo printed in the header of this paragon.
	 * Zero if no logo is used within the current paragon. 
	 */
	@SuppressWarnings("unused")
	public int getLogoHeader() {
		return this.paymentOfClaim.getLogoHeader();
	}

	@SuppressWarnings("unused")
	private boolean printsParagonInfo() {
		return this.paymentOfClaim.hasParagonNumber();
	}
	
	/**
	 * Retrieve additional footer 
	 * 
	 * @return Additional footer string.
	 */
	@SuppressWarnings("unused")
	public String getAdditionalFooter() {
		return this.paymentOfClaim.getAdditionalFooter();		
	}

	/**
	 * Set the additional footer for this paragon.
	 * 
	 * @param additionalFooter some additional information that should be presented on the tail of paragon. 
	 * @throws EKasaException
	 */
	@SuppressWarnings("unused")
	public void setAdditionalFooter(String additionalFooter) throws EKasaException {
		this.paymentOfClaim.setAdditionalFooter(additionalFooter);
	}
	
	/**
	 * Retrieve additional header
	 * 
	 * @return Additional header string.
	 */
	public String getAdditionalHeader() {
		return this.paymentOfClaim.getAdditionalHeader();
	}
	
	/**
	 * Returns at once when the target equals the current state, so a repeated begin() or finish()
	 * prints nothing. Any other target must directly follow the current state or
	 * BAD_PARAMETER_VALUE is thrown. If a stage throws, currentState stays as it was. IOException
	 * from the buffers is rethrown as PRINT_GENER.
	 */
	private void changeState(State state) throws EKasaException {
		if(currentState.equals(state))
			return;
		try {
			switch(state) {
			case NONE: {
				// NONE is only the starting value and can never be a target.
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
			}
			case BEGIN: {
				if(currentState != State.NONE)
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
				// The returned configuration is discarded; generateHeader fetches it again below.
				ppEKK.getConfiguration(ppEKKUID);
				ChduConnection chdu = ppEKK.getCHDU(ppEKKUID);				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Row numbering restarts at zero for each receipt, and the header rows are counted
				// first.
				this.row = 0;
				row = generateHeader(this.ppEKK.getPrinter(), ppEKK.getConfiguration(ppEKKUID), ppEKK.getId(), baos, this.row);
				// A single transaction id is taken from the CHDU here and reused by every later
				// continuousPrint and by finishParagon for this receipt.
				tpg = chdu.nextTransactionId();
				byte[] data = baos.toByteArray();
				ppEKK.continuousPrint(ppEKKUID, this, data, tpg, false);
				receiptData.write(data);
				break;
			}
			case ITEMS: {
				if(currentState != State.BEGIN)
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);

				// Print paragon number, issue date and additional header
				ChduContext configuration = ppEKK.getConfiguration(ppEKKUID);
				ppEKK.getCHDU(this.ppEKKUID);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Paragon number and issue date are printed only when a paragon number is set; a
				// null number prints as an empty string. The issue date uses dd.MM.yyyy HH:mm:ss
				// with the space replaced by a comma, giving dd.MM.yyyy,HH:mm:ss.
				if(this.paymentOfClaim.hasParagonNumber()) {
					/* Start - Paragon Header Part */
					row = root.for_.EkasaReceipt.Info.printParams(configuration, false, this.ppEKK.getPrinter(), baos, row, true, new String[] { Localization.getString("paragon.paragon_number"), (getParagonNumber() == null ? "" : getParagonNumber()) + "" });
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
					row = root.for_.EkasaReceipt.Info.printParams(configuration, false, this.ppEKK.getPrinter(), baos, row, false, new String[] { Localization.getString("paragon.paragon_date"), sdf.format(this.getIssueDate()).replace(' ', ',') });
					/* End - Paragon Header Part */
				}
				
				// The additional header is printed whether or not a paragon number exists, which
				// is why its setter is refused once ITEMS is reached.
				row = root.for_.EkasaReceipt.Info.printAdditionalHeader(this.ppEKK.getPrinter(), this.ppEKK.getConfiguration(ppEKKUID), baos, row, false, getAdditionalHeader());
				byte[] data = baos.toByteArray();
				ppEKK.continuousPrint(ppEKKUID, this, data, tpg, false);
				receiptData.write(data);
				break;
			}
			case PAYMENT: {
				if(currentState != State.ITEMS)
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);

				ppEKK.getConfiguration(ppEKKUID);
				AbstractPrinter printer = this.ppEKK.getPrinter();
				int chars = printer.getCharPerRow();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
				StringBuilder sb = new StringBuilder();
				// The row fills the printer width exactly: the label is padded to chars minus 13,
				// the amount takes 9 characters with 2 decimals, and " EUR" takes 4. With 42
				// characters per row that is 29 + 9 + 4.
				sb.append(Printer.formatString(Localization.getString("paragon.total"), chars - 9 - 4, true));
				long amount = this.paymentOfClaim.getAmount();
				sb.append(Printer.formatNumber(amount, 2, 9));

				sb.append(" EUR");
				baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				row++;				
				// As everywhere in this class, writeInvalidMark is called with the new row count
				// right after each row increment.
				root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, row, false);
				baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				row++;
				root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, row, false);
				byte[] data = baos.toByteArray();
				ppEKK.continuousPrint(ppEKKUID, this, data, tpg, false);
				receiptData.write(data);
				break;
			}
			case FINISH: {
				if(currentState != State.PAYMENT)
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
				ChduConnection chdu = ppEKK.getCHDU(ppEKKUID);
				AbstractPrinter printer = ppEKK.getPrinter();
				ChduContext configuration = ppEKK.getConfiguration(ppEKKUID);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				// additionalText is always empty for the items printed in this stage.
				String additionalText = "";				
				// Print payments
				if(payments.size() > 0) {					
					for(int index = 0; index < payments.size(); index++) {
						row = payments.get(index).print(printer, configuration, baos, row, additionalText, false, MessageItemInterface.SECTION_TYPE.PAYMENT);
					}												
					
					baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					row++;
					root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, row, false);
				}
				
				// The rounding row uses the same 13-column layout as the total and is printed when
				// rounding is nonzero or when the configuration asks to show a zero amount.
				if(getRounding() != 0L|| Configuration.getShowZeroRoundingAmount()) {
					StringBuilder sb = new StringBuilder();
					sb.setLength(0);
					sb.append(Printer.formatString(Localization.getString("paragon.rounding"), printer.getCharPerRow() - 9 - 4, true));
					sb.append(Printer.formatNumber(getRounding(), 2, 9));
					sb.append(" EUR");
					baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					row++;
					root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, row, false);
				}
				
				// The customer block is optional and printed only when setCustomer stored a
				// non-null customer.
				if(getCustomer() != null) {
					row = getCustomer().print(printer, configuration, baos, row, false);
				}
				
				// Print final text information
				for(int index = 0; index < finalTexts.size(); index++) {
					row = finalTexts.get(index).print(printer, configuration, baos, row, additionalText, false, MessageItemInterface.SECTION_TYPE.FINAL_TEXT);
				}
				
				// Print DKP number and serial number
				StringBuilder sb = new StringBuilder();
				sb.append(Localization.getString("paragon.dkp")); 
				sb.append(Localization.getString(":")); 
				PPEKKIdentity info = configuration.getIdentity();
				sb.append(Printer.formatString(info.idData.getOrganizationUnit().getCashRegisterCode(), 18, true));
				StringBuilder sb1 = new StringBuilder();
				sb1.append(Localization.getString("paragon.sn")); 
				sb1.append(Localization.getString(":")); 
				sb1.append(Printer.formatString(chdu.serialNumber, 12, true));
				row = root.for_.EkasaReceipt.Info.printParams(configuration, false, printer, baos, row, true, new String[] { sb.toString(), sb1.toString() });
								
				// Print creation date and receipt number
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				sb.setLength(0);
				sb.append(Printer.formatString(sdf.format(getCreateDate()), 20, true));
				sb1.setLength(0);
				// Builds label:yyyyMM/NNNNN from the create date and the receipt number. %05d is a
				// minimum width, so receipt 42 prints as 00042 and a number above 99999 prints all
				// of its digits.
				sb1.append(Printer.formatString(Localization.getString("paragon.number"), 3, false));
				sb1.append(":");
				sdf = new SimpleDateFormat("yyyyMM");
				sb1.append(sdf.format(getCreateDate()));
				sb1.append("/"); 
				sb1.append(String.format("%05d", getReceiptNumber()));
				row = root.for_.EkasaReceipt.Info.printParams(configuration, false, printer, baos, row, true, new String[] { sb.toString(), sb1.toString() });				
				row = root.for_.EkasaReceipt.Info.printAdditionalFooter(printer, configuration, baos, row, false, getAdditionalFooter());
				
				byte[] data = baos.toByteArray();
				ppEKK.continuousPrint(ppEKKUID, this, data, tpg, false);
				receiptData.write(data);
				// The final chunk must be appended to receiptData before this call, because
				// finishParagon receives the complete buffer.
				ppEKK.finishParagon(receiptData.toByteArray(), this, tpg);
				break;
			}
			}
			// Reached only after the stage's bytes were sent and buffered.
			currentState = state;			
		} catch(IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
	}

	/**
	 * Accepted only in NONE or BEGIN, because the additional header is printed during the ITEMS
	 * transition.
	 */
	public void setAdditionalHeader(String additionalHeader) throws EKasaException {
		switch(currentState) {
		case NONE:
		case BEGIN: {
			this.paymentOfClaim.setAdditionalHeader(additionalHeader);
			break;
		}
		default: {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		}
	}
	
	public void setLogoFooter(int logoFooter) {
		this.paymentOfClaim.setLogoFooter(logoFooter);
	}

	public Long getParagonNumber() {
		return this.paymentOfClaim.getParagonNumber();
	}

	/**
	 * Accepted only before ITEMS, because the paragon number is printed during the ITEMS
	 * transition.
	 */
	public void setParagonNumber(Long paragonNumber) throws EKasaException {
		switch(currentState) {
		case NONE:
		case BEGIN: {
			this.paymentOfClaim.setParagonNumber(paragonNumber);
			break;
		}
		default: {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		}		
	}

	/**
	 * Allowed until FINISH, because the customer block is printed during the FINISH transition.
	 */
	public void setCustomer(sk.renbelix.ekasask.command.Customer customer) throws EKasaException {
		if(currentState == State.FINISH)
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		this.paymentOfClaim.setCustomer(customer);
	}
	
	public sk.renbelix.ekasask.command.Customer getCustomer() {
		return this.paymentOfClaim.getCustomer();
	}
	
	public Date getIssueDate() {
		return this.paymentOfClaim.getIssueDate();
	}

	/**
	 * Accepted only before ITEMS, because the issue date is printed during the ITEMS transition.
	 */
	public void setIssueDate(Date issueDate) throws EKasaException {
		switch(currentState) {
		case NONE:
		case BEGIN: {
			this.paymentOfClaim.setIssueDate(issueDate);
			break;
		}
		default: {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		}				
	}

	/**
	 * The first item moves BEGIN to ITEMS, which prints the paragon info and additional header
	 * before the item. Calls before begin() or after setTotal throw. The item is printed before it
	 * is stored, so a failed print leaves it unrecorded.
	 */
	public void addItem(MessageItemInterfaceParagon item) throws EKasaException {
		if(currentState == State.BEGIN)
			changeState(State.ITEMS);
		if(currentState != State.ITEMS)
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		try {
			logger.debug("eKasa Paragon [addItem]'");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String additionalText = "";
			row = item.print(ppEKK.getPrinter(), ppEKK.getConfiguration(ppEKKUID), baos, row, additionalText, false, MessageItemInterface.SECTION_TYPE.MAIN);
			byte[] data = baos.toByteArray();
			ppEKK.continuousPrint(ppEKKUID, this, data, tpg, false);
			receiptData.write(data);
			items.add(item);
			this.paymentOfClaim.addItem(item);
		} catch(IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
	}

	/**
	 * Sets the amount before the transition, because the PAYMENT stage prints it. Since PAYMENT
	 * then rejects this call, the total can be set only once.
	 */
	public void setTotal(long amount) throws EKasaException {
		if(currentState != State.ITEMS)
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		this.paymentOfClaim.setAmount(amount);
		changeState(State.PAYMENT);
	}

	/**
	 * Accepted only in PAYMENT; the value is printed later by the FINISH stage.
	 */
	public void setRounding(long rounding) throws EKasaException {
		if(currentState != State.PAYMENT)
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		this.paymentOfClaim.setRounding(rounding);
	}
	
	public long getRounding() {
		return this.paymentOfClaim.getRounding();
	}

	/**
	 * Only ItemPrint and ItemBarcode payments are accepted. Each one is printed right away in the
	 * MAIN section and also stored for the second printing at FINISH.
	 */
	public void addPayment(MessageItemInterfaceParagon item) throws EKasaException {
		if(currentState != State.PAYMENT)
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		if(!(item instanceof ItemPrint) && !(item instanceof ItemBarcode))
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
		try {
			logger.debug("eKasa Paragon [addPayment]'");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String additionalText = "";
			row = item.print(ppEKK.getPrinter(), ppEKK.getConfiguration(ppEKKUID), baos, row, additionalText, false, MessageItemInterface.SECTION_TYPE.MAIN);
			byte[] data = baos.toByteArray();
			ppEKK.continuousPrint(ppEKKUID, this, data, tpg, false);
			receiptData.write(data);
			payments.add(item);
			this.paymentOfClaim.addPayment(item);
		} catch(IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}		
	}

	@Override
	public Date getCreateDate() {
		return this.paymentOfClaim.getCreateDate();
	}

	@Override
	public void setCreateDate(Date createDate) {
		this.paymentOfClaim.setCreateDate(createDate);
	}

	/**
	 * No state check: the item is only stored, and this class prints final texts once, during the
	 * FINISH transition, so a final text added after finish is not printed here.
	 */
	public void addFinalText(MessageItemInterfaceParagon item) throws EKasaException {
		if(!(item instanceof ItemPrint) && !(item instanceof ItemBarcode))
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
		this.paymentOfClaim.addFinalText(item);
		finalTexts.add(item);
	}

	public void finish() throws EKasaException {
		changeState(State.FINISH);
	}

	public void begin() throws EKasaException {
		changeState(State.BEGIN);
	}

	/**
	 * Requires identity data in the configuration and throws NO_IDENTITY_DATA without it. An NV
	 * logo is printed only when the header logo index is above zero. Returns the row count
	 * advanced past the header.
	 */
	private int generateHeader(AbstractPrinter printer, ChduContext configuration, long posID, ByteArrayOutputStream baos, int row) throws EKasaException {
		logger.debug("eKasa Paragon [gener header data]'");
		try {
			PPEKKIdentity info = configuration.getIdentity();
			IdentityData identityData = info.idData;
			if(identityData == null) {
	            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
	        }

			if(getLogoHeader() > 0)
				baos.write(printer.printNvImage(getLogoHeader()));
			
			root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, row, false);			
			row = root.for_.EkasaReceipt.Info.printHeader(printer, configuration, posID, baos, row, false);
		} catch(IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
		return row;
	}

	@SuppressWarnings("unused")
	private int printTpg(String tpg, AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos) throws EKasaException {
		// Passes the row field, not a parameter, as the starting row.
		return this.paymentOfClaim.printFinalFooter(tpg, printer, configuration, baos, row);
	}

	@Override
	public final int printFiscalFooter(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, String sign, String token, String okp, String data) throws EKasaException {
		return this.paymentOfClaim.printFiscalFooter(printer, configuration, baos, row, sign, token, okp, data);
	}

	@Override
	public final int printBody(String token, AbstractPrinter printer, ChduContext configuration, long posID, ByteArrayOutputStream baos, int row) throws EKasaException {
		return this.paymentOfClaim.printBody(token, printer, configuration, posID, baos, row);
	}
	
	@Override
	public final int printFinalFooter(String tpg, AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row) throws EKasaException {
		return this.paymentOfClaim.printFinalFooter(tpg, printer, configuration, baos, row);
	}

	@Override
	public final boolean isAutoCutter() {
		// Reads the wrapped command's autoCutter field directly instead of calling a method.
		return this.paymentOfClaim.autoCutter;
	}

	@Override
	public UUID getUUID() {
		return this.paymentOfClaim.getUUID();
	}

	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		this.paymentOfClaim.configure(configuration);
	}

	@Override
	public final Signer toMessage(ChduContext configuration) {
		return this.paymentOfClaim.toMessage(configuration);
	}

	@Override
	public String getType() {
		return this.paymentOfClaim.getType();
	}
	
	@Override
	public long getReceiptNumber() {
		return this.paymentOfClaim.getReceiptNumber();
	}

	@Override
	public void setReceiptNumber(long receiptNumber) {
		this.paymentOfClaim.setReceiptNumber(receiptNumber);
	}

	@Override
	public void setPPEKKUID(UUID sid) {
		// Stores the id used for every configuration, CHDU and continuousPrint call. It has no
		// state check.
		this.ppEKKUID = sid;
	}
}
