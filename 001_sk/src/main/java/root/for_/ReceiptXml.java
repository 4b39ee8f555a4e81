/*
 * Builds the XML body of a receipt registration request and hands it to SoapSigner for signing,
 * alongside static helpers that format and parse amounts, dates, time-zone offsets and VAT rates
 * and escape XML text. The constructor copies the signature, tag id, software id and uuid out of a
 * SwidGenerator. buildSoapBody then joins three private fragment builders, header, receipt data
 * and validation code, in that order, and each reads the receipt and those copied values. The
 * static helpers keep money as scaled longs, so 12.34 with two digits is 1234.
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
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.utils.Utility;

public class ReceiptXml {
   /**
    * Raw signature bytes taken from the generator; validationCodeXml writes them as the PKP value
    * via SoapSigner.bytesToString.
    */
   private byte[] signature;
   /**
    * Taken from the generator's tagId and written unchanged, without escapeXml, as the OKP element
    * text.
    */
   private String okpDigest;
   private String swId;
   private String uuid;
   private EkasaReceipt receipt;
   private SwidGenerator encryption;
   private TimestampFormatter caseHelper;

   /**
    * Package-private; keeps the generator itself as well as its values because buildSoapBody
    * passes it to SoapSigner.sign.
    */
   ReceiptXml(SwidGenerator encryption, EkasaReceipt receipt) {
      this.signature = encryption.signature;
      this.okpDigest = encryption.tagId;
      this.swId = encryption.swid;
      this.uuid = encryption.uuid;
      this.receipt = receipt;
      this.encryption = encryption;
      this.caseHelper = new TimestampFormatter();
   }

   /**
    * All five attributes are always written; escapeXml returns null for a null value, and
    * StringBuilder appends that as the text "null". RequestDate is taken anew on each call, so two
    * builds of the same receipt differ there.
    */
   private String headerXml() {
      StringBuilder content = new StringBuilder();
      content.append("<v2:Header Exception=\"").append(escapeXml(this.receipt.exception)).append("\" ");
      content.append("RequestDate=\"").append(escapeXml(TimestampFormatter.timestamp())).append("\" ");
      content.append("SendingCount=\"").append(escapeXml(this.receipt.sendingCount)).append("\" ");
      content.append("SwId=\"").append(escapeXml(this.swId)).append("\" ");
      content.append("Uuid=\"").append(escapeXml(this.uuid)).append("\"").append("/>");
      return content.toString();
   }

   /**
    * Uses no receipt fields, only the values copied from the generator at construction.
    */
   private String validationCodeXml() {
      StringBuilder content = new StringBuilder();
      content.append("<v2:ValidationCode>");
      content.append("<v2:PKP cipher=\"RSA2048\" digest=\"SHA256\" encoding=\"base64\">");
      content.append(SoapSigner.bytesToString(this.signature));
      content.append("</v2:PKP>");
      content.append("<v2:OKP digest=\"SHA1\" encoding=\"base16\">");
      content.append(this.okpDigest);
      content.append("</v2:OKP></v2:ValidationCode>");
      return content.toString();
   }

   /**
    * Required attributes come first; each optional one is added only when non-null, so it is left
    * out rather than written empty. The list stays open after CreateDate until the closing quote
    * and ">" are appended after BasicVatAmount.
    */
   private String receiptDataXml() {
      StringBuilder content = new StringBuilder();
      // each attribute closes the quote of the previous one
      content.append("<v2:ReceiptData Amount=\"").append(escapeXml(this.receipt.amount));
      content.append("\" CashRegisterCode=\"").append(escapeXml(this.receipt.cashRegisterCode));
      content.append("\" CreateDate=\"").append(escapeXml(this.receipt.createDate));
      if (this.receipt.customerId != null) {
         content.append("\" CustomerId=\"").append(escapeXml(this.receipt.customerId));
      }

      if (this.receipt.customerIdType != null) {
         content.append("\" CustomerIdType=\"").append(escapeXml(this.receipt.customerIdType));
      }

      if (this.receipt.dic != null) {
         content.append("\" Dic=\"").append(escapeXml(this.receipt.dic));
      }

      if (this.receipt.icDph != null) {
         content.append("\" IcDph=\"").append(escapeXml(this.receipt.icDph));
      }

      if (this.receipt.ico != null) {
         content.append("\" Ico=\"").append(escapeXml(this.receipt.ico));
      }

      content.append("\" IssueDate=\"").append(escapeXml(this.receipt.issueDate));
      content.append("\" Paragon=\"").append(escapeXml(this.receipt.paragon));
      if (this.receipt.receiptNumber != null) {
         content.append("\" ReceiptNumber=\"").append(escapeXml(this.receipt.receiptNumber));
      }

      if (this.receipt.invoiceNumber != null) {
         content.append("\" InvoiceNumber=\"").append(escapeXml(this.receipt.invoiceNumber));
      }

      if (this.receipt.paragonNumber != null) {
         content.append("\" ParagonNumber=\"").append(escapeXml(this.receipt.paragonNumber));
      }

      if (this.receipt.receiptType != null) {
         content.append("\" ReceiptType=\"").append(escapeXml(this.receipt.receiptType));
      }

      if (this.receipt.reducedVatAmount != null) {
         content.append("\" ReducedVatAmount=\"").append(escapeXml(this.receipt.reducedVatAmount));
      }

      if (this.receipt.taxBaseBasic != null) {
         content.append("\" TaxBaseBasic=\"").append(escapeXml(this.receipt.taxBaseBasic));
      }

      if (this.receipt.taxBaseReduced != null) {
         content.append("\" TaxBaseReduced=\"").append(escapeXml(this.receipt.taxBaseReduced));
      }

      if (this.receipt.taxFreeAmount != null) {
         content.append("\" TaxFreeAmount=\"").append(escapeXml(this.receipt.taxFreeAmount));
      }

      if (this.receipt.basicVatAmount != null) {
         content.append("\" BasicVatAmount=\"").append(escapeXml(this.receipt.basicVatAmount));
      }

      content.append("\">");
      // A null or empty item list omits the whole Items element, so ReceiptData then holds no
      // children.
      if (this.receipt.items != null && this.receipt.items.size() > 0) {
         content.append("<v2:Items>");

         // Unlike the receipt attributes, each item attribute closes its own quote, so the
         // optional ones can be skipped without affecting the next.
         for (EkasaReceipt.Item item : this.receipt.items) {
            content.append("<v2:Item");
            content.append(" ItemType=\"").append(escapeXml(item.itemType)).append("\"");
            content.append(" Name=\"").append(escapeXml(item.name)).append("\"");
            content.append(" Price=\"").append(escapeXml(item.price)).append("\"");
            content.append(" Quantity=\"").append(escapeXml(item.quantity)).append("\"");
            if (item.referenceReceiptId != null) {
               content.append(" ReferenceReceiptId=\"").append(escapeXml(item.referenceReceiptId)).append("\"");
            }

            content.append(" VatRate=\"").append(escapeXml(item.vatRate)).append("\"");
            if (item.specialRegulation != null) {
               content.append(" SpecialRegulation=\"").append(escapeXml(item.specialRegulation)).append("\"");
            }

            if (item.sellerId != null) {
               content.append(" SellerId=\"").append(escapeXml(item.sellerId)).append("\"");
            }

            if (item.sellerIdType != null) {
               content.append(" SellerIdType=\"").append(escapeXml(item.sellerIdType)).append("\"");
            }

            if (item.voucherNumber != null) {
               content.append(" VoucherNumber=\"").append(escapeXml(item.voucherNumber)).append("\"");
            }

            content.append("/>");
         }

         content.append("</v2:Items>");
      }

      content.append("</v2:ReceiptData>");
      return content.toString();
   }

   /**
    * Entry point for an instance: the order header, receipt data, validation code is the element
    * order inside RegisterReceiptRequest. The returned string is whatever SoapSigner.sign makes of
    * the assembled body, and its checked exceptions pass through.
    */
   final String buildSoapBody() throws IOException, WSSecurityException, CertificateException, NoSuchAlgorithmException, KeyStoreException, CredentialException {
      StringBuilder text = new StringBuilder();
      // The wsu:Id value is a fixed literal, so every body built here carries the same id.
      text.append(("<soap:Body wsu:Id=\"" + "id-" + "2B5596EB448137D6AA15341674920959" + "\" ") + "xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">");
      text.append("<v2:RegisterReceiptRequest>");
      text.append(this.headerXml());
      text.append(this.receiptDataXml());
      text.append(this.validationCodeXml());
      text.append("</v2:RegisterReceiptRequest>");
      text.append("</soap:Body>");
      String body = text.toString();
      return SoapSigner.sign(body, this.encryption);
   }

   public ReceiptXml() {
   }

   /**
    * Splits a scaled long into whole and fraction parts by 10 to the power decimalDigits. For
    * -12345 with 2 digits the sign is written first, then 12345 % 100 = 45 and 12345 / 100 = 123,
    * giving "-123.45".
    */
   public static String formatAmount(long amount, int decimalDigits) {
      StringBuilder result = new StringBuilder();
      int base = (int)Math.pow(10.0D, (double)decimalDigits);
      if (amount < 0L) {
         amount = -amount;
         result.append("-");
      }

      // The sign is stripped before this step, so decimal is never negative and the zero-padded
      // format below cannot print a minus.
      long decimal = amount % (long)base;
      long integer = amount / (long)base;
      result.append(integer);
      // With 0 digits base is 1, the fraction part is always 0 and no point is written, so 42
      // becomes "42".
      if (decimalDigits > 0) {
         result.append(".");
         // Zero padding keeps small fractions in place: 5 with 2 digits gives "0.05", not "0.5".
         result.append(String.format("%0" + decimalDigits + "d", decimal));
      }

      return result.toString();
   }

   // formats with the given number of fraction digits
   public static String formatDecimal(BigDecimal amount, int maxFractionDigits) {
      // longValue drops any further fraction digits without rounding; with 4, 1.23456 becomes
      // 12345 and then "1.2345".
      long scaledAmount = amount.multiply(BigDecimal.TEN.pow(maxFractionDigits)).longValue();
      return formatAmount(scaledAmount, maxFractionDigits);
   }

   /**
    * Both formatters and the offset use the configured zone, not the JVM default, so the wall time
    * and offset always agree for the same instant.
    */
   public static String formatDateTime(Date date) {
      // Date, time and offset all come from the configured zone.
      TimeZone timeZone = TimeZone.getTimeZone(Configuration.getDefaultTimeZone());
      SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
      sdfDate.setTimeZone(timeZone);
      SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
      sdfTime.setTimeZone(timeZone);
      StringBuilder result = new StringBuilder();
      result.append(sdfDate.format(date));
      result.append("T");
      result.append(sdfTime.format(date));
      result.append(formatTimeZoneOffset(date));
      return result.toString();
   }

   // offset of the configured time zone at the given date, as +HH:mm or -HH:mm
   public static String formatTimeZoneOffset(Date date) {
      TimeZone.getDefault();
      TimeZone timeZone = TimeZone.getTimeZone(Configuration.getDefaultTimeZone());
      Calendar calendar = GregorianCalendar.getInstance(timeZone);
      calendar.setTime(date);
      // getOffset at this instant includes daylight saving, so one zone can give different offsets
      // across the year.
      int timeZoneOffset = timeZone.getOffset(calendar.getTimeInMillis());
      String offsetSign = timeZoneOffset >= 0 ? "+" : "-";
      int millisDiff = Math.abs(timeZoneOffset);
      // The offset is turned into minutes past the hour and whole hours: -5400000 ms gives sign
      // "-", 1 hour and 30 minutes, so "-01:30".
      int minutes = Math.abs(millisDiff / 60000 % 60);
      int hours = Math.abs(millisDiff / 3600000);
      String string = String.format("%02d:%02d", hours, minutes);
      return offsetSign + string;
   }

   /**
    * Multiplies the decimal text by range and truncates toward zero: "12.345" with range 100 gives
    * 1234.5 and then 1234. Null text gives 0; text that is not a number makes the BigDecimal
    * constructor throw NumberFormatException.
    */
   public static long parseScaled(String characterData, int range) {
      return characterData == null ? 0L : (new BigDecimal(characterData)).multiply(new BigDecimal(range)).longValue();
   }

   /**
    * Only the first 19 characters, date and time to the second, are read, so any trailing offset
    * text is not parsed and the formatter's default zone applies. Shorter input makes substring
    * throw StringIndexOutOfBoundsException.
    */
   public static Date parseDateTime(String characterData) throws ParseException {
      SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      return sdfDate.parse(characterData.substring(0, 19));
   }

   public static String booleanToString(boolean value) {
      return String.valueOf(value);
   }

   /**
    * Looks up the whole-number rate for a VAT level in the context's configuration and writes it
    * with two decimals: a rate of 20 becomes 2000 and then "20.00". Level X needs no configuration
    * and always gives "0.00".
    */
   public static String formatVatRate(sk.renbelix.chdu.parameter.ChduContext chduConfig, VAT_LEVEL vatLevel) {
      Integer rate = null;
      PPEKKConfiguration settings;
      switch(vatLevel) {
      case A:
         settings = chduConfig.getConfiguration();
         rate = settings.vatA;
         break;
      case B:
         settings = chduConfig.getConfiguration();
         rate = settings.vatB;
         break;
      case C:
         settings = chduConfig.getConfiguration();
         rate = settings.vatC;
         break;
      case D:
         settings = chduConfig.getConfiguration();
         rate = settings.vatD;
         break;
      case E:
         settings = chduConfig.getConfiguration();
         rate = settings.vatE;
         break;
      case F:
         settings = chduConfig.getConfiguration();
         rate = settings.vatF;
         break;
      case G:
         settings = chduConfig.getConfiguration();
         rate = settings.vatG;
         break;
      case H:
         settings = chduConfig.getConfiguration();
         rate = settings.vatH;
         break;
      case X:
         rate = 0;
      }

      // A null vatLevel fails at the switch before reaching this line.
      return formatAmount((long)(rate * 100), 2);
   }

   /**
    * Reverse of formatVatRate: compares the rate with the configured levels in order A to H and
    * returns the first match, so if two levels share a rate the earlier letter wins. No match
    * returns null, and X is never returned.
    */
   public static VAT_LEVEL vatLevelFor(int vatRate, sk.renbelix.chdu.parameter.ChduContext ch) {
      PPEKKConfiguration settings = ch.getConfiguration();
      if (vatRate == settings.vatA) {
         return VAT_LEVEL.A;
      } else {
         settings = ch.getConfiguration();
         if (vatRate == settings.vatB) {
            return VAT_LEVEL.B;
         } else {
            settings = ch.getConfiguration();
            if (vatRate == settings.vatC) {
               return VAT_LEVEL.C;
            } else {
               settings = ch.getConfiguration();
               if (vatRate == settings.vatD) {
                  return VAT_LEVEL.D;
               } else {
                  settings = ch.getConfiguration();
                  if (vatRate == settings.vatE) {
                     return VAT_LEVEL.E;
                  } else {
                     settings = ch.getConfiguration();
                     if (vatRate == settings.vatF) {
                        return VAT_LEVEL.F;
                     } else {
                        settings = ch.getConfiguration();
                        if (vatRate == settings.vatG) {
                           return VAT_LEVEL.G;
                        } else {
                           settings = ch.getConfiguration();
                           return vatRate == settings.vatH ? VAT_LEVEL.H : null;
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Null passes through as null. Other text first goes through Utility.replaceIgnoredChars, then
    * the five XML special characters become entities, so the result can sit inside double-quoted
    * attributes built in this class.
    */
   public static String escapeXml(String value) {
      if (value == null) {
         return null;
      } else {
         String result = Utility.replaceIgnoredChars(value);
         // & must be replaced first, or the ampersands of the entities added below would be
         // escaped a second time into "&amp;lt;" and the like.
         result = result.replaceAll("&", "&amp;");
         result = result.replaceAll("<", "&lt;");
         result = result.replaceAll(">", "&gt;");
         result = result.replaceAll("\"", "&quot;");
         result = result.replaceAll("'", "&apos;");
         return result;
      }
   }

   /**
    * Reverses escapeXml's five entity replacements only; it does not undo anything
    * Utility.replaceIgnoredChars changed, and other entities such as numeric references are left
    * as they are.
    */
   public static String unescapeXml(String value) {
      if (value == null) {
         return null;
      } else {
         String result = value.replaceAll("&lt;", "<");
         result = result.replaceAll("&gt;", ">");
         result = result.replaceAll("&quot;", "\"");
         result = result.replaceAll("&apos;", "'");
         // &amp; is decoded last so that text like "&amp;lt;" comes back as "&lt;" and not as "<";
         // moving it earlier would decode twice.
         result = result.replaceAll("&amp;", "&");
         return result;
      }
   }
}
