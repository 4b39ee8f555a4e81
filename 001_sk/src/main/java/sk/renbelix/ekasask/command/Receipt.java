package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import root.do_.Signer;
import root.for_.EkasaReceipt;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.CUSTOMER_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.SELLER_TYPE;
import sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

/**
 * Receipt (paragon) command. Holds the sale items, payments and final texts,
 * prints them, validates the receipt and converts it to and from a document.
 */
public class Receipt extends AbstractCommand
		implements EKasaServerMessageInterface, ElectronicReceiptInterface, ReceiptNumberInterface {

	/** The type of the message. */
	public static String TYPE = "PD";

	/** The Constant FLAG. */
	private static final boolean FLAG = false;

	/** The items. */
	private List<MessageItemInterfaceParagon> items = new ArrayList<>();

	/** The payments. */
	private List<MessageItemInterfaceParagon> payments = new ArrayList<>();

	/** The final texts. */
	private List<MessageItemInterfaceParagon> finalTexts = new ArrayList<>();

	/** The logo header. */
	private int logoHeader = 0;

	/** The logo footer. */
	private int logoFooter = 0;

	/**
	 * Whether the receipt is cut automatically.
	 */
	public boolean autoCutter = true;

	/**
	 * The issue date, printed together with the paragon number.
	 */
	private Date issueDate;

	/**
	 * The date and time the receipt was created.
	 */
	private Date createDate;

	/**
	 * The receipt number.
	 */
	private long receiptNumber;

	/**
	 * Additional text printed before the items.
	 */
	private String additionalHeader;

	/**
	 * Additional text printed at the end of the receipt before the final footer.
	 */
	private String additionalFooter;

	/** The final footer. */
	private String finalFooter;

	/** The customer. */
	private Customer customer;

	/** The paragon number. */
	private Long paragonNumber;

	/** The rounding. */
	private long rounding;

	/**
	 * Total amount for the basic VAT rate.
	 */
	private long basicVatAmount = 0L;

	/**
	 * Total amount for the reduced VAT rate.
	 */
	private long reducedVatAmount = 0L;

	/**
	 * Total amount exempt from VAT.
	 */
	private long taxFreeAmount = 0;

	/**
	 * Tax base for the basic VAT rate.
	 */
	private long taxBaseBasic = 0;

	/**
	 * Tax base for the reduced VAT rate.
	 */
	private long taxBaseReduced = 0;

	/**
	 * Customers emails for electronic paragon. Optional.
	 */
	private String email = null;

	/**
	 * VAT recapitulation given per level; configure() turns it into the totals above.
	 */
	private List<VatAmount> vatAmounts = new ArrayList<>();

	/** The retail. */
	public boolean retail = true;

	/**
	 * Instantiates a new receipt.
	 *
	 * @param retail
	 *            the retail
	 */
	private Receipt(boolean retail) {
		// The retail flag is set only through the factory methods, and it selects both the total
		// label and the item marker used in print().
		this.retail = retail;
	}

	/**
	 * Creates a new retail receipt.
	 *
	 * @return new instance of Receipt
	 */
	public static Receipt getInstance() {
		return new Receipt(true);
	}

	/**
	 * Creates a new receipt.
	 *
	 * @param retail
	 *            <code>true</code> for retail mode, <code>false</code> for
	 *            NORM mode
	 * @return new instance of Receipt
	 */
	public static Receipt getInstance(boolean retail) {
		return new Receipt(retail);
	}
	
	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Sets the logo header position index. This logo image is first printed on
	 * top of the document. 0 means not to print logo.
	 * 
	 * @param index
	 *            the logo index
	 */
	public void setLogoHeader(int index) {
		this.logoHeader = index;
	}

	/**
	 * Gets the logo header position index. This logo image is first printed on
	 * top of the document. 0 means not to print logo.
	 * 
	 * @return the logo index
	 */
	public int getLogoHeader() {
		return logoHeader;
	}

	/**
	 * Sets the logo footer position index. This logo image is last printed in
	 * the end of document. 0 means not to print logo.
	 * 
	 * @param index
	 *            the logo index
	 */
	public void setLogoFooter(int index) {
		this.logoFooter = index;
	}

	/**
	 * Gets the logo footer position index. This logo image is last printed in
	 * the end of document. 0 means not to print logo.
	 * 
	 * @return the logo index
	 */
	public int getLogoFooter() {
		return logoFooter;
	}

	/**
	 * Is receipt for retail.
	 *
	 * @return <code>true</code>, if is retail
	 */
	public final boolean isRetail() {
		return retail;
	}

	/**
	 * Adds the item to receipt. Cannot add a {ReceiptItemVoucher} item as first
	 * item, and no other item can follow a {ReceiptItemVoucher} item.
	 *
	 * @param item
	 *            the item
	 * @throws EKasaException
	 *             the EKasa exception
	 */
	public void addItem(MessageItemInterfaceParagon item) throws EKasaException {
		// A voucher may only follow at least one other item, and once a voucher is added nothing
		// but another voucher can follow it, so vouchers always form the tail of the list and
		// apply to what was sold before them.
		if (item instanceof ReceiptItemVoucher) {
			if (items.size() == 0) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
			}
		} else if (items.size() > 0) {
			if (items.get(items.size() - 1) instanceof ReceiptItemVoucher) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
			}
		}
		items.add(item);
	}

	/**
	 * Adds the payment item. Can add item only of type {ItemPrint} or
	 * {ItemBarcode}.
	 *
	 * @param item
	 *            the item
	 * @throws EKasaException
	 *             the EKasa exception
	 */
	public void addPayment(MessageItemInterfaceParagon item) throws EKasaException {
		if (item instanceof ItemPrint || item instanceof ItemBarcode) {
			payments.add(item);
		} else {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
		}
	}

	/**
	 * Adds the final text item. Can add item only of type {ItemPrint} or
	 * {ItemBarcode}.
	 *
	 * @param item
	 *            the item
	 * @throws EKasaException
	 *             the EKasa exception
	 */
	public void addFinalText(MessageItemInterfaceParagon item) throws EKasaException {
		if (item instanceof ItemPrint || item instanceof ItemBarcode) {
			finalTexts.add(item);
		} else {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
		}
	}

	/**
	 * Gets the issue date.
	 *
	 * @return the issue date
	 */
	public Date getIssueDate() {
		return issueDate;
	}

	/**
	 * Sets the issue date.
	 *
	 * @param issueDate
	 *            the new issue date
	 */
	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	/**
	 * Returns the date and time the receipt was created.
	 *
	 * @return the create date
	 */
	@Override
	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * Sets the date and time the receipt was created.
	 *
	 * @param createDate
	 *            the new create date
	 */
	@Override
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/**
	 * Gets the receipt number.
	 *
	 * @return the receipt number
	 */
	@Override
	public long getReceiptNumber() {
		return receiptNumber;
	}

	/**
	 * Sets the receipt number.
	 *
	 * @param receiptNumber
	 *            the new receipt number
	 */
	@Override
	public void setReceiptNumber(long receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	/**
	 * Gets the additional text printed before the items.
	 *
	 * @return the additional header
	 */
	public String getAdditionalHeader() {
		return additionalHeader;
	}

	/**
	 * Sets the additional text printed before the items.
	 *
	 * @param str
	 *            the new additional header
	 */
	public void setAdditionalHeader(String str) {
		this.additionalHeader = str;
	}

	/**
	 * Gets the additional footer text printed at end of receipt before final
	 * footer.
	 *
	 * @return the additional footer
	 */
	public String getAdditionalFooter() {
		return additionalFooter;
	}

	/**
	 * Sets the additional footer text printed at end of receipt before final
	 * footer.
	 *
	 * @param str
	 *            the new additional footer
	 */
	public void setAdditionalFooter(String str) {
		this.additionalFooter = str;
	}

	/**
	 * Gets the final footer text.
	 *
	 * @return the final footer
	 */
	public String getFinalFooter() {
		return finalFooter;
	}

	/**
	 * Sets the final footer text.
	 *
	 * @param str
	 *            the new final footer
	 */
	public void setFinalFooter(String str) {
		this.finalFooter = str;
	}

	/**
	 * The customer is not kept by this receipt.
	 *
	 * @return always <code>null</code>
	 */
	public Customer getCustomer() {
		// This getter ignores setCustomer(), so customer data read from a document is never kept
		// on the receipt.
		return null;
	}

	/**
	 * The customer is not kept by this receipt; the value is ignored.
	 *
	 * @param customer
	 *            the customer
	 */
	public void setCustomer(Customer customer) {
	}

	/**
	 * Gets the customers emails for electronic paragon. May be <code>null</code>
	 * .
	 *
	 * @return the email
	 */
	@Override
	public String getEmail() {
		return email;
	}

	/**
	 * Sets customers emails for electronic paragon.
	 *
	 * @param email
	 *            the new email
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Is receipt has paragon number.
	 *
	 * @return <code>true</code>, if is has paragon number
	 */
	public final boolean hasParagonNumber() {
		if (paragonNumber == null) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the paragon number.
	 *
	 * @return the paragon number
	 */
	public Long getParagonNumber() {
		return paragonNumber;
	}

	/**
	 * Sets the paragon number.
	 *
	 * @param paragonNumber
	 *            the new paragon number
	 */
	public void setParagonNumber(Long paragonNumber) {
		this.paragonNumber = paragonNumber;
	}

	/**
	 * Gets the total amount for the basic VAT rate.
	 *
	 * @return the basic VAT amount
	 */
	public long getBasicVatAmount() {
		return basicVatAmount;
	}

	/**
	 * Sets the total amount for the basic VAT rate.
	 *
	 * @param basicVatAmount
	 *            the new basic VAT amount
	 */
	public void setBasicVatAmount(long basicVatAmount) {
		this.basicVatAmount = basicVatAmount;
	}

	/**
	 * Gets the total amount for the reduced VAT rate.
	 *
	 * @return value
	 */
	public long getReducedVatAmount() {
		return reducedVatAmount;
	}

	/**
	 * Sets the total amount for the reduced VAT rate.
	 *
	 * @param reducedVatAmount
	 *            the new reduced VAT amount
	 */
	public void setReducedVatAmount(long reducedVatAmount) {
		this.reducedVatAmount = reducedVatAmount;
	}

	/**
	 * Gets the total amount exempt from VAT.
	 *
	 * @return value
	 */
	public long getTaxFreeAmount() {
		return taxFreeAmount;
	}

	/**
	 * Sets the total amount exempt from VAT.
	 *
	 * @param taxFreeAmount
	 *            the new tax free amount
	 */
	public void setTaxFreeAmount(long taxFreeAmount) {
		this.taxFreeAmount = taxFreeAmount;
	}

	/**
	 * Gets the tax base for the basic VAT rate.
	 *
	 * @return the tax base basic
	 */
	public long getTaxBaseBasic() {
		return taxBaseBasic;
	}

	/**
	 * Sets the tax base for the basic VAT rate.
	 *
	 * @param taxBaseBasic
	 *            the new tax base basic
	 */
	public void setTaxBaseBasic(long taxBaseBasic) {
		this.taxBaseBasic = taxBaseBasic;
	}

	/**
	 * Gets the tax base for the reduced VAT rate.
	 *
	 * @return value
	 */
	public long getTaxBaseReduced() {
		return taxBaseReduced;
	}

	/**
	 * Sets the tax base for the reduced VAT rate.
	 *
	 * @param taxBaseReduced
	 *            the new tax base reduced
	 */
	public void setTaxBaseReduced(long taxBaseReduced) {
		this.taxBaseReduced = taxBaseReduced;
	}

	/**
	 * Adds the base and VAT amount of one VAT level.
	 *
	 * @param vatAmount
	 *            the amounts of the level
	 */
	public void addVatAmount(VatAmount vatAmount) {
		vatAmounts.add(vatAmount);
	}

	/**
	 * Gets the rounding value.
	 *
	 * @return value
	 */
	public long getRounding() {
		return rounding;
	}

	/**
	 * Sets the rounding value.
	 *
	 * @param rounding
	 *            the new rounding
	 */
	public void setRounding(long rounding) {
		this.rounding = rounding;
	}

	/**
	 * Gets the total amount.
	 *
	 * @return the amount
	 */
	public long getAmount() {
		// The total is the sum of both VAT amounts, both tax bases and the tax free amount;
		// rounding is not included and is added separately where a paid total is needed.
		long ret = 0;
		ret += basicVatAmount;
		ret += reducedVatAmount;
		ret += taxFreeAmount;
		ret += taxBaseBasic;
		ret += taxBaseReduced;
		return ret;
	}
	
	/**
	 * Builds the document.
	 *
	 * @return the document
	 */
	public final EkasaReceipt buildDocument(ChduContext config) {
		PPEKKIdentity settings = config.getIdentity();
		boolean isPlatca=settings.idData.isPlatcaDph();
		EkasaReceipt document = new EkasaReceipt();

		// The document total is the stored amount plus rounding, written with two decimals. For
		// example, totals of 998 and rounding 2 give 10.00.
		document.amount = root.for_.ReceiptXml.formatAmount(getAmount() + getRounding(), 2);
		document.createDate = root.for_.ReceiptXml.formatDateTime(getCreateDate());
		document.receiptNumber = receiptNumber + "";
		document.issueDate = root.for_.ReceiptXml.formatDateTime(getIssueDate());
		document.receiptType = Receipt.TYPE;
		document.paragon = root.for_.ReceiptXml.booleanToString(hasParagonNumber());
		if (hasParagonNumber()) {
			document.paragonNumber = paragonNumber + "";
		}
		document.basicVatAmount = root.for_.ReceiptXml.formatAmount(getBasicVatAmount(), 2);
		document.reducedVatAmount = root.for_.ReceiptXml.formatAmount(reducedVatAmount, 2);
		document.taxBaseBasic = root.for_.ReceiptXml.formatAmount(taxBaseBasic, 2);
		document.taxBaseReduced = root.for_.ReceiptXml.formatAmount(taxBaseReduced, 2);
		document.taxFreeAmount = root.for_.ReceiptXml.formatAmount(taxFreeAmount, 2);
		
		List<EkasaReceipt.Item> itemlist = new ArrayList<EkasaReceipt.Item>();
		
		for(int i=0;i<items.size();i++) {
			MessageItemInterfaceParagon pozicka=items.get(i);
			if(pozicka instanceof ReceiptItemSale) {
				ReceiptItemSale polozka =(ReceiptItemSale)pozicka;
				String vat;
				// A receipt from a seller that is not a VAT payer always writes a rate of 0.00,
				// whatever rate the item carries.
				if(isPlatca) {
					vat = root.for_.ReceiptXml.formatVatRate(config,polozka.getVat());	
				}else {
					vat = root.for_.ReceiptXml.formatAmount(0L,2);			
				}
				EkasaReceipt.Item item=document.new Item();
				item.itemType="K";
				item.name=polozka.getName();
				item.price=root.for_.ReceiptXml.formatAmount(polozka.getPrice(), 2);
				item.quantity=root.for_.ReceiptXml.formatDecimal(polozka.getQuantity(), 4);
				item.vatRate=vat;
				// Seller fields are written only when the item has a seller; otherwise they stay
				// unset.
				if(polozka.getSeller()!=null) {
					item.sellerId=polozka.getSeller().getSellerId();
					item.sellerIdType=polozka.getSeller().getSellerType().name();
				}
				// The special regulation is written only when one is set; NONE leaves the field
				// empty in the document.
				if(polozka.getSpecialRegulation()!=SPECIAL_REGULATION.NONE) {
					item.specialRegulation=polozka.getSpecialRegulation().name();
				}
				itemlist.add(item);
			} else if(pozicka instanceof ReceiptItemContainerReturn) {
				ReceiptItemContainerReturn polozka =(ReceiptItemContainerReturn)pozicka;
				String vat;
				if(isPlatca) {
					vat = root.for_.ReceiptXml.formatVatRate(config,polozka.getVat());	
				}else {
					vat = root.for_.ReceiptXml.formatAmount(0L,2);			
				}
				EkasaReceipt.Item item=document.new Item();
				item.itemType="VO";
				item.name=polozka.getName();
				item.price=root.for_.ReceiptXml.formatAmount(-polozka.getPrice(), 2);
				item.quantity=root.for_.ReceiptXml.formatDecimal(polozka.getQuantity(), 4);
				item.vatRate=vat;
				if(polozka.getSeller()!=null) {
					item.sellerId=polozka.getSeller().getSellerId();
					item.sellerIdType=polozka.getSeller().getSellerType().name();
				}
				if(polozka.getSpecialRegulation()!=SPECIAL_REGULATION.NONE) {
					item.specialRegulation=polozka.getSpecialRegulation().name();
				}
				itemlist.add(item);
			} else if(pozicka instanceof ReceiptItemDepositReturn) {
				ReceiptItemDepositReturn polozka =(ReceiptItemDepositReturn)pozicka;
				String vat;
				if(isPlatca) {
					vat = root.for_.ReceiptXml.formatVatRate(config,polozka.getVat());	
				}else {
					vat = root.for_.ReceiptXml.formatAmount(0L,2);			
				}
				EkasaReceipt.Item item=document.new Item();
				item.itemType="OZ";
				item.name=polozka.getName();
				item.price=root.for_.ReceiptXml.formatAmount(-polozka.getPrice(), 2);
				item.quantity=root.for_.ReceiptXml.formatDecimal(polozka.getQuantity(), 4);
				item.vatRate=vat;
				if(polozka.getSeller()!=null) {
					item.sellerId=polozka.getSeller().getSellerId();
					item.sellerIdType=polozka.getSeller().getSellerType().name();
				}
				if(polozka.getSpecialRegulation()!=SPECIAL_REGULATION.NONE) {
					item.specialRegulation=polozka.getSpecialRegulation().name();
				}
				itemlist.add(item);
			} else if(pozicka instanceof ReceiptItemDiscount) {
				ReceiptItemDiscount polozka =(ReceiptItemDiscount)pozicka;
				String vat;
				if(isPlatca) {
					vat = root.for_.ReceiptXml.formatVatRate(config,polozka.getVat());	
				}else {
					vat = root.for_.ReceiptXml.formatAmount(0L,2);			
				}
				EkasaReceipt.Item item=document.new Item();
				// A discount with a negative price is written with the same type code as a sale,
				// and any other discount as a discount line; the price sign is reversed in both
				// cases.
				if(polozka.getPrice()<0) {
					item.itemType="K";
				}else {
					item.itemType="Z";				
				}
				item.name=polozka.getName();
				// All non-sale items are written with the stored price negated, so their document
				// lines show the opposite sign to the values kept in memory.
				item.price=root.for_.ReceiptXml.formatAmount(-polozka.getPrice(), 2);
				item.quantity=root.for_.ReceiptXml.formatDecimal(polozka.getQuantity(), 4);
				item.vatRate=vat;
				if(polozka.getSeller()!=null) {
					item.sellerIdType=polozka.getSeller().getSellerType().name();
					item.sellerId=polozka.getSeller().getSellerId();
				}
				if(polozka.getSpecialRegulation()!=SPECIAL_REGULATION.NONE) {
					item.specialRegulation=polozka.getSpecialRegulation().name();
				}
				itemlist.add(item);
			} else if(pozicka instanceof ReceiptItemReturn) {
				ReceiptItemReturn polozka =(ReceiptItemReturn)pozicka;
				String vat;
				if(isPlatca) {
					vat = root.for_.ReceiptXml.formatVatRate(config,polozka.getVat());	
				}else {
					vat = root.for_.ReceiptXml.formatAmount(0L,2);			
				}
				EkasaReceipt.Item item=document.new Item();
				item.itemType="V";
				item.name=polozka.getName();
				item.price=root.for_.ReceiptXml.formatAmount(-polozka.getPrice(), 2);
				item.quantity=root.for_.ReceiptXml.formatDecimal(polozka.getQuantity(), 4);
				item.vatRate = vat;
				item.referenceReceiptId=polozka.getReferenceReceiptId();
				if(polozka.getSeller()!=null) {
					item.sellerIdType=polozka.getSeller().getSellerType().name();
					item.sellerId=polozka.getSeller().getSellerId();
				}
				if(polozka.getSpecialRegulation()!=SPECIAL_REGULATION.NONE) {
					item.specialRegulation=polozka.getSpecialRegulation().name();
				}
				itemlist.add(item);
			} else if(pozicka instanceof ReceiptItemCorrect) {
				ReceiptItemCorrect polozka =(ReceiptItemCorrect)pozicka;
				String vat;
				if(isPlatca) {
					vat = root.for_.ReceiptXml.formatVatRate(config,polozka.getVat());	
				}else {
					vat = root.for_.ReceiptXml.formatAmount(0L,2);			
				}
				EkasaReceipt.Item item=document.new Item();
				item.itemType="O";
				item.name=polozka.getName();
				item.price=root.for_.ReceiptXml.formatAmount(-polozka.getPrice(), 2);
				item.quantity=root.for_.ReceiptXml.formatDecimal(polozka.getQuantity(), 4);
				item.vatRate=vat;
				item.referenceReceiptId=polozka.getReferenceReceiptId();
				if(polozka.getSeller()!=null) {
					item.sellerIdType=polozka.getSeller().getSellerType().name();
					item.sellerId=polozka.getSeller().getSellerId();
				}
				if(polozka.getSpecialRegulation()!=SPECIAL_REGULATION.NONE) {
					item.specialRegulation=polozka.getSpecialRegulation().name();
				}
				itemlist.add(item);
			} else if(pozicka instanceof ReceiptItemVoucher) {
				ReceiptItemVoucher polozka =(ReceiptItemVoucher)pozicka;
				String vat;
				if(isPlatca) {
					vat = root.for_.ReceiptXml.formatVatRate(config,polozka.getVat());	
				}else {
					vat = root.for_.ReceiptXml.formatAmount(0L,2);			
				}
				EkasaReceipt.Item item=document.new Item();
				item.itemType="VP";
				item.name=polozka.getName();
				item.price=root.for_.ReceiptXml.formatAmount(-polozka.getPrice(), 2);
				item.quantity=root.for_.ReceiptXml.formatDecimal(polozka.getQuantity(), 4);
				// Voucher lines carry the voucher number and never carry seller or special
				// regulation data.
				item.vatRate=vat;
				item.voucherNumber=polozka.getVoucherNumber();
				itemlist.add(item);
			}
		}
		
		document.items=itemlist;
		
		return document;
	}

	/**
	 * Prints the receipt
	 *
	 * @param tpgFiskalDeviceIdNumber
	 *            the tpg fiskal device id number
	 * @param printer
	 *            the printer
	 * @param configuration
	 *            the configuration
	 * @param currentTime
	 *            the value passed to the header printing
	 * @param printStream
	 *            the print stream
	 * @param offset
	 *            the offset
	 * @return the int
	 * @throws EKasaException
	 *             the EKasa exception
	 */
	@Override
	public final int printBody(String tpgFiskalDeviceIdNumber, AbstractPrinter printer, ChduContext configuration, long currentTime, ByteArrayOutputStream printStream, int offset) throws EKasaException {
		try {
			// Both dates are checked against the same lower limit in print() and validate(); a
			// null date throws here before any bytes are written.
			if(createDate.before(sk.renbelix.ekasask.DateConstants.START_DATE)) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
			}
			if(issueDate.before(sk.renbelix.ekasask.DateConstants.START_DATE)) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
			}
			// A receipt with no items is rejected before any printing so an empty receipt never
			// reaches the stream.
			if (items.size() == 0) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_ITEM_REQUIRED);
			}

			int colNum = printer.getCharPerRow();
			String receiptType = "";
			if (!retail) {
				// In non-retail mode the item lines get this marker passed to them so they can
				// print in that format.
				receiptType = "@";
			}

			PPEKKIdentity settings = configuration.getIdentity();

			// The seller settings are required because the VAT payer flag, the table type and the
			// cash register code all come from them.
			if (settings.idData == null) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
			}
			ReceiptVatTable receiptVat = null;
			boolean isPlatca = settings.idData.isPlatcaDph();

			// print logo
			if (logoHeader > 0) {
				printStream.write(printer.printNvImage(logoHeader));
			}
			
			// The offset counts printed lines; every helper returns the updated value and each
			// direct CRLF write increments it by one, so the two must stay in step.
			offset = EkasaReceipt.Info.printHeader(printer, configuration, currentTime, printStream, offset, false);

			StringBuilder sb = new StringBuilder();			
			if(hasParagonNumber()) {
				offset=EkasaReceipt.Info.printParams(configuration, false, printer, printStream, offset, true,new String[]{Localization.getString("paragon.paragon_number"),paragonNumber+""});
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				// The issue date is formatted with a comma between date and time so it fits as a
				// single value in the two column line.
				offset=EkasaReceipt.Info.printParams(configuration, false,printer, printStream, offset, false,new String[]{Localization.getString("paragon.paragon_date"),sdf.format(issueDate).replace(' ', ',')});
			}
			offset=EkasaReceipt.Info.printAdditionalHeader(printer, configuration, printStream, offset, false, additionalHeader);
			
			// The VAT table is built from the items before the totals are printed so the
			// consistency check further down can use it.
			receiptVat=buildVatTable(configuration);

			// print items
			for (int i = 0; i < items.size(); i++) {
				MessageItemInterfaceParagon item = items.get(i);
				offset=item.print(printer, configuration, printStream, offset, receiptType, false,MessageItemInterface.SECTION_TYPE.MAIN);
			}
			
			sb.setLength(0);
			if (retail) {
				// The label width leaves room for a nine character number and the four characters
				// of " EUR". For example, a 48 character row gives a 35 character label.
				sb.append(Printer.formatString(Localization.getString("paragon.total"), colNum - 9 - 4, true));
			} else {
				sb.append(Printer.formatString(Localization.getString("paragon.total_with_vat"), colNum - 9 - 4, true));
			}
			sb.append(Printer.formatNumber(getAmount(), 2, 9));
			sb.append(" EUR");
			printStream.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
			printStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
			offset++;
			EkasaReceipt.Info.writeInvalidMark(printer, printStream, offset,false);
			printStream.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
			printStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
			offset++;

			EkasaReceipt.Info.writeInvalidMark(printer, printStream, offset,false);

			
			// print payments
			if (payments.size() > 0) {
				for (int i = 0; i < payments.size(); i++) {
					MessageItemInterfaceParagon item = payments.get(i);
					offset=item.print(printer, configuration, printStream, offset, receiptType, false,MessageItemInterface.SECTION_TYPE.PAYMENT);
				}
				printStream.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
				printStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				offset++;
				
				EkasaReceipt.Info.writeInvalidMark(printer, printStream, offset,false);

			}
			
			// The printed VAT table must agree exactly with the totals set on the receipt;
			// container returns are booked separately in the table but count toward the tax free
			// total here, so both are summed before comparing.
			if(receiptVat.getBasicVatAmount()!=basicVatAmount || receiptVat.getReducedVatAmount()!=reducedVatAmount || receiptVat.getTaxBaseBasic()!=taxBaseBasic || receiptVat.getTaxBaseReduced()!=taxBaseReduced || (receiptVat.getTaxFreeAmount()+receiptVat.getReturnContainerAmount())!=taxFreeAmount) {
				// This check runs after the items and payments are already written to the stream,
				// so a mismatch discards a partly built print job rather than a finished one.
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_TOTAL_PARAGON);
			}
			
			// print VAT table and rounding
			if (isPlatca) {
				offset=receiptVat.printVatTable(printer, configuration, printStream, offset,false);
				
				// print rounding if it is not zero or zero rounding is configured to be shown
				if (getRounding() != 0 || Configuration.getShowZeroRoundingAmount()) {
					sb.setLength(0);
					sb.append(Printer.formatString(Localization.getString("paragon.rounding"), colNum - 9 - 4,
							true));
					sb.append(Printer.formatNumber(getRounding(), 2, 9));
					sb.append(" EUR");
					printStream.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
					printStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					offset ++;
					EkasaReceipt.Info.writeInvalidMark(printer, printStream, offset,false);
				}
				printStream.write(
						Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
				printStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				offset++;
				EkasaReceipt.Info.writeInvalidMark(printer, printStream, offset,false);
			} else {
				// For a non-payer the table may print nothing, so the closing separator is added
				// only when the offset shows that some line was actually written.
				int offsetOld=offset;
				offset=receiptVat.printVatTable(printer, configuration, printStream, offset,false);
				// print rounding if it is not zero or zero rounding is configured to be shown
				if (getRounding() != 0 || Configuration.getShowZeroRoundingAmount()) {
					sb.setLength(0);
					sb.append(Printer.formatString(Localization.getString("paragon.rounding"), colNum - 9 - 4,
							true));
					sb.append(Printer.formatNumber(getRounding(), 2, 9));
					sb.append(" EUR");
					printStream.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
					printStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					offset ++;
					EkasaReceipt.Info.writeInvalidMark(printer, printStream, offset,false);

				}
				if(offsetOld!=offset) {
					printStream.write(
							Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
					printStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					
					offset++;
					EkasaReceipt.Info.writeInvalidMark(printer, printStream, offset,false);

				}
			}

			// print texts
			for (int i = 0; i < finalTexts.size(); i++) {
				MessageItemInterfaceParagon item = finalTexts.get(i);
				offset=item.print(printer, configuration, printStream, offset, receiptType, false,MessageItemInterface.SECTION_TYPE.FINAL_TEXT);
			}

			// prints DKP
			sb.setLength(0);
			sb.append(Localization.getString(("paragon.dkp")));
			sb.append(Localization.getString((":")));
			// The cash register code is padded to 18 characters and the device number to 12 so
			// both fit on one two column line.
			sb.append(Printer.formatString(settings.idData.getOrganizationUnit().getCashRegisterCode(), 18, true));
			StringBuilder sb2=new StringBuilder();
			// prints S/N
			sb2.append(Localization.getString(("paragon.sn")));
			sb2.append(Localization.getString((":")));
			sb2.append(Printer.formatString(tpgFiskalDeviceIdNumber, 12, true));
			
			offset=EkasaReceipt.Info.printParams(configuration, false, printer, printStream, offset, true,new String[]{sb.toString(),sb2.toString()});			

			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			sb.setLength(0);
			sb.append(Printer.formatString(sdf.format(createDate), 20, true));
			sb2.setLength(0);
			sb2.append(Printer.formatString(Localization.getString("paragon.number"), 3, false));
			sb2.append(":");
			// The receipt number line joins the creation year and month with the receipt number
			// padded to five digits. For example, number 42 created in March 2024 prints as
			// 202403/00042.
			sdf = new SimpleDateFormat("yyyyMM");
			sb2.append(sdf.format(createDate));
			sb2.append("/");
			sb2.append(String.format("%05d", receiptNumber));
			
			offset=EkasaReceipt.Info.printParams(configuration, false, printer, printStream, offset, true,new String[]{sb.toString(),sb2.toString()});

			
			// print additional footer
			offset=EkasaReceipt.Info.printAdditionalFooter(printer, configuration, printStream, offset, false,additionalFooter);
			
			return offset;
		} catch (IOException e) {
			// Any stream write failure is reported as a single EKasa error code instead of an
			// IOException.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
	}

	/**
	 * Prints the online codes - UID,QR,PKP,OKP
	 *
	 * @param printer
	 *            the printer
	 * @param configuration
	 *            the configuration
	 * @param printStream
	 *            the print stream
	 * @param offset
	 *            the offset
	 * @param uid
	 *            the uid
	 * @param pkp
	 *            the pkp
	 * @param okp
	 *            the okp
	 * @param qrCode
	 *            the qr code
	 * @return the int
	 * @throws EKasaException
	 *             the EKasa exception
	 */
	@Override
	public final int printFiscalFooter(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream printStream, int offset, String uid, String pkp, String okp, String qrCode) throws EKasaException {
		offset =EkasaReceipt.Info.printQrCode(printer, configuration, printStream, offset, false, uid, pkp, okp, qrCode);
		return offset;
	}

	/**
	 * Prints the final footer.
	 *
	 * @param tpgFiskalDeviceIdNumber
	 *            the tpg fiskal device id number
	 * @param printer
	 *            the printer
	 * @param configuration
	 *            the configuration
	 * @param printStream
	 *            the print stream
	 * @param offset
	 *            the offset
	 * @return the int
	 * @throws EKasaException
	 *             the EKasa exception
	 */
	@Override
	public final int printFinalFooter(String tpgFiskalDeviceIdNumber, AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream printStream, int offset) throws EKasaException {
		try {
			List<String> list = new ArrayList<>();
			// The final footer is wrapped into printer rows first, and each row counts as one
			// printed line.
			printer.splitText(list, finalFooter);

			for (int i = 0; i < list.size(); i++) {
				printStream.write(Printer.replaceEsc(printer, list.get(i)).getBytes(printer.getCharset()));
				printStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				offset++;
				offset=EkasaReceipt.Info.writeInvalidMark(printer, printStream, offset,false);
			}
			
			// print logo
			if (logoFooter > 0) {
				printStream.write(printer.printNvImage(logoFooter));
			}
			return offset;

		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
	}

	/**
	 * Checks for email.
	 *
	 * @return true, if successful
	 */
	@Override
	public final boolean isElectronicReceipt() {
		// Only a null email counts as absent; an empty string still counts as an email.
		if (email == null) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the electronic receipt. Return null for Receipt object.
	 *
	 * @return the electronic receipt string
	 */
	@Override
	public String getElectronicReceipt() {
		// A paper receipt has no electronic form, so this always returns null.
		return null;
	}

	/**
	 * Builds the vat table.
	 *
	 * @param configuration
	 *            the configuration
	 * @return the receipt vat table
	 */
	public final ReceiptVatTable buildVatTable(ChduContext configuration) throws EKasaException {
		PPEKKIdentity settings = configuration.getIdentity();
		ReceiptVatTable receiptVat = null;

		// A VAT payer gets the full VAT table and a non-payer gets the non-payer variant; print()
		// relies on this choice for what the table writes.
		if (settings.idData.isPlatcaDph()) {
			receiptVat=new ReceiptVatTable(configuration,retail);
		} else {
			receiptVat=new ReceiptVatTableNeplatca(configuration,retail);
		}
		
		for(int i=0;i<items.size();i++) {
			MessageItemInterfaceParagon pozicka=items.get(i);
			
			if(pozicka instanceof ReceiptItemSale) {
				ReceiptItemSale polozka =(ReceiptItemSale)pozicka;
				receiptVat.addAmount(polozka.getVat(), polozka.getPrice());	
			} else if(pozicka instanceof ReceiptItemContainerReturn) {
				ReceiptItemContainerReturn polozka =(ReceiptItemContainerReturn)pozicka;
				// Container returns go into their own bucket rather than into the rate amounts;
				// print() adds that bucket to the tax free amount when it checks the totals.
				receiptVat.addReturnContainerAmount(polozka.getVat(),-polozka.getPrice());	
			} else if(pozicka instanceof ReceiptItemDepositReturn) {
				ReceiptItemDepositReturn polozka =(ReceiptItemDepositReturn)pozicka;
				receiptVat.addAmount(polozka.getVat(),-polozka.getPrice());	
			} else if(pozicka instanceof ReceiptItemDiscount) {
				ReceiptItemDiscount polozka =(ReceiptItemDiscount)pozicka;
				receiptVat.addAmount(polozka.getVat(),-polozka.getPrice());	
			} else if(pozicka instanceof ReceiptItemReturn) {
				ReceiptItemReturn polozka =(ReceiptItemReturn)pozicka;
				receiptVat.addAmount(polozka.getVat(),-polozka.getPrice());	
			} else if(pozicka instanceof ReceiptItemCorrect) {
				ReceiptItemCorrect polozka =(ReceiptItemCorrect)pozicka;
				receiptVat.addAmount(polozka.getVat(),-polozka.getPrice());	
			} else if(pozicka instanceof ReceiptItemVoucher) {
				// The table is marked as holding a voucher before any amount is taken off, so the
				// flag is set even when the voucher is capped to zero.
				receiptVat.setJUP(true);
				ReceiptItemVoucher polozka =(ReceiptItemVoucher)pozicka;
				// A voucher is capped at what remains for its VAT rate so the rate total never
				// goes below zero. For example, with 5.00 left at a rate, a 7.00 voucher takes off
				// only 5.00.
				long total=receiptVat.getLevelAmount(polozka.getVat());
				
				// a voucher cannot take off more than is left for its VAT rate
				if(polozka.getPrice()>total) {
					receiptVat.addAmount(polozka.getVat(),-total);	
				}else {
					receiptVat.addAmount(polozka.getVat(),-polozka.getPrice());	
				}
			}
		}
		
		return receiptVat;
	}

	/**
	 * Sets the auto cutter.
	 *
	 * @param b
	 *            the new auto cutter
	 */
	public void setAutoCutter(boolean b) {
		this.autoCutter = b;
	}
	
	/**
	 * Checks if is auto cutter.
	 *
	 * @return true, if is auto cutter
	 */
	@Override
	public final boolean isAutoCutter() {
		return autoCutter;
	}
	
	/**
	 * Fills this receipt from a document.
	 *
	 * @param json the source document
	 * @param endpoint the configuration
	 * @throws Exception the exception
	 */
	public final void fillFromDocument(EkasaReceipt json,ChduContext endpoint) throws Exception {
		Receipt receipt=this;
		receipt.setIssueDate(root.for_.ReceiptXml.parseDateTime(json.issueDate));
		receipt.setBasicVatAmount(root.for_.ReceiptXml.parseScaled(json.basicVatAmount, 100));
		receipt.setCreateDate(root.for_.ReceiptXml.parseDateTime(json.createDate));
		if(json.customerIdType!=null&&!json.customerIdType.equals("")) {
			if(json.customerId!=null&& !json.customerId.equals("")) {
				switch(json.customerId) {
				case "DIC": receipt.setCustomer(Customer.getInstance( CUSTOMER_TYPE.DIC,json.customerId));break;
				case "IC_DPH": receipt.setCustomer(Customer.getInstance( CUSTOMER_TYPE.IC_DPH,json.customerId));break;
				case "ICO": receipt.setCustomer(Customer.getInstance( CUSTOMER_TYPE.ICO,json.customerId));break;
				case "INE": receipt.setCustomer(Customer.getInstance( CUSTOMER_TYPE.INE,json.customerId));break;
				}
			}
		}
		Long paragonNum=null;
		// A missing or empty paragon number both mean "no paragon number", so hasParagonNumber()
		// stays false for either.
		if(json.paragonNumber!=null) {
			if(!json.paragonNumber.equals("")) {
				paragonNum=Long.parseLong(json.paragonNumber);
			}
		}
		
		receipt.setParagonNumber(paragonNum);
		receipt.setReceiptNumber(root.for_.ReceiptXml.parseScaled(json.receiptNumber, 1));
		
		receipt.setReducedVatAmount(root.for_.ReceiptXml.parseScaled(json.reducedVatAmount, 100));
		receipt.setTaxBaseBasic(root.for_.ReceiptXml.parseScaled(json.taxBaseBasic, 100));
		receipt.setTaxBaseReduced(root.for_.ReceiptXml.parseScaled(json.taxBaseReduced, 100));
		receipt.setTaxFreeAmount(root.for_.ReceiptXml.parseScaled(json.taxFreeAmount, 100));
		

		for(EkasaReceipt.Item json2:json.items) {
			if(json2.itemType.equals("K")) {
				BigDecimal quantity=new BigDecimal(json2.quantity);
				BigDecimal price=new BigDecimal(json2.price);
				// Prices in the document are decimal strings and are scaled by 100 to the whole
				// units the receipt keeps.
				long lPrice=root.for_.ReceiptXml.parseScaled(json2.price, 100);
				// The unit price is the line price divided by quantity at five decimals, half up,
				// with trailing zeros removed. For example, 10.00 for 3 pieces gives 3.33333.
				BigDecimal unitPrice=price.divide(quantity, 5, RoundingMode.HALF_UP).stripTrailingZeros();
				if(unitPrice.scale()>5) {
					unitPrice=unitPrice.setScale(5, RoundingMode.HALF_UP);
				}
				VAT_LEVEL vat=root.for_.ReceiptXml.vatLevelFor(new BigDecimal(json2.vatRate).intValue(), endpoint);
				ReceiptItemSale polozka=ReceiptItemSale.getInstance(json2.name, unitPrice, quantity, "", lPrice, vat, parseSeller(json2.sellerIdType, json2.sellerId), parseSpecialRegulation(json2.specialRegulation));
				receipt.addItem(polozka);
			}else if(json2.itemType.equals("VO")) {
				BigDecimal quantity=new BigDecimal(json2.quantity);
				BigDecimal price=new BigDecimal(json2.price).abs();
				long lPrice=root.for_.ReceiptXml.parseScaled(price.toString(), 100);
				// The line price is taken as an absolute value because the document stores these
				// items as negative prices while the item objects hold positive ones.
				BigDecimal unitPrice=price.divide(quantity, 5, RoundingMode.HALF_UP).stripTrailingZeros();
				if(unitPrice.scale()>5) {
					unitPrice=unitPrice.setScale(5, RoundingMode.HALF_UP);
				}
				VAT_LEVEL vat=root.for_.ReceiptXml.vatLevelFor(new BigDecimal(json2.vatRate).intValue(), endpoint);
				ReceiptItemContainerReturn polozka=ReceiptItemContainerReturn.getInstance(json2.name, unitPrice, quantity, "", lPrice, vat, parseSeller(json2.sellerIdType, json2.sellerId), parseSpecialRegulation(json2.specialRegulation));
				receipt.addItem(polozka);
			}else if(json2.itemType.equals("V")) {
				BigDecimal quantity=new BigDecimal(json2.quantity);
				BigDecimal price=new BigDecimal(json2.price).abs();
				long lPrice=root.for_.ReceiptXml.parseScaled(price.toString(), 100);
				BigDecimal unitPrice=price.divide(quantity, 5, RoundingMode.HALF_UP).stripTrailingZeros();
				if(unitPrice.scale()>5) {
					unitPrice=unitPrice.setScale(5, RoundingMode.HALF_UP);
				}
				VAT_LEVEL vat=root.for_.ReceiptXml.vatLevelFor(new BigDecimal(json2.vatRate).intValue(), endpoint);
				ReceiptItemReturn polozka=ReceiptItemReturn.getInstance(json2.name, unitPrice, quantity, "", lPrice, vat, json2.referenceReceiptId, parseSeller(json2.sellerIdType, json2.sellerId), parseSpecialRegulation(json2.specialRegulation));
				receipt.addItem(polozka);
			}else if(json2.itemType.equals("O")) {
				BigDecimal quantity=new BigDecimal(json2.quantity);
				BigDecimal price=new BigDecimal(json2.price).abs();
				long lPrice=root.for_.ReceiptXml.parseScaled(price.toString(), 100);
				BigDecimal unitPrice=price.divide(quantity, 5, RoundingMode.HALF_UP).stripTrailingZeros();
				if(unitPrice.scale()>5) {
					unitPrice=unitPrice.setScale(5, RoundingMode.HALF_UP);
				}
				VAT_LEVEL vat=root.for_.ReceiptXml.vatLevelFor(new BigDecimal(json2.vatRate).intValue(), endpoint);
				ReceiptItemCorrect polozka=ReceiptItemCorrect.getInstance(json2.name, unitPrice, quantity, "", lPrice, vat, json2.referenceReceiptId, parseSeller(json2.sellerIdType, json2.sellerId), parseSpecialRegulation(json2.specialRegulation));
				receipt.addItem(polozka);
			}else if(json2.itemType.equals("Z")) {
				// The sign is reversed on reading so it undoes the negation applied when the
				// document was built; the original discount sign comes back.
				ReceiptItemDiscount polozka=ReceiptItemDiscount.getInstance(json2.name, new BigDecimal(json2.quantity),-(root.for_.ReceiptXml.parseScaled(json2.price, 100)), root.for_.ReceiptXml.vatLevelFor(new BigDecimal(json2.vatRate).intValue(), endpoint), parseSeller(json2.sellerIdType, json2.sellerId), parseSpecialRegulation(json2.specialRegulation));
				receipt.addItem(polozka);
			}else if(json2.itemType.equals("OZ")) {
				BigDecimal quantity=new BigDecimal(json2.quantity);
				BigDecimal price=new BigDecimal(json2.price).abs();
				long lPrice=root.for_.ReceiptXml.parseScaled(price.toString(), 100);
				BigDecimal unitPrice=price.divide(quantity, 5, RoundingMode.HALF_UP).stripTrailingZeros();
				if(unitPrice.scale()>5) {
					unitPrice=unitPrice.setScale(5, RoundingMode.HALF_UP);
				}
				VAT_LEVEL vat=root.for_.ReceiptXml.vatLevelFor(new BigDecimal(json2.vatRate).intValue(), endpoint);
				ReceiptItemDepositReturn polozka=ReceiptItemDepositReturn.getInstance(json2.name, unitPrice, quantity, "", lPrice, vat, parseSeller(json2.sellerIdType, json2.sellerId), parseSpecialRegulation(json2.specialRegulation));
				receipt.addItem(polozka);
			}else if(json2.itemType.equals("VP")) {
				ReceiptItemVoucher polozka=ReceiptItemVoucher.getInstance(json2.name, new BigDecimal(json2.quantity),-(root.for_.ReceiptXml.parseScaled(json2.price, 100)), root.for_.ReceiptXml.vatLevelFor(new BigDecimal(json2.vatRate).intValue(), endpoint),json2.voucherNumber);
				receipt.addItem(polozka);
			}

			// rounding is the difference between the paid amount and the summed amounts
			long paid=root.for_.ReceiptXml.parseScaled(json.amount, 100);
			
			// Rounding is stored only when the amounts differ, so an exact match leaves the
			// previous rounding value in place.
			if(receipt.getAmount()!=paid) {
				long rounding=paid-receipt.getAmount();
				receipt.setRounding(rounding);
			}
		}	
	}

	/**
	 * Maps a special regulation code to its value.
	 *
	 * @param code the code, may be <code>null</code>
	 * @return the special regulation, NONE for unknown codes
	 */
	private static SPECIAL_REGULATION parseSpecialRegulation(String code) {
		// A missing code and an unknown code both map to NONE.
		if(code==null) {
			return SPECIAL_REGULATION.NONE;
		}
		switch(code) {
		case "CK": return SPECIAL_REGULATION.CK;
		case "PT": return SPECIAL_REGULATION.PT;
		case "UD": return SPECIAL_REGULATION.UD;
		case "OOD": return SPECIAL_REGULATION.OOD;
		case "PDP": return SPECIAL_REGULATION.PDP;
		case "ZPS": return SPECIAL_REGULATION.ZPS;
		default: return SPECIAL_REGULATION.NONE;
		}
	}

	/**
	 * Creates the seller from its type and id.
	 *
	 * @param sellerType the seller type code
	 * @param sellerId the seller id
	 * @return the seller, or <code>null</code> when missing or of unknown type
	 * @throws Exception the exception
	 */
	private static Seller parseSeller(String sellerType, String sellerId) throws Exception {
		// A seller is created only when both the type and the id are present and the type is
		// recognised; otherwise the item gets no seller.
		if(sellerId==null||sellerType==null) {
			return null;
		}
		switch(sellerType) {
		case "IC_DPH": return Seller.getInstance(SELLER_TYPE.IC_DPH, sellerId);
		case "DIC": return Seller.getInstance(SELLER_TYPE.DIC, sellerId);
		default: return null;
		}
	}

	/**
	 * Validates the receipt. Throws {@link EKasaException} when a date is too
	 * old, no fiscal item is present, an item is invalid, the paragon number is
	 * below one or an amount is out of range.
	 *
	 * @param configuration
	 *            the configuration
	 * @throws EKasaException
	 *             the EKasa exception
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		// Amounts given per level replace the totals, split by the VAT type configured for the level.
		if(!vatAmounts.isEmpty()) {
			basicVatAmount=reducedVatAmount=taxFreeAmount=taxBaseBasic=taxBaseReduced=0L;
			for(VatAmount vatAmount : vatAmounts) {
				VAT_TYPE type=configuration.getVatType(vatAmount.getLevel());
				if(type==VAT_TYPE.BASED) { basicVatAmount+=vatAmount.getVat(); taxBaseBasic+=vatAmount.getBase(); }
				else if(type==VAT_TYPE.REDUCED) { reducedVatAmount+=vatAmount.getVat(); taxBaseReduced+=vatAmount.getBase(); }
				else taxFreeAmount+=vatAmount.getBase()+vatAmount.getVat();
			}
		}
		if(createDate.before(sk.renbelix.ekasask.DateConstants.START_DATE)) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
		}
		if(issueDate.before(sk.renbelix.ekasask.DateConstants.START_DATE)) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
		}
		
		boolean correctFiskalCommand=false;
		for (MessageItemInterfaceParagon item : items) {
			// At least one fiscal item type must be present; payments and final texts alone do not
			// make a valid receipt.
			if(item instanceof ReceiptItemContainerReturn||item instanceof ReceiptItemCorrect||item instanceof ReceiptItemDepositReturn||item instanceof ReceiptItemDiscount||item instanceof ReceiptItemReturn
					||item instanceof ReceiptItemSale||item instanceof ReceiptItemVoucher) {
				correctFiskalCommand=true;
				break;
			}
		}

		if (!correctFiskalCommand) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_ITEM_REQUIRED);
		}

		// Each item validates itself against the configuration before the receipt totals are
		// checked.
		for (MessageItemInterfaceParagon item : items) {
			item.validate(configuration);
		}
		
		if(paragonNumber!=null) {			
			// Paragon Number must be more than zero
			if (paragonNumber < 1) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
			}
		}
		
		// basic VAT
		if(basicVatAmount<-1000000000L||basicVatAmount>1000000000L) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		
		//reduced VAT
		if(reducedVatAmount<-1000000000L||reducedVatAmount>1000000000L) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		
		//basic tax base
		if(taxBaseBasic<-1000000000L||taxBaseBasic>1000000000L) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		
		//reduced tax base
		if(taxBaseReduced<-1000000000L||taxBaseReduced>1000000000L) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		
		//free tax amount
		if(taxFreeAmount<-1000000000L||taxFreeAmount>1000000000L) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
	}
	
	/**
	 * Convert to document.
	 *
	 * @return the document
	 */
	@Override
	public final Signer toMessage(ChduContext configuration) {
		// The document is always rebuilt from the current state, so changes made after an earlier
		// call are included.
		return buildDocument(configuration);
	}
}
