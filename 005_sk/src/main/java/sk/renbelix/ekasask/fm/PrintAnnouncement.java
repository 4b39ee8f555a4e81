/*
 * Adds one numbered text line to the open paragon. doCommand checks the PPEKK and the database,
 * then runs parseParams to check the state and fill row and description. Only status 0 leads to a
 * printAnnouncement item being added, the raw command bytes being appended and the paragon being
 * saved.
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
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.Printer;

public class PrintAnnouncement extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(PrintAnnouncement.class.getName());
	private int row;
	private String description;

	public PrintAnnouncement(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null) return -3;
		try {
			if(!fm.isDbOk()) return -2;
			// Must run before the switch, because it fills row and description; any nonzero result
			// is returned without storing anything.
			byte status = parseParams();
			if(status == 0){
				switch (fm.getFmState()) {
					case 4:
					case 34:
						// States 4 and 34 put the line among the final items; any other state puts
						// it among the ordinary items.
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
		switch (fm.getFmState()) {
		case 4:
		case 10:
		case 34:
			if (params.length != 2) return Constant.FM_ERROR_PARAMETER_COUNT;
			try {
				row = Integer.parseInt(params[0]);
				// Row must be 0..9. In safe mode it must also follow the current row, e.g. actual
				// row 3 allows only row 4.
				if (row < 0 || row > 9) return Constant.FM_ERROR_BAD_PARAMETER;
				if(fm.isSafeMode()){
					if(fm.getActualRow() != (row - 1)) return Constant.FM_ERROR_BAD_ROW_NUMBERING;
				}
				description = params[1];
				// Length is measured in printable width, but the cut keeps the first
				// getCharCount() characters. For example, with 32 columns a 40-character text
				// keeps characters 1 to 32.
				if(Printer.getPrintableLength(ppekk.getPrinter(), description, true) > fm.getCharCount()){
					description = description.substring(0, fm.getCharCount());
				}

				// Checked after the cut, so only control bytes 0x00 to 0x19 left in the kept text
				// cause rejection.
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
