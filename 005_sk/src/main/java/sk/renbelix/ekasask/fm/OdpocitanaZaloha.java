/*
 * Records a deducted deposit on the open receipt as a negative line. parseParams validates four
 * parameters (description, quantity, VAT letter and amount) into the fields. After the printer and
 * database checks, doCommand subtracts the amount inside one transaction and appends an
 * odpocitanaZaloha item with the raw command bytes. It then saves the receipt and commits. The
 * result is -3 without a PPEKK, -2 on a database fault, and otherwise the parseParams status.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.ItemModel;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.Printer;

public class OdpocitanaZaloha extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(OdpocitanaZaloha.class.getName());


	/**
	 * parseParams sets these fields and doCommand reads them. totalPrice is always non-negative
	 * here.
	 */
	private String description;
	private BigDecimal quantity;
	private BigDecimal totalPrice;
	private char vat;

	public OdpocitanaZaloha(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null) {
			return -3;
		}
		try {
			if (!fm.isDbOk()) {
				return -2;
			}

			//check params
			byte status = parseParams();
			if (status == 0) {
				fm.beginTransaction();
				// On invoice receipts the amount lowers the invoice turnover; otherwise it lowers
				// the local counter of its VAT letter. The receipt total is lowered in both cases.
				switch (fm.getParagon().getSaleType()) {
					case faktura:
						fm.appendLocalInvoiceTurnover(totalPrice.negate());
						break;
					default:
						// add total to local counters
						fm.getVat(vat).appendLocalTotal(totalPrice.negate());
				}

				// add total to daily counters
				fm.appendReceiptTotal(totalPrice.negate());
				// The stored line always has quantity 1.000 and a unit price equal to the total.
				// So an amount of 5.00 is written as 1.000 at 5.00.
				quantity = new BigDecimal("1.000");

				//add item to db
				fm.getParagon().addItem(new ItemModel.Builder()
						.setDescription(description).setTotalPrice(totalPrice.toString())
						.setUnitPrice(totalPrice.toString()).setVat(vat).setQuantity(quantity.toString())
						.setItemType(ItemModel.ItemType.odpocitanaZaloha).build());

				//add binary data
				fm.getParagon().appendBinaryData(binary);

				fm.saveDbParagon();

				fm.setTransactionSuccesfull();
				fm.endTransaction();
			}
			return status;
		} catch (FmStoreToDbException e) {
			//DB je out of order
			fm.endTransaction();
			// The transaction is ended without the success mark. The database is then
			// re-initialised and -2 is returned.
			logger.fatal("Database error", e);
			Function.initFMDB(fm);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		PPEKK ppekk = eKasa.getPPEKK();
		// checking FM state
		switch (fm.getFmState()) {
			// Deductions are accepted only in FM states 2 and 32.
			case 2:
			case 32:
				break;
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
		// checking parameters
		if (params.length != 4) {
			return Constant.FM_ERROR_PARAMETER_COUNT;
		}
		try {
			description = params[0];
			// Same description handling as for items: cut to the printer's character count and
			// required to print as something. Control characters 0x00 to 0x19 are refused, and
			// asterisks become spaces.
			if (Printer.getPrintableLength(ppekk.getPrinter(), description, true) > fm.getCharCount()) {
				description = description.substring(0, fm.getCharCount());
			}
			if (Printer.getPrintableLength(ppekk.getPrinter(), description, false) == 0) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			if (Function.matches(description, ".*[\\x00-\\x19].*")) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			description = description.replaceAll("\\*", " ");
			description = ppekk.getPrinter().rewriteEscSequence(description, true, false);


			// quantity
			quantity = new BigDecimal(params[1]);
			if (!Checkers.get().checkValueFormat(params[1], 6, 2)) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}

			// vat
			if (params[2].length() > 1) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			} else if (params[2].charAt(0) == 'X') {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			vat = params[2].charAt(0);

			if (!fm.validateVat(vat)) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			// totalPrice

			totalPrice = new BigDecimal(params[3]).abs();
			if (!Checkers.get().checkValueFormat(params[3], 6, 2)) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}

			//all is ok
			return 0;
		} catch (NumberFormatException e) {
			return Constant.FM_ERROR_BAD_PARAMETER;
		} catch (Exception e) {
			return Constant.FM_ERROR_BAD_PARAMETER;
		}
	}
}
