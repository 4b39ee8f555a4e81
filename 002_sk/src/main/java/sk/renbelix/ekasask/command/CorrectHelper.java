/*
 * Rebuilds a document from a stored correction status and prints it. The constructor parses the
 * status data as a receipt or, for other record kinds, as a location record. It gives the document
 * the status id plus one, then edits or rejects it by the status code and the Correction's
 * corrected value; every failure there surfaces as EKasaException code 48. printDocument then
 * picks a formatter by receipt kind or location type, writes the output into the caller's buffer
 * and records the VAT table text read by getVatTableText.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import root.case_.PrintConfiguration;
import root.do_.Printable;
import root.final_.CorrectionTransactionStatus;
import root.for_.ReceiptData;
import root.for_.ReceiptFormat;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.chdu.ChduRecord;
import sk.renbelix.ekasask.enumeration.CUSTOMER_TYPE;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.printer.AbstractPrinter;

/**
 * The rebuilt document is held in an Object field so it can carry either receipt type; the print
 * and getter methods branch on its runtime class.
 */
public class CorrectHelper extends AbstractCommand implements EKasaServerMessageInterface, PrintInterface {
	private CorrectionTransactionStatus correctionTransactionStatus;
	private Correction correction;
	private Object document;
	/**
	 * Set by printDocument to the formatter's VAT table text for PD and ND receipts and to null
	 * for the other printed kinds and locations; it stays null until such a print run.
	 */
	private String vatTableText;

	/**
	 * The status must be non-null: its kind decides the parse and its code selects the edit, and
	 * codes not listed fall to default, which keeps the parsed data as it is.
	 */
	public CorrectHelper(Correction correction, CorrectionTransactionStatus correctionTransactionStatus) throws EKasaException {
		try {
			this.correction = correction;
			this.correctionTransactionStatus = correctionTransactionStatus;
			if (correctionTransactionStatus.kind == ChduRecord.Type.RECEIPT) {
				ReceiptData receipt = ReceiptData.create(correctionTransactionStatus.data);
				// The rebuilt document takes the status id plus one, e.g. id 42 becomes 43.
				receipt.id = String.valueOf(correctionTransactionStatus.id + 1);
				// Corrected dates must be fourteen digits, two each for day, month, hour, minute
				// and second and four for the year.
				SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
				switch (correctionTransactionStatus.code) {
				// These codes take no corrected value: a non-empty one is rejected, otherwise the
				// receipt is re-emitted with both dates normalized.
				case -999997:
				case -132:
				case -111:
				case -102:
				case -101:
				case -100:
				case -13:
				case -12:
				case -10:
				case -8:
				case -2:
					// Only a null or empty corrected value passes this test; the same guard
					// protects most cases below.
					if (correction.getCorrectedValue() != null && !correction.getCorrectedValue().equals("")) {
						throw new EKasaException(48L);
					}
					// rewrites both dates into the canonical format
					receipt.issueDate = ReceiptFormat.formatDate(ReceiptFormat.parseDate(receipt.issueDate));
					receipt.createDate = ReceiptFormat.formatDate(ReceiptFormat.parseDate(receipt.createDate));
					break;
				case -131:
					if (correction.getCorrectedValue() != null && !correction.getCorrectedValue().equals("")) {
						throw new EKasaException(48L);
					}
					// Only items of types K, VO, OZ, Z and V lose their discount; other item types
					// keep theirs.
					for (ReceiptData.Item item : receipt.items) {
						if (item.type.equals("K") || item.type.equals("VO") || item.type.equals("OZ") || item.type.equals("Z") || item.type.equals("V")) {
							item.discount = null;
						}
					}
					break;
				case -130:
					if (correction.getCorrectedValue() != null && !correction.getCorrectedValue().equals("")) {
						throw new EKasaException(48L);
					}
					for (ReceiptData.Item item : receipt.items) {
						try {
							// Rates are compared by value, so 20, 20.0 and 20.00 all match, and
							// only items at 10 or 20 lose their VAT note.
							BigDecimal rate = new BigDecimal(item.vatRate);
							if (rate.compareTo(new BigDecimal(10)) == 0 || rate.compareTo(new BigDecimal(20)) == 0) {
								item.vatNote = null;
							}
						} catch (Exception e) {
							// items with an unreadable rate stay unchanged
						}
					}
					break;
				// These codes cannot be corrected for receipts and always end in code 48.
				case -129:
				case -128:
				case -127:
				case -122:
				case -121:
				case -120:
				case -119:
				case -116:
				case -110:
				case -109:
				case -108:
					throw new EKasaException(48L);
				case -126:
					if (correction.getCorrectedValue() != null && !correction.getCorrectedValue().equals("")) {
						throw new EKasaException(48L);
					}
					// Clears the paragon marker: payment flag false and no paragon number.
					receipt.paymentMethod = ReceiptFormat.formatBoolean(false);
					receipt.paragonNumber = null;
					break;
				// With a corrected value the receipt is marked as paragon and takes that value as
				// its number; without one the marker is cleared as for -126.
				case -125:
				case -124:
					if (correction.getCorrectedValue() != null && !correction.getCorrectedValue().equals("")) {
						receipt.paymentMethod = ReceiptFormat.formatBoolean(true);
						receipt.paragonNumber = correction.getCorrectedValue();
						break;
					}
					receipt.paymentMethod = ReceiptFormat.formatBoolean(false);
					receipt.paragonNumber = null;
					break;
				case -123:
					if (correction.getCorrectedValue() != null && !correction.getCorrectedValue().equals("")) {
						throw new EKasaException(48L);
					}
					receipt.customerId = null;
					receipt.customerType = null;
					break;
				case -118:
					if (correction.getCorrectedValue() != null && !correction.getCorrectedValue().equals("")) {
						throw new EKasaException(48L);
					}
					// Reference ids are removed only from items of types K, VO, OZ, Z and VP that
					// have a non-empty one.
					for (ReceiptData.Item item : receipt.items) {
						if (item.type.equals("K") || item.type.equals("VO") || item.type.equals("OZ") || item.type.equals("Z") || item.type.equals("VP")) {
							if (item.referenceReceiptId != null && !item.referenceReceiptId.equals("")) {
								item.referenceReceiptId = null;
							}
						}
					}
					break;
				case -117:
					// Fills the first V or O item that lacks a reference id and stops, so at most
					// one item changes; a null corrected value leaves that id null.
					for (ReceiptData.Item item : receipt.items) {
						if (item.type.equals("V") && (item.referenceReceiptId == null || item.referenceReceiptId.equals(""))) {
							item.referenceReceiptId = correction.getCorrectedValue();
							break;
						} else if (item.type.equals("O") && (item.referenceReceiptId == null || item.referenceReceiptId.equals(""))) {
							item.referenceReceiptId = correction.getCorrectedValue();
							break;
						}
					}
					break;
				case -115:
					if (correction.getCorrectedValue() != null && !correction.getCorrectedValue().equals("")) {
						throw new EKasaException(48L);
					}
					receipt.invoiceNumber = null;
					break;
				case -114:
					if (correction.getCorrectedValue() != null && !correction.getCorrectedValue().equals("")) {
						throw new EKasaException(48L);
					}
					receipt.items.clear();
					break;
				case -113:
					if (correction.getCorrectedValue() != null && !correction.getCorrectedValue().equals("")) {
						throw new EKasaException(48L);
					}
					// All five tax totals are reset to the zero string while the items stay.
					receipt.taxBaseBasic = "0.00";
					receipt.taxBaseReduced = "0.00";
					receipt.basicVatAmount = "0.00";
					receipt.reducedVatAmount = "0.00";
					receipt.taxFreeAmount = "0.00";
					break;
				// This case sets the invoice number from the corrected value, which may be null.
				case -112:
					receipt.invoiceNumber = correction.getCorrectedValue();
					break;
				// These codes replace the create date and -106 and -103 replace the issue date; a
				// null or malformed value makes parse throw, which the outer catch turns into code
				// 48.
				case -107:
				case -105:
				case -104:
					receipt.createDate = ReceiptFormat.formatDate(sdf.parse(correction.getCorrectedValue()));
					break;
				case -106:
				case -103:
					receipt.issueDate = ReceiptFormat.formatDate(sdf.parse(correction.getCorrectedValue()));
					break;
				default:
					break;
				}
				document = receipt;
			} else {
				// Location records follow the same id rule but accept far fewer corrections.
				root.if_.ReceiptData location = root.if_.ReceiptData.create(correctionTransactionStatus.data);
				location.id = String.valueOf(correctionTransactionStatus.id + 1);
				SimpleDateFormat sdf2 = new SimpleDateFormat("ddMMyyyyHHmmss");
				switch (correctionTransactionStatus.code) {
				case -999997:
				case -132:
				case -111:
				case -102:
				case -101:
				case -100:
				case -13:
				case -12:
				case -10:
				case -8:
				case -2:
					if (correction.getCorrectedValue() != null && !correction.getCorrectedValue().equals("")) {
						throw new EKasaException(48L);
					}
					break;
				// The receipt edit codes and the receipt date codes are all rejected for
				// locations.
				case -131:
				case -130:
				case -129:
				case -128:
				case -127:
				case -126:
				case -125:
				case -124:
				case -123:
				case -122:
				case -121:
				case -120:
				case -119:
				case -118:
				case -117:
				case -116:
				case -115:
				case -114:
				case -113:
				case -112:
				case -106:
				case -105:
				case -104:
				case -103:
					throw new EKasaException(48L);
				// For locations only these three codes change a value, the create date, parsed
				// with the same fourteen-digit pattern.
				case -110:
				case -109:
				case -108: {
					Date date = sdf2.parse(correction.getCorrectedValue());
					location.createDate = ReceiptFormat.formatDate(date);
					break;
				}
				default:
					break;
				}
				document = location;
			}
		} catch (Exception e) {
			throw new EKasaException(48L);
		}
	}

	@Override
	public final int printHeader(AbstractPrinter printer, PrintConfiguration config, ByteArrayOutputStream dataBuffer, int cutCount, String uid, String pkp, String okp, String qrCode) throws EKasaException {
		// Delegates to the shared receipt header routine, passing false as its fifth argument.
		return ReceiptData.Header.printHeader(printer, config, dataBuffer, cutCount, false, uid, pkp, okp, qrCode);
	}

	/**
	 * Each branch formats into the local buffer and copies it into dataBuffer only after the
	 * formatter returns, so a failing formatter adds nothing; an unknown receipt kind or document
	 * type returns cutCount unchanged.
	 */
	@Override
	public final int printDocument(String taxId, AbstractPrinter printer, PrintConfiguration config, long providerId, ByteArrayOutputStream dataBuffer, int cutCount) throws EKasaException {
		try {
			int result;
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			if (document instanceof ReceiptData) {
				ReceiptData receipt = (ReceiptData) document;
				// PD and ND receipts retry once with getInstance(false) when the first formatter
				// fails with code 18; any other code is rethrown.
				if (receipt.kind.equals("PD")) {
					try {
						Receipt formatter = Receipt.getInstance();
						formatter.fill(receipt, config);
						ba.reset();
						result = formatter.printDocument(taxId, printer, config, providerId, ba, cutCount);
						dataBuffer.write(ba.toByteArray());
						vatTableText = formatter.buildConfiguration(config).getVatTableText();
					} catch (EKasaException e2) {
						if (e2.getErrorCode() == 18L) {
							Receipt formatter = Receipt.getInstance(false);
							formatter.fill(receipt, config);
							ba.reset();
							result = formatter.printDocument(taxId, printer, config, providerId, ba, cutCount);
							dataBuffer.write(ba.toByteArray());
							vatTableText = formatter.buildConfiguration(config).getVatTableText();
						} else {
							throw e2;
						}
					}
				} else if (receipt.kind.equals("UF")) {
					// UF, VY and VK receipts are printed from their parsed fields, with amounts
					// parsed at factor 100 and receipt numbers at factor 1.
					PaymentOfClaim formatter = PaymentOfClaim.getInstance();
					formatter.setIssueDate(ReceiptFormat.parseDate(receipt.issueDate));
					formatter.setCreateDate(ReceiptFormat.parseDate(receipt.createDate));
					formatter.setReceiptNumber(ReceiptFormat.parseNumber(receipt.receiptNumber, 1));
					formatter.setAmount(ReceiptFormat.parseNumber(receipt.amount, 100));
					// A customer is set only when both type and id are non-empty and the type is
					// one of the four listed names; any other name leaves it unset.
					if (receipt.customerType != null && !receipt.customerType.equals("") && receipt.customerId != null && !receipt.customerId.equals("")) {
						// This switch tests customerType against the type names and passes
						// customerId as the customer's identifier.
						switch (receipt.customerType) {
						case "IC_DPH":
							formatter.setCustomer(Customer.getInstance(CUSTOMER_TYPE.IC_DPH, receipt.customerId));
							break;
						case "DIC":
							formatter.setCustomer(Customer.getInstance(CUSTOMER_TYPE.DIC, receipt.customerId));
							break;
						case "ICO":
							formatter.setCustomer(Customer.getInstance(CUSTOMER_TYPE.ICO, receipt.customerId));
							break;
						case "INE":
							formatter.setCustomer(Customer.getInstance(CUSTOMER_TYPE.INE, receipt.customerId));
							break;
						}
					}
					formatter.setInvoiceNumber(receipt.invoiceNumber);
					// A non-numeric paragon number makes parseLong throw, which ends as code 13.
					formatter.setParagonNumber(receipt.paragonNumber != null && !receipt.paragonNumber.equals("") ? Long.parseLong(receipt.paragonNumber) : null);
					ba.reset();
					result = formatter.printDocument(taxId, printer, config, providerId, ba, cutCount);
					dataBuffer.write(ba.toByteArray());
					vatTableText = null;
				} else if (receipt.kind.equals("ND")) {
					try {
						InvalidReceipt formatter = InvalidReceipt.getInstance();
						formatter.fill(receipt, config);
						ba.reset();
						result = formatter.printDocument(taxId, printer, config, providerId, ba, cutCount);
						dataBuffer.write(ba.toByteArray());
						vatTableText = formatter.buildConfiguration(config).getVatTableText();
					} catch (EKasaException e2) {
						if (e2.getErrorCode() == 18L) {
							InvalidReceipt formatter = InvalidReceipt.getInstance(false);
							formatter.fill(receipt, config);
							ba.reset();
							result = formatter.printDocument(taxId, printer, config, providerId, ba, cutCount);
							dataBuffer.write(ba.toByteArray());
							vatTableText = formatter.buildConfiguration(config).getVatTableText();
						} else {
							throw e2;
						}
					}
				} else if (receipt.kind.equals("VY")) {
					CashOut formatter = CashOut.getInstance();
					formatter.setIssueDate(ReceiptFormat.parseDate(receipt.issueDate));
					formatter.setCreateDate(ReceiptFormat.parseDate(receipt.createDate));
					formatter.setReceiptNumber(ReceiptFormat.parseNumber(receipt.receiptNumber, 1));
					formatter.setAmount(ReceiptFormat.parseNumber(receipt.amount, 100));
					ba.reset();
					result = formatter.printDocument(taxId, printer, config, providerId, ba, cutCount);
					dataBuffer.write(ba.toByteArray());
					vatTableText = null;
				} else if (receipt.kind.equals("VK")) {
					CashIn formatter = CashIn.getInstance();
					formatter.setIssueDate(ReceiptFormat.parseDate(receipt.issueDate));
					formatter.setCreateDate(ReceiptFormat.parseDate(receipt.createDate));
					formatter.setReceiptNumber(ReceiptFormat.parseNumber(receipt.receiptNumber, 1));
					formatter.setAmount(ReceiptFormat.parseNumber(receipt.amount, 100));
					ba.reset();
					result = formatter.printDocument(taxId, printer, config, providerId, ba, cutCount);
					dataBuffer.write(ba.toByteArray());
					vatTableText = null;
				} else {
					return cutCount;
				}
				return result;
			}
			if (document instanceof root.if_.ReceiptData) {
				root.if_.ReceiptData location = (root.if_.ReceiptData) document;
				Location formatter = Location.getInstance();
				formatter.setGps(location.gpsX, location.gpsY);
				formatter.setAddress(location.streetName, location.buildingNumber, location.propertyRegistrationNumber, location.municipality, location.postalCode);
				formatter.setCreateDate(ReceiptFormat.parseDate(location.createDate));
				formatter.setOther(location.other);
				ba.reset();
				result = formatter.printDocument(taxId, printer, config, providerId, ba, cutCount);
				dataBuffer.write(ba.toByteArray());
				vatTableText = null;
				return result;
			}
			return cutCount;
		} catch (EKasaException e1) {
			throw e1;
		} catch (Exception e2) {
			throw new EKasaException(13L, e2);
		}
	}

	@Override
	public final void printFooter(AbstractPrinter printer, ByteArrayOutputStream dataBuffer) throws EKasaException {
		return;
	}

	@Override
	public final void applyConfiguration(Configuration config) throws EKasaException {
	}

	/**
	 * The constructor throws for corrections it cannot apply, so any existing instance reports
	 * valid.
	 */
	@Override
	public final boolean isValid() {
		return true;
	}

	/**
	 * The document is identified by the uuid of the status record being corrected.
	 */
	@Override
	public UUID getUUID() {
		return correctionTransactionStatus.uuid;
	}
	
	/**
	 * The config argument is not used; the stored document itself is returned.
	 */
	@Override
	public final Printable getPrintable(PrintConfiguration config) {
		if (document instanceof ReceiptData) {
			return ((ReceiptData) document);
		}
		if (document instanceof root.if_.ReceiptData) {
			return ((root.if_.ReceiptData) document);
		}
		return null;
	}

	/**
	 * Only receipts report a type, their kind string; location records give null.
	 */
	@Override
	public String getType() {
		if (document instanceof ReceiptData) {
			ReceiptData receipt = (ReceiptData) document;
			return receipt.kind;
		}
		return null;
	}

	public CorrectionTransactionStatus getCorrectionTransactionStatus() {
		return correctionTransactionStatus;
	}
	
	/**
	 * Null until printDocument has run for a PD or ND receipt.
	 */
	public String getVatTableText() {
		return vatTableText;
	}
}
