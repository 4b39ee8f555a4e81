/*
 * Adds a print announcement line with a caller-given description to the current paragon in fiscal
 * memory, then saves the paragon to the database. The base class run() calls doCommand, which
 * first calls parseParams to check the fiscal memory state and the three parameters before the
 * paragon is touched. A zero result is answered with a plain OK, and any other result is sent back
 * as an error code.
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

public class FreeId extends FmCommand {

    private static final Logger logger = LoggerManager.getLogger(FreeId.class.getName());
	private int printId;
	private String description;
    /**
     * Only print id 0 adds a line to the paragon. Print id 1 passes validation but leaves the
     * paragon unchanged.
     */
    private static final int PRINT_JOURNAL = 0;

    public FreeId(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        super(eKasa, driver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

	@Override
	public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        // -3 is returned when no PPEKK object is available. -2 is returned when the database is
        // unusable or a store fails.
        if (ppekk == null) {
            return -3;
        }
		try {
			if (fm.isDbOk()) {
				byte result = parseParams();
				if (result == 0) {
					switch (fm.getFmState()) {
	    				// In state 0x04 the line is added with addFinalItem. Every other state
	    				// that parseParams accepts uses addItem.
	    				case 0x04:
	                        if (this.printId == PRINT_JOURNAL) {
	                            fm.getParagon().addFinalItem(new ItemModel.Builder().setRow(-1).setDescription(description)
	                            		.setItemType(ItemModel.ItemType.printAnnouncement).build());
                                fm.getParagon().appendBinaryData(binary);
	                        }
	                        break;
						default:
	                        if (this.printId == PRINT_JOURNAL) {
                                fm.getParagon().addItem(new ItemModel.Builder().setRow(-1).setDescription(description)
                                        .setItemType(ItemModel.ItemType.printAnnouncement).build());
                                fm.getParagon().appendBinaryData(binary);
                            }
	                        break;
					}
                    // The paragon is saved for any valid parameters, even when print id 1 added
                    // nothing.
                    fm.saveDbParagon();
				}
				return result;
			} else {
                return -2;
            }
        } catch (FmStoreToDbException e) {
            logger.fatal("Database error", e);
            return -2;
        }
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		PPEKK ppekk = eKasa.getPPEKK();
		switch (fm.getFmState()) {
			case 0x02:
			case 0x04:
			case 0x14:
			case 0x20:
			case 0x22:
				// Exactly three parameters are required, and params[0] is never read.
				if (!(this.params.length == 3)) {
					return Constant.FM_ERROR_PARAMETER_COUNT;
				}
				try {
					this.printId = Integer.parseInt(this.params[1]);
					if (this.printId >= PRINT_JOURNAL && this.printId <= 1) {
						this.description = this.params[2];
						// A description wider than the printer character count is cut to that many
						// characters; with a count of 40, the first 40 characters are kept.
						if (Printer.getPrintableLength(ppekk.getPrinter(), this.description, true) > fm.getCharCount()) {
							this.description = this.description.substring(0, fm.getCharCount());
						}
						// Any description containing a character from 0x00 to 0x19 is refused as a
						// bad parameter.
						if (!Function.matches(this.description,".*[\\x00-\\x19].*")) {
						    return 0x00;
						} else {
                            return Constant.FM_ERROR_BAD_PARAMETER;
                        }
					} else {
						return Constant.FM_ERROR_BAD_PARAMETER;
					}
				} catch (NumberFormatException e) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				}
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}
}
