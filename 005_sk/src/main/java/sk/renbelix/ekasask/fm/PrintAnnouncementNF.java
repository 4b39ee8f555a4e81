/*
 * Adds one numbered text line to the open paragon and is accepted in more states than the plain
 * announcement command. doCommand checks the PPEKK and the database, then runs parseParams to fill
 * row and description. On status 0 it stores the line according to the state, appends the raw
 * command bytes and saves the paragon; a failed save is logged and returned as -2.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.ItemModel;
import sk.renbelix.ekasask.fm.data.PaymentModel;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.Printer;

/**
 * Like PrintAnnouncement, but accepted in more states; in states 3 and 33 the line is stored as a
 * payment entry, in states 4 and 34 as a final item, otherwise as an item.
 */
public class PrintAnnouncementNF extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(PrintAnnouncementNF.class.getName());
	/**
	 * Row number 0..9, set by parseParams and read by doCommand when the entry is built.
	 */
	private int row;
	private String description;

	public PrintAnnouncementNF(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		// A missing PPEKK is reported as -3 before the database is checked.
		if (ppekk == null) return -3;
		try {
			if(!fm.isDbOk()) return -2;
			byte status = parseParams();
			if(status == 0){
				switch (fm.getFmState()) {
					case 3:
					case 33:
						// A payment entry carries only row and description, with no item type.
						fm.getParagon().addPayment(new PaymentModel.Builder()
								.setRow(row)
								.setDescription(description)
								.build());
						break;
					case 4:
					case 34:
						fm.getParagon().addFinalItem(new ItemModel.Builder()
								.setRow(row)
								.setDescription(description)
								.setItemType(ItemModel.ItemType.printAnnouncement)
								.build());
						break;
					default:
						fm.getParagon().addItem(new ItemModel.Builder()
								.setRow(row)
								.setDescription(description)
								.setItemType(ItemModel.ItemType.printAnnouncement)
								.build());
						break;
				}
				fm.getParagon().appendBinaryData(binary);
				fm.saveDbParagon();
			}
			return status;
		}catch (FmStoreToDbException e){
			logger.fatal("Database error", e);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		PPEKK ppekk = eKasa.getPPEKK();
		// Eight states are accepted; any other gives COMMAND_NOT_ALLOWED_AT_THIS_STATE.
		switch (fm.getFmState()) {
		case 2:
		case 3:
		case 4:
		case 10:
		case 20:
		case 32:
		case 33:
		case 34:
			if (params.length != 2) return Constant.FM_ERROR_PARAMETER_COUNT;
			try {
				row = Integer.parseInt(params[0]);
				if (row < 0 || row > 9) return Constant.FM_ERROR_BAD_PARAMETER;
				if(fm.isSafeMode()){
					// In safe mode rows must come one after another: with actual row 5, only row 6
					// is accepted.
					if(fm.getActualRow() != (row - 1)) return Constant.FM_ERROR_BAD_ROW_NUMBERING;
				}
				description = params[1];
				// Whenever the printable width exceeds getCharCount(), the cut keeps that many
				// characters, so a 50-wide text on 40 columns keeps 40 characters.
				if(Printer.getPrintableLength(ppekk.getPrinter(), description, true) > fm.getCharCount()){
					description = description.substring(0, fm.getCharCount());
				}

				// Control bytes 0x00 to 0x19 in the kept text reject the command, and this check
				// runs after the cut.
				if(Function.matches(description, ".*[\\x00-\\x19].*")){
					return Constant.FM_ERROR_BAD_PARAMETER;
				}
				return 0;
			}catch (NumberFormatException e){
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}

}
