/*
 * Holds receipt fields as public strings, turns them into a signed SOAP request, sends it and
 * returns the parsed response, and also writes receipt sections into a printer byte buffer. The
 * public sign calls createRequest, which builds a SwidGenerator from the configuration, feeds it a
 * pipe-joined string of six fields, and lets ReceiptXml produce the body from the generator and
 * the receipt. sign then posts that body through EkasaSender and stamps the returned Info with the
 * tag id, the signature text and the request. The static parse builds a receipt from XML by tag
 * name, and loadFromFile does the same from a UTF-8 file. The static print helpers in Info share a
 * row counter: each takes row, advances it for the lines it writes and returns it, while
 * writeInvalidMark adds a marker line after every even row when invalid is set.
 */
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

import root.do_.ItemData;
import root.do_.SoapSigner;
import root.do_.SwidGenerator;
import root.do_.EkasaRequest;
import root.do_.Signer;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

/**
 * Receipt.
 */
public final class EkasaReceipt implements Signer {

    /**
	 * Amount.
	 */
	public String amount;

    /**
	 * Issue date.
	 */
	public String issueDate;

    /**
	 * Create date.
	 */
	public String createDate;

    /**
	 * Receipt number.
	 */
	public String receiptNumber;

    /**
	 * Invoice number.
	 */
	public String invoiceNumber;

    /**
	 * Paragon number.
	 */
	public String paragonNumber;

    /**
	 * Dic.
	 */
	public String dic;

    /**
	 * IC_DPH.
	 */
	public String icDph;

    /**
	 * ICO.
	 */
	public String ico;

    /**
	 * Customer ID.
	 */
	public String customerId;

    /**
	 * Customer Id Type.
	 */
	public String customerIdType;

    /**
	 * Cash Register Code.
	 */
	public String cashRegisterCode;

    /**
	 * Paragon.
	 */
	public String paragon;

    /**
	 * Basic Vat Amount.
	 */
	public String basicVatAmount;

    /**
	 * Reduced Vat Amount.
	 */
	public String reducedVatAmount;

    /**
	 * Receipt Type.
	 */
	public String receiptType;

    /**
	 * Tax base basic.
	 */
	public String taxBaseBasic;

    /**
	 * Tax base reduced.
	 */
	public String taxBaseReduced;

    /**
	 * Tax free amount.
	 */
	public String taxFreeAmount;

    /**
	 * Items.
	 */
	public List<Item> items;

    /**
    * Sending count.
    */
   public String sendingCount;

	/**
     * Exception.
     */
    public String exception;

    /**
     * Set only by the private sign(), which stores the SOAP body text produced by signatureBuilder
     * here; getSignature is the only other member that reads it.
     */
    private String signature;

    /**
     * Assigned on each createRequest call, so getConfiguration returns null before the first call.
     */
    private root.do_.SignatureConfig configuration;

    /**
     * Created anew by each public sign call from the configuration's url, port and timeout, and
     * bound to the Info that createRequest has just created.
     */
    private root.do_.EkasaSender responseParser;

    /**
     * Replaced with a fresh Info on every createRequest, so state from an earlier request does not
     * reach the sender of the next sign call.
     */
    private Info receiptResponse;

    /**
     * Rebuilt by createRequest; sign reads its signature and tagId afterwards, so those values
     * belong to the most recent request. signatureBuilder holds this same generator, so the two
     * are replaced together.
     */
    private SwidGenerator signer;
    private ReceiptXml signatureBuilder;

    /**
     * Order matters here: the generator must process the data before ReceiptXml is built and asked
     * for the body. The returned EkasaRequest carries the body, the signature bytes as text and
     * the tag id, all taken from that same generator. Calling this again overwrites signer,
     * signatureBuilder, configuration and receiptResponse.
     */
    @Override
    public final EkasaRequest createRequest(final root.do_.SignatureConfig configuration) throws NoSuchAlgorithmException, SignatureException, ParseException, IOException, WSSecurityException, CertificateException, KeyStoreException, CredentialException {
        // Throws before any field is changed, so a null configuration leaves the state of an
        // earlier request as it was.
        if (configuration == null) {
            throw new NullPointerException();
        }
        // A fresh response holder for each request; sign later hands this instance to the sender.
        this.receiptResponse = new Info();
        this.configuration = configuration;

        // All key material comes from the configuration: the key store, the signature and digest
        // settings, the certificate, the alias, the password and the key store path.
        signer = new SwidGenerator(configuration.keyStore, configuration.signature, configuration.messageDigest, configuration.certificate, configuration.alias, configuration.password, configuration.keystore_path);
        // fields joined for signing
        String pkpData = this.dic + "|" + this.cashRegisterCode + "|" + this.receiptType + "|" + this.receiptNumber + "|" + this.createDate + "|" + this.amount;
        // Example: dic "D", cashRegisterCode "C", receiptType "T", receiptNumber "7", createDate
        // "X" and amount "1.00" give "D|C|T|7|X|1.00". A null field is joined as the text "null",
        // and no other receipt field enters this string.
        signer.generate(pkpData, configuration.swid);

        // Receives both the generator and this receipt, so the body can draw on the receipt fields
        // and on the generator's result.
        signatureBuilder = new ReceiptXml(signer, this);

        String soapBody = signatureBuilder.buildSoapBody();
        // SoapSigner.bytesToString turns the signature bytes into text; sign uses the same
        // conversion for pkp, so both carry the same value.
        return new EkasaRequest(soapBody, SoapSigner.bytesToString(signer.signature), signer.tagId);
    }

    /**
     * Runs the whole round trip: createRequest builds and signs, the sender posts the body and
     * parses the reply into an Info, and that object is then stamped with the tag id as okp, the
     * signature text as pkp and the sent body as request. Failures from building, signing or
     * sending propagate as the declared checked exceptions.
     */
    @Override
    public final ItemData sign(final root.do_.SignatureConfig configuration) throws IOException, SignatureException, ParseException, NoSuchAlgorithmException, WSSecurityException, CertificateException, KeyStoreException, CredentialException {

        EkasaRequest resp = createRequest(configuration);

        String request = resp.request;
        // The sender receives the Info created by createRequest; its last argument is passed as
        // null.
        this.responseParser = new root.do_.EkasaSender(configuration.url, configuration.port, configuration.timeout, this.receiptResponse, null);
        Info r = responseParser.parseReceipt(request);
        // These three fields are package-private in Info and are written directly, replacing
        // whatever the parser put there.
        r.okp = this.signer.tagId;
        String pkp = SoapSigner.bytesToString(this.signer.signature);
        r.pkp = pkp;
        r.request = request;
        return r;
    }

    /**
     * Builds a receipt from XML text, reading each field through SoapSigner.extractValue from the
     * tag of the matching name. No signing or configuration takes place, so signer,
     * signatureBuilder and configuration stay null until createRequest is called.
     */
    public static EkasaReceipt parse(String xml) {
        EkasaReceipt r = new EkasaReceipt();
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
        r.basicVatAmount = SoapSigner.extractValue(xml, "BasicVatAmount");
        r.reducedVatAmount = SoapSigner.extractValue(xml, "ReducedVatAmount");
        r.receiptType = SoapSigner.extractValue(xml, "ReceiptType");
        r.taxBaseBasic = SoapSigner.extractValue(xml, "TaxBaseBasic");
        r.taxBaseReduced = SoapSigner.extractValue(xml, "TaxBaseReduced");
        r.taxFreeAmount = SoapSigner.extractValue(xml, "TaxFreeAmount");
        r.sendingCount = SoapSigner.extractValue(xml, "SendingCount");
        r.exception = SoapSigner.extractValue(xml, "Exception");
        // Items are parsed last and receive the new receipt, so each item can be tied to its
        // parent.
        r.items = SoapSigner.parseItems(xml, r);
        return r;
    }

    /**
     * Reads the whole file as UTF-8 one character at a time and hands the text to parse. A missing
     * file throws an IOException from the FileInputStream constructor, while read errors inside
     * the loop are rethrown unchecked as RuntimeException.
     */
    private static Signer loadFromFile(String filepath) throws IOException {
        FileInputStream is = new FileInputStream(filepath);
        StringBuilder sb = new StringBuilder();
        try {
            final Reader reader = new InputStreamReader(is, "UTF-8");
            int r;
            while ((r = reader.read()) != -1) {
                sb.append((char) r);
            }
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
        return parse(sb.toString());
    }

    public final String getParagonNumber() {
        return paragonNumber;
    }

    public final void setParagonNumber(final String paragonNumber) {
        this.paragonNumber = paragonNumber;
    }

    public final String getException() {
        return exception;
    }

    public final void setException(final String exception) {
        this.exception = exception;
    }

    private Info getReceiptResponse() {
        return receiptResponse;
    }

    private void setReceiptResponse(final Info receiptResponse) {
        this.receiptResponse = receiptResponse;
    }

    private String getSignature() {
        return this.signature;
    }

    private void setSignature(final String document) {
        this.signature = document;
    }

    /**
     * Unlike the public sign, this takes no configuration and only rebuilds the SOAP body into
     * signature. signatureBuilder is set only by createRequest, so calling this before it throws
     * NullPointerException.
     */
    private void sign() throws IOException, WSSecurityException, CertificateException, NoSuchAlgorithmException, KeyStoreException, CredentialException {
        this.signature = this.signatureBuilder.buildSoapBody();
    }

    /**
     * Package-private; returns the configuration from the latest createRequest, or null before the
     * first one.
     */
    final root.do_.SignatureConfig getConfiguration() {
        return configuration;
    }

    public final String getSendingCount() {
        return sendingCount;
    }

    public final void setSendingCount(final String counter) {
        this.sendingCount = counter;
    }

    public final String getInvoiceNumber() {
        return invoiceNumber;
    }

    public final void setInvoiceNumber(final String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public final String getAmount() {
        return this.amount;
    }

    public final void setAmount(final String amount) {
        this.amount = amount;
    }

    public final String getIssueDate() {
        return this.issueDate;
    }

    public final void setIssueDate(final String issueDate) {
        this.issueDate = issueDate;
    }

    public final String getCreateDate() {
        return this.createDate;
    }

    public final void setCreateDate(final String createDate) {
        this.createDate = createDate;
    }

    public final String getReceiptNumber() {
        return this.receiptNumber;
    }

    public final void setReceiptNumber(final String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public final String getDic() {
        return this.dic;
    }

    public final void setDic(final String dic) {
        this.dic = dic;
    }

    public final String getIcDph() {
        return icDph;
    }

    public final void setIcDph(final String icDph) {
        this.icDph = icDph;
    }

    public final String getIco() {
        return this.ico;
    }

    public final void setIco(final String ico) {
        this.ico = ico;
    }

    public final String getCustomerId() {
        return customerId;
    }

    public final void setCustomerId(final String customerId) {
        this.customerId = customerId;
    }

    public final String getCustomerIdType() {
        return customerIdType;
    }

    public final void setCustomerIdType(final String customerIdType) {
        this.customerIdType = customerIdType;
    }

    public final String getCashRegisterCode() {
        return this.cashRegisterCode;
    }

    public final void setCashRegisterCode(final String cashRegisterCode) {
        this.cashRegisterCode = cashRegisterCode;
    }

    public final String getParagon() {
        return this.paragon;
    }

    public final void setParagon(final String documentType) {
        this.paragon = documentType;
    }

    public final String getBasicVatAmount() {
        return this.basicVatAmount;
    }

    public final void setBasicVatAmount(final String basicVatAmount) {
        this.basicVatAmount = basicVatAmount;
    }

    public final String getReducedVatAmount() {
        return this.reducedVatAmount;
    }

    public final void setReducedVatAmount(final String reducedVatAmount) {
        this.reducedVatAmount = reducedVatAmount;
    }

    public final String getReceiptType() {
        return this.receiptType;
    }

    public final void setReceiptType(final String receiptType) {
        this.receiptType = receiptType;
    }

    public final String getTaxBaseBasic() {
        return this.taxBaseBasic;
    }

    public final void setTaxBaseBasic(final String taxBaseBasic) {
        this.taxBaseBasic = taxBaseBasic;
    }

    public final String getTaxBaseReduced() {
        return this.taxBaseReduced;
    }

    public final void setTaxBaseReduced(final String taxBaseReduced) {
        this.taxBaseReduced = taxBaseReduced;
    }

    public final String getTaxFreeAmount() {
        return this.taxFreeAmount;
    }

    public final void setTaxFreeAmount(final String taxFreeAmount) {
        this.taxFreeAmount = taxFreeAmount;
    }

    public final List<Item> getItems() {
        return this.items;
    }

    public final void setItems(final List<Item> item) {
        this.items = item;
    }

    /**
     * Receipt item.
     */
    public class Item {

        /**
         * Vat Rate.
         */
        public String vatRate;
        /**
         * Quantity.
         */
        public String quantity;

        /**
         * Item Type.
         */
        public String itemType;

        /**
         * Price.
         */
        public String price;

        /**
         * Name.
         */
        public String name;

        /**
         * Reference Receipt ID.
         */
        public String referenceReceiptId;

        public String specialRegulation;

        public String sellerIdType;

        public String sellerId;

        public String voucherNumber;
		/**
		 * Set only by the one-argument constructor; the no-argument constructor leaves it null.
		 */
		@SuppressWarnings("unused")
        private EkasaReceipt parent;

        /**
         * Ties the item to a receipt explicitly; as an inner class, the item also holds an
         * implicit reference to the enclosing EkasaReceipt.
         */
        public Item(final EkasaReceipt parent) {
            this.parent = parent;
        }

        public final String getSpecialRegulation() {
            return this.specialRegulation;
        }

        public final void setSpecialRegulation(final String specialRegulation) {
            this.specialRegulation = specialRegulation;
        }

        public final String getSellerIdType() {
            return this.sellerIdType;
        }

        public final void setSellerIdType(final String sellerIdType) {
            this.sellerIdType = sellerIdType;
        }

        public final String getSellerId() {
            return this.sellerId;
        }

        public final void setSellerId(final String sellerId) {
            this.sellerId = sellerId;
        }

        public final String getVoucherNumber() {
            return this.voucherNumber;
        }

        public final void setVoucherNumber(final String voucherNumber) {
            this.voucherNumber = voucherNumber;
        }

        public final String getItemType() {
            return this.itemType;
        }

        public final void setItemType(final String unitType) {
            this.itemType = unitType;
        }

        public final String getName() {
            return this.name;
        }

        public final void setName(final String name) {
            this.name = name;
        }

        public final String getPrice() {
            return price;
        }

        public final void setPrice(final String price) {
            this.price = price;
        }

        public final String getQuantity() {
            return quantity;
        }

        public final void setQuantity(final String quantity) {
            this.quantity = quantity;
        }

        public final String getReferenceReceiptId() {
            return referenceReceiptId;
        }

        public final void setReferenceReceiptId(final String itemId) {
            this.referenceReceiptId = itemId;
        }

        public final String getVatRate() {
            return this.vatRate;
        }

        public final void setVatRate(final String vatRate) {
            this.vatRate = vatRate;
        }

        /**
         * Leaves parent null, though the language still requires an enclosing EkasaReceipt to
         * create the item.
         */
        public Item() {
        }
    }

    /**
     * Receipt response.
     */
    public class Info implements ItemData {
        public String id;
        public String response;
        public String status;
        public String errorCode;
        public String errorResponse;
        /**
         * Boxed, so it stays null until setHttpCode is called.
         */
        public Integer httpCode;
        /**
         * Set only by the one-argument constructor; createRequest uses the no-argument one, so the
         * owner is null for that response.
         */
        private EkasaReceipt owner;
        /**
         * These have no access modifier, so EkasaReceipt.sign can write them directly; setters
         * exist for all three as well.
         */
        String okp, pkp, request;

        public Info(final EkasaReceipt owner) {
            this.owner = owner;
        }

        @Override
        public final String getPkp() {
            return this.pkp;
        }

        public final void setPkp(final String pkp) {
            this.pkp = pkp;
        }

        public final void setStatus(final String status) {
            this.status = status;
        }

        @Override
        public final String getOkp() {
            return this.okp;
        }

        public final void setOkp(final String okp) {
            this.okp = okp;
        }

        @Override
        public final String getId() {
            return id;
        }

        public final void setErrorCode(final String errorCode) {
            this.errorCode = errorCode;
        }

        public final void setErrorResponse(final String errorResponse) {
            this.errorResponse = errorResponse;
        }

        public final void setHttpCode(final Integer httpCode) {
            this.httpCode = httpCode;
        }

        @Override
        public final Integer getHttpCode() {
            return this.httpCode;
        }

        @Override
        public final String getErrorCode() {
            return this.errorCode;
        }

        @Override
        public final String getErrorResponse() {
            return this.errorResponse;
        }

        public final void setId(final String id) {
            this.id = id;
        }

        @Override
        public final String getRequest() {
            return this.request;
        }

        @Override
        public final String getResponse() {
            return this.response;
        }

        @Override
        public final String getStatus() {
            return this.status;
        }

        public final void setResponse(final String response) {
            this.response = response;
        }

        public final void setRequest(final String request) {
            this.request = request;
        }

        /**
         * Tlаč hlavičky pokladničného dokumentu.
         */
        public static int printHeader(AbstractPrinter printer, final sk.renbelix.chdu.parameter.ChduContext configuration, long deviceId, ByteArrayOutputStream baos, int row, boolean invalid) throws EKasaException {
            // Writes the identity header lines first and then the configured header lines. Each is
            // split to the printer width, escape-converted, encoded in the printer charset and
            // ended with CRLF, and every written line advances row and passes through
            // writeInvalidMark. The method throws NO_IDENTITY_DATA when the context lacks identity
            // or identity data.
            try {
                if (configuration.getIdentity() != null && configuration.getIdentity().idData != null) {
                    List<String> lines;

                    // Header lines come from the identity data for this printer and device id; the
                    // extra true flag to splitText is used for both header sources but not for
                    // additional header or footer text.
                    for (final String header : configuration.getIdentity().idData.getHeader(printer, deviceId)) {
                        lines = new ArrayList<>();
                        printer.splitText(lines, header, true);
                        for (final String line : lines) {
                            baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
                            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                            row = writeInvalidMark(printer, baos, ++row, invalid);
                        }
                    }
                } else {
                    throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
                }

                PPEKKConfiguration ppekkConfiguration = configuration.getConfiguration();

                // prazdne riadky na konci sa netlacia
                String[] headerLines = ppekkConfiguration.headerLines;
                // Example {"A", "", null}: lineCount starts at 3, index 2 (null) and index 1
                // (empty) are skipped, index 0 ("A") stops the loop, so lineCount is 1 and only
                // "A" prints. {"", "B"} keeps lineCount 2, so a blank line inside the range still
                // prints. An all-empty array gives 0 and prints nothing.
                int lineCount;
                for (lineCount = headerLines.length; lineCount > 0; lineCount--) {
                    if (headerLines[lineCount - 1] == null || headerLines[lineCount - 1].equals("")) {
                        continue;
                    }

                    break;
                }

                List<String> lines;

                for (int i = 0; i < lineCount; i++) {
                    lines = new ArrayList<>();
                    printer.splitText(lines, ppekkConfiguration.headerLines[i], true);
                    for (final String line : lines) {
                        baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
                        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        row = writeInvalidMark(printer, baos, ++row, invalid);
                    }
                }

            } catch (IOException e) {
                // Any write failure is reported as the generic print error code.
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
            }

            return row;
        }

        /**
         * Callers pass row already incremented for the line they just wrote. With invalid set, a
         * marker therefore follows every line whose count is even: starting at row 0, the first
         * line makes row 1 with no marker, and the second makes row 2 and gets one. The marker
         * line itself does not advance row, which is returned unchanged.
         */
        public static int writeInvalidMark(AbstractPrinter printer, ByteArrayOutputStream baos, int row, boolean invalid) throws EKasaException {
            try {
                if (invalid && row % 2 == 0) {
                    baos.write(Localization.getString("paragon.invalid").getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                }

                return row;
            } catch (IOException e) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
            }
        }

        /**
         * Additional Header.
         */
        public static int printAdditionalHeader(AbstractPrinter printer, final sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row, boolean invalid, final String text) throws EKasaException {
            // A null text still produces one empty counted line, and a single separator line
            // always follows, so this adds at least two rows. Unlike printHeader, the text is
            // split without the extra flag.
            try {
                List<String> lines;

                if (text != null) {
                    lines = new ArrayList<>();
                    printer.splitText(lines, text);
                    for (String line : lines) {
                        baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
                        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        row = writeInvalidMark(printer, baos, ++row, invalid);
                    }
                } else {
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row = writeInvalidMark(printer, baos, ++row, invalid);
                }

                // The separator comes from the printer and goes through the same escape
                // replacement as ordinary text lines.
                baos.write(Printer.replaceEsc(printer, printer.getSingleSeparator()).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row = writeInvalidMark(printer, baos, ++row, invalid);

            } catch (IOException e) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
            }

            return row;
        }

        /**
         * Prints the first two params, wrapping them at the row width.
         */
        public static int printParams(final sk.renbelix.chdu.parameter.ChduContext configuration, boolean invalid, AbstractPrinter printer, ByteArrayOutputStream baos, int row, boolean allowSpace, final String[] params) throws EKasaException, IOException {
            // Reads only params[0] and params[1], so a shorter array throws
            // ArrayIndexOutOfBoundsException and a null entry throws NullPointerException at
            // length(). Unlike the other helpers, IOExceptions from the writes propagate
            // unchanged.
            final int charPerRow = printer.getCharPerRow();
            StringBuilder line = new StringBuilder();

            for (int i = 0; i < 2; i++) {
                String param = params[i];
                // Example with 10 characters per row and params "ABCDEF" and "GHIJK": the first
                // fits (0 + 6), but the second would reach 11, so "ABCDEF" is printed, the buffer
                // is cleared, and "GHIJK" starts the next line, giving two rows.
                if (line.length() + param.length() > charPerRow) {
                    // dosiahli sme dlzky riadku vypiseme riadok

                    baos.write(Printer.replaceEsc(printer, line.toString()).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row = writeInvalidMark(printer, baos, ++row, invalid);
                    line.setLength(0);
                }

                // The space goes only between params on the same line, never at the start of a
                // line.
                if (allowSpace && line.length() > 0) {
                    line.append(" ");
                }

                line.append(param);
            }

            // Flushes whatever remains; if both params are empty, nothing is written and row is
            // unchanged.
            if (line.length() > 0) {
                // vypiseme posledny riadok
                baos.write(Printer.replaceEsc(printer, line.toString()).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row = writeInvalidMark(printer, baos, ++row, invalid);
                line.setLength(0);
            }

            return row;
        }

        /**
         * Prints the identifiers and the QR code.
         */
        public static int printQrCode(AbstractPrinter printer, final sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row, boolean invalid, String uid, String pkpString, String okpString, String qr) throws EKasaException {
            // Passes onlyQrCode as false, so the labelled identifier lines and the verification
            // text are printed around the code.
            return printQrCodeBlock(printer, configuration, baos, row, invalid, uid, pkpString, okpString, qr, false);
        }

        public static int printQrCodeBlock(AbstractPrinter printer, final sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row, boolean invalid, String uid, String pkpString, String okpString, String qr, boolean onlyQrCode) throws EKasaException {
            // The QR type follows uid: a non-empty uid selects V3_CLM and prints a "uid:" line,
            // otherwise V5_CLM is used with a "pkp:" line, and the okp line follows in both cases.
            // With onlyQrCode set, only the QR bytes are written, the type is still chosen from
            // uid, and row comes back unchanged.
            try {
                StringBuilder ib = new StringBuilder();
                QR_CODE_TYPE type;

                if (uid != null && !uid.equals("")) {
                    type = QR_CODE_TYPE.V3_CLM;

                    if (!onlyQrCode) {
                        ib.setLength(0);
                        ib.append(Localization.getString("paragon.uid"));
                        ib.append(":");
                        ib.append(uid);

                        List<String> lines = new ArrayList<>();
                        printer.splitText(lines, ib.toString());
                        for (String line : lines) {
                            baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
                            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                            row = writeInvalidMark(printer, baos, ++row, invalid);
                        }
                    }
                } else {
                    // This branch is also taken when uid is null, not only when it is empty.
                    type = QR_CODE_TYPE.V5_CLM;
                    if (!onlyQrCode) {
                        ib.setLength(0);
                        ib.append(Localization.getString("paragon.pkp"));
                        ib.append(":");
                        ib.append(pkpString);

                        List<String> lines = new ArrayList<>();
                        printer.splitText(lines, ib.toString());
                        for (String line : lines) {
                            baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
                            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                            row = writeInvalidMark(printer, baos, ++row, invalid);
                        }
                    }
                }

                if (!onlyQrCode) {
                    ib.setLength(0);
                    ib.append(Localization.getString("paragon.okp"));
                    ib.append(":");
                    ib.append(okpString);

                    List<String> lines = new ArrayList<>();
                    printer.splitText(lines, ib.toString());
                    for (String line : lines) {
                        baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
                        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        row = writeInvalidMark(printer, baos, ++row, invalid);
                    }
                }

                // vypis qr kodu
                baos.write(printer.getQrCode(qr, type));

                // The QR code itself counts as one row for the invalid-mark cadence, and the
                // centred verification text follows it.
                if (!onlyQrCode) {
                    row = writeInvalidMark(printer, baos, ++row, invalid);

                    // alignText returns bytes, so they are decoded with the printer charset before
                    // being split and re-encoded line by line.
                    String txt = new String(Printer.alignText(printer, Localization.getString("paragon.check_qrcode"), PRINT_ALIGNMENT.CENTER), printer.getCharset());
                    List<String> lines = new ArrayList<>();
                    printer.splitText(lines, txt, true);

                    for (String line : lines) {
                        baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
                        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        row = writeInvalidMark(printer, baos, ++row, invalid);
                    }
                }
            } catch (IOException e) {
                // Here the IOException is kept as the cause of the EKasaException.
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
            }

            return row;
        }

        /**
         * A null text writes nothing and returns row unchanged, unlike printAdditionalHeader,
         * which prints an empty line for null.
         */
        public static int printAdditionalFooter(AbstractPrinter printer, final sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row, boolean invalid, String text) throws EKasaException {
            try {
                if (text != null) {
                    List<String> lines = new ArrayList<>();
                    printer.splitText(lines, text);

                    for (String line : lines) {
                        baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
                        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        row = writeInvalidMark(printer, baos, ++row, invalid);
                    }
                }
            } catch (IOException e) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
            }

            return row;
        }

        /**
         * Prints the text followed by the additional text aligned right.
         */
        public static int printTextWithAddText(AbstractPrinter printer, final sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row, boolean invalid, String text, String addText) throws EKasaException {
            // Uses the full row width and passes announcement as false.
            return printTextRight(printer, configuration, baos, row, invalid, text, addText, printer.getCharPerRow(), false);
        }

        private static int printTextRight(AbstractPrinter printer, final sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row, boolean invalid, String text, String addText, int charsPerRow, boolean announcement) throws EKasaException {
            try {
                // placement is the number of columns left on the last row the text occupies.
                // Example with 42 characters per row: a printable length of 50 uses 50 % 42 = 8
                // columns, so placement is 34 and addText is right-aligned in those 34 columns
                // after the text. A length of 40 gives placement 2, and a length of 42 gives
                // placement 42.
                int length = Printer.getPrintableLength(printer, text, false);
                int placement = charsPerRow - length % charsPerRow;
                baos.write(Printer.replaceEsc(printer, text).getBytes(printer.getCharset()));

                // When fewer than 9 columns are left, addText moves to a row of its own with the
                // full width, and that extra CRLF counts toward row.
                if (placement < 9) {
                    // posunom na novy riadok
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row = writeInvalidMark(printer, baos, ++row, invalid);
                    placement = charsPerRow;
                }

                // row advances only for the CRLFs written here, not for extra rows that a long
                // text wraps onto.
                baos.write(Printer.alignText(printer, addText, PRINT_ALIGNMENT.RIGHT, placement, false, false));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

                row = writeInvalidMark(printer, baos, ++row, invalid);
            } catch (IOException e) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
            }

            return row;
        }

        /**
         * This is the constructor createRequest uses; it leaves owner null.
         */
        public Info() {
        }
    }
}
