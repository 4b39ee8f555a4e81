/*
 * Builds the XML body of a receipt registration request from a Receipt and signs or wraps it
 * through char_.do__4 together with the encryption object. buildBody joins a header, the receipt
 * data with its optional attributes and items, and a validation block holding the signature and
 * OKP taken from the encryption object at construction. Every attribute value passes through
 * escapeXml. Static helpers format amounts with a fixed number of decimals, dates with the local
 * offset, and map VAT levels to and from the rates held by a configuration object.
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

import root.do_.case_;
import root.do_.char_;
import root.do_.for_;

import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.utils.Utility;

public class ReceiptRequestBuilder
{

	private byte[] signature;
	private String okp, swId, uuid;
	private Receipt receipt;
	private for_ encryption;
	private case_ caseHelper;

	/**
	 * Copies the four values from the encryption object at construction, so buildBody uses these
	 * rather than the object's current fields.
	 */
	ReceiptRequestBuilder(for_ encryption, Receipt receipt)
	{
		this.signature = encryption.new__2;
		this.okp = encryption.try__2;
		this.swId = encryption.byte__2;
		this.uuid = encryption.case__2;
		this.receipt = receipt;
		this.encryption = encryption;
		this.caseHelper = new case_();
	}

	/**
	 * Leaves every field null; only the static helpers work on such an instance, because the build
	 * methods dereference receipt.
	 */
	public ReceiptRequestBuilder()
	{
	}

	private String buildHeader()
	{
		StringBuilder retVal = new StringBuilder();
		retVal.append("<v2:Header");
		// Mandatory attributes are always written; a null value comes out as the text "null"
		// because StringBuilder appends it that way.
		retVal.append(" Exception=\"").append(escapeXml(receipt.short_)).append("\"");
		retVal.append(" RequestDate=\"").append(escapeXml(case_.do__4())).append("\"");
		retVal.append(" SendingCount=\"").append(escapeXml(receipt.float_)).append("\"");
		retVal.append(" SwId=\"").append(escapeXml(swId)).append("\"");
		retVal.append(" Uuid=\"").append(escapeXml(uuid)).append("\"");
		retVal.append("/>");
		return retVal.toString();
	}

	private String buildValidationCode()
	{
		StringBuilder retVal = new StringBuilder();

		retVal.append("<v2:ValidationCode>");

		retVal.append("<v2:PKP cipher=\"RSA2048\" digest=\"SHA256\" encoding=\"base64\">");
		retVal.append(char_.do__8(signature));
		retVal.append("</v2:PKP>");

		retVal.append("<v2:OKP digest=\"SHA1\" encoding=\"base16\">");
		// The OKP value is appended without escaping, unlike the attribute values.
		retVal.append(okp);
		retVal.append("</v2:OKP>");

		retVal.append("</v2:ValidationCode>");

		return retVal.toString();

	}

	private String buildReceiptData()
	{
		StringBuilder retVal = new StringBuilder();
		retVal.append("<v2:ReceiptData");
		retVal.append(" Amount=\"").append(escapeXml(receipt.do__4)).append("\"");
		retVal.append(" CashRegisterCode=\"").append(escapeXml(receipt.long__2)).append("\"");
		retVal.append(" CreateDate=\"").append(escapeXml(receipt.for__3)).append("\"");
		// Optional attributes appear only when non-null, in the fixed order below.
		if (receipt.else__2 != null)
		{
			retVal.append(" CustomerId=\"").append(escapeXml(receipt.else__2)).append("\"");
		}
		if (receipt.goto__2 != null)
		{
			retVal.append(" CustomerIdType=\"").append(escapeXml(receipt.goto__2)).append("\"");
		}
		if (receipt.byte__2 != null)
		{
			retVal.append(" Dic=\"").append(escapeXml(receipt.byte__2)).append("\"");
		}
		if (receipt.case__2 != null)
		{
			retVal.append(" IcDph=\"").append(escapeXml(receipt.case__2)).append("\"");
		}
		if (receipt.char__2 != null)
		{
			retVal.append(" Ico=\"").append(escapeXml(receipt.char__2)).append("\"");
		}
		retVal.append(" IssueDate=\"").append(escapeXml(receipt.if__3)).append("\"");
		retVal.append(" Paragon=\"").append(escapeXml(receipt.this_)).append("\"");
		if (receipt.int__2 != null)
		{
			retVal.append(" ReceiptNumber=\"").append(escapeXml(receipt.int__2)).append("\"");
		}
		if (receipt.new__2 != null)
		{
			retVal.append(" InvoiceNumber=\"").append(escapeXml(receipt.new__2)).append("\"");
		}
		if (receipt.try__2 != null)
		{
			retVal.append(" ParagonNumber=\"").append(escapeXml(receipt.try__2)).append("\"");
		}
		if (receipt.class_ != null)
		{
			retVal.append(" ReceiptType=\"").append(escapeXml(receipt.class_)).append("\"");
		}
		if (receipt.break_ != null)
		{
			retVal.append(" ReducedVatAmount=\"").append(escapeXml(receipt.break_)).append("\"");
		}
		if (receipt.const_ != null)
		{
			retVal.append(" TaxBaseBasic=\"").append(escapeXml(receipt.const_)).append("\"");
		}
		if (receipt.final_ != null)
		{
			retVal.append(" TaxBaseReduced=\"").append(escapeXml(receipt.final_)).append("\"");
		}
		if (receipt.catch_ != null)
		{
			retVal.append(" TaxFreeAmount=\"").append(escapeXml(receipt.catch_)).append("\"");
		}
		if (receipt.void_ != null)
		{
			retVal.append(" BasicVatAmount=\"").append(escapeXml(receipt.void_)).append("\"");
		}
		retVal.append(">");

		// A null or empty item list leaves out the Items element entirely.
		if (receipt.super_ != null && receipt.super_.size() > 0)
		{
			retVal.append("<v2:Items>");
			for (Receipt.do__2 item : receipt.super_)
			{
				retVal.append("<v2:Item");
				retVal.append(" ItemType=\"").append(escapeXml(item.do__4)).append("\"");
				retVal.append(" Name=\"").append(escapeXml(item.if__3)).append("\"");
				retVal.append(" Price=\"").append(escapeXml(item.for__3)).append("\"");
				retVal.append(" Quantity=\"").append(escapeXml(item.int__2)).append("\"");
				if (item.new__2 != null)
				{
					retVal.append(" ReferenceReceiptId=\"").append(escapeXml(item.new__2)).append("\"");
				}
				retVal.append(" VatRate=\"").append(escapeXml(item.try__2)).append("\"");
				if (item.byte__2 != null)
				{
					retVal.append(" SpecialRegulation=\"").append(escapeXml(item.byte__2)).append("\"");
				}							
				if (item.char__2 != null)
				{
					retVal.append(" SellerId=\"").append(escapeXml(item.char__2)).append("\"");
				}
				if (item.case__2 != null)
				{
					retVal.append(" SellerIdType=\"").append(escapeXml(item.case__2)).append("\"");
				}
				if (item.else__2 != null)
				{
					retVal.append(" VoucherNumber=\"").append(escapeXml(item.else__2)).append("\"");
				}
				retVal.append("/>");
			}
			retVal.append("</v2:Items>");
		}

		retVal.append("</v2:ReceiptData>");

		return retVal.toString();
	}

	final String buildBody() throws IOException, WSSecurityException,
			CertificateException, NoSuchAlgorithmException, KeyStoreException,
			CredentialException
	{
		StringBuilder retVal = new StringBuilder();

		// The body carries a fixed wsu:Id and declares the wsu namespace itself; the three parts
		// must stay in header, data, validation order.
		retVal.append("<soap:Body wsu:Id=\"id-2B5596EB448137D6AA15341674920959\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><v2:RegisterReceiptRequest>");
		retVal.append(buildHeader()).append(buildReceiptData())
				.append(buildValidationCode());
		retVal.append("</v2:RegisterReceiptRequest></soap:Body>");

		String bodyString = retVal.toString();

		return char_.do__4(bodyString, encryption);
	}

	public static String formatAmount(long value, int decimals)
	{
		StringBuilder out = new StringBuilder();
		// Worked example: value -12345 with 2 decimals gives mul 100, then "-", "123" and ".45",
		// so "-123.45"; value 5 gives "0.05" through the zero padding.
		int mul = (int) Math.pow(10, decimals);
		if (value < 0)
		{
			value = -value;
			out.append("-");
		}
		out.append(value / mul);
		if (decimals > 0)
		{
			out.append(".").append(
					String.format("%0" + decimals + "d", value % mul));
		}
		return out.toString();
	}

	public static String formatAmount(BigDecimal value, int decimals)
	{ // Nezaokruhluje na decimals
		// The value is scaled to the given decimals and truncated by longValue. For example,
		// with 4 decimals 1.23456 gives "1.2345".
		return formatAmount(
				value.multiply(BigDecimal.TEN.pow(decimals)).longValue(), decimals);
	}

	public static String formatDateTime(Date d)
	{

		// Produces date, "T", time and a signed hh:mm offset, all in the default time zone, with
		// the offset taken at that instant so daylight saving is included.
		SimpleDateFormat dateOnly = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeOnly = new SimpleDateFormat("HH:mm:ss");

		StringBuilder retVal = new StringBuilder();
		retVal.append(dateOnly.format(d));
		retVal.append("T");
		retVal.append(timeOnly.format(d));

		TimeZone tz = TimeZone.getDefault();
		Calendar cal = GregorianCalendar.getInstance(tz);
		cal.setTime(d);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

		// Both parts are made positive and the sign is added below; for -12600000 ms, hours are
		// abs(-3) and minutes abs(-210 % 60) = 30, giving "-03:30".
		String offset = String
				.format("%02d:%02d", Math.abs(offsetInMillis / 3600000),
						Math.abs((offsetInMillis / 60000) % 60));

		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

		retVal.append(offset);

		return retVal.toString();
	}

	/**
	 * Same offset computation as in formatDateTime, returned alone.
	 */
	private static String formatTimeZoneOffset(Date date)
	{
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = GregorianCalendar.getInstance(tz);
		cal.setTime(date);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
		String offset = String
				.format("%02d:%02d", Math.abs(offsetInMillis / 3600000),
						Math.abs((offsetInMillis / 60000) % 60));

		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
		return offset;
	}

	public static long parseScaled(String decimal, int decimalSize)
	{

		// Multiplies by decimalSize itself, not by a power of ten: "12.345" with 100 gives 1234,
		// the remainder truncated; null gives 0.
		return decimal == null ? 0
				: new BigDecimal(decimal)
						.multiply(new BigDecimal(decimalSize)).longValue();
	}

	public static Date parseDateTime(String paragonDate) throws ParseException
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// Only the first 19 characters are parsed, so any fraction or offset after the seconds is
		// ignored; a shorter string throws StringIndexOutOfBoundsException.
		return sdf.parse(paragonDate.substring(0, 19));
	}

	public static String booleanToString(boolean bool)
	{
		return String.valueOf(bool);
	}

	public static String formatVatRate(root.case_.if_ configuration, VAT_LEVEL vatLevel)
	{
		Integer vatRate = null;
		switch (vatLevel)
		{
		case A:
			vatRate = configuration.do__5().try__2;
			break;
		case B:
			vatRate = configuration.do__5().case__2;
			break;
		case C:
			vatRate = configuration.do__5().else__2;
			break;
		case D:
			vatRate = configuration.do__5().long__2;
			break;
		case E:
			vatRate = configuration.do__5().void_;
			break;
		case F:
			vatRate = configuration.do__5().catch_;
			break;
		case G:
			vatRate = configuration.do__5().const_;
			break;
		case H:
			vatRate = configuration.do__5().float_;
			break;
		}
		// The rate is scaled by 100 and printed with 2 decimals, so 20 becomes "20.00".
		return formatAmount(vatRate * 100, 2);
	}

	public static VAT_LEVEL vatLevelFor(int vatRate, root.case_.if_ configuration)
	{
		// Checks the levels from A to H and returns the first match, so when two levels share a
		// rate the earlier letter wins; no match gives null.
		if (vatRate == configuration.do__5().try__2)
		{
			return VAT_LEVEL.A;
		}
		else if (vatRate == configuration.do__5().case__2)
		{
			return VAT_LEVEL.B;
		}
		else if (vatRate == configuration.do__5().else__2)
		{
			return VAT_LEVEL.C;
		}
		else if (vatRate == configuration.do__5().long__2)
		{
			return VAT_LEVEL.D;
		}
		else if (vatRate == configuration.do__5().void_)
		{
			return VAT_LEVEL.E;
		}
		else if (vatRate == configuration.do__5().catch_)
		{
			return VAT_LEVEL.F;
		}
		else if (vatRate == configuration.do__5().const_)
		{
			return VAT_LEVEL.G;
		}
		else if (vatRate == configuration.do__5().float_)
		{
			return VAT_LEVEL.H;
		}
		return null;
	}

	public static String escapeXml(String string)
	{
		if (string == null)
		{
			return null;
		}
		String unescaped = Utility.replaceIgnoredChars(string);
		// Ampersands are replaced first so the entities added afterwards are not escaped again;
		// a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		return unescaped.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;").replaceAll("\"", "&quot;")
				.replaceAll("'", "&apos;");
	}

	public static String unescapeXml(String xml)
	{
		if (xml == null)
		{
			return null;
		}
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return xml.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
				.replaceAll("&quot;", "\"").replaceAll("&apos;", "'")
				.replaceAll("&amp;", "&");
	}

}
