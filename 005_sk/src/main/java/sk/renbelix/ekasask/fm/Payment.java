/*
 * Records one payment on an open receipt in fiscal memory. parseParams checks the six text
 * parameters and stores them in fields. doCommand then works in one fiscal memory transaction: it
 * sets the amount due, works out the amount actually paid, the rounding and the change, and moves
 * the receipt state forward. It also builds the printed payment line and, on the last payment, the
 * summary lines. The results go into payment method turnovers, rounding counters and the paragon,
 * which is saved before the transaction is marked successful. A non-zero byte result is a status
 * code, and a database exception returns -2.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.PaymentMethod;
import sk.renbelix.ekasask.fm.data.PaymentModel;
import sk.renbelix.ekasask.fm.data.Turnover;
import sk.renbelix.ekasask.fm.enums.ParagonType;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;

/**
 * Fields are filled by parseParams and doCommand and read back within the same doCommand call;
 * print only ever grows by appending.
 */
public class Payment extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(Payment.class.getName());

	/**
	 * Turnover row number
	 */
	private int row;
	/**
	 * Payment type id
	 */
	private int paymentID;
	/**
	 * Total value
	 */
	private BigDecimal total;
	/**
	 * Payed value
	 */
	private BigDecimal payedValue;
	/**
	 * Exchange rate
	 */
	private BigDecimal exchangeRate;

	{
		// These three amounts start at zero, so when the amount due is zero the computation
		// branches are skipped and zeros are printed and booked.
		realPayedValue = BigDecimal.ZERO;
		returnValue = BigDecimal.ZERO;
		roundValue = BigDecimal.ZERO;
	}

	/**
	 * Real payed value
	 */
	private BigDecimal realPayedValue;
	/**
	 * Return value
	 */
	private BigDecimal returnValue;
	/**
	 * round value
	 */
	private BigDecimal roundValue;
	/**
	 * Description
	 */
	private String description;
	/**
	 * Print string
	 */
	private String print;
	/**
	 * Payment method
	 */
	private PaymentMethod paymentMethod;
	/**
	 * Font selector used in the print escape sequences
	 */
	private int baseFont;

	{
		// Printed text is built by appending to this empty string.
		print = "";
		baseFont = 0;
	}

	public Payment(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		// Logs the raw command bytes as hex with the parameters before anything is validated.
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		// prepare strings
		String formatTotal = "";
		if (ppekk == null) {
			return -3;
		}
		if (ppekk.getPrinter() instanceof AbstractPrinterInterface) {
			// baseFont is 0 for a base-font printer and 1 otherwise; since (1 - 1 + baseFont)
			// equals baseFont, it becomes the last digit of each escape selector below.
			baseFont = ((AbstractPrinterInterface) ppekk.getPrinter()).isBaseFont() ? 0 : 1;
		}
		// Under 26 characters the amount column is charCount - 12 wide, e.g. 24 characters gives
		// "%12s"; wider paper uses charCount - 19, e.g. 40 gives "%21s".
		if (fm.getCharCount() < 26) {
			formatTotal = "~1B~21~1" + (1 - 1 + baseFont) + "CELKOM: %" + (fm.getCharCount() - 12) + "s EUR~1B~21~0" + (1 - 1 + baseFont) + "\n";
		} else {
			if (fm.getPrinterType() == 'R') {
				formatTotal = "&h&bCELKOM:&h&b &h%" + (fm.getCharCount() - 19) + "s EUR&h\n";
			} else {
				formatTotal = "~1B~21~3" + (1 - 1 + baseFont) + "CELKOM:~1B~21~1" + (1 - 1 + baseFont) + " %" + (fm.getCharCount() - 19) + "s EUR~1B~21~0" + (1 - 1 + baseFont) + "\n";
			}
		}
		// With 40 characters this is "%-10s %25s EUR\n": 10 + 1 + 25 + 4 = 40, so the amount is
		// right-aligned to the line end.
		String formatStandard = "%-10s %" + (fm.getCharCount() - 15) + "s EUR\n";
		// Two lines: 21 + 4 + 11 + 4 = 40 characters, then 11 + 1 + 8 + 3 + (charCount - 27) + 4 =
		// charCount for amount × rate = local value.
		String formatExchangeRate = "%-21sKURZ%11s    \n%-11sx%8s = %" + (fm.getCharCount() - 27) + "s EUR\n";
		String formatReturn = "VRÁTENÉ%" + (fm.getCharCount() - 11) + "s EUR\n";
		String formatNotReturn = "NEVRÁTENÉ%" + (fm.getCharCount() - 13) + "s EUR\n";
		String formatRound = "ZAOKRÚHLENIE:%" + (fm.getCharCount() - 17) + "s   \n";
		// argument unpacking
		try {
			// check if DB is up
			if (!fm.isDbOk()) {
				// Checked before parseParams, so no fields are set and no transaction is open on
				// this return.
				return -2;
			}
			byte status = parseParams();
			if (status != 0) {
				return status;
			}
			// Every return from here on ends the transaction, including the overpay rejection and
			// the database exception path.
			fm.beginTransaction();
			switch (fm.getParagon().getSaleType()) {
			case faktura:
				// For an invoice the amount due is the local invoice turnover minus what the
				// paragon already holds.
				fm.setReceiptTotal(fm.getLocalInvoiceTurnover().add(fm.getParagon().getReceiptTotal().negate()));
				break;
			default:
				// Only on the first payment (state 2) does a VAT payer's due amount become the
				// VAT-inclusive total; later payments use the remainder left by the previous call.
				if (fm.getFmState() == 2) {
					if (fm.isVatPayer()) {
						fm.setReceiptTotal(fm.getReceiptTotalWithVat());
					}
				}
				break;
			}
			// reject a payment higher than the total unless overpay is allowed
			// or recapitulation type is 3
			BigDecimal actualTotal = fm.getReceiptTotal().setScale(2, RoundingMode.UNNECESSARY);
			// Absolute values are compared so refunds are limited the same way; 42 is returned
			// after ending the transaction without marking it successful.
			if ((actualTotal.abs().compareTo(payedValue.abs()) < 0) && !paymentMethod.isOverpay() && !(fm.getParagon().getRecapType() == 3)) {
				fm.endTransaction();
				return 42;
			}
			// Real payed value round on min currency normally
			if (actualTotal.abs().compareTo(BigDecimal.ZERO) != 0) {
				if (exchangeRate.compareTo(BigDecimal.ZERO) != 0) {
					if (payedValue.compareTo(BigDecimal.ZERO) == 0) {
						// No foreign amount given: the foreign amount is derived from the total,
						// e.g. 10.00 / 1.2500 = 8.00, and the local amount paid is the exact
						// total.
						payedValue = actualTotal.divide(exchangeRate, 2, RoundingMode.HALF_UP);
						realPayedValue = actualTotal;
					} else {
						// Foreign amount given: it is converted and rounded to cents, e.g. 8.00 ×
						// 1.2500 = 10.000000 → 10.00.
						realPayedValue = payedValue.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
					}
				} else {
					if (payedValue.compareTo(BigDecimal.ZERO) == 0) {
						// Nothing tendered: for method 16 after the rounding date, or any cash
						// method, a total of 0.05 or less in size is paid as 0.05 with the total's
						// sign, e.g. -0.02 → -0.05.
						if (paymentID == 16 && actualTotal.abs().compareTo(new BigDecimal("0.05")) <= 0 && Function.isAfterRoundDate()) {
							realPayedValue = new BigDecimal(actualTotal.compareTo(BigDecimal.ZERO) < 0 ? "-0.05" : "0.05");
						} else if (fm.getPaymentMethod(paymentID).isCash() && actualTotal.abs().compareTo(new BigDecimal("0.05")) <= 0) {
							realPayedValue = new BigDecimal(actualTotal.compareTo(BigDecimal.ZERO) < 0 ? "-0.05" : "0.05");
						} else {
							realPayedValue = Function.round(actualTotal, fm.getPaymentMethod(paymentID).getMinCurrency(), RoundingMode.HALF_UP);
						}
					} else {
						// Same floor when an amount was tendered, but the test uses the tendered
						// amount while the sign still comes from the total.
						if (paymentID == 16 && payedValue.abs().compareTo(new BigDecimal("0.05")) <= 0 && Function.isAfterRoundDate()) {
							realPayedValue = new BigDecimal(actualTotal.compareTo(BigDecimal.ZERO) < 0 ? "-0.05" : "0.05");
						} else if (fm.getPaymentMethod(paymentID).isCash() && payedValue.abs().compareTo(new BigDecimal("0.05")) <= 0) {
							realPayedValue = new BigDecimal(actualTotal.compareTo(BigDecimal.ZERO) < 0 ? "-0.05" : "0.05");
						} else {
							realPayedValue = Function.round(payedValue, fm.getPaymentMethod(paymentID).getMinCurrency(), RoundingMode.HALF_UP);
						}
					}
				}
			}
			// Round value is computed from actual difference.
			if (actualTotal.subtract(realPayedValue).compareTo(fm.getPaymentMethod(paymentID).getMinCurrency()) >= 0) {
				roundValue = BigDecimal.ZERO;
			} else if (actualTotal.abs().compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal roundedActualTotal = BigDecimal.ZERO;
				// A total smaller than one unit is rounded to one whole unit with its sign, e.g.
				// 0.03 with unit 0.05 becomes 0.05.
				if (actualTotal.abs().compareTo(fm.getPaymentMethod(paymentID).getMinCurrency()) < 0) {
					roundedActualTotal = actualTotal.compareTo(BigDecimal.ZERO) < 0 ? fm.getPaymentMethod(paymentID).getMinCurrency().negate() : fm.getPaymentMethod(paymentID).getMinCurrency();
				} else {
					roundedActualTotal = Function.round(actualTotal, fm.getPaymentMethod(paymentID).getMinCurrency(), RoundingMode.HALF_UP);
				}
				// Continuing 0.03 paid as 0.05: roundValue = 0.03 - 0.05 = -0.02 and returnValue =
				// 0.05 - 0.05 = 0; an overpayment gives a negative returnValue, e.g. rounded total
				// 10.00 paid 20.00 → -10.00.
				roundValue = actualTotal.subtract(roundedActualTotal);
				returnValue = roundedActualTotal.subtract(realPayedValue);
			} else {
				roundValue = BigDecimal.ZERO;
			}
			// paragon total to pay
			switch (actualTotal.compareTo(realPayedValue.add(roundValue))) {
			case -1:
				fm.setReceiptTotal(BigDecimal.ZERO);
				break;
			case 0:
				fm.setReceiptTotal(BigDecimal.ZERO);
				break;
			case 1:
				fm.setReceiptTotal(actualTotal.subtract(realPayedValue.add(roundValue)));
				break;
			}
			// payment line
			if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
				print += String.format(formatStandard, description, realPayedValue);
			} else {
				print += String.format(formatExchangeRate, description, exchangeRate, payedValue, exchangeRate, realPayedValue);
			}
			/*
			 * On last payment we can make receipt recapitulation
			 */
			switch (fm.getFmState()) {
			// State 2 is the first payment and always moves to 3; it moves on to 4 only when
			// nothing remains due.
			case 2:
				/*
				 * Note to 1st payment
				 */
				fm.setFmState(3);
				if (fm.getReceiptTotal().compareTo(BigDecimal.ZERO) <= 0) {
					fm.setFmState(4);
					// Compute maloobchod or velkoobchod turnovers
					for (Map.Entry<Character, Turnover> vat : fm.getVats().entrySet()) {
						if (vat.getValue().getLocalTotal().compareTo(BigDecimal.ZERO) != 0) {
							if (fm.getParagon().getSaleType() != ParagonType.velkoobchod) {
								fm.getFiscalLocalization().getMaloobchod(vat.getValue());
							} else {
								fm.getFiscalLocalization().getVelkoobchod(vat.getValue());
							}
						}
					}
					// print receipt recapitulation if not storno
					if (fm.getParagon().getRecapType() != 3) {
						if (returnValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(formatReturn, returnValue);
						}
						if (roundValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(formatRound, roundValue.negate());
						}
						// A row of dashes the full paper width separates the payment lines from
						// the total.
						print += Formatter.get().repeat('-', fm.getCharCount()) + "\n";
						BigDecimal totalValue;
						switch (fm.getParagon().getSaleType()) {
						case velkoobchod:
							totalValue = fm.getReceiptTotalNoVat().setScale(2, RoundingMode.UNNECESSARY);
							break;
						default:
							totalValue = fm.getReceiptTotalWithVat().setScale(2, RoundingMode.UNNECESSARY);
							break;
						}
						// The printed total has the rounding removed, e.g. total 0.03 with
						// roundValue -0.02 prints 0.05.
						print += String.format(formatTotal, totalValue.add(roundValue.negate()));
					} else {
						if (returnValue.compareTo(BigDecimal.ZERO) != 0) {
							// For recapitulation type 3 the change line says VRÁTENÉ only if the
							// method allows overpay, otherwise NEVRÁTENÉ, and no separator or
							// total is printed.
							print += String.format(paymentMethod.isOverpay() ? formatReturn : formatNotReturn, returnValue);
						}
						if (roundValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(formatRound, roundValue.negate());
						}
					}
				}
				break;
			// Same as state 2 except the state is left unchanged while an amount remains due.
			case 3:
				if (fm.getReceiptTotal().compareTo(BigDecimal.ZERO) <= 0) {
					fm.setFmState(4);
					// Compute maloobchod or velkoobchod turnovers
					for (Map.Entry<Character, Turnover> vat : fm.getVats().entrySet()) {
						if (vat.getValue().getLocalTotal().compareTo(BigDecimal.ZERO) != 0) {
							if (fm.getParagon().getSaleType() != ParagonType.velkoobchod) {
								fm.getFiscalLocalization().getMaloobchod(vat.getValue());
							} else {
								fm.getFiscalLocalization().getVelkoobchod(vat.getValue());
							}
						}
					}
					// print receipt recapitulation if not storno
					if (fm.getParagon().getRecapType() != 3) {
						if (returnValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(formatReturn, returnValue);
						}
						if (roundValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(formatRound, roundValue.negate());
						}
						print += Formatter.get().repeat('-', fm.getCharCount()) + "\n";
						BigDecimal totalValue;
						switch (fm.getParagon().getSaleType()) {
						case velkoobchod:
							totalValue = fm.getReceiptTotalNoVat().setScale(2, RoundingMode.UNNECESSARY);
							break;
						default:
							totalValue = fm.getReceiptTotalWithVat().setScale(2, RoundingMode.UNNECESSARY);
							break;
						}
						print += String.format(formatTotal, totalValue.add(roundValue.negate()));
					} else {
						if (returnValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(paymentMethod.isOverpay() ? formatReturn : formatNotReturn, returnValue);
						}
						if (roundValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(formatRound, roundValue.negate());
						}
					}
				}
				break;
			// States 32 to 34 follow the same sequence as 2 to 4, but compute no VAT turnovers and
			// print the local invoice turnover as the total.
			case 32:
				/*
				 * Note to 1st payment
				 */
				fm.setFmState(33);
				if (fm.getReceiptTotal().compareTo(BigDecimal.ZERO) <= 0) {
					fm.setFmState(34);
					// print receipt recapitulation if not storno
					if (fm.getParagon().getRecapType() != 3) {
						if (returnValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(formatReturn, returnValue);
						}
						if (roundValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(formatRound, roundValue.negate());
						}
						print += Formatter.get().repeat('-', fm.getCharCount()) + "\n";
						BigDecimal totalValue = fm.getLocalInvoiceTurnover().setScale(2, RoundingMode.UNNECESSARY);
						print += String.format(formatTotal, totalValue.add(roundValue.negate()));
					} else {
						if (returnValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(paymentMethod.isOverpay() ? formatReturn : formatNotReturn, returnValue);
						}
						if (roundValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(formatRound, roundValue.negate());
						}
					}
				}
				break;
			// Like state 33 above it: finishes at 34 only when nothing remains due.
			case 33:
				if (fm.getReceiptTotal().compareTo(BigDecimal.ZERO) <= 0) {
					fm.setFmState(34);
					// print receipt recapitulation if not storno
					if (fm.getParagon().getRecapType() != 3) {
						if (returnValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(formatReturn, returnValue);
						}
						if (roundValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(formatRound, roundValue.negate());
						}
						print += Formatter.get().repeat('-', fm.getCharCount()) + "\n";
						BigDecimal totalValue = fm.getLocalInvoiceTurnover().setScale(2, RoundingMode.UNNECESSARY);
						print += String.format(formatTotal, totalValue.add(roundValue.negate()));
					} else {
						if (returnValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(paymentMethod.isOverpay() ? formatReturn : formatNotReturn, returnValue);
						}
						if (roundValue.compareTo(BigDecimal.ZERO) != 0) {
							print += String.format(formatRound, roundValue.negate());
						}
					}
				}
				break;
			default:
				break;
			}
			/*
			 * Add foreign currency turnover
			 */
			if (exchangeRate.compareTo(BigDecimal.ZERO) != 0) {
				// A foreign payment also records the tendered foreign amount as exchange turnover
				// of its method.
				fm.getPaymentMethod(paymentID).appendExchangeLocalTurnover(payedValue);
			}
			/*
			 * Append returned value
			 */
			fm.getPaymentMethod(16).appendLocalTurnover(returnValue);
			// Set paymentTotal (oznac platbu)
			fm.getPaymentMethod(paymentID).appendLocalTurnover(realPayedValue);
			// Counts one payment for the method on each successful call, partial or final.
			fm.getPaymentMethod(paymentID).incLocalPaymentCounter();
			// Rounding counters are skipped for sale types whose type character is 'N'.
			if (fm.getParagon().getSaleType().getType() != 'N') {
				// The sign of the negated roundValue picks negative or positive rounding totals;
				// both go to the negative local counter, and zero rounding records nothing.
				if (roundValue.negate().compareTo(BigDecimal.ZERO) == -1) {
					fm.getNegativeLocalCounter().appendRoundValue(roundValue.negate());
					fm.getReceiptRound().addRoundNegativeTotal(roundValue.negate());
					fm.getReceiptRound().incRoundNegativeCount();
				} else {
					if (roundValue.negate().compareTo(BigDecimal.ZERO) == 1) {
						fm.getNegativeLocalCounter().appendRoundValue(roundValue.negate());
						fm.getReceiptRound().addRoundPositiveTotal(roundValue.negate());
						fm.getReceiptRound().incRoundPositiveCount();
					}
				}
			}
			// Overwritten on every payment, so after the last payment these hold its total and
			// rounding.
			fm.getReceiptRound().setTotal(actualTotal);
			fm.getReceiptRound().setRound(roundValue.negate());
			// Append all payments to received amount
			fm.getParagon().appendReceiptTotal(realPayedValue);
			// The paid amount (just appended) and the change (appended next) both add to the
			// paragon's receipt total, and its rounding is replaced.
			fm.getParagon().setRound(roundValue.negate());
			// Return
			fm.getParagon().appendReceiptTotal(returnValue);
			// The stored print text includes any summary lines added above; the current preline
			// and postline are captured here and cleared right after.
			fm.getParagon().addPayment(new PaymentModel.Builder().setRow(row).setPaymentId(paymentID).setTotal(total.toString()).setPayedAmount(realPayedValue.toString()).setExchangeRate(exchangeRate.toString()).setDescription(description).setPrintRepresentation(print).setPreline(fm.getPreline()).setPostline(fm.getPostline())
					.build());
			fm.getParagon().appendBinaryData(binary);
			fm.setPreline(null);
			fm.setPostline(null);
			// If saving throws FmStoreToDbException, the catch ends the transaction without the
			// success mark.
			fm.saveDbParagon();
			fm.setTransactionSuccesfull();
			fm.endTransaction();
			// status is 0 here, since any non-zero parse result returned earlier.
			return status;
		} catch (FmStoreToDbException e) {
			fm.endTransaction();
			logger.fatal("Database error", e);
			// After a database failure Function.initFMDB is called on the fiscal memory before -2
			// is returned.
			Function.initFMDB(fm);
			return -2;
		}
	}

	/**
	 * True when the value has no fractional part, e.g. 20 or 20.00, but not 20.5.
	 */
	private boolean isWhole(BigDecimal bigDecimal) {
		return bigDecimal.setScale(0, RoundingMode.HALF_UP).compareTo(bigDecimal) == 0;
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		PPEKK ppekk = eKasa.getPPEKK();
		switch (fm.getFmState()) {
		case 2:
		case 3:
		case 32:
		case 33:
			break;
		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
		// Order: row, payment id, total, paid amount, exchange rate, description.
		if (params.length != 6) {
			return Constant.FM_ERROR_PARAMETER_COUNT;
		}
		// try to parse argument for paragon payment
		try {
			row = Integer.parseInt(params[0]);
			// Row numbers range 0 to 9.
			if (row < 0 || row > 9) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			// check row
			if (fm.isSafeMode()) {
				// In safe mode rows must come in sequence, e.g. actual row 2 accepts only row 3.
				if (fm.getActualRow() != row - 1) {
					return Constant.FM_ERROR_BAD_ROW_NUMBERING;
				}
			}
			// parse TypPlatby
			paymentID = Integer.parseInt(params[1]);
			// Accepted ids are 1 to 8 and 16.
			if (paymentID < 1 || (paymentID > 8 && paymentID != 16)) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			paymentMethod = fm.getPaymentMethod(paymentID);
			// check value size with decPnt
			if (!Checkers.get().checkValueFormat(params[2], 7, 2)) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			total = new BigDecimal(params[2]);
			// check value
			if (!Checkers.get().checkValueFormat(params[3], 7, 2)) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			payedValue = new BigDecimal(params[3]);
			// A negative paid amount is treated as none, so doCommand derives the paid amount from
			// the total.
			if (payedValue.compareTo(BigDecimal.ZERO) < 0) {
				payedValue = BigDecimal.ZERO;
			}
			if (payedValue.compareTo(BigDecimal.ZERO) != 0) {
				// On a negative receipt total any paid amount is dropped to zero, so the refund
				// amount comes from the total.
				if (fm.getReceiptTotal().setScale(2, RoundingMode.UNNECESSARY).compareTo(BigDecimal.ZERO) < 0) {
					payedValue = BigDecimal.ZERO;
				}
			}
			if (!paymentMethod.isCash() && paymentMethod.getFmId() != 16) {
				try {
					// Non-cash methods other than 16 need whole multiples of their minimum unit,
					// e.g. 10.00 / 0.50 = 20 passes but 10.25 / 0.50 = 20.5 gives -127.
					if (!isWhole(payedValue.divide(fm.getPaymentMethod(paymentID).getMinCurrency()))) {
						return -127;
					}
				} catch (Exception e) {
					// divide throws ArithmeticException for a zero unit or a quotient with no
					// exact decimal form, which returns 38.
					return 38;
				}
			}
			// check exchange rate
			if (!Checkers.get().checkValueFormat(params[4], 2, 4)) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			try {
				exchangeRate = new BigDecimal(params[4]);
			} catch (NumberFormatException e) {
				return 39;
			}
			// check and trim description
			description = params[5];
			// Cut to 10 characters only when the printer's printable length exceeds 10; the cut
			// counts Java characters, not printable ones.
			if (Printer.getPrintableLength(ppekk.getPrinter(), description, true) > 10) {
				description = description.substring(0, 10);
			}
			// Characters 0x00 to 0x19 are rejected with 40; the check runs after trimming, so a
			// cut-off part is not tested.
			if (Function.matches(description, ".*[\\x00-\\x19].*")) {
				return 40;
			}
			// rewrite format string for interface
			description = ppekk.getPrinter().rewriteEscSequence(description, true, false);
		} catch (NumberFormatException e) {
			return Constant.FM_ERROR_BAD_PARAMETER;
		}
		return 0;
	}
}
