/*
 * Holds a cash register receipt as plain strings, builds a SOAP registration request from it, and
 * sends that request. A receipt is created from XML text by getInstance, or from a file by
 * getRequestFromXml, which copy each tag's value into a field and parse the item list.
 * prepareRequest is the only method that creates the encryption, configuration and xmlGenerator
 * fields, so anything that uses them must run after it. It derives the two codes from a
 * pipe-joined string of six fields and gives itself and the Encryption to XMLGenerator. sendData
 * calls prepareRequest, posts the result through DataSender and adds the codes and the sent XML to
 * the returned ReceiptResponse.
 */
package com.briritro.ekasa.receipt;

import com.briritro.ekasa.Configuration;
import com.briritro.ekasa.DataSender;
import com.briritro.ekasa.Encryption;
import com.briritro.ekasa.PreparedRequest;
import com.briritro.ekasa.RequestObject;
import com.briritro.ekasa.ResponseObject;
import com.briritro.ekasa.XMLHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.List;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;

public class Receipt implements RequestObject {

    /**
     * All receipt values stay strings exactly as read from the XML, and nothing in this class
     * parses or checks them, so number and date formats are whatever the source supplied.
     */
    private String Amount;
    private String IssueDate;
    private String CreateDate;
    private String ReceiptNumber;
    private String InvoiceNumber;
    private String ParagonNumber;

    private String Dic;
    private String IcDph;
    private String Ico;

    private String CustomerId;
    private String CustomerIdType;
    private String CashRegisterCode;
    private String Paragon;
    private String BasicVatAmount;
    private String ReducedVatAmount;
    private String TaxFreeAmount;
    private String ReceiptType;
    private String TaxBaseBasic;
    private String TaxBaseReduced;
    /**
     * Read from the SendingCount tag in getInstance and written back as the SendingCount header
     * attribute by XMLGenerator.
     */
    private String counter;

    private String Exception;

    /**
     * XMLGenerator writes no Items element when this list is null or empty.
     */
    private List<Item> Item;

    /**
     * This field and the configuration and xmlGenerator fields stay null on a receipt that has
     * only been parsed, until prepareRequest assigns them.
     */
    private Encryption encryption;
    private XMLGenerator xmlGenerator;
    private DataSender dataSender;
    private String document;
    private Configuration configuration;
    /**
     * prepareRequest replaces this with a new empty instance on each call, and sendData hands it
     * to DataSender.
     */
    private ReceiptResponse receiptResponse;

    /**
     * Because prepareRequest runs first on every send, each send gets a new Encryption and new
     * codes, and the Okp and Pkp copied below come from the same Encryption that produced the XML
     * being sent.
     */
    @Override
    public ResponseObject sendData(Configuration configuration) throws IOException, SignatureException, ParseException, NoSuchAlgorithmException, WSSecurityException, CertificateException, KeyStoreException, CredentialException {
        String final_xml = prepareRequest(configuration).getRequest();

        dataSender = new DataSender(configuration.getUrl(), configuration.getPort(), configuration.getTimeout(), this.receiptResponse, null);
        ReceiptResponse receiptResponse = dataSender.sendReceiptData(final_xml);
        // Okp is stored as the encryption returns it, and the Pkp bytes are Base64-encoded, the
        // same forms PreparedRequest carries.
        receiptResponse.setOkp(encryption.getOkp());
        receiptResponse.setPkp(XMLHelper.getBase64Encoded(encryption.getPkp()));
        receiptResponse.setRequest(final_xml);
        return receiptResponse;
    }

    /**
     * Each field is filled by looking up its tag name in the whole text. The new receipt is passed
     * to parseItems; Item is a non-static inner class, so creating one requires an enclosing
     * Receipt instance.
     */
    public static Receipt getInstance(String xml) {
        Receipt receipt = new Receipt();
        receipt.setAmount(XMLHelper.parseXmlValue(xml,"Amount"));
        receipt.setIssueDate(XMLHelper.parseXmlValue(xml,"IssueDate"));
        receipt.setCreateDate(XMLHelper.parseXmlValue(xml,"CreateDate"));
        receipt.setReceiptNumber(XMLHelper.parseXmlValue(xml,"ReceiptNumber"));
        receipt.setInvoiceNumber(XMLHelper.parseXmlValue(xml,"InvoiceNumber"));
        receipt.setParagonNumber(XMLHelper.parseXmlValue(xml,"ParagonNumber"));
        receipt.setDic(XMLHelper.parseXmlValue(xml,"Dic"));
        receipt.setIcDph(XMLHelper.parseXmlValue(xml,"IcDph"));
        receipt.setIco(XMLHelper.parseXmlValue(xml,"Ico"));
        receipt.setCustomerId(XMLHelper.parseXmlValue(xml,"CustomerId"));
        receipt.setCustomerIdType(XMLHelper.parseXmlValue(xml,"CustomerIdType"));
        receipt.setCashRegisterCode(XMLHelper.parseXmlValue(xml,"CashRegisterCode"));
        receipt.setParagon(XMLHelper.parseXmlValue(xml,"Paragon"));
        receipt.setBasicVatAmount(XMLHelper.parseXmlValue(xml,"BasicVatAmount"));
        receipt.setReducedVatAmount(XMLHelper.parseXmlValue(xml,"ReducedVatAmount"));
        receipt.setReceiptType(XMLHelper.parseXmlValue(xml,"ReceiptType"));
        receipt.setTaxBaseBasic(XMLHelper.parseXmlValue(xml,"TaxBaseBasic"));
        receipt.setTaxBaseReduced(XMLHelper.parseXmlValue(xml,"TaxBaseReduced"));
        receipt.setTaxFreeAmount(XMLHelper.parseXmlValue(xml,"TaxFreeAmount"));
        receipt.setCounter(XMLHelper.parseXmlValue(xml,"SendingCount"));
        receipt.setException(XMLHelper.parseXmlValue(xml,"Exception"));
        receipt.setItem(XMLHelper.parseItems(xml, receipt));
        return receipt;
    }

    /**
     * Runs again in full on every call: it resets receiptResponse, stores the configuration and
     * builds a new Encryption from its keystore, signature, digest, certificate, alias, password
     * and path settings.
     */
    @Override
    public PreparedRequest prepareRequest(Configuration configuration) throws NoSuchAlgorithmException, SignatureException, ParseException, IOException, WSSecurityException, CertificateException, KeyStoreException, CredentialException {
        /**
         * Prepare requests and responses, serialize receipts and generate request
         */
        if (configuration == null) {
            // Thrown before any field is reset, so a null configuration leaves the receipt's
            // earlier state unchanged.
            throw new NullPointerException();
        }
        this.receiptResponse = new ReceiptResponse();
        this.configuration = configuration;
        this.encryption = new Encryption(configuration.getKs(), configuration.getSignature(), configuration.getMd(),
                configuration.getCertificate(), configuration.getAlias(), configuration.getPassword(), configuration.getPath());
        // The six values are joined with "|" in this order. For example, Dic 123, code A1, type X,
        // number 7, date D and amount 5.00 give 123|A1|X|7|D|5.00. A null field is concatenated as
        // the text "null".
        String plaintext = getDic() + "|" + getCashRegisterCode() + "|" + getReceiptType() + "|" + getReceiptNumber() + "|" +
                getCreateDate() + "|" + getAmount();
        encryption.GenerateSecrets(plaintext, configuration.getSwid());
        // Must come after GenerateSecrets, because the XMLGenerator constructor copies Pkp, Okp,
        // SWID and UUID out of the encryption.
        this.xmlGenerator = new XMLGenerator(encryption, this);
        PreparedRequest preparedRequest = new PreparedRequest(xmlGenerator.GenerateFinalXML(), XMLHelper.getBase64Encoded(encryption.getPkp()), encryption.getOkp());
        return preparedRequest;
    }

    /**
     * Returns a new Receipt and leaves this one unchanged. The file is decoded as UTF-8 one
     * character at a time. A missing file throws IOException from the FileInputStream constructor,
     * which sits outside the try block, while read errors are wrapped in RuntimeException. Closing
     * the reader also closes the file stream.
     */
    public RequestObject getRequestFromXml(String path) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(path);
        StringBuilder xmlBuilder = new StringBuilder();

        try (Reader reader = new InputStreamReader(fileInputStream, "UTF-8")) {
            int ch;

            while ((ch = reader.read()) != -1) {
                xmlBuilder.append((char) ch);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        Receipt receipt = getInstance(xmlBuilder.toString());
        return receipt;
    }

    public String getParagonNumber() {
        return ParagonNumber;
    }

    public void setParagonNumber(String paragonNumber) {
        ParagonNumber = paragonNumber;
    }

    public String getException() {
        return Exception;
    }

    public void setException(String exception) {
        Exception = exception;
    }

    public ReceiptResponse getReceiptResponse() {
        return receiptResponse;
    }

    public void setReceiptResponse(ReceiptResponse receiptResponse) {
        this.receiptResponse = receiptResponse;
    }

    String getDocument() {
        return document;
    }

    void setDocument(String document) {
        this.document = document;
    }

    /**
     * Requires a prior prepareRequest, which creates xmlGenerator. Each call builds the XML again
     * with a new RequestDate timestamp, so repeated calls can store different text.
     */
    void GenerateDocument() throws IOException, WSSecurityException, CertificateException, NoSuchAlgorithmException, KeyStoreException, CredentialException {
        setDocument(xmlGenerator.GenerateFinalXML());
    }

    /**
     * Package-private so that XMLGenerator can pass the configuration to XMLHelper.getFinalXML.
     */
    Configuration getConfiguration() {
        return configuration;
    }

    /**
     * A non-static inner class, so each instance belongs to a Receipt, as in prepareRequest. In
     * this file only sendData fills it, setting Okp, Pkp and request; the other fields stay null
     * unless their setters are called elsewhere.
     */
    public class ReceiptResponse implements ResponseObject {

        private String id;
        private String Okp;
        private String Pkp;
        private String request;
        private String response;
        private String status;
        private String errorCode;
        private String errorResponse;

        @Override
        public String getPkp() {
            return Pkp;
        }

        public void setPkp(String pkp) {
            Pkp = pkp;
        }

        public void setStatus(String status) {
            this.status = status;
        }


        @Override
        public String getOkp() {
            return Okp;
        }

        public void setOkp(String okp) {
            Okp = okp;
        }

        @Override
        public String getUID() {
            return id;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorResponse(String errorResponse) {
            this.errorResponse = errorResponse;
        }

        @Override
        public String getErrorCode() {
            return errorCode;
        }

        /**
         * Returns the value stored by setErrorResponse.
         */
        @Override
        public String getErrorReason() {
            return errorResponse;
        }

        public void setUID(String id) {
            this.id = id;
        }

        @Override
        public String getRequest() {
            return request;
        }

        @Override
        public String getResponse() {
            return response;
        }

        @Override
        public String getStatus() {
            return status;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        public void setRequest(String request) {
            this.request = request;
        }
    }

    /**
     * One receipt line, kept as strings. XMLGenerator always writes ItemType, Name, Price,
     * Quantity and VatRate, and writes the other five fields only when they are non-null.
     */
    public class Item {
        private String ItemType;
        private String Name;
        private String Price;
        private String Quantity;
        private String ReferenceReceiptId;
        private String VatRate;
        private String SpecialRegulation;
        private String SellerIdType;
        private String SellerId;
        private String VoucherNumber;

        public String getSpecialRegulation() {
            return SpecialRegulation;
        }

        public void setSpecialRegulation(String specialRegulation) {
            SpecialRegulation = specialRegulation;
        }

        public String getSellerIdType() {
            return SellerIdType;
        }

        public void setSellerIdType(String sellerIdType) {
            SellerIdType = sellerIdType;
        }

        public String getSellerId() {
            return SellerId;
        }

        public void setSellerId(String sellerId) {
            SellerId = sellerId;
        }

        public String getVoucherNumber() {
            return VoucherNumber;
        }

        public void setVoucherNumber(String voucherNumber) {
            VoucherNumber = voucherNumber;
        }

        public String getItemType() {
            return ItemType;
        }

        public void setItemType(String itemType) {
            ItemType = itemType;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        public String getPrice() {
            return Price;
        }

        public void setPrice(String price) {
            Price = price;
        }

        public String getQuantity() {
            return Quantity;
        }

        public void setQuantity(String quantity) {
            Quantity = quantity;
        }

        public String getReferenceReceiptId() {
            return ReferenceReceiptId;
        }

        public void setReferenceReceiptId(String referenceReceiptId) {
            ReferenceReceiptId = referenceReceiptId;
        }

        public String getVatRate() {
            return VatRate;
        }

        public void setVatRate(String vatRate) {
            VatRate = vatRate;
        }
    }

    public String getCounter() {
        return counter;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    public String getInvoiceNumber() {
        return InvoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        InvoiceNumber = invoiceNumber;
    }

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public String getIssueDate() {
        return IssueDate;
    }

    public void setIssueDate(String issueDate) {
        IssueDate = issueDate;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public String getReceiptNumber() {
        return ReceiptNumber;
    }

    public void setReceiptNumber(String receiptNumber) {
        ReceiptNumber = receiptNumber;
    }

    public String getDic() {
        return Dic;
    }

    public void setDic(String dic) {
        Dic = dic;
    }

    public String getIcDph() {
        return IcDph;
    }

    public void setIcDph(String icDph) {
        IcDph = icDph;
    }

    public String getIco() {
        return Ico;
    }

    public void setIco(String ico) {
        Ico = ico;
    }

    public String getCustomerId() {
        return CustomerId;
    }

    public void setCustomerId(String customerId) {
        CustomerId = customerId;
    }

    public String getCustomerIdType() {
        return CustomerIdType;
    }

    public void setCustomerIdType(String customerIdType) {
        CustomerIdType = customerIdType;
    }

    public String getCashRegisterCode() {
        return CashRegisterCode;
    }

    public void setCashRegisterCode(String cashRegisterCode) {
        CashRegisterCode = cashRegisterCode;
    }

    public String getParagon() {
        return Paragon;
    }

    public void setParagon(String paragon) {
        Paragon = paragon;
    }

    public String getBasicVatAmount() {
        return BasicVatAmount;
    }

    public void setBasicVatAmount(String basicVatAmount) {
        BasicVatAmount = basicVatAmount;
    }

    public String getReducedVatAmount() {
        return ReducedVatAmount;
    }

    public void setReducedVatAmount(String reducedVatAmount) {
        ReducedVatAmount = reducedVatAmount;
    }

    public String getTaxFreeAmount() {
        return TaxFreeAmount;
    }

    public void setTaxFreeAmount(String taxFreeAmount) {
        TaxFreeAmount = taxFreeAmount;
    }

    public String getReceiptType() {
        return ReceiptType;
    }

    public void setReceiptType(String receiptType) {
        ReceiptType = receiptType;
    }

    public String getTaxBaseBasic() {
        return TaxBaseBasic;
    }

    public void setTaxBaseBasic(String taxBaseBasic) {
        TaxBaseBasic = taxBaseBasic;
    }

    public String getTaxBaseReduced() {
        return TaxBaseReduced;
    }

    public void setTaxBaseReduced(String taxBaseReduced) {
        TaxBaseReduced = taxBaseReduced;
    }

    public List<Item> getItem() {
        return Item;
    }

    public void setItem(List<Item> item) {
        Item = item;
    }

}
