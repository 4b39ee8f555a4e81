/*
 * Holds a receipt's fields and items as strings, signs their key fields, builds a SOAP request
 * from them, sends it, and formats receipt sections as printer bytes. createRequest builds a
 * SwidGenerator from a SignatureConfig and feeds it the pipe-joined key fields. It then hands that
 * signer and an EkasaReceipt copy of the fields to ReceiptXml, which builds the body. sign runs
 * createRequest, sends the body through EkasaSender and copies the reply onto the ReceiptResponse
 * that createRequest just created. parse fills a new Receipt from XML by tag name. The static
 * print helpers in ReceiptItem append to a shared ByteArrayOutputStream and pass a row counter
 * from one call to the next.
 */
package root.for_;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;

import root.do_.ItemData;
import root.do_.SoapSigner;
import root.do_.SignatureConfig;
import root.do_.SwidGenerator;
import root.do_.EkasaRequest;
import root.do_.Signer;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.platform.Platform;

/**
 * Implements Signer through sign and createRequest; each createRequest replaces signer,
 * sigRequest, configuration and receiptResponse, and sign then reads those same fields, so the
 * state always belongs to the latest request.
 */
public final class Receipt implements Signer
{
	/**
	 * Receipt fields are plain public strings, also reachable through getters and setters; nothing
	 * here checks their format, and fields that are never set stay null.
	 */
	public String amount;
	public String issueDate;
	public String createDate;
	public String receiptNumber;
	public String invoiceNumber;
	public String paragonNumber;
	public String dic;
	public String icDph;
	public String ico;
	public String customerId;
	public String customerIdType;
	public String cashRegisterCode;
	public String paragon;
	public String basicVatAmount;
	public String reducedVatAmount;
	public String taxBaseBasic;
	public String taxBaseReduced;
	public String taxFreeAmount;
	public String receiptType;
	public String sendingCount;
	/**
	 * Null unless set directly or filled by parse from a non-null item list; toReceiptData copies
	 * it item by item.
	 */
	public List<ReceiptItem> items;
	/**
	 * Set by createRequest; its tagId and signature feed both the returned EkasaRequest and the
	 * OKP and PKP values that sign copies into the response.
	 */
	private SwidGenerator signer;
	private root.for_.ReceiptXml sigRequest;
	private root.do_.EkasaSender client;
	private String signature;
	private SignatureConfig configuration;
	/**
	 * Created fresh by createRequest, then filled and returned by sign.
	 */
	private ReceiptResponse receiptResponse;

	/**
	 * Read from the Exception tag by parse and copied into the request data by toReceiptData.
	 */
	public String exception;

	public final String getParagonNumber()
	{
		return paragonNumber;
	}

	public final void setParagonNumber(String paragonNumber)
	{
		this.paragonNumber = paragonNumber;
	}

	public final String getException()
	{
		return exception;
	}

	public final void setException(String exception)
	{
		this.exception = exception;
	}

	private ReceiptResponse getReceiptResponse()
	{
		return receiptResponse;
	}

	private void setReceiptResponse(ReceiptResponse pReceiptResponse)
	{
		this.receiptResponse = pReceiptResponse;
	}

	private String getSignature()
	{
		return signature;
	}

	private void setSignature(String pSignature)
	{
		this.signature = pSignature;
	}

	private void readSignature() throws IOException, WSSecurityException, CertificateException, NoSuchAlgorithmException, KeyStoreException, CredentialException
	{
		signature = sigRequest.buildSoapBody();
	}

	@Override
	public final ItemData sign(SignatureConfig pConfiguration) throws IOException, SignatureException, ParseException, NoSuchAlgorithmException, WSSecurityException, CertificateException, KeyStoreException, CredentialException
	{
		// Besides building the request, this call resets receiptResponse and signer, which the
		// lines below read.
		EkasaRequest response = createRequest(pConfiguration);
		String s = response.request;
		// The sender fills the reply type of root.for_.EkasaReceipt; its values are copied onto this one.
		root.for_.EkasaReceipt.Info reply = new root.for_.EkasaReceipt().new Info();
		// The sender is aimed at the configured url, port and timeout and writes its result into
		// reply; its last argument is passed as null.
		client = new root.do_.EkasaSender(pConfiguration.url, pConfiguration.port, pConfiguration.timeout, reply, null);
		// The request body goes to the sender here; reply is read only after this call returns.
		client.parseReceipt(s);
		// This is the object createRequest has just made, so a second sign call returns a new
		// object instead of updating this one.
		ReceiptResponse response2 = receiptResponse;
		response2.id = reply.id;
		response2.response = reply.response;
		response2.status = reply.status;
		response2.errorCode = reply.errorCode;
		response2.errorResponse = reply.errorResponse;
		response2.httpCode = reply.httpCode;

		response2.okp = signer.tagId;
		// PKP is filled from the signer's value through SoapSigner.bytesToString, the same conversion createRequest
		// uses for its result.
		response2.pkp = SoapSigner.bytesToString(signer.signature);
		// The request that is kept is the same SOAP body string that was passed to the sender.
		response2.request = s;

		return response2;
	}

	@Override
	public final EkasaRequest createRequest(SignatureConfig pConfiguration) throws NoSuchAlgorithmException, SignatureException, ParseException, IOException, WSSecurityException, CertificateException, KeyStoreException, CredentialException
	{
		// A null configuration fails here, before any state is replaced.
		if (pConfiguration == null)
		{
			throw new NullPointerException();
		}
		// A fresh response object is created on every call. sign copies the reply's values onto
		// this object, so createRequest must run first.
		receiptResponse = new ReceiptResponse();

		configuration = pConfiguration;

		// A new generator is built on every call from the configuration's key store, algorithm,
		// digest, certificate, alias, password and key store path.
		signer = new SwidGenerator(pConfiguration.keyStore,
		                  pConfiguration.signature,
		                  pConfiguration.messageDigest,
		                  pConfiguration.certificate,
		                  pConfiguration.alias,
		                  pConfiguration.password,
		                  pConfiguration.keystore_path);

		// signed data: DIC|cash register code|receipt type|receipt number|create date|amount
		String value = "" + dic + "|" +
		               cashRegisterCode + "|" +
		               receiptType + "|" +
		               receiptNumber + "|" +
		               createDate + "|" +
		               amount;
		// `pConfiguration.swid` is passed along with the pipe-joined fields. Any null field is
		// joined as the text "null", so field order and null handling change the signed bytes.
		signer.generate(value, pConfiguration.swid);

		// For dic 123, cash register code A1, receipt type PD, receipt number 5, create date D and
		// amount 10.00, the generator received 123|A1|PD|5|D|10.00. ReceiptXml then gets this
		// signer together with a copy of the fields from toReceiptData.
		sigRequest = new root.for_.ReceiptXml(signer, toReceiptData());

		// The body is built from sigRequest; the second and third arguments are the same PKP text
		// and tag id that sign copies into the response.
		return new EkasaRequest(sigRequest.buildSoapBody(), SoapSigner.bytesToString(signer.signature), signer.tagId);
	}

	/**
	 * Builds a new Receipt by looking up each field under its tag name, so whatever extractValue
	 * returns for a missing tag becomes that field's value.
	 */
	public static Receipt parse(String xml)
	{
		Receipt r = new Receipt();

		r.amount = SoapSigner.extractValue(xml, "Amount");
		r.issueDate = SoapSigner.extractValue(xml, "IssueDate");
		r.createDate = SoapSigner.extractValue(xml, "CreateDate");
		r.receiptNumber = SoapSigner.extractValue(xml, "ReceiptNumber");
		r.invoiceNumber = SoapSigner.extractValue(xml, "InvoiceNumber");
		r.paragonNumber = SoapSigner.extractValue(xml, "ParagonNumber");
		r.dic = SoapSigner.extractValue(xml, "Dic");
		r.icDph = SoapSigner.extractValue(xml, "IcDph");
		r.ico = SoapSigner.extractValue(xml, "Ico");
		r.customerId = SoapSigner.extractValue(xml, "CustomerId");
		r.customerIdType = SoapSigner.extractValue(xml, "CustomerIdType");
		r.cashRegisterCode = SoapSigner.extractValue(xml, "CashRegisterCode");
		r.paragon = SoapSigner.extractValue(xml, "Paragon");
		r.receiptType = SoapSigner.extractValue(xml, "ReceiptType");
		r.sendingCount = SoapSigner.extractValue(xml, "SendingCount");
		r.exception = SoapSigner.extractValue(xml, "Exception");
		// Items are parsed through a throwaway EkasaReceipt; when parseItems returns null, items
		// stays null rather than becoming an empty list.
		List<root.for_.EkasaReceipt.Item> parsedItems = SoapSigner.parseItems(xml, new root.for_.EkasaReceipt());
		if (parsedItems != null)
		{
			r.items = new ArrayList<ReceiptItem>();
			for (root.for_.EkasaReceipt.Item parsed : parsedItems)
			{
				// Each parsed item keeps a reference to the receipt being built.
				ReceiptItem item = new ReceiptItem(r);
				item.itemType = parsed.itemType;
				item.name = parsed.name;
				item.price = parsed.price;
				item.quantity = parsed.quantity;
				item.referenceReceiptId = parsed.referenceReceiptId;
				item.vatRate = parsed.vatRate;
				item.specialRegulation = parsed.specialRegulation;
				item.sellerIdType = parsed.sellerIdType;
				item.sellerId = parsed.sellerId;
				item.voucherNumber = parsed.voucherNumber;
				r.items.add(item);
			}
		}
		r.basicVatAmount = SoapSigner.extractValue(xml, "BasicVatAmount");
		r.reducedVatAmount = SoapSigner.extractValue(xml, "ReducedVatAmount");
		r.taxBaseBasic = SoapSigner.extractValue(xml, "TaxBaseBasic");
		r.taxBaseReduced = SoapSigner.extractValue(xml, "TaxBaseReduced");
		r.taxFreeAmount = SoapSigner.extractValue(xml, "TaxFreeAmount");

		return r;
	}

	/**
	 * The request builder takes the receipt as root.for_.EkasaReceipt (this receipt under its other name):
	 * the fields and items are copied into one.
	 */
	private root.for_.EkasaReceipt toReceiptData()
	{
		// A new object is made on each call, so setting this receipt's fields afterwards does not
		// change the data already handed to ReceiptXml.
		root.for_.EkasaReceipt data = new root.for_.EkasaReceipt();
		data.amount = amount;
		data.issueDate = issueDate;
		data.createDate = createDate;
		data.receiptNumber = receiptNumber;
		data.invoiceNumber = invoiceNumber;
		data.paragonNumber = paragonNumber;
		data.dic = dic;
		data.icDph = icDph;
		data.ico = ico;
		data.customerId = customerId;
		data.customerIdType = customerIdType;
		data.cashRegisterCode = cashRegisterCode;
		data.paragon = paragon;
		data.basicVatAmount = basicVatAmount;
		data.reducedVatAmount = reducedVatAmount;
		data.taxBaseBasic = taxBaseBasic;
		data.taxBaseReduced = taxBaseReduced;
		data.taxFreeAmount = taxFreeAmount;
		data.receiptType = receiptType;
		data.sendingCount = sendingCount;
		data.exception = exception;
		// With no items, the copy's items field is left at whatever value EkasaReceipt starts
		// with.
		if (items != null)
		{
			data.items = new ArrayList<root.for_.EkasaReceipt.Item>();
			for (ReceiptItem item : items)
			{
				// Each item copy is an inner instance of data, with data passed both as the
				// enclosing instance and as the argument.
				root.for_.EkasaReceipt.Item copy = data.new Item(data);
				copy.itemType = item.itemType;
				copy.name = item.name;
				copy.price = item.price;
				copy.quantity = item.quantity;
				copy.referenceReceiptId = item.referenceReceiptId;
				copy.vatRate = item.vatRate;
				copy.specialRegulation = item.specialRegulation;
				copy.sellerIdType = item.sellerIdType;
				copy.sellerId = item.sellerId;
				copy.voucherNumber = item.voucherNumber;
				data.items.add(copy);
			}
		}
		return data;
	}

	private static Signer readFromFile(String fileName) throws IOException
	{
		FileInputStream fis = new FileInputStream(fileName);

		StringBuilder sb = new StringBuilder();
		try
		{
			Reader reader = new InputStreamReader(fis, "UTF-8");
			for (int c; (c = reader.read()) != -1; sb.append((char) c))
			{}
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
		return parse(sb.toString());
	}

	/**
	 * Package-private; it is null until createRequest has run, and after that it holds the
	 * configuration from the most recent call.
	 */
	final SignatureConfig getConfiguration()
	{
		return configuration;
	}

	public final String getSendingCount()
	{
		return sendingCount;
	}

	public final void setSendingCount(String pCounter)
	{
		this.sendingCount = pCounter;
	}

	public final String getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public final void setInvoiceNumber(String invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public final String getAmount()
	{
		return amount;
	}

	public final void setAmount(String amount)
	{
		this.amount = amount;
	}

	public final String getIssueDate()
	{
		return issueDate;
	}

	public final void setIssueDate(String issueDate)
	{
		this.issueDate = issueDate;
	}

	public final String getCreateDate()
	{
		return createDate;
	}

	public final void setCreateDate(String createDate)
	{
		this.createDate = createDate;
	}

	public final String getReceiptNumber()
	{
		return receiptNumber;
	}

	public final void setReceiptNumber(String receiptNumber)
	{
		this.receiptNumber = receiptNumber;
	}

	public final String getDic()
	{
		return dic;
	}

	public final void setDic(String dic)
	{
		this.dic = dic;
	}

	public final String getIcDph()
	{
		return icDph;
	}

	public final void setIcDph(String icDph)
	{
		this.icDph = icDph;
	}

	public final String getIco()
	{
		return ico;
	}

	public final void setIco(String ico)
	{
		this.ico = ico;
	}

	public final String getCustomerId()
	{
		return customerId;
	}

	public final void setCustomerId(String customerId)
	{
		this.customerId = customerId;
	}

	public final String getCustomerIdType()
	{
		return customerIdType;
	}

	public final void setCustomerIdType(String customerIdType)
	{
		this.customerIdType = customerIdType;
	}

	public final String getCashRegisterCode()
	{
		return cashRegisterCode;
	}

	public final void setCashRegisterCode(String cashRegisterCode)
	{
		this.cashRegisterCode = cashRegisterCode;
	}

	public final String getParagon()
	{
		return paragon;
	}

	public final void setParagon(String paragon)
	{
		this.paragon = paragon;
	}

	public final String getBasicVatAmount()
	{
		return basicVatAmount;
	}

	public final void setBasicVatAmount(String basicVatAmount)
	{
		this.basicVatAmount = basicVatAmount;
	}

	public final String getReducedVatAmount()
	{
		return reducedVatAmount;
	}

	public final void setReducedVatAmount(String reducedVatAmount)
	{
		this.reducedVatAmount = reducedVatAmount;
	}

	public final String getTaxFreeAmount()
	{
		return taxFreeAmount;
	}

	public final void setTaxFreeAmount(String taxFreeAmount)
	{
		this.taxFreeAmount = taxFreeAmount;
	}

	public final String getReceiptType()
	{
		return receiptType;
	}

	public final void setReceiptType(String receiptType)
	{
		this.receiptType = receiptType;
	}

	public final String getTaxBaseBasic()
	{
		return taxBaseBasic;
	}

	public final void setTaxBaseBasic(String taxBaseBasic)
	{
		this.taxBaseBasic = taxBaseBasic;
	}

	public final String getTaxBaseReduced()
	{
		return taxBaseReduced;
	}

	public final void setTaxBaseReduced(String taxBaseReduced)
	{
		this.taxBaseReduced = taxBaseReduced;
	}

	public final List<ReceiptItem> getItems()
	{
		return items;
	}

	public final void setItems(List<ReceiptItem> Items)
	{
		this.items = Items;
	}

	/**
	 * Reply holder returned by sign. The id, response, status, error code, error response and HTTP
	 * code come from the sender's reply. okp, pkp and request are set from the signer and from the
	 * body that was sent.
	 */
	public static class ReceiptResponse implements ItemData
	{
		public String id;
		String okp;
		String pkp;
		String request;
		public String response;
		public String status;
		public String errorCode;
		public String errorResponse;
		public Integer httpCode;
		private Receipt receipt;
		/**
		 * The key text is stored encoded; verify decodes and parses it on each call.
		 */
		private static final String PUBLIC_KEY = "LS0tLS1CRUdJTiBQVUJMSUMgS0VZLS0tLS0KTUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUEyRXdFbTJwMHdrUXFLaVd3ck9ETgovUlhQY0tkSjFvbXgrbXpMcWM3UFc1eUNqUEhjSlZoTXBtL3hRY0ZEcnZBSkFhRDVHdEJHWkV6dW80UnFTd29jCi9ZQkZlNjF0dkhuRFdxN256M29JbXptTlEybFBWVEMrNGFMNExNaDV5TDFhN3pGR0w2RldCcUQza2s2RFA1aGoKWmNqYzlIU3YzbW56Ni84dFk2RDVFT1BIejJFbm9Tek5hMjVsTW5zeFczbUlrd3ZnMEpXWjRlR1dDWmhqa1Q2MQpacFZTSitrZENTd28xYWpnQzRZZlNxWTNhVGZvZ2t4MTNYZjA0ZmplcisvTWR1SGJyVW1FTkp2UDJPL29TSWNXCk9GREpWWDR4TmU0cTdnVnFHd3pXeWw2cENWM3JBWGtUYjVPNFZlVTUwMnN1TXE3VHQyZzVCRWRXbVV1VTV4UXcKZlFJREFRQUIKLS0tLS1FTkQgUFVCTElDIEtFWS0tLS0t";

		public ReceiptResponse(Receipt pReceipt)
		{
			this.receipt = pReceipt;
		}

		public ReceiptResponse()
		{}

		@Override
		public final String getPkp()
		{
			return pkp;
		}

		public final void setPkp(String pkp)
		{
			this.pkp = pkp;
		}

		public final void setStatus(String status)
		{
			this.status = status;
		}

		@Override
		public final String getOkp()
		{
			return okp;
		}

		public final void setOkp(String okp)
		{
			this.okp = okp;
		}

		@Override
		public final String getId()
		{
			return id;
		}

		public final void setErrorCode(String errorCode)
		{
			this.errorCode = errorCode;
		}

		public final void setErrorResponse(String errorResponse)
		{
			this.errorResponse = errorResponse;
		}

		public final void setHttpCode(Integer httpCode)
		{
			this.httpCode = httpCode;
		}

		@Override
		public final Integer getHttpCode()
		{
			return httpCode;
		}

		@Override
		public final String getErrorCode()
		{
			return errorCode;
		}

		@Override
		public final String getErrorResponse()
		{
			return errorResponse;
		}

		public final void setId(String id)
		{
			this.id = id;
		}

		@Override
		public final String getRequest()
		{
			return request;
		}

		@Override
		public final String getResponse()
		{
			return response;
		}

		@Override
		public final String getStatus()
		{
			return status;
		}

		public final void setResponse(String response)
		{
			this.response = response;
		}

		public final void setRequest(String request)
		{
			this.request = request;
		}

		private static boolean verifySignature(byte[] data, byte[] signature, PublicKey publicKey) throws Exception
		{
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(publicKey);
			verifier.update(data);
			return verifier.verify(signature);
		}

		// checks an SHA256withRSA signature against the built-in public key
		public static boolean verify(byte[] data, byte[] signature) throws Exception
		{
			// The key is decoded and parsed again on every call, and a failure in decoding,
			// parsing or the JCA lookup surfaces as an exception instead of false.
			byte[] publicKeyBytes = Platform.Base64Decode(PUBLIC_KEY);
			PublicKey publicKey = root.class_.PemKeys.parsePublicKey(new String(publicKeyBytes));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(publicKey);
			verifier.update(data);
			// Returns false when the signature does not match data under the built-in key.
			return verifier.verify(signature);
		}
	}

	/**
	 * Line item data held as strings, plus static print helpers. Each helper appends bytes to baos
	 * and takes a row count, adding one for each CRLF it writes, then returns it. Callers pass the
	 * returned count into the next helper.
	 */
	public static class ReceiptItem
	{
		public String itemType;
		public String name;
		public String price;
		public String quantity;
		public String referenceReceiptId;
		public String vatRate;
		public String specialRegulation;
		public String sellerIdType;
		public String sellerId;
		public String voucherNumber;
		private Receipt receipt;

		public ReceiptItem(Receipt pReceipt)
		{
			this.receipt = pReceipt;
		}

		public ReceiptItem()
		{}

		public final String getSpecialRegulation()
		{
			return specialRegulation;
		}

		public final void setSpecialRegulation(String specialRegulation)
		{
			this.specialRegulation = specialRegulation;
		}

		public final String getSellerIdType()
		{
			return sellerIdType;
		}

		public final void setSellerIdType(String sellerIdType)
		{
			this.sellerIdType = sellerIdType;
		}

		public final String getSellerId()
		{
			return sellerId;
		}

		public final void setSellerId(String sellerId)
		{
			this.sellerId = sellerId;
		}

		public final String getVoucherNumber()
		{
			return voucherNumber;
		}

		public final void setVoucherNumber(String voucherNumber)
		{
			this.voucherNumber = voucherNumber;
		}

		public final String getItemType()
		{
			return itemType;
		}

		public final void setItemType(String itemType)
		{
			this.itemType = itemType;
		}

		public final String getName()
		{
			return name;
		}

		public final void setName(String name)
		{
			this.name = name;
		}

		public final String getPrice()
		{
			return price;
		}

		public final void setPrice(String price)
		{
			this.price = price;
		}

		public final String getQuantity()
		{
			return quantity;
		}

		public final void setQuantity(String quantity)
		{
			this.quantity = quantity;
		}

		public final String getReferenceReceiptId()
		{
			return referenceReceiptId;
		}

		public final void setReferenceReceiptId(String referenceReceiptId)
		{
			this.referenceReceiptId = referenceReceiptId;
		}

		public final String getVatRate()
		{
			return vatRate;
		}

		public final void setVatRate(String vatRate)
		{
			this.vatRate = vatRate;
		}

		// on an invalid receipt, every even row is followed by the "invalid" mark
		public static int printInvalidMark(AbstractPrinter printer, ByteArrayOutputStream baos, int row, boolean invalid) throws EKasaException
		{
			try
			{
				// Example: printing rows 1 to 4 in turn puts a mark after rows 2 and 4. The mark
				// line itself is not counted, and row comes back unchanged, so callers here ignore
				// the result.
				if (invalid && row % 2 == 0)
				{
					// The mark text is localized, encoded in the printer's charset and wrapped in
					// the printer's transport container, as every printed line is.
					baos.write(printer.getTransportContainer(Localization.getString("paragon.invalid").getBytes(printer.getCharset())));
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				}
				return row;
			}
			catch (IOException e)
			{
				// An IOException becomes an EKasaException with the general print error code, as
				// in the other wrapping helpers here.
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
			}
		}

		public static int printHeader(AbstractPrinter printer, sk.renbelix.chdu.parameter.ChduContext configuration, long deviceId, ByteArrayOutputStream baos, int row, boolean invalid) throws EKasaException
		{
			try
			{
				// Without identity data nothing is written, and the method ends with the
				// NO_IDENTITY_DATA error.
				if (configuration.getIdentity() != null && configuration.getIdentity().idData != null)
				{
					// Identity header texts come first; each is split to the printer width with
					// the third flag set, and each resulting line takes one row.
					for (String text : configuration.getIdentity().idData.getHeader(printer, deviceId))
					{
						List<String> lines = new ArrayList<>();
						printer.splitText(lines, text, true);
						for (String line : lines)
						{
							baos.write(printer.getTransportContainer(Printer.replaceEsc(printer, line).getBytes(printer.getCharset())));
							baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
							row++;
							printInvalidMark(printer, baos, row, invalid);
						}
					}
					String[] header = configuration.getConfiguration().headerLines;
					// trailing empty header lines are not printed
					int last = header.length - 1;
					// For the lines A, empty, B, empty, null, last moves from 4 down to 2, so A,
					// the inner empty line and B are printed; an array of only empty lines leaves
					// last at -1 and prints none.
					while (last >= 0 && (header[last] == null || header[last].equals("")))
					{
						last--;
					}
					for (int j = 0; j <= last; j++)
					{
						List<String> lines = new ArrayList<>();
						printer.splitText(lines, header[j], true);
						for (String line : lines)
						{
							baos.write(printer.getTransportContainer(Printer.replaceEsc(printer, line).getBytes(printer.getCharset())));
							baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
							row++;
							printInvalidMark(printer, baos, row, invalid);
						}
					}
					return row;
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
			}
			catch (IOException e)
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
			}
		}

		public static int printAdditionalHeader(AbstractPrinter printer, sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row, boolean invalid, String additionalHeader) throws EKasaException
		{
			try
			{
				// The additional header is split with the two-argument form, unlike the header
				// lines above.
				if (additionalHeader != null)
				{
					List<String> lines = new ArrayList<>();
					printer.splitText(lines, additionalHeader);
					for (String line : lines)
					{
						baos.write(printer.getTransportContainer(Printer.replaceEsc(printer, line).getBytes(printer.getCharset())));
						baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
						row++;
						printInvalidMark(printer, baos, row, invalid);
					}
				}
				else
				{
					// A null additional header still takes one row: an empty container followed by
					// CRLF.
					baos.write(printer.getTransportContainer(new byte[0]));
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					row++;
					printInvalidMark(printer, baos, row, invalid);
				}
				// A separator row closes the block in every case, so the count grows by at least
				// two; for a null header it grows by exactly two.
				baos.write(printer.getTransportContainer(Printer.replaceEsc(printer, printer.getSingleSeparator()).getBytes(printer.getCharset())));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				row++;
				printInvalidMark(printer, baos, row, invalid);
				return row;
			}
			catch (IOException e)
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
			}
		}

		public static int printCodes(AbstractPrinter printer, sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row, boolean invalid, String uid, String pkp, String okp, String qrCode) throws EKasaException
		{
			// The shorter form prints the labels as well as the QR code.
			return printCodes(printer, configuration, baos, row, invalid, uid, pkp, okp, qrCode, false);
		}

		// prints UID (or PKP when there is no UID), OKP and the QR code
		public static int printCodes(AbstractPrinter printer, sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row, boolean invalid, String uid, String pkp, String okp, String qrCode, boolean onlyQrCode) throws EKasaException
		{
			try
			{
				StringBuilder sb = new StringBuilder();
				QR_CODE_TYPE qrCodeType;
				// A non-empty uid selects the V3_CLM QR type and a UID line; a null or empty uid
				// selects V5_CLM and a PKP line instead.
				if (uid != null && !uid.equals(""))
				{
					qrCodeType = QR_CODE_TYPE.V3_CLM;
					if (!onlyQrCode)
					{
						sb.setLength(0);
						sb.append(Localization.getString("paragon.uid"));
						sb.append(":");
						sb.append(uid);
						List<String> lines = new ArrayList<>();
						printer.splitText(lines, sb.toString());
						for (String line : lines)
						{
							baos.write(printer.getTransportContainer(Printer.replaceEsc(printer, line).getBytes(printer.getCharset())));
							baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
							row++;
							printInvalidMark(printer, baos, row, invalid);
						}
					}
				}
				else
				{
					qrCodeType = QR_CODE_TYPE.V5_CLM;
					if (!onlyQrCode)
					{
						sb.setLength(0);
						sb.append(Localization.getString("paragon.pkp"));
						sb.append(":");
						sb.append(pkp);
						List<String> lines = new ArrayList<>();
						printer.splitText(lines, sb.toString());
						for (String line : lines)
						{
							baos.write(printer.getTransportContainer(Printer.replaceEsc(printer, line).getBytes(printer.getCharset())));
							baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
							row++;
							printInvalidMark(printer, baos, row, invalid);
						}
					}
				}
				// The OKP line is printed in both cases unless only the QR code is wanted.
				if (!onlyQrCode)
				{
					sb.setLength(0);
					sb.append(Localization.getString("paragon.okp"));
					sb.append(":");
					sb.append(okp);
					List<String> lines = new ArrayList<>();
					printer.splitText(lines, sb.toString());
					for (String line : lines)
					{
						baos.write(printer.getTransportContainer(Printer.replaceEsc(printer, line).getBytes(printer.getCharset())));
						baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
						row++;
						printInvalidMark(printer, baos, row, invalid);
					}
				}
				// The QR code bytes go out as the printer returns them, with no transport
				// container or CRLF added here.
				baos.write(printer.getQrCode(qrCode, qrCodeType));
				// With onlyQrCode the QR code is not counted, so the row passed in is returned;
				// otherwise the code counts as one row and the centered check text follows.
				if (!onlyQrCode)
				{
					row++;
					printInvalidMark(printer, baos, row, invalid);
					// The check text is centered first, turned back into a string with the
					// printer's charset, then split like the other lines.
					String txt = new String(Printer.alignText(printer, Localization.getString("paragon.check_qrcode"), PRINT_ALIGNMENT.CENTER), printer.getCharset());
					List<String> lines = new ArrayList<>();
					printer.splitText(lines, txt, true);
					for (String line : lines)
					{
						baos.write(printer.getTransportContainer(Printer.replaceEsc(printer, line).getBytes(printer.getCharset())));
						baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
						row++;
						printInvalidMark(printer, baos, row, invalid);
					}
					return row;
				}
				return row;
			}
			catch (IOException e)
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
			}
		}

		public static int printAdditionalFooter(AbstractPrinter printer, sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row, boolean invalid, String additionalFooter) throws EKasaException
		{
			try
			{
				// A null footer writes nothing and returns row unchanged.
				if (additionalFooter != null)
				{
					List<String> lines = new ArrayList<>();
					printer.splitText(lines, additionalFooter);
					for (String line : lines)
					{
						baos.write(printer.getTransportContainer(Printer.replaceEsc(printer, line).getBytes(printer.getCharset())));
						baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
						row++;
						printInvalidMark(printer, baos, row, invalid);
					}
					return row;
				}
				return row;
			}
			catch (IOException e)
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
			}
		}

		public static int printTextWithValue(AbstractPrinter printer, sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row, boolean invalid, String text, String addText) throws EKasaException
		{
			// This public overload passes the caller's invalid flag along, so rows printed
			// through it get the "invalid" mark like the other rows.
			return printTextWithValue(printer, configuration, baos, row, invalid, text, addText, printer.getCharPerRow(), false);
		}

		// prints text with a right-aligned value; the value goes to its own row when fewer than 9 chars remain
		private static int printTextWithValue(AbstractPrinter printer, sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row, boolean invalid, String text, String addText, int chars, boolean announcement) throws EKasaException
		{
			try
			{
				// l is the printable length of text; l % chars is how much of its last row the
				// text fills.
				int l = Printer.getPrintableLength(printer, text, false);
				// With 32 chars per row, a text of length 20 leaves 12, so the value shares its
				// row. A length of 28 leaves 4, which is below 9, so a CRLF is written and the
				// value gets a full 32 chars.
				int emptyChars = chars - l % chars;
				baos.write(printer.getTransportContainer(Printer.replaceEsc(printer, text).getBytes(printer.getCharset())));
				if (emptyChars < 9)
				{
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					row++;
					printInvalidMark(printer, baos, row, invalid);
					emptyChars = chars;
				}
				// The value is padded by alignText to exactly emptyChars, right-aligned, after the
				// text that has already been written.
				baos.write(printer.getTransportContainer(Printer.alignText(printer, addText, PRINT_ALIGNMENT.RIGHT, emptyChars, false, false)));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				row++;
				printInvalidMark(printer, baos, row, invalid);
				return row;
			}
			catch (IOException e)
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
			}
		}

		// joins the first two params on one row, wrapping when the row would overflow
		public static int printWrapped(sk.renbelix.chdu.parameter.ChduContext configuration, boolean printInvalid, AbstractPrinter printer, ByteArrayOutputStream baos, int row, boolean space, String[] params) throws EKasaException, IOException
		{
			// Only params[0] and params[1] are read, and both must be non-null because their
			// lengths are taken.
			int charPerRow = printer.getCharPerRow();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 2; i++)
			{
				String text = params[i];
				// Example with 32 chars per row: parts of 20 and 15 give 35, which is above 32, so
				// the first part is written on its own row and the second starts a new one, adding
				// two rows. Parts of 10 and 15 fit and are joined, adding one row.
				if (sb.length() + text.length() > charPerRow)
				{
					// Unlike the helpers above, an IOException here is not wrapped and reaches the
					// caller unchanged.
					baos.write(printer.getTransportContainer(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset())));
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					row++;
					printInvalidMark(printer, baos, row, printInvalid);
					sb.setLength(0);
				}
				// A space is added only between parts on the same row, never at the start of a
				// row.
				if (space && sb.length() > 0)
				{
					sb.append(" ");
				}
				sb.append(text);
			}
			// Whatever is still buffered is written as the final row.
			if (sb.length() > 0)
			{
				baos.write(printer.getTransportContainer(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset())));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				row++;
				printInvalidMark(printer, baos, row, printInvalid);
				sb.setLength(0);
			}
			return row;
		}
	}
}
