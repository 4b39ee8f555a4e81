/*
 * Holds one receipt as it is assembled (items, payments, trailing items, totals, rounding,
 * customer and raw bytes) and turns it into an AbstractCommand for output. A Builder sets starting
 * values and fresh lists. After that, the add, append and set methods grow the lists, totals,
 * rounding and byte buffer in place. getPPEKKFormat picks a private converter by sale type. Each
 * converter copies logo and cutter settings, formats every item and payment into rows, and for
 * both receipt kinds adds a VAT recap built from the FmFiscalMemory turnovers. Amounts reach the
 * commands as whole cents through getValueInCents.
 */
package sk.renbelix.ekasask.fm.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.CashIn;
import sk.renbelix.ekasask.command.CashOut;
import sk.renbelix.ekasask.command.InternalDocument;
import sk.renbelix.ekasask.command.InvalidReceipt;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.MessageItemInterfaceParagon;
import sk.renbelix.ekasask.command.PaymentOfClaim;
import sk.renbelix.ekasask.command.Receipt;
import sk.renbelix.ekasask.command.VatAmount;
import sk.renbelix.ekasask.enumeration.CUSTOMER_TYPE;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.fm.FmFiscalMemory;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.enums.ParagonType;
import sk.renbelix.ekasask.fm.enums.SFSError;
import sk.renbelix.ekasask.sfs.EKasaResponseException;

/**
 * Being Serializable means every field type, including Customer, ItemModel and PaymentModel, must
 * also be serializable for an instance to be written out.
 */
public class ParagonModel implements Serializable {

	//Fields
	private static final long serialVersionUID = 1L;
	private int row;
	private int commType;
	private int paragonType;
	private int recapType;
	private int graphicHeader;
	private int graphicFooter;
	private ParagonType saleType;
	/**
	 * Running total that starts at zero from the Builder and grows through appendReceiptTotal; the
	 * invoice amount is this value minus round.
	 */
	private BigDecimal receiptTotal;
	/**
	 * Accumulated rounding in currency units; setRound adds to it, and receipts, invalid receipts
	 * and invoices send it as cents.
	 */
	private BigDecimal round;
	private String invoiceNumber;
	private String transactionID;
	private String email;
	private Customer customer;
	private BigInteger issuedParagonNumber;
	private String issuedParagonDate;
	private boolean correction;
	/**
	 * Grown by appendBinaryData; the Builder starts it as an empty array, so appending works
	 * without a prior set.
	 */
	private byte[] binaryData;
	private ArrayList<ItemModel> items;
	private ArrayList<PaymentModel> payments;
	/**
	 * Trailing items printed after the payments as final text; filled from the Builder's
	 * finalItems list.
	 */
	private ArrayList<ItemModel> additionalItems;

	
	/**
	 * Constructor for paragon model
	 * @param builder Paragon model builder
	 */
	public ParagonModel(Builder builder) {
		// Lists are taken by reference, not copied, so later add calls on this model also change
		// the lists held by the Builder and by whoever passed them in.
		this.row = builder.row;
		this.saleType = builder.saleType;
		this.commType = builder.commType;
		this.paragonType = builder.paragonType;
		this.recapType = builder.recapType;
		this.graphicHeader = builder.graphicHeader;
		this.graphicFooter = builder.graphicFooter;
		this.items = builder.items;
		this.payments = builder.payments;
		this.additionalItems = builder.finalItems;
		this.receiptTotal = builder.receiptTotal;
		this.invoiceNumber = builder.invoiceNumber;
		this.customer = builder.customer;
		this.issuedParagonNumber= builder.issuedParagonNumber;
		this.issuedParagonDate = builder.issuedParagonDate;
		this.transactionID = builder.transactionID;
		this.email = builder.email;
		this.correction = builder.correction;
		this.binaryData = builder.binaryData;
		this.round = builder.round;
	}

	//Public methods
	public int getRow() {
		return row;
	}

	public ParagonType getSaleType() {
		return saleType;
	}

	public int getCommType() {
		return commType;
	}

	public int getParagonType() {
		return paragonType;
	}

	public int getRecapType() {
		return recapType;
	}

	public int getGraphicHeader() {
		return graphicHeader;
	}

	public int getGraphicFooter() {
		return graphicFooter;
	}

	public BigDecimal getReceiptTotal() {
		return receiptTotal;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public String getEmail() {
		return email;
	}

	public Customer getCustomer() {
		return customer;
	}

	public BigInteger getIssuedParagonNumber() {
		return issuedParagonNumber;
	}

	public String getIssuedParagonDate() {
		return issuedParagonDate;
	}

	public BigDecimal getRound() {
		return round;
	}
	public boolean isCorrection() {
		return correction;
	}

	/**
	 * Chooses the converter by saleType; a null saleType makes the enum switch throw
	 * NullPointerException.
	 */
	public AbstractCommand getPPEKKFormat(FmFiscalMemory fm, Date createdDate, PPEKK ppekk, Logger logger) throws EKasaException {		
		switch(saleType) {
		case maloobchod:
		case velkoobchod:
			return getPPEKKReceipt(fm, createdDate, ppekk, logger);
		case neplatny:
			return getPPEKKInvalidReceipt(fm, createdDate, ppekk, logger);
		case interny3:
			return getPPEKKInternalDocument(fm, createdDate, false, ppekk);
		case interny6:
		case interny2:
			return getPPEKKInternalDocument(fm, createdDate, true, ppekk);
		case faktura:
			return getPPEKKPaymentOfClain(fm, createdDate, ppekk);
		case vkladVyber:
			// BigDecimal.compareTo returns only -1, 0 or 1, so a negative total gives a cash-out
			// and zero or positive a cash-in; the sign comes from the fiscal memory's total, not
			// from this model's receiptTotal.
			switch(fm.getReceiptTotal().compareTo(BigDecimal.ZERO)) {
			case -1:
				return getPPEKKCashOut(fm, createdDate, ppekk);
			default:
				return getPPEKKCashIn(fm, createdDate, ppekk);
			}
		// Any other sale type yields null, so callers must handle a missing command.
		default: return null;
		}
	}

	
	public void setTransactionID(String transactionID) throws FmStoreToDbException {
		this.transactionID = transactionID;
	}

	public void setEmail(String email) throws FmStoreToDbException {
		this.email = email;
	}
	
	public void setInvoiceNumber(String invoiceNumber) throws FmStoreToDbException {
		this.invoiceNumber = invoiceNumber;
	}
	
	public void setCorrection(boolean correction) throws FmStoreToDbException {
		this.correction = correction;
	}
	
	public void setCustomer(Customer customer) throws FmStoreToDbException {
		this.customer = customer;
	}

	/**
	 * An existing Customer is changed in place rather than replaced, so any other holder of that
	 * same object sees the new type and id.
	 */
	public void setCustomer(CUSTOMER_TYPE type, String customerId) throws FmStoreToDbException {
		if(this.customer == null) { this.customer = new Customer(type, customerId);  }
		else {
			customer.setCustomerType(type);
			customer.setCustomerId(customerId);
		}
	}
	
	public void setGraphicHeader(int graphicHeader) throws FmStoreToDbException {
		this.graphicHeader = graphicHeader;
	}

	public void setGraphicFooter(int graphicFooter) throws FmStoreToDbException {
		this.graphicFooter = graphicFooter;
	}

	public void setIssuedParagonNumber(BigInteger issuedParagonNumber) throws FmStoreToDbException {
		this.issuedParagonNumber = issuedParagonNumber;
	}

	public void setIssuedParagonDate(String issuedParagonDate) throws FmStoreToDbException {
		this.issuedParagonDate = issuedParagonDate;
	}

	/**
	 * Adds the given value to the current rounding
	 */
	public void setRound(BigDecimal round) throws FmStoreToDbException {
		// round must be non-null; the Builder starts it at zero. Example: adding 0.02 and then
		// -0.01 leaves 0.01.
		this.round = this.round.add(round);
	}

	public void appendReceiptTotal(BigDecimal value) throws FmStoreToDbException {
		// Adds rather than replaces; a null value throws NullPointerException.
		this.receiptTotal = receiptTotal.add(value);
	}

	public void appendBinaryData(byte[] binaryData) throws FmStoreToDbException {
		// Builds a new array holding the current bytes followed by the given ones, for example 3
		// existing plus 2 new gives 5; a null argument throws NullPointerException.
		int l1 = this.binaryData.length;
		int l2 = binaryData.length;
		byte[] b = new byte[l1 + l2];
		System.arraycopy(this.binaryData, 0, b, 0, l1);
		System.arraycopy(binaryData, 0, b, l1, l2);
		this.binaryData = b;
	}

	public byte[] getBinaryData() {
		return binaryData;
	}


	//Private Methods
	private PaymentOfClaim getPPEKKPaymentOfClain(FmFiscalMemory fm, Date createdDate, PPEKK ppekk) throws EKasaException {
		PaymentOfClaim invoice = PaymentOfClaim.getInstance();
		invoice.setCreateDate(createdDate);
		if(issuedParagonDate != null) { 
			try {
				// The pattern is day, month, year, hour (kk, 1 to 24), minute and second, as in
				// 05032020143000. A string that fails to parse leaves the issue date unset,
				// because the exception is discarded.
				invoice.setIssueDate(new SimpleDateFormat("ddMMyyyykkmmss").parse(issuedParagonDate));
			} catch (Exception e) { }
		} else { invoice.setIssueDate(createdDate); }
		if(customer != null) invoice.setCustomer(customer.getCustomer());
		// The number goes through its decimal string into a long, so a value outside the long
		// range throws NumberFormatException.
		if(issuedParagonNumber != null) invoice.setParagonNumber(Long.parseLong(issuedParagonNumber.toString()));
		if(invoiceNumber != null) invoice.setInvoiceNumber(invoiceNumber);
		if(email != null) invoice.setEmail(email);
		invoice.setLogoHeader(this.graphicHeader);
		invoice.setLogoFooter(this.graphicFooter);
		invoice.setAutoCutter(fm.getAutoCut());
		invoice.setAdditionalHeader(fm.getAdditionalHeader()); //Additional header
		invoice.setAdditionalFooter(fm.getAdditionalFooter()); //Additional footer
		invoice.setFinalFooter(fm.getSuperFooter()); //Super footer
		//Items (sale, void, return and deducted deposit items are skipped)
		for(ItemModel item: items) {
			switch(item.getItemType()) {
			case itemSale:
			case itemVoid:
			case itemReturn:
			case odpocitanaZaloha: break;
			default:
				// Each item gets the email flag and the fiscal memory's line width, and may return
				// several rows.
				for(MessageItemInterfaceParagon row: item.getPPEKKFormat((email != null), fm.getCharCount(), ppekk)) invoice.addItem(row);
			}
		}
		//Payment part
		for(PaymentModel payment: payments) {
			for(ItemPrint row: payment.getPPEKKFormat((email != null))) invoice.addPayment(row);
		}
		//Final items 
		if(this.additionalItems.size() > 0) {
			invoice.addFinalText(ItemPrint.getInstance(Formatter.get().repeat('=', fm.getCharCount())));	 //Print line of '='
			for(ItemModel item: this.additionalItems) {
			    for(MessageItemInterfaceParagon row: item.getPPEKKFormat((email != null), fm.getCharCount(), ppekk)) invoice.addFinalText(row);
			}
		} 
		//Save amount
		invoice.setAmount(this.getValueInCents(receiptTotal.subtract(round).toString()));
		invoice.setRounding(this.getValueInCents(round.toString()));
		return invoice;
	}

	private CashIn getPPEKKCashIn(FmFiscalMemory fm, Date createdDate, PPEKK ppekk) throws EKasaException {
		CashIn cash = CashIn.getInstance();
		cash.setCreateDate(createdDate);
		cash.setIssueDate(createdDate);
		cash.setLogoHeader(this.graphicHeader);
		cash.setLogoFooter(this.graphicFooter);
		cash.setAutoCutter(fm.getAutoCut());
		cash.setAdditionalHeader(fm.getAdditionalHeader()); //Additional header
		cash.setFinalFooter(fm.getSuperFooter()); //Super footer
		cash.setAdditionalFooter(fm.getAdditionalFooter()); //Print additional footer  		
		//Items
		for(ItemModel item: items) {
			// Every item is printed here, with no filtering by item type and no check that a sale
			// item exists.
			for(MessageItemInterfaceParagon row: item.getPPEKKFormat((email != null), fm.getCharCount(), ppekk)) cash.addItem(row);
		}
		//Save Amount
		cash.setAmount(this.getValueInCents(fm.getReceiptTotal().toString()));
		return cash;
	}

	private CashOut getPPEKKCashOut(FmFiscalMemory fm, Date createdDate, PPEKK ppekk) throws EKasaException {
		CashOut cash = CashOut.getInstance();
		cash.setCreateDate(createdDate);
		cash.setIssueDate(createdDate);
		cash.setLogoHeader(this.graphicHeader);
		cash.setLogoFooter(this.graphicFooter);
		cash.setAutoCutter(fm.getAutoCut());
		cash.setAdditionalHeader(fm.getAdditionalHeader()); //Additional header
		cash.setAdditionalFooter(fm.getAdditionalFooter()); //Print additional footer
		cash.setFinalFooter(fm.getSuperFooter()); //Super footer
		//Items
		for(ItemModel item: items) {
			for(MessageItemInterfaceParagon row: item.getPPEKKFormat((email != null), fm.getCharCount(), ppekk)) cash.addItem(row);
		}
		//Save Amount
		cash.setAmount(this.getValueInCents(fm.getReceiptTotal().toString()));
		return cash;
	}

	private InternalDocument getPPEKKInternalDocument(FmFiscalMemory fm, Date createdDate, boolean cutter, PPEKK ppekk) throws EKasaException {
		// No dates, header texts or amounts are set; only the logos, the cutter flag chosen by the
		// caller and the item rows go in.
		InternalDocument document = InternalDocument.getInstance();
		document.setLogoHeader(this.graphicHeader);
		document.setLogoFooter(this.graphicFooter);
		document.setAutoCutter(cutter);
		//items
		for(ItemModel item: items) {
			for(MessageItemInterfaceParagon row: item.getPPEKKFormat((email != null), fm.getCharCount(), ppekk)) document.addItem(row);
		}
		return document;
	}

	/**
	 * Maps a turnover key letter A to H, or X, to the level of the same name. Any other character
	 * falls back to level A, and a null key throws NullPointerException on charValue.
	 */
	private VAT_LEVEL provideVATLevel(Character ch) {
		switch(ch.charValue()) {
		case 'A': return VAT_LEVEL.A;
		case 'B': return VAT_LEVEL.B;
		case 'C': return VAT_LEVEL.C;
		case 'D': return VAT_LEVEL.D;
		case 'E': return VAT_LEVEL.E;
		case 'F': return VAT_LEVEL.F;
		case 'G': return VAT_LEVEL.G;
		case 'H': return VAT_LEVEL.H;
		case 'X': return VAT_LEVEL.X;
		default: return VAT_LEVEL.A;
		}
	}
	
	private InvalidReceipt getPPEKKInvalidReceipt(FmFiscalMemory fm, Date createdDate, PPEKK ppekk, Logger logger) throws EKasaException {
		// The receipt number is fixed at 1 and the issue date equals the creation date;
		// issuedParagonNumber, issuedParagonDate, customer and email-address setters are not
		// applied here.
		InvalidReceipt paragon = InvalidReceipt.getInstance(true);
		paragon.setCreateDate(createdDate);
		paragon.setIssueDate(createdDate);
		paragon.setReceiptNumber(1L);
		paragon.setLogoHeader(this.graphicHeader);
		paragon.setLogoFooter(this.graphicFooter);
		paragon.setAutoCutter(fm.getAutoCut());
		paragon.setAdditionalHeader(fm.getAdditionalHeader()); //Additional header
		paragon.setAdditionalFooter(fm.getAdditionalFooter()); //Additional footer
		
		//Vat Recap 
		logger.info("=== Create vat recap ... ===");
		
		// Turnovers without a VAT type are skipped. A FREE turnover reports its total as the base
		// with zero VAT, and every other type reports base and VAT; for example, base 10.00 and
		// VAT 2.00 become 1000 and 200 cents.
		for(Map.Entry<Character, Turnover> turnover: fm.getVats().entrySet()) {
			if(turnover.getValue().getVatType() == null) continue; //When VAT did not set .. 
			switch(turnover.getValue().getVatType()) {
			case FREE: 
				logger.info("addVatAmount|" + provideVATLevel(turnover.getKey()) + "|" + getValueInCents(turnover.getValue().getLocalTotal().toString()) + "|0");
				paragon.addVatAmount(VatAmount.getInstance(provideVATLevel(turnover.getKey()), getValueInCents(turnover.getValue().getLocalTotal().toString()), 0L)); break;
			default: 
				logger.info("addVatAmount|" + provideVATLevel(turnover.getKey()) + "|" + getValueInCents(turnover.getValue().getLocalBase().toString()) + "|" + getValueInCents(turnover.getValue().getLocalVat().toString()));
				paragon.addVatAmount(VatAmount.getInstance(provideVATLevel(turnover.getKey()), getValueInCents(turnover.getValue().getLocalBase().toString()), getValueInCents(turnover.getValue().getLocalVat().toString()))); break;
			}
		}
		
		logger.info("=== Vat recap finished ! ===");
		paragon.setRounding(this.getValueInCents(round.toString())); //Rounding
		boolean hasItems = false;
		//Items
		for(ItemModel item: items) {
			// Only these six item types count as sale items. The switch has no default, so items
			// of other types are still printed but leave hasItems false.
			switch(item.getItemType()) {
			case itemSale:
			case itemVoid:
			case itemReturn:
			case itemNegative:
			case itemDiscount:
			case itemDiscount2:
				hasItems = true; break;	
			}
			for(MessageItemInterfaceParagon row: item.getPPEKKFormat((email != null), fm.getCharCount(), ppekk)) paragon.addItem(row);
		} 
		//At least one sale item is mandatory
		if(hasItems == false) throw new EKasaResponseException(SFSError.SFS_ERROR_VALID_INVALID_RECEIPT_ITEMS_MANDATORY.getSFSCode(), "");
		//Payment part
		for(PaymentModel payment: payments) {
			for(ItemPrint row: payment.getPPEKKFormat((email != null))) paragon.addPayment(row);
		}
		// Trailing items follow the payments, here without the '=' separator line that the invoice
		// prints.
		if(additionalItems.size() > 0) {
			for(ItemModel item: additionalItems) {
			    for(MessageItemInterfaceParagon row: item.getPPEKKFormat((email != null), fm.getCharCount(), ppekk)) paragon.addFinalText(row);
			}
		}		
		return paragon;
	}
	
	private Receipt getPPEKKReceipt(FmFiscalMemory fm, Date createdDate, PPEKK ppekk, Logger logger) throws EKasaException {
		Receipt paragon;
		// Retail gets getInstance(true) and wholesale getInstance(false); getPPEKKFormat routes
		// only these two sale types here.
		if(this.saleType == ParagonType.maloobchod) paragon = Receipt.getInstance(true);
		else { paragon = Receipt.getInstance(false); }
		paragon.setCreateDate(createdDate);
		if(issuedParagonDate != null) { 
			try {
				paragon.setIssueDate(new SimpleDateFormat("ddMMyyyykkmmss").parse(issuedParagonDate));
			} catch (Exception e) { /* SILENCE */ }
		} else { paragon.setIssueDate(createdDate); }
		if(customer != null) paragon.setCustomer(customer.getCustomer());
		if(issuedParagonNumber != null) paragon.setParagonNumber(Long.parseLong(issuedParagonNumber.toString()));	
		if(email != null) paragon.setEmail(email);
		paragon.setLogoHeader(this.graphicHeader);
		paragon.setLogoFooter(this.graphicFooter);
		paragon.setAutoCutter(fm.getAutoCut());
		paragon.setAdditionalHeader(fm.getAdditionalHeader()); //Additional header
		paragon.setAdditionalFooter(fm.getAdditionalFooter()); //Additional footer
		paragon.setFinalFooter(fm.getSuperFooter()); //Super footer
		//Vat Recap 
		logger.info("=== Create vat recap ... ===");
		
		for(Map.Entry<Character, Turnover> turnover: fm.getVats().entrySet()) {
			// Logs every turnover, including those skipped below for lacking a VAT type.
			logger.info("Cely objekt: " + turnover.getKey() + "|" + turnover.getValue().toString());
			if(turnover.getValue().getVatType() == null) continue; //When VAT did not set ..
			switch(turnover.getValue().getVatType()) {
			case FREE:
				logger.info("addVatAmount|" + provideVATLevel(turnover.getKey()) + "|" + getValueInCents(turnover.getValue().getLocalTotal().toString()) + "|0");
				paragon.addVatAmount(VatAmount.getInstance(provideVATLevel(turnover.getKey()), getValueInCents(turnover.getValue().getLocalTotal().toString()), 0L)); break;
			default: 
				logger.info("addVatAmount|" + provideVATLevel(turnover.getKey()) + "|" + getValueInCents(turnover.getValue().getLocalBase().toString()) + "|" + getValueInCents(turnover.getValue().getLocalVat().toString()));
				paragon.addVatAmount(VatAmount.getInstance(provideVATLevel(turnover.getKey()), getValueInCents(turnover.getValue().getLocalBase().toString()), getValueInCents(turnover.getValue().getLocalVat().toString()))); break;
			}
		}
		
		logger.info("=== Vat recap finished ! ===");
		// Rounding is set before the items, so it is recorded even if the item check below throws.
		paragon.setRounding(this.getValueInCents(round.toString())); //Rounding
		boolean hasItems = false;
		//Items
		for(ItemModel item: items) {
			switch(item.getItemType()) {
			case itemSale:
			case itemVoid:
			case itemReturn:
			case itemNegative:
			case itemDiscount:
			case itemDiscount2:
				hasItems = true; break;	
			}				
			for(MessageItemInterfaceParagon row: item.getPPEKKFormat((email != null), fm.getCharCount(), ppekk)) paragon.addItem(row);
		}
		//At least one sale item is mandatory
		if(hasItems == false) throw new EKasaResponseException(SFSError.SFS_ERROR_VALID_INVALID_RECEIPT_ITEMS_MANDATORY.getSFSCode(), "");
		//Payment part
		for(PaymentModel payment: payments) {
			for(ItemPrint row: payment.getPPEKKFormat((email != null))) paragon.addPayment(row);
		}
		if(additionalItems.size() > 0) {
			for(ItemModel item: additionalItems) {
			    for(MessageItemInterfaceParagon row: item.getPPEKKFormat((email != null), fm.getCharCount(), ppekk)) paragon.addFinalText(row);
			}
		}				
		return paragon;
	}

	/**
	 * Sums turnovers by VAT type into an array ordered as basedBase, basedVat, reducedBase,
	 * reducedVat, free. Entries with no type, and types other than these three, add nothing.
	 */
	private BigDecimal[] getVAT_VALUES(FmFiscalMemory fm) {
		BigDecimal basedBase  = BigDecimal.ZERO;
		BigDecimal basedVat   = BigDecimal.ZERO;
		BigDecimal reducedBase  = BigDecimal.ZERO;
		BigDecimal reducedVat   = BigDecimal.ZERO;
		BigDecimal free = BigDecimal.ZERO;
		for(Map.Entry<Character, Turnover> turnover: fm.getVats().entrySet()) {
			if(turnover.getValue().getVatType() == null) continue; //When VAT did not set .. 
			switch(turnover.getValue().getVatType()) {
			case FREE: free = free.add(turnover.getValue().getLocalTotal()); break;	
			case BASED:  
				basedBase = basedBase.add(turnover.getValue().getLocalBase()); 
				basedVat = basedVat.add(turnover.getValue().getLocalVat());
				break;	
			case REDUCED:
				reducedBase = reducedBase.add(turnover.getValue().getLocalBase());
				reducedVat = reducedVat.add(turnover.getValue().getLocalVat());
				break;
			}
		}

		return new BigDecimal[] { basedBase, basedVat, reducedBase, reducedVat, free };
	}

	/**
	 * Converts a decimal string into cents by stripping the sign and the point, not by arithmetic.
	 * Examples: "12" gives 1200, "12.5" gives 1250, "12.05" gives 1205, "0.05" gives 5 and "-0.5"
	 * gives -50. A minus sign anywhere in the string makes the result negative.
	 */
	private long getValueInCents(String value) {
		boolean negative = false;
		if(value.contains("-")) { negative = true; value = value.replace("-", ""); }
		String[] parcials = value.split("\\.");
		switch(parcials.length) {
		case 1: return Long.parseLong(negative ? "-" + parcials[0] : parcials[0]) * 100;
		case 2: 
			// A zero whole part is dropped, so only the fraction digits are parsed; a single
			// fraction digit counts as tens of cents.
			if(Long.parseLong(parcials[0]) == 0) {
				if(parcials[1].length() == 1) return Long.parseLong(negative ? "-" + parcials[1] : parcials[1]) * 10;
				else return Long.parseLong(negative ? "-" + parcials[1] : parcials[1]);
			} else {
				if(parcials[1].length() == 1) return Long.parseLong(negative ? "-" + value.replace(".", "") : value.replace(".", "")) * 10;
				else return Long.parseLong(negative ? "-" + value.replace(".", "") : value.replace(".", ""));	
			}
		// Reached only when the string has more than one point; all points are removed and the
		// digits are parsed as they stand.
		default: return Long.parseLong(negative ? "-" + value.replace(".", "") : value.replace(".", ""));
		}
	}

	/**
	 * Appends to the list shared with the Builder; order matters, because getLastValidItem and
	 * getLastValidPopis0Item read from the end.
	 */
	public void addItem(ItemModel item) throws FmStoreToDbException {
		//Store for processing
		this.items.add(item);
	}

	public ArrayList<ItemModel> getItems() {
		return this.items;
	}

	public void addPayment(PaymentModel payment) throws FmStoreToDbException {
		//Store for processing
		this.payments.add(payment);
	}

	public ArrayList<PaymentModel> getPayments() {
		return this.payments;
	}

	/**
	 * These items are printed after the payments as trailing text, not as sale rows.
	 */
	public void addFinalItem(ItemModel item) throws FmStoreToDbException {
		//Store for Printing
		this.additionalItems.add(item);
	}

	public ArrayList<ItemModel> getFinalItems() {
		return this.additionalItems;
	}

	/**
	 * Scans from the end for the last sale, void, return or negative item, and the check at the
	 * top of the loop stops it once one is found. Returns null when there is none, including for
	 * an empty list.
	 */
	public ItemModel getLastValidItem() {
		int validIndex = -1;
		for(int i = items.size() - 1; i >= 0; i--) {
			if(validIndex != -1) break;
			switch(items.get(i).getItemType()) {
			case itemSale:
			case itemVoid:
			case itemReturn:
			case itemNegative: validIndex = i; break;	
			}
		}
		if(validIndex != -1) 
			return items.get(validIndex);
		else 
			return null;
	}

	public ItemModel getLastValidPopis0Item() {
		// Looks only at the very last item and returns it if it is a sale, void or return,
		// otherwise null. The list must not be empty, or get(-1) throws IndexOutOfBoundsException.
		ItemModel item = items.get(items.size() - 1);
		switch(item.getItemType()) {
		case itemSale:
		case itemVoid:
		case itemReturn: return item;	
		default: return null;
		}
	}

	/**
	 * Starts with the retail sale type, zero total and rounding, an empty byte array and fresh
	 * empty lists. build hands these same objects to the model, so two models built from one
	 * Builder share their lists.
	 */
	public static class Builder {
		int row = 0;
		int commType = 0;
		int paragonType = 0;
		int recapType = 0;
		int graphicHeader = 0;
		int graphicFooter = 0;
		ParagonType saleType = ParagonType.maloobchod;
		BigDecimal receiptTotal = BigDecimal.ZERO;
		BigDecimal round = BigDecimal.ZERO;
		String invoiceNumber = null;
		String transactionID = null;
		String email = null;
		Customer customer;
		BigInteger issuedParagonNumber = null;
		String issuedParagonDate = null;
		boolean correction = false;
		byte[] binaryData = new byte[0];
		ArrayList<ItemModel> items = new ArrayList<>();
		ArrayList<PaymentModel> payments = new ArrayList<>();
		ArrayList<ItemModel> finalItems = new ArrayList<>();

		public Builder setBinaryData(byte[] binaryData) {
			this.binaryData = binaryData;
			return this;
		}

		public Builder setCorrection(boolean correction) {
			this.correction = correction;
			return this;
		}

		public Builder setEmail(String email) {
			this.email = email;
			return this;
		}

		public Builder setTransactionID(String transactionID) {
			this.transactionID = transactionID;
			return this;
		}

		public Builder setIssuedParagonNumber(BigInteger issuedParagonNumber) {
			this.issuedParagonNumber = issuedParagonNumber;
			return this;
		}

		public Builder setIssuedParagonDate(String issuedParagonDate) {
			this.issuedParagonDate = issuedParagonDate;
			return this;
		}

		public Builder setCustomer(Customer customer) {
			this.customer = customer;
			return this;
		}

		public Builder setRow(int row) {
			this.row = row;
			return this;
		}

		public Builder setInvoiceNumber(String invoiceNumber) {
			this.invoiceNumber = invoiceNumber;
			return this;
		}

		public Builder setSaleType(ParagonType saleType) {
			this.saleType = saleType;
			return this;
		}

		public Builder setCommType(int commType) {
			this.commType = commType;
			return this;
		}

		public Builder setParagonType(int paragonType) {
			this.paragonType = paragonType;
			return this;
		}

		public Builder setRecapType(int recapType) {
			this.recapType = recapType;
			return this;
		}

		public Builder setGraphicHeader(int graphicHeader) {
			this.graphicHeader = graphicHeader;
			return this;
		}

		public Builder setGraphicFooter(int graphicFooter) {
			this.graphicFooter = graphicFooter;
			return this;
		}

		public Builder setItems(ArrayList<ItemModel> items) {
			this.items = items;
			return this;
		}

		public Builder setPayments(ArrayList<PaymentModel> payments) {
			this.payments = payments;
			return this;
		}

		public Builder setFinalItems(ArrayList<ItemModel> items) {
			this.finalItems = items;
			return this;
		}

		public ParagonModel build() {
			return new ParagonModel(this);
		}

	}
}
