/*
 * Records a cash deposit or withdrawal for one payment method in an open receipt. parseParams
 * validates the five text parameters into fields. doCommand then updates that payment method's
 * deposit or withdrawal sum and counter and the receipt total, and adds a receipt item carrying
 * the raw command bytes. All of this runs in one database transaction, which is marked successful
 * only after saveDbParagon.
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

public class DepositeInDrawer extends FmCommand {
	
	private final static Logger logger = LoggerManager.getLogger(DepositeInDrawer.class.getName());
	
	private int row;
	private int operationType;
	private int paymentId;
	private String description;
	private BigDecimal totalPrice;
	
	public DepositeInDrawer(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}
	
	@Override
	public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null) {
			return -3;
		}
		
		try {
			if (!fm.isDbOk()) { // kontrola stavu databazy
				return -2;
			}
			
			byte status = parseParams();
			if (status == 0) {
				fm.beginTransaction();
				// No default case is needed, because parseParams accepts only 0 or 1.
				switch (operationType) {
					case 0: // vklad
						fm.getPaymentMethod(paymentId).appendLocalDeposite(totalPrice);
						fm.getPaymentMethod(paymentId).incLocalDepositeCounter();
						
						fm.appendReceiptTotal(totalPrice);
						break;
					case 1: // vyber
						fm.getPaymentMethod(paymentId).appendLocalWithdraw(totalPrice);
						fm.getPaymentMethod(paymentId).incLocalWithdrawCounter();
						
						// A withdrawal lowers the receipt total, so withdrawing 12.50 adds -12.50.
						fm.appendReceiptTotal(totalPrice.negate());
						break;
				}
				
				fm.getParagon().addItem(new ItemModel.Builder()
						.setRow(row)
						.setDescription(description)
						.setPaymentFlag(paymentId)
						.setTotalPrice(totalPrice.toString())
						.setItemType(operationType == 0 ? ItemModel.ItemType.deposite : ItemModel.ItemType.withdraw)
						.build());
				
				fm.getParagon().appendBinaryData(binary);
				fm.setPreline(null);
				fm.setPostline(null);
				fm.saveDbParagon();
				
				fm.setTransactionSuccesfull();
				fm.endTransaction();
			}
			
			return status;
		} catch (FmStoreToDbException e) {
			// The transaction is ended without being marked successful, and the database is then
			// reinitialised through Function.initFMDB.
			fm.endTransaction();
			logger.fatal("Database error", e);
			Function.initFMDB(fm);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		PPEKK ppekk =  eKasa.getPPEKK();
		
		// The command is accepted only in state 20.
		if (fm.getFmState() != 20) {
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
		
		if (params.length != 5) { // pocet parametrov ma byt 5
			return Constant.FM_ERROR_PARAMETER_COUNT; 
		}
		
		try {
			row = Integer.parseInt(params[0]);
			if (row < 0 || row > 9) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			// In safe mode, rows must follow on from the current row: with actual row 3, only row
			// 4 is accepted.
			if (fm.isSafeMode() && fm.getActualRow() != row - 1) {
				return Constant.FM_ERROR_BAD_ROW_NUMBERING;
			}
			
			description = params[1];
			// The limit is measured as the printable length for the current printer, not as the
			// raw string length.
			if (Printer.getPrintableLength(ppekk.getPrinter(), description, true) > 20) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
		
			operationType = Integer.parseInt(params[2]);
			if (operationType < 0 || operationType > 1) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			
			if (!Checkers.get().checkValueFormat(params[3], 7, 2)) {
				return Constant.FM_ERROR_PARAMETER_FORMAT;
			}
			// A minus sign is rejected even when the format check passes, so amounts are never
			// negative; the sign is set from operationType instead.
			if (params[3].contains("-")) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			totalPrice = new BigDecimal(params[3]);
			
			paymentId = Integer.parseInt(params[4]);
			// Valid payment ids are 1 to 8, plus 16.
			if (paymentId < 1 || (paymentId > 8 && paymentId != 16)) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
				
		} catch (NumberFormatException nfe) {
			// This also catches bad amounts, because the BigDecimal(String) constructor throws
			// NumberFormatException.
			return Constant.FM_ERROR_BAD_PARAMETER;
		}
		
		return 0;
	}

}
