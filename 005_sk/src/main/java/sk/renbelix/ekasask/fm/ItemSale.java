/*
 * Registers one sold item on the receipt held by the fiscal memory. doCommand checks the printer
 * link and the database, then calls parseParams, which validates seven text parameters and stores
 * them in the instance fields. Only when parseParams returns 0 does doCommand open a transaction.
 * It then adds the price to the counters, appends the item and the raw command bytes to the
 * receipt, saves the receipt and commits. The result is -3 when no PPEKK is given, -2 for a
 * database fault, and otherwise the parseParams status.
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

public class ItemSale extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(ItemSale.class.getName());

	/**
	 * parseParams fills these fields and doCommand reads them. They only hold a consistent item
	 * after a parseParams call that returned 0.
	 */
	private int row;
	private String description;
	private String units;
	private BigDecimal totalPrice;
	private BigDecimal quantity;
	private BigDecimal unitPrice;
	private char vat;

	public ItemSale(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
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
				// Every counter and receipt change below sits inside this transaction. The success
				// mark is set only after saveDbParagon succeeds, so a store failure ends the
				// transaction without it.
				fm.beginTransaction();
				// Invoice-type receipts feed only the invoice turnover. All other sale types feed
				// the local counter of the item's VAT letter. Letter X also adds to the package
				// value of the negative counter.
				switch (fm.getParagon().getSaleType()) {
					case faktura:
						fm.appendLocalInvoiceTurnover(totalPrice);
						break;
					default:
						// add total to local counters
						fm.getVat(vat).appendLocalTotal(totalPrice);
						if (vat == 'X') {
							fm.getNegativeLocalCounter().appendPackageValue(totalPrice);
						}
				}

				// add total to daily counters
				fm.appendReceiptTotal(totalPrice);
				// add item to database
				fm.getParagon().addItem(
						new ItemModel.Builder()
								.setRow(row).setDescription(description)
								.setTotalPrice(totalPrice.toString())
								.setVat(vat).setUnitPrice(unitPrice.toString())
								.setQuantity(quantity.toString()).setUnits(units)
								.setItemType(ItemModel.ItemType.itemSale)
								.setPreline(fm.getPreline()).setPostline(fm.getPostline())
								.build()
				);

				//add binary data
				fm.getParagon().appendBinaryData(binary);
				// Preline and postline were taken into this item. They are cleared so they do not
				// attach to the next item.
				fm.setPreline(null);
				fm.setPostline(null);

				fm.saveDbParagon();

				fm.setTransactionSuccesfull();
				fm.endTransaction();
			}
			return status;
		} catch (FmStoreToDbException e) {
			//DB je out of order
			fm.endTransaction();
			logger.fatal("Database error", e);
			// The database is re-initialised after the failure is logged, and the caller sees -2.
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
			// Sale items are accepted only in FM states 32 and 2.
			case 32:
			case 2:
				break;
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
		// checking parameters
		if (params.length != 7) {
			return Constant.FM_ERROR_PARAMETER_COUNT;
		}
		try {
			// row
			row = Integer.parseInt(params[0]);
			if (row < 0 || row > 9) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			// Safe mode requires consecutive numbering: if the actual row is 3, only row 4 passes.
			if (fm.isSafeMode() && !(fm.getActualRow() == row - 1)) {
				return Constant.FM_ERROR_BAD_ROW_NUMBERING;
			}

			//description
			description = params[1];
			// A description longer than the printer's character count is cut to that many
			// characters. One that then prints as nothing is a format error.
			if (Printer.getPrintableLength(ppekk.getPrinter(), description, true) > fm.getCharCount()) {
				description = description.substring(0, fm.getCharCount());
			}
			if (Printer.getPrintableLength(ppekk.getPrinter(), description, false) == 0) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			// Control characters 0x00 to 0x19 are refused. Asterisks become spaces before the
			// printer's escape rewrite.
			if (Function.matches(description, ".*[\\x00-\\x19].*")) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			description = description.replaceAll("\\*", " ");
			description = ppekk.getPrinter().rewriteEscSequence(description, true, false);

			// totalPrice
			if (!Checkers.get().checkValueFormat(params[2], 6, 2)) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			// Negative totals are refused, so only unsigned values such as 12.50 reach totalPrice.
			if (params[2].contains("-")) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			totalPrice = new BigDecimal(params[2]);

			// vat
			if (params[3].length() > 1) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			vat = params[3].charAt(0);
			if (!fm.validateVat(vat)) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}

			// quantity
			if (!Checkers.get().checkValueFormat(params[4], 5, 3)) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			if (params[4].contains("-")) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			quantity = new BigDecimal(params[4]);
			
			// unit price
			if (!Checkers.get().checkValueFormat(params[5], 6, 5)) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			if (params[5].contains("-")) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			// The unit price text must also pass the format check and be at most nine characters
			// long. So 123.45678 passes and 1234.56789 does not.
			if (params[5].length() > 9) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			unitPrice = new BigDecimal(params[5]);

			// units
			units = params[6];
			// Units may be empty or up to three characters long. The same control-character and
			// asterisk rules as the description apply.
			if (units.length() > 3) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			if (Function.matches(units, ".*[\\x00-\\x19].*")) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			units = units.replaceAll("\\*", " ");


			//all is ok
			return 0;
		} catch (NumberFormatException e) {
			return Constant.FM_ERROR_BAD_PARAMETER;
		} catch (Exception e) {
			return Constant.FM_ERROR_BAD_PARAMETER;
		}
	}
}
