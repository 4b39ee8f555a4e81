/*
 * Holds, checks and prints a payment-of-claim receipt with type code "UF", tied to an invoice
 * number. Callers get an instance from getInstance, set dates, amounts and numbers through the
 * setters or fillFromReceipt, and add print or barcode lines to three lists: main items, payments
 * and final texts. configure checks the dates against DateConstants.START_DATE, the amount range,
 * the invoice number length and the paragon number, while getReceiptData and toMessage turn the
 * fields into an EkasaReceipt. printBody, printFiscalFooter and printFinalFooter append printer
 * bytes to a shared stream and pass a running row count through ParagonWriter, each returning the
 * row it reached.
 */
package sk.renbelix.ekasask.command;

import sk.renbelix.ekasask.printer.ParagonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import root.do_.Signer;
import root.for_.EkasaReceipt;
import root.for_.ReceiptXml;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.DateConstants;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.enumeration.CUSTOMER_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * All state lives in instance fields without synchronization; after configure, only the two date
 * checks are repeated, in printBody.
 */
public class PaymentOfClaim extends  AbstractCommand implements  EKasaServerMessageInterface, ElectronicReceiptInterface, ReceiptNumberInterface
{
	/**
	 * Returned by getType and written as receiptType in getReceiptData; it is static and not
	 * final, so changing it affects every instance.
	 */
	private static String typeCode = "UF";
	/**
	 * Constant false passed as the boolean flag to every ParagonWriter helper and item print call
	 * in this class, so all of them run with that flag off.
	 */
	private final static  boolean UNUSED_FLAG = false;

	/**
	 * NV image indexes printed before the header and after the final footer; only values above 0
	 * print anything, so the default 0 means no logo.
	 */
	private int logoHeader = 0;
	private int logoFooter = 0;
	/**
	 * Public and settable; isAutoCutter reports it, and it defaults to true.
	 */
	public boolean autoCutter = true;

	/**
	 * Integer amount in hundredths: fillFromReceipt parses it with scale 100 and getReceiptData
	 * formats it with 2 decimals.
	 */
	private long amount;
	private Date issueDate;
	private Date createDate;
	private long receiptNumber;
	private String additionalHeader;
	private String additionalFooter;
	private String finalFooter;

	private Customer customer;

	/**
	 * Null means no paragon, which hasParagonNumber tests; a non-null value must be at least 1
	 * according to configure.
	 */
	private Long paragonNumber;

	/**
	 * Same scale as amount; getReceiptData adds it to amount, but printBody prints it on its own
	 * line and the total line shows amount alone.
	 */
	private long rounding;

	private String invoiceNumber;

	/**
	 * Any non-null value, even an empty string, makes isElectronicReceipt return true.
	 */
	private String email = null;

	/**
	 * Three print sections, each accepting only ItemPrint or ItemBarcode and printed in insertion
	 * order: main items after the invoice line, payments after the total, final texts after
	 * rounding.
	 */
	private List<MessageItemInterfaceParagon> items = new ArrayList<MessageItemInterfaceParagon>();
	private List<MessageItemInterfaceParagon> payments = new ArrayList<MessageItemInterfaceParagon>();
	private List<MessageItemInterfaceParagon> finalTexts = new ArrayList<MessageItemInterfaceParagon>();

	/**
	 * Private, so getInstance is the only way to create an instance outside this class.
	 */
	private PaymentOfClaim(){}

	public static PaymentOfClaim getInstance()
	{
		return new PaymentOfClaim();
	}

	@Override
	public String getType()
	{
		return typeCode;
	}

	public void setLogoHeader(int index)
	{
		logoHeader = index;
	}

	public int getLogoHeader()
	{
		return logoHeader;
	}

	public void setLogoFooter(int index)
	{
		logoFooter = index;
	}

	public int getLogoFooter()
	{
		return logoFooter;
	}

	/**
	 * A null item fails both instanceof tests and is rejected with the same unsupported-message
	 * error as any other type.
	 */
	public void addItem(MessageItemInterfaceParagon item) throws EKasaException
	{
		if( ((item instanceof ItemPrint)) ||
			((item instanceof ItemBarcode)) )
		{
			items.add(item);
		}
		else
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
		}
	}

	/**
	 * Same type rule as addItem; these lines are printed in the PAYMENT section after the total.
	 */
	public void addPayment(MessageItemInterfaceParagon item) throws EKasaException
	{
		if( ((item instanceof ItemPrint)) ||
			((item instanceof ItemBarcode)) )
		{
			payments.add(item);
		}
		else
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
		}
	}

	public Date getIssueDate()
	{
		return issueDate;
	}

	public void setIssueDate(Date issueDate)
	{
		this.issueDate = issueDate;
	}

	@Override
	public Date getCreateDate()
	{
		return createDate;
	}

	@Override
	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	@Override
	public long getReceiptNumber()
	{
		return receiptNumber;
	}

	@Override
	public void setReceiptNumber(long receiptNumber)
	{
		this.receiptNumber = receiptNumber;
	}

	public String getAdditionalHeader() {
		return additionalHeader;
	}

	public void setAdditionalHeader(String additionalHeader) {
		this.additionalHeader = additionalHeader;
	}

	public String getAdditionalFooter() {
		return additionalFooter;
	}

	public void setAdditionalFooter(String additionalFooter) {
		this.additionalFooter = additionalFooter;
	}

	public String getFinalFooter() {
		return finalFooter;
	}

	public void setFinalFooter(String finalFooter) {
		this.finalFooter = finalFooter;
	}

	public Customer getCustomer()	{
		return null;
	}
	public void setCustomer(Customer customer)	{
	}


	/**
	 * Drives the paragon flag and number in getReceiptData and the paragon number and date lines
	 * in printBody.
	 */
	public final boolean hasParagonNumber()
	{
		if(paragonNumber == null)
		{
			return false;
		}
		return true;
	}


	public Long getParagonNumber() {
		return paragonNumber;
	}

	public void setParagonNumber(Long paragonNumber) {
		this.paragonNumber = paragonNumber;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	@Override
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}


	public long getRounding() {
		return rounding;
	}

	public void setRounding(long rounding) {
		this.rounding = rounding;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	/**
	 * Same type rule as addItem; these lines are printed in the FINAL_TEXT section after rounding.
	 */
	public void addFinalText(MessageItemInterfaceParagon item) throws EKasaException
	{
		if( ((item instanceof ItemPrint)) ||
			((item instanceof ItemBarcode)) )
		{
			finalTexts.add(item);
		}
		else
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
		}
	}

	/**
	 * Builds a new EkasaReceipt from the current fields; customer and email are not written. The
	 * amount includes rounding: amount 1250 and rounding -2 pass 1248 to formatAmount with 2
	 * decimals.
	 */
	public final EkasaReceipt getReceiptData() 
	{
		EkasaReceipt obj = new EkasaReceipt();

		// amount
		obj.amount = ReceiptXml.formatAmount(getAmount() + getRounding(), 2);

		// createDate
		obj.createDate = ReceiptXml.formatDateTime(getCreateDate());

		// receipt number
		obj.receiptNumber = "" + receiptNumber;

		// issue date
		obj.issueDate = ReceiptXml.formatDateTime(getIssueDate());

		// receipt type
		obj.receiptType = typeCode;

		// has paragon number
		obj.paragon = ReceiptXml.booleanToString(hasParagonNumber());

		// paragon number
		if(hasParagonNumber())
		{
			// Written only when a paragon number is present, while the paragon flag above is
			// written in both cases.
			obj.paragonNumber = "" + paragonNumber;
		}

		// invoice number
		obj.invoiceNumber = invoiceNumber;

		return obj;
	}

	/**
	 * Appends the receipt body to baos and returns the row count after its last line. The order
	 * is: optional header logo, header lines, title with invoice number, paragon number and date
	 * if any, additional header, invoice line, items, total, double separator, payments with their
	 * separator, rounding, final texts, cash register code with tpg, creation time with receipt
	 * number, additional footer. Each line written directly adds one to the row and is followed by
	 * writeInvalidNotice; helpers return the new row.
	 */
	@Override
	public final int printBody(String tpg, AbstractPrinter printer, ChduContext parameterset,
			long slotId, ByteArrayOutputStream baos, int row) throws EKasaException 
	{
		int localRow = row;

		// Characters per row, used to size the total and rounding labels.
		int cpr = printer.getCharPerRow();

		// Only an IOException from the stream writes is turned into the generic print error;
		// EKasaException from the checks and helpers passes through unchanged.
		try
		{
			// check dates
			if (createDate.before(DateConstants.START_DATE)) 	{ throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE); }
			// Same check as for createDate above and as in configure; both dates must be non-null,
			// since before() on null throws NullPointerException.
			if (issueDate.before(DateConstants.START_DATE)) 		{ throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE); }

			PPEKKIdentity configData = parameterset.getIdentity();
			IdentityData id = configData.idData;
			// Checked before anything is written to baos; the identity supplies the cash register
			// code printed near the end.
			if (id == null) 		{ throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA); }

			// print logo
			if(logoHeader > 0) {
				baos.write(printer.printNvImage(logoHeader));
			}

			// header
			localRow = ParagonWriter.writeHeaderLines(printer, parameterset, slotId, baos, localRow, UNUSED_FLAG);

			// One builder is reused for several lines, and each use starts with setLength(0).
			StringBuilder sb = new StringBuilder();

			// tytul
			sb.setLength(0);
			sb.append(Localization.getString("paragon.payment_of_claim"));
			sb.append(": ");
			sb.append(invoiceNumber);

			List<String> bufRows2 = new ArrayList<String>();
			// The title may wrap over several printed rows, and each row adds one to localRow.
			printer.splitText(bufRows2, sb.toString(), true);
			for (String str : bufRows2)
			{
				baos.write(Printer.replaceEsc(printer, str).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				localRow++;
				ParagonWriter.writeInvalidNotice(printer, baos, localRow, UNUSED_FLAG);
			}

			if(hasParagonNumber())
			{
				// Paragon number and issue date are printed only for a paragon.
				localRow = ParagonWriter.writeWrappedParams(parameterset, UNUSED_FLAG, printer, baos, localRow
						, true
						, new String[] { Localization.getString("paragon.paragon_number")
										, ""+paragonNumber});

				// Uses the default locale and time zone; replacing the space joins date and time
				// with a comma, as dd.MM.yyyy,HH:mm:ss.
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				localRow = ParagonWriter.writeWrappedParams(parameterset, UNUSED_FLAG, printer, baos, localRow
						, false
						, new String[] { Localization.getString("paragon.paragon_date")
										, sdf.format(issueDate).replace(' ', ',')});
			}

			// Additional header
			localRow = ParagonWriter.writeAdditionalHeader(printer, parameterset, baos, localRow, UNUSED_FLAG, additionalHeader);

			// Faktura c.
			sb.setLength(0);
			sb.append(Localization.getString("paragon.payment_of_claim.invoice"));
			sb.append(" ");
			sb.append(invoiceNumber);

			bufRows2 = new ArrayList<String>();
			printer.splitText(bufRows2, sb.toString(), true);
			for (String str : bufRows2)
			{
				baos.write(Printer.replaceEsc(printer, str).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				localRow++;
				ParagonWriter.writeInvalidNotice(printer, baos, localRow, UNUSED_FLAG);
			}

			// print items
			for (MessageItemInterfaceParagon item : items)
			{
				// Each item prints itself in the MAIN section and returns the row it reached.
				localRow = item.print(printer, parameterset, baos, localRow, "", UNUSED_FLAG, MessageItemInterface.SECTION_TYPE.MAIN);
			}

			// Total claim amount
			sb.setLength(0);
			// The label is formatted to width cpr-13 so that it, the 9-wide number and " EUR" fill
			// one row: with cpr 42 that is 29 + 9 + 4 = 42 characters.
			sb.append(Printer.formatString(Localization.getString("paragon.total"), cpr-9-4, true));
			sb.append(Printer.formatNumber(getAmount(), 2, 9));
			sb.append(" EUR");
			baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
			baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
			localRow++;
			ParagonWriter.writeInvalidNotice(printer, baos, localRow, UNUSED_FLAG);

			// double separator
			baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
			baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
			localRow++;
			ParagonWriter.writeInvalidNotice(printer, baos, localRow, UNUSED_FLAG);

			// Payments
			if(payments.size() > 0)
			{
				// The separator after payments is printed only when at least one payment exists;
				// the one after the total is always printed.
				for (int i = 0; i < payments.size(); i++)
				{
					localRow = payments.get(i).print(printer, parameterset, baos, localRow
							, "", UNUSED_FLAG, MessageItemInterface.SECTION_TYPE.PAYMENT);
				}

				baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				localRow++;
				ParagonWriter.writeInvalidNotice(printer, baos, localRow, UNUSED_FLAG);
			}

			// Rounding
			if(getRounding() != 0
				|| (Configuration.getShowZeroRoundingAmount()))
			{
				// Printed when rounding is nonzero, or at zero when
				// Configuration.getShowZeroRoundingAmount() is true; it uses the same widths as
				// the total line.
				sb.setLength(0);
				sb.append(Printer.formatString(Localization.getString("paragon.rounding"), cpr-9-4, true));
				sb.append(Printer.formatNumber(getRounding(), 2, 9));
				sb.append(" EUR");
				baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				localRow++;
				ParagonWriter.writeInvalidNotice(printer, baos, localRow, UNUSED_FLAG);
			}

			// Final texts
			for (int i = 0; i < finalTexts.size(); i++)
			{
				localRow = finalTexts.get(i).print(printer, parameterset, baos, localRow
						, "", UNUSED_FLAG, MessageItemInterface.SECTION_TYPE.FINAL_TEXT);
			}

			// DKP and serial number
			sb.setLength(0);
			// Cash register code from the identity, formatted to 18 characters, is paired in one
			// wrapped line with tpg formatted to 12 characters under the "paragon.sn" label.
			sb.append(Localization.getString("paragon.dkp"));
			sb.append(Localization.getString(":"));
			sb.append(Printer.formatString(id.getOrganizationUnit().getCashRegisterCode(), 18, true));

			StringBuilder sb1 = new StringBuilder();
			sb1.append(Localization.getString("paragon.sn"));
			sb1.append(Localization.getString(":"));
			sb1.append(Printer.formatString(tpg, 12, true));
			localRow = ParagonWriter.writeWrappedParams(parameterset, UNUSED_FLAG, printer, baos, localRow
					, true
					, new String[] { sb.toString(), sb1.toString()});

			// The creation time, formatted to 20 characters, goes on the left. The right shows the
			// creation year and month, a slash and the receipt number padded to 5 digits, so
			// receipt 37 ends in /00037; %05d pads but never truncates, so 123456 stays whole.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

			sb.setLength(0);
			sb.append(Printer.formatString(sdf.format(createDate), 20, true));

			sb1.setLength(0);
			sb1.append(Printer.formatString(Localization.getString("paragon.number"), 3, false));
			sb1.append(":");
			sdf = new SimpleDateFormat("yyyyMM");
			sb1.append(sdf.format(createDate));
			sb1.append("/");
			sb1.append(String.format("%05d", receiptNumber));
			localRow = ParagonWriter.writeWrappedParams(parameterset, UNUSED_FLAG, printer, baos, localRow
					, true
					, new String[] { sb.toString(), sb1.toString()});

			// Additional footer
			localRow = ParagonWriter.writeAdditionalFooter(printer, parameterset, baos, localRow, UNUSED_FLAG, additionalFooter);

		} catch (IOException e) {
			// A write failure ends printing with the generic print error; bytes already in baos
			// stay there.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}


		return localRow;
	}

	/**
	 * Hands the whole fiscal section, with its identifiers and QR payload, to
	 * ParagonWriter.writeQrCodeSection and returns the row it reports.
	 */
	@Override
	public final int printFiscalFooter(AbstractPrinter printer, ChduContext parameterset,
			ByteArrayOutputStream baos, int row, String uniqueId, String receiptId,
			String taxOrganization, String qrKod) throws EKasaException 
	{
		int localRow = row;

		// print fiscal footer
		localRow = ParagonWriter.writeQrCodeSection(printer, parameterset, baos, localRow
				, UNUSED_FLAG, uniqueId, receiptId, taxOrganization, qrKod);

		return localRow;
	}

	/**
	 * Prints finalFooter split into rows, then the footer logo when logoFooter is above 0.
	 */
	@Override
	public final int printFinalFooter(String tpg, AbstractPrinter printer, ChduContext parameterset,
			ByteArrayOutputStream baos, int row) throws EKasaException
	{
		int localRow = row;

		try
		{
			List<String> bufRows2 = new ArrayList<String>();

			// finalFooter
			printer.splitText(bufRows2, finalFooter);
			for (String str : bufRows2)
			{
				baos.write(Printer.replaceEsc(printer, str).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				localRow++;
				// Here the row returned by writeInvalidNotice is kept, so any lines it adds are
				// counted.
				localRow = ParagonWriter.writeInvalidNotice(printer, baos, localRow, UNUSED_FLAG);
			}

			// print logo
			if(logoFooter > 0)
			{
				baos.write(printer.printNvImage(logoFooter));
			}
		}
		catch (IOException e)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}

		return localRow;
	}

	@Override
	public final boolean isElectronicReceipt() {
		if(email == null)
		{
			return false;
		}
		return true;
	}

	@Override
	public String getElectronicReceipt()
	{
		return null;
	}

	public void setAutoCutter(boolean autoCutter)
	{
		this.autoCutter = autoCutter;
	}

	@Override
	public final boolean isAutoCutter()
	{
		return autoCutter;
	}

	// Fills this document from receipt data
	public final void fillFromReceipt(EkasaReceipt obj) throws Exception 
	{
		// issueDate
		setIssueDate(ReceiptXml.parseDateTime(obj.issueDate));

		// createDate
		setCreateDate(ReceiptXml.parseDateTime(obj.createDate));

		// receiptNumber
		setReceiptNumber(ReceiptXml.parseScaled(obj.receiptNumber, 1));

		// amount
		setAmount(ReceiptXml.parseScaled(obj.amount, 100));

		// customer type 
		if(obj.customerId != null && (!obj.customerId.equals("")) 
				&& obj.customerIdType != null && (!obj.customerIdType.equals("")))
		{
			// Runs only when both the customer id and the id type are non-empty; a type other than
			// the four listed matches no case and sets no customer.
			switch(obj.customerIdType)
			{
				case "IC_DPH":
					setCustomer(Customer.getInstance(CUSTOMER_TYPE.IC_DPH, obj.customerIdType));
					break;
				case "DIC":
					setCustomer(Customer.getInstance(CUSTOMER_TYPE.DIC, obj.customerIdType));
					break;
				case "ICO":
					setCustomer(Customer.getInstance(CUSTOMER_TYPE.ICO, obj.customerIdType));
					break;
				case "INE":
					setCustomer(Customer.getInstance(CUSTOMER_TYPE.INE, obj.customerIdType));
					break;
			}
		}

		// invoice number
		setInvoiceNumber(obj.invoiceNumber);

		// paragon number
		Long pn;
		if (obj.paragonNumber != null && (!obj.paragonNumber.equals(""))) {
			// Non-numeric text throws NumberFormatException, which passes out through the method's
			// throws Exception; null or empty text means no paragon.
			pn = Long.parseLong(obj.paragonNumber);
		}
		else
		{
			pn = null;
		}
		setParagonNumber(pn);


		return ;
	}

	/**
	 * Checks the fields in a fixed order and throws on the first failure. createDate, issueDate
	 * and invoiceNumber must be set, because a null makes these checks throw NullPointerException.
	 */
	@Override
	public final void configure(PPEKKConfiguration config) throws EKasaException 
	{
		// check dates
		if (createDate.before(DateConstants.START_DATE)) 
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
		}

		// check dates
		if (issueDate.before(DateConstants.START_DATE)) 
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
		}

		//check amount
		if(amount < -1000000000L 
		|| amount > 1000000000L)
		{
			// The allowed range is ±1,000,000,000 hundredths, that is ±10,000,000.00, with both
			// ends included.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}

		if(invoiceNumber.length() <= 0 
		|| invoiceNumber.length() > 50)
		{
			// The invoice number must be 1 to 50 characters long.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}

		// check paragon number
		if(paragonNumber != null && paragonNumber < 1L)
		{
			// Zero and negative paragon numbers are rejected; null means no paragon and passes.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}

		return ;
	}

	@Override
	public final Signer toMessage(ChduContext parameterset) 
	{
		// The receipt data itself is the message, so EkasaReceipt must be a Signer.
		return getReceiptData();
	}

}
