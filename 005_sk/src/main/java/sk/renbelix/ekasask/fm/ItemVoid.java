/*
 * Registers a voided item on the open receipt and reverses its amount in the counters. doCommand
 * checks the printer link and the database, then runs parseParams, which validates eight
 * parameters into the instance fields. On status 0 it subtracts the price inside one transaction
 * and appends an itemVoid entry carrying the referenced receipt ID, plus the raw command bytes. It
 * then saves the receipt and commits. The result is -3 without a PPEKK, -2 on a database fault,
 * and otherwise the parseParams status.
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
import sk.renbelix.ekasask.fm.enums.SFSError;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.Printer;

public class ItemVoid extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(ItemVoid.class.getName());

	/**
	 * parseParams sets these fields and doCommand reads them. They are only meaningful after
	 * parseParams has returned 0.
	 */
	private int row;
	private String description;
	private String units;
	private String referenceReceiptID;
	private BigDecimal totalPrice;
	private BigDecimal quantity;
	private BigDecimal unitPrice;
	private char vat;

	public ItemVoid(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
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
				// Unlike a sale, the receipt's sale type is not consulted. The negated total
				// always goes to the VAT local counter and to the receipt total, so a void of
				// 10.00 lowers both by 10.00.
				fm.beginTransaction();

				// add total to local counters
				fm.getVat(vat).appendLocalTotal(totalPrice.negate());
				// add total to daily counters
				fm.appendReceiptTotal(totalPrice.negate());
				// The negative counter receives the unsigned total. VAT letter X is booked as a
				// negative value, and every other letter as a void value.
				if (vat == 'X') {
					fm.getNegativeLocalCounter().appendNegativeValue(totalPrice);
				} else {
					fm.getNegativeLocalCounter().appendVoidValue(totalPrice);
				}

				// add item to database
				fm.getParagon().addItem(
						new ItemModel.Builder()
								.setRow(row).setDescription(description)
								.setTotalPrice(totalPrice.toString())
								.setVat(vat).setUnitPrice(unitPrice.toString())
								.setQuantity(quantity.toString())
								.setUnits(units).setItemType(ItemModel.ItemType.itemVoid)
								.setReferenceId(referenceReceiptID)
								.setPreline(fm.getPreline()).setPostline(fm.getPostline())
								.build()
				);

				//add binary data
				fm.getParagon().appendBinaryData(binary);
				// Preline and postline now belong to this item. They are reset so the next item
				// starts without them.
				fm.setPreline(null);
				fm.setPostline(null);

				//save changes
				fm.saveDbParagon();
				fm.setTransactionSuccesfull();
				fm.endTransaction();
			}
			return status;
		} catch (FmStoreToDbException e) {
			//DB je out of order
			fm.endTransaction();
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
			// Voids are allowed only in FM state 2, whereas sales also accept state 32.
			case 2:
				break;
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
		// checking parameters
		if (params.length != 8) {
			return Constant.FM_ERROR_PARAMETER_COUNT;
		}
		try {
			// row
			row = Integer.parseInt(params[0]);
			if (row < 0 || row > 9) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			// In safe mode the row must directly follow the actual row. For example, after row 5
			// only row 6 is accepted.
			if (fm.isSafeMode() && !(fm.getActualRow() == row - 1)) {
				return Constant.FM_ERROR_BAD_ROW_NUMBERING;
			}

			//description
			description = params[1];
			// The description is cut to the printer's character count and must print as something.
			// It may not hold control characters 0x00 to 0x19, and asterisks are turned into
			// spaces.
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

			// totalPrice
			if (!Checkers.get().checkValueFormat(params[2], 6, 2)) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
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
			quantity = new BigDecimal(params[4]);

			// unit price
			if (!Checkers.get().checkValueFormat(params[5], 6, 5)) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			if (params[5].contains("-")) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			// The unit price must be unsigned and at most nine characters long, for example
			// 123.45678.
			if (params[5].length() > 9) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			unitPrice = new BigDecimal(params[5]);

			// units
			units = params[6];
			if (units.length() > 3) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			if (Function.matches(units, ".*[\\x00-\\x19].*")) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			units = units.replaceAll("\\*", " ");

			// referenceReceiptId
			referenceReceiptID = params[7];
			// The reference ID may be up to 44 characters long. An empty one is reported with the
			// SFS code for a missing mandatory reference, not with an FM error code.
			if (referenceReceiptID.length() > 44) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			if (referenceReceiptID == null || referenceReceiptID.length() == 0) {
				return SFSError.SFS_ERROR_RETURN_OR_VOID_REFERENCED_ID_MANDATORY.getInternalFmInternalCode();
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
