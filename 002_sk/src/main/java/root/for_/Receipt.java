package root.for_;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;

import root.do_.byte_;
import root.do_.char_;
import root.do_.for_;
import root.do_.new_;
import root.do_.try_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

/**
 * <p>
 * Účtovný doklad
 * </p>
 * 
 * 
 */
public final class Receipt implements try_
{
	/**
	 * Celková suma uhradená odberateľom za kúpené tovary alebo služby vrátane
	 * dane z pridanej hodnoty.
	 */
	public String amount;

	/**
	 * Dátum a čas uskutočnenia účtovného prípadu.
	 */
	public String issueDate;

	/**
	 * Dátum a čas vytvorenia účtovného dokladu.
	 */
	public String createDate;

	/**
	 * Poradové číslo účtovného dokladu.
	 */
	public String receiptNumber;

	/**
	 * Identifikátor faktúry, ktorá súvisí s účtovným dokladom, v prípade ak je
	 * objekt vytvoreny v ramci už existujúcej faktúry.
	 */
	public String invoiceNumber;

	/**
	 * Identifikátor paragónu, ktorý súvisí s účtovným dokladom, v prípade ak je
	 * objekt vytvoreny v ramci už existujúceho paragónu.
	 * 
	 */
	public String paragonNumber;

	/**
	 * Daňové identifikačné číslo predajcu.
	 */
	public String dic;

	/**
	 * IČ DPH predajcu.
	 */
	public String icDph;

	/**
	 * Identifikačné číslo organizácie predajcu.
	 */
	public String ico;

	/**
	 * Identifikátor odberateľa.
	 */
	public String customerId;

	/**
	 * Typ identifikátora odberateľa.
	 */
	public String customerIdType;

	/**
	 * Kód elektronickej registračnej pokladnice, ktorá vystavila účtovný doklad
	 */
	public String cashRegisterCode;

	/**
	 * Atribút indikujúci či bol doklad odoslaný ako platný/neplatný.
	 */
	public String paragon;

	/**
	 * Suma DPH v prvej sadzbe.
	 */
	public String basicVatAmount;

	/**
	 * Suma DPH v druhej sadzbe.
	 */
	public String reducedVatAmount;

	/**
	 * Typ účtovného dokladu.
	 */
	public String receiptType;

	/**
	 * Základ dane v prvej sadzbe.
	 */
	public String taxBaseBasic;

	/**
	 * Základ dane v druhej sadzbe.
	 */
	public String taxBaseReduced;

	/**
	 * Suma oslobodená od dane.
	 */
	public String taxFreeAmount;

	/**
	 * Poradové číslo pokusu o zaevidovanie faktúry.
	 */
	public String sendingCount;

	/**
	 * Vyplnené, v prípade ak faktúra nebola zaevidovaná a súčasne nie je
	 * dočasne oprávnené neevidovať faktúry na FS.
	 */
	public String exception;

	/**
	 * Položky účtovného dokladu.
	 */
	public List<ReceiptItem> items;

	/**
	 * Podpisovač dokladu
	 */
	private for_ signer;

	/**
	 * Zostavuje podpísaný dokument
	 */
	private if_ responseHandler;

	/**
	 * Konfigurácia EKasa klienta a služby
	 */
	private root.do_.do_ configuration;

	/**
	 * Client komunikujúci s FS
	 */
	private root.do_.if_ client;

	/**
	 * Prijatá odpoveď z FS
	 */
	private ReceiptResponse response;

	/**
	 * Dokument s podpismi
	 */
	private String signedXml;

	/**
	 * <p>
	 * Odošle účtovný doklad a podpíše ho certifikátom predajcu za predpokladu,
	 * že všetky položky je nastavené.
	 * </p>
	 * 
	 * 
	 * @param configuration
	 *            konfigurácia s obsahom úložiska a podpisovača.
	 * @return fiskálny doklad s prijatým balíkom údajov z FS.
	 */
	@Override
	public final byte_ do__4(final root.do_.do_ configuration)
			throws IOException, SignatureException, ParseException,
			NoSuchAlgorithmException, WSSecurityException,
			CertificateException, KeyStoreException, CredentialException
	{
		// Signing happens first, in if__3, which also creates a fresh response object and signer.
		// The signed XML is what gets sent.
		String signedXML = if__3(configuration).do__4;
		// The response object made during signing is passed to the client.
		client = new root.do_.if_(configuration.new__2,
				configuration.try__2, configuration.long__2, response, null);

		ReceiptResponse receiptResponse = client.do__5(signedXML);
		// OKP and PKP are taken from the signer after sending, so they are present even when the
		// service response carries an error.
		receiptResponse.okp = signer.try__2;
		receiptResponse.pkp = char_.do__8(signer.new__2);
		// The exact signed request is kept on the response for later inspection or resending.
		receiptResponse.request = signedXML;

		return receiptResponse;
	}

	public static Receipt fromXml(String xml)
	{
		// Every field is read by tag name from the XML. The items are built last and linked to the
		// receipt just created.
		Receipt receipt = new Receipt();
		receipt.setAmount(char_.do__6(xml, "Amount"));
		receipt.setIssueDate(char_.do__6(xml, "IssueDate"));
		receipt.setCreateDate(char_.do__6(xml, "CreateDate"));
		receipt.setReceiptNumber(char_.do__6(xml, "ReceiptNumber"));
		receipt.setInvoiceNumber(char_.do__6(xml, "InvoiceNumber"));
		receipt.setParagonNumber(char_.do__6(xml, "ParagonNumber"));
		receipt.setDic(char_.do__6(xml, "Dic"));
		receipt.setIcDph(char_.do__6(xml, "IcDph"));
		receipt.setIco(char_.do__6(xml, "Ico"));
		receipt.setCustomerId(char_.do__6(xml, "CustomerId"));
		receipt.setCustomerIdType(char_.do__6(xml, "CustomerIdType"));
		receipt.setCashRegisterCode(char_.do__6(xml, "CashRegisterCode"));
		receipt.setParagon(char_.do__6(xml, "Paragon"));
		receipt.setBasicVatAmount(char_.do__6(xml, "BasicVatAmount"));
		receipt.setReducedVatAmount(char_.do__6(xml, "ReducedVatAmount"));
		receipt.setReceiptType(char_.do__6(xml, "ReceiptType"));
		receipt.setTaxBaseBasic(char_.do__6(xml, "TaxBaseBasic"));
		receipt.setTaxBaseReduced(char_.do__6(xml, "TaxBaseReduced"));
		receipt.setTaxFreeAmount(char_.do__6(xml, "TaxFreeAmount"));
		receipt.setSendingCount(char_.do__6(xml, "SendingCount"));
		receipt.setException(char_.do__6(xml, "Exception"));
		receipt.setItems(char_.do__7(xml, receipt));

		return receipt;
	}

	@Override
	public final new_ if__3(final root.do_.do_ configuration)
			throws NoSuchAlgorithmException, SignatureException,
			ParseException, IOException, WSSecurityException,
			CertificateException, KeyStoreException, CredentialException
	{
		// Fails fast on null, before any state is replaced.
		if (configuration == null)
		{
			throw new NullPointerException();
		}

		// Each call resets the response, configuration and signer, so signing a second time
		// discards the earlier signer state.
		response = new ReceiptResponse();
		this.configuration = configuration;

		// inicializacia podpisovaca
		signer = new for_(configuration.byte__2,
				configuration.case__2, configuration.char__2,
				configuration.else__2, configuration.if__3,
				configuration.for__3, configuration.do__4);

		// podpisový reťazec dokladu
		String plaintext = new StringBuilder().append(dic).append("|")
				.append(cashRegisterCode).append("|")
				.append(receiptType).append("|").append(receiptNumber)
				.append("|").append(createDate).append("|").append(amount)
				.toString();
		// The signed string is built from fields in a fixed order, separated by "|". Changing the
		// order or the fields changes the signature. Null fields go in as the text "null".
		signer.do__6(plaintext, configuration.int__2);

		// The signed document is built only after the signer has processed the string.
		responseHandler = new if_(signer, this);
		new_ signedForm = new new_(responseHandler.do__4(),
				char_.do__8(signer.new__2), signer
						.try__2);

		return signedForm;
	}

	private static try_ fromFile(String path) throws IOException
	{
		// The stream is never closed here. Decoding is fixed to UTF-8 whatever the platform
		// default is.
		FileInputStream inputStream = new FileInputStream(path);
        StringBuilder sb=new StringBuilder();
        try{
           Reader r=new InputStreamReader(inputStream,"UTF-8");
           int chr;
           while((chr=r.read())!=-1)
           {
               // The reader already returns decoded UTF-16 units, so casting each one back to char
               // keeps surrogate pairs intact.
               char cha=(char) chr;
               sb.append(cha);
           }
		}
		catch (IOException e)
		{
			// Read failures become unchecked exceptions, although the method also declares
			// IOException for opening the file.
			throw new RuntimeException(e);
		}

		Receipt receipt = fromXml(sb.toString());
		return receipt;
	}

	// Getters and setters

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

	private ReceiptResponse getResponse()
	{
		return response;
	}

	private void setResponse(ReceiptResponse response)
	{
		this.response = response;
	}

	private String getSignedXml()
	{
		return signedXml;
	}

	private void setSignedXml(String signedXml)
	{
		this.signedXml = signedXml;
	}

	private void signDocument() throws IOException, WSSecurityException,
		    CertificateException, NoSuchAlgorithmException, KeyStoreException, CredentialException
    {
        // This requires if__3 to have run first. Before that the handler is null.
        signedXml = responseHandler.do__4();
    }

	/**
	 * <p>
	 * Vráti konfiguráciu účtovného dokladu
	 * </p>
	 * 
	 * @return vráti konfiguráciu účtovného dokladu
	 */
	final root.do_.do_ getConfiguration()
	{
		return configuration;
	}

	/**
	 * <p>
	 * Poradové číslo pokusu o zaevidovanie faktúry.
	 * </p>
	 * 
	 * 
	 * @return poučet pokusov na zaevidovanie faktúry
	 */
	public final String getSendingCount()
	{
		return sendingCount;
	}

	/**
	 * <p>
	 * Poradové číslo pokusu o zaevidovanie faktúry.
	 * </p>
	 * 
	 * 
	 * @param counter
	 *            poučet pokusov na zaevidovanie faktúry
	 */
	public final void setSendingCount(String counter)
	{
		this.sendingCount = counter;
	}

	/**
	 * <p>
	 * Identifikátor faktúry, ktorá súvisí s účtovným dokladom, v prípade ak je
	 * objekt vytvoreny v rámci už existujúcej faktúry.
	 * </p>
	 * 
	 * 
	 * @return identifikátor faktúry
	 */
	public final String getInvoiceNumber()
	{
		return invoiceNumber;
	}

	/**
	 * <p>
	 * Identifikátor faktúry, ktorá súvisí s účtovným dokladom, v prípade ak je
	 * objekt vytvoreny v rámci už existujúcej faktúry.
	 * </p>
	 * 
	 * 
	 * @param invoiceNumber
	 *            identifikátor faktúry
	 */
	public final void setInvoiceNumber(String invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	/**
	 * <p>
	 * Celková suma uhradená odberateľom za kúpené tovary alebo služby vrátane
	 * dane z pridanej hodnoty.
	 * </p>
	 * 
	 * 
	 * @return cena uhradená odberateľom
	 */
	public final String getAmount()
	{
		return amount;
	}

	/**
	 * <p>
	 * Celková suma uhradená odberateľom za kúpené tovary alebo služby vrátane
	 * dane z pridanej hodnoty.
	 * </p>
	 * 
	 * @param amount
	 *            cena uhradená odberateľom
	 */
	public final void setAmount(String amount)
	{
		this.amount = amount;
	}

	/**
	 * <p>
	 * Dátum a čas uskutočnenia účtovného prípadu.
	 * </p>
	 * 
	 * 
	 * @return dátum a čas vystavenia dokladu
	 */
	public final String getIssueDate()
	{
		return issueDate;
	}

	/**
	 * <p>
	 * Dátum a čas uskutočnenia účtovného prípadu.
	 * </p>
	 * 
	 * 
	 * @param issueDate
	 *            dátum a čas vystavenia dokladu
	 */
	public final void setIssueDate(String issueDate)
	{
		this.issueDate = issueDate;
	}

	/**
	 * <p>
	 * Dátum a čas vytvorenia účtovného dokladu.
	 * </p>
	 * 
	 * 
	 * @return dátum a čas vytvorenia účtovného dokladu
	 */
	public final String getCreateDate()
	{
		return createDate;
	}

	/**
	 * <p>
	 * Dátum a čas vytvorenia účtovného dokladu.
	 * </p>
	 * 
	 * 
	 * @param createDate
	 *            dátum a čas vytvorenia účtovného dokladu
	 */
	public final void setCreateDate(String createDate)
	{
		this.createDate = createDate;
	}

	/**
	 * <p>
	 * Poradové číslo účtovného dokladu.
	 * </p>
	 * 
	 * 
	 * @return poradové číslo účtovného dokladu
	 */
	public final String getReceiptNumber()
	{
		return receiptNumber;
	}

	/**
	 * <p>
	 * Poradové číslo účtovného dokladu.
	 * </p>
	 * 
	 * @param receiptNumber
	 *            poradové číslo účtovného dokladu
	 */
	public final void setReceiptNumber(String receiptNumber)
	{
		this.receiptNumber = receiptNumber;
	}

	/**
	 * <p>
	 * Daňové identifikačné číslo predajcu.
	 * </p>
	 * 
	 * 
	 * @return daňové identifikačné číslo predajcu
	 */
	public final String getDic()
	{
		return dic;
	}

	/**
	 * <p>
	 * Daňové identifikačné číslo predajcu.
	 * </p>
	 * 
	 * 
	 * @param dic
	 *            daňové identifikačné číslo predajcu
	 */
	public final void setDic(String dic)
	{
		this.dic = dic;
	}

	/**
	 * <p>
	 * IČ DPH predajcu.
	 * </p>
	 * 
	 * 
	 * @return čislo IČ DPH predajcu
	 */
	public final String getIcDph()
	{
		return icDph;
	}

	/**
	 * <p>
	 * IČ DPH predajcu.
	 * </p>
	 * 
	 * 
	 * @param icDph
	 *            čislo IČ DPH predajcu
	 */
	public final void setIcDph(String icDph)
	{
		this.icDph = icDph;
	}

	/**
	 * <p>
	 * Identifikačné číslo organizácie predajcu.
	 * </p>
	 * 
	 * 
	 * @return identifikačné číslo organizácie
	 */
	public final String getIco()
	{
		return ico;
	}

	/**
	 * <p>
	 * Identifikačné číslo organizácie predajcu.
	 * </p>
	 * 
	 * @param ico
	 *            identifikačné číslo organizácie
	 */
	public final void setIco(String ico)
	{
		this.ico = ico;
	}

	/**
	 * <p>
	 * Identifikátor odberateľa.
	 * 
	 * @return identifikátor zákazníka
	 */
	public final String getCustomerId()
	{
		return customerId;
	}

	/**
	 * <p>
	 * Identifikátor odberateľa.
	 * </p>
	 * 
	 * @param customerId
	 *            identifikátor zákazníka
	 */
	public final void setCustomerId(String customerId)
	{
		this.customerId = customerId;
	}

	/**
	 * <p>
	 * Typ identifikátora odberateľa.
	 * 
	 * @return typ identifikátora zákazníka
	 */
	public final String getCustomerIdType()
	{
		return customerIdType;
	}

	/**
	 * <p>
	 * Typ identifikátora odberateľa.
	 * </p>
	 * 
	 * @param customerIdType
	 *            typ identifikátora zákazníka
	 */
	public final void setCustomerIdType(String customerIdType)
	{
		this.customerIdType = customerIdType;
	}

	/**
	 * <p>
	 * Kód elektronickej registračnej pokladnice, ktorá vystavila účtovný doklad
	 * </p>
	 * 
	 * 
	 * @return kód elektronickej registračnej pokladnice
	 */
	public final String getCashRegisterCode()
	{
		return cashRegisterCode;
	}

	/**
	 * <p>
	 * Kód elektronickej registračnej pokladnice, ktorá vystavila účtovný doklad
	 * </p>
	 * 
	 * 
	 * @param cashRegisterCode
	 *            kód elektronickej registračnej pokladnice
	 */
	public final void setCashRegisterCode(String cashRegisterCode)
	{
		this.cashRegisterCode = cashRegisterCode;
	}

	/**
	 * <p>
	 * Atribút indikujúci či bol doklad odoslaný ako platný/neplatný.
	 * </p>
	 * 
	 * @return valídnosť paragónu
	 */
	public final String getParagon()
	{
		return paragon;
	}

	/**
	 * <p>
	 * Atribút indikujúci či bol doklad odoslaný ako platný/neplatný.
	 * </p>
	 * 
	 * 
	 * @param paragon
	 *            valídnosť paragónu
	 */
	public final void setParagon(String paragon)
	{
		this.paragon = paragon;
	}

	/**
	 * <p>
	 * Suma DPH v prvej sadzbe.
	 * </p>
	 * 
	 * 
	 * @return suma DPH v prvej sadzbe
	 */
	public final String getBasicVatAmount()
	{
		return basicVatAmount;
	}

	/**
	 * <p>
	 * Suma DPH v prvej sadzbe.
	 * </p>
	 * 
	 * 
	 * @param basicVatAmount
	 *            suma DPH v základnej sadzbe
	 */
	public final void setBasicVatAmount(String basicVatAmount)
	{
		this.basicVatAmount = basicVatAmount;
	}

	/**
	 * <p>
	 * Suma DPH v druhej sadzbe.
	 * </p>
	 * 
	 * 
	 * @return suma DPH v zníženej sadzbe
	 */
	public final String getReducedVatAmount()
	{
		return reducedVatAmount;
	}

	/**
	 * <p>
	 * Suma DPH v druhej sadzbe.
	 * </p>
	 * 
	 * @param reducedVatAmount
	 *            suma DPH v zníženej sadzbe
	 */
	public final void setReducedVatAmount(String reducedVatAmount)
	{
		this.reducedVatAmount = reducedVatAmount;
	}

	/**
	 * <p>
	 * Typ účtovného dokladu.
	 * </p>
	 * 
	 * 
	 * @return typ účtovného dokladu
	 */
	public final String getReceiptType()
	{
		return receiptType;
	}

	/**
	 * <p>
	 * Typ účtovného dokladu.
	 * </p>
	 * 
	 * 
	 * @param receiptType
	 *            typ účtovného dokladu
	 */
	public final void setReceiptType(String receiptType)
	{
		this.receiptType = receiptType;
	}

	/**
	 * <p>
	 * Základ dane v prvej sadzbe.
	 * </p>
	 * 
	 * 
	 * @return základ dane v základnej sadzbe
	 */
	public final String getTaxBaseBasic()
	{
		return taxBaseBasic;
	}

	/**
	 * <p>
	 * Základ dane v prvej sadzbe.
	 * </p>
	 * 
	 * @param taxBaseBasic
	 *            základ dane v základnej sadzbe
	 */
	public final void setTaxBaseBasic(String taxBaseBasic)
	{
		this.taxBaseBasic = taxBaseBasic;
	}

	/**
	 * <p>
	 * Základ dane v druhej sadzbe.
	 * </p>
	 * 
	 * @return základ dane v zníženej sadzbe
	 */
	public final String getTaxBaseReduced()
	{
		return taxBaseReduced;
	}

	/**
	 * <p>
	 * Základ dane v druhej sadzbe
	 * </p>
	 * 
	 * @param taxBaseReduced
	 *            základ dane v zníženej sadzbe
	 */
	public final void setTaxBaseReduced(String taxBaseReduced)
	{
		this.taxBaseReduced = taxBaseReduced;
	}

	/**
	 * <p>
	 * Suma oslobodená od dane.
	 * </p>
	 * 
	 * @return suma oslobodená od dane
	 */
	public final String getTaxFreeAmount()
	{
		return taxFreeAmount;
	}

	/**
	 * <p>
	 * Suma oslobodená od dane.
	 * 
	 * @param taxFreeAmount
	 *            suma oslobodená od dane
	 */
	public final void setTaxFreeAmount(String taxFreeAmount)
	{
		this.taxFreeAmount = taxFreeAmount;
	}

	/**
	 * <p>
	 * Položky účtovného dokladu
	 * </p>
	 * 
	 * @return zoznam položiek účtovného dokladu
	 */
	public final List<ReceiptItem> getItems()
	{
		return items;
	}

	/**
	 * <p>
	 * Položky účtovného dokladu
	 * </p>
	 * 
	 * @param item
	 *            zoznam položiek účtovného dokladu
	 */
	public final void setItems(List<ReceiptItem> item)
	{
		this.items = item;
	}

	/**
	 * <p>
	 * Položka účtovného dokladu.
	 * </p>
	 * 
	 * 
	 */
	public class ReceiptItem
	{
		/**
		 * Referencia na účtovný doklad, do ktorého sa zobrazuje položka.
		 */
		private Receipt parent;

		/**
		 * Typ položky.
		 */
		public String itemType;

		/**
		 * Názov tovaru alebo služby.
		 */
		public String name;

		/**
		 * Cena za jednotku.
		 */
		public String price;

		/**
		 * Počet kusov/služieb prevedených v rámci položky.
		 */
		public String quantity;

		/**
		 * Referencia na kanonicky identifikator UID položky, ktorej sa opravný
		 * doklad viaže.
		 */
		public String referenceReceiptId;

		/**
		 * Sadzba DPH.
		 */
		public String vatRate;

		/**
		 * Osobitná úprava.
		 */
		public String specialRegulation;

		/**
		 * Typ identifikátora predávajúceho.
		 */
		public String sellerIdType;

		/**
		 * Identifikátor predávajúceho.
		 */
		public String sellerId;

		/**
		 * Atribút pre číslo poukazu.
		 */
		public String voucherNumber;

		/**
		 * <p>
		 * Položka účtovného dokladu
		 * </p>
		 * 
		 * @param parent
		 *            základný účtovný doklad, do ktorého sa položka viaže.
		 */
		public ReceiptItem(Receipt parent)
		{
			this.parent = parent;
		}

		/**
		 * <p>
		 * Osobitná úprava.
		 * </p>
		 * 
		 * 
		 * @return osobitný režim platby
		 */
		public final String getSpecialRegulation()
		{
			return specialRegulation;
		}

		/**
		 * <p>
		 * Osobitná úprava.
		 * </p>
		 * 
		 * @param specialRegulation
		 *            osobitný režim platby
		 */
		public final void setSpecialRegulation(String specialRegulation)
		{
			this.specialRegulation = specialRegulation;
		}

		/**
		 * <p>
		 * Typ identifikátora predávajúceho.
		 * </p>
		 * 
		 * 
		 * @return typ identifikátora predávajúceho
		 */
		public final String getSellerIdType()
		{
			return sellerIdType;
		}

		/**
		 * <p>
		 * Typ identifikátora predávajúceho.
		 * </p>
		 * 
		 * 
		 * @param sellerIdType
		 *            typ identifikátora predávajúceho
		 */
		public final void setSellerIdType(String sellerIdType)
		{
			this.sellerIdType = sellerIdType;
		}

		/**
		 * <p>
		 * Identifikátor predávajúceho.
		 * </p>
		 * 
		 * 
		 * @return identifikátor predávajúceho
		 */
		public final String getSellerId()
		{
			return sellerId;
		}

		/**
		 * <p>
		 * Identifikátor predávajúceho.
		 * </p>
		 * 
		 * 
		 * @param sellerId
		 *            identifikátor predávajúceho
		 */
		public final void setSellerId(String sellerId)
		{
			this.sellerId = sellerId;
		}

		/**
		 * <p>
		 * Atribút pre číslo poukazu
		 * </p>
		 * 
		 * @return číslo zákupného poukazu
		 */
		public final String getVoucherNumber()
		{
			return voucherNumber;
		}

		/**
		 * <p>
		 * Atribút pre číslo poukazu
		 * </p>
		 * 
		 * @param voucherNumber
		 *            spojené s poukazom
		 */
		public final void setVoucherNumber(String voucherNumber)
		{
			this.voucherNumber = voucherNumber;
		}

		/**
		 * <p>
		 * Typ položky
		 * </p>
		 * 
		 * 
		 * @return typ položky
		 */
		public final String getItemType()
		{
			return itemType;
		}

		/**
		 * <p>
		 * Typ položky
		 * </p>
		 * 
		 * @param itemType
		 *            typ položky
		 */
		public final void setItemType(String itemType)
		{
			this.itemType = itemType;
		}

		/**
		 * <p>
		 * Názov tovaru alebo služby
		 * </p>
		 * 
		 * 
		 * @return názov tovaru alebo služby
		 */
		public final String getName()
		{
			return name;
		}

		/**
		 * <p>
		 * Názov tovaru alebo služby
		 * </p>
		 * 
		 * 
		 * @param name
		 *            názov tovaru alebo služby
		 */
		public final void setName(String name)
		{
			this.name = name;
		}

		/**
		 * <p>
		 * Cena za jednotku.
		 * </p>
		 * 
		 * 
		 * @return cena za jednotku
		 */
		public final String getPrice()
		{
			return price;
		}

		/**
		 * <p>
		 * Cena za jednotku.
		 * </p>
		 * 
		 * 
		 * @param price
		 *            cena za jednotku
		 */
		public final void setPrice(String price)
		{
			this.price = price;
		}

		/**
		 * <p>
		 * Počet kusov/služieb prevedených v rámci položky.
		 * </p>
		 * 
		 * 
		 * @return počet položiek
		 */
		public final String getQuantity()
		{
			return quantity;
		}

		/**
		 * <p>
		 * Počet kusov/služieb prevedených v rámci položky.
		 * </p>
		 * 
		 * 
		 * @param quantity
		 *            počet položiek
		 */
		public final void setQuantity(String quantity)
		{
			this.quantity = quantity;
		}

		/**
		 * <p>
		 * Referencia na identifikator UID položky.
		 * </p>
		 * 
		 * @return identifikátor súvisiaceho dokladu
		 */
		public final String getReferenceReceiptId()
		{
			return referenceReceiptId;
		}

		/**
		 * <p>
		 * Referencia na identifikator UID položky.
		 * </p>
		 * 
		 * 
		 * @param referenceReceiptId
		 *            identifikátor súvisiaceho dokladu
		 */
		public final void setReferenceReceiptId(String referenceReceiptId)
		{
			this.referenceReceiptId = referenceReceiptId;
		}

		/**
		 * <p>
		 * Sadzba DPH.
		 * </p>
		 * 
		 * 
		 * @return sadzba DPH
		 */
		public final String getVatRate()
		{
			return vatRate;
		}

		/**
		 * <p>
		 * Sadzba DPH.
		 * </p>
		 * 
		 * 
		 * @param vatRate
		 *            sadzba DPH
		 */
		public final void setVatRate(String vatRate)
		{
			this.vatRate = vatRate;
		}

		/**
		 * <p>
		 * Položka účtovného dokladu bez väzby na doklad
		 * </p>
		 */
		public ReceiptItem()
		{
		}
	}

	/**
	 * <p>
	 * Objekt účtovného dokladu vrátený z FS
	 * </p>
	 * 
	 * 
	 */
	public class ReceiptResponse implements byte_
	{
        private Receipt receipt;
		/**
		 * Podpisový kód (PKP)
		 */
		String pkp;

		/**
		 * UID dokladu.
		 */
		public String id;
        public ReceiptResponse(Receipt receipt)
        {
            this.receipt = receipt;
        }

        public ReceiptResponse()
        {
        }

		/**
		 * Overovací kód (OKP)
		 */
		String okp;

		/**
		 * Požiadavka posielaná na EKasa server
		 */
		String request;

		/**
		 * Odpoveď zo servera
		 */
		public String response;

		/**
		 * Stav prevedenia dokladu na Fs
		 */
		public String status;

		/**
		 * Kód chyby
		 */
		public String errorCode;

		/**
		 * Chybový popis
		 */
		public String errorResponse;

		/**
		 * <p>
		 * Podpisový kód ("pkp")
		 * </p>
		 * 
		 * 
		 * @return vráti podpisový kód (PKP)
		 */
		@Override
		public final String int__2()
		{
			return pkp;
		}

		/**
		 * <p>
		 * Podpisový kód
		 * </p>
		 * 
		 * 
		 * @param pkp
		 *            podpisový kód
		 */
		public final void do__5(String pkp)
		{
			this.pkp = pkp;
		}

		/**
		 * <p>
		 * Stav dokladu
		 * </p>
		 * 
		 * 
		 * @param status
		 *            stav dokladu
		 */
		public final void if__4(String status)
		{
			this.status = status;
		}

		/**
		 * <p>
		 * Overovací kód (OKP)
		 * </p>
		 * 
		 * 
		 * @return vráti overovací kód (OKP)
		 */
		@Override
		public final String new__2()
		{
			return okp;
		}

		/**
		 * <p>
		 * Overovací kód OKP
		 * </p>
		 * 
		 * 
		 * @param okp
		 *            overovací kód
		 */
		public final void for__4(String okp)
		{
			this.okp = okp;
		}

		/**
		 * <p>
		 * UID paragónu.
		 * </p>
		 * 
		 * @return vráti unikátne ID paragonu
		 */
		@Override
		public final String try__2()
		{
			return id;
		}

		/**
		 * <p>
		 * Kód chyby pri kommunikácii.
		 * </p>
		 * 
		 * 
		 * @param errorCode
		 *            kód chyby
		 */
		public final void int__3(String errorCode)
		{
			this.errorCode = errorCode;
		}

		/**
		 * <p>
		 * Chybový popis pri kommunikácii.
		 * </p>
		 * 
		 * 
		 * @param errorResponse
		 *            chybový popis
		 */
		public final void new__3(String errorResponse)
		{
			this.errorResponse = errorResponse;
		}

		/**
		 * <p>
		 * Kód chyby pri kommunikácii.
		 * </p>
		 * 
		 * @return kód chyby
		 */
		@Override
		public final String byte__2()
		{
			return errorCode;
		}

		/**
		 * <p>
		 * Chybový popis pri kommunikácii.
		 * </p>
		 * 
		 * 
		 * @return chybový popis
		 */
		@Override
		public final String case__2()
		{
			return errorResponse;
		}

		/**
		 * <p>
		 * UID paragónu.
		 * </p>
		 * 
		 * 
		 * @param id
		 *            vráti unikátne ID paragonu
		 */
		public final void try__3(String id)
		{
			this.id = id;
		}

		/**
		 * <p>
		 * Požiadavka, ktorá bola posielaná na EKasa server
		 * </p>
		 * 
		 * @return odoslaný envelope na server
		 */
		@Override
		public final String do__4()
		{
			return request;
		}

		/**
		 * <p>
		 * Odpoveď zo servera
		 * </p>
		 * 
		 * 
		 * @return odpoveď na servera
		 */
		@Override
		public final String if__3()
		{
			return response;
		}

		/**
		 * <p>
		 * Stav dokladu.
		 * </p>
		 * 
		 * @return stav dokladu
		 */
		@Override
		public final String for__3()
		{
			return status;
		}

		/**
		 * <p>
		 * Odpoveď zo servera
		 * </p>
		 * 
		 * @param response
		 *            odpoveď na servera
		 */
		public final void byte__3(String response)
		{
			this.response = response;
		}

		/**
		 * <p>
		 * Požiadavka, ktorá bola posielaná na EKasa server
		 * </p>
		 * 
		 * @param request
		 *            odoslaný envelope na server
		 */
		public final void case__3(String request)
		{
			this.request = request;
		}

		/**
		 * Na každom párnom riadku vypíše značku neplatného dokladu.
		 */
		public static int printInvalidMarker(AbstractPrinter printer, ByteArrayOutputStream baos, int printedRows, boolean printInvalid) throws EKasaException
		{
			try
			{
				// The marker is written only after even row counts, so callers must pass the count
				// already incremented for the row just printed. The marker row itself is not added
				// to the count.
				if (printInvalid && printedRows % 2 == 0)
				{
					baos.write(Localization.getString("paragon.invalid").getBytes(printer.getCharset()));
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				}
				// The count is returned unchanged, so callers that ignore the return value lose
				// nothing.
				return printedRows;
			}
			catch (IOException e)
			{
				// An IOException while writing is rethrown as code 13, and the cause is not
				// attached.
				throw new EKasaException(13L);
			}
		}

		/**
		 * Returns the updated row count. Callers have to carry it into the next print call to keep
		 * the marker parity correct.
		 */
		public static int printHeader(AbstractPrinter printer, root.case_.if_ configuration, long deviceId, ByteArrayOutputStream baos, int printedRows, boolean printInvalid) throws EKasaException
		{
			try
			{
				// Both the configuration object and its header source have to be present before
				// anything is written.
				if (configuration.if__3() != null && configuration.if__3().do__4 != null)
				{
					for (String text : configuration.if__3().do__4.getHeader(printer.getCharPerRow(), deviceId))
					{
						List<String> splittedLines = new ArrayList<String>();
						Printer.splitText(splittedLines, text, printer.getCharPerRow(), true);
						for (String splLine : splittedLines)
						{
							baos.write(Printer.replaceEsc(printer, splLine).getBytes(printer.getCharset()));
							baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
							printedRows++;
							printInvalidMarker(printer, baos, printedRows, printInvalid);
						}
					}

					// hlavička z konfigurácie po posledný neprázdny riadok
					String[] headerLines = configuration.do__5().do__4;
					// The scan runs backwards to find the last non-empty configured header line.
					// Everything up to and including it is printed, empty lines in between too,
					// and trailing empty lines are dropped.
					for (int i = headerLines.length - 1; i >= 0; i--)
					{
						if (headerLines[i] != null && !headerLines[i].equals(""))
						{
							// Starting again from index 0 keeps the header in its configured
							// order. The scan index i only fixes where printing stops.
							for (int k = 0; k < i + 1; k++)
							{
								List<String> splittedLines = new ArrayList<String>();
								Printer.splitText(splittedLines, headerLines[k], printer.getCharPerRow(), true);
								for (String splLine : splittedLines)
								{
									baos.write(Printer.replaceEsc(printer, splLine).getBytes(printer.getCharset()));
									baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
									printedRows++;
									printInvalidMarker(printer, baos, printedRows, printInvalid);
								}
							}
							// Once the last non-empty line has been printed the backward scan must
							// end, or earlier lines would be printed again.
							break;
						}
					}
					return printedRows;
				}
				// This is reached only when the configuration has no header source, and it fails
				// with code 28 rather than printing a receipt without a header.
				throw new EKasaException(28L);
			}
			catch (IOException e)
			{
				throw new EKasaException(13L);
			}
		}

		public static int printAdditionalHeader(AbstractPrinter printer, root.case_.if_ configuration, ByteArrayOutputStream baos, int printedRows, boolean printInvalid, String additionalHeader) throws EKasaException
		{
			try
			{
				if (additionalHeader != null)
				{
					// The text is split on the literal marker "~0D", which acts as a line
					// separator. Each piece may still end or start with "~0A", and that is
					// stripped below, so "~0A~0D" and "~0D~0A" each count as one line break.
					String[] headerLines = additionalHeader.split("(~0D)");
					for (int i = 0; i < headerLines.length; i++)
					{
						// A trailing or leading "~0A" is removed so that only the printer's own
						// CRLF ends the line. A piece without it is printed unchanged.
						String headerLine = headerLines[i].endsWith("~0A") ? headerLines[i].substring(0, headerLines[i].length() - 3) : headerLines[i];
						headerLine = headerLine.startsWith("~0A") ? headerLine.substring(3) : headerLine;
						baos.write(Printer.replaceEsc(printer, headerLine).getBytes(printer.getCharset()));
						baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
						printedRows++;
						printInvalidMarker(printer, baos, printedRows, printInvalid);
					}
				}
				else
				{
					// With no additional header a single blank row is still printed, so the
					// separator below always has a blank row before it.
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					printedRows++;
					printInvalidMarker(printer, baos, printedRows, printInvalid);
				}
				// The separator row is printed in both branches, ending the header block.
				baos.write(Printer.replaceEsc(printer, printer.getSingleSeparator()).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				printedRows++;
				printInvalidMarker(printer, baos, printedRows, printInvalid);
				return printedRows;
			}
			catch (IOException e)
			{
				throw new EKasaException(13L);
			}
		}

		public static int printUidPkpOkpQr(AbstractPrinter printer, root.case_.if_ configuration, ByteArrayOutputStream baos, int printedRows, boolean printInvalid, String uid, String pkp, String okp, String qrData) throws EKasaException
		{
			// This is the full variant: text lines and the QR code.
			return printIdentifiersAndQr(printer, configuration, baos, printedRows, printInvalid, uid, pkp, okp, qrData, false);
		}

		public static int printIdentifiersAndQr(AbstractPrinter printer, root.case_.if_ configuration, ByteArrayOutputStream baos, int printedRows, boolean printInvalid, String uid, String pkp, String okp, String qrData, boolean printOnlyQr) throws EKasaException
		{
			try
			{
				int charPerRow = printer.getCharPerRow();
				StringBuilder strBuilder = new StringBuilder();
				QR_CODE_TYPE qrCodeVersion;
				// A non-empty UID means the receipt was registered, so the UID line and the V3 QR
				// code type are used. Otherwise the receipt is printed with its PKP and the V5 QR
				// code type.
				if (uid != null && !uid.equals(""))
				{
					qrCodeVersion = QR_CODE_TYPE.V3_CLM;
					if (!printOnlyQr)
					{
						// Clearing the builder lets one builder be reused for each labelled line.
						strBuilder.setLength(0);
						strBuilder.append(Localization.getString("paragon.uid"));
						strBuilder.append(":");
						strBuilder.append(uid);
						List<String> lines = new ArrayList<String>();
						Printer.splitText(lines, strBuilder.toString(), charPerRow);
						for (String line : lines)
						{
							baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
							baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
							printedRows++;
							printInvalidMarker(printer, baos, printedRows, printInvalid);
						}
					}
				}
				else
				{
					qrCodeVersion = QR_CODE_TYPE.V5_CLM;
					if (!printOnlyQr)
					{
						strBuilder.setLength(0);
						strBuilder.append(Localization.getString("paragon.pkp"));
						strBuilder.append(":");
						strBuilder.append(pkp);
						List<String> lines = new ArrayList<String>();
						Printer.splitText(lines, strBuilder.toString(), charPerRow);
						for (String line : lines)
						{
							baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
							baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
							printedRows++;
							printInvalidMarker(printer, baos, printedRows, printInvalid);
						}
					}
				}

				// OKP is printed in both cases, after UID or PKP.
				if (!printOnlyQr)
				{
					strBuilder.setLength(0);
					strBuilder.append(Localization.getString("paragon.okp"));
					strBuilder.append(":");
					strBuilder.append(okp);
					List<String> lines = new ArrayList<String>();
					Printer.splitText(lines, strBuilder.toString(), charPerRow);
					for (String line : lines)
					{
						baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
						baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
						printedRows++;
						printInvalidMarker(printer, baos, printedRows, printInvalid);
					}
				}

				// The QR code is always written, even when printOnlyQr suppresses every text line.
				baos.write(printer.getQrCode(qrData, qrCodeVersion));
				if (!printOnlyQr)
				{
					// The QR image counts as one row for the row counter and the invalid-marker
					// parity, but only when the text lines are printed too.
					printedRows++;
					printInvalidMarker(printer, baos, printedRows, printInvalid);
					// The centred text is turned back into a String with the printer charset so it
					// can be split to the row width.
					String alignedString = new String(Printer.alignText(printer, Localization.getString("paragon.check_qrcode"), PRINT_ALIGNMENT.CENTER), printer.getCharset());
					List<String> lines = new ArrayList<String>();
					Printer.splitText(lines, alignedString, printer.getCharPerRow(), true);
					for (String line : lines)
					{
						baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
						baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
						printedRows++;
						printInvalidMarker(printer, baos, printedRows, printInvalid);
					}
				}
				return printedRows;
			}
			catch (IOException e)
			{
				// Unlike the other print helpers, this one keeps the IOException as the cause.
				throw new EKasaException(13L, e);
			}
		}

		public static int printAdditionalFooter(AbstractPrinter printer, root.case_.if_ configuration, ByteArrayOutputStream baos, int printedRows, boolean printInvalid, String additionalFooter) throws EKasaException
		{
			try
			{
				if (additionalFooter != null)
				{
					// Same line markers as in the additional header: "~0D" separates lines and a
					// trailing or leading "~0A" is stripped. When the footer is null nothing at all is
					// printed, not even a separator.
					String[] footerLines = additionalFooter.split("(~0D)");
					for (int i = 0; i < footerLines.length; i++)
					{
						String footerLine = footerLines[i].endsWith("~0A") ? footerLines[i].substring(0, footerLines[i].length() - 3) : footerLines[i];
						footerLine = footerLine.startsWith("~0A") ? footerLine.substring(3) : footerLine;
						baos.write(Printer.replaceEsc(printer, footerLine).getBytes(printer.getCharset()));
						baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
						printedRows++;
						printInvalidMarker(printer, baos, printedRows, printInvalid);
					}
				}
				return printedRows;
			}
			catch (IOException e)
			{
				throw new EKasaException(13L);
			}
		}

		public static int printTextLine(AbstractPrinter printer, root.case_.if_ configuration, ByteArrayOutputStream baos, int printedRows, boolean printInvalid, String title, String value) throws EKasaException
		{
			// The printInvalid argument is passed on, so plain text lines get the invalid-receipt
			// marker when the caller asks for it.
			return printAlignedLine(printer, configuration, baos, printedRows, printInvalid, title, value, printer.getCharPerRow(), false);
		}

		/**
		 * Vypíše text a za ním hodnotu zarovnanú vpravo; ak na riadku ostáva
		 * menej ako 9 znakov, hodnota ide na nový riadok.
		 */
		private static int printAlignedLine(AbstractPrinter printer, root.case_.if_ configuration, ByteArrayOutputStream baos, int printedRows, boolean printInvalid, String title, String value, int charPerRow, boolean announcement) throws EKasaException
		{
			try
			{
				int titleLength = Printer.getPrintableLength(printer, title, false);
				// Free columns left on the title's last row: for a 32-column row and a
				// 40-character title, 40 % 32 = 8 and 32 - 8 = 24. A title that exactly fills its
				// rows gives a full charPerRow, not zero.
				int emptyCharsNumber = charPerRow - titleLength % charPerRow;
				baos.write(Printer.replaceEsc(printer, title).getBytes(printer.getCharset()));
				// With fewer than 9 free columns the value would be squeezed, so the title row is
				// ended and the value gets a whole row of its own instead.
				if (emptyCharsNumber < 9)
				{
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					printedRows++;
					printInvalidMarker(printer, baos, printedRows, printInvalid);
					// After the line break the value is right-aligned across the full row width
					// rather than the remainder of the title's row.
					emptyCharsNumber = charPerRow;
				}
				baos.write(Printer.alignText(printer, value, PRINT_ALIGNMENT.RIGHT, emptyCharsNumber, false, false));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				printedRows++;
				printInvalidMarker(printer, baos, printedRows, printInvalid);
				return printedRows;
			}
			catch (IOException e)
			{
				throw new EKasaException(13L);
			}
		}

		/**
		 * Vypíše prvé dva parametre, pokiaľ sa zmestia, na spoločný riadok.
		 */
		public static int printParams(int charPerRow, root.case_.if_ configuration, boolean printInvalid, AbstractPrinter printer, ByteArrayOutputStream baos, int printedRows, boolean space, String[] params)
				throws EKasaException, IOException
		{
			StringBuilder lineBuffer = new StringBuilder();

			// Only the first two entries of params are used. The array must hold at least two
			// non-null strings, or this fails.
			for (int i = 0; i < 2; i++)
			{
				String param = params[i];
				// If the next parameter would overflow the row, whatever is buffered is flushed
				// first. When the buffer is still empty, the first check can flush an empty row.
				if (lineBuffer.length() + param.length() > charPerRow)
				{
					baos.write(Printer.replaceEsc(printer, lineBuffer.toString()).getBytes(printer.getCharset()));
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					printedRows++;
					printInvalidMarker(printer, baos, printedRows, printInvalid);
					lineBuffer.setLength(0);
				}
				// The separating space is added only between parameters on the same row. It is not
				// counted in the overflow check above, so a joined line can be one column longer
				// than charPerRow.
				if (space && lineBuffer.length() > 0)
				{
					lineBuffer.append(" ");
				}
				lineBuffer.append(param);
			}

			// Prints whatever is left over, so the last parameter is never lost.
			if (lineBuffer.length() > 0)
			{
				baos.write(Printer.replaceEsc(printer, lineBuffer.toString()).getBytes(printer.getCharset()));
				baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				printedRows++;
				printInvalidMarker(printer, baos, printedRows, printInvalid);
				lineBuffer.setLength(0);
			}
			return printedRows;
		}
	}
}
