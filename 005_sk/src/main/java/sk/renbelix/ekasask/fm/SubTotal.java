/*
 * Adds a subtotal line to the open receipt and is allowed only in FM state 2. parseParams reads
 * the row, description and VAT flag into fields. It enforces row numbering in safe mode and
 * prepares the description for the printer. doCommand takes the current receipt total from the FM
 * and builds a subTotal ItemModel from it and those fields. It then adds the item to the receipt,
 * appends the raw command bytes and saves the receipt.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;
import java.math.RoundingMode;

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

/**
 * Subtotal
 */
public class SubTotal extends FmCommand {

	private static final Logger logger = LoggerManager
			.getLogger(SubTotal.class.getName());

	/**
	 * 0 selects the total with VAT and 1 the total without VAT. The flag only chooses the total
	 * when the FM is a VAT payer.
	 */
	private int vatFlag;
	private String description;
	private int row;
	
	public SubTotal(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
		super(eKasa, appCommunicationDriver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " 
				+ Formatter.get().StringArrayToString(params));
	}

	@Override
	public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null) {
			return -3;
		}
		try {
			if(!fm.isDbOk()) {
				return -2;
			}
			
			byte rc = parseParams();
			if(rc == 0) {
				BigDecimal actualSubtotal = BigDecimal.ZERO;
				// setScale with RoundingMode.UNNECESSARY throws ArithmeticException if the total
				// has more than two decimals, such as 12.345. A total of 12.3 becomes 12.30.
				if (fm.isVatPayer()) {
					switch (vatFlag) {
					case 0:
						// include VAT
						actualSubtotal = fm.getReceiptTotalWithVat()
								.setScale(2, RoundingMode.UNNECESSARY);
						break;
					case 1:

						// no VAT
						actualSubtotal = fm.getReceiptTotalNoVat()
								.setScale(2, RoundingMode.UNNECESSARY);
						break;
					}
				} else {
					// For a non-payer the total with VAT is used as it stands, whatever the flag,
					// and without rescaling.
					actualSubtotal = fm.getReceiptTotalWithVat();
				}
				ItemModel item = new ItemModel.Builder()
				.setRow(row)
				.setDescription(description)
				.setVatFlag(vatFlag)
				.setTotalPrice(actualSubtotal.toString())
				.setItemType(ItemModel.ItemType.subTotal).build();
				
				fm.getParagon().addItem(item);
				
				fm.getParagon().appendBinaryData(binary);
				fm.saveDbParagon();
			}

			return rc;
		} catch (FmStoreToDbException fe) {
			logger.fatal("Database error", fe);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		PPEKK ppekk = eKasa.getPPEKK();

		switch(fm.getFmState()) {
			case 2:
				if(params.length != 3) {
					return Constant.FM_ERROR_PARAMETER_COUNT;
				} else {
					try {
						row = Integer.parseInt(params[0]);
						// The row must lie between 0 and 9.
						if(row < 0 || row > 9) { return Constant.FM_ERROR_BAD_PARAMETER; }
						
						// in safe mode rows must follow the actual row
						if(fm.isSafeMode() && fm.getActualRow() != (row - 1)) {
							// For example, with an actual row of 3 only row 4 passes, and any
							// other value gives FM_ERROR_BAD_ROW_NUMBERING.
							return Constant.FM_ERROR_BAD_ROW_NUMBERING;
						}

						description = params[1];
						// When the printed width exceeds 20, the text is cut to its first 20
						// characters. Width and character count can differ, so the cut goes by
						// characters, not by width.
						if(Printer.getPrintableLength(ppekk.getPrinter(), description, true) > 20) { 	
							description = description.substring(0, 20);
						}
						if(Function.matches(description, ".*[\\x00-\\x19].*")) { return Constant.FM_ERROR_BAD_PARAMETER; }
						// Escape sequences are rewritten only after the control-character check,
						// so that check sees the raw text.
						description = ppekk.getPrinter().rewriteEscSequence(description, true, false);
						
						vatFlag = Integer.parseInt(params[2]);
						// A NumberFormatException from either parse is mapped to
						// FM_ERROR_BAD_PARAMETER.
						if(vatFlag < 0 || vatFlag > 1) { return Constant.FM_ERROR_BAD_PARAMETER; }
					} catch(NumberFormatException ne) {
						return Constant.FM_ERROR_BAD_PARAMETER;
					}
				}
				return 0;
					
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}
}
