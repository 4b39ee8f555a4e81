/*
 * Stores a single text line with fm.setPostline, and only while the fiscal memory is in state 2 or
 * 3, the reverse of the other commands here. parseParams cuts text whose printable width exceeds
 * the memory's character count and rejects control characters. doCommand writes the result and
 * reports store failures as -2. doCommand is public here, where the other commands override it as
 * protected.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.Printer;

public class SetPostline extends FmCommand {

    private final static Logger logger = LoggerManager.getLogger(SetPostline.class.getName());

    private String description;

    public SetPostline(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
        super(eKasa, appCommunicationDriver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    @Override
    public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        byte ret = 0;

        if (ppekk == null) {
            return -3;
        }

        try {
            if (!fm.isDbOk()) {
                return -2;
            }

            ret = parseParams();
            if (ret == 0) {
                fm.setPostline(description);
            }
        } catch (FmStoreToDbException fmStoreToDbException) {
            logger.fatal("Database error", fmStoreToDbException);
            ret = -2;
        }

        return ret;
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        // The PPEKK is fetched from eKasa because its printer is needed to measure the text's
        // printable width.
        PPEKK ppekk = eKasa.getPPEKK();
        switch (fm.getFmState()) {
            case 2: // - vypnutá fiskálna pamäť - odpájanie
            case 3: // - vypnutá fiskálna pamäť - zamŕzanie
                if (params.length != 1) {
                    return Constant.FM_ERROR_PARAMETER_COUNT; // chybný počet parametrov
                } else {
                    try {
                        description = params[0];

                        // Width is measured with Printer.getPrintableLength but cut by character
                        // index. For example, with a character count of 42 and a printable length
                        // of 45, the text keeps its first 42 characters.
                        if (Printer.getPrintableLength(ppekk.getPrinter(), description, true) > fm.getCharCount()) {
                            description = description.substring(0, fm.getCharCount());
                        }

                        // The check runs on the trimmed text and covers 0x00 to 0x1F, a wider
                        // range than the 0x19 bound used in SetLocation.
                        if (Function.matches(description, ".*[\\x00-\\x1F].*")) {
                            return Constant.FM_ERROR_BAD_PARAMETER; // nevhodný znak v parametroch textového poľa
                        }
                    } catch (NumberFormatException e) {
                        return Constant.FM_ERROR_BAD_PARAMETER; // chybná hodnota parametra príkazu
                    }
                }
                break;
            default:
                // States 0 and 1, which the other setters require, are refused here.
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; // požiadavku nemožno vykonať
        }
        return 0;
    }
}
