/*
 * Turns one EkasaReceipt plus identifiers held by a SwidGenerator into the XML text of a SOAP Body
 * that wraps a RegisterReceiptRequest, then passes that text to SoapSigner.sign and returns the
 * signed result. The two-argument constructor copies the signature bytes, tag id, software id and
 * uuid out of the generator. buildSignedBody then joins the Header, ReceiptData and ValidationCode
 * fragments, each built by plain string appending with escapeXml applied to header and receipt
 * values. The static methods are standalone helpers for fixed-point amounts, VAT rates, date-time
 * text with a zone offset, and XML escaping, and read no instance state.
 */
package root.for_;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;

import root.do_.TimestampFormatter;
import root.do_.SoapSigner;
import root.do_.SwidGenerator;

import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.utils.Utility;

public class SoapBodyBuilder {
    /**
     * Signature bytes copied from the generator; buildValidationCode writes them into the PKP
     * element through SoapSigner.bytesToString.
     */
    private byte[] pkp;
    /**
     * Tag id copied from the generator, written as the OKP element's text.
     */
    private String okp;
    /**
     * Software id written to the Header's SwId attribute.
     */
    private String swId;
    /**
     * Written to the Header's Uuid attribute.
     */
    private String uuid;
    private EkasaReceipt receipt;
    /**
     * Kept so buildSignedBody can hand the same generator to SoapSigner.sign along with the body
     * text.
     */
    private SwidGenerator encryption;
    private TimestampFormatter dateHelper;

    /**
     * Copies the generator's field references once, so a later reassignment of those fields on the
     * generator does not reach this builder, while the byte array itself stays shared.
     */
    SoapBodyBuilder(SwidGenerator encryption, EkasaReceipt receipt) {
        this.pkp = encryption.signature;
        this.okp = encryption.tagId;
        this.swId = encryption.swid;
        this.uuid = encryption.uuid;
        this.receipt = receipt;
        this.encryption = encryption;
        this.dateHelper = new TimestampFormatter();
    }

    /**
     * Builds one self-closing Header element with five attributes in fixed order. RequestDate is
     * taken from TimestampFormatter.timestamp() on every call, so each body carries the time it
     * was built. Because StringBuilder.append of a null String writes the text null, a null
     * exception or sendingCount appears as null in the attribute.
     */
    private String buildHeader() {
        StringBuilder headerStr = new StringBuilder();

        headerStr.append("<v2:Header");
        headerStr.append(" Exception=\"");
        headerStr.append(escapeXml(this.receipt.exception));
        headerStr.append("\"");
        headerStr.append(" RequestDate=\"");
        headerStr.append(escapeXml(TimestampFormatter.timestamp()));
        headerStr.append("\"");
        headerStr.append(" SendingCount=\"");
        headerStr.append(escapeXml(this.receipt.sendingCount));
        headerStr.append("\"");
        headerStr.append(" SwId=\"");
        headerStr.append(escapeXml(this.swId));
        headerStr.append("\"");
        headerStr.append(" Uuid=\"");
        headerStr.append(escapeXml(this.uuid));
        headerStr.append("\"/>");

        return headerStr.toString();
    }

    /**
     * The PKP bytes go through SoapSigner.bytesToString. The OKP string is inserted as stored, without
     * escapeXml.
     */
    private String buildValidationCode() {
        StringBuilder validationCodeStr = new StringBuilder();

        validationCodeStr.append("<v2:ValidationCode>");
        {
            validationCodeStr.append("<v2:PKP cipher=\"RSA2048\" digest=\"SHA256\" encoding=\"base64\">");
            validationCodeStr.append(SoapSigner.bytesToString(this.pkp));
            validationCodeStr.append("</v2:PKP>");

            validationCodeStr.append("<v2:OKP digest=\"SHA1\" encoding=\"base16\">");
            validationCodeStr.append(this.okp);
            validationCodeStr.append("</v2:OKP>");
        }
        validationCodeStr.append("</v2:ValidationCode>");

        return validationCodeStr.toString();
    }

    /**
     * Opens ReceiptData with Amount, CashRegisterCode and CreateDate, which are always written,
     * then adds optional attributes only when non-null. IssueDate and Paragon are always present.
     * The start tag is closed with ">" before any Items child.
     */
    private String buildReceiptData() {
        StringBuilder receiptDataStr = new StringBuilder();
        receiptDataStr.append("<v2:ReceiptData");
        receiptDataStr.append(" Amount=\"");
        receiptDataStr.append(escapeXml(this.receipt.amount));
        receiptDataStr.append("\"");
        receiptDataStr.append(" CashRegisterCode=\"");
        receiptDataStr.append(escapeXml(this.receipt.cashRegisterCode));
        receiptDataStr.append("\"");
        receiptDataStr.append(" CreateDate=\"");
        receiptDataStr.append(escapeXml(this.receipt.createDate));
        // Each attribute value is left open and the next append starts with the quote that closes
        // it. If customerId is null, the next text is "\" IssueDate=\"", which closes CreateDate,
        // so skipping any optional attribute keeps the quoting balanced.
        if (this.receipt.customerId != null) {
            receiptDataStr.append("\" CustomerId=\"");
            receiptDataStr.append(escapeXml(this.receipt.customerId));
        }

        if (this.receipt.customerIdType != null) {
            receiptDataStr.append("\" CustomerIdType=\"");
            receiptDataStr.append(escapeXml(this.receipt.customerIdType));
        }

        if (this.receipt.dic != null) {
            receiptDataStr.append("\" Dic=\"");
            receiptDataStr.append(escapeXml(this.receipt.dic));
        }

        if (this.receipt.icDph != null) {
            receiptDataStr.append("\" IcDph=\"");
            receiptDataStr.append(escapeXml(this.receipt.icDph));
        }

        if (this.receipt.ico != null) {
            receiptDataStr.append("\" Ico=\"");
            receiptDataStr.append(escapeXml(this.receipt.ico));
        }

        receiptDataStr.append("\" IssueDate=\"");
        receiptDataStr.append(escapeXml(this.receipt.issueDate));
        receiptDataStr.append("\" Paragon=\"");
        receiptDataStr.append(escapeXml(this.receipt.paragon));

        if (this.receipt.receiptNumber != null) {
            receiptDataStr.append("\" ReceiptNumber=\"");
            receiptDataStr.append(escapeXml(this.receipt.receiptNumber));
        }

        if (this.receipt.invoiceNumber != null) {
            receiptDataStr.append("\" InvoiceNumber=\"");
            receiptDataStr.append(escapeXml(this.receipt.invoiceNumber));
        }

        if (this.receipt.paragonNumber != null) {
            receiptDataStr.append("\" ParagonNumber=\"");
            receiptDataStr.append(escapeXml(this.receipt.paragonNumber));
        }

        if (this.receipt.receiptType != null) {
            receiptDataStr.append("\" ReceiptType=\"");
            receiptDataStr.append(escapeXml(this.receipt.receiptType));
        }

        if (this.receipt.reducedVatAmount != null) {
            receiptDataStr.append("\" ReducedVatAmount=\"");
            receiptDataStr.append(escapeXml(this.receipt.reducedVatAmount));
        }

        if (this.receipt.taxBaseBasic != null) {
            receiptDataStr.append("\" TaxBaseBasic=\"");
            receiptDataStr.append(escapeXml(this.receipt.taxBaseBasic));
        }

        if (this.receipt.taxBaseReduced != null) {
            receiptDataStr.append("\" TaxBaseReduced=\"");
            receiptDataStr.append(escapeXml(this.receipt.taxBaseReduced));
        }

        if (this.receipt.taxFreeAmount != null) {
            receiptDataStr.append("\" TaxFreeAmount=\"");
            receiptDataStr.append(escapeXml(this.receipt.taxFreeAmount));
        }

        if (this.receipt.basicVatAmount != null) {
            receiptDataStr.append("\" BasicVatAmount=\"");
            receiptDataStr.append(escapeXml(this.receipt.basicVatAmount));
        }

        // Closes the value of whichever attribute was written last, then ends the start tag.
        receiptDataStr.append("\">");
        // The Items wrapper is written only for a non-null, non-empty list. Otherwise ReceiptData
        // has no children but still gets its explicit end tag.
        if ((this.receipt.items != null) && (this.receipt.items.size() > 0)) {
            receiptDataStr.append("<v2:Items>");
            for (EkasaReceipt.Item val : this.receipt.items) {
                // Each item follows the same deferred-quote pattern: ItemType, Name, Price,
                // Quantity, optional ReferenceReceiptId, VatRate, then the optional
                // SpecialRegulation, SellerId, SellerIdType and VoucherNumber.
                receiptDataStr.append("<v2:Item");
                receiptDataStr.append(" ItemType=\"");
                receiptDataStr.append(escapeXml(val.itemType));
                receiptDataStr.append("\"");
                receiptDataStr.append(" Name=\"");
                receiptDataStr.append(escapeXml(val.name));
                receiptDataStr.append("\"");
                receiptDataStr.append(" Price=\"");
                receiptDataStr.append(escapeXml(val.price));
                receiptDataStr.append("\"");
                receiptDataStr.append(" Quantity=\"");
                receiptDataStr.append(escapeXml(val.quantity));
                if (val.referenceReceiptId != null) {
                    receiptDataStr.append("\"");
                    receiptDataStr.append(" ReferenceReceiptId=\"");
                    receiptDataStr.append(escapeXml(val.referenceReceiptId));
                }

                // Closes Quantity, or ReferenceReceiptId when that was written.
                receiptDataStr.append("\"");
                receiptDataStr.append(" VatRate=\"");
                receiptDataStr.append(escapeXml(val.vatRate));
                if (val.specialRegulation != null) {
                    receiptDataStr.append("\"");
                    receiptDataStr.append(" SpecialRegulation=\"");
                    receiptDataStr.append(escapeXml(val.specialRegulation));
                }
                if (val.sellerId != null) {
                    receiptDataStr.append("\"");
                    receiptDataStr.append(" SellerId=\"");
                    receiptDataStr.append(escapeXml(val.sellerId));
                }
                if (val.sellerIdType != null) {
                    receiptDataStr.append("\"");
                    receiptDataStr.append(" SellerIdType=\"");
                    receiptDataStr.append(escapeXml(val.sellerIdType));
                }
                if (val.voucherNumber != null) {
                    receiptDataStr.append("\"");
                    receiptDataStr.append(" VoucherNumber=\"");
                    receiptDataStr.append(escapeXml(val.voucherNumber));
                }
                // Closes the last written value and self-closes the Item element.
                receiptDataStr.append("\"/>");
            }

            receiptDataStr.append("</v2:Items>");
        }

        receiptDataStr.append("</v2:ReceiptData>");

        return receiptDataStr.toString();
    }


    /**
     * Header, ReceiptData and ValidationCode are appended in that order inside
     * RegisterReceiptRequest. The complete body string, with its fixed wsu:Id, is then passed with
     * the encryption object to SoapSigner.sign, and that call's result is returned.
     */
    final String buildSignedBody() throws IOException, WSSecurityException, CertificateException, NoSuchAlgorithmException, KeyStoreException, CredentialException {
        StringBuilder saxBody = new StringBuilder();

        saxBody.append("<soap:Body wsu:Id=\"id-2B5596EB448137D6AA15341674920959\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">");
        saxBody.append("<v2:RegisterReceiptRequest>");
        // Each part is rebuilt on every call, so two calls produce different RequestDate values.
        saxBody.append(buildHeader());
        saxBody.append(buildReceiptData());
        saxBody.append(buildValidationCode());
        saxBody.append("</v2:RegisterReceiptRequest>");
        saxBody.append("</soap:Body>");
        return SoapSigner.sign(saxBody.toString(), encryption);
    }


    /**
     * Leaves every field null. buildSignedBody reads the receipt and the copied generator values,
     * so it needs the two-argument constructor, while the static helpers work either way.
     */
    public SoapBodyBuilder() {
    }


    /**
     * Treats amt as a count of 10^-precision units. For -12345 with precision 2, div is 100, the
     * sign is split off, 12345/100 gives 123 and 12345%100 gives 45, so the result is "-123.45".
     * div is an int, so 10^precision fits only for precision up to 9.
     */
    public static String formatAmount(long amt, int precision) {
        StringBuilder sb = new StringBuilder();
        int div = (int) Math.pow(10, precision);
        if (amt < 0) {
            amt = -amt;
            sb.append("-");
        }

        //Integer part
        sb.append(amt / div);
        // With precision 0, div is 1 and no decimal point is written, so 42 prints as "42".
        if (precision > 0) {
            //Decimal part
            sb.append(".");
            // Zero-pads the remainder to exactly precision digits: 5 with precision 2 prints
            // "0.05" rather than "0.5".
            sb.append(String.format("%0" + precision + "d", amt % div));
        }

        return sb.toString();
    }


    /**
     * The result has precision decimal places. longValue drops any further digits, so with
     * precision 4, 12.34567 becomes 123456 and prints as "12.3456".
     */
    public static String formatAmount(BigDecimal amt, int precision) {
        // longValue truncates toward zero, so -1.239 with precision 2 becomes -123 and prints
        // "-1.23".
        long l = amt.multiply(BigDecimal.TEN.pow(precision)).longValue();
        return formatAmount(l, precision);
    }


    /**
     * Formats the date and the time separately in the zone named by
     * Configuration.getDefaultTimeZone(), joins them with "T", and appends that zone's offset,
     * giving text shaped like yyyy-MM-ddTHH:mm:ss+hh:mm.
     */
    public static String formatDateTime(Date dateTime) {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
        sdfDate.setTimeZone(TimeZone.getTimeZone(Configuration.getDefaultTimeZone()));
        sdfTime.setTimeZone(TimeZone.getTimeZone(Configuration.getDefaultTimeZone()));

        StringBuilder dateTimeStr = new StringBuilder();
        dateTimeStr.append(sdfDate.format(dateTime));
        dateTimeStr.append("T");
        dateTimeStr.append(sdfTime.format(dateTime));

        //add timezone offset
        dateTimeStr.append(timeZoneOffset(dateTime));

        return dateTimeStr.toString();
    }


    /**
     * Returns timezone offset as string in format +nn:nn, where nn is hours/minutes
     * and if offset is negative (like for example in CST) returns "-"
     */
    public static String timeZoneOffset(Date date) {
        TimeZone tz = TimeZone.getDefault();
        tz = TimeZone.getTimeZone(Configuration.getDefaultTimeZone());

        Calendar cal = GregorianCalendar.getInstance(tz);
        cal.setTime(date);
        // getOffset for this instant includes any daylight-saving shift in effect at that moment,
        // not only the zone's raw offset.
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        // Integer division and remainder keep the sign, so each part needs Math.abs. For -12600000
        // ms, hours give -3 and become 3, minutes give -210%60 = -30 and become 30, so the result
        // is "-03:30". A zero offset gives "+00:00".
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
        return offset;
    }


    /**
     * scale is a multiplier, not a count of decimal places: "12.345" with 100 gives 1234.5, which
     * truncates to 1234. A null input yields 0, and text that BigDecimal cannot parse throws
     * NumberFormatException.
     */
    public static long parseScaledLong(String num, int scale) {
        if (num == null) {
            return 0;
        }

        return new BigDecimal(num).multiply(new BigDecimal(scale)).longValue();
    }


    public static Date parseDateTime(String dateTimeStr) throws ParseException {
        // only the first 19 characters are parsed, any timezone suffix is ignored
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // No zone is set on the parser, so the fields are read in the JVM default zone rather than
        // Configuration.getDefaultTimeZone(). A string shorter than 19 characters makes substring
        // throw.
        return format.parse(dateTimeStr.substring(0, 19));
    }


    public static String booleanToString(boolean bool) {
        return String.valueOf(bool);
    }


    /**
     * Formats VAT rate as string (25.50) in XML format.
     */
    public static String formatVatRate(sk.renbelix.chdu.parameter.ChduContext configuration, VAT_LEVEL vatLevel) {
        // Picks the configured integer rate for the level. A level with no case leaves vat null,
        // and unboxing it for the multiplication then throws NullPointerException.
        Integer vat = null;
        switch (vatLevel) {
            case A:
                vat = configuration.getConfiguration().vatA;
                break;
            case B:
                vat = configuration.getConfiguration().vatB;
                break;
            case C:
                vat = configuration.getConfiguration().vatC;
                break;
            case D:
                vat = configuration.getConfiguration().vatD;
                break;
            case E:
                vat = configuration.getConfiguration().vatE;
                break;
            case F:
                vat = configuration.getConfiguration().vatF;
                break;
            case G:
                vat = configuration.getConfiguration().vatG;
                break;
            case H:
                vat = configuration.getConfiguration().vatH;
                break;
            default:
                break;
        }
        // The integer rate is scaled by 100 and printed with two decimals, so a configured 20
        // becomes 2000 and then "20.00".
        return formatAmount(vat * 100, 2);
    }


    /**
     * Returns <code>VAT_LEVEL</code> for specified VAT rate
     *
     * @param vat VAT rate to check
     *
     * @return <code>null</code> if no match
     */
    public static VAT_LEVEL vatLevelOf(int vat, sk.renbelix.chdu.parameter.ChduContext configuration) {
        // Compares the rate against levels A to H in that order, and the first match wins. If two
        // levels share the same configured rate, the earlier letter is returned.
        VAT_LEVEL vatLevel = null;

        if (vat == configuration.getConfiguration().vatA) {
            vatLevel = VAT_LEVEL.A;
        }
        else if (vat == configuration.getConfiguration().vatB) {
            vatLevel = VAT_LEVEL.B;
        }
        else if (vat == configuration.getConfiguration().vatC) {
            vatLevel = VAT_LEVEL.C;
        }
        else if (vat == configuration.getConfiguration().vatD) {
            vatLevel = VAT_LEVEL.D;
        }
        else if (vat == configuration.getConfiguration().vatE) {
            vatLevel = VAT_LEVEL.E;
        }
        else if (vat == configuration.getConfiguration().vatF) {
            vatLevel = VAT_LEVEL.F;
        }
        else if (vat == configuration.getConfiguration().vatG) {
            vatLevel = VAT_LEVEL.G;
        }
        else if (vat == configuration.getConfiguration().vatH) {
            vatLevel = VAT_LEVEL.H;
        }
        return vatLevel;
    }


    public static String escapeXml(String string) {
        if (string == null) {
            return null;
        }
        // Unwanted characters are handled by Utility.replaceIgnoredChars before escaping, so their
        // replacements are escaped as well.
        String cleaned = Utility.replaceIgnoredChars(string);
        // "&" is replaced first so the ampersands of the entities added afterwards are not escaped
        // again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". None of the replaced characters is
        // special in a regular expression, so replaceAll matches them literally.
        return cleaned.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
    }


    public static String unescapeXml(String string) {
        if (string == null) {
            return null;
        }
        // "&amp;" is decoded last, so "&amp;lt;" becomes the literal text "&lt;" rather than "<".
        // This keeps it the inverse of escapeXml.
        return string.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&apos;", "'").replaceAll("&amp;", "&");
    }
}
